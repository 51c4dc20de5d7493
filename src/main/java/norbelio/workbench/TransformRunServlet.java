/*
 * Serves the data page for one transform batch run. It streams a run's input, output or step data
 * file back as a spreadsheet download, records which file an upcoming upload targets, runs the
 * batch, and accepts a multipart upload that writes that file. An upload takes two requests in
 * order: a plain request with "upload" saves the target type, step and file numbers in the tab,
 * then the multipart post reads them back, writes the data and clears them. Tabs are found by
 * servlet class and a label built from batch name and version.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

import norbelio.repository.RepositoryException;
import norbelio.transform.TransformBatchRun;

/**
 * Servlet implementation class TransformRunServlet
 */
public class TransformRunServlet extends HttpServlet
{
	private static final long serialVersionUID = 9164759747452289910L;
	/**
	 * JSP shown for every response of this servlet that is not a file download.
	 */
	private static final String	CONTENT_JSP = "transformRun.jsp";
	private static final boolean SHOW_FILTER = false;

	/**
	 * Tab keys for the batch name and run version. The upload form also sends fields under these
	 * names so that uploadDataFile can rebuild the tab label.
	 */
	public static final String VARIABLE_BATCH_NAME = "batchName";
	public static final String VARIABLE_VERSION = "version";

