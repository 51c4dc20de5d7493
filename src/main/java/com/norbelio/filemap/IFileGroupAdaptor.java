package com.norbelio.filemap;

/**
 * A named group of files kept in one directory.
 */
public interface IFileGroupAdaptor {

	/** The group's name, e.g. "com.norbelio.home". */
	String getName();

	/** The path of a file of the group, given its path inside the group's directory. */
	String getPath(String relativePath);
}
