/*
 * Holds one validator definition, kept as an XML file in the data-model directory. Its properties
 * come in one of two ways: straight from a constructor or an XML element, or lazily from its file
 * the first time a getter calls checkLoaded. The owning page (uim) and the name together give the
 * file name and the id. writeProperties and loadProperties are the write and read sides of the
 * file format, and both are overrides of the DDSavableAsFile hooks. flushCache forces a fresh
 * read.
 */
package norbelio.repository;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcException;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DDValidator extends DDSavableAsFile implements Comparable<DDValidator> {

	static Logger logger = LoggerFactory.getLogger(DDValidator.class);

	
	// Config file setup
	protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
	protected static final String DATAMODEL_DIRECTORY = "dataModel";
	public static final String VALIDATOR_FILENAME_PREFIX = "validator.";

	// Properties of a validator
	protected String uim;		// The page to which it is attached, or null for a global validator.
	protected String name;
	/**
	 * The property_* fields hold the text of the matching child elements of the file's root
	 * element, and they are valid only once checkLoaded has run.
	 */
	protected String property_type;
	protected String property_useUrl;
	protected String property_javascript;
	protected String property_locator;
	protected String property_description;
	
	
	/**
	 * getLayer returns this field, and only the (uim, name, layer) constructor sets it.
	 */
	private TProject layer;
	
	protected boolean isLoaded = false;	// If false, the props need to be lazy-loaded from the file system.




	// ------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------
	protected DDValidator(String uim, String name, TProject layer) {
		// Only the identity is set here. isLoaded stays false, so the first property getter reads
		// the validator's file.
		this.uim = uim;
		this.name = name;
		this.layer = layer;
	}

	protected DDValidator(Element node) throws RepositoryException {
		// The properties are filled from an element that is already parsed, so the file is never
		// read for this instance.
		this.loadFromXml(node);
		isLoaded = true;	// This data is already loaded.
	}


    public DDValidator(String pageName, String name, String type, String useUrl, String javascript,
			String locator, String description) throws RepositoryException, XpcException {
		// Every property is supplied, so checkLoaded does not go to the file unless flushCache
		// clears the flag.
		this.uim = pageName;
		this.name = name;
		this.property_type = type;
		this.property_useUrl = useUrl;
		this.property_javascript = javascript;
		this.property_locator = locator;
		this.property_description = description;
		this.isLoaded = true;
	}

    
	// --------------------------------------------------------------------
	//  Public getters for properties
	// --------------------------------------------------------------------
    public String getUim() {
		return uim;
	}

	public String getName() {
		return name;
	}

    public String getType() throws RepositoryException {
        // Each property getter calls checkLoaded first, so a lazily built validator reads its file
        // on first use.
        checkLoaded();
        return property_type;
    }

    public String getUseUrl() throws RepositoryException {
        checkLoaded();
        return property_useUrl;
    }

    public String getJavascript() throws RepositoryException {
        checkLoaded();
        return property_javascript;
    }

    public String getLocator() throws RepositoryException {
        checkLoaded();
        return property_locator;
    }

	public String getDescription() throws RepositoryException {
		checkLoaded();
		return property_description;
	}
	
	
	// --------------------------------------------------------------------
	//  Overridden methods
	// --------------------------------------------------------------------
	@Override
	public int compareTo(DDValidator other) {
		// Only names are compared, so validators on different pages with the same name count as
		// equal.
		return name.compareTo(other.name);
	}


	// --------------------------------------------------------------------
	//  Protected / private methods
	// --------------------------------------------------------------------
	
	/**
	 *  Check to see if the properties have been loaded.
	 * 
	 * @throws RepositoryException
	 */
	protected void checkLoaded() throws RepositoryException {
		// Once the properties are loaded this returns at once, with no locking.
		if(this.isLoaded)
			return;

		/*
		 * Need to lazy-load the properties.
		 */
		synchronized(this) {

			// The flag is tested again inside the lock because another thread may have finished
			// loading between the first test and taking the monitor. Without this second test the
			// file would be read twice.
			if(this.isLoaded) {
				// Someone beat us to it
				return;
			}

			// isLoaded is set only after the load returns. If it throws, the flag stays false and
			// the next getter tries again.
			loadPropertiesFromFile();
			isLoaded = true;
			return;
		}
	}
    
    
    private void loadFromXml(Element node) throws RepositoryException {
    	
        // These five element names must match the ones writeProperties writes, or the values will
        // not survive a save and reload.
        this.property_type = XData.getChildValue(node, "type");
        this.property_useUrl = XData.getChildValue(node, "useUrl");
        this.property_javascript = XData.getChildValue(node, "javascript");
        this.property_locator = XData.getChildValue(node, "locator");
        this.property_description = XData.getChildValue(node, "description");
    }

	public void flushCache() throws XpcException {
		// With the flag cleared, the next getter reloads from the file and replaces any in-memory
		// values that were not saved.
		isLoaded = false;
	}



	// --------------------------------------------------------------------
	//  Implementations of DDSavableAsFile methods
	// --------------------------------------------------------------------

	@Override
	protected String getConfigFilename() {
	    
	    // If there is no file id, use the no-owner version.
	    if(uim == null || uim.equals("")) {
	        // For example, name checkDate with no page gives validator.checkDate.xml, and with uim
	        // orders it gives validator.orders.checkDate.xml.
	        return VALIDATOR_FILENAME_PREFIX+name+".xml";
	    }
	    
	    // This validator belongs to a UI module.
		return VALIDATOR_FILENAME_PREFIX+uim+"."+name+".xml";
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
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
	    boolean isOutput = false;

	    // The |= operator does not short-circuit, so every element is written. The result is true
	    // if any single write call reported output.
	    isOutput |= writeXmlHeader(pw);

	    isOutput |= writeXml(pw, 0, "<validator>");
	    isOutput |= writeXmlElement(pw, 1, "type", property_type);
	    isOutput |= writeXmlElement(pw, 1, "useUrl", property_useUrl);
	    isOutput |= writeXmlElement(pw, 1, "javascript", property_javascript);
	    isOutput |= writeXmlElement(pw, 1, "locator", property_locator);
	    isOutput |= writeXmlElement(pw, 1, "description", property_description);
	    isOutput |= writeXml(pw, 0, "</validator>");
	    return isOutput;
	}
	
	@Override
	protected void loadProperties(XData def) throws RepositoryException {
		Element root = def.getRootElement();
		// With no root element the load stops with a RepositoryException, and isLoaded stays
		// false.
		if(root == null) {
			throw new RepositoryException("Error loading definition for "+
					toString()+": perhaps wrong Unicode?");
		}
		this.loadFromXml(root);
	}
	
	
	
	
	
	
	

    public String getId() {
	    if(uim == null || uim.equals("")) {
	        return name;
	    }
	    // For example, uim orders and name checkDate give orders.checkDate, matching the middle
	    // part of the file name.
	    return ""+this.uim+"."+this.name;
	}
	
	@Override
	public String toString() {
		return "validator["+this.name+"]";
	}
	
	@Override
	protected boolean useUnicode() {
		return true;
	}

	@Override
	protected TProject getLayer() throws RepositoryException {
		return layer;
	}
}
