package norbelio.messaging;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;

import java.io.FileInputStream;

import org.w3c.dom.Node;

import norbelio.misc.NorbelioUtils;
import norbelio.misc.TtConfig;

/**
 * MessageBodyBuilder Class builds a nicely formatted string representing 
 * a message body based on a XML format template. This Class contains 
 * a default constructor and 4 parameterized constructors
 * 
 * @see MessageBodyBuilder (String strConfigFileName, String strTemplateXPath) 
 * @see MessageBodyBuilder (XData objEmailDefinition, XData objMessageData, AltLang objLang)
 * @see MessageBodyBuilder (String strConfigFileName, String strTemplateXPath, XData objMessageData, AltLang objLang) 
 * @see MessageBodyBuilder (String strConfigDirectory, String strConfigFileName, String strTemplateXPath, XData objMessageData, AltLang objLang) 
 */
public class MessageBodyBuilder {
	// Configuration file directory
	private static final String CONFIG_DIRECTORY = "conf";

	// <TR> Tag with table spacing used to put space in between each 
	// <TR></TR> blocks
	private static final String HTML_SPACER = "<tr>\n\t<td height=\"20\">&nbsp;</td>\n</tr>\n";
	
	// Instance variables
	private String strMessageBody = "";
	private String strTableDefinition = "";
	private String strDefaultHeight = "15px";
	private boolean blnNewParagraph = false;
	private int intIndentCount = 0;
	private XData objMessageDefinition = null;
	
	/**
	 * Default constructor.
	 * 
	 * Default constructor. Configuration should be manually
	 * set before building the message body using setCofigDefinition
	 * method
	 * 
	 * @see void setCofigDefinition(XData objConfigData)
	 */
	public MessageBodyBuilder() {
		// Do Nothing
	}	
	
	/**
	 * XML configuration constructor
	 * 
	 * @param strConfigFileName Name of the messagebody configuration
	 * @param strTemplateXPath Xpath to the message template within the 
	 * configuration file. The message body configuration file can contain 
	 * more than one messge formats.
	 * @see MessageBodyBuilder()
	 */
	public MessageBodyBuilder(String strConfigFileName, String strTemplateXPath) throws EvnoriaException {
		getMessageBodyDefinition("", strConfigFileName, strTemplateXPath);
	}	
	
	/**
	 * Parameterized constructor that takes three arguments.
	 * 
	 * @param  objEmailDefinition XData object containing 
	 * message body definition
	 * @param objMessageData XData object containing message data
	 * @param objLang The object containing the language in which
	 * the string should be returned.
	 * @see MessageBodyBuilder(String strConfigFileName, String strTemplateXPath)
	 * @see MessageBodyBuilder(String strConfigFileName, String strTemplateXPath, 
	 * XData objMessageData, AltLang objLang)
	 */
	public MessageBodyBuilder(XData objEmailDefinition, XData objMessageData,
			AltLang objLang) throws XpcException, XDataException {
		objMessageDefinition = objEmailDefinition;
		buildMessageBody(objMessageData, objLang);
	}
	
	/**
	 * Parameterized constructor that takes 4 arguments.
	 * 
	 * @param  strConfigFileName Name of the messagebody configuration
	 * @param strTemplateXPath Xpath to the message template within the 
	 * configuration file. The message body configuration file can contain 
	 * more than one messge formats.
	 * @param objMessageData XData object containing message data
	 * @param objLang The object containing the language in which
	 * the string should be returned.
	 * @see MessageBodyBuilder(String strConfigFileName, String strTemplateXPath)
	 * @see MessageBodyBuilder(String strConfigDirectory, String strConfigFileName, 
	 * String strTemplateXPath, XData objMessageData, AltLang objLang)
	 */
	public MessageBodyBuilder(String strConfigFileName, 
			String strTemplateXPath, XData objMessageData, AltLang objLang) throws EvnoriaException {
		
		this("", strConfigFileName, strTemplateXPath, objMessageData, objLang);
	}
	
	/**
	 * Parameterized constructor that takes 5 arguments.
	 * 
	 * @param strConfigDirectory Configuration directory,
	 * uses default location if empty string is passed
	 * @param  strConfigFileName Name of the messagebody configuration
	 * @param strTemplateXPath Xpath to the message template within the 
	 * configuration file. The message body configuration file can contain 
	 * more than one messge formats.
	 * @param objMessageData XData object containing message data
	 * @param objLang The object containing the language in which
	 * the string should be returned.
	 * @see MessageBodyBuilder(String strConfigFileName, String strTemplateXPath)
	 * @see MessageBodyBuilder(String strConfigFileName, String strTemplateXPath, 
	 * XData objMessageData, AltLang objLang)
	 */		
	public MessageBodyBuilder(String strConfigDirectory, String strConfigFileName, 
			String strTemplateXPath, XData objMessageData, AltLang objLang) throws EvnoriaException {
		getMessageBodyDefinition(strConfigDirectory, strConfigFileName, strTemplateXPath);
		buildMessageBody(objMessageData, objLang); 
	}


