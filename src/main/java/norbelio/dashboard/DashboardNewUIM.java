/*
 * Builds a dashboard page out of several reports, charts, feeds and other module outputs, and
 * sends the user on to a full view of any one of them. On the first request it reads the
 * dashboard's item rows, turns each into an Item with a size, position, target module and input
 * nodes, and packs the items left to right into at most four rows of limited width. It then emits
 * a <def> of sections for the JSP and stores the same Items, in the same order, as "rules" in the
 * helper. When the page is submitted, the posted section number indexes into those stored rules
 * and jumps forward to that item's module with its input.
 */
package norbelio.dashboard;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.TtConfig;

@TtTestStatus("Test_IncidentDashboard")
public class DashboardNewUIM extends ServletUiModule {

	private static final long serialVersionUID = -2779803096857991659L;
	static Logger logger = LoggerFactory.getLogger(DashboardNewUIM.class);
	
	
	     
    /**
     * Widths and heights are in the same units as MAX_ROW_WIDTH, before the 4-unit margin is added
     * to each item below. A default item therefore takes 304 of a row's width and a "double" item
     * takes 724.
     */
    private static final int DEFAULT_WIDTH = 300;
    private static final int  DOUBLE_WIDTH = 720;
    private static final int DEFAULT_HEIGHT = 200;
    private static final int DEFAULT_TOP_POSITION = 200;
    private static final int DEFAULT_LEFT_POSITION = 200;
    
    /**
     * A value of -1 means no limit is written: the <def> only gets a numRecords element when the
     * value is above zero.
     */
    private static final int DEFAULT_NUM_RECORDS = -1;
    private static final int DEFAULT_NUM_ZOOM_RECORDS = 40;
    
    /**
     * Rows are filled greedily: each item goes on the first row whose used width, plus SEPERATION
     * between items, plus its own width, stays within MAX_ROW_WIDTH. An empty row always accepts
     * an item, even one wider than the row.
     */
    private static final int MAX_ROWS = 4;
    private static final int MAX_ROW_WIDTH = 950;
    private static final int SEPERATION = 10;
    
    
    /**
     * One dashboard entry, built from one sysDashboardItem row on entry and kept in "rules" so
     * that the submit branch can jump to it. The line field is the row index, 0 to MAX_ROWS-1,
     * that the packing loop chose.
     */
    class Item {
        String name;
        String reportLink;
        int width;
        int height;
        int top;
        int left;
        int numRecords;
        int numZoomRecords;
        String type;
        String uim;
        XData inputData;
        String inputType;
        Node [] inputDataNodes;
        int line;
    }
    
    
    public DashboardNewUIM() throws UiModuleException {
        super();
    }

