/*
 * Builds and runs a search popup that filters the records of an entity whose select request was
 * stored in the session under a field name, then shows the matching rows in a paged table. On
 * first entry appServletCode calls init, which reads the stored xpc select input and its select
 * parameters, takes the entity from the request element's name, and builds two screen sections: a
 * search form with one input per keyDesc parameter, and a list table with hidden key columns and a
 * Select button. init stores the field descriptions, main entity and select input through uh.
 * Later "search" requests in handler read those back, add one filter per non-empty input and a
 * ttPseudoDelete clause, run the select into "searchpopup_data" and forward to the list panel.
 */
package norbelio.search;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

@TtTestStatus("Test_IncidentTopology")
public class SearchPopupUIM extends AjaxUIM
{
	private static final long serialVersionUID = 5302461458497253785L;
	/**
	 * Shared by all instances; the two panels below are registered into it when the class loads,
	 * and getRegisteredItems exposes them.
	 */
	private static UimRegister register = new UimRegister();

	public UimRegister getRegisteredItems() {
		return register;
	}


	/**
	 * Section 1 shows this empty panel for any op other than "search", and the list panel after a
	 * search.
	 */
	static private final RPanel P_blank = register.panel("blank");
	static private final RPanel P_list = register.panel("list");

	/**
	 * Constructor
	 *
	 * @throws UiModuleException
	 */
	public SearchPopupUIM() throws UiModuleException
	{
	}

	/**
	 * Prefers the attribute's column heading, then its plain heading, in the given language. A
	 * null entity, a missing attribute, an empty heading or a repository error all fall through to
	 * attributeName itself.
	 */
	private String getHeading(DDEntity entity, String attributeName, AltLang lang)
	{
		String heading = "";
        if (entity != null) {
            // A normal entity from the repository. See if we can find the attribute.
            try {
                DDAttribute keyAttribute = entity.findAttribute(attributeName);
                if (keyAttribute != null) {
                    heading = keyAttribute.g_ColumnHeading(lang);
                    if (heading.equals("")) {
                        heading = keyAttribute.g_Heading(lang);
                    }
                }
            } catch (RepositoryException e) {
            } catch (EvnoriaException e) {
            }
        }
        
		if (heading.equals("")) {
			// If no attribute heading, just use the name.
			heading = attributeName;
		}
		return heading;
	}

	/**
	 * Returns the attribute's column type, or "VARCHAR" when the entity is null, the attribute is
	 * not found or the lookup throws. handler picks like, equals or plain matching from this
	 * value.
	 */
	private String getFieldType(DDEntity entity, String attributeName)
	{
		String fieldType = "VARCHAR";

		if (entity != null) {
			// A normally defined entity. See if we can find the attribute.
			try {
				DDAttribute keyAttribute = entity.findAttribute(attributeName);
				if (keyAttribute != null) {
					fieldType = keyAttribute.g_ColumnType();
				}
			} catch (RepositoryException e) {
				
			}
		}
		return fieldType;
	}

	/**
	 * Runs once per popup entry and stores everything later requests need through uh. Its only
	 * return is true, so appServletCode always carries on to the first-time setup after it.
	 */
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException,
			IOException
	{
		// Access the data we need.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");
		String module = getClass().getName();

		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res,
				"phinza");
		// The company number from the session's security data keys the company select, whose
		// dfltLanguage falls back to en_EN when empty.
		String companyNo = xpcSec.getValue("companyNo").toString();

		// Find the default language for this company.
		String name = "phinza.D.coCompany";
		String xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n";
		xml += "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n";
		xml += "  </" + name + ">\n" + "</xpc>\n";
		XData company = xpc(req, res, new XData(xml), "select;notfound",
				"company");
		String dfltLanguage = company.getText("/*/*/dfltLanguage");
		if (dfltLanguage.equals("")) {
			dfltLanguage = "en_EN";
		}