	/**
	 * Tab keys that carry the pending upload target from the "upload" request to the multipart
	 * post; the message key holds the reason a file was rejected.
	 */
	public static final String VARIABLE_UPLOAD_TYPE = "uploadType";
	public static final String VARIABLE_UPLOAD_STEP_NO = "uploadStepNo";
	public static final String VARIABLE_UPLOAD_FILE_NO = "uploadFileNo";
	public static final String VARIABLE_UPLOAD_MESSAGE = "uploadMessage";

	
	 
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(final HttpServletRequest req, final HttpServletResponse res)
			throws ServletException, IOException
	{
		// See if this is an upload form, or a POST.
		boolean isMultipart = FileUpload.isMultipartContent(req);
		// Multipart bodies are handled before the usual tab lookup because their tab is found from
		// the form's batch name and version.
		if (isMultipart) {
			FsaTab tab = uploadDataFile(req, res);
			tab.jumpToContentPage(req, res, CONTENT_JSP,
				"data",
				TransformListServlet.subMenuList(),
				"Transforms", false, false);
			return;
		}
		
		// Get the tab data
		FsaTab tab = FsaTab.getTabForServlet(req, res);
		// When no tab is found, doGet returns without writing a response itself.
		if (tab == null) {
			return;
		}
		try {
			FsaTab.checkForChangeOfProject(req, res);

			// Check for downloaded data file
			if (UimHelper.getRequestValue(req, "download") != null) {
				String type = UimHelper.getRequestValue(req, "download");				
				String batchName = UimHelper.getRequestValue(req, "batchName");				
				String version = UimHelper.getRequestValue(req, "version");				
				String stepNoStr = UimHelper.getRequestValue(req, "stepNo");				
				String fileNoStr = UimHelper.getRequestValue(req, "fileNo");				
				String downloadFilename = UimHelper.getRequestValue(req, "filename");				
				
				TransformBatchRun run = new TransformBatchRun(batchName, version);

				int stepNo = 0;
				int fileNo = 0;
		    	try {
		    		fileNo = Integer.parseInt(fileNoStr);
					String filename = null;
					// "batchInput" and "batchOutput" pick a batch-level file by fileNo alone;
					// "input" and "output" also parse stepNo and look up that step's "restart" or
					// "output" data file.
					if (type.equals("batchInput")) {
						filename = run.inputFilename(fileNo);
					} else if (type.equals("batchOutput")) {
						filename = run.outputFilename(fileNo);
					} else if (type.equals("input")) {
						stepNo = Integer.parseInt(stepNoStr);
						filename = run.findStepDataFile(stepNo, "restart", fileNo);
					} else if (type.equals("output")) {
						stepNo = Integer.parseInt(stepNoStr);
						filename = run.findStepDataFile(stepNo, "output", fileNo);
					}

			        // Copies the file to the response in 4096-byte chunks until read returns -1;
			        // the client-supplied name is used as the attachment name.
			        FileInputStream is = new FileInputStream(filename);
			        res.setContentType("application/vnd.ms-excel");
			        res.setHeader("Content-Disposition", "attachment; filename=" + downloadFilename);
			        ServletOutputStream os = res.getOutputStream();
			        byte[] arr = new byte[4096];
			        while(true){
			            int len = is.read(arr);
			            if (len < 0) {
			               break;
			            }
			            os.write(arr, 0, len);
			        }
			        is.close();
			        os.close();
			        // Returns here without forwarding to the JSP, since the response body is
			        // already the file.
			        return;
		    		
		    	} catch(Exception e) {
		    		// Pass the failure to the outer handler for reporting
		    		throw e;
		    	}
           
			// Check for uploading of a data file
			} else if (UimHelper.getRequestValue(req, "upload") != null) {
				String type = UimHelper.getRequestValue(req, "upload");				
				String stepNoStr = UimHelper.getRequestValue(req, "stepNo");				
				String fileNoStr = UimHelper.getRequestValue(req, "fileNo");	
				// Only the target is stored here; the file itself arrives in a later multipart
				// post, which reads these three values back.
				tab.setValue(VARIABLE_UPLOAD_TYPE, type);
				tab.setValue(VARIABLE_UPLOAD_STEP_NO, stepNoStr);
				tab.setValue(VARIABLE_UPLOAD_FILE_NO, fileNoStr);
				
			} else if (UimHelper.getRequestValue(req, "run") != null) {
				// *****************************
				// TODO: Use a thread for this
				// *****************************
				String batchName = tab.getString(VARIABLE_BATCH_NAME);
				String version = tab.getString(VARIABLE_VERSION);
				TransformBatchRun run = new TransformBatchRun(batchName, version);
				// The batch runs to completion on the request thread before the page is shown.
				run.run();
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP,
				"data",
				TransformListServlet.subMenuList(),
				"Transforms", false, false);
		} catch(Throwable t) {
			// Failures from every branch go to the shared handler, including parse errors on
			// stepNo or fileNo and files that cannot be opened.
			FsaTab.handleException(req, res, t);
		}
	}

	
	/**
	 * Parses the multipart body, collecting the batchName and version fields and the bytes of the
	 * file part, then finds the run's tab by its label. A rejected file leaves its reason in the
	 * tab and returns early; otherwise the data is written to the file named by the stored upload
	 * target and the upload keys are cleared. Returns the tab so that doGet can show the page.
	 */
	private FsaTab uploadDataFile(final HttpServletRequest req, final HttpServletResponse res)
			throws ServletException, IOException
	{
		FsaTab tab = null;
		byte[] data = null;
		String errorMessage = null;
        try {
            DiskFileUpload upload = new DiskFileUpload();
            List<?> items = upload.parseRequest(req);

            // Run through the form fields.
            String batchName = null;
            String runVersion = null;
            Iterator<?> iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                if (item.isFormField()) {
                    String fieldName = item.getFieldName();
                    if (fieldName.equals(VARIABLE_BATCH_NAME)) {
                        batchName = item.getString();
                    } else if (fieldName.equals(VARIABLE_VERSION)) {
                        runVersion = item.getString();
                    }
                } else {
                    // Try to get the filename
                    String filename = item.getName();
                    // A blank name means no file was chosen; the loop ends here, so parts after
                    // this one are not read.
                    if (filename.trim().equals("")) {
                    	// No file
                    	break;
                    }

                    // Get just the filename.xls (not the full pathname)
                    File xFile = new File(filename);
                    // Keeps only the last path element of the submitted name.
                    filename = xFile.getName();
                    
                    // Make sure it's a .xls file
                    if (!filename.endsWith(".xls")) { 
                    	// The check is case-sensitive, so a name ending in ".XLS" is rejected.
                    	errorMessage = "Data file cannot be loaded:\nMust be a '.xls' file";
                    	break;
                    }

                    // Ensure it's not empty
                    long sizeInBytes = item.getSize();
                    if (sizeInBytes <= 0) {
                    	errorMessage = "Data file cannot be loaded:\nZero file length";
                    	break;
                    }
                    
                    // Get the data
                    data = item.get();
                }
            }

            // Make sure we got what we need.
            if (batchName == null || runVersion == null) {
            	// Both fields are needed to build the label that identifies the tab.
            	throw new ServletException("<FORM> should contain " + VARIABLE_BATCH_NAME + " and runVersion");
            }

            // Get the tab associated with this call.
    		tab = FsaTab.getTabForServlet(req, res,
    				this.getClass().getName(),
    				getLabel(batchName, runVersion));
    		if (tab == null) {
    			throw new ServletException("No tab found for " + getLabel(batchName, runVersion));
    		}
			// On a rejected file the message is kept and the stored target is left in place, so
			// another file can be posted for the same target.
			if (errorMessage != null) {
				tab.setValue(VARIABLE_UPLOAD_MESSAGE, errorMessage);
				return tab;
			}
			
			// Store the data in the file.
			if (data != null) {
	           	String uploadType = tab.getString(VARIABLE_UPLOAD_TYPE);
	           	String stepNoStr = tab.getString(VARIABLE_UPLOAD_STEP_NO);
	           	String fileNoStr = tab.getString(VARIABLE_UPLOAD_FILE_NO);
	
	        	TransformBatchRun run = new TransformBatchRun(batchName, runVersion);
	        	String newFilename = null;
	        	// Any type other than "batchInput" is treated as a step upload and written as that
	        	// step's "restart" file; e.g. stepNo "2", fileNo "1" gives stepDataFile(2,
	        	// "restart", 1).
	        	if (uploadType.equals("batchInput")) {
	        		int fileNo = Integer.parseInt(fileNoStr);
	        		newFilename = run.inputFilename(fileNo);
	        	} else {
		    		int stepNo = Integer.parseInt(stepNoStr);
		    		int fileNo = Integer.parseInt(fileNoStr);
	        		newFilename = run.stepDataFile(stepNo, "restart", fileNo);
	        	}
	    		File newFile = new File(newFilename);
	            FileOutputStream os = new FileOutputStream(newFile);
	       		if (os == null) {
	    			throw new ServletException("Could not open/create '" + newFile.getPath() +"'"); 
	       		}
	            
	            // FileOutputStream truncates an existing file, so the uploaded bytes replace its
	            // contents.
	            os.write(data);
	            os.close();
			}
           	// Clearing the target and any earlier error message ends this upload.
           	tab.removeValue(VARIABLE_UPLOAD_TYPE);
           	tab.removeValue(VARIABLE_UPLOAD_STEP_NO);
           	tab.removeValue(VARIABLE_UPLOAD_FILE_NO);
           	tab.removeValue(VARIABLE_UPLOAD_MESSAGE);
				
		} catch (FileUploadException e) {
			throw new ServletException("Error: Could not upload file\n" + e.toString());
        } catch (RepositoryException e) {
			throw new ServletException("Error: Could not upload file\n" + e.toString());
        }
		return tab;
	}
	
	/**
	 * Create a new tab for this servlet.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String batchName, String version)
			throws ServletException, IOException
	{
		// Reuses the tab with this class and label if one exists, else creates one. If
		// checkSignedin returns true, the method returns before the batch name and version are
		// stored; otherwise it stores them and shows the page.
		String label = getLabel(batchName, version);
		
		// Create a tab
		FsaTab tab = FsaTab.getTabForServlet(req, res,
				TransformRunServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(
				req, res,
				TransformRunServlet.class.getName(),
				label,
				"workbench2/utility1.gif", "workbench2/utility2.gif");
		}
	
		// Initialise the tab
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		tab.setValue(VARIABLE_BATCH_NAME, batchName);
		tab.setValue(VARIABLE_VERSION, version);
		tab.jumpToContentPage(req, res, CONTENT_JSP,
			"data",
			TransformListServlet.subMenuList(),
			"Transforms", false, true);
	}
	private static String getLabel(String transform, String version)
	{		
		// Work out the label
		String label = "Data ";
		// E.g. transform "sales", version "3" gives "Data [sales-3]"; uploadDataFile rebuilds the
		// same label to find the tab.
		label += "[" + transform + "-" + version + "]";
		return label;
	}	
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		// POST is handled the same way as GET, multipart uploads included.
		doGet(req, res);
	}
}
