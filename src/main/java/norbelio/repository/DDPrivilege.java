/*
 * Describes a privilege by a short and a long description, read from its XML file in the layer
 * given to the constructor. Both getters trigger a one-time read through checkLoaded, so the first
 * call can throw a RepositoryException if the file cannot be read. writeProperties writes the same
 * two elements under a privilege root element, so a save followed by a later read gives back the
 * same values.
 */
package norbelio.repository;

import com.evnoria.data.XData;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A named privilege, kept in dataModel/privilege.&lt;name&gt;.xml of its layer
 * (<code>&lt;privilege&gt;&lt;description/&gt;&lt;longDescription/&gt;&lt;/privilege&gt;</code>).
 * The definition is read when first needed.
 */
public class DDPrivilege extends DDSavableAsFile {

	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String PRIVILEGE_FILENAME_PREFIX = "privilege.";

	private String name;
	private TProject layer;
	private boolean isLoaded = false;
	private String description = "";
	private String longDescription = "";

	public DDPrivilege(String name, TProject layer) {
		this.name = name;
		this.layer = layer;
	}

	private void checkLoaded() throws RepositoryException {
		if (isLoaded) {
			return;
		}
		// The re-check under the lock lets only one thread load. isLoaded becomes true only after
		// a successful load, so after a failure the next call raises the error again instead of
		// returning the empty defaults.
		synchronized (this) {
			if (!isLoaded) {
				loadPropertiesFromFile();
				isLoaded = true;
			}
		}
	}

	public String getDescription() throws RepositoryException {
		checkLoaded();
		return description;
	}

	public String getLongDescription() throws RepositoryException {
		checkLoaded();
		return longDescription;
	}

	@Override
	public String toString() {
		return "privilege[" + name + "]";
	}

	@Override
	protected String getConfigFilename() {
		return PRIVILEGE_FILENAME_PREFIX + name + ".xml";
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
	protected TProject getLayer() {
		// Returns the layer passed to the constructor, with no search over the webapp's layers as
		// a permission does.
		return layer;
	}

	@Override
	protected void loadProperties(XData def) throws RepositoryException {
		Element root = def.getRootElement();
		if (root == null) {
			throw new RepositoryException("Error loading definition for " + this);
		}
		description = stringFromXml(root, "description");
		longDescription = stringFromXml(root, "longDescription");
	}

	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<privilege>");
		isOutput |= writeXmlElement(pw, 1, "description", description);
		isOutput |= writeXmlElement(pw, 1, "longDescription", longDescription);
		isOutput |= writeXml(pw, 0, "</privilege>");
		return isOutput;
	}

	@Override
	protected boolean useUnicode() {
		return false;
	}
}
