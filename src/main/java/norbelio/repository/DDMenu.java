/*
 * Holds one menu's definition (label, image file, device, main-menu flag and an ordered list of
 * items) and maps it to and from an XML file through the DDSavableAsFile base. Instances come only
 * from the two static factories: constructNewMenu writes an empty menu out at once, while
 * contructExistingMenu defers reading to the first checkLoaded call. The label, image, device and
 * item getters make that call, and so do the item-editing methods. loadProperties parses the same
 * element layout that writeProperties emits, so the two must change together.
 */
package norbelio.repository;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A menu, kept in dataModel/menu.&lt;name&gt;.xml of its layer:
 * <pre>
 * &lt;menu&gt;
 *   &lt;label&gt;Main menu&lt;/label&gt;
 *   &lt;imageFile/&gt; &lt;device/&gt; &lt;isMainMenu&gt;Y&lt;/isMainMenu&gt;
 *   &lt;item&gt;&lt;name&gt;coCompany&lt;/name&gt;&lt;isMenu&gt;N&lt;/isMenu&gt;&lt;tab&gt;Setup&lt;/tab&gt;&lt;/item&gt;
 * &lt;/menu&gt;
 * </pre>
 * Items are kept in file order. The definition is read when first needed.
 */
public class DDMenu extends DDSavableAsFile implements Comparable<DDMenu> {
	static Logger logger = LoggerFactory.getLogger(DDMenu.class);

	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String MENU_FILENAME_PREFIX = "menu.";

	private String name;
	private TProject layer;
	/**
	 * False until the file has been read or the menu was created new; checkLoaded flips it once.
	 */
	private boolean isLoaded = false;

	private String label = "";
	private String imageFile = "";
	private String device = "";
	private boolean isMainMenu = false;
	/**
	 * Replaced as a whole by loadProperties; the editing methods change it in place by index.
	 */
	private Vector<DDItemOnMenu> itemsOnMenu = new Vector<DDItemOnMenu>();

	private DDMenu(String name, TProject layer) {
		this.name = name;
		this.layer = layer;
	}

