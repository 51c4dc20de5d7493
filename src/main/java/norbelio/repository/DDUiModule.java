/*
 * Holds one UI module's settings (labels, image, mode, disposal, credentials) and its panels, and
 * reads and writes them as XML. A module built from a class name loads lazily: each property
 * getter first calls checkLoaded, which runs the inherited loadPropertiesFromFile once.
 * loadProperties turns a definition into fields through loadFromXml and into DDPage or
 * DDSectionMode objects. Setters raise a dirty flag only when a value really changes, and
 * saveToFileIfChanged writes through writeProperties only while that flag is set. addPage and
 * addSectionMode make new panels under a unique name.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Modules sort by className, and className also names the file that stores the module (see
 * getConfigFilename).
 */
public class DDUiModule extends DDSavableAsFile implements Comparable<DDUiModule> {
	
	/**
	 * Each constant's code is the text stored in the moduleType element; loadFromXml finds the
	 * constant by matching this code exactly, and writeProperties writes it back.
	 */
	public enum UiModuleMode {
		MENU_OPTION("menuOption"),
		WEBCALL("webcall"),
		ONESHOT_WEBCALL("oneShot");
		
		private String code;
		UiModuleMode(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
	}
	
	/**
	 * The codes are matched case-sensitively against the disposalMode element, so "automatic"
	 * still loads as the deprecated AUTOMATIC constant.
	 */
	public enum DisposalMode {
		ON_EXIT("onExit"),
		MANUAL("manual"),
		@Deprecated AUTOMATIC("automatic");
		
		private String code;
		DisposalMode(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
	}
	
	/**
	 * Codes are matched the same way as the other enums, against the credentialsMode element.
	 */
	public enum CredentialsMode {
		LOGIN("login"),
		@Deprecated NONE("none"),
		TEMPORARY("temporary");
		
		private String code;
		CredentialsMode(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
	}
	
    private static Logger logger = LoggerFactory.getLogger(DDUiModule.class);
    
    /**
     * getConfigGroup and getConfigDirectory return these two constants to the parent class, which
     * uses them to place the file.
     */
    protected static final String CONFIG_FILEGROUP = "com.norbelio.model";
    protected static final String CONFIG_DIRECTORY = "dataModel";

    /**
     * The file name is this prefix plus the class name plus ".xml"; for className "Contracts" that
     * gives "uim.Contracts.xml".
     */
    public static final String UIM_FILENAME_PREFIX = "uim.";
    /**
     * Evaluates to "backup.uim.".
     */
    public static final String UIM_BACKUP_PREFIX = "backup." + UIM_FILENAME_PREFIX;

    protected String className;

    // Configurable properties
    protected String property_label;
    protected String property_labelAltLang;
    protected String property_shortLabel;
    protected String property_shortLabelAltLang;
    protected String property_imageFile;    
    /**
     * These defaults stay in place when loadFromXml finds a disposalMode or credentialsMode code
     * that matches no constant.
     */
    private UiModuleMode property_moduleMode = UiModuleMode.MENU_OPTION;
    private boolean property_allowGetOperation = false;
    private DisposalMode property_disposalMode = DisposalMode.MANUAL;
    private CredentialsMode property_credentialsMode = CredentialsMode.LOGIN; 
    private String property_temporaryUsertype = "";
    private String property_temporaryUsername = "";
    private String property_temporaryPassword = "";
    private TProject layer;
    
    /**
     * Shared list of this module's panels; getPanels and panels() return this same Vector, not a
     * copy.
     */
    protected Vector<DDPanel> panels = new Vector<DDPanel>();

    
    /**
     * Constructor, for a UI Module whose properties are loaded from its file when first needed.
     */
    public DDUiModule(String className, TProject layer) {
    	this.className = className;
    	this.layer = layer;
    }
    
    /**
     * Constructor, to create a UI Module from an XML definition.
     */
    public DDUiModule(Element node, TProject layer) throws RepositoryException {
    	// Fields are filled from the element before the layer is set, and isLoaded is then marked
    	// true so checkLoaded never replaces these values from a file.
    	loadFromXml(node);
    	this.layer = layer;
		isLoaded = true;
    }
    
