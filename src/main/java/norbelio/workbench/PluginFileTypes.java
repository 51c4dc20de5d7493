package norbelio.workbench;

import com.evnoria.sql.SelectPluggin;
import com.evnoria.sql.UpdatePluggin;
import com.evnoria.ui.UiModule;
import com.evnoria.xpc.XpcMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.TabPluggin;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfEnabled;

/** 
 ***************************************************************************************
 *	Classifies the files found in a plugin archive, based on their paths.
 ***************************************************************************************
 */
public class PluginFileTypes {
	public static String ECLIPSE_BUILD_DIR = "build/classes/";
	static Logger logger = LoggerFactory.getLogger(PluginFileTypes.class);
	
	// File type categories
	private static final int FILE_TYPE_UNKNOWN		= 0;
	private static final int FILE_TYPE_IGNORE		= 1000;
	private static final int FILE_TYPE_README		= 2000;
	private static final int FILE_TYPE_CLASS		= 3000;
	private static final int FILE_TYPE_CONFIG		= 4000;
	private static final int FILE_TYPE_WEB			= 5000;
	
	/**
	 * Added on top of type + index, so it must stay larger than any possible base + index (the
	 * largest base is 5000 and the index is below 1000).
	 */
	private static final int WRONG_DIRECTORY		= 100000;			// The file type applies, but it's in the wrong directory
	
	/**
	 * Bit flags. An entry may belong to both, and callers test them with a bitwise AND.
	 */
	public static final int PLUGIN					= 0x01;
	public static final int CUSTOM					= 0x02;
	
	// The list of legal file types
	private Vector<FileType> fileTypes = new Vector<FileType>();
	
	// Class for each entry in the table of file types
	class FileType {
		Pattern pattern;
		String mandatoryDirectory;
		String description;
		int type;
		int category;
		
		FileType(int category, int type, String pattern, String mandatoryDirectory, String description) {
			this.category = category;
			this.type = type;
			this.pattern = (pattern != null)? Pattern.compile(pattern): null;
			this.mandatoryDirectory = mandatoryDirectory;
			this.description = description;
		}
		
		public String toString() {
			return pattern.pattern();
		}
	}
	
	
	/**
	 * Add an entry to the table of file types.
	 */
	private void def(int category, int type, String pattern, String mandatoryDirectory, String description)
	{
		FileType ft = new FileType(category, type, pattern, mandatoryDirectory, description);
		fileTypes.add(ft);
	}
	
