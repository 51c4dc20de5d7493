/*
 * Lists, uploads and removes file attachments that belong to one header record, which a concrete
 * subclass chooses. init stores the page and field definitions as XML in the helper and selects
 * the header record. firstTimeHandler loads the attachment list and, when attachments are not
 * allowed, strips the remove column. handler routes each later request by the uploadFiles
 * parameter, then by section number and the op parameter. Attachment rows are read, inserted and
 * deleted through xpc commands built as XML strings against coAttachments, keyed by the header's
 * unique key input, and uploaded bytes are written under the top layer's local-data folder.
 */
package norbelio.attachments;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.w3c.dom.Node;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.UrlUTF8Util;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Subclasses supply the header entity name, file prefix, page heading and permission check;
 * getCompleteEntityHeaderName must have at least three dot-separated parts, since
 * getAttachmentHeaderEntity reads parts 0 to 2.
 */
public abstract class AttachmentsUIM extends AjaxUIM
{
	/**
	 * Static, so this one register and its panels are shared by every subclass, and the panels are
	 * registered when the class loads.
	 */
	private static UimRegister register = new UimRegister();

	@Override
	public UimRegister getRegisteredItems()
	{
		return register;
	}
	
	/**
	 * Panel names match the mode names in loadPageDefintion: list and blank for section 0,
	 * moreFiles and blank for section 1.
	 */
	private static final RPanel P_moreFiles			= register.panel("moreFiles");
	private static final RPanel P_blank				= register.panel("blank");
	private static final RPanel P_list				= register.panel("list");	

	/**
	 * Helper keys; ATTACHMENT_DATA is also written into the table field's tableData element, so
	 * the table shows whatever loadAttachmentList stores under it.
	 */
	public static String ATTACHMENT_HEADER_DATA = "ATTACHMENT_HEADER_DATA";
	public static String ATTACHMENT_DATA = "ATTACHMENT_DATA";
	
	public AttachmentsUIM() throws UiModuleException
	{}

	/**
	 * Load field definition of section 1.
	 * 
	 * @param uh
	 * @param lang
	 * @throws EvnoriaException
	 */
	protected void loadSectionSecondaryFieldDefinition(UimHelper uh, AltLang lang) throws EvnoriaException
	{
		// Section 1 gets two fields, moreFiles and uploadFiles; a request carrying uploadFiles is
		// caught in handler before any section routing.
		XmlSectionDefinition fd = new XmlSectionDefinition();
		fd.startField("moreFiles", 1);
		fd.addFunction("attachMoreFiles", 101, 1, null);

		fd.startField("uploadFiles", 1);
		fd.addFunction("uploadFiles", 101, 1, null);
		
		uh.setXml("section1_moreFiles_fieldDefinition", fd.getDefinition());
	}

	/**
	 * Load field definition of section 0.
	 * 
	 * @param uh
	 * @param lang
	 * @throws EvnoriaException
	 */
	protected void loadSectionPrimaryFieldDefinition(UimHelper uh, AltLang lang) throws EvnoriaException
	{
		XmlSectionDefinition fd = new XmlSectionDefinition();
		
		// The entity is used only to look up the translated heading of the documentPath column.
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "coAttachments");

		String entityName = "coAttachments";
		StringBuffer definitionBuffer = new StringBuffer("");
		definitionBuffer.append("<field>");
		definitionBuffer.append("  <type>table</type>");
		definitionBuffer.append("  <name>"+entityName+"</name>");
		definitionBuffer.append("  <tableData>"+ATTACHMENT_DATA+"</tableData>");
		definitionBuffer.append("  <rowDescription>Note</rowDescription>");
		definitionBuffer.append("  <rowData>/*/"+entityName+"</rowData>");

		definitionBuffer.append("  <column>");
		definitionBuffer.append("    <name>documentPath</name>");
		definitionBuffer.append("    <heading>"+getEntityColumnHeading(lang,entity,"documentPath")+"</heading>");
		definitionBuffer.append("    <type>label</type>");
		// Shows documentName, a field that loadAttachmentList adds to each record from the file's
		// last path segment.
		definitionBuffer.append("    <value>documentName</value>");
		definitionBuffer.append("  </column>");
		
