package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This class represents a jsp header.
 */
public class DDJspHeader extends DDSavableAsFile implements Comparable<DDJspHeader> {
	static Logger logger = LoggerFactory.getLogger(DDJspHeader.class);
	
	// Various pseudo-constants
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";				// All jsp header editable stuff is in one group
	protected static final String DATAMODEL_DIRECTORY = "dataModel";				// The directory where the dataModel goes
	protected static final String JSP_HEADER_FILENAME_PREFIX = "jspHeader.";		// File prefix for jspHeader filename

	/**
	 * Fixed at construction. It forms both the file name and the sort key.
	 */
	protected String name;						// The jsp header's name (required and NOT EDITABLE)
	
	protected String description = "";			// Brief but meaningful description
	protected String url		= "";			// Physical location of the code eg "/prog/service/foo.jsp"
	protected String referenceUrl = "";			// Optional reference location of the code

	// The layer which this object belongs to
	private TProject layer;
	
	// Flag to indicate whether this data been loaded from file
	protected boolean isLoaded = false;
	
	
	// ======
	// Create Jsp Header Definition
	// ======
	
	/**
	 * Create an object which references a jsp header.
	 * This is an internal function because it can lead to two objects representing the same
	 * jsp header in memory.
	 * 
	 * @param name
	 * @param layer
	 */
	private DDJspHeader(String name, TProject layer) {
		this.name = name;
		this.layer = layer;
	}

	
	// =========
	//	Access
	// =========
	protected void checkLoaded() throws RepositoryException {
		// Fast path once loaded. The second check inside the lock stops two threads from both
		// loading.
		if (isLoaded) {
			return;
		}
		synchronized (this) {
			if (!isLoaded) {
				loadPropertiesFromFile();
				// Set only after a successful load, so if loadPropertiesFromFile throws, the next
				// access retries.
				isLoaded = true;
			}
		}
	}

    /**
     * Forget the previously loaded values, so the next access will result
     * in a reload.
     * 
     * @throws XpcException
     */
    public void flushCache() throws XpcException
    {
        // The next access reloads from file and replaces any values set since the last save.
        isLoaded = false;
    }


	/**
	 * Return the description for this jsp header.
	 * @return
	 * @throws EvnoriaException 
	 */
	public String getDescription() throws EvnoriaException {
		// Load failures are passed on to the caller, and null values come back as "".
		checkLoaded();
		if (description == null) {
			return "";
		}
		return description;
	}
	
	/**
	 * Return the main URL for the jsp header.
	 * @return
	 * @throws EvnoriaException 
	 */
	public String getUrl() throws EvnoriaException {
		checkLoaded();
		if (url == null) {
			return "";
		}
		return url;
	}

	/**
	 * Return the optional reference URL for the jsp header.
	 * @return
	 * @throws EvnoriaException 
	 */
	public String getReferenceUrl() throws EvnoriaException {
		checkLoaded();
		if (referenceUrl == null) {
			return "";
		}
		return referenceUrl;
	}

	
	/**
	 * Return the jspHeader name
	 * @return
	 */
	public String getName() {
		return name;
	}

	

	
	/**
	 * Create a description of this jspHeader
	 * 
	 * @return
	 */
	public String toString() {
		return "jspHeader[" + name + "]";
	}

	/**
	 * Compare one jspHeader with another, to implement sorting.
	 *  
	 * @param other
	 * @return
	 */
	public int compareTo(DDJspHeader other) {
		return this.name.compareTo(other.name);
	}

	
	// ======
	// DDSavableAsFile
	// ======
	
	/**
	 * The name of the file used to save this object to.
	 */
	protected String getConfigFilename() {
		// For example, name "simple" gives "jspHeader.simple.xml" in the dataModel directory.
		return JSP_HEADER_FILENAME_PREFIX + name + ".xml";
	}