    /**
     * Dispatches on the request: a selected link is handled first, a fresh entry builds the
     * layout, and any other request is a submit that zooms into one section. Every exception is
     * passed to handleException rather than propagated.
     */
    @Override
    public UimResult appServletCode(HttpServletRequest req,
            HttpServletResponse res,
            UimHelper uh)
    throws ServletException, IOException {
        
        try {
        	/*
        	 * If one of the links in the dashboard was clicked,
        	 * go to that page.
        	 */
        	if(checkIfLinkSelected(req, res))
        		return null;
        
            /* Initialise */
            if(uh.justEntered()) {
                
                /* Get initial settings */
                init();
                XData spec = getInputData(req);
                
                XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
                // The input spec is stored on the session's security details as well as being used
                // here.
                securityDetails.setValue("currentDashboardInputData", spec);
                
                /*
                 * Identify the required items and the line
                 * of the dashboard each is to be put on.
                 */
                @SuppressWarnings("unchecked")
				Vector<Item>[] lines = new Vector[MAX_ROWS];
                
                /*
                 * Read the definitions from the database.
                 */
                String dbrdLink = spec.getText("/*/dashboardLink");
                if (dbrdLink == null || dbrdLink.equals("")) {
                	// An empty link is rejected as firmly as a missing one, because both queries
                	// depend on it.
                	throw new UiModuleException("Required input 'dashboardLink'");
                }
                XData output;
                {
                	String name = "phinza.D.sysDashboardItem";
	                // The link is escaped with XData.xmlFmt before it goes into the query XML, so
	                // markup characters in it cannot break the document.
	                String xml = "<xpc>\n"
	                		+ "  <" + name + " method=\"select\">\n"
	                		+ "    <sysDashboardLink>" + XData.xmlFmt(dbrdLink) + "</sysDashboardLink>\n"
	                		+ "  </" + name + ">\n"
	                		+ "</xpc>";
	                // The result holds one sysDashboardItem element per item defined for this
	                // dashboard.
	                output = xpc(req, res, new XData(xml), "select;notfound", null);
                }
                
                /*
                 * Sort the items into the correct order.
                 */
                output.sortElements("/*/sysDashboardItem", "#sysDashboardItemLink", true);
                
                /*
                 * Get the dashboard heading
                 */
              {
                	String name = "phinza.D.sysDashboard";
	                String xml = "<xpc>\n"
	                		+ "  <" + name + " method=\"select\">\n"
	                		+ "    <sysDashboardLink>" + XData.xmlFmt(dbrdLink) + "</sysDashboardLink>\n"
	                		+ "  </" + name + ">\n"
	                		+ "</xpc>";
	                XData tmp = xpc(req, res, new XData(xml), "select;notfound", null);
	                // Only the title of the first matching dashboard row is used as the page
	                // heading.
	                uh.setValue("dashboardHeading", tmp.getText("/*/*/title"));
                }
                
                /*
                 * Use each item.
                 */
                XNodes items = output.getNodes("/*/sysDashboardItem");
                // Items are taken in the sorted order. That order decides row placement, because
                // each item takes the first row with room at the moment it is read.
                while(items.next()) {
                    Item item = new Item();
                    
                    /* Get data froim the input spec */
                    item.name = items.getText("itemName");
                    // reportLink is kept so the zoom jump can pass it on as <reportLink>.
                    item.reportLink = items.getText("sourceLink");
                    
                    /*
                     * Get the width, width needs to support old style reports
                     * whose values may be specified as "double" or "".
                     */
                    item.width = DEFAULT_WIDTH;
                    String widthStr = items.getText("width");
                    // Legacy values: "double" maps to DOUBLE_WIDTH, an empty string keeps
                    // DEFAULT_WIDTH, and anything else must parse as an integer or the item fails
                    // with an error naming it.
                    if (widthStr.equals("double")) {
                    	item.width = DOUBLE_WIDTH;
                    }
                    else if (!widthStr.equals("")) {
	                    try {
	                        item.width = NorbelioUtils.parseInt(widthStr);
	                    } catch(NumberFormatException ex) {
	                        throw new EvnoriaException("Invalid value for width (item '" + item.name + "')");
	                    }
                    }

                    /*
                     * Similarly, get the height.
                     */
                    item.height = DEFAULT_HEIGHT;
                    // Height, top, left, numRecords and numZoomRecords all follow one pattern: an
                    // empty text keeps the default, and unparsable text throws an EvnoriaException
                    // naming the item.
                    String heightStr = items.getText("height");
                    if (!heightStr.equals("")) {
		                try {
		                    item.height = NorbelioUtils.parseInt(heightStr);
		                } catch(NumberFormatException ex) {
		                    throw new EvnoriaException("Invalid value for height (item '" + item.name + "')");
		                }
                    }

                    /*
                     * And top postion for the item
                     */
                    item.top = DEFAULT_TOP_POSITION;
                    String topStr = items.getText("topPos");
                    if (!topStr.equals("")) {
		                try {
		                    item.top = NorbelioUtils.parseInt(topStr);
		                } catch(NumberFormatException ex) {
		                	throw new EvnoriaException("Invalid value for Top Position (item '" + item.name + "')");
		                }
                    }

                    /*
                     * And the left position.
                     */
                    item.left = DEFAULT_LEFT_POSITION;
                    String leftStr = items.getText("leftPos");
                    if (!leftStr.equals("")) {
		                try {
		                    item.left = NorbelioUtils.parseInt(leftStr);
						} catch (NumberFormatException ex) {
	                    	throw new EvnoriaException("Invalid value for Left Position (item '" + item.name + "')");
						}
                    }

                    /*
                     * And the number of records.
                     */
                    item.numRecords = DEFAULT_NUM_RECORDS;
                    String numRecordsStr = items.getText("numRecords");
                    if (!numRecordsStr.equals("")) {
		                try {
		                    item.numRecords = NorbelioUtils.parseInt(numRecordsStr);
		                } catch(NumberFormatException ex) {
		                	throw new EvnoriaException("Invalid value for numRecords (item '" + item.name + "')");
		                }
                    }

                    /*
                     * And the number of records to display on zoom.
                     */
                    String numZoomRecordsStr = items.getText("numZoomRecords");    // Will be "" if not specified.
                    // Zoom records default to 40, so a numZoomRecords section is emitted unless
                    // the stored value is zero or negative.
                    item.numZoomRecords = DEFAULT_NUM_ZOOM_RECORDS;
                    if (!numZoomRecordsStr.equals("")) {
		                try {
		                    item.numZoomRecords = NorbelioUtils.parseInt(numZoomRecordsStr);
		                } catch(NumberFormatException ex) {
		                	throw new EvnoriaException("Invalid value for numZoomRecords (item '" + item.name + "')");
		                }
                    }

                    /*
                     * Alow an extra 4 pixels margin around each element
                     * so they don't touch.
                     */
                    item.width += 4;
                    // The margin is added after parsing, so a stored width of 300 is laid out and
                    // emitted as 304.
                    item.height += 4;
                    

                    
                    
                    // The item type chooses the module to jump to and the input nodes to give it:
                    // R reads a stored report definition, while C, X, E and J wrap the source link
                    // in a small <in> document.
                    item.type = items.getText("itemType");
                    if(item.type.equals("R")) {
                        item.uim = "norbelio.misc.SimpleReportUIM";
                        
                        // Read the report definition
                        String link = items.getText("sourceLink");
                        // For reports, the input parameters come from the saved definition, not
                        // from the link itself.
                        String xml = "<xpc>\n"
                        		+ "  <phinza.V.reportDtls method=\"fullDetails\">\n"
                        		+ "    <sysReportLink>" + XData.xmlFmt(link) + "</sysReportLink>\n"
                        		+ "  </phinza.V.reportDtls>\n"
                        		+ "</xpc>";
                        XData temp = xpc(req, res, new XData(xml), "select;notfound", null);
                        // The definition column holds XML text, which is parsed here. Its /in
                        // children become the parameters for the report module.
                        XData inputData = new XData(temp.getText("/*/*/definition"));
                        inputData.useDOM();
                        XNodes inputNodes = inputData.getNodes("/in/*");

                        /*
                         * Build up inputDataNodes from the nodes under /in.
                         */
                        int numInputNodes = inputNodes.getNumNodes();
                        // When the definition has no /in children, inputDataNodes stays null and
                        // the zoom jump adds nothing beyond the heading and report link.
                        if (numInputNodes != 0) {
                        	item.inputDataNodes = new Node[numInputNodes];
                        	int i = 0;
                        	while(inputNodes.next()) {
                        		item.inputDataNodes[i] = inputNodes.getCurrentNode();
                        		i++;
                        	}
                        }else {
                        	item.inputDataNodes = null;
                        	// No input parameters
                        }
                        
                    } else if(item.type.equals("C")) {
                        // Charts open in render mode for the chart whose master link is the item's
                        // sourceLink.
                        item.uim = "phinza.chart_maintenance.ChartUIM";
                        
                        // Build the input data for the chart
                        String link = items.getText("sourceLink");
                        // This document always has two children under /in, so inputDataNodes gets
                        // two entries, mode and grChartMasterLink.
                        String xml = "<in>\n"
                        		+ "  <mode>render</mode>\n"
                        		+ "  <grChartMasterLink>" + XData.xmlFmt(link) + "</grChartMasterLink>\n"
                        		+ "</in>";
                        XData inputData = new XData(xml);
                        inputData.useDOM();
                        XNodes inputNodes = inputData.getNodes("/in/*");

                        /*
                         * Build up inputDataNodes from the nodes under /in.
                         */
                        int numInputNodes = inputNodes.getNumNodes();
                        if (numInputNodes != 0) {
                        	item.inputDataNodes = new Node[numInputNodes];
                        	int i = 0;
                        	while(inputNodes.next()) {
                        		item.inputDataNodes[i] = inputNodes.getCurrentNode();
                        		i++;
                        	}
                        }else {
                        	item.inputDataNodes = null;
                        	// No input parameters
                        }

                        
                    } else if(item.type.equals("X")) {
                        // Feeds open in display mode. Their only parameters are the mode and the
                        // feed link.
                        item.uim = "norbelio.rss.RssFeedUIM";
                        
                        // Build the input data for the feed
                        String link = items.getText("sourceLink");
                        String xml = "<in>\n"
                        		+ "  <mode>display</mode>\n"
                        		+ "  <rssFeedLink>" + XData.xmlFmt(link) + "</rssFeedLink>\n"
                        		+ "</in>";
                        XData inputData = new XData(xml);
                        XNodes inputNodes = inputData.getNodes("/in/*");
                        
                        /*
                         * Build up inputDataNodes from the nodes under /in.
                         */
                        int numInputNodes = inputNodes.getNumNodes();
                        if (numInputNodes != 0) {
                        	item.inputDataNodes = new Node[numInputNodes];
                        	int i = 0;
                        	while(inputNodes.next()) {
                        		item.inputDataNodes[i] = inputNodes.getCurrentNode();
                        		i++;
                        	}
                        } else {
                        	item.inputDataNodes = null;
                        	// No input parameters
                        }
                        

                    } else if(item.type.equals("E")) {
                        // The report link is the only input node passed to this module.
                        item.uim = "phinza.espress_report.DisplayEspressUIM";
                        
                        // Build the input data for the report
                        String link = items.getText("sourceLink");
                        String xml = "<in>\n"
                        		+ "  <sysEspressReportLink>" + XData.xmlFmt(link) + "</sysEspressReportLink>\n"
                        		+ "</in>";
                        XData inputData = new XData(xml);
                        XNodes inputNodes = inputData.getNodes("/in/*");
                        
                        /*
                         * Build up inputDataNodes from the nodes under /in.
                         */
                        int numInputNodes = inputNodes.getNumNodes();
                        if (numInputNodes != 0) {
                        	item.inputDataNodes = new Node[numInputNodes];
                        	int i = 0;
                        	while(inputNodes.next()) {
                        		item.inputDataNodes[i] = inputNodes.getCurrentNode();
                        		i++;
                        	}
                        } else {
                        	item.inputDataNodes = null;
                        	// No input parameters
                        }
                        
                        
                    } else if (item.type.equals("J")) {
                    	// As with the previous type, a single link element is the whole input for
                    	// the jump.
                    	item.uim = "norbelio.reports.DisplayJasperUIM";
                    	
                    	// Build the input data for the report
                        String link = items.getText("sourceLink");
                        String xml = "<in>\n"
                        		+ "  <sysJasperReportsLink>" + XData.xmlFmt(link) + "</sysJasperReportsLink>\n"
                        		+ "</in>";
                        XData inputData = new XData(xml);
                        XNodes inputNodes = inputData.getNodes("/in/*");
                        
                        /*
                         * Build up inputDataNodes from the nodes under /in.
                         */
                        int numInputNodes = inputNodes.getNumNodes();
                        if (numInputNodes != 0) {
                        	item.inputDataNodes = new Node[numInputNodes];
                        	int i = 0;
                        	while(inputNodes.next()) {
                        		item.inputDataNodes[i] = inputNodes.getCurrentNode();
                        		i++;
                        	}
                        } else {
                        	item.inputDataNodes = null;
                        	// No input parameters
                        }
                    }
                    
                    /*
                     * Identify the line on which to position the newly
                     * formatted item.
                     */
                    int line;
                    // Tries rows 0 to 3 in turn, creating each row's Vector the first time it is
                    // reached, and stops at the first row with room. If no row has room, line ends
                    // at MAX_ROWS.
                    for(line = 0; line < lines.length; line++) {
                        if(lines[line] == null) {
                            lines[line] = new Vector<Item>();
                        }
                        
                        // See how much space this line is using up.
                        int used = 0;
                        int j;
                        // Used width sums the item widths, with SEPERATION between neighbours and
                        // one more SEPERATION before the new item. For example, two default items
                        // give 304+10+304+10 = 628.
                        for(j = 0; j < lines[line].size(); j++) {
                            Item tmpItem = lines[line].elementAt(j);
                            if(j > 0)
                                used += SEPERATION;
                            used += tmpItem.width;
                        }
                        if(j > 0)
                            used += SEPERATION;
                        
                        /*
                         * If room:
                         *  A: no items on this line
                         *  B: item fits at the rignt side of this line
                         */
                        if(j == 0  // A
                        || used + item.width <= MAX_ROW_WIDTH) {  // B
                            // Worked example with default items: the third item needs 628+304 =
                            // 932, which is within 950, so it fits on row 0. The fourth needs
                            // 942+304 = 1246, so it moves to row 1. A double item (724) after one
                            // default item needs 314+724 = 1038, so it also starts a new row.
                            break;
                        }
                    }
                    
                    /*
                     * If still room on the dashboard
                     */
                    if(line >= MAX_ROWS)
                        break;
                    
                    /*
                     * The item can be accomodated on a line.
                     */
                    item.line = line;
                    // Reaching here means the search stopped below MAX_ROWS. When all four rows
                    // were full, the while loop was left instead, so that item and every item
                    // after it are left off the page.
                    lines[line].addElement(item);
                }
                
                
                /*
                 * Create 'rules' XData for individual section.
                 */
                String def = "<def>\n";
                // Sections and rules are produced in the same row-then-position order. The section
                // number the page posts back is therefore the index of the Item in rules.
                Vector<Item> rules = new Vector<Item>();
                for (int i = 0; i < lines.length; i++) {
                	// Rows are created in order, so the first null row means no later row holds
                	// items either.
                	if (lines[i] == null) break;
                	for (int j = 0; j < lines[i].size(); j++) {
                		Item item = lines[i].elementAt(j);
                		rules.addElement(item);
                		def += "\n";
                		def += "<section>\n";
                		// The name is escaped because it is free text from the database. The
                		// numeric fields are written as they are.
                		def += "  <name>" + XData.xmlFmt(item.name) + "</name>\n";
                		def += "  <width>" + item.width + "</width>\n";
                		def += "  <height>" + item.height + "</height>\n";
                		def += "  <line>" + item.line + "</line>\n";
                		def += "  <top>" + item.top + "</top>\n";
                		def += "  <left>" + item.left + "</left>\n";
                		// Optional limits are left out when not positive, so the default of -1
                		// never appears in the output.
                		if (item.numRecords > 0)
                			def += "  <numRecords>" + item.numRecords + "</numRecords>\n";
                		if (item.numZoomRecords > 0)
                		def += "  <numZoomRecords>" + item.numZoomRecords + "</numZoomRecords>\n";
                		def += "</section>\n";
                	}
                }
                def += "</def>";
                
                
                

				/*
			     * Save the generated def XData in the UIModule so
			     * it can be used by the JSP page.
			     */
				uh.setXml("sectionList", new XData(def));
                // rules holds the Item objects themselves, as read back by the submit branch of
                // this method.
                uh.setValue("rules", rules);
                uh.setValue("servletUrl", servletUrl(req, res));
                // The interval is read from the config file on every entry, falling back to 1.
                uh.setValue("refreshInterval", "" + getRefreshInterval());
                return forwardToPage(req, res);
                
            }
            
            /* 
             * Process when page is submitted */
            else {
                // Submits are handled one at a time on this module instance.
                synchronized(this) {
                    
                    /* Process cancel button */
                    String cancelButton = uh.getRequestParameter("cancelButton");
                    // Any value of cancelButton, even an empty one, returns to the calling page.
                    if(cancelButton != null)
                        return jumpBack(req, res);
                    
                    
                    String section = req.getParameter("section");
                    int sectionNo = -1;
                    try {
                        // A missing or non-numeric section ends up as an EvnoriaException.
                        // Integer.parseInt throws NumberFormatException for null as well as for
                        // bad text.
                        sectionNo = Integer.parseInt(section);
                    } catch(NumberFormatException ex) {
                        throw new EvnoriaException("Invalid value for section parameter (" + section + ")");
                    }
                    
                    uh.setValue("section", section);
                    
                    /* Get 'rules', which should have been setup earlier */
                    @SuppressWarnings("unchecked")
					Vector<Item> rules = (Vector<Item>) uh.getValue("rules");
                    // Rules exist only after the entry branch ran in this module's session. A
                    // submit without that earlier entry cannot be resolved.
                    if(rules == null)
                        throw new EvnoriaException("Could not get rules from UIModule");
                    
                    
                    /*
                     * Determine the section number for the report requested.
                     * The result in sectionNo is zero based so it can be
                     * used to index the vector 'rules'.
                     */
                    if(sectionNo < 0 || sectionNo >= rules.size())
                        throw new EvnoriaException("Section " + sectionNo + " not in rules");
                    
                    /*
                     * Jump to the zoomed version of the report.
                     */
                    Item item = rules.elementAt(sectionNo);
                    // The jump document carries the item's name as <heading> and its source link
                    // as <reportLink>, followed by any type-specific input nodes.
                    if(!item.uim.equals(""))  {
                        /*
                         * The item refers to another UIModule.
                         */
                    	String xml = "<jump>\n"
                    		+ "  <uim>" + XData.xmlFmt(item.uim) + "</uim>\n"
                    		+ "  <inputData>\n"
                    		+ "  <heading>" + XData.xmlFmt(item.name) + "</heading>\n"
                    		+ "  <reportLink>" + XData.xmlFmt(item.reportLink) + "</reportLink>\n"
                    		+ "  </inputData>\n"
                    		+ "</jump>\n";
                    	
                    	
                    	XData output = new XData(xml);
                    	// The item's stored input nodes are added under this element, and only
                    	// this element is passed on as the target module's input data.
                    	Element inputData = (Element)output.getNode("/*/inputData", 0);
                    	
                    	if (item.inputDataNodes != null) {
                    		for (int i = 0; i < item.inputDataNodes.length; i++) {
                    			// Each stored node is added as a child of inputData, and the
                    			// document is told after each addition that it has changed.
                    			XData.createChild(inputData, item.inputDataNodes[i]);
                    			output.notifyDocumentChanged();
                    		}
                    	}
                    	
                    	/*
                    	 * Jump to the report UIModule, which comes back to this dashboard when it
                    	 * jumps back.
                    	 */
                        return jumpForwardToModule(req, res, uh, item.uim, new XData(inputData), null);
                        
                    } else {
                        /*
                         * The item has neither a URL nor a UIModule.
                         */
                        throw new EvnoriaException("Item " + item.name + " does not specify url, menuOption, or uim");
                    }
                }
            }
            
        } catch(Exception e) {
            // Errors from either branch, including bad section numbers and unparsable sizes, are
            // turned into a result by the base class.
            return handleException(req, res, e);
        }
    }

