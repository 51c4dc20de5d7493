package norbelio.attachments;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentsUtil {
	static Logger logger = LoggerFactory.getLogger(AttachmentsUtil.class);
	private static final String UNKOWN_ICON = "unknown.png";
	
	/**
	 * Keys are either MIME types or file extensions with their leading dot, and both kinds share
	 * one lookup map. A key listed twice keeps the icon of its later entry.
	 */
	private static final String[][] MIME_ICON_MAP = {
		{"image/pjpeg", "jpeg.png"},
		{"image/jpeg", "jpeg.png"},
		{"image/png", "png.png"},
		{"application/zip", "zip.png"},
		{"application/xml", "xml.png"},
		{"application/pdf", "pdf.png"},
		{"text/html", "html.png"},
		{"text/rtf", "rtf.png"},
		{"text/xml", "xml.png"},
		{".doc", "doc.png"},
		{".bmp", "bmp.png"},
		{".db", "db.png"},
		{".dll", "dll.png"},
		{".html", "html.png"},
		{".jpeg", "jpeg.png"},
		{".js", "jd.png"},
		{".mov", "mov.png"},
		{".mp3", "mp3.png"},
		{".pdf", "pdf.png"},
		{".php", "php.png"},
		{".png", "png.png"},
		{".rtf", "rtf.png"},
		{".sql", "sql.png"},
		{".txt", "txt.png"},
		{".csv", "txt.png"},
		{".xml", "xml.png"},
		{".gif", "gif.png"},
		{".mpg", "mpg.png"},
		{".psd", "psd.png"},
		{".qxd", "qxd.png"},
		{".tga", "tga.png"},
		{".tif", "tif.png"},
		{".wav", "wav.png"},
		{".wma", "wma.png"},
		{".wmv", "wmv.png"},
		{".jpg", "jpeg.png"},
		{".jpeg", "jpeg.png"},
		{".xls", "vnd.ms-excel.png"},
		{".ppt", "vnd.ms-powerpoint.png"},
		{".pps", "vnd.ms-powerpoint.png"},
		{".vsd", "vnd.ms-visio.png"},
		{".vss", "vnd.ms-visio.png"},
		{".vst", "vnd.ms-visio.png"},
		{".vbs", "vnd.ms-vbs.png"},
		{".zip", "zip.png"}
	};
	
	/**
	 * Filled once when the class loads and only read after that, so callers never change it.
	 */
	private static HashMap<String, String> mimeMap = new HashMap<String, String>(MIME_ICON_MAP.length);
	static {
		int l = MIME_ICON_MAP.length;
		for (int i = 0; i < l; i++) {
			mimeMap.put(MIME_ICON_MAP[i][0], MIME_ICON_MAP[i][1]);
		}
	}
	
    /**
     * Gets the appropriate image for the mime type.
     * If we cannot find the icon for the mime type,
     * then get icon for extension.
     * If we cannot find the icon for extension, then get
     * the unknown file icon.
     *
     * @param name Filename of the file to attach
     * @param contentType Mime-type of the contents of file
     * @returns Link to the image file
     */
    public static String jspGetMimeImage(String name, String contentType) {
        String imagePrefix = "/ttsvr/images/mimetypes/";
        // A null contentType finds nothing here, because HashMap accepts a null key, so the lookup
        // falls through to the file extension.
        String imageIcon = mimeMap.get(contentType);
        if (imageIcon == null) {
        	// The extension keeps its dot, e.g. "report.PDF" gives ".PDF". With no dot,
        	// lastIndexOf returns -1, substring(-1) throws, and ext stays "". A null name is not
        	// caught.
        	int extPos = name.lastIndexOf(".");
            String ext = "";
            try {
                ext = name.substring(extPos);
            } catch (IndexOutOfBoundsException e) {
                // no extension
            }
            logger.debug("extracted ext="+ext);
            imageIcon = mimeMap.get(ext);
            if (imageIcon == null) {
                // The exact-case lookup runs first. This lowercase retry lets ".PDF" find the
                // ".pdf" entry.
                imageIcon = mimeMap.get(ext.toLowerCase());
                  if (imageIcon == null) {
                      imageIcon = UNKOWN_ICON;
                  }
            }
        }
        // Always returns a path under the prefix, e.g. "/ttsvr/images/mimetypes/unknown.png" when
        // nothing matches.
        return imagePrefix + imageIcon;
    }

    /**
     * Attachment name format is version_seq_name.extn
     * Split out name in the format
     * version_seq_". Return name
     * @param phinzaName Filename of the file to attach
     * @returns Name after stripping version_seq
     */
    public static String jspGetAttachmentOriginalName(String phinzaName) {
    	// Strips at most two leading underscore-terminated fields, e.g. "3_12_report.pdf" gives
    	// "report.pdf" and "3_report.pdf" gives "report.pdf". A name that starts with "_" comes
    	// back unchanged, since position 0 fails the > 0 test.
    	int usPos = phinzaName.indexOf("_");
        if (usPos > 0) {
        	String newString = phinzaName.substring(usPos + 1);
        	usPos = newString.indexOf("_");
            if (usPos > 0) {
                return newString.substring(usPos+1);
            } 
            else {
            	return newString;
        	}
        } 
        else {
        	return phinzaName;
        }
    }
    
    /*
     * Get the actual file name removing the path
     */
    
    public static String getFileName(String fullPath) {
    	/* Remove path */
    	int i = 0;
    	int len = fullPath.length();
    	// Walks back from the end. i stops just after the last '/' or '\\', or at 0 when there is
    	// none. So "C:\\dir\\a.txt" gives "a.txt", "dir/" gives "", and "" gives "".
    	for (i = len; i != 0; i--) {
    		/* Break if we find path separator */
    		if (fullPath.charAt(i-1) == '/' || fullPath.charAt(i-1) == '\\') {
    			break;    			
    		}
    	}
    	return fullPath.substring(i);
    }
}
