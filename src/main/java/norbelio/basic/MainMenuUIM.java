package norbelio.basic;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDFavoritesMenu;

public class MainMenuUIM extends ServletUiModule
{
	private static final long serialVersionUID = 1642819092915378294L;
	
	/**
	 * These session variables record the state of the main menu page, to allows
	 * it to restore the view correctly.
	 */
	public static final String SESSION_VARIABLE_SELECTED_MENU = "MainMenuUIM-selectedMenu";
	public static final String SESSION_VARIABLE_SELECTED_TAB = "MainMenuUIM-selectedTab";
	public static final String SESSION_VARIABLE_FAVOURITES_MODE = "MainMenuUIM-favoritesMode";

	public MainMenuUIM() throws UiModuleException {
	}
	
	@Override
	public UimResult appServletCode(HttpServletRequest req,HttpServletResponse res, UimHelper uh)
		throws ServletException,IOException,UiModuleException	
	{
		try {
			
			/*
			 *  Tell the web site what the context root is, and the server url.
			 */
			uh.setValue("contextRoot", contextRoot(req, res));
			uh.setValue("serverUrl", serverUrl(req, res));
			uh.setValue("servletUrl", servletUrl(req, res));
			
			/*
			 *  Get the assigned menu details. If there is none assigned,
			 *  go to the timeout page.
			 */
			getServletContext();
			int i = 123;
			// A null userMenu means the session holds no login, for example after it has expired,
			// so the user gets the timeout page.
			String name = com.evnoria.xpc.XpcSecurity.getString(req, res, "phinza", "userMenu");
			if (name == null) {
				String timeoutPage = getApplicationUrls().getTimeoutUrl(req,res);
				return forward_internal(req, res, timeoutPage);
			}
	
			/*
			 *  Set up a session variable with the menu the caller wants
			 *  to show.
			 */
			HttpSession session = req.getSession(false);	// don't create a new session here
			
			// Page and section definitions are set only on first entry. Later requests reuse them
			// from the helper.
			if (uh.justEntered()) {
				
				/*
				 *  Record the page definition
				 */
				req.getSession().setAttribute("norbelio.menu", name);
				String xml =				
					"<multiPartScreen>" +
					"  <section>" +
					"    <mode>menu</mode>" +
					"  </section>" +
					"  <section>" +
					"    <mode>submenu</mode>" +
					"  </section>" +
					"</multiPartScreen>";
				uh.setXml("pageDefinition", new XData(xml));
				
				/*
				 * Record the definition of the submenu fields.
				 */
				XmlSectionDefinition fd = new XmlSectionDefinition();
				uh.setXml("section1_submenu_fieldDefinition", fd.getDefinition());

				/*
				 *  The user has just logged in. See if we are supposed
				 *  to jump into a specific screen.
				 */
				XData startupOptions = (XData) session.getAttribute("PHINZA_STARTUP_OPTIONS");
				if (startupOptions != null) {
					String menuOption = startupOptions.getText("/*/menuOption");
					String uim = startupOptions.getText("/*/uim");
					String inputData = startupOptions.getText("/*/inputData");
					// inputData is added as markup, not escaped text. The XML given at login
					// therefore becomes elements that MenuModule copies into the next module's
					// input.
					if (!menuOption.equals("") || !uim.equals("")) {
		
						// Go to that menu option, or UIM and data
						xml = 
								"<exit>" +
								"  <menuOption>" + XData.xmlFmt(menuOption) + "</menuOption>\n" +
								"  <uim>" + XData.xmlFmt(uim) + "</uim>\n" +
								"  <inputData>" + inputData + "</inputData>\n" +
								"</exit>";
						exitModule(req, res, "jump", new XData(xml));
						
						// Remove these from the session as they only need to be used once.
						session.removeAttribute("PHINZA_STARTUP_OPTIONS");
						return null;
					}
				}
				
			}
			
			else { // i.e. !uh.justEntered()
					
				/*
				 *  See if they are logging out.
				 */
				String logout = uh.getRequestParameter("logout");
				if (logout != null) {
					UiModuleApplicationUrls urls = this.getApplicationUrls();
					// The login URL is resolved before logging out, then the user is forwarded to
					// it.
					String newUrl = urls.getLoginUrl(req, res);
					com.evnoria.xpc.XpcLogin.logout(this, req, res, "phinza");
					return forward_internal(req, res, newUrl);
				}
		
				/*
				 *  If the user just hit one of the option buttons
				 */
				if (checkRequestForJump(req, res)) {
					return null;
				}
				
				/*
				 *  If the user entered a search in the search box
				 *  on the main menu bar, go directly to the search
				 *  page.
				 */
				String searchInputBox = req.getParameter("searchInputBox");
				// Any searchInputBox value, even an empty one, jumps to the search screen.
				if (searchInputBox != null) {
					String xml =
						"<jump>\n" +
						"  <uim>" + XData.xmlFmt("phinza.search.SearchUIM") + "</uim>\n" +
						"  <inputData>\n" +
						"  <searchString>" + XData.xmlFmt(searchInputBox) + "</searchString>\n" +
						"  </inputData>\n" +
						"</jump>\n";			
					exitModule(req, res, "jump", new XData(xml));
					return null;
				}
				
				/*
				 * Check if there is any operation being requested (e.g. adding a favorite or toggling a submenu). 
				 */
				String op = req.getParameter("op");
				if (op != null) {
					// Only jumpToSearch is matched without regard to case. The other op values
					// must match exactly, and an unknown op drops through to the section and menu
					// checks.
					if (op.equalsIgnoreCase("jumpToSearch")) {
						String searchString = req.getParameter("searchString");
						String xml =
							"<jump>\n" +
							"  <uim>" + XData.xmlFmt("phinza.search.SearchUIM") + "</uim>\n" +
							"  <inputData>\n" +
							"  <searchString>" + XData.xmlFmt(searchString) + "</searchString>\n" +
							"  </inputData>\n" +
							"</jump>\n";			
						exitModule(req, res, "jump", new XData(xml));
						return null;

					}
					else if(op.equals("addFavorite")) {
						String menuOption = uh.getRequestValue("menuOption");
						DDFavoritesMenu favorites = DDFavoritesMenu.getFavorites(req, res);
						favorites.addMenuOption(menuOption);
						return forwardToSubMenu(req, res);
					}
					else if(op.equals("removeFavorite")) {
						String menuOption = uh.getRequestValue("menuOption");
						DDFavoritesMenu favorites = DDFavoritesMenu.getFavorites(req, res);
						favorites.removeMenuOption(menuOption);
						return forwardToSubMenu(req, res);
					}
					else if(op.equals("toggleEditFavorites")) {
						String mode = (String) session.getAttribute(SESSION_VARIABLE_FAVOURITES_MODE);
						// A null value, or anything not starting with Y or y, becomes "Y", and a
						// value starting with Y becomes "N". For example, null becomes "Y" and
						// "yes" becomes "N".
						mode = (mode != null && mode.toUpperCase().startsWith("Y"))? "N" : "Y";
						session.setAttribute(SESSION_VARIABLE_FAVOURITES_MODE, mode);
						return forwardToSubMenu(req, res);
					}
				}
				
				/*
				 * Check if the user selected a tab or a menu. 
				 */
				String section = req.getParameter("section");
				if (section != null) {
					String selectedTab = req.getParameter("selectedTab");
					// A selected tab takes precedence, and the stored menu is then left as it was.
					// Without a selectedMenu, the favorites menu is shown.
					if (selectedTab != null) {
						session.setAttribute(SESSION_VARIABLE_SELECTED_TAB, selectedTab);
						return forwardToSubMenu(req, res);
					}
					else {
						String selectedMenu = req.getParameter("selectedMenu");
						if (selectedMenu == null) {
							selectedMenu = "favorites";
						}
						session.setAttribute(SESSION_VARIABLE_SELECTED_MENU, selectedMenu);
					}
					return forwardToSubMenu(req, res);
				}
				
				/*
				 *  See if the user selected a menu option button.
				 */
				String menuOption = req.getParameter("menuOption");
				// An empty menuOption falls through and redraws the main menu.
				if(menuOption != null && !menuOption.equals("")) {
					
					// Go to that menu option
					String xml = 
							"<exit>" +
							"  <menuOption>" + XData.xmlFmt(menuOption) + "</menuOption>" +
							"</exit>";
					exitModule(req, res, "jump", new XData(xml));
					return null;
				}	
				
			}
			
			/*
			 *  Forward to the menu page
			 */
			XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			String device = sec.getUserPreference(LoginServlet.USER_PREFERENCE_DEVICE);
			if (!device.equals("")) {
				// A device preference picks a device-specific page, for example "tablet" gives
				// "norbelio/basic/mainMenu-tablet.jsp".
				return forward_internal(req, res, "norbelio/basic/mainMenu-" + device + ".jsp");
			}
			return forward_internal(req, res, "norbelio/basic/mainMenu.jsp");
		}
		catch (Exception e) {
			handleException(req, res, e);
			return null;
		}
	}
	
	/**
	 * Redraws only the submenu part, using the same device naming rule as the main menu page.
	 */
	private UimResult forwardToSubMenu(HttpServletRequest req,HttpServletResponse res)
		throws EvnoriaException,ServletException,IOException
	{
		/*
		 * Return to main menu, displaying submenu
		 */
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String device = sec.getUserPreference(LoginServlet.USER_PREFERENCE_DEVICE);
		if (!device.equals("")) {
			return forward_internal(req, res, "norbelio/basic/subMenu-" + device + ".jsp");
		}
		return forward_internal(req, res, "norbelio/basic/subMenu.jsp");
	}
	
	@Override
	public UiModuleApplicationUrls getApplicationUrls()
	{
		return new TtConfig();
	}

	static Logger logger = LoggerFactory.getLogger(MainMenuUIM.class);
}