		// Construct an initialise JavaScript function
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("");
		// Named below as the screen's initFunction; it calls searchButtonPressed, so a search is
		// started when the page initialises, before the user types anything.
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" searchButtonPressed();\n");
		initFunction.append("}\n");

		// Create a multiPartScreen definition.
		xml = "<multiPartScreen>\n" +
		// Show from section 0
				"  <section>\n" +
				"\t   <mode>search</mode>\n" + "    <mode>blank</mode>\n" +
				"    <initialMode>search</initialMode>\n" + "  </section>\n" +
				// Show from section 1
				"  <section>\n" + "    <mode>list</mode>\n" +
				"    <mode>blank</mode>\n" + "  </section>\n" +
				"  <initFunction>\n" + "    <name>initialisePage</name>\n" +
				"    <javascript>" + XData.xmlFmt(initFunction.toString())
				+ "</javascript>\n" + "  </initFunction>\n" +
				"</multiPartScreen>\n";
		// Section 0 holds the search form, starting in search mode, and section 1 holds the result
		// list. These numbers match sectionNo in handler and the section0_/section1_ field
		// definition keys set further down.
		uh.setXml("pageDefinition", new XData(xml));

		// Get a list of items

		HttpSession session = req.getSession();
		// The calling module's class name comes from the request, else from the session, and
		// selects which module's session data holds the stored select input and parameters.
		String className = req.getParameter("module");
		if (className == null || className.equals("")) {
			className = (String) session.getAttribute("module");
		}
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession
				.findUimDataStoredInSession(session, className, 0);

		XData input = null;
		XData otherParam = null;
		String fieldName = "";
		String topLevel = "";
		String keyField = "";
		String addToDefn;
		
		XmlSectionDefinition fdList = new XmlSectionDefinition();
		addToDefn = "<mode>\n" +
			"<name>EmployeeMode</name>\n" +
			"<description>Display list of records</description>\n" +
			"</mode>\n";
		fdList.appendSectionXml(addToDefn);
		
		// fieldName prefixes both session keys read below: "<fieldName>_xpcinput" holds the
		// caller's xpc select request, and "<fieldName>_selectparams" holds its topLevel, keyField
		// and keyDesc list.
		fieldName = getMandatoryInput(req, "//fieldName");
		uh.setValue("fieldName", fieldName);
		
		XData sourceInput = dataStoredInSession.getXml(fieldName+"_xpcinput", 2);
		// The first element under the root is the entity request, named
		// scope.scopeType.entityName; for example, "phinza.D.skSerialScheme" splits into phinza, D
		// and skSerialScheme.
		Node entityNode = sourceInput.getNode("/*/*",0);
		String nodeName = entityNode.getNodeName();
		
		//Get the entity name and other info from the nodeName
		
		StringTokenizer st = new StringTokenizer(nodeName,".");
		Vector<String> entityInfo = new Vector<String>();
		while (st.hasMoreTokens()){
			entityInfo.addElement(st.nextToken());
		}
		
		// Any other count of dot-separated parts is rejected; for example, a name with no dots
		// gives one part.
		if (entityInfo.size() != 3)
			throw new ServletException(module + ": entity definition not valid");
		
		uh.setValue("entityInfo",entityInfo);
		
		//Attempt to find the repository entity for later reference.
		
		String scope = entityInfo.elementAt(0);
		String scopeType = entityInfo.elementAt(1);
		String entityName = entityInfo.elementAt(2);
		DDEntity entity = null;
		
		// A repository error leaves entity null, and getHeading and getFieldType then fall back to
		// the attribute name and VARCHAR.
		try {
			entity = NorbeLio.findEntity(scopeType, scope, entityName);
		} catch (RepositoryException e) { }

		//Now get the xpc select parameters from otherParam
		input = new XData(sourceInput.getXml());
		otherParam = dataStoredInSession.getXml(fieldName+"_selectparams", 2);

		topLevel = otherParam.getText("/parameters/topLevel");
		keyField = otherParam.getText("/parameters/keyField");

		// Define the field.
		addToDefn = "<field>\n" +
				"\t<type>table</type>\n" +
				"\t<name>row</name>\n"+				
				"\t<name>attribute</name>\n" +
				"\t<tableData>searchpopup_data</tableData>\n" +
				"\t<rowDescription>Attribute</rowDescription>\n" +
				"\t<rowData>/*/" + topLevel + "</rowData>\n" +
				"\t<numRecPerPage>15</numRecPerPage>\n" +
				"\t<column>\n" + "\t\t<name>hiddenKey_key</name>\n" +
				"\t\t<type>hiddenKey</type>\n" + 
				"\t\t<value>" + keyField + "</value>\n" +
				"\t</column>\n";

		// Add the attributes to be displayed.
		XNodes descNodes = otherParam.getNodes("/parameters/keyDesc");
		
		// fdSearch collects the search form's inputs while addToDefn gains the matching list
		// columns in the same loop.
		XmlSectionDefinition fdSearch = new XmlSectionDefinition();
		DDEntity mainEntity = null;
		
		int descCount = 0;
		Vector<Vector<String>> descList = new Vector<Vector<String>>();

		// For the n-th keyDesc (n counted from 1), the list gets label column descriptionN and the
		// form gets input descriptionN. descInfo holds [name, heading, column type], and handler
		// reads it by index 0 and 2.
		while (descNodes.next()) {
			String descName = "description" + (descCount + 1);
			Vector<String> descInfo = new Vector<String>();

			String desc = descNodes.getText("name");
			
			String sourceEntity = descNodes.getText("sourceEntity");
			String sourceAttribute = descNodes.getText("sourceAttribute");

			// Check to see if we have a defined plain text heading
			String heading = descNodes.getText("heading");

			String returnDesc = descNodes.getText("returnDesc");
			String descHeading = "";
			// Heading priority: an explicit heading first; then the sourceEntity/sourceAttribute
			// pair, when both are set and the entity is found in the phinza TABLE scope; otherwise
			// the desc attribute on the request's own entity.
			if (!heading.equals("")) {
				descHeading = heading;
			}
			else {
				// Check to see if we have an alternative source entity or attribute
				if((!sourceEntity.equals("") && (!sourceAttribute.equals("")))) {
					DDEntity sourceDDEntity = NorbeLio.findEntity( "phinza", EntityType.TABLE , sourceEntity);
					if((sourceDDEntity != null)) {
						descHeading = getHeading( sourceDDEntity, sourceAttribute, lang );
						// mainEntity ends up as the entity picked for the last keyDesc without an
						// explicit heading. It stays null if every keyDesc had one, and handler
						// then treats no field as multi-language.
						mainEntity = sourceDDEntity;
					}
					else {
						// No source entity here, use normal processing
						descHeading = getHeading( entity, desc, lang );
						mainEntity = entity;
					}
				}
				else {
					// Use the main entity for the selected type
					descHeading = getHeading( entity, desc, lang );
					mainEntity = entity;
				}
			}
			
			// The type always comes from the request's own entity and desc, even when the heading
			// came from a source entity.
			String fieldType = getFieldType(entity, desc);
			descInfo.addElement(desc);
			descInfo.addElement(descHeading);
			descInfo.addElement(fieldType);
			addToDefn += "\t<column>\n" + "\t\t<name>" + descName + "</name>\n";
			addToDefn += "\t\t<heading>" + XData.xmlFmt(descHeading) + "</heading>\n";
			addToDefn += "\t\t<type>label</type>\n";
			addToDefn += "\t\t<value>" + desc + "</value>\n";
			addToDefn += "\t</column>\n";

			// Unless returnDesc is "N" in any case, a hidden key column hiddenKey_descriptionN
			// also carries the desc value.
			if (!returnDesc.equalsIgnoreCase("N")) {
				addToDefn += "\t<column>\n" + "\t\t<name>hiddenKey_" + descName
						+ "</name>\n";
				addToDefn += "\t\t<type>hiddenKey</type>\n";
				addToDefn += "\t\t<value>" + desc + "</value>\n";
				addToDefn += "\t</column>\n";
			}

			String fieldKey = "description" + (descCount + 1);
			
			fdSearch.startField(fieldKey, 3);
			fdSearch.saveAs("description" + (descCount + 1));

			descList.addElement(descInfo);
			descCount++;

		}

		// handler reads these three back on each search request; descriptionCount is stored as a
		// string, e.g. "2" after two keyDesc entries.
		uh.setValue("mainEntity", mainEntity );
		
		uh.setValue("descriptionInfo",descList);
		uh.setValue("descriptionCount",descCount + "");

		// The search button is added after all description inputs and is wired to the
		// searchForItem function.
		fdSearch.startField("searchButton", 1);
		fdSearch.addFunction("searchForItem", 101, 1, null);

		uh.setXml("section0_search_fieldDefinition", fdSearch.getDefinition());

		// Add the Select button
		addToDefn += " \t<column>\n" +
		             " \t    <name>selectButton</name>\n" +
		             " \t    <heading>Select</heading>\n" +
		             " \t    <type>button</type>\n" +
		             " \t    <label>selectButton</label>\n" +
		             " \t    <callback>selectItem</callback>\n" +
		             " \t</column>\n";
		addToDefn += "</field>\n";


		fdList.appendSectionXml(addToDefn);

		uh.setXml("section1_list_fieldDefinition", fdList.getDefinition());

		// Set the input parameters for the select
		Element elem = (Element) input.getNode("/xpc/*", 0);
		// These attributes go on input, the copy reparsed from sourceInput's XML text, which is
		// then stored as "sourceInput". Every search in handler therefore starts from these
		// values.
		elem.setAttribute("maxRecords", "-1");
		elem.setAttribute("firstRecord", "0");

		input.notifyDocumentChanged();

		uh.setXml("sourceInput", input);
		uh.setXml("otherParam", otherParam);

		// Display the select list.
		return true;
	}

	/**
	 * For section 0, op=select loads one skSerialScheme by link and shows edit mode; any other op
	 * shows search mode. Other section numbers rebuild the select and show the list on op=search,
	 * and show the blank panel for any other op.
	 */
	public UimResult handler(UimHelper uh, int sectionNo,
			boolean loadingInitialData) throws ServletException, IOException,
			EvnoriaException
	{
		// Access the data we need.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");

		if (sectionNo == 0) {
			String operation = req.getParameter("op");

			if (operation.equals("select")) {
				String skSerialSchemeLink = req.getParameter("skSerialSchemeLink");
				if (skSerialSchemeLink == null) {
					throw new EvnoriaException(
							"Expected parameter 'skSerialSchemeLink'");
				}

				String name = "phinza.D.skSerialScheme";
				String xml = "<xpc>\n" + "  <" + name + " method=\"select\">\n";
				xml += "    <skSerialSchemeLink>"
						+ XData.xmlFmt(skSerialSchemeLink)
						+ "</skSerialSchemeLink>\n";
				xml += "  </" + name + ">\n" + "</xpc>";
				// The record goes to skSerialScheme_data, and its link is kept in uh for the edit
				// mode shown next.
				xpc(req, res, new XData(xml),
						"select;notfound", "skSerialScheme_data");
				uh.setValue("skSerialSchemeLink", skSerialSchemeLink);
				return forwardToSection(req, res, 0, "edit");
			} else {
				// Display the select/edit/delete panel
				return forwardToSection(req, res, 0, "search");
			}
		}

		// Display the list.
		String operation = req.getParameter("op");

		if (operation.equals("search")) {
			
			// Each search starts from a fresh copy of the stored select, so filters from an
			// earlier search never carry over.
			XData sourceInput = uh.getXml("sourceInput", 2);
			XData input = new XData(sourceInput.getXml());
			
			Node entityNode = input.getNode("/*/*",0);
			
			Vector<Vector<String>> descList = (Vector<Vector<String>>)uh.getValue("descriptionInfo");
			DDEntity mainEntity = (DDEntity)uh.getValue("mainEntity");
			Enumeration<Vector<String>> descEnumeration = descList.elements();
			
			while (descEnumeration.hasMoreElements()){
				Vector<String> descInfo = (Vector<String>)descEnumeration.nextElement();
				String descField = (String)descInfo.elementAt(0);
				String descFieldType = (String)descInfo.elementAt(2);
				// descField is both the request parameter name and the element name under the
				// entity request. An empty or missing value adds no filter for that field.
				String descValue = (String)uh.getRequestValue(descField);
				if (descValue != null && !descValue.equals("")){
					String setWildCard = "%";
					boolean wildcardFound = false;
					
					// A value containing % or ? is used as typed; otherwise it is wrapped in %, so
					// "ab" becomes "%ab%".
					int percentIndex = descValue.indexOf("%");
					int questionIndex = descValue.indexOf("?");
					if (percentIndex >= 0 || questionIndex >= 0) {
						setWildCard = "";
						wildcardFound = true;
					}
					
					// Text columns match with like. A multi-language attribute on mainEntity gets
					// a where clause instead of a plain element.
					if (descFieldType.equals("VARCHAR") || descFieldType.equals("TEXT")){
						// Find out if this attribute is multilanguage
						DDAttribute attribute = null;
						
						if (mainEntity != null) {
							attribute = mainEntity.findAttribute( descField );
						}
						
						// Any plain element for the field is removed so that only the where clause
						// filters it. The clause is added under the entity request element either
						// way.
						if ((attribute != null) && attribute.g_MultiLanguage()) {
							// See if the node exists
							Node node = null;	
							try {
								node = input.getNode( "/*/*/" + descField, 0 );
							}
							catch (XDataNotFoundException e) {
								
							}
							// Get the parent node and remove the child.
							Node parentNode = null;
							
							if( node != null ) {
								parentNode = node.getParentNode();
								parentNode.removeChild( node );
							}
							else {
								parentNode = input.getNode( "/*/*", 0 );
							}
							
							// Determine the correct built fields based on the language
							String attrib1 = descField;
							String attrib2 = descField + "AltLang";
							// attrib1 is the column for the current language and attrib2 the
							// other. The clause matches attrib1, or matches attrib2 when attrib1
							// is null or empty; with the default language, "name" searches name
							// and falls back to nameAltLang.
							if (lang.useAlternateLanguage()) {
								attrib1 = descField + "AltLang";
								attrib2 = descField;
							}
							
							String xml = 
							"<whereClause>\n" +
								"   <expr op='or'>\n" +

								"      <expr op='like' returnType='char'>\n" +
								"         <operand>" + attrib1 + "</operand>\n" +
								"         <operand type='literal'>" + setWildCard + XData.xmlFmt( descValue ) + setWildCard + "</operand>\n" +
								"      </expr>\n" +

								"      <expr op='and'>\n" +									
								"         <expr op='or'>\n" +
								"            <expr op='isnull'>\n" +
								"               <operand>" + attrib1 + "</operand>\n" +
								"            </expr>\n" +
								"            <expr op='eq' returnType='char'>\n" +
								"               <operand>" + attrib1 + "</operand>\n" +
								"               <operand type='literal'></operand>\n" +
								"            </expr>\n" +
								"         </expr>\n" +
								"         <expr op='like' returnType='char'>\n" +
								"            <operand>" + attrib2 + "</operand>\n" +
								"            <operand type='literal'>" + setWildCard + XData.xmlFmt( descValue ) + setWildCard + "</operand>\n" +
								"         </expr>\n" +
								"      </expr>\n" +
								"   </expr>\n" +
								"</whereClause>";
							
							// Build the where clause structure
							XData whereData = new XData( xml );
							
							// Create the where clause under the entity element in the xpc 
							XData.createChild( (Element)parentNode, whereData.getRootElement() );
						}
						else {
							// The value, e.g. "%ab%", goes into the field's element under the
							// entity request, marked op="like".
							input.replace(entityNode,descField, setWildCard + descValue + setWildCard);
							Element elem = (Element) input.getNode("/*/*/" + descField, 0);
							elem.setAttribute("op", "like");	
						}
					}
					else if (descFieldType.equals("INTEGER")){
						// Integer columns match with op="=". If storing the entered value throws,
						// the filter is stored as 0 instead.
						try{
							input.replace(entityNode,descField, descValue);
							Element elem = (Element) input.getNode("/*/*/" + descField, 0);					
							elem.setAttribute("op", "=");
						} catch (Exception ex){
							descValue = "0";
							input.replace(entityNode,descField, descValue);
							Element elem = (Element) input.getNode("/*/*/" + descField, 0);					
							elem.setAttribute("op", "=");
						}
					}
					else {
						// Strip off the wildcards if they have been entered
						if (wildcardFound) {							
							// Other column types get no op attribute and match on the value with
							// every % and ? removed, so "12%" becomes "12".
							descValue = NorbelioUtils.replaceStr( descValue, "%", "" );
							descValue = NorbelioUtils.replaceStr( descValue, "?" , "" );
						}
						input.replace(entityNode,descField, descValue);
					}
				}
			}
			
			// Default to searching all fields that have not been logically deleted
			String pseudoDelete =
				"<whereClause>\n" +
				"      <expr op='or'>\n" +
				"           <expr op='isnull'>\n" +
				"\t             <operand>ttPseudoDelete</operand>\n" +
				"           </expr>\n" +
				"           <expr op='eq' returnType='char'>\n" +
				"\t\t         <operand>ttPseudoDelete</operand>\n" +
				"\t\t      -   <operand type='literal'>N</operand>\n" +
				"           </expr>\n" +
				"      </expr>\n" +
				"  </whereClause>\n";
				
			// Build the where clause structure
			XData data = new XData( pseudoDelete );
			// Added on every search after the field filters; it limits results to rows whose
			// ttPseudoDelete is null or N.
			Node parentNode = input.getNode( "/*/*", 0 );
			XData.createChild( (Element)parentNode, data.getRootElement() );
			
			input.notifyDocumentChanged();
					
			// The result is stored as searchpopup_data, the tableData named by the list field
			// built in init.
			xpc( req, res, input, "select;notfound", "searchpopup_data");
			
			return uh.forwardToPanel(1,P_list);
		} else {
			
			return uh.forwardToPanel(1,P_blank);
		}
	}
	
	/**
	 * Shows the whole page once first-time setup and any preloaded sections are done.
	 */
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException,
			IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		return forwardToPage(req, res, "page");
	}
	
	/**
	 * First entry runs init, stores URLs and an optional debug level, runs handler for preloaded
	 * sections and shows the page. Later requests handle cancel, parse the section number and pass
	 * the request to handler. Every exception goes to handleException, and null is returned.
	 */
	public UimResult appServletCode(HttpServletRequest req,
			HttpServletResponse res, UimHelper uh) throws ServletException,
			IOException
	{
		try {
			HttpSession session = req.getSession();
			// The module's class name is recorded on every request, not only the first.
			session.setAttribute("search_module", getClass().getName());

			// Is this our first time through?
			if (uh.justEntered()) {
				// We need to initialise the module.
				if (!init(uh)) {
					// init() has returned a result
					return null;
				}
				uh.setValue("contextRoot", contextRoot(req, res));
				uh.setValue("serverUrl", ServletUiModule.serverUrl(req, res));
				uh.setValue("servletUrl", servletUrl(req, res));

				// Has a debug level been specified?
				String debugLevel = uh.getInput("debugLevel");
				if (debugLevel != null && !debugLevel.equals("")) {
					try {
						setDebugLevel(Integer.parseInt(debugLevel));
						debugLevel = getClientDebugLevel() + ""; // Limits debug
																	// level
						uh.setValue("debugLevel", debugLevel);
					} catch (NumberFormatException e) {
						throw new EvnoriaException(
								"Invalid value for input parameter 'debugLevel' ("
										+ debugLevel + ")");
					}
				}

				// If any of the sections are preloaded, ensure their
				// handler() routines are run.
				XData pageDef = uh.getXml("pageDefinition", 2);
				// A section is preloaded when its preload text starts with Y in any case, e.g.
				// "yes". Numbering follows document order from 0, matching handler's sectionNo.
				XNodes sections = pageDef.getNodes("/*/section");
				int sectionNo = 0;
				while (sections.next()) {
					String preload = sections.getText("preload");
					if (preload.toUpperCase().startsWith("Y")) {
						handler(uh, sectionNo, true);
					}
					sectionNo++;
				}

				return firstTimeHandler(uh);
			}

			// Did the user press a 'cancel' button?
			String cancel = uh.getRequestParameter("cancel");
			// A cancel parameter that is empty or exactly "Button" clears all stored values and
			// XML and jumps back to the previous page.
			if (cancel != null && (cancel.equals("") || cancel.equals("Button"))) {
				uh.clearValuesAndXmls();
				return jumpBack(req, res);
			}

			// Determine which 'section' we are handling.
			String section = req.getParameter("section");
			// Accepts "section1" or "1". With no section parameter, sectionNo stays -1, and
			// handler treats that like the list section because it is not 0.
			int sectionNo = -1;
			if (section != null) {
				try {
					String numStr = section;
					if (section.startsWith("section")) {
						numStr = section.substring(7);
					}
					sectionNo = Integer.parseInt(numStr);
				} catch (NumberFormatException e) {
					throw new EvnoriaException(
							"Invalid value for section parameter (" + section
									+ ")");
				}
			}

			// Save the URL of this section, for reload purposes.
			String url = servletUrl(req, res) + "?" + req.getQueryString();
			// Stored per section, e.g. "section1_url", so that section can be reloaded; "section"
			// records the one being handled.
			uh.setValue("section" + sectionNo + "_url", url);
			uh.setValue("section", "section" + sectionNo);
			uh.setValue("currentMode", "--mode not set--");

			// Handle the user's response.
			return handler(uh, sectionNo, false);
		} catch (EvnoriaException e) {
			handleException(req, res, e);
			return null;
		} catch (Exception e) {
			handleException(req, res, e);
			return null;
		}
	}
}