    protected boolean isLoaded = false;
    /**
     * Double-checked: the first test skips the lock once loading is done, and the second, inside
     * the lock, stops two threads that both saw false from loading twice. isLoaded turns true only
     * after loadPropertiesFromFile returns, so a load that throws leaves it false and the next
     * getter tries again.
     */
    protected void checkLoaded() throws RepositoryException {
    	if (isLoaded) {
    		return;
    	}
    	
    	synchronized (this) {
    		if (isLoaded) {
    			return;
    		}

    		// Ensure this module has been loaded from its file.
    		loadPropertiesFromFile();
    		isLoaded = true;
    	}
    }
    
    /**
     * Only the flag is reset; the fields keep their current values until the next getter triggers
     * a reload.
     */
    public void flushCache() throws XpcException {
    	isLoaded = false;
    }
    

		// <shortLabel>Cont Mgnt</shortLabel>
    
    public void setShortLabel(String value) {
    	// A null value is ignored, and dirty is raised only when the text differs, so setting the
    	// same label again does not force a save.
    	if (value == null) {
    		return;
    	}
    	if (!value.equals(property_shortLabel)) {
    		dirty = true;
    		property_shortLabel = value;
    	}
    }

    public void setShortLabelAltLang(String value) {
    	if (value == null) {
    		return;
    	}
    	if (!value.equals(property_shortLabelAltLang)) {
    		dirty = true;
    		property_shortLabelAltLang = value;
    	}
    }

		// <imageFile>data/basic.png</imageFile>
    
    public void setImageFile(String value) {
    	if (value == null) {
    		return;
    	}
    	if (!value.equals(property_imageFile)) {
    		dirty = true;
    		property_imageFile = value;
    	}
    }

		// <moduleType>menuOption</moduleType>
    
    public void setModuleMode(UiModuleMode value) {
    	if (value == null) {
    		return;
    	}
    	// Enum constants are compared by identity, which is enough because each code has exactly
    	// one constant.
    	if (property_moduleMode != value) {
    		dirty = true;
    		property_moduleMode = value;
    	}
    }
    
		// <allowGetOperation>true</allowGetOperation>
    
    public void setAllowGetOperation(boolean value) {
    	if (property_allowGetOperation != value) {
    		dirty = true;
    		property_allowGetOperation = value;
    	}
    }

		// <disposalMode>manual</disposalMode>
    
    public void setDisposalMode(DisposalMode value) {
    	if (value == null) {
    		return;
    	}
    	if (property_disposalMode != value) {
    		dirty = true;
    		property_disposalMode = value;
    	}
    }

		// <credentialsMode>login</credentialsMode>
    
    public void setCredentialsMode(CredentialsMode value) {
    	if (value == null) {
    		return;
    	}
    	if (property_credentialsMode != value) {
    		dirty = true;
    		property_credentialsMode = value;
    	}
    }

		// <temporaryUsertype>admin</temporaryUsertype>
    
    public void setTemporaryUsertype(String value) {
    	if (value == null) {
    		return;
    	}
    	// The comparison is made on the stored value, so these three temporary-credential setters
    	// require the field to be non-null at call time.
    	if (!property_temporaryUsertype.equals(value)) {
    		dirty = true;
    		property_temporaryUsertype = value;
    	}
    }

		// <temporaryUsername>mickeymouse</temporaryUsername>
    
    public void setTemporaryUsername(String value) {
    	if (value == null) {
    		return;
    	}
    	if (!property_temporaryUsername.equals(value)) {
    		dirty = true;
    		property_temporaryUsername = value;
    	}
    }
    
		// <temporaryPassword>secret</temporaryPassword>
    
    public void setTemporaryPassword(String value) {
    	if (value == null) {
    		return;
    	}
    	if (!property_temporaryPassword.equals(value)) {
    		dirty = true;
    		property_temporaryPassword = value;
    	}
    }
    
    
		// <label>Contract Management</label>
    
    public void setLabel(String value) {
    	if (value == null) {
    		return;
    	}
    	if (!value.equals(property_label)) {
    		dirty = true;
    		property_label = value;
    	}
    }
    
		// <labelAltLang>МЕНЕДЖМЕНТ Контракта</labelAltLang>
    
    public void setLabelAltLang(String value) {
    	if (value == null) {
    		return;
    	}
    	if (!value.equals(property_labelAltLang)) {
    		dirty = true;
    		property_labelAltLang = value;
    	}
    }

    
    
