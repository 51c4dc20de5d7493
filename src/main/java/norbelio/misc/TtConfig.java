package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import norbelio.basic.LoginDirector;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Supplies the UI module's login, logout, timeout, error and bad-login URLs, plus static lookups
 * of config files across the webapp's project layers.
 */
public class TtConfig implements UiModuleApplicationUrls, Serializable {
        private static final long serialVersionUID = -3071612107168452470L;
	public static final String MOBILE_BAD_LOGIN_URL = "/norbelio/basic/badLogin-mobile.jsp"; 
	private static final String CONTEXT_ROOT_URL = "/ttsvr/"; 
	public static final String DEFAULT_BAD_LOGIN_URL = "/norbelio/basic/badLogin.jsp"; 
	public static final String DEFAULT_ERROR_URL = "/norbelio/basic/error.jsp"; 
	public static final String DEFAULT_TIMEOUT_URL = "/norbelio/basic/timeout.jsp"; 
	/**
	 * Login and logout both go through the LoginDirector servlet, selected by the op parameter.
	 * The path follows the class name.
	 */
	public static final String LOGIN_URL = "/servlet/" + LoginDirector.class.getName() + "?op=login"; 
	public static final String LOGOUT_URL = "/servlet/" + LoginDirector.class.getName() + "?op=logout"; 
	public static final String MOBILE_TIMEOUT_URL = "/norbelio/basic/timeout-mobile.jsp"; 
	public static final String USER_TYPE = "phinza";
	public static final String APPLICATION_CONTEXT_NAME = "phinza";
	private static final String PHINZA_SCHEDULER_NAME = "phinzaScheduler";
	private static final String PHINZA_INTERNAL_LOGIN = "itasmInternal";
	private static final String PHINZA_INTERNAL_PASSWORD = "INTERNAL_PASSWORD_PLACEHOLDER";
	public static final String LANG_COOKIE_NAME = "NORBELIO-LANG";
	public static final String SKIN_COOKIE_NAME = "NORBELIO-SKIN";
	public static final String LOGIN_DIRECTOR_FLAG = "fgLoginDirector";


	/******************************************************************
	 * Obtain the path to a sub directory of the plugin config directory.
	 * If it doesn't exist, it will be created for writing.
	 * 
	 * @param subDirectory
	 * @return
	 * @throws RepositoryException
	 *****************************************************************/
	public static String cfgPluginDirectory(String subDirectory) throws RepositoryException {

		String sep = System.getProperty("file.separator");
		String dir = NorbeLio.getPluginConfigDir();
		if (dir == null) {
			throw new RepositoryException("Plugin config directory not defined properly");
		}
		String path = dir + sep + subDirectory;
		File file = new File(path);
		if (!file.exists()) {
			// Only the last path component is created, so the plugin config directory itself must
			// already exist.
			file.mkdir();
		}
		return path;
	}

	/******************************************************************
	 * Obtain the path to a file within the plugin config directory.
	 *****************************************************************/
	@Deprecated
	public static String cfgPluginFilename(String subDirectory, String name) throws RepositoryException {
		String sep = System.getProperty("file.separator");
		String localDir = NorbeLio.getPluginConfigDir();
		if (localDir == null) {
			// Unlike cfgPluginDirectory, an undefined plugin config directory gives null rather
			// than an exception, and nothing is created.
			return null;
		}
		return localDir + sep + subDirectory + sep + name;
	}

