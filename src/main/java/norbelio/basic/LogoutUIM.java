/*
 * Ends the user's "phinza" login and forwards the request to the login URL that TtConfig supplies.
 * If checkRequestForJump reports that it dealt with the request, the method returns at once and
 * the user stays logged in. Any exception, including an unresolvable login URL, goes to
 * handleException, and its result is returned.
 */
package norbelio.basic;

import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcLogin;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;

/**
 * Logs the user out and returns to the login page.
 */
public class LogoutUIM extends ServletUiModule
{
	private static final long serialVersionUID = -3799861376520411455L;
	
	public LogoutUIM() throws UiModuleException {
	}
	
	@Override
	public UimResult appServletCode(HttpServletRequest req,HttpServletResponse res, UimHelper uh)
		throws ServletException,IOException,UiModuleException	
	{
		try {
			/*
			 *  See if the user just hit one of the option buttons
			 */
			if (checkRequestForJump(req, res)) {
				return null;
			}
			
			// Logout happens before the login URL is looked up, so the session's login is ended
			// even if the forward below fails.
			XpcLogin.logout(this, req, res, "phinza");
			
			// Send the caller back to the login page
			UiModuleApplicationUrls urls = getApplicationUrls();
			String newUrl = urls.getLoginUrl(req,res);
			RequestDispatcher requestDispatcher = getServletContext().getRequestDispatcher(newUrl);
			// getRequestDispatcher returns null for a path it cannot resolve; throwing here sends
			// that case through handleException with the module name and URL, not a
			// NullPointerException.
			if (requestDispatcher == null) {
	    		throw new UiModuleException("Module " + this.getClass().getName() +
						": Unknown url '" + newUrl + "'");
	    	}
			requestDispatcher.forward(req,res);
			return null;
		} catch (Exception e) {
			return handleException(req, res, e);
		}
	}

	@Override
	public UiModuleApplicationUrls getApplicationUrls()
	{
		return new TtConfig();
	}
}