	    // checkSectionOneDefinition finds this column by its name removeButton and drops it when
	    // attachments are not allowed.
	    definitionBuffer.append("  <column>\n");
	    definitionBuffer.append("    <name>removeButton</name>\n");
	    definitionBuffer.append("    <heading>"+lang.getString("Remove",null,"ServiceAttachmentsUIM")+"</heading>\n");
	    definitionBuffer.append("    <type>button</type>\n");
	    definitionBuffer.append("    <label>removeButton</label>\n");
	    definitionBuffer.append("    <image>icons/delete_square</image>\n");
	    definitionBuffer.append("    <callback>removeFile</callback>\n");
	    definitionBuffer.append("  </column>\n");

	    definitionBuffer.append("  <column>\n");
	    definitionBuffer.append("    <name>downloadButton</name>\n");
	    definitionBuffer.append("    <heading>"+lang.getString("Download",null,"ServiceAttachmentsUIM")+"</heading>\n");
	    definitionBuffer.append("    <type>button</type>\n");
	    definitionBuffer.append("    <label>downloadButton</label>\n");
	    definitionBuffer.append("    <callback>downloadFile</callback>\n");
	    definitionBuffer.append("  </column>\n");

	    definitionBuffer.append("  <column>\n");
		// Hidden per-row keys; the removeFile branch reads request values smServiceAttachmentsLink
		// and documentPath and checks them in isAttachmentPath against coAttachmentsLink and
		// documentPath.
		definitionBuffer.append("    <name>hiddenKey_smServiceAttachmentsLink</name>");
		definitionBuffer.append("    <type>hiddenKey</type>");
		definitionBuffer.append("    <value>coAttachmentsLink</value>");
		definitionBuffer.append("  </column>");

		definitionBuffer.append("  <column>");
		// Carries the URL-encoded path set by loadAttachmentList; the removeFile branch unescapes
		// it before checking it.
		definitionBuffer.append("    <name>hiddenKey_documentPath</name>");
		definitionBuffer.append("    <type>hiddenKey</type>");
		definitionBuffer.append("    <value>documentPath</value>");
		definitionBuffer.append("  </column>");
	    
		definitionBuffer.append("</field>");