	/**
	 * Set up the table of file types. The first matching entry wins.
	 */
	public PluginFileTypes() {
		
		// Default type when there is no match
		def(CUSTOM|PLUGIN, FILE_TYPE_UNKNOWN, null, null, "Unknown");								// 0
		// Order matters because the first match wins. This Eclipse output entry has to come before
		// the general .class rule, or those classes would be reported as outside itasm/custom/.
		def(PLUGIN, FILE_TYPE_CLASS, "build/classes/itasm/custom/.*/.*\\.class", null, "Java class");			// Eclipse compile
		def(PLUGIN, FILE_TYPE_CLASS, ".*/.*\\.class", "itasm/custom/", "Java class");											// Java class
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/config.xml", "config/conf-local", "FSA config file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/itasm.db.config", "config/conf-local", "PHINZA config file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/datamart.db.config", "config/conf-local", "Datamart config file");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./parc-files", null, "List of Files");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./export-files", null, "List of Files");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./users", null, "Email addresses");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/plugins/.*", null, "PARC");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/transform-batch/.*", null, "Transform data file");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/linkCheck/.*", null, "Link check report");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/transform-run/.*", null, "Transform run files");
		def(PLUGIN, FILE_TYPE_IGNORE, "testData/.*", null, "Test data");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/xpc-log/.*", null, "Log of call from clxpc");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/temporary-files/.*", null, "Temporary file");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/footprint-system-run/.*", null, "Log of footprint system call");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*\\.xpc", "config/conf-xpc/", "XPC definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*\\.dataset", "config/conf-exportDb/", "ExportDB dataset definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/mail.conf", "config/conf-local/", "Mail interface config");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/sms.conf", "config/conf-local/", "SMS interface config");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/bluetooth.conf", "config/conf/", "Bluetooth interface config");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/jms.conf", "config/conf/", "JMS interface configuration");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/quartz.conf", "config/conf/", "Quartz scheduler config");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/conf/.*\\.conf", null, "Configuration file");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.conectionType", "config/conf-cableManagement/", "Cable connection type");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.reports", "config/conf-reports/", "Report definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/ds.conf", "config/conf-ds/", "Discovery Services config");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.ui", "config/conf-ui/", "JSP redirection definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.action", "config/conf-workflow/", "Footprint plugin definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.autoConfig", "config/conf-workflow/", "Footprint plugin definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.control", "config/conf-workflow/", "Footprint plugin definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.enabler", "config/conf-workflow/", "Footprint plugin definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.layout", "config/conf-workflow/", "Footprint plugin definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.monitor", "config/conf-workflow/", "Footprint plugin definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.workflow", "config/conf-workflow/", "Footprint definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.email", "config/email-templates/", "Email template");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/email-templates/.*\\.htm", "config/email-templates/", "Email template");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/email-templates/.*\\.html", "config/email-templates/", "Email template");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*/.*\\.xsl", "config/xsl/", "XML Style Sheet");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/strings/.*\\.res", null, "Translations");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/documents/.*", null, "Document");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/temporary-files/.*\\.dtd", null, "XML format definition");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*\\.transform", "config/transform/", "Transform definition");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/conf-cableManagement/.*\\.conf", null, "Cable configuration file");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/footprint-system-commands/.*\\.sh", null, "Footprint system exit");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/dtd/.*\\.dtd", null, "XML document type definition");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/am/.*\\.jpg", null, "Image file");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/am/.*\\.png", null, "Image file");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/am/.*\\.gif", null, "Image file");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/asset-pics/.*\\.jpg", null, "Asset image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/asset-pics/.*\\.png", null, "Asset image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/asset-pics/.*\\.gif", null, "Asset image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/employee-pics/.*\\.jpg", null, "Employee image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/employee-pics/.*\\.png", null, "Employee image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/employee-pics/.*\\.gif", null, "Employee image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/itemtype-pics/.*\\.jpg", null, "Item type image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/itemtype-pics/.*\\.png", null, "Item type image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/itemtype-pics/.*\\.gif", null, "Item type image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.jpg", null, "Location image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.png", null, "Location image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.gif", null, "Location image");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/location-pics/.*\\.svg", null, "Location image");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/local-data/workflow-pics/.*\\.jpg", null, "Footprint image file");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/local-data/workflow-pics/.*\\.png", null, "Footprint image file");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/local-data/workflow-pics/.*\\.gif", null, "Footprint image file");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.jpg", null, "Company logo");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.png", null, "Company logo");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.gif", null, "Company logo");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.JPG", null, "Company logo");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.PNG", null, "Company logo");
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/company-logo/.*\\.GIF", null, "Company logo");
		// This catch-all for local-data comes after every specific local-data image entry so that
		// those keep their own descriptions.
		def(CUSTOM, FILE_TYPE_CONFIG, "config/local-data/.*\\..*", null, "Client specific data");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*\\.rpt", "config/report_templates/", "Report template");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*\\.jasper", "config/report_templates/", "Report template");
		def(PLUGIN, FILE_TYPE_CONFIG, ".*\\.jrxml", "config/report_templates/", "Report template");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/report_templates/.*\\.jpg", "config/report_templates/", "Report image file");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/report_templates/.*\\.png", "config/report_templates/", "Report image file");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/report_templates/.*\\.gif", "config/report_templates/", "Report image file");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/scheduler/job\\..*\\.xml", null, "Scheduled job");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/dataModel/entity\\..*\\.xml", "config/dataModel/", "Entity definition");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/dataModel/uim\\..*\\.xml", "config/dataModel/", "UiModule definition");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/dataModel/menu\\..*\\.xml", "config/dataModel/", "Menu definition");
		def(PLUGIN, FILE_TYPE_CONFIG, "config/dataModel/menuOption\\..*\\.xml", "config/dataModel/", "Menu item definition");
		
		// Web content
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.gif", "WebContent/custom/", "Image file");
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.jpg", "WebContent/custom/", "Image file");
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.jpeg", "WebContent/custom/", "Image file");
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.png", "WebContent/", "Image file");
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.jsp", "WebContent/custom/", "Java Server Page");
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.html", "WebContent/custom/", "Web file");
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.htm", "WebContent/custom/", "Web file");
		def(PLUGIN, FILE_TYPE_WEB, ".*\\.css", "WebContent/custom/", "Web file");

		// Readme files
		def(PLUGIN, FILE_TYPE_README, "\\./README", null, "Plugin archive description");
		def(PLUGIN, FILE_TYPE_README, "\\./readme", null, "Plugin archive description");
		def(PLUGIN, FILE_TYPE_README, "\\./README.TXT", null, "Plugin archive description");
		def(PLUGIN, FILE_TYPE_README, "\\./README.txt", null, "Plugin archive description");
		def(PLUGIN, FILE_TYPE_README, "\\./readme.txt", null, "Plugin archive description");
		
		// Eclipse stuff
		def(PLUGIN, FILE_TYPE_IGNORE, "\\.externalToolBuilders/.*", null, "Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".settings/.*", null, "Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, "META-INF/.*", null, "Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./.classpath", null, "Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, "./.project", null, "Eclipse file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/.*\\.cvsignore", null, "Eclipse file");
	
		// Build files
		def(PLUGIN, FILE_TYPE_IGNORE, ".*\\.java", "src/itasm/custom/", "Java source");
		def(PLUGIN, FILE_TYPE_IGNORE, "\\./[^/]*.xml", null, "Ant Build or XML");	// e.g. build.xml
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/Thumbs.db", null, "Windows system file");
		def(PLUGIN, FILE_TYPE_IGNORE, ".*/backup\\.20.*", null, "Backup file");
		def(PLUGIN, FILE_TYPE_IGNORE, "build/classes/META-INF/MANIFEST.MF", null, "Manifest file");
		def(PLUGIN, FILE_TYPE_IGNORE, "src/META-INF/MANIFEST.MF", null, "Manifest file");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/uimTests/uimTest\\..*\\.xml", null, "UiModule test");
		
		// Setup stuff
		def(PLUGIN, FILE_TYPE_IGNORE, "config/setup/.*", null, "Setup file");
		def(PLUGIN, FILE_TYPE_IGNORE, "config/conf/WARNING", null, "FSA file"); 				// Warning file for FSA instances conf dir
		def(PLUGIN, FILE_TYPE_IGNORE, "config/conf-exportDb/WARNING", null, "FSA file");		// Warning file for FSA instances conf-exportDb dir
		def(PLUGIN, FILE_TYPE_IGNORE, "config/conf-xpc/WARNING", null, "FSA file");			// Warning file for FSA instances conf-xpc dir

		def(PLUGIN, FILE_TYPE_IGNORE, ".*\\.xcf", null, "Gimp file");

		// This pattern matches every path not caught above, so it comes last. Any path that gets
		// this far is reported as Artwork, flagged as wrong directory unless it starts with "artwork".
		def(PLUGIN, FILE_TYPE_IGNORE, ".*", "artwork", "Artwork");

	}
	

	/**
	 * Return a code as to what kind of file this is, based on the filename
	 * as stored in the archive.
	 * 
	 * @param path
	 * @return
	 */
	public int getFileType(String path) {
		
		// Ensure there's at least one slash
		if (path.indexOf("/") < 0) {
			path = "./" + path;
		}

		// Look up the path
		Enumeration <FileType> enumx = fileTypes.elements();
		// The index goes into the returned code, so entries must only ever be appended. Reordering
		// or inserting shifts the meaning of codes that are already stored, and the table must
		// stay under 1000 entries so the index fits below the category base.
		int i = 0;
		while (enumx.hasMoreElements()) {
			FileType type = enumx.nextElement();
			// Entry 0 has no pattern and never matches. Index 0 is reached only through the
			// FILE_TYPE_UNKNOWN return value, which maps back to the "Unknown" entry.
			if (type.pattern != null) {
				Matcher matcher = type.pattern.matcher(path);
				if (matcher.matches()) {
					// Found it
					int rv = type.type + i;
					if (type.mandatoryDirectory != null) {
						// Check it's in the mandatory directory
						if (!path.startsWith(type.mandatoryDirectory)) {
							// Bad directory
							rv += WRONG_DIRECTORY;
						}
					}
					return rv;
				}
			}
			i++;		// index of the next entry in the table
		}
		
		// Unknown
		return FILE_TYPE_UNKNOWN;
	}
	
	
	/**
	 * category is a PLUGIN/CUSTOM mask. The result is true if the entry that produced the code
	 * shares any bit with it.
	 */
	public boolean inCategory(int type, int category)
	{
		int index = getIndex(type);
		FileType ft = fileTypes.elementAt(index);
		if ((ft.category & category) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if this file type is in the wrong directory
	 * 
	 * @param type
	 * @return
	 */
	public boolean isWrongDirectory(int type) {
		// Any code at or above 100000 carries the flag, because the base plus index is always
		// below that.
		if (type >= WRONG_DIRECTORY) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if this file type is unknown
	 * 
	 * @param type
	 * @return
	 */
	public boolean isUnknown(int type) {
		if (getBase(type) == FILE_TYPE_UNKNOWN) {
			return true;
		}
		return false;
	}
	
	/**
	 * The table index is the remainder modulo 1000. This is valid only while the table holds fewer
	 * than 1000 entries.
	 */
	private int getIndex(int type) {
		return type % 1000;
	}
	
	/**
	 * Get the base type (not including any index or the WRONG_DIRECTORY flag).
	 * @param type
	 * @return
	 */
	private int getBase(int type) {
		// A code of exactly 100000 would be treated as a plain code of 100000 here, but
		// getFileType cannot produce it because a wrong-directory result always has a nonzero
		// index.
		if (type > WRONG_DIRECTORY) {
			type -= WRONG_DIRECTORY;
		}
		// Truncates to the category base. For example, 4017 / 1000 = 4, then × 1000 gives 4000.
		int base = type / 1000;
		base = base * 1000;
		return base;
	}
	
	/**
	 * Return true if this file type is ignored
	 * 
	 * @param type
	 * @return
	 */
	public boolean isIgnored(int type) {
		if (getBase(type) == FILE_TYPE_IGNORE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if this file type is a Java class
	 * 
	 * @param type
	 * @return
	 */
	public boolean isClass(int type) {
		if (getBase(type) == FILE_TYPE_CLASS) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if this file type is a file being used on the web
	 * 
	 * @param type
	 * @return
	 */
	public boolean isWeb(int type) {
		if (getBase(type) == FILE_TYPE_WEB) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if this file type is a configuration file
	 * 
	 * @param type
	 * @return
	 */
	public boolean isConfig(int type) {
		if (getBase(type) == FILE_TYPE_CONFIG) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return true if this file type is a readme file
	 * 
	 * @param type
	 * @return
	 */
	public boolean isReadme(int type) {
		if (getBase(type) == FILE_TYPE_README) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Return a human readable description of this file.
	 * 
	 * @param type
	 * @return
	 */
	public String getFileDescription(int type) {
		int index = getIndex(type);
		FileType cft = fileTypes.elementAt(index);
		return cft.description;
	}
	
	/**
	 * Return the directory in which this file must be stored.
	 * 
	 * @param type
	 * @return
	 */
	public String getDirectory(int type) {
		int index = getIndex(type);
		FileType cft = fileTypes.elementAt(index);
		return cft.mandatoryDirectory;
	}

	
	/**
	 * Load a class from the archive and describe what kind of plugin it is.
	 * 
	 * @param archivePath
	 * @param name
	 * @return
	 */
	public String getClassDescription(String archivePath, String name) {
		// Strips the 6 characters of ".class". name is expected to end in it.
		String className = name.substring(0, name.length() - 6);
		
		// Eclipse classes are stored in the build/classes directory
		if (className.startsWith(ECLIPSE_BUILD_DIR)) {
			// Remove the Eclipse prefix
			className = className.substring(ECLIPSE_BUILD_DIR.length());
		}
		
		// Convert path slashes to dots
		while (true) {
			int pos = className.indexOf("/");
			if (pos < 0) {
				break;
			}
			className = className.substring(0, pos) + "." + className.substring(pos + 1);
		}
		
		try {
			URL[] urls = {
					new URL("file://" + archivePath),
			};
			Class<WfAction> typicalClass = WfAction.class;
			// Uses the loader that loaded WfAction as parent, so classes from the archive resolve
			// against the same plugin interfaces that are tested below.
			URLClassLoader loader = new URLClassLoader(urls, typicalClass.getClassLoader());
			Class<?> pluginClass = loader.loadClass(className);
			
			// Checks run in this order, so a class that implements several interfaces is described
			// by the first one that matches.
			if (WfAction.class.isAssignableFrom(pluginClass)) {
				return "Workflow Action Plugin";
			}
			if (WfControl.class.isAssignableFrom(pluginClass)) {
				return "Workflow Control Plugin";
			}
			if (WfEnabled.class.isAssignableFrom(pluginClass)) {
				return "Workflow Enabled Plugin";
			}
			
			if (SelectPluggin.class.isAssignableFrom(pluginClass)) {
				return "XPC Plugin - Database select";
			}
			if (UpdatePluggin.class.isAssignableFrom(pluginClass)) {
				return "XPC Plugin - Database update";
			}
			if (XpcMethod.class.isAssignableFrom(pluginClass)) {
				return "XPC Plugin";
			}
			
			if (UiModule.class.isAssignableFrom(pluginClass)) {
				return "UiModule";
			}
			if (AjaxUIM.class.isAssignableFrom(pluginClass)) {
				return "UiModule for multi-section page";
			}
			if (!TabPluggin.class.isAssignableFrom(pluginClass)) {
				return "Unknown Java class";
			}
			return "Tab Plugin";
		}
		catch (ClassNotFoundException e) {
			logger.info("Error loading plugin class: " + className + ": " + e);
			return "Unknown Java class";
		}
		catch (MalformedURLException e) {
			logger.info("Error loading plugin class: " + className + ": " + e);
			return "Unknown Java class";
		}
	}
	
	
	public Enumeration<String> getDirectories(int category)
	{
		// Generate the list of possible directories which may contain
		// files for the given category.
		Hashtable<String,String> dirs = new Hashtable<String,String>();
		// Only entries with a mandatory directory contribute. The Hashtable is used as a set to
		// drop duplicate directories, and the order of the returned keys is not defined.
		for (FileType ft: fileTypes) {
			if ((ft.category & category) != 0) {
				if (ft.mandatoryDirectory != null) {
					dirs.put(ft.mandatoryDirectory, "-");
				}
			}
		}
		// An empty enumeration is returned if no entry matches the category.
		return dirs.keys();
	}
}
