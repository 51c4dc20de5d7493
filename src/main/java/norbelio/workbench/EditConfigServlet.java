package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

public class EditConfigServlet extends HttpServlet {
	private static final long serialVersionUID = 3710311863580216796L;
	static Logger logger = LoggerFactory.getLogger(EditConfigServlet.class);
	
	// Tab label
	public static final String 	TAB_LABEL = "Edit Config";

	// Variables stored in the tab
	public static final String VARIABLE_FILE_ENCODING = "fileEncoding";
	public static final String VARIABLE_FILE_CONTENT = "fileContent";
	public static final String VARIABLE_MESSAGE = "msg";
	public static final String VARIABLE_Z_FILENAME = "Z_filename";
	public static final String VARIABLE_Z_LAYER = "Z_layer";
	public static final String VARIABLE_Z_MODE = "Z_mode";

	// The JSP for displaying the main content for this tab.
	private static final String CONTENT_JSP	= "editConfig.jsp";
	
	// Configuration modes of this component.
	private static final boolean SHOW_FILTER	= false;

	// Modes we support.
	public static final String MODE_GET_FILENAME	= "getFilename";
	public static final String MODE_DISPLAY_FILE	= "displayFile";
	public static final String MODE_EDIT_FILE		= "editFile";

	
	/*
	 * ================================================================
	 * doGet() and doPost()
	 * ================================================================
	 */

	/**
	 * Process post requests (from a form)
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		FsaTab tab;
		
		try {
			/*
			 * Retrieve the tab for this request.
			 */
			tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			
			
			/*
			 * See what we need to do next.
			 */
			if (UimHelper.getRequestValue(req,  "getFile") != null) {
				// Display the requested file
				tab.setValue(VARIABLE_Z_MODE, MODE_DISPLAY_FILE);
				// The mode is set first because lookForFile replaces it with MODE_GET_FILENAME
				// when the path is missing or the file is not found.
				String layerName = UimHelper.getRequestValue(req,  "layer");
				String relativePath = UimHelper.getRequestValue(req,  "relativePath");
				lookForFile(tab, layerName, relativePath);
				tab.jumpToContentPage(req, res, CONTENT_JSP, 
							"utilities", StringListServlet.subMenuList(),
							"Edit config", false, true);	
				return;
			}
			
			if (UimHelper.getRequestValue(req,  "editFile") != null) {
				// Edit the requested file
				tab.setValue(VARIABLE_Z_MODE, MODE_EDIT_FILE);
				String layerName = UimHelper.getRequestValue(req,  "layer");
				String relativePath = UimHelper.getRequestValue(req,  "relativePath");
				lookForFile(tab, layerName, relativePath);
				tab.jumpToContentPage(req, res, CONTENT_JSP, 
							"utilities", StringListServlet.subMenuList(),
							"Edit config", false, true);	
				return;
			}
			
			
			if (UimHelper.getRequestValue(req,  "closeTab") != null) {
				// Close the current tab
				FsaTab.deleteTab(req,  res,  tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			// Only the mode changes. The content already stored in the tab is shown again, and
			// text typed into the form is not kept.
			if (UimHelper.getRequestValue(req,  "cancelEdit") != null) {
				// Cancel editing and go back to displaying the file
				tab.setValue(VARIABLE_Z_MODE, MODE_DISPLAY_FILE);
				tab.jumpToContentPage(req, res, CONTENT_JSP, 
							"utilities", StringListServlet.subMenuList(),
							"Edit config", false, true);	
				return;
			}
			if (UimHelper.getRequestValue(req,  "saveFile") != null) {
				// Get the file contents
				String fileContents = UimHelper.getRequestValue(req, "fileContents");
				
				// Save the file
				String layerName = UimHelper.getRequestValue(req,  "layer");
				String relativePath = UimHelper.getRequestValue(req,  "relativePath");
				// Refuses any ".." segment before the path reaches configFilename. A null
				// relativePath throws NullPointerException here, which the catch below handles.
				if (hasParentReference(relativePath)) {
					throw new IOException("Invalid config file path: " + relativePath);
				}
				String subdirectory = "";
				String filename = relativePath;
				// Split at the first slash only: "conf/sub/a.conf" gives subdirectory "conf" and
				// filename "sub/a.conf". With no slash, or a leading slash (pos 0), the
				// subdirectory stays empty and the whole path is the filename.
				int pos = relativePath.indexOf('/');
				if (pos > 0) {
					subdirectory = relativePath.substring(0, pos);
					filename = relativePath.substring(pos + 1);
				}
				TWebapp currentProject = NorbeLio.getCurrentWebapp();
				TProject layer = currentProject.getTopLayer();
				// The file is always written into the top layer of the current webapp, whatever
				// layer it was read from. layerName from the request only appears in the log.
				String newFileName = layer.configFilename(subdirectory, filename, true);
				
				// Write the contents to the file using the encoding it
				// was loaded with, or the system default.
				String encoding = tab.getString(VARIABLE_FILE_ENCODING);
				logger.debug("Saving config file: layer=" + layerName
						+ ", file=" + newFileName
						+ ", encoding=" + encoding
						);
				FileOutputStream os = new FileOutputStream(newFileName);
				OutputStreamWriter ow = (encoding == null) ? new OutputStreamWriter(os) : new OutputStreamWriter(os, encoding);
				ow.write(fileContents);
				// Closing the writer flushes its buffered characters into os before os itself is
				// closed.
				ow.close();
				os.close();
				
				// Remember the new file contents
				tab.setValue(VARIABLE_FILE_CONTENT, fileContents);

				// Show the file
				tab.setValue(VARIABLE_Z_MODE, MODE_EDIT_FILE);
				tab.jumpToContentPage(req, res, CONTENT_JSP, 
							"utilities", StringListServlet.subMenuList(),
							"Edit config", false, true);	
				return;
			}
			
			tab.jumpToContentPage(req, res, CONTENT_JSP, 
								"utilities", StringListServlet.subMenuList(),
								"Control Panel", false, true);
			return;
		}
		catch (Throwable t) {
			FsaTab.handleException(req, res, t);
			return;
		}
	}
	
	
	// Look for a file, using the passed parameters
	private static void lookForFile(FsaTab tab, String layerName, String relativePath) throws IOException {
		
		if (relativePath == null) {		
			tab.setValue(VARIABLE_Z_MODE, MODE_GET_FILENAME);
			return;
		}
		// Paths containing ".." are reported as not found without any lookup.
		if (hasParentReference(relativePath)) {
			tab.setValue(VARIABLE_Z_MODE, MODE_GET_FILENAME);
			tab.setValue(VARIABLE_MESSAGE, "File " + relativePath + " not found.");
			return;
		}
		String subdirectory = "";
		String filename = relativePath;
		int pos = relativePath.indexOf('/');
		if (pos > 0) {
			subdirectory = relativePath.substring(0, pos);
			filename = relativePath.substring(pos + 1);
		}

		// Get the file
		String absolutePath = "z/z/z/z/z/z/z/z/z/z";
		try {
			// With an explicit layer, the path is built in that layer whether or not the file
			// exists there. Without one, TtConfig finds the file and its layer is recorded.
			if (layerName != null && !layerName.equals("")) {
				// Look for the file in the specified (layer) directory
				TProject layer = NorbeLio.getLayer(layerName);
				absolutePath = layer.configFilename(subdirectory, filename, false);
			} else {
				NorbelioConfigFile file = TtConfig.findConfigFile(subdirectory, filename);
				if (file != null) {
					// File was found, so record the layer it was found in.
					TProject layer = file.getLayer();
					layerName = layer.getName();
					absolutePath = file.getPath();
				}
			}
		} catch (RepositoryException e) {
			// Treat this as file not found
		}
		// Layer and filename are stored even when the file is not found.
		tab.setValue(VARIABLE_Z_LAYER, layerName);
		tab.setValue(VARIABLE_Z_FILENAME, relativePath);
		File f = new File(absolutePath);
		
		// The requested file may not exist
		if (f.exists()) {
			logger.debug("Editing config file: " + absolutePath);
			
			// We successfully found the file - load it into a tab variable.
			loadFileIntoTabVariable(tab, absolutePath);
			
		} else {
			logger.debug("File not found");
			tab.setValue(VARIABLE_Z_MODE, MODE_GET_FILENAME);
			String msg = "File " + relativePath + " not found.";
			tab.setValue(VARIABLE_MESSAGE, msg);
		}
	}
	