		fd.appendSectionXml(definitionBuffer.toString());
		uh.setXml("section0_list_fieldDefinition", fd.getDefinition());
	}

	/**
	 * Set the field definition of all the sections.
	 * 
	 * @param uh
	 * @param lang
	 * @throws EvnoriaException
	 */
	public void loadFieldDefinitions(UimHelper uh, AltLang lang) throws EvnoriaException
	{
		// Section 0 and section 1 definitions go to separate helper keys, so the order of these
		// two calls does not matter.
		loadSectionPrimaryFieldDefinition(uh, lang);
		loadSectionSecondaryFieldDefinition(uh, lang);
	}
	
	/**
	 * Load page definition.
	 * @param uh
	 */
	public void loadPageDefintion(UimHelper uh)
	{
		// The page script calls listAttachments, then displayAttachmentEntry, then sets the
		// section 0 callbacks.
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("");
		initFunction.append( "function initialisePage()\n");
		initFunction.append( "{\n");
		initFunction.append( " listAttachments();\n");
		initFunction.append( " displayAttachmentEntry();\n");
		initFunction.append( " appSetCallbacks(0);\n");		
		initFunction.append( "}\n");

		StringBuffer xmlBuffer = new StringBuffer("");
		xmlBuffer.append("<multiPartScreen>\n");

        //--- List of sections
		xmlBuffer.append("  <section>\n");
		xmlBuffer.append("    <mode>list</mode>\n");
		xmlBuffer.append("    <mode>blank</mode>\n");
		xmlBuffer.append("    <initialMode>list</initialMode>\n");
		xmlBuffer.append("  </section>\n");
		
		xmlBuffer.append("  <section>\n");
		xmlBuffer.append("    <mode>moreFiles</mode>\n");
		xmlBuffer.append("    <mode>blank</mode>\n");
		xmlBuffer.append("  </section>\n");

       //--- Javascript to initialise page
        xmlBuffer.append("  <initFunction>\n");
		xmlBuffer.append("    <name>initialisePage</name>\n");
        // The script is passed through xmlFmt so its characters are escaped inside the javascript
        // element.
        xmlBuffer.append("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
        xmlBuffer.append("  </initFunction>\n");
        
		xmlBuffer.append("</multiPartScreen>\n");
		uh.setXml("pageDefinition", new XData(xmlBuffer.toString()));
	}

	/**
	 * Abstract method to return the complete header entity name.
	 * @return
	 */
	protected abstract String getCompleteEntityHeaderName();
	 
	/**
	 * Is the current user allowed to add attachments to the screen?
	 * 
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 */
	protected abstract boolean isAttachmentAllowed(UimHelper uh) throws  EvnoriaException;
	
	/**
	 * Utility method to return the XPC (xml) entity command.
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 * @throws UiModuleException
	 */
	private String getXPCEntityAttachmentHeader(UimHelper uh) throws EvnoriaException, UiModuleException 
	{
	    // Builds a select on the header entity: the unique key attribute's name is the element and
	    // the mandatory request input of the same name, trimmed and escaped, is its value. With
	    // key orderId and input " 42 " this gives <orderId>42</orderId>.
	    DDEntity entityHeader = getAttachmentHeaderEntity();
	    DDAttribute uniqueKeyAttrib = entityHeader.findUniqueKey();
	    String uniqueKey = uniqueKeyAttrib.getName();
		String smMasterLink = uh.getMandatoryInput(uniqueKey);
		
		StringBuffer xmlXpc = new StringBuffer();
		xmlXpc.append("<xpc>");
		xmlXpc.append("<"+this.getCompleteEntityHeaderName()+" method=\"select\">");
		xmlXpc.append("<"+uniqueKey+">");
		xmlXpc.append(XData.xmlFmt(smMasterLink.trim()));
		xmlXpc.append("</"+uniqueKey+">");
		xmlXpc.append("</"+this.getCompleteEntityHeaderName()+">");
		xmlXpc.append("</xpc>");
		return xmlXpc.toString();
	}
	
	/**
	 * Initialise the UIM.
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// Translations come from the phinza bundle for this request.
		AltLang lang = new AltLang(req, res, "phinza");
		
		this.loadPageDefintion(uh);
		this.loadFieldDefinitions(uh, lang);
		// The header record is selected once, at init, and kept under ATTACHMENT_HEADER_DATA for
		// the page.
		uh.setXml(ATTACHMENT_HEADER_DATA, this.xpc(req, res, new XData(this.getXPCEntityAttachmentHeader(uh)), "select;notfound",null));
		
		return true;
	}

	
	/**
	 * Return the prefix used when naming uploaded files.
	 * 
	 * @param uh
	 * @return
	 * @throws UiModuleException
	 * @throws XDataException
	 */
	protected abstract String getFileFormattingOption(UimHelper uh) throws UiModuleException, XDataException;
	
	/**
	 * Get master table's primary key value.
	 * 
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 */
	protected String getMasterTablePrimaryKey(UimHelper uh) throws EvnoriaException 
	{
	    // Same key lookup as the header select, but the value comes back untrimmed; callers trim
	    // it before putting it in XML.
	    DDEntity entityHeader = getAttachmentHeaderEntity();
	    DDAttribute uniqueKeyAttrib = entityHeader.findUniqueKey();
	    String uniqueKey = uniqueKeyAttrib.getName();
		String smMasterLink = uh.getMandatoryInput(uniqueKey);
		return smMasterLink;
	}
	
	/**
	 * Utility method which returns the attachment header entity.
	 * @throws EvnoriaException
	 */
	protected DDEntity getAttachmentHeaderEntity() throws EvnoriaException
	{
		String attachmentHeaderEntity = this.getCompleteEntityHeaderName();
		// Splits on a literal dot and passes the parts in the order 1, 0, 2, so "a.b.c" calls
		// findEntity("b", "a", "c"); a name with fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String[] entitySplit = attachmentHeaderEntity.trim().split("\\."); 		
		return NorbeLio.findEntity(entitySplit[1], entitySplit[0], entitySplit[2]);
	}
	
	/**
	 * Return page heading.
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 */
	protected abstract String getPageHeading(UimHelper uh) throws EvnoriaException;
	
	/**
	 * Load required dynamic attributes.
	 * 
	 * @param req
	 * @param uh
	 * @throws EvnoriaException
	 */
	protected void loadDynamicAttributes(HttpServletRequest req, UimHelper uh) throws EvnoriaException
	{
		//-- Create screen attributes
		req.setAttribute("prefix", this.getFileFormattingOption(uh));
		// These hooks run on every handled request, so isAttachmentAllowed can be called several
		// times per request, here and again in handler.
		req.setAttribute("isAttachmentAllowed", new Boolean(this.isAttachmentAllowed(uh)));
		req.setAttribute("pageHeading", this.getPageHeading(uh));
	}
	
	/**
	 * Load attachment list.
	 * @param req
	 * @param res
	 * @param uh
	 * @throws EvnoriaException
	 */
	protected void loadAttachmentList(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException
	{
		// 1. Load the list of attached documents.
		XData list = this.xpc(req, res, new XData(this.getXPCCommand(uh)), "select;notfound",null);
		
		// 2. Format attachments.
	    XNodes records = list.getNodes("/*/coAttachments");
	    
	    // Rewrites each record in place. documentPath is replaced by its URL-encoded form and
	    // documentName is added; for "documents/P_a.pdf", documentName becomes "P_a.pdf".
	    while(records.next())
	    {
	    	String documentPath = records.getText("documentPath");
	    	File uFile = new File(documentPath);
	    	String fileName = uFile.getName();
			String strNewDocPath = UrlUTF8Util.encode(documentPath);
	    	list.replace(records.getCurrentNode(), "documentPath", strNewDocPath);
	    	list.replace(records.getCurrentNode(), "documentName", fileName);
	    }

	    // 3. Set in helper.
		uh.setXml(ATTACHMENT_DATA, list);
		// Marks list as the current mode for the page.
		uh.setValue("currentMode", "list");
	}
	
	/**
	 * Handle request.
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		//-- Load dynamic attributes.
		this.loadDynamicAttributes(req, uh);
		
		//--Submission is for file attachments.
		String uploadFiles = req.getParameter("uploadFiles");
		
		// Checked before the section, so any request carrying uploadFiles saves files (only if
		// allowed) and re-renders the whole page, whatever sectionNo is.
		if( uploadFiles != null)
		{
			if( this.isAttachmentAllowed(uh) )
				this.saveAttachments(req, res, uh);
			return forwardToPage(req, res);
		}
		
	    if( sectionNo == 0)
	    {
	    	// An op that matches no branch falls through to jumpBack at the end of the method.
	    	String operation = req.getParameter("op");
	    	
	    	// 1. Option to list attachments for tab.
	    	if( operation.equals("list"))
 	        {
	    		this.loadAttachmentList(req, res, uh);
				return uh.forwardToPanel(0, P_list);
	        }
	    	
	    	// 2. Option to remove file.
	    	else if( operation.equals("removeFile") && this.isAttachmentAllowed(uh))
	    	{
	    		// Reached only when the user may attach; otherwise removeFile falls through to
	    		// jumpBack.
	    		String value = req.getParameter("documentPath");
	    		String relativePath = UrlUTF8Util.unescape(value);
	    		String attachmentPrimaryKey = uh.getRequestValue("smServiceAttachmentsLink");
	    		// A file is resolved only if the path stays inside local-data and equals the
	    		// stored documentPath of the record whose coAttachmentsLink matches the posted
	    		// key; otherwise file stays null and only the row delete below runs.
	    		boolean insideLocalData = isRelativeInsideBase(relativePath)
	    				&& isAttachmentPath(req, res, uh, attachmentPrimaryKey, relativePath);
	    		TWebapp currentProject = NorbeLio.getCurrentWebapp();
	    		TProject topLayer = currentProject.getTopLayer();
	    		File file = null;
	    		if (insideLocalData)
	    		{
	    			// Resolves the checked relative path, for example "documents/P_a.pdf", under
	    			// the top layer's local-data folder.
	    			String filePath = topLayer.configFilename("local-data", relativePath , true);
	    			file = new File(filePath);
	    		}

	    	    if (file != null && file.exists())
	    	    {
	    	      // The boolean result of delete is ignored, and an exception is only printed, so
	    	      // the row delete and list reload still go ahead.
	    	      try
	    	      {
	    	        file.delete();
	    	      }
	    	      catch (Exception e)
	    	      {
	    	        System.out.println(e.getMessage() + "\n");
	    	      }
	    	    }

	    		// Remove attachment name from the table.
	    		this.xpc(req, res, new XData(this.getXPCDeleteCommand(attachmentPrimaryKey)), "done;notfound",null);

		    	// Display summary section.
		    	this.loadAttachmentList(req, res, uh);
				// By now the coAttachments row with the posted link has been deleted and the list
				// selected again, whether or not a file was removed.
				return uh.forwardToPanel(0, P_list);
	    	}
	    }
        else
        {
        	// Any section other than 0 is handled as the entry section.
        	String operation = req.getParameter("op");
        	
        	// Display option to load more files.        	
        	if( operation.equals("moreFiles"))
 	        {
				// The posted nextInputCount is copied unchanged into inputCount before the
				// moreFiles panel is shown.
				String nextInputCount = uh.getRequestValue("nextInputCount");
				uh.setValue("inputCount", nextInputCount);
				return uh.forwardToPanel(1, P_moreFiles);
	        }

        	// Display option to load single file, if allowed.
        	else if( operation.equals("attachmentEntry"))
        	{
        		// Without permission section 1 shows the blank panel; with permission it shows
        		// moreFiles with one input.
        		if( !this.isAttachmentAllowed(uh) )
        			return uh.forwardToPanel(1, P_blank);
        		else
        		{
    				uh.setValue("inputCount", ""+1);
    				return uh.forwardToPanel(1, P_moreFiles);
        		}
        	}
        }
        // Reached for an unrecognised op, or for removeFile when the user may not attach.
        return jumpBack(req, res);
	}
	
	
	/**
	 * Check that the path belongs to the given attachment record of the current document.
	 */
	private boolean isAttachmentPath(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String attachmentPrimaryKey, String relativePath) throws EvnoriaException
	{
		// Runs the same select as the list, so only attachments of the current master key and tab
		// are searched. The first record whose coAttachmentsLink equals the key decides the
		// result, and if no record matches the result is false.
		XData list = this.xpc(req, res, new XData(this.getXPCCommand(uh)), "select;notfound",null);
		XNodes records = list.getNodes("/*/coAttachments");
		while(records.next())
		{
			if(records.getText("coAttachmentsLink").equals(attachmentPrimaryKey))
				return relativePath.equals(records.getText("documentPath"));
		}
		return false;
	}

	/**
	 * Check that a relative path does not lead outside the folder it is resolved against.
	 * @param relativePath
	 * @return
	 */
	private static boolean isRelativeInsideBase(String relativePath)
	{
		// Rejects null or blank paths, absolute or rooted paths, paths that normalise to nothing,
		// and paths whose first element after normalising is "..". For example,
		// "documents/../a.pdf" becomes "a.pdf" and passes, while "documents/../../x" becomes
		// "../x" and fails.
		if (relativePath == null || relativePath.trim().equals(""))
			return false;
		try
		{
			Path path = Paths.get(relativePath);
			if (path.isAbsolute() || path.getRoot() != null)
				return false;
			Path normalized = path.normalize();
			// startsWith compares whole path elements, so a name such as "..x" is not rejected.
			return !normalized.toString().equals("") && !normalized.startsWith("..");
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	/**
	 * Utility method to check the list section definition and remove the "remove file" button if required.
	 * @throws EvnoriaException
	 */
	private void checkSectionOneDefinition(UimHelper uh) throws EvnoriaException
	{
		// Only trims the definition when the user may not attach; it edits the copy stored by
		// loadSectionPrimaryFieldDefinition and stores it back.
		if( !this.isAttachmentAllowed(uh))
		{
			XData listDef = uh.getXml("section0_list_fieldDefinition", 2);
			XNodes listRec = listDef.getNodes("/*/*/column"); 
			while( listRec.next() )
			{
				String columnName = listRec.getText("name");
				if( columnName.equals("removeButton"))
				{
					Node nd = listRec.getCurrentNode();
					// The matching column node is detached from the first field element of the
					// definition.
					listDef.getNode("/*/field",0).removeChild(nd);
				}
			}
			

			// Called after the DOM edit and before the definition is stored back under the same
			// key.
			listDef.notifyDocumentChanged();
			uh.setXml("section0_list_fieldDefinition", listDef);
		}
	}
	
	/**
	 * Display first screen.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
	{	
		// Loads the list first, then the request attributes, then trims the definition, and then
		// renders the page.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		this.loadAttachmentList(req, res, uh);
		this.loadDynamicAttributes(req, uh);
		this.checkSectionOneDefinition(uh);
		return forwardToPage(req, res);
	}
	
	/**
	 * Save attachments.
	 * @param req
	 * @param res
	 * @throws EvnoriaException
	 */
    protected void saveAttachments(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException
    {
        // Header encoding is UTF-8 so non-ASCII client file names are decoded correctly when the
        // multipart request is parsed.
        DiskFileUpload upload = new DiskFileUpload();
        upload.setHeaderEncoding("UTF-8");
        
        try
        {
		    // Parse the request
            List<FileItem> items = upload.parseRequest(req);
            
		    //Process the uploaded items
            Iterator<FileItem> iter = items.iterator();
            while (iter.hasNext())
            {
                FileItem item = iter.next();
                
			    if (!item.isFormField())
			    {
					// A file item is skipped when a form field's value names it as cancelled, or
					// when its name is empty.
					if(!isCancelled(items, item.getName()) && item.getName().length()>0)
					{
						String xmlCommand = this.getXPCSaveCommand(uh, item);
						// getXPCSaveCommand returns null for an empty upload, so a zero-byte file
						// creates no row.
						if(xmlCommand!=null)
							this.xpc(req, res, new XData(xmlCommand), "done;notfound",null);
					}
			    }
		    }
        }
        catch(FileUploadException exc){}
    }

    /**
     * Utility method to return xpc text.
     * @return
     * @throws EvnoriaException
     */
    protected String getXPCCommand(UimHelper uh) throws EvnoriaException
    {
		// Selects every matching row (maxRecords -1) for this master key and header entity name,
		// narrowed by tab when one is given.
		StringBuffer xmlBuffer = new StringBuffer("");
		xmlBuffer.append("<xpc>\n");
		xmlBuffer.append("<phinza.D.coAttachments method=\"select\" maxRecords='-1'>");
		xmlBuffer.append("<documentKey>");
		xmlBuffer.append(XData.xmlFmt(this.getMasterTablePrimaryKey(uh).trim()));
		xmlBuffer.append("</documentKey>\n");
		xmlBuffer.append("<documentType>");
		xmlBuffer.append(XData.xmlFmt(this.getAttachmentHeaderEntity().getName()));
		xmlBuffer.append("</documentType>\n");
		xmlBuffer.append(getXPCTab(uh));
		xmlBuffer.append("</phinza.D.coAttachments>");
		xmlBuffer.append("</xpc>");
		
		return xmlBuffer.toString();
    }
    
    /**
     * Utility method which returns the tab.
     * @param uh
     * @return
     * @throws EvnoriaException
     */
	protected String getXPCTab(UimHelper uh) throws EvnoriaException
	{
		// A blank tab adds no element, so the select or put is not limited by tab.
		String tab = uh.getInput("//tab");
		StringBuffer tabSelectBuffer = new StringBuffer("");
		if(!tab.trim().equals(""))
		{
			tabSelectBuffer.append("<tab>");
			tabSelectBuffer.append(XData.xmlFmt(tab.trim()));
			tabSelectBuffer.append("</tab>");
		}
		return tabSelectBuffer.toString();
	}

	/**
     * Utility method to return xpc save attachment text.
     * 
     * @param uh
     * @param fileItem
     * @return
     * @throws EvnoriaException
     */
    protected String getXPCSaveCommand(UimHelper uh, FileItem fileItem) throws EvnoriaException
    {
		// The stored name comes from AttachmentsUtil.getFileName applied to the client-supplied
		// name.
		String absoluteName = fileItem.getName();
		String contentType = fileItem.getContentType();
		String fileName = AttachmentsUtil.getFileName(absoluteName);
		
		byte [] data = fileItem.get();
		// Only the first three characters are kept: "application/pdf" becomes "app" and
		// "image/png" becomes "ima".
		contentType = contentType.substring(0,3);
		
		// Save physical file in upload folder.
		if(data!= null && data.length > 0)
		{
			// Save time, in Timestamp.toString form (yyyy-mm-dd hh:mm:ss.f...).
			Timestamp ts = new Timestamp( System.currentTimeMillis());
			String timestampString = ts.toString();
			// Written as prefix, underscore and file name under documents: prefix "P1" with
			// "a.pdf" gives "documents/P1_a.pdf", which is stored as documentPath.
			String relativePath = uploadFile(data, "documents", this.getFileFormattingOption(uh)+"_"+ fileName);
			String entityName = "phinza.D.coAttachments";
			
			StringBuffer xmlBuffer = new StringBuffer("");
			xmlBuffer.append("<xpc>\n");
			xmlBuffer.append("<"+entityName+" method=\"put\">\n");
			xmlBuffer.append("<documentKey>");
			xmlBuffer.append(XData.xmlFmt(this.getMasterTablePrimaryKey(uh).trim()));
			xmlBuffer.append("</documentKey>\n");
			xmlBuffer.append("<documentType>");
			xmlBuffer.append(this.getAttachmentHeaderEntity().getName());
			xmlBuffer.append("</documentType>\n");
			xmlBuffer.append("<documentPath>");
			xmlBuffer.append(XData.xmlFmt(relativePath));
			xmlBuffer.append("</documentPath>");
			xmlBuffer.append("<contentType>");
			xmlBuffer.append(XData.xmlFmt(contentType));
			xmlBuffer.append("</contentType>");
			xmlBuffer.append("<timestamp>");
			xmlBuffer.append(XData.xmlFmt(timestampString));
			xmlBuffer.append("</timestamp>");
			
			//-- Project attachment
			xmlBuffer.append(this.getXPCTab(uh));
			
			xmlBuffer.append("</"+entityName+">\n");			
			xmlBuffer.append("</xpc>");
			
			return xmlBuffer.toString();
		}
		return null;
    }
    
    /**
     * Utility method which returns xml command for deleting attachment.
     * @param attachmentPrimaryKey
     * @return
     * @throws EvnoriaException
     */
    protected String getXPCDeleteCommand(String attachmentPrimaryKey) throws EvnoriaException
    {
		// Deletes by coAttachmentsLink alone; the removeFile branch checks the file before this
		// runs.
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<xpc>\n");
		xmlBuffer.append("<phinza.D.coAttachments method=\"delete\">");
		xmlBuffer.append("<coAttachmentsLink>");
		xmlBuffer.append(XData.xmlFmt(attachmentPrimaryKey));
		xmlBuffer.append("</coAttachmentsLink>\n");
		xmlBuffer.append("</phinza.D.coAttachments>");
		xmlBuffer.append("</xpc>");
		return xmlBuffer.toString();
    }
    
	/**
	 * Utility method to upload file to the server.
	 * 
	 * @param fileArr
	 * @param subDir
	 * @param inputName
	 * @return
	 * @throws EvnoriaException
	 */
	public String uploadFile(byte[] fileArr, String subDir, String inputName) throws EvnoriaException
	{
		// Builds the folder as local-data plus the platform separator plus subDir, but returns a
		// forward-slash path relative to local-data, which handler later resolves under local-data
		// again.
		try
		{
			String fileName = "";

			TWebapp currentProject = NorbeLio.getCurrentWebapp();
			TProject topLayer = currentProject.getTopLayer();
			if (subDir != null && !subDir.equals(""))
			{
				fileName = topLayer.configFilename("local-data" + System.getProperty("file.separator")
								+ subDir, inputName, true);
			}
			else
				fileName = topLayer.configFilename("local-data", inputName, true);

			// Writes the whole array to the resolved file name.
			FileOutputStream fo = new FileOutputStream(fileName);
			fo.write(fileArr);
			fo.close();

			if (subDir != null && !subDir.equals(""))
				return subDir + "/" + inputName;
			else
				return inputName;
		}
		catch (Exception e)
		{
			// Any failure, whether in path resolution or in the write, is wrapped in an
			// EvnoriaException whose message starts with "uploadFile : ".
			throw new EvnoriaException("uploadFile : " + e.toString());
		}
	}
	
	
	/**
	 * Return screen label name.
	 */
	@Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException
	{
		// The full label is the same as the short label.
		return this.getShortLabel(req, res, uh);
	}
 
	/**
	 * @param req
	 * @param res
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 */
	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException
	{
		// Translates "Supporting Documents" using the concrete subclass's class name as the
		// context.
		AltLang lang = new AltLang(req, res, "phinza");
		return lang.getString("Supporting Documents", null, this.getClass().getName());
	}

	/**
	 * Utility method which returns boolean value of is the current entry to save is cancelled.
	 * @param origLst
	 * @param key
	 * @return
	 */
	protected boolean isCancelled(List<FileItem> origLst, String key)
	{
		// Any form field whose value equals the item name, ignoring case, marks the item
		// cancelled: a field "C:\docs\a.pdf" cancels an item named "c:\docs\A.PDF".
		if(key.equals("")) return false;
		
		Iterator<FileItem> it1 = origLst.iterator();
		while(it1.hasNext())
		{
			FileItem item = it1.next();
			if(item.isFormField())
			{
				if(key.equalsIgnoreCase(item.getString()))
					return true;
			}
		}
		return false;
	}
}
