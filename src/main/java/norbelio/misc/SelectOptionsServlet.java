package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * Builds up the options for a &lt;select&gt; drop down list. The optional 'firstRecord' and 'maxRecords'
 * parameters control paging. If scopeType is "D" and no 'filter' parameter is given, the options are
 * selected from the entity named by the 'entityName' parameter. Otherwise the 'filter' parameter (an XML
 * &lt;filter&gt; element) is used to build the XPC request, with 'keyField', 'keyDesc' and 'topLevel'
 * describing the values and descriptions to return.
 * The output starts with the page information, followed by options of the form '/&amp;value/=description',
 * where '/&amp;' separates the options and '/=' separates the value from the text to display.
 */
public class SelectOptionsServlet extends HttpServlet
{
	private static final long serialVersionUID = -3519119481586357295L;

	public SelectOptionsServlet() throws UiModuleException {
		return;
	}

	/**
	 * Process the HTTP Get method by passing it on to doPost
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * Process the HTTP Post method
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

	    try{
	    	// This is working on the old way of using the dictionary
	    	
			// If the caller is using the old way (not views)
			String scopeType = req.getParameter("scopeType");
			if(scopeType == null)
				scopeType = "D";
			String filter = req.getParameter("filter");
			// A 'filter' parameter, or any scopeType other than "D", sends the request to
			// doViewsSelect. The entity dictionary path below runs only for scopeType "D" with no
			// filter.
			if(filter != null || !scopeType.equals("D")) {
				doViewsSelect(req, res);
				return;
			}

			// Get the scope
			AltLang lang = new AltLang(req, res, "phinza");
			String scope = req.getParameter("scope");
			if(scope == null)
				scope = "phinza";
	
			// Get the entity definition
			String entityName = req.getParameter("entityName");
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if(entity == null)
				throw new UiModuleException("Unknown entity: " + entityName);
			
			// Build up the filter to select the values we want
			String xpcAttributes = "";
			
			String maxRec = req.getParameter("maxRecords");
			String startRec = req.getParameter("firstRecord");
			if(startRec != null)
				xpcAttributes += " firstRecord='" + XData.xmlFmt(startRec) + "'";
			if(maxRec != null) {
				// A caller's -1 is sent to XPC as -2, and an absent parameter also sends -2, so
				// this path never passes -1 on. doViewsSelect passes -1 through unchanged.
				if(maxRec.equals("-1")) {
					maxRec = "-2";
				}
				xpcAttributes += " maxRecords='" + XData.xmlFmt(maxRec) + "'";
			} else {
				xpcAttributes += " maxRecords='-2'";
			}
			
			String fullName = "phinza." + scopeType + "." + entityName;
			String xml = "<xpc>\n"
					+ "  <" + fullName + " method=\"select\"" + xpcAttributes + ">\n";
			
			// Add filter elements for the attributes given in the request
			Hashtable<String,String> currentList = new Hashtable<String,String>();
			Enumeration<DDAttribute> attribs = entity.getAttributes();
			while(attribs.hasMoreElements()) {
				DDAttribute attr = attribs.nextElement();
				String name = attr.getName();
				String val = UimHelper.getRequestValue(req, name);
				if(val != null) {
					
					// Build the filter element
					if(attr.getIsNumeric()) {
						
						// The value is a number
						xml += "    <"+ name + ">" + XData.xmlFmt(val) + "</" + name + ">\n";
						
					} else {
						
						// Put the value in an op="like" element
						xml += "    <"+ name + " op=\"like\">" + XData.xmlFmt(val) + "</" + name + ">\n";
					}
					// Remembers which request values were used, keyed by attribute name, so the
					// environment loop below can skip names the user already filled in.
					currentList.put(name, val);
				}
			}
			
			// Add additional elements for any attributes whose value comes from the environment
			Enumeration<DDAttribute>envAttribs = entity.getAttributes();
			while(envAttribs.hasMoreElements()) {
				DDAttribute envAttrib = envAttribs.nextElement();
				// Only attributes with set-value mode "E" are looked at. Their environment name is
				// checked against the attribute names collected above, and the session value is
				// used when no request value was given.
				if(envAttrib.g_SetValueMode().equals("E")) {
					String name = envAttrib.g_EnvironmentName();
					
					// If this one wasn't filled in by the user, get the value from the user's session
					String listValue = currentList.get(name);
					if(listValue == null) {
						String value = XpcSecurity.getString(req, res, "phinza", name);
						xml += "    <"+ name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
					}
				}
			}
			
			xml +=	"  </" + fullName + ">\n" +
					"</xpc>";
			
			XData input = new XData(xml);
			XData output = ServletUiModule.staticXpc(req, res, new XData(xml), "select;notfound");
			output.getRootType().equals("notfound");
			
			// Save the information we need when the user selects something ...
			// ... the XPC information we need to return ...
			HttpSession session = req.getSession();
			String className = (String)session.getAttribute("module");
			UimDataStoredInSession uim = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
			String fieldName = req.getParameter("ttOptionsFieldName");
			// Session keys are built from 'ttOptionsFieldName'. For a field "country" they are
			// "country_xpcinput" and "country_selectparams".
			uim.setXml(fieldName + "_xpcinput", input);
			
			// ... And other information we will need ...
			XData otherParam = new XData("<parameters/>");
			// keyField is the entity's unique key. One keyDesc element follows per description
			// attribute, in the order getDescriptionAttributes returns them.
			XData.createChild(otherParam.getRootElement(), "keyField" , entity.findUniqueKey().getName());
			XData.createChild(otherParam.getRootElement(), "topLevel" , entityName);
			Document doc = otherParam.getDocument();
			Enumeration<DDAttribute> descAttribs = entity.getDescriptionAttributes();
			while(descAttribs.hasMoreElements()) {
				DDAttribute descAttribute = descAttribs.nextElement();
				Element element = doc.createElement("keyDesc");
				String descElem = descAttribute.getName();
				XData.createChild(element, "name", descElem);
				otherParam.getRootElement().appendChild(element);
			}
			// The DOM was changed directly through getDocument(), so XData is notified before the
			// document is stored.
			otherParam.notifyDocumentChanged();
			uim.setXml(fieldName + "_selectparams", otherParam);
			
			// Sort the resultset on the description fields
			Enumeration<DDAttribute> descAttribs2 = entity.getDescriptionAttributes();

			String sortColumns = "";
			while(descAttribs2.hasMoreElements()) {
				DDAttribute descAttribute = descAttribs2.nextElement();
				String descAttribName = descAttribute.getName();
				String type = descAttribute.g_ColumnType();
				// For an integer "code" and a multi-language "name" in the primary language, this
				// builds "#code;name;nameAltLang;".
				String prefix = type.toLowerCase().equals("integer") ? "#" : ""; // XPC sort by numeric sorting
				if(descAttribute.g_MultiLanguage()) {
					if(lang.useAlternateLanguage()) {
						// This is an ALT lang. Sort on both.
						sortColumns += prefix + descAttribName + "AltLang;";
						sortColumns += prefix + descAttribName;
					} else {
						// This is the primary language. Sort on both
						sortColumns += prefix + descAttribName + ";";
						sortColumns += prefix + descAttribName + "AltLang";
					}
				} else {
					sortColumns += prefix + descAttribName;
				}
				// Every description attribute ends with ";", so the string is empty only when the
				// entity has none. That case is rejected below.
				sortColumns += ";";
			}

			if(sortColumns.equals("")) {
				throw new XpcException("Entity " + entity.getId() + " has no description attributes");
			}
			
			output.sortElements("/*/" + entityName, sortColumns, true);