	/**
	 * Public method used to build Message body from message template
	 * @param objMessageData XData object containing message data
	 * @param objLang The object containing the language in which
	 * the string should be returned.
	 */
	public void buildMessageBody (XData objMessageData, AltLang objLang) throws XpcException, XDataException {
		
		// With no definition loaded, the build returns and leaves the previous message body
		// untouched.
		if (objMessageDefinition == null)
			return;
		
		XData objData = getXData("//section [@mode='body']");
		// A definition without a body section also leaves the previous body in place.
		if (objData == null)
			return;
		
		
		// Reset Message body
		strMessageBody = "";
		
		// build HTML Header				
		strMessageBody =  getHeader(objLang) + getBodyTags(objData, true);
		
		// Later salutation, closing or footer fields replace earlier ones, while text, link,
		// indent and list fields are appended in document order.
		XNodes objFields = objData.getNodes("/*/field");
		String strMessageDetails = "";
		String strSalutation = "";
		String strClosing = "";
		String strFooter = "";
		String strType = "";
		
		objFields.first();
		while(objFields.next()) {
			// Get type of the message body node if defined
			strType = objFields.getText("type");
			if (strType.equalsIgnoreCase("salutation")) {
				strSalutation = formatMessageSpecialTags(objFields.getText(objLang,"label"), objFields.getText("xpath"), 
						objMessageData, 1, objLang);
			}
			else if (strType.equalsIgnoreCase("closing")) {
				strClosing = formatMessageSpecialTags(objFields.getText(objLang,"label"), objFields.getText("xpath"), 
					objMessageData, 2, objLang);
			}
			else if (strType.equalsIgnoreCase("footer")) {
				strFooter = formatFooter(objFields.getText(objLang,"label"));
			}
			else if (strType.equalsIgnoreCase("text")) {
				strMessageDetails += formatMessageText(objFields, objMessageData, objLang);
			}
			else if (strType.equalsIgnoreCase("link")) {
				strMessageDetails += formatMessageLink(objFields, objMessageData, objLang);
			}
			else if (strType.equalsIgnoreCase("increaseIndent")) {
				strMessageDetails += addIndent();
			}
			else if (strType.equalsIgnoreCase("decreaseIndent")) {
				strMessageDetails += decreaseIndent();
			}
			else if (strType.equalsIgnoreCase("rowList")) {
				strMessageDetails += createRowList(objFields, objMessageData, objLang);
			}
			else if (strType.equalsIgnoreCase("tableList")) {
				strMessageDetails += createTableList(objFields, objMessageData, objLang);
			}
		}
		
		// If Saluation or Closing not set, using default
		if (strSalutation.equals("")) strSalutation = formatSalutation("","");
		if (strClosing.equals("")) strClosing = formatClosing("","");

		// Decrease indent ofr the remainder of the indent.
		while(intIndentCount > 0) 
			strMessageDetails += decreaseIndent();  
		
		// Send End TR Tag for current open TR
		strMessageDetails += (blnNewParagraph) ? "\t</td>\n</tr>\n" : "";
		// The flag is cleared so a later build on the same instance does not start by closing a
		// row that was never opened.
		blnNewParagraph = false;		
	
		// Salutation, details and closing are joined in that order whatever order the fields were
		// listed in, so salutation and closing fields can appear anywhere in the template.
		strMessageBody += strSalutation + strMessageDetails +  strClosing + 
						((!strFooter.equals("")) ? strFooter : "") +
						getBodyTags(null, false);
		
	}
	
	/**
	 * Accepts XData object containg Configuration Details
	 * @param objConfigData Well form XData object that holds message body
	 * configuration
	 */
	public void setCofigDefinition(XData objConfigData) {
		objMessageDefinition = objConfigData;
	}
	
	/**
	 * Returns XData object containing message definition format
	 * @return XData object containing message definition format
	 */
	public XData getCofigDefinition() {
		return objMessageDefinition;
	}
	
	/**
	 * Public method that returns the generated message body.
	 * @return Returns string representing formatted message body
	 */
	public String getMessageBody() {
		return strMessageBody;
	}
	
	/**
	 * Sets the configuration, builds the message body and returns it
	 * @param objConfigData configuration data
	 * @param objMessageData message data
	 * @param objLang The object containing the language in which
	 * the string should be returned.
	 * @return Returns a formatted message body
	 */
	public String setConfigAndBuildMessageBody(XData objConfigData, XData objMessageData,
			AltLang objLang) throws XpcException, XDataException {
		
		objMessageDefinition = objConfigData;
		buildMessageBody(objMessageData, objLang);
		return strMessageBody;
	}
	
	/**
	 * Replace the confugration node
	 * @param searchStartXPath Start XPath of nodes containing the parameter
	 * to be replsced
	 * @param strTagName Tagname of the node that contains the unique identifier
	 * @param strSearchKey Identifier value of the nodes to be updated
	 * @param strNodeToReplace Node to be replaced within each matching node
	 * @param strNewValue New value of the replaced node
	 */
	public void replaceConfigNode(String searchStartXPath, String strTagName,
			String strSearchKey, String strNodeToReplace, String strNewValue) throws XpcException, XDataException {
		
		// Search all nodes with specified Name
		XNodes objData = objMessageDefinition.getNodes(searchStartXPath);
		while(objData.next()) {
			if (objData.getText(strTagName).equals(strSearchKey)) {
				// Every node whose identifier matches is updated, not just the first one.
				objMessageDefinition.replace(objData.getCurrentNode(), strNodeToReplace, strNewValue);
			}
		}
	}
	
