package norbelio.workbench;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * One entry of a plugin zip, split into directory and name, classified by verify() and able to
 * open its own content.
 */
public class PluginFile implements Comparable<PluginFile> {
	
	private String archivePath;
	private String path;
	private String name;
	private String directory;
	private String description = "";
	private String status = "";
	private String notes = "";
	private boolean hasError = false;
	private boolean ignore = false;
	private boolean isReadme = false;
	private boolean isClass = false;
	private boolean isConfig = false;
	private boolean isWeb = false;
	private ZipFile archiveFileWhileGettingContent = null;

	public PluginFile(String _archivePath, String _path) {
		this.archivePath = _archivePath;
		this.path = _path;

		// Get the directory and file name
		int pos = path.lastIndexOf("/");
		if(pos < 0) {
			this.directory = "";
			this.name = path;
		} else {
			this.directory = path.substring(0, pos);
			this.name = path.substring(pos + 1);
		}
	}

	/*
	 * Verify this file can be used within the designated project.
	 * 
	 * @param projectType The category of archive the file must belong to.
	 */
	public void verify(PluginFileTypes fileTypes, int projectType)
	{
		int type = fileTypes.getFileType(path);

		// A file outside the allowed category stops here, so it is never marked ignored or given a
		// type flag.
		if(!fileTypes.inCategory(type, projectType)) {
			// This is in a directory category the project dosn't support
			this.description = fileTypes.getFileDescription(type);
			hasError = true;
			status = "does not belong here";
			if(projectType == 1) {
				notes = "There are files that don't belong in a plugin archive: " + description;
			} else if(projectType == 2) {
				notes = "There are files that don't belong in an export file: " + description;
			} else {
				notes = "There are files that don't belong in this type of archive: " + description;
			}
			return;
		}
		
		
		// Ignored files skip type checks and the directory check, and never get an error.
		if(fileTypes.isIgnored(type)) {
			// This file will be ignored. 
			this.description = fileTypes.getFileDescription(type);
			ignore = true;
			status = "ignored";
		} else {
			
			// Determine the type of file
			if(fileTypes.isReadme(type)) {
				description = fileTypes.getFileDescription(type);
				isReadme = true;
				status = "ok";
			} else if(fileTypes.isClass(type)) {
				// Unfortunately we have to explicitly check the type of java class file
				String classType = fileTypes.getClassDescription(archivePath, path);
				if(classType == null) {
					description = "Incompatible class file";
					status = "error";
					hasError = true;
				} else {
					description = classType;
					isClass = true;
					status = "ok";
				}
			
			} else if(fileTypes.isWeb(type)) {
				description = fileTypes.getFileDescription(type);
				isWeb = true;
				status = "ok";
				
			} else if(fileTypes.isConfig(type)) {
				description = fileTypes.getFileDescription(type);
				isConfig = true;
				status = "ok";
				
			} else {
				// Error - unknown file type
				description = fileTypes.getFileDescription(type);
				status = "error";
				hasError = true;
			}
			
			
			// Check this file is in the right directory.
			if(fileTypes.isWrongDirectory(type)) {
				this.status = "wrong directory";
				this.hasError = true;
				String desc = fileTypes.getFileDescription(type);
				String requiredDir = fileTypes.getDirectory(type);
				if(requiredDir.endsWith("/")) {
					// Remove trailing slash
					requiredDir = requiredDir.substring(0, requiredDir.length() - 1);
				}
				this.notes = desc + "files must be located within <B>" + requiredDir + "</B>.";
			}
		}
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getDirectory()
	{
		return directory;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	/**
	 * Open the archive and return a stream for this file's content.
	 * Call close() when finished with the stream.
	 * 
	 * @throws ZipException
	 * @throws IOException
	 */
	public InputStream getContent() throws ZipException, IOException
	{
		// Keep the archive file open until we have finished with the InputStream
		File file = new File(archivePath);
		// Each call opens a new ZipFile into the same field, so call close() before asking for
		// content again.
		archiveFileWhileGettingContent = new ZipFile(file);
		ZipEntry entry = archiveFileWhileGettingContent.getEntry(path);
		InputStream is = archiveFileWhileGettingContent.getInputStream(entry);
		return is;

	
	}
	
	/**
	 * Close the input stream and archive.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		// Closing the ZipFile also closes streams it returned; calling again is harmless.
		if(archiveFileWhileGettingContent != null) {
			archiveFileWhileGettingContent.close();
			archiveFileWhileGettingContent = null;
		}
	}
	
	public boolean hasError()
	{
		return hasError;
	}

	public boolean isReadme()
	{
		return isReadme;
	}
	

	
	public boolean isClass() 
	{
		return isClass;
	}
	
	public boolean isConfig()
	{
		return isConfig;
	}
	
	public boolean isWeb()
	{
		return isWeb;
	}
	
	public boolean isIgnored()
	{
		return ignore;
	}
	
	public String getNotes()
	{
		return notes;
	}
	
	public String toString()
	{
		return "PluginArchiveFile " + path;
	}
	

	@Override
	public int compareTo(PluginFile arg) {
		PluginFile other = arg;
		
		// Order is case-insensitive, directory first, then name, so "A/x" and "a/X" compare equal.
		int rv = directory.toLowerCase().compareTo(other.directory.toLowerCase());
		if(rv == 0) {
			rv = name.toLowerCase().compareTo(other.name.toLowerCase());
		}
		return rv;
	}

}
