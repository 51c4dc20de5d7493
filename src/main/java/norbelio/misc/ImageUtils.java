package norbelio.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evnoria.EvnoriaException;

/**
 * Pictures kept in the local-data area of the configuration layers: their content types and
 * extensions, reading one (ShowImageUIM) and storing an uploaded one (WorkflowServlet).
 * Paths are relative to local-data, e.g. "workflow-pics/plan.png".
 */
public class ImageUtils
{
	static Logger logger = LoggerFactory.getLogger(ImageUtils.class);

	private static final String PICS_DIRECTORY = "local-data";

	/** Extensions (with the dot) and their content types; the first of a type is its extension. */
	private static final String[][] TYPES = {
		{ ".jpg", "image/jpeg" },
		{ ".jpeg", "image/jpeg" },
		{ ".png", "image/png" },
		{ ".gif", "image/gif" },
		{ ".bmp", "image/bmp" },
		{ ".svg", "image/svg+xml" },
	};

	/**
	 * The content type of a file extension (".png" or "png", any case); application/octet-stream
	 * when unknown.
	 */
	public static String getContentType(String extension)
	{
		// Case and the leading dot do not matter: "PNG" and ".png" both give "image/png".
		String ext = extension.toLowerCase();
		if (!ext.startsWith(".")) {
			ext = "." + ext;
		}
		for (String[] type : TYPES) {
			if (type[0].equals(ext)) {
				return type[1];
			}
		}
		return "application/octet-stream";
	}

	/**
	 * The extension (with the dot) for a content type such as "image/png"; "" when unknown.
	 */
	public static String getExtension(String contentType)
	{
		String type = contentType.toLowerCase();
		// The first matching row wins, so "image/jpeg" gives ".jpg", never ".jpeg".
		for (String[] t : TYPES) {
			if (t[1].equals(type)) {
				return t[0];
			}
		}
		return "";
	}

	/**
	 * The bytes of a picture under local-data (the top layer that has it).
	 */
	public static byte[] getPicture(String imagePath) throws IOException, EvnoriaException
	{
		// A null name means no layer has the file.
		String filename = TtConfig.cfgFilename(PICS_DIRECTORY, imagePath);
		if (filename == null) {
			throw new IOException("Picture not found: " + imagePath);
		}
		return Files.readAllBytes(new File(filename).toPath());
	}

	/**
	 * Store a picture as local-data/directory/filename in the top layer; returns its path
	 * relative to local-data ("directory/filename").
	 */
	public static String uploadPicture(byte[] data, String directory, String filename)
			throws IOException, EvnoriaException
	{
		String relativePath = directory + "/" + filename;
		File file = new File(TtConfig.cfgFilenameForWriting(PICS_DIRECTORY, relativePath));
		// The directory is created when it is missing, and an existing file of the same name is
		// overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			// The stream is closed even when the write fails.
			out.close();
		}
		logger.info("Picture stored: " + file);
		return relativePath;
	}
}