			// Get the unique key name
			String uniqueName = entity.findUniqueKey().getName();

			// Set the output format to HTML
			res.setContentType("text/html;charset=utf-8");
			PrintWriter os = res.getWriter();

			XNodes records = output.getNodes("/*/" + entity.getName());
			// With no records, only the single "(not applicable)" option is printed, with no page
			// information before it.
			if(records.getNumNodes() == 0) {
				// Not find any record
				os.println("/=(not applicable)");
				return;
			}

			// Save the Max records and FirstRecord and NextRecord
			String maxRecords = output.getRootElement().getAttribute("maxRecords");
			String firstRecord = output.getRootElement().getAttribute("firstRecord");
			String nextRecord = output.getRootElement().getAttribute("nextRecord");
	
			// Display page information
			os.print(maxRecords + ";" + firstRecord + ";" + nextRecord + "__DEF_PAGEINFO_");
			final int maxLength = 30;
			
			boolean isFirst = true;
			while(records.next()) {
				String val = records.getText(uniqueName);

				// Build up the description field
				String desc = "";
				// An Enumeration can be walked only once, so a fresh one is fetched for every
				// record.
				descAttribs = entity.getDescriptionAttributes();
				String sep = "";
				while(descAttribs.hasMoreElements()) {
					DDAttribute descAttribute = descAttribs.nextElement();

					String partDesc = "";
					if(descAttribute.g_MultiLanguage()) {
						// Multi-language attributes fall back to the other language's column when
						// the preferred one is empty.
						if(lang.useAlternateLanguage()) {
							// This is an ALT lang. Search on both.
							partDesc = records.getText(descAttribute.getName() + "AltLang"); 
							if(partDesc.equals(""))
								partDesc = records.getText(descAttribute.getName()); 
						} else {
							// This is the primary language. Search on both
							partDesc = records.getText(descAttribute.getName()); 
							if(partDesc.equals(""))
								partDesc = records.getText(descAttribute.getName() + "AltLang"); 
						}
					} else {
						partDesc = records.getText(descAttribute.getName()); 
					}
					
					desc += sep + partDesc;
					// Parts are joined with " - ", so "DE" and "Germany" give "DE - Germany".
					sep = " - ";
				}
				// A blank description shows the key value instead. Text longer than 30 characters
				// is cut to 30 and gets "...", so 40 characters become 33.
				if(desc.trim().equals(""))
					desc = val;
				
				// If this is a long string, shorten it up
				if(desc.length() > maxLength)
					desc = desc.substring(0, maxLength) + "...";
				
				// Add to the output
				String optionText = "";
				// The first option always has an empty value and the text "(Please select one)".
				// The output then reads "/=(Please select one)/&K1/=Desc1/&K2/=Desc2".
				if(isFirst)	{
					optionText += "/=(Please select one)/&";
				} else {
					optionText += "/&";
				}
				optionText += val + "/=" + desc;
				os.print(optionText);
				isFirst = false;
			}
		} catch(Exception e) {
			// Every failure, including an unknown entity, is rethrown as a ServletException
			// carrying only the exception's text.
			throw new ServletException("Could not create list from database table: " + e);
		}

	}

	/**
	 * Build the options using the 'filter' parameter
	 */
	public void doViewsSelect(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	    try{
			String scopeType = req.getParameter("scopeType");
			if(scopeType == null)
				scopeType = "D";
			String scope = req.getParameter("scope");
			if(scope == null)
				scope = "phinza"; 
			
			String entityName = req.getParameter("entityName");
			String keyField = req.getParameter("keyField");
			if(keyField == null)
				throw new ServletException("Missing request parameter: keyField");
			String keyDesc = req.getParameter("keyDesc");
			// keyDesc may list several fields separated by ";". Without it, the key itself is
			// shown as the description.
			if(keyDesc == null)
				keyDesc = keyField;
			String filter = req.getParameter("filter");
			if(filter == null)
				filter = "<notfound/>";
			String method = req.getParameter("method");
			if(method == null)
				method = "select";
			String topLevel = req.getParameter("topLevel");
			if(topLevel == null)
				topLevel = entityName;
			
			// If the filter includes a <whereClause>, pass that substring on to the XPC request.
			int startWhere = filter.indexOf("<whereClause>");
			int endWhere = filter.indexOf("</whereClause>");

			//If do exist whereClause
			String whereClause = "";
			if((startWhere != -1) && (endWhere != -1)) {
				whereClause = filter.substring(startWhere, endWhere);
				whereClause = whereClause + "</whereClause>\n";
			}
			
			XData filterData = new XData(filter);
			
			// Create xpc xml file to search database
			if(!entityName.equals("") && !scope.equals("") && !scopeType.equals("")) {
			
				Node child = filterData.getNode("/filter", 0);
				if(!(child.getNodeType() ==  Node.ELEMENT_NODE)){
					throw new ServletException("Internal Error: No <filter> element defined");
				}
				
				// Build up the filter to select the values we want
				String xpcAttributes = "";
				
				String maxRec = req.getParameter("maxRecords");
				String startRec = req.getParameter("firstRecord");
				if(startRec != null)
					xpcAttributes += " firstRecord='" + XData.xmlFmt(startRec) + "'";
				// Here an absent maxRecords sends -1, unlike the -2 used by doPost.
				if(maxRec != null)
					xpcAttributes += " maxRecords='" + XData.xmlFmt(maxRec) + "'";
				else
					xpcAttributes += " maxRecords='-1'";
				
				String name = scope + "." + scopeType + "." + entityName;
				String xml = "<xpc>\n"
						+ "  <" + name + " method='" + method + "'" + xpcAttributes + ">\n";
				
				NodeList grandChildren = child.getChildNodes();
				for(int i = 0; i < grandChildren.getLength(); i++) {
					Node node = grandChildren.item(i);
					if(node.getNodeType() ==  Node.ELEMENT_NODE) {
						Element criteria = (Element)node;
						String field = criteria.getNodeName();
						if(!field.equals("whereClause")) {
							
							// For those fields that include a %%, use the value from the user's session
							String fieldValue = XData.getText(criteria);
							// A value of "%%userId" is replaced by the session value named
							// "userId".
							if(fieldValue.startsWith("%%")) {
								String sessionVar = fieldValue.substring(2);
								fieldValue = XpcSecurity.getString(req, res, "phinza", sessionVar);
							}
							
							// Build the filter element
							String op = criteria.getAttribute("op");
							// The DOM returns "" for a missing attribute, so criteria without 'op'
							// become plain equality elements.
							if(op.equals("")) {
								
								// Equals comparison
								xml += "    <"+ field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
								
							} else {
								
								// Comparison using the given operator
								xml += "    <"+ field + " op='"+  XData.xmlFmt(op) + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n"; 
							}
							
						}
					}
				}
				xml +=	whereClause +
						"  </" + name + ">\n" +
						"</xpc>";
			
				// Set the output format to HTML
				res.setContentType("text/html;charset=utf-8");
				PrintWriter os = res.getWriter();
				
				XData input = new XData(xml);
				XData output = ServletUiModule.staticXpc(req, res, new XData(xml), "select;notfound");
				
				XNodes record = output.getNodes("/*/" + topLevel);
				
				// The descDetail parameter holds the source entity of the keyDesc fields.
				// Create a hashtable that will be used to hold the return description attribute information.
				Hashtable<String, Vector<String>> htDescInfo = new Hashtable<String, Vector<String>>();
				// Each descDetail record gives name, entity, attribute, heading and returnDesc.
				// They are stored in that fixed order and read back by index 0 to 3 below.
				String descDetail = req.getParameter("descDetail");
				if(descDetail != null && !descDetail.equals("")) {
					XData descData = new XData(descDetail);
					XNodes descRecords = descData.getNodes("/*/descDetail");
	
					// Establish the user's language
					AltLang lang = new AltLang(req, res, "phinza");
					while(descRecords.next()) {
						Vector<String> v = new Vector<String>();
						String descName = descRecords.getText("name");
						String entity = descRecords.getText("entity");
						String attribute = descRecords.getText("attribute");
						String heading = descRecords.getText("heading");
						String returnDesc = descRecords.getText("returnDesc");
	
						// Translate the heading, if required
						if(!heading.equals("")) {
							// Only non-empty headings are translated through the user's language.
							heading = lang.getString(heading, null, JspFsa.class.getName());
						}
						
						// Add to store in the hashtable, keyed by the name of the keyDesc field.
						v.add(entity);
						v.add(attribute);
						v.add(heading);
						v.add(returnDesc);
						htDescInfo.put(descName, v);
					}
				}
				
				// ... Other information we will need ...
				HttpSession session = req.getSession();
				String className = (String)session.getAttribute("module");
				UimDataStoredInSession uim = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
				
				// Use the keyDesc parameters to build up the description Vector array.
				Vector<String> descriptionList = new Vector<String>();
				// "code;name" gives ["code", "name"]. StringTokenizer drops empty tokens, so
				// "code;;name" gives the same list.
				java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(keyDesc, ";");
				while(tokenizer.hasMoreTokens()) {
					descriptionList.add(tokenizer.nextToken());
				}
				
				String fieldName = req.getParameter("ttOptionsFieldName");
				uim.setXml(fieldName + "_xpcinput", input);
				XData otherParam = new XData("<parameters/>");
				XData.createChild(otherParam.getRootElement(), "keyField" , keyField);
				XData.createChild(otherParam.getRootElement(), "topLevel" , topLevel);
				Document doc = otherParam.getDocument();
				
				for(int cnt = 0; cnt < descriptionList.size(); cnt++) {
					Element element = doc.createElement("keyDesc");
					String descElem = descriptionList.elementAt(cnt);
					XData.createChild(element, "name", descElem);
					Vector<String> v = htDescInfo.get(descElem);
					if(v != null) {
						XData.createChild(element, "sourceEntity", v.elementAt(0));
						XData.createChild(element, "sourceAttribute", v.elementAt(1));
						XData.createChild(element, "heading", v.elementAt(2));
						XData.createChild(element, "returnDesc", v.elementAt(3));
					}
					otherParam.getRootElement().appendChild(element);
				}
				
				otherParam.notifyDocumentChanged();
				uim.setXml(fieldName + "_selectparams", otherParam);
				// The session parameters above are stored even when no record is found.
				if(record.getNumNodes() == 0) {
					// Not find any record
					os.println("/=(not applicable)");
					return;
				}
		
				// Save the Max records and FirstRecord and NextRecord
				String maxRecords = output.getRootElement().getAttribute("maxRecords");
				String firstRecord = output.getRootElement().getAttribute("firstRecord");
				String nextRecord = output.getRootElement().getAttribute("nextRecord");
		
				// Display page information
				os.print(maxRecords + ";" + firstRecord + ";" + nextRecord +  "__DEF_PAGEINFO_");
				
				// Establish the user's language
				AltLang lang = new AltLang(req, res, "phinza");
	
				int cnt;
				Vector<String> v = null;
				String returnDesc = "";
				final int maxLength = 30;
				
				boolean isFirst = true;
				while(record.next()) {
					StringBuffer selectDesc = new StringBuffer();
					String delimiter = "";
					for(cnt = 0; cnt < descriptionList.size(); cnt++) {
						String returnField = descriptionList.elementAt(cnt);
						// if "returnDesc" is "N", then don't return it out to screen.
						v = htDescInfo.get(returnField);
						if(v != null) {
							returnDesc = v.elementAt(3);
							// A returnDesc of "N" keeps the field out of the displayed text, but
							// it stays in the stored select parameters.
							if(returnDesc != null && returnDesc.equals("N"))
								continue;
						}
						// The delimiter is added only for fields that are shown, so skipped fields
						// leave no stray "-".
						selectDesc.append(delimiter);
						String desc = record.getText(returnField);
						
						// If desc is empty, try and get the value from the other language
						if(lang.useAlternateLanguage()) {
							// User prefers an alternate language
							desc = record.getText(returnField + "AltLang");
							if(desc.equals(""))
								desc = record.getText(returnField);
						} else {
							// User prefers the primary language
							desc = record.getText(returnField);
							if(desc.equals(""))
								desc = record.getText(returnField + "AltLang");
						}
						selectDesc.append(desc);
						// Fields are joined with "-" without spaces, unlike the " - " used by
						// doPost.
						delimiter = "-";
					}
				
					String optionText = "";
					if(isFirst) {
						optionText += "/=(Please select one)/&";
					} else {
						optionText += "/&";
					}
					String val = record.getText(keyField);
					optionText += val;
	
					optionText += "/=";
					String desc = selectDesc.toString();
					if(desc.length() > maxLength)
						desc = desc.substring(0, maxLength) + "...";
					optionText += desc;

					os.print(optionText);
					isFirst = false;
				}
			
				
			} else {
				throw new ServletException("Internal Error: No entity defined");
			}
		} catch(Exception e) {
			// Every failure, including the missing-parameter ServletExceptions above, is wrapped
			// again with only its text.
			throw new ServletException("Could search record from entity: " + e);
		}

	}

}