	/**
	 * Getconfiguration nodes
	 * @param strXPath Request XPath 
	 * @param objLang Language 
	 */
	public String getConfigNodeText(String strXPath, AltLang objLang) 
		throws XpcException, XDataException {
		
		return objMessageDefinition.getText(objLang,strXPath);
	}	
	
/***************************************************************************
 *  Internal Methods
 ***************************************************************************/
	
	/**
	 * Internal method that return a target XDAta obect based on the provided
	 * XPath
	 * @param strXPath Search XPAth
	 */
	private XData getXData(String strXPath) {
		XData objData = null;
		
		try {
			// Only the first node that matches is used; if nothing matches or the lookup fails,
			// null is returned, and callers take that to mean the section is absent.
			Node objNode = objMessageDefinition.getNode(strXPath, 0);
			objData = new XData(objNode);
		}
		catch(Exception ex) {
			objData = null;
		}
		return objData;
	}
		
	
	/**
	 * Internal method that loads the message template definition
	 * from the configuration file
	 * 
	 * @param strConfigDirectory Directory where template definition 
	 * is stored, use default directory if not provided
	 * @param strConfigFileName Template definition file name
	 * @param strTemplateXPath Template you are looking for within
	 * configuration file
	 */
	private void getMessageBodyDefinition(String strConfigDirectory, 
			String strConfigFileName, String strTemplateXPath) throws EvnoriaException {
		
		// An empty directory means the default "conf" directory; a null directory is not handled.
		if (strConfigDirectory.equals(""))
			strConfigDirectory = CONFIG_DIRECTORY;
		
		String strFileName = TtConfig.cfgFilename(strConfigDirectory, strConfigFileName);
		try {			
			FileInputStream is = new FileInputStream(strFileName);
			XData objConfigXData = new XData(is);
			// The stream is closed only when parsing succeeds; if parsing fails it stays open
			// until collected.
			is.close();
			
			objConfigXData.getDocument();
			
			// Use specified TemplateXPath to grab template
			Node objNode = objConfigXData.getNode(strTemplateXPath, 0);
			objMessageDefinition = new XData(objNode);
		}
		catch(Exception ex) {
			// Every load failure, including a bad template xpath, is reported as one XpcException
			// that names the file.
			throw new XpcException("Could not load '" + strFileName + "' : " + ex.getMessage());
		}
	}
	
	/**
	 * Internal method get opening or closing Tags for BOLD, ITALIC 
	 * and UNDERLINE
	 * @param blnBold Bold 
	 * @param blnItalic italic
	 * @param blnUnderline underline
	 * @param blnStart If true opening tag, else closing tag
	 * @return Text format tags
	 */
	private String getTextFormat(boolean blnBold, boolean blnItalic, 
			boolean blnUnderline, boolean blnStart) {
		
		String strTag = (blnStart) ? "<" : "</";
		
		return ((blnBold) ? strTag+"b>" : "") +
			((blnItalic) ? strTag+"i>" : "") +
			((blnUnderline) ? strTag+"u>" : "");
	}
	
	/**
	 * Internal method builds parameters for a link tag
	 * @param objFields XNodes Object containing parameter definitions section
	 * @param objMessageData message data
	 * @param objLang language data
	 * @return Concatenated string containing link parameters
	 */
	private String getLinkParameters(XNodes objFields, XData objMessageData,
			AltLang objLang) {
		
		String strReturn = "";
		String strParamName = "";
		String strParamValue = "";
		String strParamXpath = "";
		
		try {
			XNodes objParam = objFields.getNodes("parameters/param");
			objParam.first();
			while(objParam.next()) {
				strParamName = objParam.getText("name");
				strParamValue = objParam.getText(objLang,"value");
				strParamXpath = objParam.getText("xpath");
				
				// Use xpath value if present
				if (!strParamXpath.equals(""))
					strParamValue = objMessageData.getText(objLang,strParamXpath);
				
				// Only pairs with both a name and a value are added; the first one starts with "?"
				// and the rest with "&", for example "?id=5&lang=en".
				if (!strParamValue.equals("") && !strParamName.equals(""))
					strReturn += ((!strReturn.equals("")) ? "&" : "?") + XData.xmlFmt(strParamName)
						+ "=" + XData.xmlFmt(strParamValue);
			}
		}
		catch(Exception e) {
			// If reading any parameter fails, all parameters are dropped and the link is used
			// without a query string.
			strReturn = "";
		}
		
		return strReturn;
	}	
	
