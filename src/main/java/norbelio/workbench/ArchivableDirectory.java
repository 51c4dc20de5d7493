package norbelio.workbench;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Directory node that collects file nodes keyed by pseudo path, ordered against other directories
 * by case-insensitive path.
 */
public class ArchivableDirectory implements Comparable<ArchivableDirectory> {
	private String path;
	/**
	 * Keyed by pseudo path, so a second request for the same pseudo path returns the existing node
	 * instead of making a new one.
	 */
	private Hashtable<String,ArchivableFile> children = new Hashtable<String,ArchivableFile>();

	/**
	 * Cleared whenever a child is added, so the next getChildren rebuilds sortedChildren.
	 */
	boolean sorted = false;
	private Vector<ArchivableFile> sortedChildren = new Vector<ArchivableFile>();
	
	/**
	 * Create a new directory node.
	 * 
	 * @param path The path of the directory.
	 */
	public ArchivableDirectory(String path)
	{
		this.path = path;
	}

	/*
	 *  (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(ArchivableDirectory dir)
	{
		// Case-insensitive, so "Lib" and "lib" compare equal and their order after sorting is not
		// fixed.
		return path.toLowerCase().compareTo(dir.path.toLowerCase());
	}
	
	/**
	 * Get a child file node, creating it if it does not exist yet.
	 * 
	 * @param idLookup Lookup table that new file nodes register themselves in.
	 * @param realPath The actual real path in the filesystem.
	 * @param pseudoPath The pseudo path
	 * @param type The type of file
	 * @param inParcProject unused
	 * @return The file node.
	 * @throws IOException
	 */
	ArchivableFile getChild(Hashtable<String,ArchivableFile> idLookup,
							String realPath, String pseudoPath, int type,
							boolean inParcProject)
		throws IOException
	{
		ArchivableFile child = children.get(pseudoPath);
		if(child == null) {
			// The constructor registers the new node in idLookup under a fresh id, so only new
			// children take an id.
			child = new ArchivableFile(idLookup, realPath, pseudoPath, type);
			children.put(pseudoPath, child);
			sorted = false;
		}
		return child;
	}

	/**
	 * Get the path of this directory.
	 * 
	 * @return The path.
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Get the children of this directory, sorted by path.
	 * @return The child files.
	 */
	public Enumeration<ArchivableFile> getChildren()
	{
		// Sorting is done lazily and at most once between additions, because Hashtable iteration
		// order is unspecified.
		if(!sorted) {
			Vector<ArchivableFile> list = new Vector<ArchivableFile>();
			for(ArchivableFile child: children.values()) {
				list.add(child);
			}
			Collections.sort(list);
			sortedChildren = list;
			sorted = true;
		}
		return sortedChildren.elements();
	}

	/**
	 * Check if this directory has any visible files.
	 * 
	 * @param hideIgnorFiles If true, files marked as 'ignore' should be disregarded.
	 * @return true if there is at least one visible file.
	 */
	public boolean hasVisibleFiles(boolean hideIgnorFiles)
	{
		// Loop through all files in this directory
		for(Iterator iterator = children.values().iterator(); iterator.hasNext();) {
			ArchivableFile f = (ArchivableFile)iterator.next();
			// With hideIgnorFiles false every file counts, so any non-empty directory returns
			// true; an empty one always returns false.
			if(f.getIgnore() && hideIgnorFiles) {
				// This file is being ignored
			} else {
				// It's not an ignore file.
				return true;
			}
		}
		
		// Didn't find any good files
		return false;
	}

	public String toString()
	{
		return path;
	}
	
}
