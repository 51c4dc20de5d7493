/*
 * Describes a permission mode read from its XML file: a description and the class name of the
 * plugin that decides access. Nothing is read until a getter runs; checkLoaded then loads the file
 * once through the base class, and getPlugin turns the stored class name into a new plugin object
 * on every call. The layer the file is read from is looked up on each call to getLayer, not fixed
 * when the object is built.
 */
package norbelio.repository;

import com.evnoria.data.XData;

import java.io.File;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A permission mode, kept in dataModel/permission.&lt;mode&gt;.xml:
 * <code>&lt;permission&gt;&lt;description/&gt;&lt;className&gt;a DDPermissionPlugin&lt;/className&gt;&lt;/permission&gt;</code>.
 * The file is read from the lowest layer of the current webapp that has it, when first needed.
 */
public class DDPermission extends DDSavableAsFile {

	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	protected static final String PERMISSION_FILENAME_PREFIX = "permission.";

	private String name;
	private boolean isLoaded = false;
	private String description = "";
	private String className = "";

	public DDPermission(String name) {
		this.name = name;
	}

	private void checkLoaded() throws RepositoryException {
		if (isLoaded) {
			return;
		}
		// The second test under the lock stops two threads from loading at once. isLoaded is set
		// only after the load returns, so a failed load throws and is tried again on the next
		// call.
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

	/**
	 * A new instance of the plugin class the permission names.
	 */
	public DDPermissionPlugin getPlugin() throws RepositoryException {
		checkLoaded();
		try {
			// Any failure becomes a RepositoryException that names the class: an unknown class, no
			// usable no-argument constructor, or a class that is not a DDPermissionPlugin, since
			// the cast is inside the try.
			return (DDPermissionPlugin) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new RepositoryException("Cannot create permission plugin '" + className + "' for " + this + ": " + e);
		}
	}

	@Override
	public String toString() {
		return "permission[" + name + "]";
	}

	@Override
	protected String getConfigFilename() {
		return PERMISSION_FILENAME_PREFIX + name + ".xml";
	}

	@Override
	protected String getConfigDirectory() {
		return DATAMODEL_DIRECTORY;
	}

	@Override
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
	}

	/**
	 * The lowest layer of the current webapp that has this permission's file (the top layer if
	 * none has).
	 */
	@Override
	protected TProject getLayer() throws RepositoryException {
		TWebapp webapp = NorbeLio.getCurrentWebapp();
		// Layers are tried in the order getProjectLayers returns them, and the first one that has
		// the file wins.
		for (TProject layer : webapp.getProjectLayers()) {
			if (new File(layer.configFilename(getConfigDirectory(), getConfigFilename(), false)).exists()) {
				return layer;
			}
		}
		return webapp.getTopLayer();
	}

	@Override
	protected void loadProperties(XData def) throws RepositoryException {
		Element root = def.getRootElement();
		if (root == null) {
			throw new RepositoryException("Error loading definition for " + this);
		}
		description = stringFromXml(root, "description");
		className = stringFromXml(root, "className");
	}

	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<permission>");
		isOutput |= writeXmlElement(pw, 1, "description", description);
		isOutput |= writeXmlElement(pw, 1, "className", className);
		isOutput |= writeXml(pw, 0, "</permission>");
		return isOutput;
	}

	@Override
	protected boolean useUnicode() {
		return false;
	}
}
