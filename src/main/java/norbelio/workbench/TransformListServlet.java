package norbelio.workbench;

import javax.servlet.http.HttpServlet;

/**
 * The workbench's "data" main menu: the transform batches, the XPC objects and the XPC test.
 */
public class TransformListServlet extends HttpServlet {
	private static final long serialVersionUID = 6178820442018350215L;

	/**
	 * The sub-menu list of the "data" main menu, "label=url;..." (see FsaTab.jumpToContentPage).
	 * "Transforms" goes straight to this servlet, which lists the batches.
	 */
	public static String subMenuList() {
		String url = "/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=";
		return "Transforms=/ttsvr/servlet/" + TransformListServlet.class.getName() + ";"
				+ "XPC objects=" + url + "xpcList;"
				+ "XPC test=" + url + "xpcTest;";
	}
}
