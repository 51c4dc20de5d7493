package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This class represents a field type.
 */
public class DDFieldType extends DDSavableAsFile implements Comparable<DDFieldType> {
	static Logger logger = LoggerFactory.getLogger(DDFieldType.class); 
	
	// Various pseudo-constants
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";				// All field type editable stuff is in one group
	protected static final String DATAMODEL_DIRECTORY = "dataModel";				// The directory where the dataModel goes
	protected static final String FIELD_TYPE_FILENAME_PREFIX = "fieldType.";			// File prefix for fieldType filename
	
	/**
	 * Fixed at construction. It forms both the file name and the sort key.
	 */
	protected String name;						// The field type's name (required and NOT EDITABLE)
	
	protected String description = "";			// Brief but meaningful description
	protected String className = "";					// Optional field

	protected Vector<String> primitiveTypes = new Vector<String>(); 	// Strings for all the primitive types

	
	// The layer which this object belongs to
	private TProject layer;
	
	// Flag to indicate whether this data been loaded from file
	protected boolean isLoaded = false;

	
	
	// ======
	// Create Field Type Definition
	// ======
	
	/**
	 * Create an object which references a field type.
	 * This is an internal function because it can lead to two objects representing the same
	 * field type in memory.
	 * 
	 * @param name
	 * @param layer
	 */
	private DDFieldType(String name, TProject layer) {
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
        // The next getter reloads from file and replaces any values set since the last save.
        isLoaded = false;
    }


	/**
	 * Return the description for this field type, or "" if it cannot be loaded.
	 * @return
	 */
	public String getDescription() {
		// A load failure gives "" here, whereas getClassName passes the exception on.
		try {
			checkLoaded();
			if (description == null) {
				return "";
			}
			return description;
		} catch (EvnoriaException e) {
			return "";
		}
	}
	
	/**
	 * Return the className field.
	 * @return
	 * @throws EvnoriaException 
	 */
	public String getClassName() throws EvnoriaException {
		checkLoaded();
		if (className == null) {
			return "";
		}
		return className;
	}

	
	/**
	 * Return the field type's name
	 * @return
	 */
	public String getName() {
		return name;
	}

	

	
	/**
	 * Create a description of this field type
	 * 
	 * @return
	 */
	public String toString() {
		return "fieldType[" + name + "]";
	}

	/**
	 * Compare one field type with another, to implement sorting.
	 *  
	 * @param other
	 * @return
	 */
	public int compareTo(DDFieldType other) {
		return this.name.compareTo(other.name);
	}


	// ======
	// DDSavableAsFile
	// ======
	
	/**
	 * The name of the file used to save this object to.
	 */
	protected String getConfigFilename() {
		// For example, name "text" gives "fieldType.text.xml" in the dataModel directory.
		return FIELD_TYPE_FILENAME_PREFIX + name + ".xml";
	}

	/**
	 * The platform independant directory for this definition.
	 * This is appended to the system wide root to determine
	 * the full pathname of the folder.
	 */
	protected String getConfigDirectory() {
		return DATAMODEL_DIRECTORY;
	}
	
	/**
	 * All field type editable stuff is in one group:
	 * "com.norbelio.model"
	 * This returns this string.
	 */
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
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
	<className>fixedlength</className>
</jspHeader>
*/
	private void loadFromXml(Element node) throws RepositoryException {
		// Both values come from children of the root element. The getters return "" when either is
		// null.
		description    = XData.getChildValue(node, "description");
		className    = XData.getChildValue(node, "className");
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
		// The root element is written as jspHeader, matching the file format shown above. Loading
		// does not check the root name.
		isOutput |= writeXml(pw, 0, "<jspHeader>");
		isOutput |= writeXmlElement(pw, 1, "description", description);
		isOutput |= writeXmlElement(pw, 1, "className", className);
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
		// A file without a root element is reported as an error rather than leaving the defaults
		// in place.
		if (root == null) {
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
		}

		loadFromXml(root);		// Load using DOM
	}


	// ========
	// Modify
	// ========
	public void setDescription(String description) {
		// These setters do not load first. A later checkLoaded replaces a value set before the
		// first load with the file's value.
		this.description = description;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	
	/**
	 * Create an object which references a field type that already exists.
	 * 
	 * @param name
	 * @param layer
	 * @throws RepositoryException
	 */
	protected static DDFieldType constructExistingFieldType(String name, TProject layer) throws RepositoryException {
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDJspHeader.constructExistingFieldType(): name cannot be null");
		}
		
		// Create the field type
		DDFieldType dd = new DDFieldType(name, layer);
		
		// No file access here; loading waits until the first checkLoaded.
		return dd;
	}

	/**
	 * Constructor for a new field type.
	 * 
	 * @param name
	 * @param layer
	 * @throws RepositoryException
	 */
	protected static DDFieldType constructNewFieldType(String name, TProject layer) throws RepositoryException {
		if (name == null || name.equals("")) {
			throw new RepositoryException("DDJspHeader.constructNewFieldType(): name cannot be null");
		}
		
		// Create the field type
		DDFieldType dd = new DDFieldType(name, layer);

		// Flag it as isLoaded to prevent any attempt to reload from file
		dd.isLoaded = true;
		
		// Save the new field type to file
		dd.saveToFile();

		return dd;
	}
	
	
	/**
	 * The field type is saved without Unicode.
	 */
	protected boolean useUnicode() {
		return false;
	}
}