	/**
	 * Internal method creates a table list. Currently using definition 
	 * from table definition, and replacing cell padding/spacing
	 * @param objFields XNodes Object containing parameter definitions section
	 * @param objMessageData message data
	 * @param objLang language data
	 * @return Table tags and row configuration
	 */
	private String createTableList(XNodes objFields, XData objMessageData, AltLang objLang)
			throws XDataException {
				
		// Get listXPath if defined, no point of continuing if there is no xpath
		String strListXpath = objFields.getText("listXPath");
		if (strListXpath.equals(""))
			return "";
		
		XNodes objDetailsData = objMessageData.getNodes(strListXpath);
		
		String strReturn = "";
		String strLabel = "";
		String strXpath = "";
		String strWidth = "";
		
		// Get tags from table
		boolean blnAddSpace = objFields.getText("addSpace").equalsIgnoreCase("true");
		boolean blnBoldLabel = objFields.getText("boldLabel").equalsIgnoreCase("true");
		boolean blnBoldValue = objFields.getText("boldValue").equalsIgnoreCase("true");
		
		// Cell padding and spacing are raised to 1 only in a copy, so the shared table definition
		// used by other blocks stays unchanged.
		String strTableDef = NorbelioUtils.replaceStr(strTableDefinition, "cellpadding=\"0\"", "cellpadding=\"1\"");
		strTableDef = NorbelioUtils.replaceStr(strTableDef, "cellspacing=\"0\"", "cellspacing=\"1\"");
		
		// Compile table data
		int intCtr = 0;
		try {
			// Get Column Labels
			XNodes objData = objFields.getNodes("details/column");
			strReturn += "<tr>\n";
			objData.first();
			while (objData.next()) {
				strLabel = objData.getText(objLang,"label");
				strWidth = formatStyle("width", objData.getText("width"), "200", false);
				strReturn += "\t<td " + strWidth  
					+ " style=\"border-style: solid; border-width: 1px; border-color: #bcbdc1;\" nowrap>" 
					+ ((blnBoldLabel) ? "<b>" : "") 
					+ NorbelioUtils.replaceStr(strLabel, " ", "&nbsp;")
					+ ((blnBoldLabel) ? "</b>" : "")
					+ "</td>\n";
			
				// Increase counter for every label
				intCtr++;
			}
			
			strReturn += "</tr>\n";
			
			// Add Details to Return Tags only if labels exists
			if (intCtr > 0) {
				objDetailsData.first();
				while (objDetailsData.next()) {
					 // The column cursor is rewound for each data row so every row walks the same
					 // column list again.
					 objData.setPos(-1);
					 
					 strReturn += "<tr>\n";
					 objData.first();
					 while (objData.next()) {
						 
						 // Get Xpath value for every column
						strXpath = objData.getText("xpath");
						strWidth = formatStyle("width", objData.getText("width"), "200", false);
						
						// Leave label empty if there is no xpath
						strLabel = "";
						// Values from the message data are HTML-escaped, but column labels from
						// the template are used as they are.
						if (!strXpath.equals(""))
							strLabel += htmlText(objDetailsData.getText(objLang,strXpath));
						
						// Use a blank cell if there is no value
						if (strLabel.equals(""))
							strLabel = "&nbsp;";
	
						
						strReturn += "	<td "+ strWidth  
						+ " style=\"border-style: solid; border-width: 1px; border-color: #bcbdc1;\" nowrap>" 
						+ ((blnBoldValue) ? "<b>" : "") 
						+ NorbelioUtils.replaceStr(strLabel, " ", "&nbsp;")
						+ ((blnBoldValue) ? "</b>" : "")
						+ "</td>\n";
					 }
					 strReturn += "</tr>\n";
				}
				
				// Remove Width 100% tag coz it is already specified in table definition
				strTableDef = NorbelioUtils.replaceStr(strTableDef, "width=\"100%\"", "");
		
				// Compile table data
				strReturn =  
					((blnNewParagraph) ? "\t</td>\n</tr>\n" : "") +
					((blnAddSpace) ? HTML_SPACER : "") +
					"<tr>\n" +							// Main Row
					"	<td width=\"100%\">\n" + 
					strTableDef +
					strReturn + "\t\t</table>\n" +
					"	</td>\n" +
					"</tr>\n";
				
				blnNewParagraph = false;
			}
			else
				strReturn = "";
			
		}
		catch(Exception e) {
			// Any failure while building the table drops the whole table rather than giving
			// half-built HTML.
			strReturn = "";
		}
		
		return strReturn; 
	}	
	
