package norbelio.rss;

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

import norbelio.misc.MultiPartScreenUIM;

/**
 * Display an RSS feed.
 * 
 */
public class RssFeedUIM extends MultiPartScreenUIM {
	private static final long serialVersionUID = -5740844771134894750L;
	static Logger logger = LoggerFactory.getLogger(RssFeedUIM.class);

	private String nextSectionPage = "rss/rssDisplay.jsp";

	/**
	 * Constructor
	 * @throws UiModuleException 
	 */
	public RssFeedUIM() throws UiModuleException {
	}

	/**
	 * Here is where the functionality of the module is implemented.
	 * 
	 * @throws java.io.IOException - a systems-level exception occurred
	 * @throws javax.servlet.ServletException - a systems-level exception occurred
	 */
	public UimResult appServletCode(HttpServletRequest req,
			HttpServletResponse res, UimHelper uh) throws ServletException, IOException {
		try	{
			// Check if we've just entered the module
			if (uh.justEntered()) {

				// Retrieve the RssLink as input.
				String rssFeedLink = uh.getInput("rssFeedLink");
				logger.debug("RssFeedLink is "+rssFeedLink);

				// Retrieve the respective RSSFeedUrl using the link coming in.
				String name = "phinza.D.sysRssFeeds";
				// Feed link is XML-escaped before being embedded in the request, so characters
				// like < or & in the input cannot break or alter the query document; a null link
				// stays null and is concatenated as the text "null".
				String safeFeedLink = (rssFeedLink == null) ? null : XData.xmlFmt(rssFeedLink);
				String xml =
					"<xpc>\n" +
					"  <"+name+" method=\"select\">\n" +
					"<rssFeedLink>"+safeFeedLink+"</rssFeedLink>"+
					"  </"+name+">\n" +
					"</xpc>";
				logger.debug("Obtain Feed details: xml : "+xml);
				
				// The "select;notfound" mode lets a missing feed row pass through; the paths below
				// then yield whatever getText returns for absent nodes, and that is stored as
				// feedUrl and feedTitle.
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				String feedUrl = output.getText("/*/*/feedUrl");
				uh.setValue("feedUrl", feedUrl);
				String feedTitle = output.getText("/*/*/feedTitle");
				uh.setValue("feedTitle", feedTitle);

				/*
				 * Pass the fromDashboard request parameter on to the page,
				 * defaulting to "0" when it is not given.
				 */
				String fromDashboard = req.getParameter("fromDashboard");
				// Any supplied value, including an empty string, is passed through unchanged; only
				// a missing parameter becomes "0".
				if (fromDashboard != null) {
					uh.setValue("fromDashboard", fromDashboard);
				} else {
					uh.setValue("fromDashboard", "0");
				}

				String nextPage = "rss/rssDisplay.jsp";
				return forward_internal(req, res, nextPage);
			}
			// Reached only on later requests within the module; clearing the flag here keeps the
			// lookup above from running again, and the multi-part screen machinery handles
			// sections from now on.
			uh.resetJustEntered();
			return handleMultiPartScreen(req, res, uh);
		} catch (EvnoriaException e) {
			return handleException(req, res, e);
		}
	}
	
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException {
		return "rss/rssDisplay.jsp";
	}

	public String getSectionJsp(HttpServletRequest req,
			HttpServletResponse res, int sectionNo) throws ServletException,
			IOException, EvnoriaException {
		return nextSectionPage;
	}

	/**
	 * Builds the page definition with two display sections and an init script that points section
	 * 0 at this servlet with op=viewCharts.
	 */
	public void init(HttpServletRequest req, HttpServletResponse res,
			UimHelper uh) throws EvnoriaException, ServletException, IOException {

		//	Define what to do on InitFunction When the page loads
		String jscript =
			"function initialisePage()\n"+
			"{\n"+
			" appSetCallbacks(0);\n"+
			"	ttSetSectionUrl(0, \""+servletUrl(req, res)+"?section=section0&op=viewCharts\");\n" +
			"}\n";
		// The script is XML-escaped so its quotes and the servlet URL can sit inside the
		// javascript element without ending it early.
		String xml =
			"<multiPartScreen>" +
			"  <section>" +
			"    <mode>display</mode>" +
			"  </section>" +
			"  <section>" +
			"    <mode>display</mode>\n" +
			"  </section>" +
			"  <initFunction>" +
			"    <name>initialisePage</name>" +
			"    <javascript>"+XData.xmlFmt(jscript)+"</javascript>" +
			"  </initFunction>" +
			"</multiPartScreen>";
		uh.setXml("pageDefinition", new XData(xml));
	}


	public void loadDataForSection(HttpServletRequest req,
			HttpServletResponse res, UimHelper uh, int sectionNo,
			boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {
	}

}
