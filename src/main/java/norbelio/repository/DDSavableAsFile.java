package norbelio.repository;

import com.evnoria.data.XData;
import com.norbelio.filemap.IFileGroupAdaptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import norbelio.misc.NorbelioConfigFile;

/**
 * A definition kept in its own XML file. The file is
 * <code>&lt;layer&gt;/&lt;configDirectory&gt;/&lt;configFilename&gt;</code> in the definition's
 * project layer, or, for a definition with no layer (the data dictionary itself), the same
 * relative path inside the directory that the file map gives for its file group.
 * <p>
 * Files are read in the encoding their byte-order mark names (UTF-8 without one), and written
 * in UTF-16 with a byte-order mark ("Unicode") when {@link #useUnicode()} says so, else in UTF-8.
 * A save writes a temporary file first and then installs it over the old one.
 */
public abstract class DDSavableAsFile {
	/**
	 * Backups keep the full file name after the stamp, so a backup sits next to the file it
	 * copies.
	 */
	static Logger logger = LoggerFactory.getLogger(DDSavableAsFile.class);

	/** Backups are named backup.&lt;timestamp&gt;.&lt;filename&gt;, which plugin exports skip. */
	private static final String BACKUP_PREFIX = "backup.";

	/** The file name, without directory. */
	protected abstract String getConfigFilename();

	/** The directory of the file inside its layer (or file group). */
	protected abstract String getConfigDirectory();

	/** The file group, used to place the file when there is no layer. */
	protected abstract String getConfigGroup();

	/** The project layer holding the file, or null to use the file group. */
	protected abstract TProject getLayer() throws RepositoryException;

	/**
	 * Write the definition. With a null writer nothing is written, and the result only tells
	 * whether anything would be.
	 */
	protected abstract boolean writeProperties(PrintWriter pw) throws RepositoryException;

	/** Take the definition's values from the parsed file. */
	protected abstract void loadProperties(XData def) throws RepositoryException;

	/** Whether the file is written in UTF-16. */
	protected abstract boolean useUnicode();

	/**
	 * The full path of this definition's file.
	 * 
	 * @param createDirectory create the file's directory if it is missing (used when saving)
	 */
	protected String getConfigPath(boolean createDirectory) throws RepositoryException {
		TProject layer = getLayer();
		if (layer != null) {
			return layer.configFilename(getConfigDirectory(), getConfigFilename(), createDirectory);
		}
		try {
			IFileGroupAdaptor group = NorbeLio.getFileGroup(getConfigGroup());
			return group.getPath(getConfigDirectory() + File.separator + getConfigFilename());
		} catch (IOException e) {
			// RepositoryException takes only a message, so the IOException is kept as its text
			// alone.
			throw new RepositoryException("Cannot find file group " + getConfigGroup() + ": " + e.getMessage());
		}
	}

