package norbelio.workbench;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDSavableAsFile;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * One directory under the development directory. Its files are scanned lazily on first use, and
 * each file carries a parc and an export selection. Selections are saved to the parc-files and
 * export-files lists, and the selected files can be streamed out as a zip.
 */
public class ParcProject {
	
	static Logger logger = LoggerFactory.getLogger(ParcProject.class);
	
	private static final String PLUGIN_ARCHIVE_PROJECT_PREFIX = "parc_";
	public static final String PARC_FILES = "parc-files";
	public static final String PARC_FILES_TEMPORARY = PARC_FILES + ".temporary";
	public static final String EXPORT_FILES = "export-files";
	public static final String EXPORT_FILES_TEMPORARY = EXPORT_FILES + ".temporary";

	private static final String README_FILE = "README.txt";
	
	private String name;			// Eg "parc_icf"
	private String path;			// Eg "/home/<user>/workspace/parc_icf"
	/**
	 * Becomes true only after a complete scan, so later calls to getFilesForPluginProject do
	 * nothing.
	 */
	private boolean loaded = false;

	private PluginFileTypes fileTypes = new PluginFileTypes();
	/**
	 * Passed to getChild during the scan. Every selection and export pass works through its
	 * values.
	 */
	private Hashtable<String, ArchivableFile> idLookup = new Hashtable<String, ArchivableFile>();
	/**
	 * Keyed by directory pseudo path, with top-level files under ".".
	 */
	private Hashtable<String, ArchivableDirectory> dirLookup = new Hashtable<String, ArchivableDirectory>();
	/**
	 * Cleared whenever findDirectory adds a directory, so getDirList rebuilds its sorted copy.
	 */
	private boolean dirlistSorted = false;
	private Vector<ArchivableDirectory> sortedDirlist = null;
	

	/**
	 * Paths are relative to the project. Parents come before children because mkdir creates only
	 * one level.
	 */
	private String[] defaultPluginConfigDirectories = {
			"config",
			"config/conf",
			"config/conf-xpc",
			"config/setup",
			"config/conf-exportDb",
			"config/uimTests",
			"config/conf-ui",
	};
	
	/**
	 * This constructor creates a plugin project with a given path,
	 * but it does not access the directory to get any contents.
	 * We do that later, if and when we have to.
	 * 
	 * @param dir
	 */
	private ParcProject(File dir) {
	
		this.path = dir.getPath();
		this.name = dir.getName();
	}
	
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
	