	/**
	 * Internal method creates a row list in the format <label>:<data>
	 * in its own separate table
	 * 
	 * @param objFields XNodes Object containing parameter definitions section
	 * @param objMessageData message data
	 * @param objLang language data
	 * @return Table tags and row data
	 */
	private String createRowList(XNodes objFields, XData objMessageData, AltLang objLang) {
		
		String strReturn = "";
		String strLabel = "";
		String strValue = "";
		String strXpath = "";
		String strWidth = formatStyle("width", objFields.getText("labelWidth"), "150", false);
		
		// Get tags from table
		boolean blnAddSpace = objFields.getText("addSpace").equalsIgnoreCase("true");
		boolean blnBoldLabel = objFields.getText("boldLabel").equalsIgnoreCase("true");
		boolean blnBoldValue = objFields.getText("boldValue").equalsIgnoreCase("true");
		
		int intCtr = 0;
		try {
			XNodes objData = objFields.getNodes("data/row");
			
			// COMPILE DATA ROW LIST
			objData.first();
			while(objData.next()) {
				strLabel = objData.getText(objLang,"label");
				strValue = objData.getText(objLang,"value");
				strXpath = objData.getText("xpath");
				
				// The xpath value is appended to the fixed value, so a row can show both.
				if (!strXpath.equals(""))
					strValue += htmlText(objMessageData.getText(objLang,strXpath));
				
				// Rows without a label or a value are skipped, yet still counted, so the wrapping
				// table is emitted even when every row was skipped.
				if (!strValue.equals("") && !strLabel.equals(""))
					strReturn += "<tr>\n"
						+ "	<td " + strWidth + " nowrap>"
						+ ((blnBoldLabel) ? "<b>" : "") + strLabel + ((blnBoldLabel) ? "</b>" : "") 
						+ "</td>\n"
						+ "	<td align=\"left\">\n"
						+ ((blnBoldValue) ? "<b>" : "")
						+ strValue
						+ ((blnBoldValue) ? "</b>" : "")
						+ "</td>\n"
						+ "</tr>\n";
					
				intCtr++;
			}
				
			// COMPILE DATA ROW LIST
			if (intCtr > 0) {
				strReturn = 
					((blnNewParagraph) ? "\t</td>\n</tr>\n" : "") +
					((blnAddSpace) ? HTML_SPACER : "") +
					"<tr>\n" +							// Main Row
					"	<td width=\"100%\">\n" + 
					strTableDefinition +
					strReturn + "\t\t</table>\n" +
					"	</td>\n" +
					"</tr>\n";
				
				blnNewParagraph = false;
			}
		}
		catch(Exception e) {
			strReturn = "";
		}
		
		return strReturn;
	}
	
	/**
	 * Internal method that formats and returns link as top
	 * text message. Supports hyperlink only
	 * @param objFields XNodes Object containing parameter definitions section
	 * @param objMessageData message data
	 * @param objLang language data
	 * @return Hyperlink tag encased in a paragrph <tr></tr>
	 */
	private String formatMessageLink(XNodes objFields, XData objMessageData,
			AltLang objLang) throws XDataException {
		
		// Get text fomats
		boolean blnBold = objFields.getText("bold").equalsIgnoreCase("true");
		boolean blnItalic = objFields.getText("italic").equalsIgnoreCase("true");
		boolean blnUnderline = objFields.getText("underline").equalsIgnoreCase("true");
		
		// Get other parameters
		boolean blnAddSpace =
			objFields.getText("addSpace").equalsIgnoreCase("true");
		String strOption = objFields.getText("option");				// option: 'inline'
		String strExtraStyle = objFields.getText("extraStyle");
		
		String strLink = objFields.getText("link");
		String strLabel = objFields.getText(objLang,"label");
		String strLinkParam = getLinkParameters(objFields, objMessageData, objLang);
		
		// Continue processing only if link exists
		if (strLink.equals(""))
			return "";
		
		if (strLabel.equals(""))
			strLabel = "Link";
		
		// Start Link Tag
		strLink = "<a href=\"" + strLink + strLinkParam + "\""; 
		
		if (!strExtraStyle.equals(""))
			strLink += " style=\"" + strExtraStyle + "\">" +
						"<font style=\"" + strExtraStyle + "\">" + 
						getTextFormat(blnBold, blnItalic, blnUnderline,true) +
						strLabel + 
						getTextFormat(blnBold, blnItalic, blnUnderline,false) +
						"</font></a>";
		else
			strLink += ">" + 
						getTextFormat(blnBold, blnItalic, blnUnderline,true) +
						strLabel + 
						getTextFormat(blnBold, blnItalic, blnUnderline,false) +
						"</a>";
		
		// Add text message to paragraph and return the result
		return formatMessageText(false, false, false, 
				blnAddSpace, strOption, "",  strLink);	
	}
	
	/**
	 * Internal method that formats and returns a message text. 
	 * Supports message beginnings, end and text appending 
	 * (using <norbelio/messagebody><field option='inline'></field></norbelio/messagebody> tag) 
	 * within text 
	 * 
	 * 
	 * @param objFields XNodes Object containing parameter 
	 * definitions section
	 * @param objMessageData message data
	 * @param objLang language data
	 * @return Message body in text form
	 */
	private String formatMessageText(XNodes objFields, XData objMessageData,
			AltLang objLang) throws XDataException {		
		
		// Get text fomats
		boolean blnBold = objFields.getText("bold").equalsIgnoreCase("true");
		boolean blnItalic = objFields.getText("italic").equalsIgnoreCase("true");
		boolean blnUnderline = objFields.getText("underline").equalsIgnoreCase("true");
		
		// Get other parameters
		boolean blnAddSpace =
			objFields.getText("addSpace").equalsIgnoreCase("true");
		String strOption = objFields.getText("option");				// option: 'inline'
		
		String strExtraStyle = objFields.getText("extraStyle");
		String strText = objFields.getText(objLang,"text");
		String strXPath = objFields.getText("xpath");
		String strData = "";
		if (!strXPath.equals(""))
			strData = htmlText(objMessageData.getText(objLang,strXPath));
		
		// Only append the '&nbsp;' if both text and data exist
		strText += ((strText.equals("") || strData.equals("")) ? "" : "&nbsp;") + strData;
		
		return formatMessageText(blnBold, blnItalic, blnUnderline, 
				blnAddSpace, strOption, strExtraStyle, strText);	
	}
	