	/**
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		// Just do the same as doPost()
		doPost(req, res);
	}


	

	/**
	 * Load a file's contents into a tab variable, using whatever encoding the norbelio
	 * configuration system uses.
	 * @param tab
	 * @param path
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void loadFileIntoTabVariable(FsaTab tab, String path) throws FileNotFoundException, IOException {
		
		// Find the encoding for this file.
		String encoding = NorbelioConfigFile.getEncoding(path);
		InputStream is = new FileInputStream(path);
		InputStreamReader in = (encoding == null) ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
		StringBuilder str = new StringBuilder();
		char buf[] = new char[4096];
		for (;;) {
			int len = in.read(buf);
			// read returns -1 at end of stream, which ends the loop; a 4096-char buffer never
			// yields 0.
			if (len <= 0) {
				break;
			}
			str.append(buf, 0, len);
		}
		in.close();
		is.close();
		// The encoding is stored so that saveFile writes the file back with the same charset it
		// was read with.
		tab.setValue(VARIABLE_FILE_ENCODING, encoding);
		tab.setValue(VARIABLE_FILE_CONTENT, str.toString());
	}
	
	/*
	 * ================================================================
	 * Pages that we can bounce to from other Pages
	 * ================================================================
	 */

	/**
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String layer, String relativePath)
			throws ServletException, IOException
	{
		/*
		 * See if this tab already exists.
		 */
		String label = getLabel(layer, relativePath);
		// The label includes layer and filename, so each file gets its own tab, and opening the
		// same file again reuses that tab.
		FsaTab tab = FsaTab.getTabForServlet(req, res, EditConfigServlet.class.getName(), label);
		if (tab == null) {
			// The tab doesn't exist. Create it.
			tab = new FsaTab(req, res, EditConfigServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility1.gif");
		}
		
		
		/*
		 * Make sure the user is signed in, then display the file.
		 */
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		tab.setValue(VARIABLE_Z_MODE, MODE_DISPLAY_FILE);
		lookForFile(tab, layer, relativePath);

		tab.jumpToContentPage(req, res, CONTENT_JSP, 
					"utilities", StringListServlet.subMenuList(),
					"Edit config", false, true);	
	}
	
	// Check whether a relative path refers to a parent directory
	private static boolean hasParentReference(String relativePath) {
		// Splits on both '/' and '\', so "a/../b" and "a\..\b" are both rejected. Empty segments
		// from "//" do not match.
		for (String part : relativePath.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}
	
	private static String getLabel(String layer, String filename) {
		String label = "";
			label += TAB_LABEL;
			// Only the last path segment goes into the label. For example, layer null and
			// "conf/date.conf" give "Edit Config [null.date.conf]". With no slash, lastIndexOf
			// returns -1 and substring(0) keeps the whole name.
			if (filename != null && !filename.equals("")) {
				int pos = filename.lastIndexOf("/");
				filename = filename.substring(pos + 1);
				label += " [" + layer + "." + filename + "]";
			}
		return label;
	}
}