	public static String cfgLocalDirectory(String subDirectory) throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		// "Local" means the top project layer and "core" the bottom one. Both create the directory
		// when it is missing.
		return topLayer.configDirectory(subDirectory, true);
	}

	public static String cfgCoreDirectory(String subDirectory) throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = project.getBottomLayer();
		return bottomLayer.configDirectory(subDirectory, true);
	}

	public static String cfgLocalFilename(String subDirectory, String filename) throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		return topLayer.configFilename(subDirectory, filename, true); // Read write, so create directory if needed
	}

	@Deprecated
	public static String cfgCoreFilename(String subDirectory, String name) throws RepositoryException {
		return cfgCoreFilename(subDirectory, name, false);
	}

	@Deprecated
	public static String cfgCoreFilename(String subDirectory, String filename, boolean bCreateDirectory)
	throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = project.getBottomLayer();
		return bottomLayer.configFilename(subDirectory, filename, true); // Read/write, so create it
	}

	@Deprecated
	public static String cfgFilenameForWriting(String subDirectory, String filename) throws RepositoryException {
		return topLayerConfigFilename(subDirectory, filename, true);
	}

	public static String topLayerConfigFilename(String subDirectory, String filename, boolean bCreateDirectory)
	throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject topLayer = project.getTopLayer();
		return topLayer.configFilename(subDirectory, filename, bCreateDirectory);
	}

	public static String bottomLayerConfigFilename(String subDirectory, String filename, boolean bCreateDirectory)
	throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = project.getBottomLayer();
		return bottomLayer.configFilename(subDirectory, filename, bCreateDirectory);
	}

	/******************************************************************
	 * Find a suitable filename within this web application to read a
	 * config file.
	 * 
	 * If the webapp has several project layers, this searches them in
	 * top down order, and returns the first one that exists.
	 *****************************************************************/
	@Deprecated
	public static String cfgFilename(String subDirectory, String filename) throws RepositoryException {
		TWebapp project = NorbeLio.getCurrentWebapp();
		int num = project.numProjectLayers();
		// We need to check them in top down order (ie. later layers first)
		for (int i = num - 1; i >= 0; i--) {
			TProject layer = project.getProjectLayer(i);
			String path = layer.configFilename(subDirectory, filename, false); // Only for reading
			if (path != null) {
				File file = new File(path);
				if (file.exists())
					return path;
			}
		}
		return null;
	}


	public static NorbelioConfigFile findConfigFile(String subDirectory, String filename) throws RepositoryException {

		// Do not allow ../ combinations
		if (filename.startsWith("..") || filename.indexOf("/../") >= 0) {
			return null;
		}

		// Find this filename in the webapp's project layers
		TWebapp project = NorbeLio.getCurrentWebapp();
		int numLayers = project.numProjectLayers();
		// We need to check them in top down order (ie. later layers first)
		for (int i = numLayers - 1; i >= 0; i--) {
			TProject layer = project.getProjectLayer(i);
			String path = layer.configFilename(subDirectory, filename, false); // Only for reading
			if (path != null) {
				File file = new File(path);
				if (file.exists())
					return new NorbelioConfigFile(file.getName(), file.getAbsolutePath(), layer);
			}
		}

		// Not found
		return null;
	}


	/******************************************************************
	 * Obtain a list of files within a given config directory for this webapp,
	 * looking in every project layer.
	 * @throws RepositoryException
	 *****************************************************************/
	public static Enumeration<NorbelioConfigFile> cfgFiles(String subdirectory, String prefix, String suffix)
		throws XpcException, RepositoryException {

		// Read the files within the project layers
		Hashtable<String,NorbelioConfigFile> filenames = new Hashtable<String,NorbelioConfigFile>();
		TWebapp project = NorbeLio.getCurrentWebapp();
		int cntLayer = 0;
		int numLayers = project.numProjectLayers();
		for (TProject layer : project.getProjectLayers()) {
			// Read the files from this layer
			String path = layer.getAbsolutePath() + File.separator + subdirectory;
			File file = new File(path);

			if (file.canRead() && file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (!files[i].isDirectory()) {
						String name = files[i].getName();
						// A null prefix or suffix means no filter on that end of the name.
						if ((prefix == null || name.startsWith(prefix)) && (suffix == null || name.endsWith(suffix))) {
							path = files[i].getAbsolutePath();

							NorbelioConfigFile cfgFile = filenames.get(name);
							if (cfgFile == null) {
								cfgFile = new NorbelioConfigFile(name, path, layer, numLayers);
							} else {
								cfgFile.setPath(path);
								cfgFile.setLayer(layer);
							}
							cfgFile.setUsedInLayer(cntLayer, true);
							filenames.put(name, cfgFile);
						}
					}
				}
			}
			// Incremented even when a layer's directory is missing or unreadable, so the index
			// given to setUsedInLayer stays aligned with the layer position.
			cntLayer++;
		}

		// Now produce the enumeration
		Vector<NorbelioConfigFile> newList = new Vector<NorbelioConfigFile>();
		Enumeration<NorbelioConfigFile> enumx = filenames.elements();
		while (enumx.hasMoreElements()) {
			NorbelioConfigFile cfgFile = enumx.nextElement();
			newList.add(cfgFile);
		}
		// Hashtable order is arbitrary, so the list is sorted to give callers a fixed order.
		Collections.sort(newList);
		return newList.elements();
	}


	/******************************************************************
	 * Obtain a list of files within a given config directory of the
	 * bottom project layer.
	 * @throws RepositoryException 
	 *****************************************************************/
	@Deprecated
	public static Enumeration<NorbelioConfigFile> cfgCoreFiles(String subdirectory, String prefix, String suffix)
		throws XpcException, RepositoryException {
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject bottomLayer = currentProject.getBottomLayer();
		return bottomLayer.configFiles(subdirectory, prefix, suffix);
	}

	/******************************************************************
	 * Obtain a list of files within a given config directory of the
	 * top project layer.
	 * @throws RepositoryException 
	 *****************************************************************/
	@Deprecated
	public static Enumeration<NorbelioConfigFile> cfgLocalFiles(String subdirectory, String prefix, String suffix)
		throws XpcException, RepositoryException {
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject topLayer = currentProject.getTopLayer();
		return topLayer.configFiles(subdirectory, prefix, suffix);
	}



	/******************************************************************
	 * Obtain the URL used to reference the application's images.
	 * 
	 * @param pageContext
	 * @return
	 *****************************************************************/
	public static String jspImagesPath(PageContext pageContext) {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		return XpcSecurity.getString(req, res, USER_TYPE, "imagesPath");
	}
	

	
	/** ****************************************************************
	 * Obtain the URL for the stylesheet used by the application.
	 * 
	 * An alternate CSS is selected if one is available.
	 * 
	 * @return
	 ******************************************************************/
	public static String styleSheet(HttpServletRequest req, HttpServletResponse res, String filename) {
		
		// Choose a suitable alternate stylesheet
		filename = StyleSheetsConfig.getAlternateCSS(filename);
		
		String stylesheetPath = XpcSecurity.getString(req, res, USER_TYPE, "stylesheetPath");
		if (stylesheetPath == null) {
			// If no stylesheet path specified in config, use this path
			String path = "http://";
			if (req.isSecure()) {
				path = "https://";
			}
			path += req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
			stylesheetPath = path + "/stylesheet/alloy";
		}
		return stylesheetPath + "/" + filename;
	}
	
	
	/** ****************************************************************
	 * Obtain the URL for the stylesheet used by the application.
	 * 
	 * An alternate CSS is selected if one is available.
	 * 
	 * @param pageContext
	 * @param filename
	 * @return
	 ******************************************************************/
	@Deprecated
	public static String jspStyleSheet(PageContext pageContext, String filename) {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		return styleSheet(req, res, filename);
	}
	
	public static String jspUserDescription(PageContext pageContext) {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		String companyName = "";

		AltLang lang = new AltLang(req, res, USER_TYPE);
		// The company name comes from the alternate-language key when AltLang asks for it. The
		// result reads "Company (user)".
		if (lang.useAlternateLanguage()) {
			companyName = XpcSecurity.getString(req, res, USER_TYPE, "companyNameAltLang");
		} else {
			companyName = XpcSecurity.getString(req, res, USER_TYPE, "companyName");
		}
		String userName = XpcSecurity.getString(req, res, USER_TYPE, "userName");
		return companyName + " (" + userName + ")";
	}

	@Override
	public String getBadLoginUrl(HttpServletRequest req, HttpServletResponse res) {
		String badLoginUrl = "";

		try {
			badLoginUrl = NorbeLio.getCurrentWebapp().getBadloginUrl();
			// Any EvnoriaException, whether reading the webapp URL or the session security, falls
			// back to the default bad-login page.
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
			// Mobile requests get the mobile page whatever bad-login URL the webapp defines, but
			// still pass through the alternate-URL lookup.
			if (LoginDirector.isMobile(req)) {
				return ServletUiModule.getAlternateUrl(security, null, MOBILE_BAD_LOGIN_URL);
			}
			return ServletUiModule.getAlternateUrl(security, null, badLoginUrl);
		} catch (EvnoriaException e) {
			return DEFAULT_BAD_LOGIN_URL;
		}
	}

	public static String getContextRoot() {
		return CONTEXT_ROOT_URL;
	}

	@Override
	public String getErrorUrl(HttpServletRequest req, HttpServletResponse res) {
		String errorUrl = "";

		try {
			errorUrl = NorbeLio.getCurrentWebapp().getErrorUrl();
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
			return ServletUiModule.getAlternateUrl(security, null, errorUrl);
		} catch (EvnoriaException e) {
			return DEFAULT_ERROR_URL;
		}
	}

	@Override
	public String getLoginUrl(HttpServletRequest req, HttpServletResponse res) {
		try {
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
			return ServletUiModule.getAlternateUrl(security, null, LOGIN_URL);
		} catch (EvnoriaException e) {
			// When the security lookup fails, the plain login URL is returned with no alternate
			// applied.
			return LOGIN_URL;
		}
	}

	@Override
	public String getLogoutUrl(HttpServletRequest req, HttpServletResponse res) {
		try {
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
			return ServletUiModule.getAlternateUrl(security, null, LOGOUT_URL);
		} catch (EvnoriaException e) {
			return LOGOUT_URL;
		}
	}

	@Override
	public String getTimeoutUrl(HttpServletRequest req, HttpServletResponse res) {
		String timeoutUrl = NorbeLio.getCurrentWebapp().getTimeoutUrl();
		if (LoginDirector.isMobile(req)) {
			// Mobile requests always get the fixed mobile page. Unlike the other URLs, no
			// alternate-URL lookup or EvnoriaException fallback is applied here.
			return TtConfig.MOBILE_TIMEOUT_URL;
		}
		return timeoutUrl;
	}

	@Override
	public String getUserType() {
		return USER_TYPE;
	}

	public static String getSchedulerName() {
		return PHINZA_SCHEDULER_NAME;
	}
	
	public static String getInternalLoginName() {
		return PHINZA_INTERNAL_LOGIN;
	}

	public static String getInternalLoginPassword() {
		return PHINZA_INTERNAL_PASSWORD;
	}


	/******************************************************************
	 * Obtain the product version.
	 ******************************************************************/
	public static String getVersion() {
		String version = "unknown";
		try {
			// Any failure, including no version.conf in any layer or a parse error, leaves the
			// result as "unknown".
			String fileName = TtConfig.cfgFilename("conf", "version.conf");
			FileInputStream is = new FileInputStream(fileName);
			XData config = new XData(is);
			is.close();
			config.getDocument();
			version = config.getText("/*/version");
		} catch (Exception e) {
		}
		return version;
	}
}