    /**
     * Raised by the setters and setDirty, and cleared only by saveToFileIfChanged after a
     * successful save.
     */
    private boolean dirty = false;
	private void loadFromXml(Element node) throws RepositoryException {
    	property_label = stringFromXml(node, "label");
    	property_labelAltLang = stringFromXml(node, "labelAltLang");
    	property_shortLabel = stringFromXml(node, "shortLabel");
    	property_shortLabelAltLang = stringFromXml(node, "shortLabelAltLang");
    	property_imageFile = stringFromXml(node, "imageFile");

    	// An empty or missing moduleType means MENU_OPTION; a non-empty code that matches no
    	// constant keeps whatever mode was already set. For example, "oneShot" gives
    	// ONESHOT_WEBCALL.
    	String tmp = stringFromXml(node, "moduleType");
    	if (tmp != null && !tmp.equals("")) {
	    	for (UiModuleMode c : UiModuleMode.values()) {
				if (c.getCode().equals(tmp)) {
			    	property_moduleMode = c;
			    	break;
				} 
			}
    	} else {
    		property_moduleMode = UiModuleMode.MENU_OPTION;
    	}
    	
    	property_allowGetOperation = booleanFromXml(node, "allowGetOperation");

    	// There is no empty-value branch here: a missing or unknown code leaves the current
    	// disposal mode, MANUAL on a fresh object.
    	tmp = stringFromXml(node, "disposalMode");
    	for (DisposalMode d : DisposalMode.values()) {
			if (d.getCode().equals(tmp)) {
		    	property_disposalMode = d;
		    	break;
			} 
		}
    	
    	tmp = stringFromXml(node, "credentialsMode");
    	for (CredentialsMode c : CredentialsMode.values()) {
			if (c.getCode().equals(tmp)) {
		    	property_credentialsMode = c;
		    	break;
			} 
		}
    	
    	// These assignments replace the "" defaults with whatever stringFromXml returns for each
    	// element.
    	property_temporaryUsertype = stringFromXml(node, "temporaryUsertype");
    	property_temporaryUsername = stringFromXml(node, "temporaryUsername");
    	property_temporaryPassword = stringFromXml(node, "temporaryPassword");
    }
    
	public void saveToFileIfChanged() throws EvnoriaException, IOException {
		// dirty is cleared only after saveToFile returns, so an exception leaves it set and a
		// later call will try the write again.
		if (dirty) {
			saveToFile();
			dirty = false;
		}
	}
	
    public String toString() {
    	return "uiModule[" + className + "]";
    }

	/**
	 * Compare two UI Modules
	 */
    public int compareTo(DDUiModule otherMo) {
    	// The comparison is case-sensitive, unlike an upper-cased compare, so "abc" sorts after
    	// "Xyz".
    	int rv = className.compareTo(otherMo.className);
    	return(rv);
    }

	public void setDirty() {
		dirty = true;
	}
	
	/**
	 * Return the Java class name for this UI Module. This
	 * can also be used as the UI Module key.
	 * 
	 * @return The Java class name of this UI Module.
	 * @throws RepositoryException
	 */
	public String getClassName() throws RepositoryException {
		return className;
	}
	
	/**
	 * Like the other label getters, this one loads on demand and turns a null field into "" so
	 * callers can test with equals("").
	 */
	public String getImageFile() throws EvnoriaException {
		checkLoaded();
		if (property_imageFile == null) {
			return "";
		}
		return property_imageFile;	
	}
	
	/**
	 * @return The mode of this UI Module
	 * @throws RepositoryException
	 */
	public UiModuleMode getModuleMode() throws RepositoryException {
		checkLoaded();
		return property_moduleMode;
	}
	
	public CredentialsMode getCredentialsMode() throws RepositoryException {
		checkLoaded();
		return property_credentialsMode;
	}
	
	public DisposalMode getDisposalMode() throws RepositoryException {
		checkLoaded();
		return property_disposalMode;
	}
	
	public boolean getAllowGetOperation() throws RepositoryException {
		checkLoaded();
		return property_allowGetOperation;
	}
	
	public String getTemporaryPassword() throws RepositoryException {
		checkLoaded();
		return property_temporaryPassword;
	}
	
