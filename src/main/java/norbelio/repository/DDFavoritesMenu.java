package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcSecurity;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class represents the user's favorites menu.
 * 
 */
public class DDFavoritesMenu extends DDSavableAsFile {

	// Name of the tab on the user's menu for the favorites section
	public static final String FAVORITES_TAB = "favorites";
	
	// All menu options editable stuff is in one group
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	
	// The directory where the menu options go
	private static final String FAVORITES_DIRECTORY = "userFavorites";
	
	// Name to use for the session variable which holds the user's favorites
	private static final String SESSION_VARIABLE_FAVORITES = "DDFavoritesMenu-favorites";

	// The user to which these favorites relate
	private String username;

	// We keep a list of all the menu options in this menu
	private Vector<DDItemOnMenu> itemsOnMenu;

	
	
	/**
	 * Get (or create) the user's favorites menu.
	 * 
	 * @param req
	 * @param res
	 * @return
	 * @throws RepositoryException
	 */
	public static DDFavoritesMenu getFavorites(HttpServletRequest req, HttpServletResponse res) throws RepositoryException {

		// Favorites are cached per HTTP session, so the user's file is read at most once per
		// session.
		HttpSession session = req.getSession();
		DDFavoritesMenu favorites = (DDFavoritesMenu) session.getAttribute(SESSION_VARIABLE_FAVORITES);
		if (favorites == null) {
			
			// Use the username as the key
			String userName = XpcSecurity.getString(req, res, "phinza", "userName");
			
		    // Create a new object for the user's favourites
		    favorites = new DDFavoritesMenu(userName);
			
			// Cache the user's favorites for use other times
			session.setAttribute(SESSION_VARIABLE_FAVORITES, favorites);
		}
		
		// Return the user's favorites
		return favorites;
	}
	
	
	/**
	 * Add a menu option to the collection.
	 * 
	 * @param menuOption
	 * @throws EvnoriaException
	 */
	public void addMenuOption(String menuOption) throws EvnoriaException {

		// Ignore favorites that don't exist (eg if the menu options are deleted)
		if (NorbeLio.findMenuOption(menuOption) == null) {
			// Unknown options are ignored, and so are duplicates (below). This keeps names unique
			// and saves only when the list changes.
			return;
		}

		// Check we haven't already added this menu option
		for (DDItemOnMenu item: itemsOnMenu) {
			if (item.getName().equals(menuOption)) {
				return;			
			}
		}
		
		DDItemOnMenu newItem = new DDItemOnMenu(false, menuOption);
		newItem.setTab(FAVORITES_TAB);
		itemsOnMenu.add(newItem);
		
		// Save changes immediately
		saveToFile();
	}
	

	/**
	 * Remove a menu option from the collection.
	 * 
	 * @param menuOption
	 * @throws RepositoryException
	 */
	public void removeMenuOption(String menuOption) throws RepositoryException {
		
		// Remove it, if it is on our list
		for (DDItemOnMenu item: itemsOnMenu) {
			if (item.getName().equals(menuOption)) {
				// Returning straight after the remove is required. Continuing the for-each over
				// the Vector after changing it would throw ConcurrentModificationException.
				itemsOnMenu.remove(item);				
				// Save changes immediately
				saveToFile();
				return;
			}
		}
	}
	

	/**
	 * Private: instances are created only through getFavorites, which caches them in the session.
	 */
	private DDFavoritesMenu(String username) throws RepositoryException {
		// Allocate memory
		itemsOnMenu = new Vector<DDItemOnMenu>();

		// Remember the user's name, so we can access the correct file
		this.username = username;
		
		// Load the existing favorites, if a file exists for this user
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		// A null path means this user has no file yet, so the list stays empty.
		String path = topLayer.configFilename(getConfigDirectory(), getConfigFilename(), true);
		if (path != null) {
			// Load the existing menu options from file
			loadPropertiesFromFile();
		}
	}


	/**
	 * The platform independant directory for this definition.
	 * This is appended to the system wide root to determine
	 * the full pathname of the folder.
	 */
	protected String getConfigDirectory() {
		return FAVORITES_DIRECTORY;
	}
	
	/**
	 * The name of the file used to save this object to.
	 */
	protected String getConfigFilename() {
		// The file is named after the user, e.g. username "admin" gives "admin.xml" in
		// userFavorites.
		return username + ".xml";
	}
	
	/**
	 * All menu options editable stuff is in one group:
	 * "com.norbelio.model"
	 * This returns this string.
	 */
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
	}

	/**
	 * Create the user's menu options.
	 * 
	 * @param def The XML definition from file.
	 */
	protected void loadProperties(XData def) {
		// Clearing first makes a reload replace the list rather than append to it.
		itemsOnMenu.clear();
		try {
			// Add each menu option to the favorites menu
/*
<favorites>
  <menuOption>Transaction.Home</menuOption>
  <menuOption>Transaction.menu_teller_subscriptions</menuOption>
  <menuOption>Explore.Explore</menuOption>
  <menuOption>Cleanup.menu_Consistency</menuOption>
  <menuOption>Cleanup.menu_system_settings</menuOption>
</favorites>
*/
			XNodes nodes = def.getNodes("/*/menuOption");
			while (nodes.next()) {
				// Unlike addMenuOption, options read from file are not checked against existing
				// menu options.
				String menuOption = nodes.getText(".");
				
				// Create an item on the favorites menu
				DDItemOnMenu item = new DDItemOnMenu(false, menuOption);
				item.setTab(FAVORITES_TAB);
				itemsOnMenu.add(item);
			}
		} catch (XDataException e) {
			// There are no options for this user.
			return;
		}
			
		return;
	}

	
	/**
	 * The favorites are saved without Unicode.
	 */
	protected boolean useUnicode() {
		return false;
	}

	
	/**
	 * Write the XML definition to a stream, typically when saving
	 * the data to file.
	 */
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		isOutput |= writeXml(pw, 0, "<favorites>");
		for (DDItemOnMenu item: itemsOnMenu) {
			String menuOption = item.getName();
			// Only names are saved. The tab is set back to FAVORITES_TAB when the file is loaded.
			isOutput |= writeXmlElement(pw, 2, "menuOption", menuOption);
		}
		isOutput |= writeXml(pw, 0, "</favorites>");
		return isOutput;
	}
	

	/**
	 * Return the items on the favorites menu.
	 * 
	 * @return
	 */
	public Enumeration<DDItemOnMenu> getItemsOnMenu() {
		// Enumerates the live Vector, not a copy.
		return itemsOnMenu.elements();
	}


	@Override
	protected TProject getLayer() throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		return project.getTopLayer();
	}

}
