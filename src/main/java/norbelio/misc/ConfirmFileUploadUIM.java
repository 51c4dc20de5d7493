/*
 * Confirmation screen for a file upload, built as an AjaxUIM module. init builds a one-section
 * page definition in view mode that carries an initialisePage script. It registers that definition
 * and a section field definition with the UimHelper, then copies four request inputs into helper
 * values of the same names. firstTimeHandler forwards to the upload JSP, and every later call to
 * handler forwards to the confirm JSP. Both labels come from the same translation lookup.
 */
package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfirmFileUploadUIM extends AjaxUIM {

	private static final long serialVersionUID = 6947635523360535711L;
	
	//This object is used to store what fields you can set for the module.
	private static UimRegister register = new UimRegister();
	

	/**
	 * Returns the static register shared by every instance; this class adds no fields to it.
	 */
	public UimRegister getRegisteredItems()
	{
		return register;
	}


	public ConfirmFileUploadUIM() throws UiModuleException {

	}


	/**
	 * Define how to lay out the screen.
	 */
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {

		// The script is assembled as plain text first, then escaped with XData.xmlFmt so that it
		// can sit inside the javascript element.
		StringBuffer initFunction = new StringBuffer();

		// Defines the onLoad function
		initFunction.append("");
		// This function name must match the name element written into initFunction below.
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");
		initFunction.append("}\n");

		/*
		 * Create the Page Definition.
		 */
		StringBuilder xml = new StringBuilder();
		/*
		 * This defines how the whole page will be laid out
		 */
		xml.append("<multiPartScreen>\n");
		xml.append("  <section>\n");
		/*
		 * The screen mode used for this section.
		 */
		xml.append("\t   <mode>view</mode>\n");
		// The section both uses and starts in view mode, which is why the field definition is
		// registered under a view key.
		xml.append("    <initialMode>view</initialMode>\n");
		xml.append("  </section>\n");

		/*
		 * Define the JavaScript function
		 */
		xml.append("  <initFunction>\n");
		xml.append("    <name>initialisePage</name>\n");
		xml.append("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
		xml.append("  </initFunction>\n");

		xml.append("</multiPartScreen>\n");

		// Registered under the key pageDefinition, the same name that ConfigLoader treats
		// specially when it overrides the init script.
		uh.setXml("pageDefinition", new XData(xml.toString()));

		XmlSectionDefinition fd = new XmlSectionDefinition();
		// The key is formed from the section number and the mode: section 0 in view mode, matching
		// the single section defined above.
		uh.setXml("section0_view_fieldDefinition", fd.getDefinition());
		
		// Each value is read from the input with an XPath that matches a "message", "filePath",
		// "fileSize" or "fileType" element at any depth.
		String message = uh.getInput("//message");
		String filePath = uh.getInput("//filePath");
		String fileSize = uh.getInput("//fileSize");
		String fileType = uh.getInput("//fileType");
		
		// Stored under the same names as the inputs, so the JSPs can read them back.
		uh.setValue("message", message);
		uh.setValue("filePath", filePath);
		uh.setValue("fileSize", fileSize);
		uh.setValue("fileType", fileType);

		return true;
	}

	/**
	 * Handle input from section 0
	 */
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		// sectionNo and loadingInitialData are not used; every call forwards to the confirm page.
		return forward_internal(req, res, "file_upload/fileUpload-s0-confirm.jsp");
	}

	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		return forward_internal(req, res, "file_upload/fileUpload.jsp");
	}

	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		// The long label and the short label are the same translated string.
		return getShortLabel(req, res, uh);
	}

	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {

		AltLang lang = new AltLang(req, res, "phinza");
		// The class name is passed as the lookup context, so translations can be keyed per class.
		return lang.getString("Confirm File Upload", null, this.getClass().getName());
	}

}