	public String getTemporaryUsertype() throws RepositoryException {
		checkLoaded();
		return property_temporaryUsertype;
	}
	
	public String getTemporaryUsername() throws RepositoryException {
		checkLoaded();
		return property_temporaryUsername;
	}
	
	/**
	 * This is the standard label
	 * 
	 * @return
	 * @throws EvnoriaException
	 */
	public String getLabel() throws EvnoriaException {
		checkLoaded();
		if (property_label == null) {
			return "";
		}
		return property_label;
	}
	
	/**
	 * This is the preferred label for the specified language.
	 * If not set, it goes to the default language.
	 * 
	 * @param lang
	 * @return
	 */
	public String getLabel(AltLang lang) {
		// The requested language's label comes first, and the other is used when it is empty.
		// Example: alternate language on, labelAltLang empty, label "Contract Management", so the
		// result is "Contract Management". A load failure raised as EvnoriaException returns the
		// class name instead.
		try {
			if (lang.useAlternateLanguage()) {
				String label = getLabelAltLang();
				if (label.equals("")) {
					label = getLabel();
				}
				return label;
		
			} else {
				String label = getLabel();
				if (label.equals("")) {
					label = getLabelAltLang();
				}
				return label;
			}
		} catch (EvnoriaException e) {
			return className;
		}
	}
	
	public String getLabelAltLang() throws EvnoriaException {
		checkLoaded();
		if (property_labelAltLang == null) {
			return "";
		}
		return property_labelAltLang;
	}
    			

	/**
	 * The first panel with a matching name decides the result: if it is not a DDPage, null is
	 * returned without looking further.
	 */
	public DDPage findPage(String name) throws RepositoryException {
		for (DDPanel panel : getPanels()) {
			if (panel.getName().equals(name)) {
				if (panel instanceof DDPage) {
					return (DDPage) panel;
				}
				return null;
			}
		}
		return null;
	}
    
	/**
	 * Unlike the label getters, neither finder calls checkLoaded; they search whatever is in
	 * panels right now.
	 */
	public DDPanel findPanel(String name) throws RepositoryException {
		for (DDPanel panel : panels) {
			if (panel.getName().equals(name)) {
				return panel;
			}
		}
		return null;
	}
	
	public Iterable<DDPanel> getPanels() {
		return panels;
	}
	
	/**
	 * Copies the panels into a new Vector and sorts it by DDPanel's natural order, leaving panels
	 * itself in insertion order.
	 */
	public Iterable<DDPanel> getPanelsInAlphabeticOrder() {
		Vector<DDPanel> newList = new Vector<DDPanel>();
		for (DDPanel panel : getPanels()) {
			newList.add(panel);
		}
		Collections.sort(newList);
		return newList;
	}

	public int numPanels() {
		return panels.size();
	}

	public Iterable<DDPanel> panels() {
		return panels;
	}
	
	/**
	 * This is a short label for the service, suitable for
	 * displaying on buttons.
	 * 
	 * @return
	 * @throws EvnoriaException
	 */
	public String getShortLabel() throws EvnoriaException {
		checkLoaded();
		if (property_shortLabel == null) {
			return "";
		}
		return property_shortLabel;
	}

	/**
	 * This adds a new page to the UI Module. If a panel
	 * with this name already exists, a number is appended
	 * to the name to make it unique.
	 * 
	 * @param panelName
	 * @return
	 * @throws RepositoryException
	 */
	public DDPage addPage(String panelName) throws RepositoryException {
    	// A null name falls back to "page". Attempt i=0 tries the name as given, and later
    	// attempts append i; if "page" and "page1" exist, the result is "page2". The loop ends
    	// only by returning or throwing.
    	if (panelName == null) {
    		panelName = "page";
    	}
    	
    	// Find a unique name
    	for (int i = 0; ; i++) {
    		String newName = panelName;
    		if (i > 0) {
    			newName += "" + i;
    		}
    		
    		// See if this panel name already exists
    		boolean found = false;
    		for (DDPanel panel : getPanels()) {
    			if (panel.getName().equals(newName)) {
    				found = true;
    				break;
    			}
    		}
    		
    		// See if that name was unique, or try again.
        	if (!found) {
        		try {
        			StringBuffer xml = new StringBuffer();
        			xml.append("<panel>\n");
        			// The name passes through XData.xmlFmt so that characters special to XML do
        			// not break the generated definition.
        			xml.append("  <name>" + XData.xmlFmt(newName) + "</name>\n");
        			xml.append("  <panelType>" + DDPanelType_page.class.getName() + "</panelType>\n");
        			xml.append("</panel>\n");
        			XData def = new XData(xml);
        			XNodes nodes = def.getNodes("/panel");
        			// The cursor must be moved onto the single /panel node before the DDPage
        			// constructor reads from it.
        			nodes.next();
        			DDPage page = new DDPage(this, nodes);
        			return page;
        		} catch (XDataException e) {
        			throw new RepositoryException("Internal error: " + e.toString());
        		}
        	}
    	}
	}
	