	/**
	 * A new menu in the layer, saved at once so that it exists on file.
	 */
	protected static DDMenu constructNewMenu(String name, TProject layer) throws RepositoryException {
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDMenu.constructNewMenu(): name cannot be null");
		}
		DDMenu menu = new DDMenu(name, layer);
		// Marked loaded before saving, so later getters use the empty defaults and never try to
		// read a file for this menu.
		menu.isLoaded = true;
		menu.saveToFile();
		return menu;
	}

	/**
	 * A menu whose file exists; it is read when first used.
	 */
	protected static DDMenu contructExistingMenu(String name, TProject layer) throws RepositoryException {
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDMenu.contructExistingMenu(): name cannot be null");
		}
		// Nothing is read here; the file is parsed on the first checkLoaded.
		return new DDMenu(name, layer);
	}

	protected void checkLoaded() throws RepositoryException {
		if (isLoaded) {
			return;
		}
		// Checked again under the lock so two threads arriving together parse the file only once.
		synchronized (this) {
			if (!isLoaded) {
				loadPropertiesFromFile();
				isLoaded = true;
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getLabel() throws RepositoryException {
		checkLoaded();
		return label;
	}

	public String getImageFile() throws RepositoryException {
		checkLoaded();
		return imageFile;
	}

	public String getDevice() throws RepositoryException {
		checkLoaded();
		return device;
	}

	/**
	 * The items on the menu, in order.
	 */
	public Enumeration<DDItemOnMenu> getItemsOnMenu() {
		try {
			checkLoaded();
		} catch (RepositoryException e) {
			// On a load failure the error is only logged, and the caller gets whatever items are
			// held: an empty list if the file was never read.
			logger.error("Cannot load menu " + name + ": " + e);
		}
		return itemsOnMenu.elements();
	}

	public void setLabel(String label) {
		this.label = (label == null ? "" : label);
	}

	public void setImageFile(String imageFile) {
		this.imageFile = (imageFile == null ? "" : imageFile);
	}

	public void setDevice(String device) {
		this.device = (device == null ? "" : device);
	}

	public boolean getIsMainMenu() { return isMainMenu; }

	public void setIsMainMenu(boolean isMainMenu) {
		this.isMainMenu = isMainMenu;
	}

	private void loadBeforeEdit() {
		try {
			checkLoaded();
		} catch (RepositoryException e) {
			logger.error("Cannot load menu " + name + ": " + e);
		}
	}

	/** Put a submenu at the end of the menu. A missing name adds nothing. */
	public void addMenu(String menuName) {
		loadBeforeEdit();
		if (menuName != null && !menuName.equals("")) {
			itemsOnMenu.add(new DDItemOnMenu(true, menuName));
		}
	}

	/** Put a menu option at the end of the menu. A missing name adds nothing. */
	public void addMenuOption(String menuOptionName) {
		loadBeforeEdit();
		if (menuOptionName != null && !menuOptionName.equals("")) {
			itemsOnMenu.add(new DDItemOnMenu(false, menuOptionName));
		}
	}

	/** Remove the item at this position; a position off the list does nothing. */
	public void deleteItem(int index) {
		loadBeforeEdit();
		// Indexes outside 0 to size-1 are ignored, not thrown.
		if (index >= 0 && index < itemsOnMenu.size()) {
			itemsOnMenu.remove(index);
		}
	}

	/** Swap the item with the one before it. */
	public void moveItemUp(int index) {
		loadBeforeEdit();
		// Index 0 has nothing above it and is ignored. Index 2 removes the third item and inserts
		// it at 1, swapping it with the second.
		if (index > 0 && index < itemsOnMenu.size()) {
			DDItemOnMenu item = itemsOnMenu.remove(index);
			itemsOnMenu.add(index - 1, item);
		}
	}

	/** Swap the item with the one after it. */
	public void moveItemDown(int index) {
		// Moving item i down is moving item i+1 up. For the last item, i+1 equals size, so nothing
		// changes.
		moveItemUp(index + 1);
	}

	@Override
	public int compareTo(DDMenu other) {
		// Orders by name alone, case-sensitively; layer and label play no part.
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return "menu[" + name + "]";
	}

	@Override
	protected String getConfigFilename() {
		// A menu named main is kept as menu.main.xml.
		return MENU_FILENAME_PREFIX + name + ".xml";
	}

	@Override
	protected String getConfigDirectory() {
		return DATAMODEL_DIRECTORY;
	}

	@Override
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
	}

	@Override
	public TProject getLayer() {
		return layer;
	}

	@Override
	protected void loadProperties(XData def) throws RepositoryException {
		try {
			XNodes root = def.getNodes("/*");
			// A file with no root element is rejected rather than read as an empty menu.
			if (!root.next()) {
				throw new RepositoryException("Empty definition for " + this);
			}
			label = root.getText("label");
			imageFile = root.getText("imageFile");
			device = root.getText("device");
			// Any value starting with Y or y counts as true, e.g. Y or yes. Anything else, empty
			// included, is false.
			isMainMenu = root.getText("isMainMenu").toUpperCase().startsWith("Y");
			Vector<DDItemOnMenu> items = new Vector<DDItemOnMenu>();
			XNodes list = root.getNodes("./item");
			while (list.next()) {
				DDItemOnMenu item = new DDItemOnMenu(list.getText("isMenu").toUpperCase().startsWith("Y"), list.getText("name"));
				item.setTab(list.getText("tab"));
				items.add(item);
			}
			// The new list replaces the old only after every item parsed, so a failure partway
			// leaves the previous items in place.
			itemsOnMenu = items;
		} catch (XDataException e) {
			throw new RepositoryException("Error loading definition for " + this + ": " + e);
		}
	}

	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		// The non-short-circuit |= runs every write and reports true if any of them produced
		// output.
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<menu>");
		isOutput |= writeXmlElement(pw, 1, "label", label);
		isOutput |= writeXmlElement(pw, 1, "imageFile", imageFile);
		isOutput |= writeXmlElement(pw, 1, "device", device);
		isOutput |= writeXmlElement(pw, 1, "isMainMenu", isMainMenu);
		// Items are written in list order, which is the order loadProperties reads them back in.
		for (DDItemOnMenu item : itemsOnMenu) {
			isOutput |= writeXml(pw, 1, "<item>");
			isOutput |= writeXmlElement(pw, 2, "name", item.getName());
			isOutput |= writeXmlElement(pw, 2, "isMenu", item.isMenu());
			isOutput |= writeXmlElement(pw, 2, "tab", item.getTab());
			isOutput |= writeXml(pw, 1, "</item>");
		}
		isOutput |= writeXml(pw, 0, "</menu>");
		return isOutput;
	}

	@Override
	protected boolean useUnicode() {
		return false;
	}
}
