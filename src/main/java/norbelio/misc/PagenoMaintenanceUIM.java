/*
 * Serves a screen for keeping page-number settings per company, building and department. init
 * builds the page definition, in which section 0 holds the search mode and section 1 holds the
 * details and reset modes, together with the field definitions and the starting section and mode.
 * handler chooses its action from the section number and the "op" request parameter. A "search"
 * stores the chosen company, building and department in the helper and loads page-number details
 * plus rpPageControl rows, and "savePageNumbers" reads those stored values back, so a search must
 * come before a save. Each submitted row is then put or updated, and the details are reloaded.
 */
package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagenoMaintenanceUIM extends AjaxUIM {
	private static final long serialVersionUID = -3431857159502571075L;
	static Logger logger = LoggerFactory.getLogger(PagenoMaintenanceUIM.class);
	/**
	 * Static and shared by every instance; the panel fields below call register.panel as static
	 * initialisers, which run in textual order, so this field must stay above them.
	 */
	private static UimRegister register = new UimRegister();
	
	@Override
	public UimRegister getRegisteredItems()
		{ return register; }

	/**
	 * Panel names match the mode names used in the page definition built in init.
	 */
	private static final RPanel P_details = register.panel("details");
	private static final RPanel P_reset = register.panel("reset");
	private static final RPanel P_search = register.panel("search");
	
	public PagenoMaintenanceUIM() throws UiModuleException {
	}
	
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
		{
		// Javascript run when the page is initialised.
		String initFunction = 
			"function initialisePage()\n" +
			"{\n" +
			" appSetCallbacks(0);\n" +
			"}\n";
			
		// Section 0 has one mode, search, which is also its initial mode, and section 1 has the
		// details and reset modes; the init function's text is passed through xmlFmt before it
		// goes inside the javascript element.
		String xml = "<multiPartScreen>\n" +
					 "  <section>\n" +
					 "    <mode>search</mode>\n" +
					 "    <initialMode>search</initialMode>\n" +
					 "  </section>\n" +
					 "  <section>\n" + 
					 "	   <mode>details</mode>\n" +
					 "	   <mode>reset</mode>\n" +
					 "  </section>\n" +
					 "  <initFunction>\n" +
					 "    <name>initialisePage</name>\n" +
					 "    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
					 "  </initFunction>\n" +
					 "</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));	
			
		// Keys follow the pattern section<N>_<mode>_fieldDefinition, and a fresh
		// XmlSectionDefinition is made for each one so fields from one section never carry into
		// the next.
		XmlSectionDefinition fd = new XmlSectionDefinition();
		// Fields for section 0, mode 0
		fd.startField("companyNo", 8);
		fd.saveAs("companyNo");
		fd.startField("searchButton", 1);
		fd.addFunction("listPageNumbers", 101, 1, null);
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());

		// Fields for section 1, mode 0
		fd = new XmlSectionDefinition();
		fd.startField("savePageNumbers", 1);
		fd.addFunction("savePageNumbers", 101, 1, null);
		uh.setXml("section1_details_fieldDefinition", fd.getDefinition());
		
		// Fields for section 1, mode 1
		fd = new XmlSectionDefinition();
		// The reset mode is given a definition with no fields.
		uh.setXml("section1_reset_fieldDefinition", fd.getDefinition());

		// Set our initial section and mode
		uh.setValue("section", "section0");
		// These values must agree with the section0/search initial mode declared in the page
		// definition.
		uh.setValue("currentMode", "search");

		boolean ok = true;
		return ok;
		}

	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
		{
		// Display search screen
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// The first request only forwards to the page and does not go through handler's section
		// and operation checks.
		return forwardToPage(req, res);
		}

	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException
		{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		if (sectionNo == 0)
			{
			// Display search screen
			String operation = req.getParameter("op");
			// Section 0 accepts only op=searchMode; any other value falls through to the
			// exception.
			if (operation.equals("searchMode"))
				return uh.forwardToPanel(0, P_search);
			
			throw new ServletException("Unknown operation '" + operation + "'");
			}
		
		else if (sectionNo == 1)
			{
			// Display another screen (now that we have searched)
			String operation = req.getParameter("op");
			if (operation.equals("search"))
				{

				// Do the search
				String companyNo = uh.getRequestValue("companyNo");
				String buildingNo = uh.getRequestValue("buildingNo");
				String departmentNo = uh.getRequestValue("departmentNo");

				// default values for buildingno and departmentno =0
				if(buildingNo == null || buildingNo.equals("")){
					buildingNo = "0";
				}
				if(departmentNo == null || departmentNo.equals("")){
					departmentNo = "0";
				}
				
				// Save selected values for later
				uh.setValue("selected_companyNo", companyNo);
				uh.setValue("selected_buildingNo", buildingNo);
				uh.setValue("selected_departmentNo", departmentNo);
				

				// Get the page details
				String name = "phinza.V.pageNumbers";
				String xml = "<xpc>\n" +
							"  <" + name + " method=\"fullDetails\">\n" +
							"    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
							"    <buildingNo>" + XData.xmlFmt(buildingNo) + "</buildingNo>\n" +
							"    <departmentNo>" + XData.xmlFmt(departmentNo) + "</departmentNo>\n" +
							"  </" + name + ">\n" +
							"</xpc>" ;
				// The result is stored under pageNumberDetails_data, the same name the save branch
				// uses when it reloads the details.
				xpc(req, res, new XData(xml), "select;notfound", "pageNumberDetails_data");
				
				// Get the page links
				xml = "<xpc>\n" +
	  			  "  <phinza.D.rpPageControl method='select'>\n" +
	  			  "  </phinza.D.rpPageControl>\n" +
	  			  "</xpc>" ;
				// No result name is passed here, so the output is kept locally, sorted, and stored
				// as rpPageControl_data afterwards.
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				
				// sort data by pageControlType
				output.sortElements("/*/rpPageControl", "pageControlType", true);


				uh.setXml("rpPageControl_data", output);				
				return uh.forwardToPanel(1, P_details);
				}
			

			// Save details
			else if (operation.equals("savePageNumbers"))
				{
				// Get the accompanying selection details
				String companyNo = uh.getString("selected_companyNo");
				String buildingNo = uh.getString("selected_buildingNo");
				String departmentNo = uh.getString("selected_departmentNo");
				// Get the updates
				String[] pageLinks = req.getParameterValues("f1");
				String[] pageControlTypes = req.getParameterValues("f2");
				String[] pagePrefixes = req.getParameterValues("f3");
				String[] pageNoLengths = req.getParameterValues("f4");
				int pageCount = pageLinks.length;
								
				/*
				 *  Save details
				 */
				String xml = "";
				
				String name = "phinza.D.coPageNumbers";

				// Each row is sent as its own xpc call with "done" passed as the expected result.
				for(int cnt = 0; cnt < pageCount; cnt++){
					
					// a link of "0" means there is no company page numbers record yet, so create one
					if(pageLinks[cnt].equals("0")){
						// perform inserts
						xml = "<xpc>\n" +
						"  <" + name + " method=\"put\">\n" +
						"    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
						"    <buildingNo>" + XData.xmlFmt(buildingNo) + "</buildingNo>\n" +
						"    <pageControlType>" + XData.xmlFmt(pageControlTypes[cnt])+ "</pageControlType>\n" +
						"    <departmentNo>" + XData.xmlFmt(departmentNo) + "</departmentNo>\n" +
						"    <pagePrefix>" + XData.xmlFmt(pagePrefixes[cnt]) + "</pagePrefix>\n" +
						"    <pageNoLength>" + XData.xmlFmt(pageNoLengths[cnt]) + "</pageNoLength>\n" +
						"    <nextPageNo>1</nextPageNo>\n" + 
						"  </" + name + ">\n" +
						"</xpc>" ;
						
					}
					else{
						// performing updates so pass in the coPageNumbersLink which is a Unique identifier
						xml = "<xpc>\n" +
						"  <" + name + " method=\"update\">\n" +
						"    <coPageNumbersLink>" + XData.xmlFmt(pageLinks[cnt]) + "</coPageNumbersLink>\n" +
						"    <pagePrefix>" + XData.xmlFmt(pagePrefixes[cnt]) + "</pagePrefix>\n" +
						"    <pageNoLength>" + XData.xmlFmt(pageNoLengths[cnt]) + "</pageNoLength>\n" +
						"  </" + name + ">\n" +
						"</xpc>" ;
					}
					xpc(req, res, new XData(xml), "done", null);

				}	
					
				//redisplay details
				name = "phinza.V.pageNumbers";
				// Repeats the search's details query with the stored key, so the panel shows the
				// values just saved; rpPageControl_data is not reloaded here.
				xml = "<xpc>\n" +
				"  <" + name + " method=\"fullDetails\">\n" +
				"    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
				"    <buildingNo>" + XData.xmlFmt(buildingNo) + "</buildingNo>\n" +
				"    <departmentNo>" + XData.xmlFmt(departmentNo) + "</departmentNo>\n" +
				"  </" + name + ">\n" +
				"</xpc>" ;
				xpc(req, res, new XData(xml), "select;notfound", "pageNumberDetails_data");
				return uh.forwardToPanel(1, P_details);
								
				}
			

			else if (operation.equals("reset"))
				{
				// Reset only switches to the reset panel; no data is read or changed.
				return uh.forwardToPanel(1, P_reset);
				}
			
			throw new ServletException("Unknown operation '" + operation + "'");
			}
			
        	// Reached for any section number other than 0 or 1.
        	throw new ServletException("Unknown section '" + sectionNo + "'");
	}
			
}	
// Class for managing page numbers
