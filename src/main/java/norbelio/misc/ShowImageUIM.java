/*
 * Serves an image to the HTTP response, in one of two modes chosen by the "resize" parameter.
 * Without resizing, a path starting with "/ttsvr" is read as a file inside the web application and
 * sent byte for byte, and any other path is fetched through ImageUtils. With resize set to Y, the
 * image is loaded from PICS_DIRECTORY and shrunk to fit the requested width and height, then
 * re-encoded as JPEG. Paths containing ".." segments and failures of any kind end in a white JPEG.
 */
package norbelio.misc;

import com.evnoria.ui.UiModuleException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowImageUIM extends HttpServlet {

	private static final long serialVersionUID = 3301747242901712693L;
	static Logger logger = LoggerFactory.getLogger(ShowImageUIM.class);
	private static final String PICS_DIRECTORY = "local-data";
	/**
	 * Static, so every request on every servlet instance registers its images with this one
	 * tracker under ID 0.
	 */
	public static final MediaTracker tracker = new MediaTracker(new Component() {
		private static final long serialVersionUID = 1426070252265347095L;
	});

	public ShowImageUIM() throws UiModuleException {
	}

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}
	
	@Override
	public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		// Only "Y", in either case, takes the resize path; any other value serves the image
		// unchanged.
		String resize = NorbelioUtils.nvl(req.getParameter("resize"));
		if(resize.equalsIgnoreCase("Y")) {
			drawImageWithResize(req, res);
		} else {
			try {
				String imagePath = req.getParameter("imagePath");
				if (imagePath == null){
					drawBlankImage(res);
				}
					
				if (imagePath != null && !imagePath.equals("")) {
					// Checked before either branch, so a ".." segment is refused even when it
					// would resolve back inside the allowed directory.
					if (hasParentSegment(imagePath)) {
						throw new IOException("Invalid image path");
					}
					if(imagePath.startsWith("/ttsvr")) {
						imagePath = imagePath.substring("/ttsvr".length());
						String realPath = getServletContext().getRealPath(imagePath);
						File finput = new File(realPath);
						// The trailing separator stops a sibling directory from passing the prefix
						// test: with root "/srv/app/", "/srv/app2/x.png" does not start with it,
						// but without the separator it would match "/srv/app".
						String rootDir = new File(getServletContext().getRealPath("/")).getCanonicalPath();
						if (!rootDir.endsWith(File.separator)) {
							rootDir = rootDir + File.separator;
						}
						if (!finput.getCanonicalPath().startsWith(rootDir)) {
							throw new IOException("Invalid image path");
						}
						// A separator is added so a path that is exactly the folder also matches.
						// For example "WEB-INF" becomes "WEB-INF/", whose first 8 characters
						// match; the lengths 8 and 9 are the folder names plus one separator
						// character.
						String relPath = finput.getCanonicalPath().substring(rootDir.length()) + File.separator;
						if (relPath.regionMatches(true, 0, "WEB-INF" + File.separator, 0, 8)
								|| relPath.regionMatches(true, 0, "META-INF" + File.separator, 0, 9)) {
							throw new IOException("Invalid image path");
						}
						byte[] data = getBytesFromFile(finput);
						res.getOutputStream().write(data);
						res.getOutputStream().flush();
					} else {
						// With no dot, index is -1 and substring throws, which the catch below
						// turns into the blank image.
						int index = imagePath.lastIndexOf(".");
						String extension = imagePath.substring(index);
						String contentType = ImageUtils.getContentType(extension);
						res.setContentType(contentType);
						byte[] ba = ImageUtils.getPicture(imagePath);
						res.getOutputStream().write(ba);
						res.getOutputStream().flush();
					}		
				} else {
					drawBlankImage(res);
				}
			} catch (Exception e) {
				drawBlankImage(res);
			}
		}
	}

	/**
	 * Writes a small blank image (1 x 1, JPEG).
	 */
	private void drawBlankImage(HttpServletResponse response) throws IOException {
		drawBlankImage(response, 0, 0);
	}

	/**
	 * Splits on both forward and back slashes, so "a/../b" and "a\..\b" return true, while "a..b"
	 * and "...x" return false.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	private static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];
		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read returns -1 at end of stream, which ends the loop before the array is full and leads
		// to the short-read check below.
		while (offset < bytes.length

		&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Close the input stream
		is.close();

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		return bytes;
	}
	
	private void drawImageWithResize(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			String imagePath = req.getParameter("imagePath");
			int imageWidth = NorbelioUtils.parseInt(NorbelioUtils.nvl(req.getParameter("imageWidth")));
			int imageHeight = NorbelioUtils.parseInt(NorbelioUtils.nvl(req.getParameter("imageHeight")));
			
			if (imagePath == null)
				drawBlankImage(res, imageWidth, imageHeight);

			if (imagePath != null && !imagePath.equals("")) {
				if (hasParentSegment(imagePath)) {
					throw new IOException("Invalid image path");
				}
				//check extension
				int index = imagePath.lastIndexOf(".");
				String extension = imagePath.substring(index);
				String contentType = ImageUtils.getContentType(extension);
				res.setContentType(contentType);
				
				// Resized images are looked up under PICS_DIRECTORY rather than the web
				// application or ImageUtils.
				String imageFileName = TtConfig.cfgFilename(PICS_DIRECTORY, imagePath);
				if (imageFileName != null && !imageFileName.equals("")) {
					//get image and resize function goes here
					Image inputImage = Toolkit.getDefaultToolkit().getImage(imageFileName);
					// Toolkit loads images asynchronously, so this waits for loading before the
					// width and height below are read.
					checkImage(inputImage);
					
					int inputWidth = inputImage.getWidth(null);
					int inputHeight = inputImage.getHeight(null);
				
					//check if the image needs to be resized
					boolean needResize = false;
					// Images are only ever shrunk: a bound of 0 or less is ignored, and an image
					// already within both bounds is encoded at its own size.
					if (imageWidth > 0){
						needResize = (inputWidth > imageWidth) ? true : false;
					}
					if(!needResize && imageHeight > 0){
						needResize = (inputHeight > imageHeight) ? true : false;
					}
					
					Image outputImage = null;
					if(needResize){
						//set the size of image
						if(imageWidth > 0 && (imageHeight <= 0 || (long) inputWidth * imageHeight > (long) inputHeight * imageWidth)) {
							outputImage = setSize(inputImage, imageWidth, -1);
						} else {
							outputImage = setSize(inputImage, -1, imageHeight);
						}
						
						checkImage(outputImage);							
					} else {
						outputImage = inputImage;
					}
					OutputStream output = res.getOutputStream();
					encodeJPEG(output, outputImage, imageWidth, imageHeight);
					inputImage.flush();
					outputImage.flush();
					output.close();
				} else {
					drawBlankImage(res, imageWidth, imageHeight);
				}
			} else {
				drawBlankImage(res, imageWidth, imageHeight);
			}
		} catch (Exception e) {
			drawBlankImage(res, 0, 0);
		}
	}

	/**
	 * Writes a white JPEG image of the given size (1 pixel for a size below 1).
	 */
	private void drawBlankImage(HttpServletResponse response, int imageWidth, int imageHeight) throws IOException {
		// Math.max keeps the size at least 1, since BufferedImage rejects a width or height of 0,
		// as passed by the one-argument overload and the error path.
		BufferedImage blank = new BufferedImage(Math.max(imageWidth, 1), Math.max(imageHeight, 1), BufferedImage.TYPE_INT_RGB);
		Graphics g = blank.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, blank.getWidth(), blank.getHeight());
		g.dispose();
		response.setContentType("image/jpeg");
		ImageIO.write(blank, "jpg", response.getOutputStream());
	}
	
	private static void waitForImage(final Image image) throws ServletException{
		/*
		 * Use MediaTracker to wait for the image to be loaded
		 * before extracting the height, width, etc.
		 */
		try{
			tracker.addImage(image, 0);
			// Waits for every image currently registered under ID 0, including those added by
			// other requests.
			tracker.waitForID(0);
			tracker.removeImage(image, 0);
		}catch (InterruptedException e){
			e.printStackTrace();
		}catch (Exception ex){
			tracker.removeImage(image, 0);
			throw new ServletException("Error encountered [waitForImage] : " + ex.toString());
		}
	}
	
	private static Image setSize(Image image, int width, int height){
	
		 return image.getScaledInstance(width, height,Image.SCALE_DEFAULT); 						
	}
	
	/**
	 * After waiting, a width or height below 1 means the image could not be loaded or decoded,
	 * since -1 is returned while a size is unknown.
	 */
	private void checkImage(Image image) throws ServletException{
		waitForImage(image);
		int imageWidth = image.getWidth(null);
		if (imageWidth < 1) {
			throw new ServletException("Image width " + imageWidth + " is out of range");
		}
		int imageHeight = image.getHeight(null);
		if (imageHeight < 1) {
			throw new ServletException("Image height " + imageHeight + " is out of range");
		}
	}
	
	/**
	 * Writes the image as JPEG at its own size (transparent parts white).
	 */
	private static void encodeJPEG(final OutputStream outputStream, final Image outputImage, final int imageWidth, final int imageHeight) throws IOException{
		// TYPE_INT_RGB has no alpha, and drawing with a white background fills transparent pixels
		// before JPEG encoding.
		BufferedImage image = new BufferedImage(outputImage.getWidth(null), outputImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.drawImage(outputImage, 0, 0, Color.WHITE, null);
		g.dispose();
		ImageIO.write(image, "jpg", outputStream);
	}
}
