package norbelio.repository;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An application, which is made up of a stack of projectLayers. When running, a
 * single project controls the data, and holds project specific settings, (such
 * as username and password for the database).
 */

public class TWebapp implements Comparable<TWebapp>{
	static Logger logger = LoggerFactory.getLogger(TWebapp.class);

	/** The name of this individual project, eg "base5". */
	private String property_name = null;

	/** The name of the project invoked if no explicit project is specified in the URL. */
	private String property_mainProject;

	/** Whether a data source is used. */
	private boolean property_useDataSource = false;

	/** The JDBC driver. */
	private String property_jdbcDriver = null;

	/** The database URL, used when getting a connection. */
	private String property_dbUrl = null;

	/** The username used when accessing the database. */
	private String property_username = null;

	/** The password used when accessing the database. */
	private String property_password = null;

	/** The machine host name, used when accessing the database. */
	private String property_hostname = null;

	/** The database port, used when accessing the database. */
	private int property_port = 22221;

	/** The database name. */
	private String property_dbname = null;

	/** The application name, which by default is the same as the project name. */
	private String property_application = null;

	/** The name of the data source. */
	private String property_dataSource = null;

	/** The type of database. */
	private int property_dbType = 0;

	/** Specifies whether verbose information is output to standard output. */
	private boolean property_verbose = false;

	/** Specifies whether timing information is printed to standard output. */
	private boolean property_printTimes = false;

	private String property_loginUrl = null;

	private String property_logoutUrl = null;

	private String property_badLoginUrl = null;

	/** URL to go to when a timeout has occurred. */
	private String property_timeoutUrl = null;


	private String property_errorUrl = null;

	/**
	 * a collection of generic parameters for use by modules.
	 */
	private Map<String, String> configParams = new HashMap<String, String>();

	/**
	 * Index 0 is the bottom layer. The constructor appends <projectLayer> entries first, then
	 * <layer> entries. cfgFilename searches from the last entry downwards.
	 */
	Vector<TProject> projectLayers = new Vector<TProject>();
	private Hashtable<String, String> defaultUserPreferences = new Hashtable<String, String>();
    /**
     * Supplies layerHashtable for resolving layer names, and performs the actual save in
     * saveToFile.
     */
    private NorbeLio dataDictionary; 

	// =================================================
	// Constructor
	// =================================================

	public TWebapp(NorbeLio dataDictionary, XNodes node) throws RepositoryException, XDataException {
	    
	    this.dataDictionary = dataDictionary;
	    
		property_name =  node.getText("name");

		// A missing or empty mainProject stops the JVM with status 1. The message goes to both the
		// log and stderr, so it appears even if logging is not set up.
		property_mainProject = node.getText("mainProject");
		if (property_mainProject == null || property_mainProject.equals("")) {
			logger.error("Property 'mainProject' is not defined in norbelio.conf for webapp '" + property_name + "'");
			logger.error("It is too dangerous to continue, and the server will now shut down.");
			System.err.println("Property 'mainProject' is not defined in norbelio.conf for webapp '" + property_name + "'");
			System.err.println("It is too dangerous to continue, and the server will now shut down.");
			System.exit(1);
		}

		property_application = node.getText("application");
		// An empty application element defaults to the webapp name.
		if (property_application.equals("")) {
			property_application = property_name;
		}

		// Any value starting with "y" or "Y" (for example "yes") means true; anything else means
		// false.
		property_useDataSource = node.getText("useDatasource").toUpperCase().startsWith("Y");

		// An unrecognised dbType throws RepositoryException and aborts construction. An empty or
		// null value means mysql.
		property_dbType = dbTypeString2Int(node.getText("dbType"));
		property_jdbcDriver = node.getText("jdbcDriver");
		property_dbUrl = node.getText("dbUrl");
		property_username = node.getText("username");
		property_password = node.getText("password");
		property_hostname = node.getText("hostname");
		// A missing or non-numeric port keeps the previous value, which is 22221 for a new object.
		try {
			String portStr = node.getText("port");
			property_port = Integer.parseInt(portStr);
		} catch (NumberFormatException e) {
			// Ignore
		}
		property_dbname = node.getText("dbname");
		property_dataSource = node.getText("dataSource");

		property_verbose = node.getText("verbose").toUpperCase().startsWith("Y");
		property_printTimes = node.getText("printTimes").toUpperCase().startsWith("Y");

		property_loginUrl = node.getText("loginUrl");
		property_logoutUrl = node.getText("logoutUrl");
		property_badLoginUrl = node.getText("badLoginUrl");
		property_timeoutUrl = node.getText("timeoutUrl");
		property_errorUrl = node.getText("errorUrl");

		// Optional <projectLayer> elements indicate the project layers
		// that are required to run this webapp.
		XNodes nodes = node.getNodes("./projectLayer");
		// Unknown layer names are logged and skipped, so the stack can hold fewer layers than the
		// config lists.
		while (nodes.next()) {
			String layerName = nodes.getText(".");
			TProject layer = dataDictionary.layerHashtable.get(layerName);
			if (layer == null) {
				logger.error("Ignoring unknown layer " + layerName + " in project " + property_name);
				continue;
			}
			projectLayers.add(layer);
		}

		// Application specific configuration parameters.
		configParams = new HashMap<String, String>();
		// Every child element of every <config> element becomes a parameter keyed by its tag. A
		// repeated tag overwrites the earlier value.
		XNodes params = node.getNodes("./config");
		while (params.next()) {

			// Iterate through the parameters in this record
			XNodes pref = params.getNodes("./*");
			while (pref.next()) {
				String name = pref.getCurrentNodeTag();
				String value = pref.getText(".");
				configParams.put(name, value);
			}
		}

		// Optional <defaultUserPreferences> section lists default user preferences for
		// this project
		defaultUserPreferences = new Hashtable<String, String>();
		XNodes preferences = node.getNodes("./defaultUserPreferences");
		// Handled in the same way as <config>: child tag is the name, text is the value, and the
		// last duplicate wins.
		while (preferences.next()) {

			// Iterate through the preferences in this record
			XNodes pref = preferences.getNodes("./*");
			while (pref.next()) {
				String name = pref.getCurrentNodeTag();
				String value = pref.getText(".");
				defaultUserPreferences.put(name, value);
			}
		}

		// Retrieve the optional "layer" elements. These determine the
		// layers in this project.
		nodes = node.getNodes("./layer");
		// These are appended after the <projectLayer> entries, so they sit above them in the
		// stack. writeXml writes both kinds back as <projectLayer>, in stack order.
		while (nodes.next()) {
			String layerName = nodes.getText(".");
			TProject layer = dataDictionary.layerHashtable.get(layerName);
			if (layer == null) {
				logger.error("Ignoring unknown layer " + layerName + " in project " + property_name);
				continue;
			}
			projectLayers.add(layer);
		}
	}

