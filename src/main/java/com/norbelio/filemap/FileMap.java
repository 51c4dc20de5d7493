package com.norbelio.filemap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps file group names to directories, from a file such as $NORBELIO_HOME/conf/filemap.xml:
 * <pre>
 * &lt;filemap&gt;
 *   &lt;group&gt;&lt;name&gt;com.norbelio.home&lt;/name&gt;&lt;directory&gt;.&lt;/directory&gt;&lt;/group&gt;
 * &lt;/filemap&gt;
 * </pre>
 * A relative directory is taken from the directory above the one holding the map (for
 * conf/filemap.xml, NORBELIO_HOME itself).
 */
public class FileMap {

	private Map<String, IFileGroupAdaptor> groups = new HashMap<String, IFileGroupAdaptor>();

	/**
	 * Read the map.
	 */
	public FileMap(String path) throws FilemapException {
		File mapFile = new File(path).getAbsoluteFile();
		// Two levels up: for /opt/app/conf/filemap.xml, relative directories start at /opt/app.
		// The path is made absolute first so that a bare file name still has two parents.
		File base = mapFile.getParentFile().getParentFile();
		try {
			// Any parse or I/O error, including a missing map, surfaces as a FilemapException
			// below.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mapFile).getDocumentElement();
			NodeList list = root.getElementsByTagName("group");
			for (int i = 0; i < list.getLength(); i++) {
				Element group = (Element) list.item(i);
				String name = childText(group, "name");
				File dir = new File(childText(group, "directory"));
				if (!dir.isAbsolute()) {
					dir = new File(base, dir.getPath());
				}
				// A later group with the same name replaces the earlier one.
				groups.put(name, new DirectoryGroup(name, dir));
			}
		} catch (Exception e) {
			// The cause is kept only as text in the message.
			throw new FilemapException("Cannot read file map " + path + ": " + e);
		}
	}

	private static String childText(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		// Takes the first descendant with that name at any depth, trimmed; "" if there is none.
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	/**
	 * The named group.
	 * 
	 * @throws IOException if the map has no such group
	 */
	public IFileGroupAdaptor getFileGroup(String name) throws IOException {
		IFileGroupAdaptor group = groups.get(name);
		if (group == null) {
			// An unknown name is reported as an IOException rather than returned as null.
			throw new IOException("No file group '" + name + "' in the file map");
		}
		return group;
	}

	/** A group kept in a directory of the local file system. */
	private static class DirectoryGroup implements IFileGroupAdaptor {
		private String name;
		private File directory;

		DirectoryGroup(String name, File directory) {
			this.name = name;
			this.directory = directory;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPath(String relativePath) {
			// Only joins the path onto the group's directory; the file need not exist.
			return new File(directory, relativePath).getPath();
		}
	}
}
