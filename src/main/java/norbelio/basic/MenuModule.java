/*
 * Starts the main menu and then decides which module runs next each time a child module exits.
 * Either entry method starts MainMenuUIM. appExitChildModule chooses among four outcomes. A
 * non-empty temporaryLogin value leads to LogoutUIM. A "jump" exit with no target re-enters
 * MainMenuUIM. A "jump" exit naming a menu option or a UiModule class builds that module's input,
 * merges in any inputData, and enters it. Any other exit name opens GenericTableEditUIM. Each
 * module it enters receives this instance as its last argument.
 */
package norbelio.basic;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.ConnectorModule;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import norbelio.misc.GenericTableEditUIM;
import norbelio.misc.TtConfig;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;

public class MenuModule extends ConnectorModule
{
	private static final long serialVersionUID = -4453214074543464094L;

	public MenuModule() throws UiModuleException {
	}
	
	/**
	 * The servlet-entry form ignores inputName and inputXml and always starts MainMenuUIM with an
	 * empty "<input/>" document.
	 */
	@Override
	public void appEnterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res, String inputName, XData inputXml)
		throws ServletException,IOException,EvnoriaException
	{
		MainMenuUIM module = new MainMenuUIM();
		module.enterModule(fromServlet, req, res, "test", new XData("<input/>"), this);
	}
	
	public void appEnterModule(HttpServletRequest req,HttpServletResponse res, String inputName, XData inputXml)
		throws ServletException,IOException,EvnoriaException
	{
		String entityName = "coAreaMaster";
		String xml =
			"<jump>" +
			"  <entityName>" + XData.xmlFmt(entityName) + "</entityName>" +
			"</jump>";

		UiModule module = new MainMenuUIM();
		module.enterModule(this, req, res, "test", new XData(xml), this);
	}

	@Override
	public void appExitChildModule(HttpServlet currentServlet, HttpServletRequest req, HttpServletResponse res,
			UiModule childModule, String childExit,	XData childOutput)
		throws EvnoriaException,ServletException,IOException
	{
		/*
		 * Check if the user logged in using a temporary password.
		 * If so, log them out.
		 */
		String temporaryLogin = com.evnoria.xpc.XpcSecurity.getString(req, res, "phinza", "temporaryLogin");
		// Any non-empty value counts. This check comes before the exit name is read, so even a
		// "jump" exit is replaced by LogoutUIM.
		if (temporaryLogin != null && !temporaryLogin.equals("")) {
			UiModule module = new LogoutUIM();
			module.enterModule(currentServlet, req, res, "in", new XData("<in/>"), this);
			return;
		}


		if(childExit.equals("jump")) {
			String menuOption = childOutput.getText("/*/menuOption");
			String uim = childOutput.getText("/*/uim");
			// Both "uim" and "UIM" element names are accepted, and lower case wins when both are
			// present; for example, <exit><UIM>a.B</UIM></exit> gives uim "a.B".
			if (uim.equals("")) {
				uim = childOutput.getText("/*/UIM");
			}
			
			/*
			 * Back to main menu
			 */
			if (menuOption.equals("") && uim.equals("")) {
				
				/*
				 * Go back to the menu UIM.
				 */
				UiModule module = null;
				// A jump with neither target re-enters MainMenuUIM under the input name "ok" and
				// hands it the child's whole output.
				module = new MainMenuUIM();
				module.enterModule(currentServlet, req, res, "ok", childOutput, this);
				return;
			}
			
			// Both branches below assign all three. moduleClass is the class to instantiate, and
			// inputType becomes the input name passed to enterModule.
			String moduleClass;
			String inputType;
			XData input;

			/*
			 * Do any setup required before calling a menu option.
			 */
			if (!menuOption.equals("")) {
				
				/*
				 * Jump to a menu option 
				 */
				DDMenuOption mo = NorbeLio.findMenuOption(menuOption);
				// An unknown option name fails the whole request with a ServletException instead
				// of returning to the menu.
				if (mo == null) {
					throw new ServletException("Unknown menuOption: " + menuOption);
				}
				moduleClass = mo.getUiModule();
				inputType = mo.getModuleInput();
				String xml = mo.getModuleData();
				// Module data that is empty or only whitespace becomes "<in/>", so the input
				// always has a root element for the extra nodes merged below.
				if (xml.trim().equals("")) {
					xml = "<in/>";
				}
				input = new XData(xml);

			} else {
				
				/*
				 * Jump to a UiModule
				 */
				moduleClass = uim;
				// A direct UIM jump takes its input name from the child's inputType, defaulting to
				// "in", and always starts from an empty "<in/>" input.
				inputType = childOutput.getText("/*/inputType");
				if (inputType.equals("")) {
					inputType = "in";
				}
				input = new XData("<in/>");
			}
			
			/*
			 * If there is any extra input required for these options,
			 * it gets included in the inputData element.
			 * We must add that to the input data before we call the
			 * next UIM.
			 */
			input.useDOM();
			Element root = input.getRootElement();
			childOutput.useDOM();
			// Each element under inputData is added beneath the new input's root; for example,
			// <exit><uim>x.Y</uim><inputData><a/></inputData></exit> gives the input
			// <in><a/></in>.
			XNodes extraInput = childOutput.getNodes("/*/inputData/*");
			while (extraInput.next()) {
				Node node = extraInput.getCurrentNode();
				if (node != null) {
					XData.createChild(root, node);
					input.notifyDocumentChanged();
				}
			}

			/*
			 * All set. Enter the new UIM.
			 */
			try {
				Class<?> cls = Class.forName(moduleClass);
				Object object = cls.newInstance();
				
				// Checking the type before casting turns a class name that is not a UiModule into
				// a ServletException instead of a ClassCastException.
				if (!(object instanceof UiModule)) {
					throw new ServletException("Class '" + moduleClass + "' is not a UiModule");
				}
				UiModule module = (UiModule)object;
				
				module.enterModule(currentServlet, req, res, inputType, input, this);
				return;
				
			} catch(ClassNotFoundException e) {
				throw new ServletException("Class '" + moduleClass + "' could not be found");
	
			} catch(InstantiationException e) {
				throw new ServletException("Class '" + moduleClass + "' could not be instantiated: " + e);
	
			} catch(IllegalAccessException e) {
				throw new ServletException("Class '" + moduleClass + "' illegal access (check constructor is public): " + e);
			}
		}
		
		/*
		 * Otherwise go to the generic table editor
		 */
		UiModule module = new GenericTableEditUIM();
		// Every exit name other than "jump" ends here and starts GenericTableEditUIM with an empty
		// input.
		module.enterModule(currentServlet, req, res, "ok", new XData("<in/>"), this);
	}

	@Override
	public UiModuleApplicationUrls getApplicationUrls()
	{
		return new TtConfig();
	}
}
