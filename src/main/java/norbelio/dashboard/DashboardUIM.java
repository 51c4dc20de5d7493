/*
 * Serves an AJAX dashboard page: init publishes a two-section page definition whose JavaScript
 * initialisePage calls appSetCallbacks(0) and then initialLoad(). Each later AJAX call reaches
 * handler, which chooses its work from the sectionType request parameter: "rss" copies feedUrl and
 * feedTitle into the helper and forwards to the RSS display JSP, "birt" only sets an HTML content
 * type, and any other value returns null. The first visit simply forwards to the module's default
 * page.
 */
package norbelio.dashboard;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.UimRegister;

public class DashboardUIM extends AjaxUIM {
	
	private static final long serialVersionUID = -3704289810282304967L;
	/**
	 * One register is shared by every instance of this class, because the field is static.
	 */
	private static UimRegister register = new UimRegister();
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}


	public DashboardUIM() throws UiModuleException {
	}

	public static String RSS             = "rss";
	public static String BIRT            = "birt";
	public static String UIM_LIST        = "uimList";

	
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException,
			ServletException, IOException 
	{
		// The function body is escaped with XData.xmlFmt below, so it can be embedded as text
		// inside the <javascript> element.
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");
		initFunction.append(" initialLoad();\n");
		initFunction.append("}\n");
		
		String xml = "<multiPartScreen>\n"
			+ "  <section>\n"
			+ "    <mode>default</mode>\n"
			+ "  </section>\n"
			+ "  <section>\n"
			+ "    <mode>default</mode>\n"
			+ "  </section>\n"
			+ "  <initFunction>\n"
			+ "    <name>initialisePage</name>\n"
			+ "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n"
			+ "  </initFunction>\n"
			+ "</multiPartScreen>\n"
			;
		
		uh.setXml("pageDefinition", new XData(xml));		
		
		// Returning true reports that initialisation succeeded.
		return true;
	}


	@Override
	public UimResult handler(UimHelper uh, int sectionNo,
			boolean loadingInitialData) throws ServletException, IOException,
			EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		String sectionType = req.getParameter("sectionType");
		
		// The constant is on the left of equals, so a missing sectionType parameter falls through
		// to null instead of throwing.
		if(RSS.equals(sectionType)) {
			return processRSS(req, res, uh);
			
		} else if (BIRT.equals(sectionType)) {
			processBIRT(req, res);
			return null;

		}


		/*
		 * Any other section
		 */
		return null;
	}
	
	
	private UimResult processRSS(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws ServletException, IOException,
			UiModuleException, EvnoriaException 
	{
		uh.setValue("feedUrl", req.getParameter("feedUrl"));
	    uh.setValue("feedTitle", req.getParameter("feedTitle"));
	    // "0" is stored as fromDashboard together with the feed URL and title that the RSS page
	    // reads.
	    uh.setValue("fromDashboard", "0");
	    req.setAttribute("module", "phinza.dashboard.DashboardUIM");
	    return forwardToPage(req, res, "dashboard/rss/rssDashBoardDisplay.jsp");
	}
	
	
	private void processBIRT(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, EvnoriaException {
		// The only output for this section type is the content type header; no body is written
		// here.
		res.setContentType("text/html");
	}


	@Override
	public void destroy() {
		super.destroy();
	}


	@Override
	public UimResult firstTimeHandler(UimHelper uh)	throws ServletException, IOException, EvnoriaException {
		
		HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
		
		return forwardToPage(req, res);
	}

}