	/**
	 * Read the file and pass it to loadProperties. A definition in a layer whose file does not
	 * exist yet (a new entity, a user with no favorites) keeps its values; a missing file with no
	 * layer is an error.
	 */
	protected void loadPropertiesFromFile() throws RepositoryException {
		String path = getConfigPath(false);
		File file = new File(path);
		if (!file.exists()) {
			// Only a definition in a layer may have no file yet; with no layer the file group must
			// already hold it.
			if (getLayer() == null) {
				throw new RepositoryException("Missing configuration file: " + path);
			}
			logger.debug("No file " + path);
			return;
		}
		String text;
		try {
			// A null encoding means the file has no byte-order mark.
			String encoding = NorbelioConfigFile.getEncoding(path);
			if (encoding == null) {
				encoding = "UTF-8";
			}
			// An unknown encoding name throws UnsupportedEncodingException, an IOException, so the
			// catch below reports it too.
			text = new String(Files.readAllBytes(file.toPath()), encoding);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + path + ": " + e);
		}
		// A UTF-8 byte-order mark is not removed by the decoder.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		loadProperties(new XData(text));
	}

	/**
	 * Save the definition to its file.
	 */
	public void saveToFile() throws RepositoryException {
		saveToFile(false);
	}

	/**
	 * Save the definition to its file, first keeping the old file as
	 * backup.&lt;timestamp&gt;.&lt;filename&gt; beside it if backup is set.
	 */
	public void saveToFile(boolean backup) throws RepositoryException {
		// Creating the directory here lets the temporary file be opened in a layer that has no
		// such directory yet.
		String path = getConfigPath(true);
		// The temporary file sits beside the target, so a failed write leaves the old file as it
		// was.
		String tmpPath = path + ".tmp";
		try {
			FileOutputStream os = new FileOutputStream(tmpPath);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, useUnicode() ? "Unicode" : "UTF-8"));
			try {
				// The result is not used: the file is written even with no content. Callers check
				// isSomethingToSave first if that matters.
				writeProperties(pw);
			} finally {
				// Closing in finally releases the file even when writeProperties throws, and
				// flushes the writer before checkError below.
				pw.close();
			}
			// PrintWriter swallows IOExceptions, so checkError after close is the only sign of a
			// failed write or flush.
			if (pw.checkError()) {
				throw new RepositoryException("Could not save to file " + tmpPath);
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not save to file " + tmpPath + ": " + e);
		}

		File file = new File(path);
		if (backup && file.exists()) {
			// The stamp is 14 digits, year to second. Two backups in the same second share a name,
			// and REPLACE_EXISTING keeps the later one.
			String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			File backupFile = new File(file.getParentFile(), BACKUP_PREFIX + stamp + "." + file.getName());
			try {
				// The old file is copied, not moved, so it stays in place until installFile
				// replaces it. A failed backup stops the save before the install.
				Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new RepositoryException("Could not back up " + path + ": " + e);
			}
		}
		installFile(tmpPath, path);
	}

	/**
	 * Whether the definition has anything to write.
	 */
	public boolean isSomethingToSave() throws RepositoryException {
		return writeProperties(null);
	}

	/**
	 * Delete the definition's file, if there is one.
	 */
	public void removeFile() throws RepositoryException {
		File file = new File(getConfigPath(false));
		// A missing file is not an error. File.delete reports failure only by returning false.
		if (file.exists() && !file.delete()) {
			throw new RepositoryException("Could not delete " + file);
		}
	}

	/**
	 * Write the XML declaration, for this definition's encoding.
	 */
	protected boolean writeXmlHeader(PrintWriter pw) {
		return writeXmlHeader(pw, useUnicode());
	}

	/**
	 * Write the XML declaration. It names no encoding: a parser finds UTF-16 by the byte-order
	 * mark that the "Unicode" writer puts first, and takes UTF-8 otherwise, so the declaration
	 * also stays right for a caller that writes UTF-8 with unicode set. The declaration alone is
	 * not content, so the result is always false.
	 */
	public static boolean writeXmlHeader(PrintWriter pw, boolean unicode) {
		if (pw != null) {
			pw.println("<?xml version=\"1.0\"?>");
		}
		return false;
	}

	/**
	 * Write a line of XML, indented by tabs. Writes nothing and returns false for a null writer.
	 */
	public static boolean writeXml(PrintWriter pw, int indent, String text) {
		if (pw == null) {
			return false;
		}
		// An indent of zero or less writes no tabs.
		for (int i = 0; i < indent; i++) {
			pw.print('\t');
		}
		pw.println(text);
		return true;
	}

	/**
	 * Write &lt;name&gt;value&lt;/name&gt;, the value escaped. An empty or null value is left out.
	 * 
	 * @return true if the value is not empty (whether or not there is a writer)
	 */
	public static boolean writeXmlElement(PrintWriter pw, int indent, String name, String value) {
		// Empty and absent are the same on disk: stringFromXml reads a missing element back as "".
		if (value == null || value.equals("")) {
			return false;
		}
		// Only the value is escaped; the element name is written as given.
		writeXml(pw, indent, "<" + name + ">" + XData.xmlFmt(value) + "</" + name + ">");
		return true;
	}

	/**
	 * Write a flag as Y or N.
	 */
	public static boolean writeXmlElement(PrintWriter pw, int indent, String name, boolean value) {
		// "Y" and "N" are never empty, so a flag is always written and always counts as content.
		return writeXmlElement(pw, indent, name, value ? "Y" : "N");
	}

	/**
	 * Write a number.
	 */
	public static boolean writeXmlElement(PrintWriter pw, int indent, String name, int value) {
		// Likewise a number is always written, 0 as "0", and always counts as content.
		return writeXmlElement(pw, indent, name, Integer.toString(value));
	}

	/**
	 * Move a newly written file over the file it replaces.
	 */
	public static void installFile(String tmpPath, String path) throws RepositoryException {
		try {
			Files.move(new File(tmpPath).toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RepositoryException("Could not install " + tmpPath + " as " + path + ": " + e);
		}
	}

	/**
	 * Whether the new file's content differs from the old file (or the old file is missing).
	 */
	public static boolean fileChanged(String oldPath, String newPath) {
		try {
			File oldFile = new File(oldPath);
			if (!oldFile.exists()) {
				return true;
			}
			// Bytes are compared, so the same text in another encoding counts as changed.
			return !Arrays.equals(Files.readAllBytes(oldFile.toPath()), Files.readAllBytes(new File(newPath).toPath()));
		} catch (IOException e) {
			// A read error counts as a change, so the caller writes again rather than skipping.
			return true;
		}
	}

	/**
	 * The text of the named child element, or "" if there is none.
	 */
	public static String stringFromXml(Element node, String name) {
		return XData.getChildValue(node, name);
	}

	/**
	 * Whether the named child element says true (true, Y or yes).
	 */
	public static boolean booleanFromXml(Element node, String name) {
		String value = stringFromXml(node, name).trim();
		// After trimming, "true" in any case or anything starting with Y or y is true, e.g. "yes".
		// "N", "false" and "" are false.
		return value.equalsIgnoreCase("true") || value.toUpperCase().startsWith("Y");
	}
}
