package norbelio.workbench;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * File node with a unique generated id, plus status and category flags filled in by setStatus.
 */
public class ArchivableFile implements Comparable<ArchivableFile>
{
	/**
	 * Shared by every instance and incremented without synchronisation; the ids start at "c100".
	 */
	private static long nextId = 100;
	
	private String id;
	private String realPath;
	private String pseudoPath;
	private int type;
	private boolean selectedForParc = false;
	private boolean selectedForExport = false;
	
	private boolean ignore = false;
	private String status = "ok";
	private String description = "";
	private boolean isReadme = false;
	private boolean isClass = false;
	private boolean isWeb = false;
	private boolean isConfig = false;
	private String notes = "";
	private boolean hasError = false;
	private boolean canBeInParc = false;
	private boolean canBeInExport = false;
	
	public ArchivableFile(Hashtable<String,ArchivableFile> lookup,
							String realPath, String pseudoPath, int type)
		throws IOException
	{
		// The first file gets "c100", the next "c101", and so on for the life of the class.
		this.id = "c" + (nextId++);
		lookup.put(this.id, this);
		this.realPath = realPath;
		this.pseudoPath = pseudoPath;
		this.type = type;
	}

	
	/**
	 * Set the status, description and notes of this file from its type.
	 * @param fileTypes
	 */
	public void setStatus(PluginFileTypes fileTypes)
	{
		// Check which project(s) this file can be part of.
		canBeInParc = fileTypes.inCategory(type, 1);
		// Flags stay false until setStatus runs, because the constructor does not set them.
		canBeInExport = fileTypes.inCategory(type, 2);
		
		// Set the status according to the file type
		if(fileTypes.isIgnored(type)) {
			this.description = fileTypes.getFileDescription(type);
			this.ignore = true;
			this.status = "ignored";
		} else if(fileTypes.isReadme(type)) {
			this.description = fileTypes.getFileDescription(type);
			this.isReadme = true;
			this.status = "ok";
		} else if(fileTypes.isClass(type)) {
			// Class files keep an empty description.
			this.isClass = true;
			this.status = "ok";
		} else if(fileTypes.isWeb(type)) {
			this.description = fileTypes.getFileDescription(type);
			this.isWeb = true;
			this.status = "ok";
		} else if(fileTypes.isConfig(type)) {
			this.description = fileTypes.getFileDescription(type);
			this.isConfig = true;
			this.status = "ok";
		} else {
			// A type that matches no known category is marked as an error but keeps its
			// description.
			this.description = fileTypes.getFileDescription(type);
			this.status = "error";
			this.hasError = true;
		}
		
		/*
		 * Check if it's the wrong directory type
		 */
		if(fileTypes.isWrongDirectory(type)) {
			// Runs after the branch above, so a wrong directory overrides any earlier status, even
			// "ignored".
			status = "wrong directory";
			hasError = true;
			String desc = fileTypes.getFileDescription(type);
			String dir = fileTypes.getDirectory(type);
			
			// Remove trailing slash from the directory for neatness
			if(dir.endsWith("/")) {
				// Only one trailing slash is removed, so "web/" becomes "web".
				dir = dir.substring(0, dir.length()-1);
			}
			
			// Set the notes for this error
			notes = desc + "files must be located within <B>" + dir + "</B>.";
		}

	}

	public String getId()
	{
		return id;
	}
	
	
	/**
	 * Get the name of this file.
	 * This is the last part of the full pseudoPath.
	 * @return The name.
	 */
	public String getName()
	{
		// The File object is never touched on disk; it only splits off the last path segment.
		File dummy = new File(pseudoPath);
		return dummy.getName();
	}


	public String getRealPath()
	{
		return realPath;
	}
	

	public String getPseudoPath()
	{
		return pseudoPath;
	}
	

	public int getType()
	{
		return type;
	}
	

	public boolean hasError()
	{
		return hasError;
	}
	

	public String getStatus()
	{
		return status;
	}

	public boolean getIgnore()
	{
		return ignore;
	}

	public boolean canBeInParc() {
		return canBeInParc;
	}
	
	
	public boolean canBeInExport() {
		return canBeInExport;
	}
	
	
	/**
	 * Select this file for a build/parc
	 * @param select
	 */
	public void setSelectedForParc(boolean select)
	{
		selectedForParc = select;
	}
	
	public boolean getSelectedForParc()
	{
		return selectedForParc;
	}
	
	/**
	 * Select this file for an export
	 * @param select
	 */
	public void setSelectedForExport(boolean select)
	{
		selectedForExport = select;
	}

	
	public boolean getSelectedForExport()
	{
		return selectedForExport;
	}

	public int compareTo(ArchivableFile f)
	{
		// Case-insensitive, matching ArchivableDirectory, so sorted children ignore case.
		return pseudoPath.toLowerCase().compareTo(f.pseudoPath.toLowerCase());
	}
	
	public String toString()
	{
		return pseudoPath;
	}

	public String getDescription() {
		return description;
	}

	public boolean isClass() {
		return isClass;
	}

	public boolean isConfig() {
		return isConfig;
	}

	public boolean isReadme() {
		return isReadme;
	}

	public boolean isWeb() {
		return isWeb;
	}

	public String getNotes() {
		return notes;
	}
	
}
