/*
 * Reads the entry names of the zip archive at a path into PluginFile objects sorted by directory
 * and then by name, storing a load failure as an error note instead of throwing. verify() checks
 * each file once, then gathers the error flag and the distinct notes into the archive's own notes.
 */
package norbelio.workbench;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginArchive implements Comparable<PluginArchive> {
	
	private String path;
	private boolean hasError = false;
	private Vector<PluginFile> files = new Vector<PluginFile>();
	private String notes = "";
	private boolean verified = false;
	
	public PluginArchive(String path) {
		
		ZipFile archive = null;
		try {
			this.path = path;
			File file = new File(path);
			archive = new ZipFile(file);
			
			// Get the files within the zip file
			for(Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String name = entry.getName();
				PluginFile f = new PluginFile(path, name);
				files.add(f);
			}
			
			// Sort them
			Collections.sort(files);
			
		} catch(Exception e) {
			notes = "ERROR: Could not load archive: " + e.toString();
			hasError = true;
		} finally {
			if(archive != null) {
				try {
					archive.close();
				} catch(Exception ignore) {
				}
			}
		}
	}
	
	public boolean beenVerified()
	{
		return verified;
	}
	
	public void verify()
	{
		// Check if already verified.
		if(verified) {
			return;
		}
		
		// Lock the object while we verify it.
		synchronized (this) {
			// Checked again under the lock so that two threads calling verify together do not
			// check the files twice or add the notes twice.
			if(verified) {
				return;
			}

			PluginFileTypes fileTypes = new PluginFileTypes();
			
			// Keyed by note text to remove duplicates: ten files with the same wrong-directory
			// note give one line. The values are unused, and the key order is not defined.
			Hashtable<String,String> noteList = new Hashtable<String,String>(); 
			for(PluginFile f: files) {
				// The category 1 makes PluginFile.verify use the plugin-archive wording for files
				// that do not belong.
				f.verify(fileTypes, 1);
				if(f.hasError()) {
					hasError = true;
				}
				
				String notes = f.getNotes();
				if(notes != null && !notes.trim().equals("")) {
					noteList.put(notes, "-");
				}
			}
			
			for(String s: noteList.keySet()) {
				// Appended after any load-error text from the constructor, with each note ending
				// in an HTML line break.
				notes += s + "<BR>\n";
			}
			
			verified = true;
		}
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getName()
	{
		File file = new File(path);
		return file.getName();
	}
	
	public String getNotes()
	{
		return notes;
	}
	
	public Enumeration<PluginFile> getFiles()
	{
		return files.elements();
	}
	
	public boolean hasError()
	{
		return hasError;
	}

	/**
	 * Returns the first readme in sorted order. It returns null until verify has run, because only
	 * PluginFile.verify sets the readme flag.
	 */
	public PluginFile getReadme()
	{
		for(PluginFile file: files) {
			if(file.isReadme()) {
				return file;
			}
		}
		return null;
	}
	
	public String toString()
	{
		return "PluginArchive " + path;
	}
	

	@Override
	public int compareTo(PluginArchive arg) {
		PluginArchive other = arg;
		return path.compareTo(other.path);
	}

}
