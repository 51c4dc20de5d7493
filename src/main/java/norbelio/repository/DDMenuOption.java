package norbelio.repository;

import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A menu option: the UI module a menu entry starts, with its input, and how the entry looks.
 * Kept in dataModel/menuOption.&lt;name&gt;.xml of its layer:
 * <pre>
 * &lt;menuOption&gt;
 *   &lt;label/&gt; &lt;labelAltLang/&gt; &lt;description/&gt; &lt;descriptionAltLang/&gt;
 *   &lt;imageFile/&gt; &lt;device/&gt; &lt;disableFlags/&gt; &lt;emphasis/&gt;
 *   &lt;uiModule&gt;norbelio.misc.GenericTableEditUIM&lt;/uiModule&gt;
 *   &lt;moduleInput&gt;in&lt;/moduleInput&gt;
 *   &lt;moduleData&gt;&amp;lt;in&amp;gt;...&amp;lt;/in&amp;gt;&lt;/moduleData&gt;
 * &lt;/menuOption&gt;
 * </pre>
 * moduleData is the module's input XML, held as text. The definition is read when first needed.
 */
public class DDMenuOption extends DDSavableAsFile implements Comparable<DDMenuOption> {
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String MENU_OPTION_FILENAME_PREFIX = "menuOption.";

	private String name;
	private TProject layer;
	private boolean isLoaded = false;

	private String label = "";
	private String labelAltLang = "";
	private String description = "";
	private String descriptionAltLang = "";
	private String imageFile = "";
	private String device = "";
	private String disableFlags = "";
	private String emphasis = "";
	private String uiModule = "";
	private String moduleInput = "";
	private String moduleData = "";

	private DDMenuOption(String name, TProject layer) {
		this.name = name;
		this.layer = layer;
	}

