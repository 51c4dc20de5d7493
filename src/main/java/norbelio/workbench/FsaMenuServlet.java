package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The workbench's menu tab ("FSA Menu"): signing in and out, the information pages, and the op
 * values of the menus that open the other tabs. Other tabs come back here (gotoMenu) when they
 * are closed or when a request names no tab.
 */
public class FsaMenuServlet extends HttpServlet {
	private static final long serialVersionUID = 3367514528217744914L;
	static Logger logger = LoggerFactory.getLogger(FsaMenuServlet.class);

	/** The tab value holding the information page the menu tab shows. */
	private static final String VARIABLE_INFO_PAGE = "infoPage";

	/** The information pages: op value = JSP name under style1/. */
	private static final String[] INFO_PAGES = {
		"welcome", "architecture", "gettingStarted", "documentation", "contactUs", "copyright"
	};

	/** The sub-menu of the "fsa" main menu (the information pages). */
	static String infoMenuList() {
		// Each op value here must match an entry of INFO_PAGES, or the page is reported as not
		// available.
		String url = "/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=";
		return "Welcome=" + url + "welcome"
				+ ";Architecture=" + url + "architecture"
				+ ";Getting started=" + url + "gettingStarted"
				+ ";Documentation=" + url + "documentation"
				+ ";Contact us=" + url + "contactUs"
				+ ";Copyright=" + url + "copyright"
				+ ";";
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			String op = UimHelper.getRequestValue(req, "op");
			if (op == null) {
				op = "";
			}

			// Signing in and out need no signed-in developer.
			if (op.equals("signin")) {
				FsaTab.doSignin(req, res);
				return;
			}
			if (op.equals("signout")) {
				FsaTab.doSignout(req, res);
				FsaTab.goToSigninPage(req, res);
				return;
			}

			// Everything else: the developer must be signed in.
			FsaTab menuTab = FsaTab.getMenuTab(req, res);
			// A true result means the request has been answered here.
			if (FsaTab.checkSignedin(req, res, menuTab.getId())) {
				return;
			}
			FsaTab.checkForChangeOfProject(req, res);

			// Info pages are matched first, so an op named like a page never reaches the tab ops
			// below.
			for (String page : INFO_PAGES) {
				if (op.equals(page)) {
					menuTab.setValue(VARIABLE_INFO_PAGE, page);
					showInfoPage(req, res, menuTab);
					return;
				}
			}

			if (op.equals("menuList")) {
				MenuListServlet.newTab(req, res, "", true);
			} else if (op.equals("menuOptionList")) {
				MenuItemListServlet.newTab(req, res, "", true);
			} else if (op.equals("uimList")) {
				UimListServlet.newTab(req, res, "", true);
			} else if (op.equals("uimsInMemory")) {
				UimsInMemoryServlet.newTab(req, res);
			} else if (op.equals("entityList")) {
				String scopeType = UimHelper.getRequestValue(req, "scopeType");
				// With no scope given, the entity list opens on scope type "D", scope "phinza".
				if (scopeType == null || scopeType.equals("")) {
					scopeType = "D";
				}
				String scope = UimHelper.getRequestValue(req, "scope");
				if (scope == null || scope.equals("")) {
					scope = "phinza";
				}
				EntityListServlet.newTab(req, res, scopeType, scope, "", true);
			} else if (op.equals("updateSchema")) {
				UpdateSchemaServlet.newTab(req, res, UimHelper.getRequestValue(req, "entityId"));
			} else if (op.equals("exportXMI")) {
				ExportXMI.export(req, res);
			} else if (op.equals("linkCheck")) {
				LinkCheckServlet.newTab(req, res);
			} else if (op.equals("workflowList")) {
				WorkflowListServlet.newTab(req, res);
			} else if (op.equals("xpcList")) {
				XpcListServlet.newTab(req, res, "", true);
			} else if (op.equals("xpcTest")) {
				XpcTestServlet.newTab(req, res, UimHelper.getRequestValue(req, "xpcObject"), true);
			} else if (op.equals("controlPanel")) {
				ControlPanelServlet.newTab(req, res);
			} else if (op.equals("editConfig")) {
				EditConfigServlet.newTab(req, res, null, UimHelper.getRequestValue(req, "relativePath"));
			} else if (op.equals("configList")) {
				ConfigListServlet.newTab(req, res, "", true);
			} else if (op.equals("cacheInfo")) {
				CacheInfoServlet.newTab(req, res);
			} else if (op.equals("pluginList")) {
				PluginListServlet.newTab(req, res);
			} else if (op.equals("parcProjects")) {
				ParcProjectServlet.newTab(req, res);
			} else if (op.equals("jarList")) {
				JarListServlet.newTab(req, res);
			} else if (op.equals("identitySet")) {
				IdentitySetServlet.newTab(req, res, UimHelper.getRequestValue(req, "pckName"));
			} else {
				// No op (the menu tab itself), or one nothing implements (runSQL): the menu page.
				if (!op.equals("")) {
					menuTab.setValue("error", "Not available: " + op);
				}
				showInfoPage(req, res, menuTab);
				// The error is removed after the page is shown, so it shows only once.
				menuTab.removeValue("error");
			}
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * Show the menu tab (signing in first if need be): the information page it last showed.
	 */
	static void gotoMenu(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		FsaTab menuTab = FsaTab.getMenuTab(req, res);
		if (FsaTab.checkSignedin(req, res, menuTab.getId())) {
			return;
		}
		showInfoPage(req, res, menuTab);
	}

	private static void showInfoPage(HttpServletRequest req, HttpServletResponse res, FsaTab menuTab)
			throws ServletException, IOException {
		String page = menuTab.getString(VARIABLE_INFO_PAGE);
		if (page == null) {
			// Until a page is chosen, the menu shows gettingStarted.
			page = "gettingStarted";
		}
		String subMenu = null;
		for (String entry : infoMenuList().split(";")) {
			// The label is the text before the first '=', so labels must not contain '='.
			// "contactUs" gives "Contact us". With no match, no sub-menu entry is marked.
			if (entry.endsWith("?op=" + page)) {
				subMenu = entry.substring(0, entry.indexOf('='));
			}
		}
		menuTab.jumpToContentPage(req, res, "/norbelio/workbench/style1/" + page + ".jsp", "fsa",
				infoMenuList(), subMenu, false, true);
	}
}
