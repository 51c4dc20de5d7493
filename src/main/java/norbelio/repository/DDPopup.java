/*
 * Describes a popup whose XML file lives in a fixed layer given to the constructor. The file name
 * is popup. followed by the popup's name and .xml, so the name search gives popup.search.xml.
 * checkLoaded reads the file once through the base class and fills in the description;
 * writeProperties writes it back under a popup root element.
 */
package norbelio.repository;

import com.evnoria.data.XData;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A popup, kept in dataModel/popup.&lt;name&gt;.xml of its layer
 * (<code>&lt;popup&gt;&lt;description/&gt;&lt;/popup&gt;</code>). The definition is read when
 * first needed.
 */
public class DDPopup extends DDSavableAsFile implements Comparable<DDPopup> {

	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String POPUP_FILENAME_PREFIX = "popup.";

	private String name;
	private TProject layer;
	private boolean isLoaded = false;
	private String description = "";

	public DDPopup(String name, TProject layer) {
		this.name = name;
		this.layer = layer;
	}

	protected void checkLoaded() throws RepositoryException {
		if (isLoaded) {
			return;
		}
		// The re-check under the lock lets only one thread load. A failed load leaves isLoaded
		// false, so the next call tries again.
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

	@Override
	public int compareTo(DDPopup other) {
		// Plain String ordering, which is case-sensitive: "Zoom" sorts before "add" because
		// upper-case letters come first.
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return "popup[" + name + "]";
	}

	@Override
	protected String getConfigFilename() {
		return POPUP_FILENAME_PREFIX + name + ".xml";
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
			// A file without a root element stops the load here and leaves isLoaded false.
			throw new RepositoryException("Error loading definition for " + this);
		}
		description = stringFromXml(root, "description");
	}

	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<popup>");
		isOutput |= writeXmlElement(pw, 1, "description", description);
		isOutput |= writeXml(pw, 0, "</popup>");
		return isOutput;
	}

	@Override
	protected boolean useUnicode() {
		return false;
	}
}