	public String getShortLabel(AltLang altLang) {
		try {
			if (altLang.useAlternateLanguage()) {
				String label = getShortLabelAltLang();
				if (label.equals("")) {
					label = getShortLabel();
				}
				return label;
		
			} else {
				String label = getShortLabel();
				if (label.equals("")) {
					label = getShortLabelAltLang();
				}
				return label;
			}
		} catch (EvnoriaException e) {
			return className;
		}
	}
	
	public String getShortLabelAltLang() throws EvnoriaException {
		checkLoaded();
		if (property_shortLabelAltLang == null) {
			return "";
		}
		return property_shortLabelAltLang;
	}


	
	
	/**
	 * Built from className, so two modules with the same class name map to the same file.
	 */
	@Override
	protected String getConfigFilename() {
		return UIM_FILENAME_PREFIX + className + ".xml";
	}

	@Override
	protected String getConfigDirectory() {
		return CONFIG_DIRECTORY;
	}

	@Override
	protected String getConfigGroup() {
		return CONFIG_FILEGROUP;
	}
	
	@Override
	public TProject getLayer() {
		return layer;
	}
	
	/**
	 * This method writes the UI Module definition as XML
	 * 
	 * @param pw
	 * @throws RepositoryException
	 */
	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException {
		// Each write's result is ORed in, so the method returns true if any part produced output.
		// Element names match those read by loadFromXml. Panels are written in alphabetic order,
		// so the file order does not depend on load order.
		boolean isOutput = false;
		
		isOutput |= writeXmlHeader(pw);
		isOutput |= writeXml(pw, 0, "<uim>");
		isOutput |= writeXmlElement(pw, 1, "label", property_label);
		isOutput |= writeXmlElement(pw, 1, "labelAltLang", property_labelAltLang);
		isOutput |= writeXmlElement(pw, 1, "shortLabel", property_shortLabel);
		isOutput |= writeXmlElement(pw, 1, "shortLabelAltLang", property_shortLabelAltLang);
		isOutput |= writeXmlElement(pw, 1, "imageFile", property_imageFile);
		// getCode is safe to call here because the enum fields start non-null and their setters
		// ignore null.
		isOutput |= writeXmlElement(pw, 1, "moduleType", property_moduleMode.getCode());
		isOutput |= writeXmlElement(pw, 1, "allowGetOperation", property_allowGetOperation);
		isOutput |= writeXmlElement(pw, 1, "disposalMode", property_disposalMode.getCode());
		isOutput |= writeXmlElement(pw, 1, "credentialsMode", property_credentialsMode.getCode());
		isOutput |= writeXmlElement(pw, 1, "temporaryUsertype", property_temporaryUsertype);
		isOutput |= writeXmlElement(pw, 1, "temporaryUsername", property_temporaryUsername);
		isOutput |= writeXmlElement(pw, 1, "temporaryPassword", property_temporaryPassword);
    	for (DDPanel panel : getPanelsInAlphabeticOrder()) {
    		isOutput |= panel.writeXml(pw);
    	}
		isOutput |= writeXml(pw, 0, "</uim>");		
		return isOutput;
	}

	
	@Override
	protected void loadProperties(XData def) throws RepositoryException {
		try {
			XNodes nd;
			
			// Get all the fields
			def.getDocument();
			Element  root = def.getRootElement();
			// A definition without a root element is reported as an error rather than read as an
			// empty module.
			if (root == null) {
				throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
			}
			
			// Load the properties
			loadFromXml(root);
			
			
			// Load the pages
	    	nd = def.getNodes("/*/page");
	    	nd.first();
	        while (nd.next()) {
	        	try {
	        		new DDPage(this, nd);
	        	} catch (RepositoryException e) {
	        	}
	        }
	        
	        // Load the other panels
	        // Get the nodes for the new <panel> definition format
	    	nd = def.getNodes("./panel");
	    	nd.first();
	        while (nd.next()) {
	        	
	        	try {
	        		// Get the type of the panel
					Element node = (Element) nd.getCurrentNode();
	           		String panelType = DDSavableAsFile.stringFromXml(node, "panelType");
	        
	           		// Create the panel instance
	           		if (panelType.equals(DDPanelType_page.class.getName())) {
	           			new DDPage(this, nd);
	           		} else {
	        			createPanel(this, nd);
	        		}
	        	} catch (RepositoryException e) {
		        	// ignore it
	        	}

	        }
	        
	        // Get the nodes for the old <sectionMode> definition format
	    	nd = def.getNodes("./sectionMode");
	    	nd.first();
	        while (nd.next()) {
				try {
	        		createPanel(this, nd);
	        	} catch (RepositoryException e) {
		        	// ignore it
	        	}
	        }
	        
		} catch (EvnoriaException x) {
			// The error is logged and the method returns normally, so fields and panels already
			// loaded before the failure stay in place.
			logger.error("Corrupt entity definition file for " + this.toString() + ": " + x.toString());
			return;
		}
		
	}
	