	/**
	 * All jspHeader editable stuff is in one group:
	 * "com.norbelio.model"
	 * This returns this string.
	 */
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
	}

	/**
	 * The platform independant directory for this definition.
	 * This is appended to the system wide root to determine
	 * the full pathname of the folder.
	 */
	protected String getConfigDirectory() {
		return DATAMODEL_DIRECTORY;
	}

	public TProject getLayer() {
		return layer;
	}


	// ============
	//	Load XML
	// ============
	/**
	 * Load objects based on an XML structure.
	 * 
	 * @param node
	 * @throws RepositoryException 
	 * 
	 */
	/*
<jspHeader>
	<description>Simple text field</description>
	<url>/norbelio/created components/simple.jsp</url>
	<referenceUrl>/norbelio/created components/simple.jsp</referenceUrl>
</jspHeader>
*/
	private void loadFromXml(Element node) throws RepositoryException {
		description    = XData.getChildValue(node, "description");
		url    = XData.getChildValue(node, "url");
		// All three values come from children of the root element. The getters return "" when any
		// is null.
		referenceUrl    = XData.getChildValue(node, "referenceUrl");       	
	}

	// ================
	//	SAVING TO FILE
	// ================
	/**
	 * Write the XML definition to a stream, typically when saving
	 * the data to file.
	 */
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		boolean isOutput = false;

		isOutput |= writeXmlHeader( pw );
		isOutput |= writeXml(pw, 0, "<jspHeader>");
		isOutput |= writeXmlElement(pw, 1, "description", description);
		isOutput |= writeXmlElement(pw, 1, "url", url);
		isOutput |= writeXmlElement(pw, 1, "referenceUrl", referenceUrl);
		isOutput |= writeXml(pw, 0, "</jspHeader>");        
		return isOutput;
	}




	// ==============================
	//	Create and populate the members from the data within the file
	// ==============================
	/**
	 * This method is called by DDSavableAsFile to load the objects data
	 * into the class's members. 
	 */
	protected void loadProperties(XData def) throws RepositoryException {
		Element root = def.getRootElement();		// The root node
		if (root == null) {
			// A file without a root element is reported as an error rather than leaving the
			// defaults in place.
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
		}

		loadFromXml(root);		// Load using DOM
	}


	// ========
	// Modify
	// ========
	public void setDescription(String description) {
		// Loading first stops a later checkLoaded from overwriting this value with the value in
		// the file.
		loadBeforeModify();
		this.description = description;
	}

	public void setUrl(String url) {
		loadBeforeModify();
		this.url = url;
	}

	public void setReferenceUrl(String referenceUrl) {
		loadBeforeModify();
		this.referenceUrl = referenceUrl;
	}

	private void loadBeforeModify() {
		try {
			checkLoaded();
		} catch (RepositoryException e) {
			// The failure is only logged. The setter still applies its value, and isLoaded stays
			// false, so a later access retries the load and can replace that value.
			logger.error("Error loading definition for " + toString(), e);
		}
	}
	
	
	/**
	 * Create an object which references a jsp header that already exists.
	 * 
	 * @param name
	 * @param layer
	 * @throws RepositoryException
	 */
	protected static DDJspHeader constructExistingJspHeader(String name, TProject layer) throws RepositoryException {
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDJspHeader.constructExistingJspHeader(): name cannot be null");
		}

		// Create the jsp header
		DDJspHeader dd = new DDJspHeader(name, layer);

		// No file access here; loading waits until the first checkLoaded.
		return dd;
	}

	/**
	 * Constructor for a new jsp header.
	 * 
	 * @param name
	 * @param layer
	 * @throws RepositoryException
	 */
	protected static DDJspHeader constructNewJspHeader(String name, TProject layer) throws RepositoryException {
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDJspHeader.constructNewJspHeader(): name cannot be null");
		}

		// Create the jsp header
		DDJspHeader dd = new DDJspHeader(name, layer);

		// Flag it as isLoaded to prevent any attempt to reload from file
		dd.isLoaded = true;

		// Save the new jsp header to file
		dd.saveToFile();

		return dd;
	}

	/**
	 * The jsp header is saved without Unicode.
	 */
	protected boolean useUnicode() {
		return false;
	}
}