	/**
	 * Return a list of the project directories found in the development directory.
	 * 
	 * @throws RepositoryException 
	 */
	public static Vector<ParcProject> getParcProjects() throws RepositoryException {
		// Every subdirectory of the development directory becomes a project, whatever its name. No
		// files are read here.
		Vector<ParcProject> list = new Vector<ParcProject>();
		
		// Get a list of files within all projects
		String develDir = NorbeLio.getDevelDir();
		File dir = new File(develDir);
		File[] children = dir.listFiles();
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				ParcProject proj = new ParcProject(children[i]);
				list.add(proj);
			}
		}
		return list;
	}
	
	
	
	private void getFilesForPluginProject() throws RepositoryException, IOException {
				
		// Keep a list of all files and directories.
		if (!loaded) {
			// Lock this project
			synchronized (this) {
				
				// Read the directory and initialise the archivable files and directories.
				File devel = new File(path);
				String[] children = devel.list();
				for (int i = 0; i < children.length; i++) {
					// Top-level pseudo paths have no prefix, for example "config".
					String childPath = path + File.separatorChar + children[i];
					String childPseudoPath = children[i];
					checkConfigFile(childPath, childPseudoPath);
				}

				// The |= operator does not short-circuit, so both lists are always applied, parc
				// first. Defaults are used only when neither list selected any known file.
				boolean someWereSet = false;
				someWereSet |= setSelectedFilesFromFileList(true);
				someWereSet |= setSelectedFilesFromFileList(false);
				if (!someWereSet)
					setDefaultSelection();
				
				dirlistSorted = false;
				loaded = true;
			}
		}
	}
		
	/**
	 * Walks the tree recursively. "CVS" directories are skipped at any depth, ".settings" only at
	 * the top level. Files under config/transform-batch/ and files named "backup.20..." are never
	 * recorded.
	 */
	private void checkConfigFile(String path, String pseudoPath) throws IOException {
		
		File file = new File(path);
		
		if (file.isDirectory()) {
			
			// Ignore CVS directories and the .settings directory
			if (file.getName().equals("CVS"))
				return;
			if (pseudoPath.equals(".settings"))
				return;
			
			// Follow subdirectories
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				// Deeper paths are joined with '/', for example "config" and "conf" give
				// "config/conf".
				String childPath = dirname(path) + children[i];
				String childPseudoPath = dirname(pseudoPath) + children[i];
				checkConfigFile(childPath, childPseudoPath);
			}
			return;
		}
		
		// Check the file.
		if (pseudoPath.startsWith("config/transform-batch/"))
			return;
		
		if (file.getName().startsWith("backup.20"))
			return;
		
		// A regular file
		int type = fileTypes.getFileType(pseudoPath);
		// For example, "config/conf/a.xml" belongs to "config/conf", and a top-level file with no
		// parent belongs to ".".
		String dirPseudoPath = new File(pseudoPath).getParent();
		if (dirPseudoPath == null)
			dirPseudoPath = ".";
		ArchivableDirectory dir = findDirectory(dirPseudoPath);
		ArchivableFile cf = dir.getChild(idLookup, path, pseudoPath, type, false);
		cf.setStatus(fileTypes);
	}



	/**
	 * Search our list of directories for a specific pseudo pathname.
	 * If we don't have one, create a new one and add it to the list.
	 * 
	 * @param pseudoPath
	 */
	private ArchivableDirectory findDirectory(String pseudoPath) {
		ArchivableDirectory dir = dirLookup.get(pseudoPath);
		if (dir == null) {
			dir = new ArchivableDirectory(pseudoPath);
			dirLookup.put(pseudoPath, dir);
			dirlistSorted = false;
		}
		return dir;
	}

	/**
	 * Given a directory name that does not end in a slash
	 * ('/'), append a trailing slash. Trailing slashes are
	 * handy elsewhere in this module.
	 * 
	 * Appending a '/' will always work, except when the directory
	 * is '' (i.e. the top level directory).
	 * 
	 * @param dir
	 */
	private static String dirname(String dir) {
		
		// For example, "config" gives "config/", "config/" is unchanged, and "" stays "".
		if (dir.equals("")) {
			return "";
		}
		if (!dir.endsWith("/"))
			dir += "/";
		return dir;
	}

	


	/**
	 * Returns false without touching any selection when the list file is absent. Otherwise every
	 * known file is set, so files missing from the list are deselected. Lines are trimmed, blank
	 * and "#" lines are ignored, and lines naming unknown files have no effect. Returns true only
	 * if at least one known file matched.
	 */
	public boolean setSelectedFilesFromFileList(boolean useParcFile) throws IOException {

		Hashtable<String,String> selectedFilesList = new Hashtable<String,String>();
		
		// Search the list of files in 'parc-files' or 'export-files', and set the
		// selection to true for every file in the list.
		String filesFile = useParcFile?PARC_FILES:EXPORT_FILES; 
		String configFile = path + File.separatorChar + filesFile;
		if (!new File(configFile).exists()) {
			// The selection file doesn't exist
			return false;
		}
		FileReader fr = new FileReader(configFile);
		BufferedReader in = new BufferedReader(fr);
		while (true) {
			String line = in.readLine();
			if (line == null)
				break;
			String filename = line.trim();
			if (!filename.startsWith("#") && !filename.equals(""))
				selectedFilesList.put(line.trim(), "-");
		}
		in.close();
		fr.close();		
		
		boolean someSet = false;
		
		Collection<ArchivableFile> cc = idLookup.values();
		Object[] array = cc.toArray();
		for (int i = 0; i < array.length; i++) {
			ArchivableFile file = (ArchivableFile) array[i];
			
			// Set the selection status
			String path = file.getPseudoPath();
			boolean selected = selectedFilesList.get(path) != null;
			if (useParcFile)
				file.setSelectedForParc(selected);
			else
				file.setSelectedForExport(selected);
			
			if (selected) {
				someSet = true;
			}
		}
		
		return someSet;
	}
	
	/**
	 * The checkboxes are named "p"+id and "e"+id, and presence alone selects. Each list is written
	 * to a temporary file and replaces the real one only when the content differs. Returns true if
	 * either list was replaced.
	 */
	public synchronized boolean setSelectedFilesFromRequest(HttpServletRequest req, HttpServletResponse res) throws IOException, RepositoryException {
		
		boolean changes = false;
		Vector<String> parcFileList = new Vector<String>();
		Vector<String> exportFileList = new Vector<String>();
		Iterator<String> i = idLookup.keySet().iterator();
		while (i.hasNext()) {
			String id = i.next();
			ArchivableFile file = idLookup.get(id);
			String val = req.getParameter("p" + id);
			boolean selected = val != null;
			file.setSelectedForParc(selected);
			if (selected) {
				parcFileList.add(file.getPseudoPath());
			}
			
			val = req.getParameter("e" + id);
			selected = val != null;
			file.setSelectedForExport(selected);
			if (selected) {
				exportFileList.add(file.getPseudoPath());
			}
		}
		
		// Sort the parc file list
		Collections.sort(parcFileList);
		
		// Write the parc-files temporary 'config' file
		String parcFilesTmpFile = path + File.separatorChar + PARC_FILES_TEMPORARY;
		String parcFiles = path + File.separatorChar + PARC_FILES;
		FileOutputStream parcOs = new FileOutputStream(parcFilesTmpFile);
		PrintWriter parcPw = new PrintWriter(parcOs);
		i = parcFileList.iterator();
		while (i.hasNext()) {
			String pseudoPath = i.next();
			parcPw.println(pseudoPath);
		}
		parcPw.close();
		parcOs.close();
		
		
		// When the list is unchanged, the temporary file is deleted so no ".temporary" file is
		// left behind.
		if (DDSavableAsFile.fileChanged(parcFiles, parcFilesTmpFile)) {
			File from = new File(parcFilesTmpFile);
			File to = new File(parcFiles);
			if (to.exists())
				to.delete();
			from.renameTo(to);
			changes = true;
		} else {
			File from = new File(parcFilesTmpFile);
			from.delete();
		}
		
		
		
		// Write the export-files temporary 'config' file
		String exportFilesTmpFile = path + File.separatorChar + EXPORT_FILES_TEMPORARY;
		String exportFiles = path + File.separatorChar + EXPORT_FILES;
		FileOutputStream exportOs = new FileOutputStream(exportFilesTmpFile);
		PrintWriter exportPw = new PrintWriter(exportOs);
		i = exportFileList.iterator();
		while (i.hasNext()) {
			String pseudoPath = i.next();
			exportPw.println(pseudoPath);
		}
		exportPw.close();
		exportOs.close();
		
		
		if (DDSavableAsFile.fileChanged(exportFiles, exportFilesTmpFile)) {
			File from = new File(exportFilesTmpFile);
			File to = new File(exportFiles);
			if (to.exists())
				to.delete();
			from.renameTo(to);
			changes = true;
		} else {
			File from = new File(exportFilesTmpFile);
			from.delete();
		}
		
		return changes;
	}

	/**
	 * A file is selected only when exactly one of parc or export may hold it. Files allowed in
	 * both or neither, ignored files and files in error stay unselected.
	 */
	public void setDefaultSelection() {

		// Select all files that are explicitly on or off, but not
		// for those which are identical or would logically go
		// either way.
		Collection<ArchivableFile> cc = idLookup.values();
		Object[] array = cc.toArray();
		for (int i = 0; i < array.length; i++) {
			ArchivableFile file = (ArchivableFile) array[i];
			
			file.setSelectedForExport(false);
			file.setSelectedForParc(false);
			if (!file.getIgnore()) {
				if (!file.hasError()) {
					if (! (file.canBeInExport() && file.canBeInParc())) {
						if (file.canBeInExport())
							file.setSelectedForExport(true);
						if (file.canBeInParc())
							file.setSelectedForParc(true);
					}
				}
			}
		}
	}

	
	/**
	 * Return an enumerator of ArchivableDirectory objects.
	 * 
	 * @throws RepositoryException
	 * @throws IOException 
	 */
	public Enumeration<ArchivableDirectory> getDirList() throws RepositoryException, IOException {
		
		// Performs the one-time scan before the directory list is used.
		getFilesForPluginProject();
			
		// If the saved list of sorted directories is out
		// of date, recreate it.
		if (!dirlistSorted) {
			
			// Get an array of objects in the hash file list.
			Vector<ArchivableDirectory> list = new Vector<ArchivableDirectory>();
			Collection<ArchivableDirectory> cc = dirLookup.values();
			
			// Sort into a vector (this uses our comparator)
			Iterator<ArchivableDirectory> i = cc.iterator();
			while (i.hasNext()) {
				ArchivableDirectory dir = i.next();
				list.add(dir);
			}
			Collections.sort(list);
			sortedDirlist = list;
			dirlistSorted = true;	
		}
		
		return sortedDirlist.elements();
	}
	


	/**
	 * Streams a zip of the selected, non-ignored files, with entries named by pseudo path. Errors
	 * are logged rather than thrown, so the client may receive a partial download.
	 */
	public void exportArchive(HttpServletResponse res, boolean exportParc) throws RepositoryException, IOException {
		
		String desc = exportParc?"plugin archive":"config";
		try {
			
			String suffix = exportParc?".parc":".export";
			res.setContentType("application/parc");
			res.setHeader("Content-Disposition", "attachment; filename=" + name + suffix);
			
			ServletOutputStream os = res.getOutputStream();
			ZipOutputStream zipOutputStream = new ZipOutputStream(os);
	
			// Indicate we will be writing deflated entries
			zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
	
			// Scan through all selected files, and add entries for them
			Collection<ArchivableFile> cc = idLookup.values();
			Object[] array = cc.toArray();
			for (int i = 0; i < array.length; i++) {
				ArchivableFile cf = (ArchivableFile) array[i];
				if (cf.getIgnore())
					continue;
				boolean selected = exportParc?cf.getSelectedForParc():cf.getSelectedForExport();
				if (!selected)
					continue;
				String path = cf.getRealPath();
				String pseudoPath = cf.getPseudoPath();
				File file = new File(path);
				byte[] buf = new byte[4096];
	
				// Read the file, so we can calculate the CRC
				CRC32 crc32 = new CRC32();
				FileInputStream fileInputStream = new FileInputStream(file);
				int n;
				while ((n = fileInputStream.read(buf)) > -1) {
					crc32.update(buf, 0, n);
				}
				fileInputStream.close();
				
		
				// Create a zip entry for this file.
				ZipEntry zipEntry = new ZipEntry(pseudoPath);
				zipEntry.setSize(file.length());
				zipEntry.setTime(file.lastModified());
				zipEntry.setCrc(crc32.getValue());
				zipOutputStream.putNextEntry(zipEntry);
	
				// Read the file again, and add it to our zip entry
				fileInputStream = new FileInputStream(file);
				while ((n = fileInputStream.read(buf)) > -1) {
					zipOutputStream.write(buf, 0, n);
				}
				fileInputStream.close();
				zipOutputStream.closeEntry();
			}
			zipOutputStream.close();
		} catch (Exception e) {
			// Write out the error, then the user knows where to look
			logger.error("Error exporting " + desc + ": " + name + ": " + e.toString());
			System.out.println("Error exporting " + desc + ": " + name + ": " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the directory did not exist beforehand.
	 */
	private boolean checkDirectoryExists(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdir();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true when any directory or the README was created.
	 */
	public boolean checkFilesAndDirectoriesExist() throws IOException, RepositoryException {
		boolean wereChanges = false;
		
		for (int i = 0; i < defaultPluginConfigDirectories.length; i++) {
			// Check this directory
			wereChanges |= checkDirectoryExists(path + File.separatorChar + defaultPluginConfigDirectories[i]);
		}

		// web content - Where to store custom handlers
		wereChanges |= checkDirectoryExists(path + "/WebContent");
		wereChanges |= checkDirectoryExists(path + "/WebContent/custom");
		
		// Custom classes
		wereChanges |= checkDirectoryExists(path + "/src/itasm");
		wereChanges |= checkDirectoryExists(path + "/src/itasm/custom");

		// README file
		String readmePath = path + File.separatorChar + README_FILE;
		File readmeFile = new File(readmePath);
		// An existing README is never overwritten.
		if (readmeFile.exists() == false) {
			// path doesn't exist
			FileOutputStream os = new FileOutputStream(readmePath);
			PrintWriter pw = new PrintWriter(os);
			pw.println("Plugin Archive '" + name + "'");
			pw.println("This plugin archive (parc) adds support for....");
			pw.close();
			os.close();

			wereChanges = true;
		}

		return wereChanges;
	}
	
	public String toString() {
		return name;
	}
	
}