	/**
	 * Checks that the cursor is on an element; an XDataException while reading it is treated the
	 * same as a missing node and reported as a RepositoryException. Every panel that reaches this
	 * point becomes a DDSectionMode.
	 */
	void createPanel(DDUiModule module, XNodes nd) throws RepositoryException {
		Element node = null;
		try {
			node = (Element) nd.getCurrentNode();
		} catch (XDataException x) {
		}
		if (node == null) {
			throw new RepositoryException("Error loading definition for " + toString() + ": perhaps wrong Unicode?");
		}

		// Panels other than pages are created as section modes
		new DDSectionMode(this, nd);
	}
	

	   @Override
	  protected boolean useUnicode() {
		   	return true;
	   }

	   /**
	    * This adds a new sectionMode. If a panel with this name already
	    * exists, a number is appended to the name to make it unique.
	    * 
	    * The new sectionMode is initially empty, and has a panelType
	    * of DDSectionType_customJsp
	    * 
	    * @param panelName
	    * @return
	    * @throws EvnoriaException
	    */
	   public DDSectionMode addSectionMode(String panelName) throws EvnoriaException {
	    	// Works like addPage, with base name "panel" and panel type DDSectionType_customJsp,
	    	// so "panel", "panel1" and so on are tried in order. The generated XML has no line
	    	// breaks, unlike addPage's.
	    	if (panelName == null) {
	    		panelName = "panel";
	    	}
	    	
	    	// Find a unique name
	    	for (int i = 0; ; i++) {
	    		String newName = panelName;
	    		if (i > 0) {
	    			newName += "" + i;
	    		}
	    		
	    		// See if this panel name already exists
	    		boolean found = false;
	    		for (DDPanel panel : getPanels()) {
	    			if (panel.getName().equals(newName)) {
	    				found = true;
	    				break;
	    			}
	    		}
	    		
	    		// See if that name was unique, or try again.
	        	if (!found) {
	        		try {
	        			StringBuffer xml = new StringBuffer();
	        			xml.append("<panel>");
	        			xml.append("  <name>" + XData.xmlFmt(newName) + "</name>");
	        			xml.append("  <panelType>" + DDSectionType_customJsp.class.getName() + "</panelType>");
	        			xml.append("</panel>");
	        			XData def = new XData(xml);
	        			XNodes nodes = def.getNodes("/panel");
	        			// As in addPage, the cursor must be positioned on the /panel node before
	        			// the constructor reads it.
	        			nodes.next();
	        			DDSectionMode page = new DDSectionMode(this, nodes);
	        			return page;
	        		} catch (XDataException e) {
	        			throw new RepositoryException("Internal error: " + e.toString());
	        		}
	        	}
	    	}
		}
}