	/**
	 * Save the details to the repository, in a form that can be written to the
	 * repository.xml file.
	 * 
	 * @return true if anything was written.
	 */
	protected boolean writeXml(PrintWriter pw) {

		// Each write's result is ORed in, so the method returns true if any single write reported
		// output.
		boolean isOutput = false;
		isOutput |= DDSavableAsFile.writeXml(pw, +1, "<webapp>");

		// 1. Name of project
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "name", property_name);

		// 3. application name
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "application", property_application);

		// 12B. Whether a dataSource is used or not.
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "useDatasource", property_useDataSource);

		// 8. jdbc driver
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "dbType", dbTypeInt2String(property_dbType));
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "jdbcDriver", property_jdbcDriver);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "dbUrl", property_dbUrl);

		// 9. User name for the DBMS
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "username", property_username);

		// 10. Password for DBMS
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "password", property_password);

		// 11. Hostname of DBMS
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "hostname", property_hostname);

		// 12. Port number of DBMS
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "port", property_port);

		// 13. Name of the database
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "dbname", property_dbname);

		// Datasource - the name of a JNDI resource
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "dataSource", property_dataSource);

		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "verbose", property_verbose);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "printTimes", property_printTimes);

		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "loginUrl", property_loginUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "logoutUrl", property_logoutUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "badLoginUrl", property_badLoginUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "timeoutUrl", property_timeoutUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "errorUrl", property_errorUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "mainProject", property_mainProject);

		// 99. The order of the layers in this project
		for (TProject layer : projectLayers) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw, +2, "projectLayer", layer.getName());
		}

		// Optional user preferences
		isOutput |= DDSavableAsFile.writeXml(pw, +2, "<defaultUserPreferences>");
		// Hashtable key order is unspecified, so preferences may be written in a different order
		// from the one they were read in.
		for (String name : defaultUserPreferences.keySet()) {
			String value = defaultUserPreferences.get(name);
			isOutput |= DDSavableAsFile.writeXmlElement(pw, +3, name, value);
		}
		isOutput |= DDSavableAsFile.writeXml(pw, +2, "</defaultUserPreferences>");

		// Application specific configuration parameters
		isOutput |= DDSavableAsFile.writeXml(pw, +2, "<config>");
		for (String name : configParams.keySet()) {
			isOutput |= DDSavableAsFile.writeXmlElement(pw, +3, name, configParams.get(name));
		}
		isOutput |= DDSavableAsFile.writeXml(pw, +2, "</config>");

		isOutput |= DDSavableAsFile.writeXml(pw, +1, "</webapp>");

		return isOutput;
	}

	// =================================================
	// Property methods
	// =================================================

	/**
	 * Get the name of the database.
	 */
	public String getDbname() {
		return property_dbname;
	}

	/**
	 * Set the name of the database.
	 * 
	 * @param property_dbname
	 */
	public void setDbname(String property_dbname) {
		this.property_dbname = property_dbname;
	}

	/**
	 * Returns the URL exactly as configured, with any placeholders left in place.
	 */
	public String getDbUrlProperty() {
		return property_dbUrl;
	}

	public String getDbUrl() {
		String url = property_dbUrl;
		String REPLACE_PORT = "[[port]]";
		String REPLACE_HOSTNAME = "[[hostname]]";
		String REPLACE_DBNAME = "[[dbname]]";

		int pos = url.indexOf(REPLACE_PORT);
		if (pos > 0) {
			url = url.substring(0, pos) + property_port + url.substring(pos + REPLACE_PORT.length());
		}

		pos = url.indexOf(REPLACE_HOSTNAME);
		if (pos > 0) {
			url = url.substring(0, pos) + property_hostname + url.substring(pos + REPLACE_HOSTNAME.length());
		}

		pos = url.indexOf(REPLACE_DBNAME);
		if (pos > 0) {
			url = url.substring(0, pos) + property_dbname + url.substring(pos + REPLACE_DBNAME.length());
		}
		return url;
	}

	public void setDbUrl(String property_dbUrl) {
		this.property_dbUrl = property_dbUrl;
	}

	/**
	 * Get the hostname for the database machine.
	 */
	public String getHostname() {
		return property_hostname;
	}

	/**
	 * Set the hostname for the database machine.
	 * 
	 * @param reposHostname
	 */
	public void setHostname(String reposHostname) {
		this.property_hostname = reposHostname;
	}

	/**
	 * Get the JDBC driver required for accessing the database.
	 */
	public String getJdbcDriver() {
		return property_jdbcDriver;
	}

	/**
	 * Set the JDBC driver required for accessing the database.
	 * 
	 * @param jdbcDriver
	 */
	public void setJdbcDriver(String jdbcDriver) {
		this.property_jdbcDriver = jdbcDriver;
	}

	/**
	 * Get the name of the project.
	 */
	public String getName() {
		return property_name;
	}

	/**
	 * Get the name of the project to be run if no project is specified in the URL.
	 */
	public String getMainProject() {
		return property_mainProject;
	}

	/**
	 * Get the name of the application.
	 */
	public String getApplication() {
		return property_application;
	}

	/**
	 * Get the password used for accessing the database.
	 */
	public String getPassword() {
		return property_password;
	}

	/**
	 * Set the password for accessing the database.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.property_password = password;
	}

	/**
	 * Get the database port.
	 */
	public int getPort() {
		return property_port;
	}

	/**
	 * Set the database port.
	 * 
	 * @param property_port
	 */
	public void setPort(int property_port) {
		this.property_port = property_port;
	}

	public String getUsername() {
		return property_username;
	}

	public void setUsername(String property_username) {
		this.property_username = property_username;
	}

	/**
	 * Write this project to the repository.xml file.
	 * 
	 * @throws RepositoryException
	 */
	public void saveToFile() throws RepositoryException {
		// Delegates to the data dictionary, which writes the whole repository file and not just
		// this webapp.
		dataDictionary.saveToFile();
	}

	/**
	 * @return the property_dataSource
	 */
	public String getDataSource() {
		return property_dataSource;
	}

	/**
	 * @param propertyDataSource
	 *            the property_dataSource to set
	 */
	public void setDataSource(String propertyDataSource) {
		property_dataSource = propertyDataSource;
	}

	/**
	 * @return the property_dbType
	 */
	public int getDbType() {
		return property_dbType;
	}

	/**
	 * @param dbType
	 *            the property_dbType to set
	 */
	public void setDbType(int dbType) {
		this.property_dbType = dbType;
	}

	/**
	 * @return the property_printTimes
	 */
	public boolean getPrintTimes() {
		return property_printTimes;
	}

	/**
	 * @param printTimes
	 *            the property_printTimes to set
	 */
	public void setPrintTimes(boolean printTimes) {
		this.property_printTimes = printTimes;
	}

	/**
	 * @return the property_loginUrl
	 */
	public String getLoginUrl() {
		return property_loginUrl;
	}


	public String getLogoutUrl() {
		return property_logoutUrl;
	}

	public String getBadloginUrl() {
		return property_badLoginUrl;
	}

	public String getTimeoutUrl() {
		return property_timeoutUrl;
	}

	public String getErrorUrl() {
		return property_errorUrl;
	}



	public boolean getUseDataSource() {
		return property_useDataSource;
	}

	public void setUseDataSource(boolean useDataSource) {
		this.property_useDataSource = useDataSource;
	}

	/**
	 * @return the verbose
	 */
	public boolean getVerbose() {
		return property_verbose;
	}

	/**
	 * @param verbose
	 *            the verbose to set
	 */
	public void setVerbose(boolean verbose) {
		this.property_verbose = verbose;
	}




	// ====================================================
	// DbType methods
	// ====================================================

	/**
	 * Convert from an integer form of the db type to a string.
	 */
	public static String dbTypeInt2String(int dbType) {
		// Codes 1 to 6 round-trip with dbTypeString2Int. Any other number maps to "mysql" instead
		// of raising an error.
		if (dbType == 1) {
			return "mysql";
		} else if (dbType == 2) {
			return "oracle";
		} else if (dbType == 3) {
			return "db2";
		} else if (dbType == 4) {
			return "sqlSvr";
		} else if (dbType == 5) {
			return "informix";
		} else if (dbType == 6) {
			return "ingres";
		}

		return "mysql"; // Default to MySQL
	}

	/**
	 * Convert from an string form of the db type to an integer.
	 */
	public static int dbTypeString2Int(String type) throws RepositoryException {
		// Matching is exact and case-sensitive. Null and empty both mean mysql (1).
		if (type == null || type.equals("") || type.equals("mysql")) {
			return 1;
		} else if (type.equals("oracle")) {
			return 2;
		} else if (type.equals("db2")) {
			return 3;
		} else if (type.equals("sqlSvr")) {
			return 4;
		} else if (type.equals("informix")) {
			return 5;
		} else if (type.equals("ingres")) {
			return 6;
		}
		throw new RepositoryException("Unknown dbType " + type);
	}

	// ======================================
	// Project Layer Methods
	// ======================================

	/**
	 * Get an iterator of the project layers which make up this project.
	 */
	public Iterable<TProject> getProjectLayers() {
		// Returns the live Vector, so callers see any later changes to the stack.
		return projectLayers;
	}

	/**
	 * Get one of the project layers which make up this project. Layer 0 is the
	 * bottom layer.
	 * 
	 * @param index
	 * @return The layer, or null if the index is out of range.
	 */
	public TProject getProjectLayer(int index) {
		// An out-of-range index returns null rather than throwing.
		if (index < 0 || index >= projectLayers.size()) {
			return null;
		}
		return projectLayers.elementAt(index);
	}

	/**
	 * Get the number of project layers that make up this project.
	 */
	public int numProjectLayers() {
		return projectLayers.size();
	}

	/**
	 * Find the layer number of a particular project layer. Layer 0 is the
	 * bottom layer
	 * 
	 * @param layer
	 * @return The layer, or -1 if the specified project is not in this webapp.
	 */
	public int getProjectLayerIndex(TProject layer) {
		int i = 0;
		for (TProject tmp : projectLayers) {
			// Compares by identity, so an equal but different TProject instance is not found.
			if (tmp == layer) {
				return i;
			}
			i++;
		}

		return -1;
	}

	/**
	 * Get the bottom project layer.
	 */
	public TProject getBottomLayer() {
		// Returns null when the webapp has no layers; getTopLayer does the same.
		if (projectLayers.size() < 1) {
			return null;
		}
		return projectLayers.elementAt(0);
	}

	/**
	 * Get the top project layer.
	 */
	public TProject getTopLayer() {
		int num = projectLayers.size();
		if (num < 1) {
			return null;
		}
		return projectLayers.elementAt(num - 1);
	}

	public Iterable<String> getDefaultUserPreferenceNames() throws RepositoryException {
		// This is a view of the live Hashtable's keys, not a copy; getConfigParameters behaves the
		// same way.
		return defaultUserPreferences.keySet();
	}

	public String getDefaultUserPreferenceValue(String name) throws RepositoryException {
		return defaultUserPreferences.get(name);
	}

	// ======================================
	// Config parameter methods
	// ======================================

	public Set<String> getConfigParameters() {
		return configParams.keySet();
	}

	public String getConfigParameter(String name) {
		return configParams.get(name);
	}

	// ======================================
	// Misc methods
	// ======================================

	@Override
	public String toString() {
		return "project[" + property_name + "]";
	}

	@Override
	public int compareTo(TWebapp oproject) {
		// Ordering ignores case, so "base5" and "Base5" compare as equal.
		int rv = property_name.toUpperCase().compareTo(oproject.property_name.toUpperCase());
		return rv;
	}

	/*
	 * Obtain the absolute filename of a config file/directory, by searching the layers from the top down. Filename can
	 * be a directory eg "config".
	 */
	public String cfgFilename(String subDirectory, String filename) throws RepositoryException {

		int num = numProjectLayers();
		// Searches from the top layer down. The first layer that returns a path to an existing
		// file or directory wins; returns null if none does.
		for (int i = num - 1; i >= 0; i--) {
			TProject layer = getProjectLayer(i);
			String path = layer.configFilename(subDirectory, filename, false);
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					return path;
				}
			}
		}
		return null;
	}

}