	/**
	 * Intrnal method that formats and returns the given text 
	 * (already prepared/extracted). This method sets the
	 * text format, end of paragraph and other parameters
	 * 
	 * @param blnBold Bold
	 * @param blnItalic Italic
	 * @param blnUnderline Underline
	 * @param blnAddSpace Add space before this text is
	 * added
	 * @param strOption Inline or other options
	 * @param strExtraStyle Extra styles to be appended to the text format
	 * @param strText The text message to be appended
	 * @return Returns a message body that includes <TR></TR> tags
	 */
	private String formatMessageText(boolean blnBold, boolean blnItalic,
			boolean blnUnderline, boolean blnAddSpace, String strOption,
			String strExtraStyle, String strText) {

		String strReturn = "";

		// Inline text is added to the cell that is already open when there is one, so it runs on
		// from the previous text instead of starting a new row.
		if (strOption.equalsIgnoreCase("inline")) {
			boolean blnIsFontTag = false;

			// set the new paragraph here
			if (blnNewParagraph) {
				// Inside an open cell the extra style can only be applied through a font tag,
				// which is closed again after this text.
				if (!strExtraStyle.equals("")) {
					strReturn = "<font style=\"" + strExtraStyle + "\">";
					blnIsFontTag = true;
				}
			} else {
				strReturn = "<tr>\n" + "	<td height=\"" + strDefaultHeight
						+ "\" width=\"100%\" nowrap"
						+ ((!strExtraStyle.equals("")) ? " style=\""
								+ strExtraStyle + "\">" : ">");

				// A new row was opened here, so the flag is set and the next block will close it.
				blnNewParagraph = true;
			}

			// Inline text always gets a leading space so it does not run into the text before it.
			strReturn += getTextFormat(blnBold, blnItalic, blnUnderline, true)
					+ "&nbsp;" + strText
					+ getTextFormat(blnBold, blnItalic, blnUnderline, false)
					+ (blnIsFontTag ? "</font>" : "");
		} else { // Defaults to new line with line break and space (newline
			// character)
			strReturn = ((blnNewParagraph) ? "\t</td>\n</tr>\n" : "")
					+ ((blnAddSpace) ? HTML_SPACER : "")
					+ "<tr>\n"
					+ // Default rows
					"	<td height=\""
					+ strDefaultHeight
					+ "\" width=\"100%\" nowrap"
					+ ((!strExtraStyle.equals("")) ? " style=\""
							+ strExtraStyle + "\">" : ">")
					+ getTextFormat(blnBold, blnItalic, blnUnderline, true)
					+ strText
					+ getTextFormat(blnBold, blnItalic, blnUnderline, false);
			blnNewParagraph = true;
		}

		return strReturn;
	}
	
	/**
	 * Internal method that appends a <TABLE></TABLE> tag into and existing <TD></TD> 
	 * currently opened tag. A new blnNewParagraph is started for the 
	 * new table added
	 * @return Formatted indent containing <TABLE><TR><TD></TD></TR></TABLE>
	 */
	private String addIndent() {
		
		// This opens two nested tables, an outer row holding a 20px spacer cell and an inner cell,
		// and leaves both open; decreaseIndent closes them in reverse order.
		String strReturn = 
			((blnNewParagraph) ? "\t</td>\n</tr>\n" : "") +
			"<tr>\n" +													// Main Row
			"	<td width=\"100%\">\n" + 
			strTableDefinition +
			"<tr>\n" +													// Indented Row
			"	<td width=\"20px\">&nbsp;&nbsp;&nbsp;&nbsp;</td>\n" +	// 20pixel white space
			"	<td width=\"100%\">\n" + 
			strTableDefinition;
		
		blnNewParagraph = false;
		// The count lets decreaseIndent ignore extra decrease fields and lets the build close
		// every indent still open.
		intIndentCount++;
		return strReturn;
	}

	/**
	 * Internal method that closes line break containing ending
	 * </TABLE></TABLE> tags and <TR></TR> lines
	 * @return String containing ending tags
	 */
	private String decreaseIndent() {
		
		String strReturn = "";
		// A decrease with no open indent does nothing, so too many decreaseIndent fields cannot
		// close the outer body table.
		if (intIndentCount > 0) {
			strReturn = 
				((blnNewParagraph) ? "\t</td>\n</tr>\n" : "") +
				"					</table>\n" + 
				"				</td>\n" +
				"			</tr>\n" +
				"		</table>\n" +
				"	</td>\n" +
				"</tr>\n";
			
			blnNewParagraph = false;
			intIndentCount--;
		}
		return strReturn;
	}

