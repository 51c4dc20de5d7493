package norbelio.repository;

/**
 * An entry on a menu: a menu option, or another menu shown as a submenu, and the tab of the
 * menu it appears under.
 */
public class DDItemOnMenu {

	private boolean isMenu;
	private String name;
	/**
	 * Never null: it starts as "" and setTab maps null to "". So the tab element is always
	 * written.
	 */
	private String tab = "";

	/**
	 * @param isMenu true for a submenu, false for a menu option
	 * @param name the name of the menu or menu option
	 */
	public DDItemOnMenu(boolean isMenu, String name) {
		this.isMenu = isMenu;
		this.name = name;
	}

	/** True for a submenu, false for a menu option. */
	public boolean isMenu() {
		return isMenu;
	}

	public String getName() {
		return name;
	}

	/** The tab the item is shown under ("" if none). */
	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = (tab == null ? "" : tab);
	}
}
