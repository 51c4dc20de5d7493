/*
 * Shows a single confirmation panel where a user gives a reason for change and appends it to the
 * audit trail. init stores the page definition with one confirmChanges section and its
 * initialisePage script, plus an empty field definition for that section. firstTimeHandler
 * forwards to the page. handler then either flushes the buffered audit entries with the entered
 * reason and jumps back, or shows the panel for op acknowledgeChanges, and rejects anything else.
 */
package norbelio.audit;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.AuditTransactionTracking;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;

/**
 * UIM to allow audit notes to be appended to audit trail.
 * This normally displays 'Confirm Update' screen.
 */
public class AuditNotesEntryUIM extends AjaxUIM
{
	private static final long serialVersionUID = 1;
	static Logger logger = LoggerFactory.getLogger(AuditNotesEntryUIM.class);

	public AuditNotesEntryUIM() throws UiModuleException
	{
		super();
	}

	///
	/// Define the form sections
	///
	private static UimRegister register = new UimRegister();
	@Override
	public UimRegister getRegisteredItems() { return register; }
	/**
	 * The panel is held in the shared static register, and handler forwards section 0 to it.
	 */
	private final static RPanel P_confirmChanges = register.panel("confirmChanges");		// Confirm Changes to Data
	
	
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{	
		// Flag that page history links should not be available.
		uh.setValue("disablePageHistoryLinks", "Y");
		
		//Initial page function
		StringBuffer initFunction = new StringBuffer();
		// The page's init function is named initialisePage in the XML below, and xmlFmt escapes
		// the script so it can sit inside the javascript element.
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");
		initFunction.append("}\n");
		
		// One section has confirmChanges as both its mode and its initial mode, so section 0 is
		// the confirmChanges panel that handler uses.
		String xml ="<multiPartScreen>\n"
			 +"  <section>\n"
		 	+"    <mode>confirmChanges</mode>\n"
			 +"    <initialMode>confirmChanges</initialMode>\n"
		 	+"  </section>\n"
		 	+"  <initFunction>\n"
		 	+"    <name>initialisePage</name>\n"
		 	+"    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n"
		 	+"  </initFunction>\n"
		 	+"</multiPartScreen>\n";
		
		// Define the multipart page.
		uh.setXml("pageDefinition", new XData(xml));
		XmlSectionDefinition fd;
		
		// Define the panels we use in the multi-part page.
		fd = new XmlSectionDefinition();
		fd = new XmlSectionDefinition();
		// The key ties this definition to section 0 in confirmChanges mode; no fields are added to
		// it here.
		uh.setXml("section0_confirmChanges_fieldDefinition", fd.getDefinition());

		// Done.
		return true;
	}


	@Override
	public UimResult firstTimeHandler(UimHelper uh)
	throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		return forwardToPage(req, res, "page");
	}

	
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
	throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// See if a button was pressed
		String saveButton = uh.getRequestParameter("saveAuditTrail");
		// The save button is checked before op, so a save is handled whatever op or section the
		// request carries.
		if (saveButton != null) {
			// The 'save audit trail' button was pressed.
			String reasonForChange = uh.getRequestValue("reasonForChange");
			// A missing reason is recorded as "Unknown", so the flush still gets a reason value.
			if (reasonForChange == null) {
				reasonForChange = "Unknown";
			}
			// xmlFmt escapes the user's text, so characters such as < or & can't break the input
			// XML.
			XData inputData = new XData(
				"<input>" +
					"<reasonForChange>" + XData.xmlFmt(reasonForChange) + "</reasonForChange>" +
				"</input>");
			// Writes the buffered audit entries together with the reason, then jumpBack returns
			// the user to the earlier page.
			AuditTransactionTracking.flushAuditBuffer(req, res, inputData);
			return jumpBack(req, res);
		}
		
		String operation = req.getParameter("op");
		// Any other op, or any other section, falls through to the exception below.
		if (sectionNo==0 && "acknowledgeChanges".equals(operation)) {
			return uh.forwardToPanel(0, P_confirmChanges);
		}
		
		// Unknown operation
		throw new ServletException("Unknown operation '" + operation + "'");
		
	}
	

	
	@Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
	throws EvnoriaException
	{
		AltLang lang = new AltLang(req, res, "phinza");
		// The label is looked up through AltLang with the class name as context; getShortLabel
		// returns the same text.
		return lang.getString("Acknowledge Update Changes", null, getClass().getName());
	}

	
	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
	throws EvnoriaException
	{
		return getLabel(req, res, uh);
	}

}