	/**
	 * Internal method formats a Salutation and Closing message
	 * @param strLabel Message Label that appears at the begginning of message
	 * @param strXPath XPath to data, Message data that appears in front of the text
	 * @param objMessageData The object where XPath is compared	
	 * @param intOption Determines if message to format is salutation(1) or closing(2)
	 * @param objLang language data
	 * @return Text format tags
	 */
	private String formatMessageSpecialTags(String strLabel,
			String strXPath, XData objMessageData, int intOption,
			AltLang objLang) throws XDataException {

		// The recipient or sender value is escaped, but the label from the template is used as it
		// is.
		String strData = htmlText(objMessageData.getText(objLang,strXPath));

		if (intOption == 1)
			return formatSalutation(strLabel, strData);
		else if (intOption == 2)
			return formatClosing(strLabel, strData);
		else
			return "";
	}
	
	/**
	 * Internal method formats a Salutation message
	 * @param strLabel Message Label that appears at the begginning of message
	 * @param strRecepient Name of the recipient
	 * @return Text format tags
	 */
	private String formatSalutation(String strLabel, String strRecepient) { 
		
		// Without a recipient the label is ignored and a fixed greeting is used.
		if (strRecepient.equals("")) 
			strRecepient = "<b>To Whom It May Concern</b>:";
		else {
			if (strLabel.equals("")) strLabel = "Dear";
			strRecepient = strLabel + "&nbsp;<b>" + strRecepient + "</b>:";
		}
				
		String strReturn =  
			"<tr>\n" +									
            "	<td height=\"" + strDefaultHeight + "\" width=\"100%\" nowrap>\n" +
            "		" + strRecepient + "\n"+
			"	</td>\n" +
			"</tr>\n" +
			HTML_SPACER;
		
		return strReturn;
	}
	
	/**
	 * Internal method formats a Closing message
	 * @param strLabel Closing label, e.g. "Regards"
	 * @param strSender Name of the sender
	 * @return Text format tags
	 */
	private String formatClosing(String strLabel, String strSender) {
		
		if (strLabel.equals("")) 
			strLabel = "Regards";
		
		if (strSender.equals("")) 
			strSender = "Contoso Help Desk";
		
		String strReturn =  
			"<tr>\n" +									
            "	<td height=\"20\">&nbsp;</td>\n" +
		    "</tr>\n" +
		    
            "<tr>\n" +		
            "	<td height=\"" + strDefaultHeight + "\" width=\"100%\" nowrap>\n" +
            "		" + strLabel + ",\n"+
			"	</td>\n" +
			"</tr>\n" +
			
			"<tr>\n" +									
            "	<td height=\"" + strDefaultHeight + "\" width=\"100%\" nowrap>\n" +
            "		<b>" + strSender + "</b>\n"+
			"	</td>\n" +
			"</tr>\n";
		
		return strReturn;
	}
	
	/**
	 * Internal method formats footer text
	 * @return Footer Text contained in a paragraph
	 */
	private String formatFooter(String strLabel) {
		
		if (strLabel.equals("")) 
			strLabel = "Contoso E-Mail Notification";
		
		String strReturn =  
			"<tr>\n" +									
            "	<td height=\"20\">&nbsp;</td>\n" +
		    "</tr>\n" +
		    
			"<tr>\n" +									
            "	<td height=\"20\">&nbsp;</td>\n" +
		    "</tr>\n" +
		    
			"<tr>\n" +									
            "	<td height=\"" + strDefaultHeight + "\" width=\"100%\" nowrap>\n" +
            "		<hr size=\"1\" color=\"#CCCCCC\" noshade=\"true\" width=\"600px\" align=\"left\"/>\n"+
			"	</td>\n" +
			"</tr>\n" +
			
			"<tr>\n" +									
            "	<td height=\"" + strDefaultHeight + "\" width=\"100%\" " +
            	"style=\"font-family: Verdana, Tahoma, Arial; font-size: 10px; "+ 
            	"color: #CCCCCC; text-align: left vertical-align: text-top;\" nowrap>\n" +
            "		" + strLabel + "\n"+
			"	</td>\n" +
			"</tr>\n";
			
		return strReturn;
	}	

	/**
	 * Internal method Returns Hyper text <head> tags
	 * @param objLang Language definition object
	 * @return Header Tags
	 * @see getBodyTags()
	 */
	private String getHeader(AltLang objLang) throws XDataException {
		
		XData objData = getXData("//section [@mode='head']");
		String strTitle = "";
		
		if (objData != null)
			strTitle = objData.getText(objLang, "/*/title");
		
		String strHeader = "<html>\n" + 
			"<head>\n" +			
			"	<title>" + strTitle + "</title>\n" +
			"	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +
			((objLang.useAlternateLanguage()) ? "unicode" : "iso-8859-1") + "\">\n" +
			"</head>\n" ;
		
		return strHeader;
	}
	
