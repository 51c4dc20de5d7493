package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.codeStatus.TtTestStatus;
import norbelio.dashboard.DashboardNewUIM;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * List the DB contents for a table in a generic way, as a report.
 * 
 * <h3>Inputs</h3>
 * This module expects the following inputs:<br>
 *     <table>
 *       <tr><td>reportLink</td><td>M</td><td>The report to be used</td></tr>
 *       <tr><td>entityName</td><td>M</td><td>The name of the entity to be listed, eg 'accessMode'</td></tr>
 *       <tr><td>scopeType</td><td>O</td><td>The scope, eg 'D', 'V'. The default is 'D'</td></tr>
 *       <tr><td>scope</td><td>O</td><td>The application string. The default is 'phinza'</td></tr>
 *       <tr><td>method</td><td>O</td><td>The method to be used to filter the initial data list. The default is 'select'</td></tr>
 *       <tr><td>sortFlag</td><td>O</td><td>If 'N', the initial data list is not sorted. The default is 'Y'</td></tr>
 *       <tr><td>heading</td><td>O</td><td>The heading to be used. The default is to use the entity's heading, or "Report".</td></tr>
 *       <tr><td>jspFile</td><td>O</td><td>The JSP file used to display the report. The default is "generic/simpleReport.jsp".</td></tr>
 *       <tr><td>sourceTopLevel</td><td>O</td><td>An alternate node where the data resides. Defaults to the entity name.</td></tr>
 *       <tr>
 *         <td>column</td>
 *         <td>O</td>
 *         <td>
 *           Optionally specify which columns you want to see,
 *           instead of them all. Each column definition consists of:<br>
 *           <ul>
 *             <li> &lt;name&gt; the name of the DEntity.Attribute, eg 'lockName'</li>
 *             <li> &lt;entity&gt;                The name of the DEntity to copy the heading from</li>
 *             <li> &lt;attribute&gt;             Then name of the attribute in the DEntity</li>
 *             <li> &lt;type&gt;                  Display type eg 'label', 'hiddenKey'</li>
 *             <li> &lt;linkEntity&gt;            When displayed, provide a link to another entity</li>
 *             <li> &lt;heading&gt; The heading to be used for the column. This overrides those in the entity definition and from &lt;attribute&gt;.</li>
 *             <li> &lt;value&gt;                 Which attribute from the entity should be displayed in this column</li>
 *             <li> &lt;maxlen&gt;                The maximum length to display</li>
 *           </ul>
 *           The order of the columns in the ui definition is determined by the order used to specify the columns.
 *         </td>
 *       </tr>
 *     </table>
 *     
 */
@TtTestStatus("Test_IncidentDashboard")
public class SimpleReportUIM extends ServletUiModule {
	private static final long serialVersionUID = 263539919286499217L;
	public static final String REQUEST_FROM_DASHBOARD = "fromDashboard";
	public static final String REQUEST_PAGE_MODE = "pageMode";
	public static final String REQUEST_RECORDS_PER_PAGE = "numRecPerPage";
	public static final String INPUT_REPORT_LINK = "reportLink";
	public static final String INPUT_ENTITY_NAME = "entityName";
	public static final String INPUT_SOURCE_TOP_LEVEL = "sourceTopLevel";
	public static final String INPUT_SCOPE_TYPE = "scopeType";
	public static final String INPUT_SCOPE = "scope";
	public static final String INPUT_METHOD = "method";
	public static final String INPUT_HEADING = "heading";
	public static final String INPUT_JSP_FILE = "jspFile";
	public static final String INPUT_SORT_FLAG = "sortFlag";


    public static final String VALUE_PAGE_MODE = "pageMode";
	private final String JSP_NAME = "generic/simpleReport.jsp";


    /**
     * Construct an instance of this UIM.
     * 
     * @throws UiModuleException
     */
    public SimpleReportUIM() throws UiModuleException {

    }

    @Override
    public UiModuleApplicationUrls getApplicationUrls() {
        return new TtConfig();
    }

