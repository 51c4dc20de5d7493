/*
 * Manages uploaded plugin archives (.parc zip files): uploading them, listing and verifying them,
 * deleting them, and installing their contents into the running web application. doGet sends
 * multipart requests to uploadArchive and reads every other request as one action named by a
 * request parameter. Results go back to the JSP as values on the user's FsaTab: a message and its
 * colour, the selected archive, and one-shot confirmation flags. The archive list is built once by
 * loadPluginArchives, cached on the tab, and then kept in step by upload and delete.
 * installPlugins clears the plugin config folders, rebuilds the plugin class JAR, and copies
 * config and web files from each cached archive.
 */
package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class PluginListServlet extends HttpServlet {
	private static final long serialVersionUID = -6741617004316562888L;
	/**
	 * Relative to the web root, not absolute; installPlugins appends it to the web root and
	 * requires the resulting folder to exist already. It uses the server platform's separator.
	 */
	public static final String PLUGIN_JAR_DIRECTORY =
		"WEB-INF" + System.getProperty("file.separator") + "lib";

	/**
	 * JAR that installPlugins truncates and rewrites from the class files of all archives.
	 */
	public static final String PLUGIN_JAR_NAME = "customFsaPlugins.jar";
	private static Logger logger = LoggerFactory.getLogger(PluginListServlet.class);
	/**
	 * Subfolder name handed to TtConfig to resolve where archives are stored and where uploads are
	 * written.
	 */
	public static final String PLUGINS_DIRECTORY = "plugins";

	/**
	 * Keys of values kept on the FsaTab and read by the content JSP.
	 */
	public final static String VARIABLE_SELECTED_ARCHIVE = "selectedArchive";
	public final static String VARIABLE_MESSAGE = "message";
	public final static String VARIABLE_MESSAGE_COLOR = "messageColor";
	/**
	 * The installPlugins and deleteArchive flags are set on the first click and cleared at the
	 * start of every request, so a confirmation prompt lasts for exactly one page.
	 */
	public final static String VARIABLE_INSTALL_PLUGINS = "installPlugins";
	public final static String VARIABLE_DELETE_ARCHIVE = "deleteArchive";
	/**
	 * Holds "Y" or "N"; newTab starts it at "Y".
	 */
	public final static String VARIABLE_HIDE_IGNORED_FILES = "hideIgnoredFiles";
	/**
	 * Cached Vector of PluginArchive; it is private, so only this class builds or edits it.
	 */
	private final static String VARIABLE_ARCHIVE_LIST = "archiveList";
	
	public final static String TAB_LABEL = "Plugin Archives";
	private static final String CONTENT_JSP = "pluginList.jsp";
	private static final boolean SHOW_FILTER = false;
	
	/**
	 * Multipart requests are treated as uploads. Any other request resolves the current tab,
	 * handles at most one action, and redisplays the list. An action is the first parameter
	 * present in the order of the if/else chain.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			// If this is an upload, we need to save the file and then
			// return to the list.
			boolean isMultipart = FileUpload.isMultipartContent(req);
			// The upload path looks the tab up by class name and label, and after the upload it
			// calls loadPluginArchives so the JSP has a list to show.
			if (isMultipart) {
				// Upload a file
				FsaTab tab = FsaTab.getTabForServlet(req, res,
					getClass().getName(), getLabel());
				// Clears results left by the previous request so that only the action handled now
				// can show a message or a prompt.
				tab.removeValue(VARIABLE_MESSAGE);
				tab.removeValue(VARIABLE_MESSAGE_COLOR);
				tab.removeValue(VARIABLE_DELETE_ARCHIVE);
				tab.removeValue(VARIABLE_INSTALL_PLUGINS);
				uploadArchive(tab, req);
				loadPluginArchives(tab);
				tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(),
					"Import", SHOW_FILTER, false);
				return;
			}

			// Handle other requests, then display the archive list
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			// With no tab the method writes nothing more itself.
			if (tab == null) {
				return;
			}
			tab.removeValue(VARIABLE_MESSAGE);
			tab.removeValue(VARIABLE_MESSAGE_COLOR);
			tab.removeValue(VARIABLE_DELETE_ARCHIVE);
			tab.removeValue(VARIABLE_INSTALL_PLUGINS);

	       	// Check if the user closed the tab
			String closeTab = UimHelper.getRequestValue(req, "closeTab");
			// Closing the tab deletes it and returns to the menu, so none of the actions below
			// run.
			if (closeTab != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}

			// Check for any other menu changes or requests
			FsaTab.checkForChangeOfProject(req, res);
			
			
			// Handle various actions
			if (UimHelper.getRequestValue(req, "select") != null) {
				// "select" only records the archive name as the selection; a missing name leaves
				// the old selection in place.
				String archive = UimHelper.getRequestValue(req, "archive");
				if (archive != null) {
					tab.setValue(VARIABLE_SELECTED_ARCHIVE, archive);
				}
			} else if (UimHelper.getRequestValue(req, "verify") != null) {
				// Finds the first cached archive whose name equals the parameter and verifies only
				// that one; a name with no match does nothing.
				String selectedArchive = UimHelper.getRequestValue(req, "archive");
				if (selectedArchive != null) {
					Enumeration<PluginArchive> archives = loadPluginArchives(tab);
					while (archives.hasMoreElements()) {
						PluginArchive archive = archives.nextElement();
						String name = archive.getName();
						if (name.equals(selectedArchive)) {
							archive.verify();
							break;
						}
					}
				}
			} else if (UimHelper.getRequestValue(req, "verifyAll") != null) {
				// Verifies every archive in the cached list, in its sorted order.
				Enumeration<PluginArchive> archives = loadPluginArchives(tab);
				while (archives.hasMoreElements()) {
					PluginArchive archive = archives.nextElement();
					archive.verify();
				}

			} else if (UimHelper.getRequestValue(req, "delete") != null) {
				// Only stores the name so the JSP can ask for confirmation; the file is removed on
				// "deleteConfirmed".
				String archive = UimHelper.getRequestValue(req, "archive");
				if (archive != null) {
					tab.setValue(VARIABLE_DELETE_ARCHIVE, archive);
				}
			} else if (UimHelper.getRequestValue(req, "deleteConfirmed") != null) {
				String archive = UimHelper.getRequestValue(req, "archive");
				if (archive != null) {
					deletePluginArchives(tab, archive);
				}
				// The selection is cleared even when no archive name was sent.
				tab.removeValue(VARIABLE_SELECTED_ARCHIVE);
			} else if (UimHelper.getRequestValue(req, "installPlugins") != null) {
				// Asks for confirmation first; the install itself runs on "installConfirmed".
				tab.setValue(VARIABLE_INSTALL_PLUGINS, "Y");
			} else if (UimHelper.getRequestValue(req, "installConfirmed") != null) {
				installPlugins(tab);
			} else if (UimHelper.getRequestValue(req, "hideIgnoredFiles") != null) {
				tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "Y");
			} else if (UimHelper.getRequestValue(req, "showIgnoredFiles") != null) {
				tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "N");
			}
			
			// Go to the JSP
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(),
				"Import", SHOW_FILTER, false);
					
		} catch(Throwable t) {
			// Every error thrown while handling the request, including Errors, is passed to
			// FsaTab.handleException instead of propagating.
			FsaTab.handleException(req, res, t);
		}
	}
	/**
	 * Reads the multipart body, takes the first file item, and checks its name, extension, size
	 * and zip contents. It writes the data to a temporary file, moves that onto its final name and
	 * replaces any same-named entry in the cached list. Outcomes are reported through the tab
	 * message; only unexpected I/O errors and EvnoriaException propagate. The finally block
	 * deletes the temporary file on every exit; after a successful rename that path no longer
	 * exists.
	 */
	private void uploadArchive(FsaTab tab, HttpServletRequest req) throws EvnoriaException, IOException {
		// Collects non-fatal notes; a non-empty warning is shown in orange instead of clearing the
		// message.
		String warning = "";
		File tmpFile = null;
		try {
			// The uploader used to parse the PARC file from the request
	   		DiskFileUpload upload = new DiskFileUpload();

	   		// Only the first file item is used
 	   		List<?> items = upload.parseRequest(req);
	   		Iterator<?> iter = items.iterator();
	   		FileItem item;
	   		String filename;
	   		while (iter.hasNext()) {
	   			item = (FileItem) iter.next();
	   			// Form fields are skipped. Every branch inside this block returns, so only the
	   			// first file item is processed and any later ones are ignored.
	   			if (!item.isFormField()) {
					 filename = item.getName();

					 // Ensure that a filename was provided
					 if (filename.trim().equals("")) {
							tab.setValue(VARIABLE_MESSAGE, "Archive cannot be loaded:\nYou need to select a file to be loaded");
							tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
							return;
					 }
					 
					 // Some browsers send the full file path, others just the name.
					 File xFile = new File(filename);
					 // getName only strips separators of the server's platform, so both separators
					 // are then stripped explicitly. For example, "C:\dir\a.parc" sent to a Unix
					 // server stays whole after getName and becomes "a.parc" after the backslash
					 // step.
					 filename = xFile.getName();
					 int pos = filename.lastIndexOf("/");
					 if (pos >= 0) {
					 	filename = filename.substring(pos + 1);
					 }
					 pos = filename.lastIndexOf("\\");
					 if (pos >= 0) {
					 	filename = filename.substring(pos + 1);
					 }
					 
					 
					 // If doesn't end with .parc, return error
					 if (!filename.endsWith(".parc")) {
							// The extension check is case-sensitive, so "A.PARC" is rejected.
							tab.setValue(VARIABLE_MESSAGE, "Archive cannot be loaded:\n"
								+"Invalid filename: " + filename + "\n"
								+"Name must end with .parc");
							tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
							return;
					 }
					 
					 // If zero length, return error
					 long sizeInBytes = item.getSize();
					 // Zero or negative size is rejected before anything is written to disk.
					 if (sizeInBytes <= 0) {
							tab.setValue(VARIABLE_MESSAGE, "Archive cannot be loaded:\n"
								+"Zero file length");
							tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
							return;
					 }
					 
					 // Save the file under a temporary name in the plugins directory.
					 byte[] data = item.get();
					 
					 // mkdir creates only the last folder level, so the parent has to exist
					 // already.
					 File dir = new File(TtConfig.cfgPluginDirectory(PLUGINS_DIRECTORY));
					 if (!dir.exists()) {
						dir.mkdir();
					 }
					 // A generated temporary name keeps an existing archive with the same name
					 // untouched until the upload has passed validation.
					 String tmpFilename = TtConfig.cfgPluginFilename(PLUGINS_DIRECTORY, "tmp" + System.currentTimeMillis() + ".zip");
					 tmpFile = new File(tmpFilename);
					 FileOutputStream os = new FileOutputStream(tmpFile);
					 if (os == null) {
							 throw new EvnoriaException("Could not open/create '" + tmpFile.getPath() + "'");
					 }
					 os.write(data);
					 os.close();
					 
					 // Open the zip file and check its contents
					 PluginFileTypes fileTypes = new PluginFileTypes();
					 boolean foundReadme = false;
					 boolean foundJava = false;
					 boolean foundClass = false;
					 ZipFile archive = null;
					 try {
						 archive = new ZipFile(tmpFile);
						 Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) archive.entries();
						 while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							String name = entry.getName();

							if (name.toLowerCase().endsWith(".java")) {
								foundJava = true;
							} else if (name.toLowerCase().endsWith(".class")) {
								foundClass = true;
							} else {
								int type = fileTypes.getFileType(name);
								if (fileTypes.isReadme(type)) {
									foundReadme = true;
								}
							}
							
						}
						archive.close();
					 } catch(IOException e) {
							tab.setValue(VARIABLE_MESSAGE, "Archive cannot be loaded:\n"
								+"It does not appear to be a ZIP file.\n" + e.toString());
							tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
							return;
					 } finally {
						 if (archive != null) {
							 try {
								 archive.close();
							 } catch(Exception e) {
								 // Do nothing
							 }
						 }
					}
					// A README is required; without one the upload is refused. When source files
					// are present but no class files, a hint is added to the error.
					if (!foundReadme) {
						String error =
							"The archive will not be loaded because it does not contain a README file.\n";
						if (foundJava && !foundClass) {
							error += "\nThe file contains Java source, but not Java classes...";
						}
						error += "\nAre you sure it is a plugin archive?\n";
						tab.setValue(VARIABLE_MESSAGE, error);
						tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
						return;
					}
					// With a README present, source without classes is only a warning and the
					// upload continues.
					if (foundJava && !foundClass) {
						warning += "Warning: File contains Java source, but not Java classes." +
							" Are you sure it is a plugin archive?\n";
					}

					 
					// Move the tmp file into the plugin directory
					String path = TtConfig.cfgPluginFilename(PLUGINS_DIRECTORY,filename);
					File realFile = new File(path);
					// Removes any existing archive of the same name so the rename can take its
					// place; renameTo may fail when the target exists.
					realFile.delete();	// If it already exists, remove it
					if (!tmpFile.renameTo(realFile)) {
						warning += "The archive could not be renamed - using a generated file name\n";
					}
					
					// Add this archive to the list
		    		Vector<PluginArchive> archiveList = (Vector<PluginArchive>) tab.getValue(VARIABLE_ARCHIVE_LIST);
		    		PluginArchive pa = new PluginArchive(path);
		    		for (Iterator<PluginArchive> it = archiveList.iterator(); it.hasNext();) {
		    			if (it.next().getName().equals(filename)) {
		    				it.remove();
		    			}
		    		}
		    		archiveList.add(pa);
					// Selects the uploaded archive so the JSP shows it.
					tab.setValue(VARIABLE_SELECTED_ARCHIVE, filename);
					if (!warning.equals("")) {
							tab.setValue(VARIABLE_MESSAGE, warning);
							tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff4400");
							return;
					}
					// Success with no warnings leaves an empty message and no colour.
					tab.setValue(VARIABLE_MESSAGE, "");
					tab.removeValue(VARIABLE_MESSAGE_COLOR);
					return;
				}
		    }		

		} catch (FileUploadException e) {
			// A body that cannot be parsed as multipart is reported rather than thrown.
			tab.setValue(VARIABLE_MESSAGE, "Error: Could not upload file\n" + e.toString());
			tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
			return;
		} finally {
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	
	}
	/**
	 * Deletes one archive by name. If the cached list has not been built, it returns without
	 * touching disk. A name whose canonical path falls outside the plugins folder, such as
	 * "../x.parc", is refused with a message. Otherwise the file is deleted, the outcome reported,
	 * and the matching list entry removed whether or not the file delete succeeded.
	 */
	private void deletePluginArchives(FsaTab tab, String archive) throws RepositoryException, ServletException {
		
		Vector<PluginArchive> archiveList =
			(Vector<PluginArchive>) tab.getValue(VARIABLE_ARCHIVE_LIST);
		if (archiveList == null) {
			return;
		}
		
		String path = TtConfig.cfgPluginFilename(PLUGINS_DIRECTORY,archive);
		if (path == null) {
			throw new ServletException("The plugin config directory is not deefined properly");
		}
		try {
			File pluginDir = new File(TtConfig.cfgPluginDirectory(PLUGINS_DIRECTORY));
			if (!isInsideDirectory(pluginDir, new File(path))) {
				tab.setValue(VARIABLE_MESSAGE, "The archive could not be deleted: invalid archive name.");
				tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
				return;
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}
		if (!(new File(path)).delete()) {
			String msg =
				"The archive could not be deleted. It may be in use by another process.";
			tab.setValue(VARIABLE_MESSAGE, msg);
			tab.setValue(VARIABLE_MESSAGE_COLOR, "#ff0000");
		} else {
			String msg =
				"Removed plugin archive " + archive + "\n\n" 
				+"Please note:\n"
				+"The archive has been removed, but the files it contains will not have\n"
				+"been de-installed. Press 'Install all Plugins' if you wish to de-install\n"
				+"and then reinstall the plugins.";
			tab.setValue(VARIABLE_MESSAGE, msg);
			tab.removeValue(VARIABLE_MESSAGE_COLOR);
		}
		// Stops right after removing the first match, so the enumeration is not advanced over a
		// changed Vector.
		Enumeration<PluginArchive> enumeration = archiveList.elements();
		while (enumeration.hasMoreElements()) {
			PluginArchive parc = enumeration.nextElement();
			if (parc.getName().equals(archive)) {
				archiveList.remove(parc);
				break;
			}
		}
	}
	/**
	 * Builds the list only when the tab has none. It takes the plugins folder entries whose names
	 * end in ".parc" (case-sensitive), sorts them with the PluginArchive natural order, and caches
	 * them. Later calls return an enumeration over the cached Vector without rereading the folder,
	 * so changes made outside this servlet are not seen.
	 */
	public static Enumeration<PluginArchive> loadPluginArchives(FsaTab tab) throws XpcException, RepositoryException {
		
		// Get the list of plugin archives
		Vector<PluginArchive> archiveList =
			(Vector<PluginArchive>) tab.getValue(VARIABLE_ARCHIVE_LIST);
		if (archiveList == null) {
			archiveList = new Vector<PluginArchive>();
			
			// Get a list of the files in the plugins directory
			Enumeration<NorbelioConfigFile> configFiles = TtConfig.cfgFiles(PLUGINS_DIRECTORY, null, null);		
			int i = 0;
			
			// Add each file to the list
			while (configFiles.hasMoreElements()) {
				NorbelioConfigFile archive = configFiles.nextElement();
				String archiveName = archive.getName();
				if (archiveName.endsWith(".parc")) {
					// Add to list
					PluginArchive pa = new PluginArchive(archive.getPath());
					archiveList.add(pa);
				}
				i++;
			}
			Collections.sort(archiveList);
	    	tab.setValue(VARIABLE_ARCHIVE_LIST, archiveList);
		}
	    return archiveList.elements();
	}
	/**
	 * Runs in three passes over the cached archives: class files into the plugin JAR, config files
	 * under the plugin config folder, and web files under the web root. The config folders are
	 * cleared first. Each archive is verified in the first pass, and the later passes rely on the
	 * file types that verification set. Counts of installed, ignored and failed files end up in
	 * the tab message. EvnoriaException and IOException are logged and rethrown, and the finally
	 * block closes any open zip and the JAR.
	 */
	private void installPlugins(FsaTab tab) throws EvnoriaException, IOException{
		ZipFile archiveZip = null;
		JarOutputStream pluginJar = null;
		try {
			logger.info("INSTALLING CUSTOM PLUGINS");
			int errorCnt = 0;
			int ignoreCnt = 0;
			int installCnt = 0;
			String message = "";
			String sep = System.getProperty("file.separator");
	
			// Get the folder where the web files will be installed.
			String webappDir = NorbeLio.getWebappsDir();
			// Both roots must be configured, and the web root and its JAR folder must already
			// exist; nothing is created or cleared before these checks pass.
			if (webappDir == null) {
				throw new XpcException("The webapps directory is not deefined properly");
			}
			String configRoot = NorbeLio.getPluginConfigDir();
			if (configRoot == null) {
				throw new XpcException("The plugin config directory is not defined properly");
			}
			String webRoot = webappDir + sep + "phinza";
			
			File tmpFile;
	
			// Ensure the web installation root folder exists
			tmpFile = new File(webRoot);
			if (!tmpFile.exists() || (!tmpFile.isDirectory())) {
				throw new XpcException("Unknown directory " + webRoot);
			}
			String jarDir = webRoot + sep + PLUGIN_JAR_DIRECTORY;
			tmpFile = new File(jarDir);
			if (!tmpFile.exists() || (!tmpFile.isDirectory())) {
				throw new XpcException("Unknown directory " + jarDir);
			}
	
			logger.info("  De-installing current Plugins.");
			
			// Remove current web config files
			clearConfigDirectory("conf", null);
			clearConfigDirectory("conf-xpc", null);
			clearConfigDirectory("conf-local", "mail.conf");
			clearConfigDirectory("conf-local", "sms.conf");
			clearConfigDirectory("conf-exportDb", null);
			clearConfigDirectory("dataModel", null);
			
			// Remove any current workflow modules
			clearConfigDirectory("conf-workflow", null);
				
			// Open the plugin classes JAR file, for writing.
			String pluginJarPath = jarDir + sep + PLUGIN_JAR_NAME;
			logger.info("  Installing Plugin Classes into " + pluginJarPath + ".");
			// The plugin JAR is rebuilt from scratch on every install. Opening it truncates the
			// existing file, so classes from removed archives disappear from it. Because it is
			// opened before the archive loops, an IOException in those loops leaves it holding
			// only the entries written so far.
			FileOutputStream pluginJarOs = new FileOutputStream(pluginJarPath);
			pluginJar = new JarOutputStream(pluginJarOs);
			
			// Go through each archive
			Enumeration<PluginArchive> archives = loadPluginArchives(tab);
			while (archives.hasMoreElements()) {
				PluginArchive archive = archives.nextElement();
				archive.verify();	// the file types are only known once verified
				int cnt = 0;
				// Kept in the method-level variable so the finally block can close it if a copy
				// fails partway.
				archiveZip = new ZipFile(new File(archive.getPath()));
		
				// Check each file in the archive
				Enumeration<PluginFile> files = archive.getFiles();
				while (files.hasMoreElements()) {
	
					// Ignore files that can't be installed
					PluginFile file = files.nextElement();
					// Errors and ignored files are counted only in this first pass; the later
					// passes skip them silently, so each file is counted once.
					if (file.hasError()) {
						errorCnt++;
						continue;
					}
					if (file.isIgnored()) {
						ignoreCnt++;
						continue;
					}
					if (file.isReadme()) {
						continue;
					}
					
					// Handle the file
					String path = file.getPath();
					String description = file.getDescription();
					// The entry is looked up by the path recorded during verification.
					ZipEntry entry = archiveZip.getEntry(path);
					if (file.isClass()) {
	
						// Copy the class file to the jar
						if (cnt++ == 0) {
							logger.info("      From " + archive.getName() + ":");
						}
						logger.info("      + " + path + " (" + description + ")");
						
						InputStream is = archiveZip.getInputStream(entry);
						
						// Remove "eclipse build" folders
						String newPath = path;
						// Class files under PluginFileTypes.ECLIPSE_BUILD_DIR lose that prefix in
						// the JAR. Two archives giving the same resulting name make putNextEntry
						// throw a ZipException, which aborts the install as an IOException.
						if (newPath.startsWith(PluginFileTypes.ECLIPSE_BUILD_DIR)) {
							newPath = newPath.substring(PluginFileTypes.ECLIPSE_BUILD_DIR.length());
						}
						JarEntry jarEntry = new JarEntry(newPath);
						pluginJar.putNextEntry(jarEntry);
						
						
						// Write the file to the JAR.
						byte[] arr = new byte[4096];
						// Copies in 4 KB chunks until read returns -1.
						while (true) {
							int len = is.read(arr);
							if (len < 0) {
								break;
							}
							pluginJar.write(arr, 0, len);
						}
						pluginJar.closeEntry();
						is.close();
						installCnt++;
					}
				}
	
				archiveZip.close();
				archiveZip = null;
			}
					
			// Go through each archive copying the config files
			logger.info("  Installing Config files into " + configRoot + ".");
			archives = loadPluginArchives(tab);
			int configCount = 0;
			while (archives.hasMoreElements()) {
				PluginArchive archive = archives.nextElement();
				int cnt = 0;
				archiveZip = new ZipFile(new File(archive.getPath()));
		
				// Check each file in the archive
				Enumeration<PluginFile> files = archive.getFiles();
				while (files.hasMoreElements()) {
	
					// Ignore files that can't be installed
					PluginFile file = files.nextElement();
					if (file.hasError() || file.isIgnored() || file.isReadme()) {
						continue;
					}
					
					// Handle the file
					String path = file.getPath();
					String description = file.getDescription();
					ZipEntry entry = archiveZip.getEntry(path);
					// The "config/" prefix is stripped before the path is joined to the config
					// root. For example, "config/conf/a.conf" is written to
					// configRoot/conf/a.conf.
					String prefix = "config/";
					if(path.startsWith(prefix)) {
						path = path.substring(prefix.length());
					}
					if (file.isConfig()) {
	
						// Copy the config file into the config directory
						if (cnt++ == 0) {
							logger.info("      From " + archive.getName() + ":");
						}
						logger.info("      + " + path + " (" + description + ")");
						
						String destination = configRoot + sep + path;
						File destFile = new File(destination);
						// The canonical check rejects paths that would leave the config root, such
						// as ones containing "..". Such a path is logged and counted as an error,
						// and the remaining files are still installed.
						if (!isInsideDirectory(new File(configRoot), destFile)) {
							logger.error("      Invalid path " + path);
							errorCnt++;
							continue;
						}
						// Creates missing parent folders so nested config paths can be written.
						if (!destFile.getParentFile().exists()) {
							destFile.getParentFile().mkdirs();
						}
						InputStream is = archiveZip.getInputStream(entry);
						FileOutputStream os = new FileOutputStream(destination);
						if (os == null) {
							throw new EvnoriaException("Could not open/create '" + destination + "'");
						}
						byte[] arr = new byte[4096];
						while (true) {
							int len = is.read(arr);
							if (len < 0) {
								break;
							}
							os.write(arr, 0, len);
						}
						os.close();
						is.close();
						installCnt++;
					}
				}
	
				archiveZip.close();
				archiveZip = null;
				configCount++;
			}
					
			// Go through each archive copying the web content
			logger.info("  Installing Web files into " + webRoot + ".");
			archives = loadPluginArchives(tab);
			int webCount = 0;
			while (archives.hasMoreElements()) {
				PluginArchive archive = archives.nextElement();
				int cnt = 0;
				archiveZip = new ZipFile(new File(archive.getPath()));
		
				// Check each file in the archive
				Enumeration<PluginFile> files = archive.getFiles();
				while (files.hasMoreElements()) {
	
					// Ignore files that can't be installed
					PluginFile file = files.nextElement();
					if (file.hasError() || file.isIgnored() || file.isReadme()) {
						continue;
					}
					
					// Handle the file
					String path = file.getPath();
					String description = file.getDescription();
					ZipEntry entry = archiveZip.getEntry(path);
					// The "WebContent/" prefix is stripped the same way, so "WebContent/js/x.js"
					// lands in webRoot/js/x.js.
					String prefix = "WebContent/";
					if(path.startsWith(prefix)) {
						path = path.substring(prefix.length());
					}
					if (file.isWeb()) {
	
						// Copy the web file into the WAR directory
						if (cnt++ == 0) {
							logger.info("      From " + archive.getName() + ":");
						}
						logger.info("      + " + path + " (" + description + ")");
						
						String destination = webRoot + sep + path;
						File destFile = new File(destination);
						// The same containment rule applies to the web root; a rejected path
						// counts as an error.
						if (!isInsideDirectory(new File(webRoot), destFile)) {
							logger.error("      Invalid path " + path);
							errorCnt++;
							continue;
						}
						File destDir = new File(destFile.getParent());
						destDir.mkdirs();
						InputStream is = archiveZip.getInputStream(entry);
						FileOutputStream os = new FileOutputStream(destination);
						if (os == null) {
							throw new EvnoriaException("Could not open/create '" + destination + "'");
						}
						byte[] arr = new byte[4096];
						while (true) {
							int len = is.read(arr);
							if (len < 0) {
								break;
							}
							os.write(arr, 0, len);
						}
						os.close();
						is.close();
						installCnt++;
					}
				}
	
				archiveZip.close();
				archiveZip = null;
				webCount++;
			}
	
			// Add a README entry to the JAR
			String readme = "This JAR file contains plugin classes loaded using FSA";
			// The README entry is written after all class entries; finish completes the JAR before
			// it is closed.
			JarEntry jarEntry = new JarEntry("README");
			pluginJar.putNextEntry(jarEntry);
			pluginJar.write(readme.getBytes());
			pluginJar.closeEntry();
			pluginJar.finish();
			pluginJar.close();
	
			// Display a completion message
			String header;
			String messageColor;
			// Any error, whether from verification or from a rejected path, turns the result red,
			// even though the other files were installed.
			if (errorCnt > 0) {
				header = "Plugin installation could not be completed:\n\n";
				messageColor = "#ff0000";
				logger.error("  Plugin Installation was not completed");
			} else {
				header = "Plugin installation complete:\n\n";
				messageColor = "#0000ff";
				logger.info("  Plugin Installation complete");
			}		
			message = header
				+ "-   " + installCnt + " files installed\n"
				+ "-   " + ignoreCnt + " files ignored\n"
				+ "-   " + errorCnt + " errors\n\n"
				+ "Note: You may need to restart the server for plugins to become effective.\n\n"
				+ message;
			tab.setValue(VARIABLE_MESSAGE, message);
			tab.setValue(VARIABLE_MESSAGE_COLOR, messageColor);
			
			// Clears the selection after an install.
			tab.setValue(VARIABLE_SELECTED_ARCHIVE, "");
		} catch(EvnoriaException e) {
			logger.error("Error updating plugins: " + e);
			throw e;
		} catch(IOException e) {
			logger.error("Error updating plugins: " + e);
			throw e;
		} finally {
			if (archiveZip != null) {
				try {
					archiveZip.close();
				} catch(Exception e) {
					// Ignore errors
				}
			}
			if (pluginJar != null) {
				try {
					pluginJar.close();
				} catch(Exception e) {
					// Ignore errors
				}
			}
		}
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator prevents a sibling match: without it, /data/plugins2/x would count as inside
	 * /data/plugins. The folder itself is never counted as inside it.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	/**
	 * Resolves the subfolder through TtConfig, creates it if it is missing, and clears it while
	 * keeping its top-level WARNING file.
	 */
	private void clearConfigDirectory(String subDirectory, String suffix) throws RepositoryException {
		File dir;
	
		dir = new File(TtConfig.cfgPluginDirectory(subDirectory));
		if (!dir.exists()) {
			dir.mkdir();
		}
		clearDirectory(dir, suffix, true);
	}
	/**
	 * With a null suffix it removes every file and recursively empties and deletes subfolders.
	 * With a suffix it only deletes files whose names end with it and leaves subfolders alone.
	 * Nested calls pass keepWarningFile as false, so a WARNING file is kept only at the top level.
	 */
	private void clearDirectory(File dir, String suffix, boolean keepWarningFile) {
		File[] files = dir.listFiles();
		for (int i=0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				if (suffix == null) {
					clearDirectory(file, suffix, false);
					file.delete();
					logger.info("    - " + file.getPath() + " (directory)");
				}
			} else {
				String name = file.getName();
				if ((!keepWarningFile || !name.equals("WARNING"))) {
					if ((suffix == null) || (name.endsWith(suffix))) {
						logger.info("    - " + file.getPath());
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Reuses the tab already open for this servlet, or creates one. It makes the tab current,
	 * resets the selection, sets ignored files to hidden, and clears messages and prompts. The
	 * list is shown only if checkSignedin returns false; when it returns true nothing more is
	 * displayed here.
	 */
	protected static void newTab(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException, EvnoriaException {
		
		// Create a new tab
		String label = getLabel();
		FsaTab tab = FsaTab.getTabForServlet(req, res,
			PluginListServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res,
				PluginListServlet.class.getName(),
				label, "workbench2/utility1.gif", "workbench2/utility2.gif");
		}
		
		// Set the tab to be the current one
		FsaTab.setCurrentTab(req, res, tab.getId());
		
		// Initialise the tab
		tab.setValue(VARIABLE_SELECTED_ARCHIVE, "");
		tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "Y");

		tab.removeValue(VARIABLE_MESSAGE);
		tab.removeValue(VARIABLE_MESSAGE_COLOR);
		tab.removeValue(VARIABLE_DELETE_ARCHIVE);
		tab.removeValue(VARIABLE_INSTALL_PLUGINS);

		// If not signed in, display the sign in page
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		
		// Display the plugin archive list
		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(),
			"Import", SHOW_FILTER, false);
	}
	/**
	 * The upload path and newTab use this label to look up the tab, so both find the same one.
	 */
	private static String getLabel() {
		String label = "";
		label += "Imported PARCs";
		return label;
	}
	/**
	 * Posts, including multipart uploads, go through the same handling as gets.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
}
