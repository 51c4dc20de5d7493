package norbelio.workbench;

import javax.servlet.http.HttpServlet;

/**
 * The workbench's "utilities" main menu: the control panel, configuration files, the cache and
 * plugin archives in and out.
 */
public class StringListServlet extends HttpServlet {
	private static final long serialVersionUID = -2747618004384207645L;

	/**
	 * The sub-menu list of the "utilities" main menu, "label=url;..." (see
	 * FsaTab.jumpToContentPage).
	 */
	public static String subMenuList() {
		// Every entry shares this FsaMenuServlet base and differs only in the op appended to it.
		String url = "/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=";
		// Every entry ends in ';', including the last one.
		return "Control Panel=" + url + "controlPanel;"
				+ "Edit config=" + url + "editConfig;"
				+ "Config=" + url + "configList;"
				+ "Cache=" + url + "cacheInfo;"
				+ "Import=" + url + "pluginList;"
				+ "Export=" + url + "parcProjects;"
				+ "Jars=" + url + "jarList;"
				+ "Identities=" + url + "identitySet;";
	}
}