    /**
     * Runs in two phases. On first entry it fetches the list data and builds the page and column
     * definitions. On later requests it only checks for a selected row, which may forward to
     * another module. Unless it forwards, every request renders the jspFile input or the default
     * JSP. Any exception goes to handleException, and null is returned.
     */
    @Override
    public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
            throws ServletException, IOException, UiModuleException {
        
        // Obtain access to the per-user alternate language configuration
    	AltLang lang = new AltLang(req, res, "phinza");

        try {
            // Set on every request, not only on first entry.
            req.getSession().setAttribute("module", getClass().getName());
            
            // The inputs, the data fetch and the definitions are processed only here. Later
            // requests reuse the values already stored in the helper.
            if (uh.justEntered()) {
                // Store the URLs for use by the page
                uh.setValue("contextRoot", contextRoot(req, res));
                uh.setValue("serverUrl", ServletUiModule.serverUrl(req, res));
                uh.setValue("servletUrl", servletUrl(req, res));
                

                // Record if we came here from the dashboard
                String fromDashboard = req.getParameter(REQUEST_FROM_DASHBOARD);
                // The page always gets a value, "0" when the request parameter is absent.
                if (fromDashboard != null) {
                    uh.setValue("fromDashboard", fromDashboard);
                } else {
                    uh.setValue("fromDashboard", "0");
                }

                // Find out which report we need to use.
                String reportLink = getMandatoryInput(req, "/*/reportLink");
                uh.setValue("reportLink", reportLink);
                
                
                /*
                 * Get the inputs.
                 */
    	        String entityName = getMandatoryInput(req, "/*/entityName");
    	        String sourceTopLevel = uh.getInput("/*/sourceTopLevel");
    	        if (sourceTopLevel.equals(""))
    	            sourceTopLevel = entityName;
                String scopeType = uh.getInput("/*/scopeType");
                if (scopeType.equals("")) scopeType = "D";
                String scope = uh.getInput("/*/scope");
                if (scope.equals("")) scope = "phinza";
                String method = uh.getInput("/*/method");
                if (method.equals("")) method = "select";
                String sortFlag = uh.getInput("/*/sortFlag");
                if (sortFlag.equals(""))
                    sortFlag = "Y";
                
                /*
                 *  Get a default heading.
                 */
            	String heading = "Report";
                // Heading precedence is the heading input, then the entity's heading, then
                // "Report". Whichever wins is then passed through the alternate language lookup.
                DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
                if (entity != null)
                	heading = entity.getHeading();
                String text = uh.getInput("/*/heading");
                if (text != null && ! text.equals(""))
                	heading = text;
            	heading = lang.getString(heading, null, getClass().getName());
            	
            	
				/** Get record range mode **/
                
            	String pageMode = uh.getRequestValue(REQUEST_PAGE_MODE);
                if (pageMode == null || pageMode.equals(""))
                	pageMode = "paginate";
            	
                /** Get number of records per page **/
            	String recordsPerPage = uh.getRequestValue(REQUEST_RECORDS_PER_PAGE);

                uh.setValue("pageMode", pageMode);

                /*
                 *  Construct the data xml tree for this module
                 */
                String entName = scope + "." + scopeType + "." + entityName;            
                String xml = "<xpc>\n"
                    + "  <" + entName + " maxRecords='-1' method=\"" + method + "\">\n";
                
                	// Add in the values we need to hide when retrieving the data.
                	
	            if (entity != null)
	                xml += GenericTableEditUIM.fixedFieldXmlForSearch(req, res, entity);

                // Add the filters (where, order by and selection specifications)
                XNodes nodes = getInputData(req).getNodes("/*/filter/*");
                // Each child of filter becomes part of the query. whereClause and orderClause are
                // copied as XML, and anything else is a selection criterion named by its tag.
                while (nodes.next()) {

                    // Get the node, and the operator (default "")
                    String op = ((Element) nodes.getCurrentNode()).getAttribute("op");
                    String name = nodes.getCurrentNodeTag();

                    // Tidy up the whereClause here for the programmer
                    if (name.equals("whereClause")) {
                        XData whereData = new XData(nodes.getCurrentNode());
                        String whereClause = whereData.getXml();
                        // Text before the tag in getXml() is dropped, so only the element itself
                        // is embedded.
                        int startWhere = whereClause.indexOf("<whereClause>");
                        xml += whereClause.substring(startWhere) + "\n";
                        continue;
                    }

                    // Tidy up the orderClause here for the programmer
                    if (name.equals("orderClause")) {
                        // forget about providing permanent order clause if there is a temp one !
                        sortFlag = "N";
                        XData orderData = new XData(nodes.getCurrentNode());
                        String orderClause = orderData.getXml();
                        int startOrder = orderClause.indexOf("<orderClause>");
                        xml += orderClause.substring(startOrder) + "\n";
                        continue;
                    }

                    // It must be a selection criteria
                    String value = nodes.getText(".");
                    if (!value.equals("")) {

                        // Create the xml tag for this field
                        if (value.startsWith("%%")) {
                            value = value.trim();
                            String sessionVar = value.substring(2);
                            value = XpcSecurity.getString(req, res, "phinza", sessionVar);
                            xml += "    <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";

                        } else {
                            value = value.trim();

                            // The op attribute is written only when it is non-empty.
                            if (op.equals(""))
                                xml += "    <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
                            else
                                xml += "    <" + name + " op='" + op + "'>" + XData.xmlFmt(value) + "</" + name + ">\n";
                        }
                    }
                }
                // Complete the input data
                xml += "  </" + entName + ">\n" + "</xpc>";
                // finished constructing table input data
                
                /*
                 *  Process the data xml tree for this phase
                 */
                xpc(req, res, new XData(xml), "select;notfound", "listData");

    	        /*
    	         *  Now we know the entity and the data, let's see how we should display it.
    	         */

                /*
                 * See what columns we want to display. If no columns are
                 * specified, use column definitions from the entity.
                 */

                // Set the heading once
                uh.setValue("heading", heading);

                // Set the page definition
                xml = "<multiPartScreen>" +
                        "  <section>" +
                        "    <mode>list</mode>" +
                        "  </section>" +
                        "</multiPartScreen>";
                // A single list section.
                uh.setXml("pageDefinition", new XData(xml));

                XNodes columns = getInputData(req).getNodes("/*/column");
                // Entity column definitions are used only when no columns were given and the
                // entity exists. With no columns and no entity, the else branch builds a table
                // with no data columns.
                if (columns.getNumNodes() <= 0 && entity != null) {

                	// No columns were specified. Use the columns in the entity definition.
                	XData listDefinition = listFieldDefinition(req, res, entity, heading, "listData", null);
                	uh.setXml("listDefinition", listDefinition);


                } else {
                    // Counts hiddenKey columns, which are renamed paramKey_0, paramKey_1 and so on
                    // in order. The total is stored as parameterCount.
                    int paramCount = 0;
                    String def;

                    // Construct the &lt;definition&gt; from the column definitions.
                    {
                        def = "<definition>\n" +
                                " <field>\n" +
                                "  <type>table</type>\n" +
                                "  <sortFlag>" + sortFlag + "</sortFlag>\n" +
                                "  <name>row</name>\n" +
                                "  <name>attribute</name>\n" +
                                "  <tableData>listData</tableData>\n" +
                                "  <rowDescription>Attribute</rowDescription>\n" +
                                "  <rowData>/*/" + sourceTopLevel + "</rowData>\n";

                        if(recordsPerPage != null && !recordsPerPage.equals("")) {
                        	String element = "numRecPerPage";
                        	def += "  <" + element + ">" + XData.xmlFmt(recordsPerPage) + "</" + element + ">\n";
                        }
                        
                        // Create the definition for each field, as specified
                        // by the columns.
                        int i = 0;
                        // Columns appear in the order they are given in the input.
                        while (columns.next()) {

                            // Get the name of the entity field represented by this column.
                            String name = columns.getText("name");
                            // The exception reaches handleException through the outer catch.
                            if (name.equals(""))
                            	throw new EvnoriaException("Column definition does not have a 'name' element");

                            // Get the value the column should display
                            String value = columns.getText("value");
                            // value defaults to the name as given, before any hiddenKey renaming.
                            if (value.equals(""))
                            	value = name;
                            
                            // Check if anything special needs to take place for this field.
                            String colHeading = name;

                            // Handle strange type, which is used when we pass parameters to another UIM
                            String type = columns.getText("type");
                            if (type.equals(""))
                                type = "label";
                            if (type.equals("hiddenKey")) {
                                // Value this column from the URL param list.
                                name = "paramKey_" + paramCount;
                                paramCount++;
                            }
                            String linkEntityString = "";
                            String linkEntity = columns.getText("linkEntity");
                            if (!linkEntity.equals(""))
                            	linkEntityString = "<linkEntity>" + linkEntity + "</linkEntity>\n";
                            
                            // If the entity has this attribute, use its column heading
                            DDAttribute attr = (entity==null)? null: entity.findAttribute(name);
                            if (attr != null) {
                                colHeading = attr.g_ColumnHeading();
                            }

                            
                            // If this is a copy of another field, then get the other attributes description
                            String copyEntityName = columns.getText("entity");
                            String copyAttribName = columns.getText("attribute");
                            String maxlen = columns.getText("maxlen");
                            // A heading is copied only when attribute is given. The entity
                            // defaults to the report entity, and scopeType and scope default to
                            // "D" and "phinza" as for the report itself.
                            if (!copyAttribName.equals("")) {
                                // Get the other attribute details
                                String copyScopeType = columns.getText("scopeType");
                                if (copyScopeType.equals("")) 
                                	copyScopeType = "D";
                                String copyScope = columns.getText("scope");
                                if (copyScope.equals(""))
                                	copyScope = "phinza";
                                DDEntity copyEntity = entity;
                                if (!copyEntityName.equals(""))
                                	copyEntity = NorbeLio.findEntity(copyScopeType, copyScope, copyEntityName);
                                DDAttribute copyAttr = copyEntity.findAttribute(copyAttribName);
                                colHeading = copyAttr.g_ColumnHeading();
                            }
                            

                            // If there is a column heading, use that instead.
                            text = columns.getText("heading");
                            if (! text.equals(""))
                            	colHeading = text;
                            
                            // If a custom type was specified, use that.
                            text = columns.getText("type");
                            if (! text.equals(""))
                            	type = text;
                             
                            // Construct the xml.
                            def +=
                                "    <column>\n" +
                                "      <name>" + name + "</name>\n" +
                                "      <heading>" + XData.xmlFmt(lang.getString(colHeading, null, "SimpleReportUIM")) + "</heading>\n" +
                                "      <type>" + XData.xmlFmt(type) + "</type>\n" +
                                "      <value>" + value + "</value>\n" +
                                linkEntityString;
                            if (!maxlen.equals(""))
                            	def += "      <maxlen>" + maxlen + "</maxlen>\n";
                            def += "    </column>\n";

                            i++;
                        }
                        uh.setValue("parameterCount", "" + paramCount);
                        
                        // If there is a label that can be used as a button, add that to the definition.
                        XNodes buttonColumn = getInputData(req).getNodes("/*/selectButton");
                        // Only the presence of selectButton matters here. Its uim and inputData
                        // are read from the stored report definition when a row is selected.
                        if (buttonColumn.next()) {
                            def +=
                                "    <column>\n" +
                                "      <name>selectButton</name>\n" +
                                "      <type>button</type>\n" +
                                "      <label>selectButton</label>\n" +
                                "      <callback>selectItem</callback>\n" +
                                "    </column>\n";
                        }

                        // Complete the &lt;definition&gt;
                        def += " </field>\n</definition>";
                    }

                    // Save this definition in the UiModuleHelper
                    uh.setXml("section0_list_fieldDefinition", new XData(def));

                }
            } else {

                /*
                 * Check if a row has been selected
                 */
                String select = req.getParameter("select");
                // Without a select parameter the page is simply re-rendered.
                if (select != null) {
                	
                    /*
                     *  Find out which UIM to invoke, based on the report specification.
                     *  Parse key list
                     */
                    String parameters = req.getParameter("params");
                    // StringTokenizer skips empty tokens, so "A;;B" gives ["A","B"], and %2 then
                    // means "B".
                    StringTokenizer st = new StringTokenizer(parameters, ";");
                    String[] paramList = new String[st.countTokens()];
                    int cnt = 0;
                    while (st.hasMoreTokens()) {
                        String keyParam = st.nextToken();
                        paramList[cnt] = keyParam;
                        cnt++;
                    }

                    
                    /*
                     *  Get the report specification.
                     */
                    String reportLink = req.getParameter("reportLink");
                    // The report is looked up by the reportLink request parameter, not the value
                    // stored on entry.
                    String reportXml = "<xpc>\n" +
                            "  <phinza.V.reportDtls method=\"fullDetails\">\n" +
                            "    <sysReportLink>" + XData.xmlFmt(reportLink) + "</sysReportLink>\n" +
                            "  </phinza.V.reportDtls>\n" +
                            "</xpc>";
                    XData temp = xpc(req, res, new XData(reportXml), "select;notfound", null);
                    // The report's definition text is itself parsed as XML.
                    XData inputData = new XData(temp.getText("/*/*/definition"));

                	
                    /*
                     *  Get the select button to see which UIM we should forward to.
                     */
	                XNodes buttonColumn = inputData.getNodes("/*/selectButton");
	                buttonColumn.next();
                    String uim = buttonColumn.getText("uim");
                    // With no uim, nothing is forwarded and the page is rendered again.
                    if (!uim.equals("")) {
                        // Build the input data to be passed to the other module.
                        StringBuffer xmlBuf = new StringBuffer();
                        xmlBuf.append("  <inputData>\n");
                        
                        Node child = null;
                        NodeList grandChildren = null;
                        int nodeLength = 0;
                        
                        try {
                        	child = buttonColumn.getNode("inputData", 0);
                            grandChildren = child.getChildNodes();
                            nodeLength = grandChildren.getLength();
                        }
                        catch(XDataException e) {
                        	// If reading inputData fails, an empty inputData is forwarded.
                        	nodeLength = 0;
                        }
                        for (int i = 0; i < nodeLength; i++) {
                            Node node = grandChildren.item(i);
                            // Only element children are copied. Text and whitespace nodes are
                            // ignored.
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element criteria = (Element) node;
                                String field = criteria.getNodeName();
                                
                                String fieldValue = XData.getText(criteria);
                                xmlBuf.append("     <" + field + ">");
                                // "%n" is 1-based, so "%1" is paramList[0]. An out-of-range n
                                // writes an empty element.
                                if (fieldValue.startsWith("%")) {
                                    // A value of %n is replaced by the n'th selected parameter
                                    int index = NorbelioUtils.parseInt(fieldValue.substring(1));
                                    index--;
                                    if (index >= 0 && index < paramList.length) {
                                        xmlBuf.append(XData.xmlFmt(paramList[index]));
                                    }
                                } else {
                                    xmlBuf.append(XData.xmlFmt(fieldValue));
                                }
                                xmlBuf.append("</" + field + ">\n");
                            }
                        }
                        xmlBuf.append("  </inputData>");
                        XData inputForward = new XData(xmlBuf.toString());
                        // Forward to the selected UIM
                        XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
                        XData returnInput = (XData)securityDetails.getValue("currentDashboardInputData");
                        // The session's dashboard input data travels with the forward, alongside
                        // the DashboardNewUIM class name.
                        return jumpForwardToModule(req, res, uh, uim, inputForward, DashboardNewUIM.class.getName(), returnInput);
                    }
                }
            }
        	// The jspFile input overrides the default page in both phases.
        	String nextPage = JSP_NAME;
        	String tmp = uh.getInput("jspFile");
        	if (! tmp.equals(""))
        		nextPage = tmp;
            
            return forward_internal(req, res, nextPage);
        } catch (Exception e) {
            handleException(req, res, e);
            return null;
        }
    }

    @Override
    public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
        return getShortLabel(req, res, uh);
    }

    @Override
    public String getShortLabel(HttpServletRequest req, HttpServletResponse res,
                                UimHelper uh) throws EvnoriaException {
        // The label is fixed, and getLabel returns the same text.
        return "Dashboard";
    }
}
