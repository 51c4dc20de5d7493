/*
 * Handles search popup requests by wrapping the escaped fieldName request parameter in an XML
 * input document and entering a search popup UI module with it, passing the login URL from the
 * configuration object. GET is routed to POST, so both behave the same, and framework exceptions
 * are rethrown as ServletExceptions.
 */
package norbelio.search;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;

/**
 * Show a search window for popups.
 * 
 */
public class PopupServlet extends HttpServlet {
	private static final long serialVersionUID = -7745158311858637773L;

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// GET requests take exactly the same path as POST.
		doPost(req, res);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ServletUiModule.ServletDebugMessages(req, res, this.getClass().getName());

		try {
			UiModuleApplicationUrls applicationUrls = new TtConfig();
			UiModule module = new SearchPopupUIM();
			
			// Make an XML string for the input parameters
			String fieldName = req.getParameter("fieldName");
			// Escaping keeps markup in the parameter from breaking the XML; a missing parameter is
			// concatenated as the literal text null.
			String safeFieldName = (fieldName == null) ? null : XData.xmlFmt(fieldName);
			String input = "<in>" +
				"<fieldName>" + safeFieldName + "</fieldName>" +
				"</in>";
			
			// Run the UI Module
			module.enterModule(this, req, res, "test", new XData(input), applicationUrls.getLoginUrl(req, res));
		} catch (EvnoriaException e) {
			// Only the exception's string form is carried over, not the exception itself as a
			// cause.
			throw new ServletException(e.toString());
		}
	}
}
