package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * This action sends the user from a workflow document
 * to another linked document, or to a new page of the
 * current document.
 * 
 */
public class M_Action_jump extends WfAction {
	
	/**
	 * Create a <jump> action.
	 * 
	 * @param workflowDefinition	The workflow this object belongs to.
	 * @param parent				The parent object.
	 */
	public M_Action_jump(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	/* (non-Javadoc)
	 * @see norbelio.workflow.WfAction#performAction(com.evnoria.ui.UimHelper, norbelio.workflow.WfInstance, norbelio.workflow.WfStep, norbelio.workflow.WfControl, java.lang.String, java.lang.String)
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException, IOException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		uh.getLang();

		// The input is built once and passed to whichever jump target is chosen below.
		XData input = createInputForAction(req, res, module, workflow, step, value);
		
		// Get the menu option to jump to
		String menuOption = getValue("menuOption");
		// Order of precedence: the action's menuOption, then the action's uim, then the control's
		// menuOption, then the control's uim, and finally a linked file.
		if (!menuOption.equals("")) {
			module.jumpForwardToMenuOption(req, res, uh, menuOption, input, null);
	    	return true;
		}
		
		// Get the uim to jump to
		String uim = getValue("uim");
		if (!uim.equals("")) {
	    	module.jumpForwardToModule(req, res, uh, uim, input, null);
	    	return true;
		}
		
		// Get the menu option to jump to
		menuOption = control.getMenuOption();
		if (!menuOption.equals("")) {
	    	module.jumpForwardToMenuOption(req, res, uh, menuOption, input, null);
	    	return true;
		}
		
		// Get the uim to jump to
		uim = control.getUim();
		if (!uim.equals("")) {
	    	module.jumpForwardToModule(req, res, uh, uim, input, null);
	    	return true;
		}
		
		
		
        // Get the filename
	    String linkFile = getValue("linkFile");
	    if (linkFile.equals("")) {
	    	linkFile = control.getLinkFile();
		}
	    
        if (linkFile.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <editDocument> but does not define <menuOption> or <uim> for the action or the control.'");
        }
        
		// The headers are set before the body is written, so the file is offered as a download
		// under its configured name.
		res.setContentType("application/octet-stream");
		res.setHeader( "Content-Disposition", "attachment; filename=" + linkFile );
		try {
			// The file is looked up in the local-data/documents configuration folder, built with
			// the platform's file separator.
			String filePath = TtConfig.cfgFilename("local-data" + System.getProperty("file.separator") + "documents", linkFile);
			File uFile = new File(filePath);
			FileInputStream fis = new FileInputStream(uFile);
			PrintWriter pw  = res.getWriter();
			int c = -1;
			// Each byte is written as a char through the response writer.
			while ((c = fis.read()) != -1 ) {
				pw.print((char)c);
			}
			fis.close();
			pw.flush();
			pw = null;

		} catch (Exception e) {
			throw new WfException("Step " + step.getInternalName() + " could not send linked file '" + linkFile + "': " + e);
		}

		
		// The method returns true once the file has been sent; read failures above are reported
		// as exceptions.
		return true;
	}
}