    @Override
    public UiModuleApplicationUrls getApplicationUrls() {
        return new TtConfig();
    }
    
    

    /**
     * Sets up a six-section page definition in display mode, and gives each section an empty field
     * definition named section<n>_display_fieldDefinition for n from 0 to 5. numSections must
     * match the number of <section> elements in the XML.
     */
    public void init(HttpServletRequest req,
                    HttpServletResponse res,
                    UimHelper uh)
            throws EvnoriaException, ServletException, IOException {
        
        /*
         * Number of sections in the page definition.
         */
        int numSections = 6;
        
        
        /*
         * Page definition with a display section for each section.
         */
        String xml = "<multiPartScreen>"
			+ "  <section>"
			+ "    <mode>display</mode>"
			+ "  </section>"
			+ "  <section>"
			+ "    <mode>display</mode>"
			+ "  </section>"
			+ "  <section>"
			+ "    <mode>display</mode>"
			+ "  </section>"
			+ "  <section>"
			+ "    <mode>display</mode>"
			+ "  </section>"
			+ "  <section>"
			+ "    <mode>display</mode>"
			+ "  </section>"
			+ "  <section>"
			+ "    <mode>display</mode>"
			+ "  </section>"
			+ "</multiPartScreen>";
        
        XData pageDef = new XData(xml);
        uh.setXml("pageDefinition",  pageDef);

        
        
        
        /*
         * Set an empty <fieldDefinition> for each section.
         */
        for(int section = 0; section < numSections; section++) {
	      	String size= "<definition/>";
	        // The key names section0 to section5 follow the section order of the page definition
	        // above.
	        uh.setXml("section" + section + "_display_fieldDefinition", new XData(size));
        }

    }

    
    /**
     * Reads refreshMinutesInterval from conf/dashboard.conf. Any failure, such as a missing file,
     * bad XML or non-numeric text, leaves the default of 1.
     */
    private int getRefreshInterval() {
    	int refreshInterval = 1;
    	
    	try {
	    	/*
	    	 * See if there is a configuration file.
	    	 */
	        String fileName = TtConfig.cfgFilename("conf", "dashboard.conf");
	        FileInputStream is = new FileInputStream(fileName);
	        XData config = new XData(is);
	        // The stream is closed only when the parse succeeds, because an exception jumps
	        // straight to the catch below.
	        is.close();
	        config.getDocument();
	        
	        // Now get the value
	        refreshInterval = NorbelioUtils.parseInt(config.getText("/*/refreshMinutesInterval"));
    	} catch(Exception e) {
    		// Ignore, use the default
    	}
    	return refreshInterval;
    }
    
	/**
	 * Reports to the base class that access to this module must be synchronised.
	 */
	@Override
	public boolean needToSynchroniseAccess() {
		return true;
	}
    
}
