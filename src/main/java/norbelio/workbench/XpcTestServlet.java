/*
 * Serves the XPC test tab. The form's user type, username, password and request text are kept as
 * tab values between requests. A run logs in with them, sends the request and stores the reply XML
 * or the exception text. doGet finds the tab, clears the last error, copies only the form fields
 * that were sent, runs if asked and then shows the page. newTab, also used by recreateTab, reuses
 * this class's tab or makes one with default values, and can preset the request to a select on a
 * named XPC object.
 */
package norbelio.workbench;

import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The XPC test tab: logs in with the user type, username and password given, runs the XPC
 * request given (run) and shows the reply.
 */
public class XpcTestServlet extends HttpServlet {
	private static final long serialVersionUID = 2201947216006170375L;
	public static final String TAB_LABEL = "XPC test";
	private static final String CONTENT_JSP = "xpcTest.jsp";

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			FsaTab.checkForChangeOfProject(req, res);
			// The error is cleared on every request, so it shows only on the response to the run
			// that failed.
			tab.removeValue("error");
			for (String name : new String[] { "userType", "username", "password", "request" }) {
				String value = UimHelper.getRequestValue(req, name);
				// Fields the request does not send keep their stored values instead of being
				// cleared.
				if (value != null) {
					tab.setValue(name, value);
				}
			}
			if (UimHelper.getRequestValue(req, "run") != null) {
				// The old reply is removed first, so a failed run shows its error and no earlier
				// reply.
				tab.removeValue("reply");
				try {
					XpcSecurity security = XpcLogin.login(tab.getString("userType"), tab.getString("username"),
							tab.getString("password"));
					XData reply = new Xpc(security).op(new XData(tab.getString("request")));
					tab.setValue("reply", reply.getXml());
				} catch (Exception e) {
					// Login and call failures are kept on the tab for the page to show, not passed
					// to handleException.
					tab.setValue("error", e.toString());
				}
			}
			show(req, res, tab);
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * Recreate the tab; the parameters are the XPC object it was opened on ("" for none).
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
			throws ServletException, IOException {
		newTab(req, res, parameters, false);
	}

	/**
	 * Open (or reuse) the XPC test tab; with an XPC object, the request is a select of it.
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String xpcObject,
			boolean displayPage) throws ServletException, IOException {
		FsaTab tab = FsaTab.getTabForServlet(req, res, XpcTestServlet.class.getName(), null);
		if (tab == null) {
			tab = new FsaTab(req, res, XpcTestServlet.class.getName(), TAB_LABEL, "workbench2/uims1.gif",
					"workbench2/uims2.gif");
			// Only a new tab gets these defaults; a reused tab keeps what the user last entered.
			tab.setValue("userType", "phinza");
			tab.setValue("username", "");
			tab.setValue("password", "");
			tab.setValue("request", "");
		}
		if (xpcObject != null && !xpcObject.equals("")) {
			// For example, xpcObject "customer" gives an <xpc> line, a tab-indented <customer
			// method="select"/> line and </xpc>, replacing any earlier request.
			tab.setValue("request", "<xpc>\n\t<" + xpcObject + " method=\"select\"/>\n</xpc>");
		}
		// A null object is stored as "", which recreateTab passes back and which leaves the
		// request untouched.
		tab.setRecreateParameters(xpcObject == null ? "" : xpcObject);
		if (displayPage) {
			if (FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
			}
			show(req, res, tab);
		}
	}

	private static void show(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws ServletException, IOException {
		tab.jumpToContentPage(req, res, CONTENT_JSP, XpcListServlet.MAIN_MENU, TransformListServlet.subMenuList(),
				"XPC test", false, true);
	}
}
