package com.norbelio.filemap;

/**
 * The file map could not be loaded.
 */
public class FilemapException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * FileMap's constructor throws this with the underlying error's text in its message.
	 */
	public FilemapException(String message) {
		super(message);
	}
}