	/**
	 * Internal method Returns Body Tags with style definitions
	 * @param objData XData object containg configuration details
	 * @param blnStart TRUE - Returns Opening Body Tags, FALSE - Returns 
	 * closing Body tags (Options for reuse of method)
	 * @return Body Tags
	 * @see getHeader()
	 */
	private String getBodyTags(XData objData, boolean blnStart) throws XDataException {
		
		String strReturn = "";
		if (blnStart) {			
			XNodes objFields = objData.getNodes("/*/style");
			String strFontSize = "";
			objFields.first();
			while(objFields.next()) {
				
				// Each style node rebuilds the opening tags from scratch, so only the last style
				// node's body tag is returned, while its table definition and row height are left
				// in the fields for later rows.
				strReturn = "<body" + 
					// Start format definition
					formatStyle("leftmargin", objFields.getText("leftMargin"),"15", false) +
					formatStyle("rightmargin", objFields.getText("rightMargin"),"15", false) +
					formatStyle("bottommargin", objFields.getText("bottomMargin"),"15", false) +
					formatStyle("topmargin", objFields.getText("topMargin"),"15", false) +
					formatStyle("bgcolor", objFields.getText("bgColor"),"F8F8FF", false) +
					formatStyle("width", objFields.getText("width"),"750", false) +
					formatStyle("height", objFields.getText("height"),"100%", false) +
					">\n";
				
				// Get string fontsize
				strFontSize = objFields.getText("fontSize");
				
				// Set default row height, 3 pixels is added to fontsize
				if (!strFontSize.equals("")) 
					strDefaultHeight = (NorbelioUtils.parseInt(getNumericValue(strFontSize)) + 3) + "px";
				
				// Start definitions
				strTableDefinition = "	<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" " +
					"style=\"" +
					formatStyle("font-family", objFields.getText("fontFamily"),"Verdana, Tahoma, Arial", true) +
					formatStyle("font-size", objFields.getText("fontSize"),"12", true) +
					formatStyle("color", objFields.getText("fontColor"),"034869", true) +
					formatStyle("text-align", objFields.getText("textAlign"),"left", true) +
					formatStyle("vertical-align", objFields.getText("verticalAlign"),"middle", true) +
					"\">\n";
				
				strReturn += strTableDefinition;
			}
		}
		else 
			strReturn = 
				"		</table>\n" +
				"	</body>\n" +
				"</html>"; 
		
		return strReturn;
	}	
	
	/**
	 * Internal method that encodes message data for use as HTML text
	 * @param strText Message data value
	 * @return HTML encoded text
	 */
	private static String htmlText(String strText) {
		// Null gives an empty string, so callers can test the result with equals("") without a
		// null check.
		if (strText == null)
			return "";
		StringBuilder sb = new StringBuilder(strText.length());
		for (int intIndex = 0; intIndex < strText.length(); intIndex++) {
			char c = strText.charAt(intIndex);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Internal method extracts numeric data from string
	 * @param strData String containing numeric data
	 * @return Numeric part of string
	 */
	private String getNumericValue(String strData) {
		
		String strNumericChar = "0123456789";
		String strReturn = "";
		
		for(int intIndex = 0; intIndex < strData.length(); intIndex++) {
			// Only the leading digits are kept, so "12px" gives "12", "1.5em" gives "1" and "px12"
			// gives "".
			if (strNumericChar.indexOf(strData.charAt(intIndex)) == -1)
				return strReturn;
			else
				strReturn += strData.charAt(intIndex);
		}

		return strReturn;
	}
	
	/**
	 * Internal method format a style property. This method also set's the 
	 * default value for the property if not defined
	 * @param strStyleTag Tag Name
	 * @param strStyleValue Tag attribute
	 * @param strStyleDefault Default string properties if not defined
	 * @param blnCSS TRUE-CSS, FALSE-HTML properties
	 * @return HTML/CSS string for style properties
	 */
	private String formatStyle(String strStyleTag, String strStyleValue, String strStyleDefault, boolean blnCSS) {
		
		String strReturn = "";

		if (strStyleValue.equals("")) 
			strStyleValue = strStyleDefault;
		
		// Any property whose name contains "color" gets a "#" prefix when it has none, so "034869"
		// becomes "#034869"; other numeric values get "px", so "15" becomes "15px".
		if (strStyleTag.indexOf("color") >= 0 && strStyleValue.indexOf("#") < 0)
			strStyleValue = "#" + strStyleValue;
		else if (NorbelioUtils.isNumeric(strStyleValue)) {
			strStyleValue += "px";
		}
		
		if (blnCSS) {
			// CSS form gives " name: value;" for use in a style attribute, and the HTML form gives
			// " name=\"value\"" as an attribute.
			strReturn = " " + strStyleTag + ": " + strStyleValue;
			
			// Put semi colon if not already defined
			if (strStyleValue.indexOf(";") < 0)
				strReturn += ";";
		}
		else
			strReturn = " " + strStyleTag + "=\"" + strStyleValue + "\"";	
		
		return strReturn;
	}
	
}
