package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimData;
import com.evnoria.ui.UimDataStoredInSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NorbelioTableUIM
 * 
 * This serlet shows the contents of an XML file in a table. Depending on how the
 * file is configured, it can allow the table to be sorted and edited.
 */
public class NorbelioTableUIM extends HttpServlet  {
    private static final long serialVersionUID = -6121878178692857984L;

    /**
     * How the page is displayed:
     * 		truncate	-- show the first lines of the table
     * 		paginate	-- show some of the lines, allowing the user to navigate between pages
     * 		all records -- show all the records on one page
     */
    public static final String PAGE_MODE_TRUNCATE = "truncate";
    public static final String PAGE_MODE_PAGINATE = "paginate";
    public static final String PAGE_MODE_ALL_RECORDS = "all";
    public static final String REQUEST_PAGE_MODE = "pageMode";
    public static final String REQUEST_RECORDS_PER_PAGE = "numRecPerPage";
    public static final String VARIABLE_DEFAULT_PAGENO = "PhinzaTable_defaultPageNo";
    public static final String DEFINITION_RECORDS_PER_PAGE = "numRecPerPage";
	
	// Logging
	static Logger logger = LoggerFactory.getLogger(NorbelioTableUIM.class);

	public NorbelioTableUIM() throws UiModuleException {}

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
    	// GET and POST are handled identically.
    	this.doPost(req, res);
    }   
    
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
		
			/*
			 * Get the parameters for this call
			 */
	        String module = req.getParameter("module");
			String definitionName = req.getParameter("definitionName");
			String sortColumn = req.getParameter("sortColumn");
			String sortDirection = req.getParameter("sortDirection");
	
			/*
			 * Get the individual components of the XML definition
			 */
			XData xmlData = getXData(req, module, definitionName);
			XNodes fields = xmlData.getNodes("/*/field");
			int numRecPerPage = NorbelioUtils.parseInt(req.getParameter(REQUEST_RECORDS_PER_PAGE));
			int currentPage = NorbelioUtils.parseInt(req.getParameter("currentPage"));
			
			/*
			 * When we are in ImageList mode, we use ImgDefGen files instead of FldDefGen files.
			 */
			boolean imageListDisplay = false;
			
			/*
			 * Loop through the fields, looking for tables.
			 * At the moment, only one table is supported.
			 */
			fields.first();
			while (fields.next())
			{
				String type = fields.getText("type");
				if (type.equals("table"))
				{
					/*
					 * We found a table. If necessary, save the sort details.
					 */
					
					// Display images instead of data.
					String imageListDisplayStr = fields.getText("imageListDisplay");
					// Any value beginning with "Y" or "y" switches to the image JSP.
					imageListDisplay = imageListDisplayStr.toUpperCase().startsWith("Y");
					if (sortColumn != null && ! sortColumn.equals("")) {
						
						// Sort column
						xmlData.replace("/*/field[type='table']/sortKey/column", sortColumn);
						
						// Sort direction
						if (sortDirection != null && ! sortDirection.equals(""))
						{
							if (sortDirection.equalsIgnoreCase("A"))
								xmlData.replace("/*/field[type='table']/sortKey/isAscending", "Y");
							else
								xmlData.replace("/*/field[type='table']/sortKey/isAscending", "N");
						}
						
						// IsNumber
						xmlData.replace("/*/field[type='table']/sortKey/isNumber", "N");
						// Sorting always resets isNumber to "N", so columns sort as text after a
						// user sort.
						xmlData.notifyDocumentChanged();
						
						// Save the XML   					
						saveXData(req, module, definitionName, xmlData);	
					}
					
					
					/*
					 * See if the user has changed any data.
					 */
					XNodes cols = fields.getNodes("column");
					// Keys are the column 'value' paths and values are the submitted arrays. A
					// duplicate 'value' keeps only the last column.
					Hashtable<String,String[]> inputColumns = new Hashtable<String,String[]>();
					List<String> checkboxColumns = new ArrayList<String>();
					cols.first();
					while (cols.next())
					{
						String colType = cols.getText("type");
						if (colType.equals("edit") || colType.equals("checkbox")) {
							
							// This column is a data entry field, so save the parameter name, and the column name.
							String name = cols.getText("name");
							String value = cols.getText("value");
							String[] paramValues;
							paramValues = req.getParameterValues(name);
							// A column the request does not carry (a sort or page link) keeps its data.
							if (paramValues != null)
								inputColumns.put(value,paramValues);
							if (colType.equals("checkbox"))
								checkboxColumns.add(value);
							
						}
					}
					if (inputColumns.size() > 0)
					{
						
						// User has entered some data - get the XML table.
						String dataName = fields.getText("tableData");
						XData tableData = getXData(req, module, dataName);
						String rowData = fields.getText("rowData");
						if (rowData.equals(""))
							rowData = "/data";
						XNodes rows = tableData.getNodes(rowData);

						// Loop through the records on the current page...
						int currentPos = (currentPage - 1) * numRecPerPage;
						rows.setPos(currentPos - 1);
						// The loop stops at the end of the data or after one page, whichever comes
						// first.
						for(int cnt = 0; rows.next() && cnt < numRecPerPage; cnt++) {
							
							// Loop through the columns in this record
							Enumeration<String> columnKeys = inputColumns.keys();
							while (columnKeys.hasMoreElements())
							{
								String columnName = columnKeys.nextElement();
								String[] paramValues = inputColumns.get(columnName);
								// The cnt-th submitted value is taken as belonging to the cnt-th
								// row shown on the page. A checkbox is sent only when ticked, with
								// its row's number as its value.
								String currentValue = checkboxColumns.contains(columnName)
										? (Arrays.asList(paramValues).contains("" + (currentPos + cnt)) ? "Y" : "N") : paramValues[cnt];
								
								// Warning unicode fix
									if(currentValue != null) {
							
										// A request with no declared encoding was decoded as
										// ISO-8859-1. Encoding back to those bytes and decoding
										// them as UTF-8 recovers characters the browser sent as
										// UTF-8.
										String encoding = req.getCharacterEncoding();
										if (encoding == null)
											encoding = "ISO-8859-1";
										/*
										 * Re-decode the value as UTF-8 if the request
										 * used a different encoding.
										 */
										String requiredEncoding = "UTF-8";
										if (! encoding.equals(requiredEncoding))
										{
											try
											{
												currentValue = new String(currentValue.getBytes(encoding), requiredEncoding);
											}
											catch (UnsupportedEncodingException e)
											{
												logger.error("Error decoding request parameter: " + e);
											}
										}
									}
									
								tableData.replace(rows.getCurrentNode(), columnName, currentValue);
							}
							
						}
						
					}
					// Only the first field of type "table" is processed.
					break;
				}
			}
			
			/*
			 * Save the current page index in the page definitions somehow.
			 * This will only be used when the page is paginated, however, we
			 * save it anyway.
			 */
			int newPage = NorbelioUtils.parseInt(req.getParameter("currentTablePage"));
			// The page number is saved on every request, even when the table is not paginated.
			setDefaultPageNo(req, module, newPage);
			
			/*
			 * At this point, we know everything we need to forward to the right JSP.
			 */
			String jspName = "norbelio/misc/fldDefGen-inc.jsp";
			if (imageListDisplay)
				jspName = "norbelio/misc/imgDefGen-inc.jsp";
			String sectionType = AjaxUIM.jspSectionType(req);
			// A "listTableEntity" section uses its own JSP, which overrides both choices above.
			if (sectionType != null && sectionType.indexOf("listTableEntity") > -1)
				jspName = AjaxUIM.jspSectionUrl(req);
			
			// Forward clients to the page:
			String url = ServletUiModule.getUrl(req, res, null, jspName);
			RequestDispatcher requestDispatcher = getServletContext().getRequestDispatcher(url);
			if (requestDispatcher == null)
				throw new ServletException("Module " + this.getClass().getName() + ": Unknown url " + url + ")");
			requestDispatcher.forward(req, res);
		
		} catch (Exception e) {
			// Every failure is rethrown as a ServletException whose message carries the original
			// exception's text.
			throw new ServletException("Error in servlet: " + e);
		}
	}

	/**
	 * Get the default page number used to paginate the page
	 * @param uh
	 * @param className
	 * @return The page number (1 based)
	 * @throws UiModuleException
	 * @throws ServletException
	 */
	public static int getDefaultPageNo(HttpServletRequest req, UimData uh, String className) throws UiModuleException, ServletException {
		int pageNo = 1;
		try  {
			// If the value is missing or not numeric, the page number stays 1.
			pageNo = Integer.parseInt(uh.getString(VARIABLE_DEFAULT_PAGENO));
		
		} catch (NumberFormatException e) {
			// Not set or invalid, use 1
		}
		return pageNo;
	}

	/**
	 * Save the default page number used to paginate the page
	 * @param req
	 * @param className
	 * @param pageNo The page number (1 based)
	 * @throws UiModuleException
	 * @throws ServletException
	 */
	private void setDefaultPageNo(HttpServletRequest req, String className, int pageNo) throws UiModuleException, ServletException {
		HttpSession session = req.getSession(false);
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0);
		dataStoredInSession.setValue(VARIABLE_DEFAULT_PAGENO, "" + pageNo);    
	}
	


    /*
     * getXData()
     * 
     * This function returns an XML document, given the name of the module in which the data
     * appears, and the name of the xml object. It returns tha document, or throws an
     * exception is it is unable to do so.
    */
    private XData getXData(HttpServletRequest req, String className, String xmlName) throws UiModuleException, ServletException {
		HttpSession session = req.getSession(false);
		XData xmlData = null;
        UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0);
        // The stored document is looked up by module name and XML name in the existing session;
        // the session is not created here.
        xmlData = dataStoredInSession.getXml(xmlName, 2);       
		return(xmlData);
    }

    /*
     * saveXData()
     * 
     * This function saves a changed XML document for a module.
     */
    private void saveXData(HttpServletRequest req, String className, String xmlName, XData data) throws UiModuleException, ServletException {
		HttpSession session = req.getSession(false);
        UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0);
        // This replaces the stored document, so later getXData calls return the sorted version.
        dataStoredInSession.setXml(xmlName, data);
    }

}