	/**
	 * A new menu option in the layer, saved at once so that it exists on file.
	 */
	protected static DDMenuOption constructNewMenuOption(String name, TProject layer) throws RepositoryException {
		// An empty name is refused as well as null, because the name forms the file name; "" would
		// give "menuOption..xml".
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDMenuOption.constructNewMenuOption(): name cannot be null");
		}
		DDMenuOption mo = new DDMenuOption(name, layer);
		// A new option has no file yet, so it is marked loaded before the save. Otherwise
		// checkLoaded would try to read the missing file; the save writes the empty defaults.
		mo.isLoaded = true;
		mo.saveToFile();
		return mo;
	}

	/**
	 * A menu option whose file exists; it is read when first used.
	 */
	protected static DDMenuOption constructExistingMenuOption(String name, TProject layer) throws RepositoryException {
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDMenuOption.constructExistingMenuOption(): name cannot be null");
		}
		// Nothing is read here; the first getter or setter reads the file.
		return new DDMenuOption(name, layer);
	}

	/**
	 * The unlocked test skips the lock once loaded, and the second test under the lock keeps two
	 * threads from both reading the file. If the read throws, isLoaded stays false and the next
	 * call tries again.
	 */
	protected void checkLoaded() throws RepositoryException {
		if (isLoaded) {
			return;
		}
		synchronized (this) {
			if (!isLoaded) {
				loadPropertiesFromFile();
				isLoaded = true;
			}
		}
	}

	/**
	 * Setters may store null, so every getter turns it into "".
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	public String getName() {
		return name;
	}

	public String getLabel() throws RepositoryException {
		checkLoaded();
		return nonNull(label);
	}

	/**
	 * The label in the user's language, falling back to the other language when it is empty,
	 * and to the name if the definition cannot be read.
	 */
	public String getLabel(AltLang lang) {
		// Unlike getLabel(), a failed read is not thrown here but answered below.
		try {
			checkLoaded();
		} catch (RepositoryException e) {
			// The name is returned so the menu still shows an entry when its file cannot be read.
			return name;
		}
		return preferred(lang, label, labelAltLang);
	}

	public String getDescription() throws RepositoryException {
		checkLoaded();
		return nonNull(description);
	}

	/**
	 * The description in the user's language, falling back to the other language when it is
	 * empty.
	 */
	public String getDescriptionAltLang(AltLang lang) {
		try {
			checkLoaded();
		} catch (RepositoryException e) {
			return "";
		}
		return preferred(lang, description, descriptionAltLang);
	}

	/**
	 * Example: with the alternate language in use, labelAltLang "" and label "Orders" give
	 * "Orders". If both are empty the result is "".
	 */
	private static String preferred(AltLang lang, String value, String altValue) {
		String first = nonNull(lang.useAlternateLanguage() ? altValue : value);
		if (first.equals("")) {
			return nonNull(lang.useAlternateLanguage() ? value : altValue);
		}
		return first;
	}

	public String getImageFile() throws RepositoryException {
		checkLoaded();
		return nonNull(imageFile);
	}

	public String getDevice() throws RepositoryException {
		checkLoaded();
		return nonNull(device);
	}

	public String getDisableFlags() throws RepositoryException {
		checkLoaded();
		return nonNull(disableFlags);
	}

	public String getEmphasis() throws RepositoryException {
		checkLoaded();
		return nonNull(emphasis);
	}

	/** The class name of the UI module the option starts. */
	public String getUiModule() throws RepositoryException {
		checkLoaded();
		return nonNull(uiModule);
	}

	/** The name of the input the module is given (usually "in"). */
	public String getModuleInput() throws RepositoryException {
		checkLoaded();
		return nonNull(moduleInput);
	}

	/** The module's input XML, as text. */
	public String getModuleData() throws RepositoryException {
		checkLoaded();
		return nonNull(moduleData);
	}

	/** An existing option is read before a change, so that the read neither undoes the change nor a save loses the other fields. */
	private void loadBeforeEdit() {
		try {
			checkLoaded();
		} catch (RepositoryException e) {
			// The change is kept; the getters report the unreadable definition
		}
	}

	public void setLabel(String value) {
		loadBeforeEdit();
		label = value;
	}

	public void setLabelAltLang(String value) {
		loadBeforeEdit();
		labelAltLang = value;
	}

	public void setDescription(String value) {
		loadBeforeEdit();
		description = value;
	}

	public void setImageFile(String value) {
		loadBeforeEdit();
		imageFile = value;
	}

	public void setDevice(String value) {
		loadBeforeEdit();
		device = value;
	}

	public void setDisableFlags(String value) {
		loadBeforeEdit();
		disableFlags = value;
	}

	public void setEmphasis(String value) {
		loadBeforeEdit();
		emphasis = value;
	}

	public void setUiModule(String value) {
		loadBeforeEdit();
		uiModule = value;
	}

	public void setModuleInput(String value) {
		loadBeforeEdit();
		moduleInput = value;
	}

	public void setModuleData(String value) {
		loadBeforeEdit();
		moduleData = value;
	}

	@Override
	public int compareTo(DDMenuOption other) {
		// Options are ordered by name alone, using String's case-sensitive order.
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return "menuOption[" + name + "]";
	}

	@Override
	protected String getConfigFilename() {
		// For the name "orders" this is "menuOption.orders.xml".
		return MENU_OPTION_FILENAME_PREFIX + name + ".xml";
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
		Element root = def.getRootElement();
		if (root == null) {
			throw new RepositoryException("Error loading definition for " + this + ": perhaps wrong Unicode?");
		}
		label = stringFromXml(root, "label");
		labelAltLang = stringFromXml(root, "labelAltLang");
		description = stringFromXml(root, "description");
		descriptionAltLang = stringFromXml(root, "descriptionAltLang");
		imageFile = stringFromXml(root, "imageFile");
		device = stringFromXml(root, "device");
		disableFlags = stringFromXml(root, "disableFlags");
		emphasis = stringFromXml(root, "emphasis");
		uiModule = stringFromXml(root, "uiModule");
		moduleInput = stringFromXml(root, "moduleInput");
		moduleData = stringFromXml(root, "moduleData");
	}

	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		// The elements are written in the order loadProperties reads them: the header, then the
		// root at depth 0, then the fields at depth 1. The result is true if any write reported
		// output.
		boolean isOutput = false;
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<menuOption>");
		isOutput |= writeXmlElement(pw, 1, "label", label);
		isOutput |= writeXmlElement(pw, 1, "labelAltLang", labelAltLang);
		isOutput |= writeXmlElement(pw, 1, "description", description);
		isOutput |= writeXmlElement(pw, 1, "descriptionAltLang", descriptionAltLang);
		isOutput |= writeXmlElement(pw, 1, "imageFile", imageFile);
		isOutput |= writeXmlElement(pw, 1, "device", device);
		isOutput |= writeXmlElement(pw, 1, "disableFlags", disableFlags);
		isOutput |= writeXmlElement(pw, 1, "emphasis", emphasis);
		isOutput |= writeXmlElement(pw, 1, "uiModule", uiModule);
		isOutput |= writeXmlElement(pw, 1, "moduleInput", moduleInput);
		isOutput |= writeXmlElement(pw, 1, "moduleData", moduleData);
		isOutput |= writeXml(pw, 0, "</menuOption>");
		return isOutput;
	}

	@Override
	protected boolean useUnicode() {
		return false;
	}
}
