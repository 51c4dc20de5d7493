/*
 * Servlet module that answers requests with XML and sends each one down one of two branches. If
 * the trimmed xpcObject equals the login object name (ignoring case), doLogin handles it;
 * otherwise the named XPC object and method are run with the criteria_ request parameters as
 * 'like' inputs. doLogin reads userCode and password from those parameters and checks them with
 * XpcLogin.login. On success it also runs the login XPC for that account, and in both outcomes it
 * returns a fixed status document built by loginReturnXml. Both branches write straight to the
 * response writer and return null.
 */
package norbelio.flex;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.ServletUiModule;
import norbelio.misc.UimRegister;

public class FlexLoginXpcInterface extends ServletUiModule
{
	private static final long serialVersionUID = 962202405186690050L;
	static Logger logger = LoggerFactory.getLogger(FlexLoginXpcInterface.class);
	/**
	 * Static, so every instance's getRegisteredItems returns this one shared object.
	 */
	private static UimRegister register = new UimRegister();
	/**
	 * Compared trimmed and case-insensitively against xpcObject, and also reused as the object
	 * name when recording a successful login.
	 */
	private static final String LOGIN_XPC_CALL_OBJECT = "sc.V.login";
	
	@Override
	public UimRegister getRegisteredItems()
	{
		return(register);
	}
	
	public FlexLoginXpcInterface()
	throws UiModuleException
	{
		// There's not much to do, as we're generic.
	}
	
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException, IOException, EvnoriaException
	{
		String xpcObject = uh.getRequestValue("xpcObject");
		String xpcMethod = uh.getRequestValue("xpcMethod");
		System.out.println("xpcObject="+xpcObject+"    xpcMethod="+xpcMethod);
	
		// Set before getWriter, since a content type set after the writer is obtained no longer
		// affects its character encoding.
		res.setContentType("text/xml");
		PrintWriter writer = res.getWriter();
		
		// Branch for login attempts
		if (xpcObject.trim().equalsIgnoreCase(LOGIN_XPC_CALL_OBJECT))
		{
			writer.println(doLogin(req, res, uh));
			return(null);
		}
		
		// Start the call
		Xpc xpc = uh.getXpc();
		// start must come before the input calls below, which add to this call.
		xpc.start(xpcObject, xpcMethod);
		
		HttpServletRequest request = uh.getRequest();
		
		@SuppressWarnings("unchecked")
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements() == true)
		{
			String name = names.nextElement();
			// Only criteria_ parameters count; for example criteria_lastName=Sm becomes the input
			// <lastName op='like'>Sm</lastName>.
			if (name.startsWith("criteria_") == false) continue;
			String value = uh.getRequestValue(name);
			// Blank or whitespace-only values are skipped, so they add no criterion.
			if (value.trim().equals("") == true) continue;
			name = name.substring("criteria_".length());
			// The stripped name must start with a letter, '_' or ':' and then contain only
			// letters, digits, '_', '.', ':' or '-'; any other name is dropped without notice.
			if (name.matches("[\\p{L}_:][\\p{L}\\p{N}_.:-]*") == false) continue;
			xpc.input("<"+name+" op='like'>"+XData.xmlFmt(value)+"</"+name+">");
		}
		
		// Set up the return status codes.
		XData data = uh.runXpc(xpc,  "select;notfound", null);
		writer.println(data.getXml());
		return(null);
	}
	
	private String doLogin(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException, IOException, EvnoriaException
	{	
		// Get the username and password
		String accountNo = null;
		String password = null;
		HttpServletRequest request = uh.getRequest();
		
		@SuppressWarnings("unchecked")
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements() == true)
		{
			String name = names.nextElement();
			if (name.startsWith("criteria_") == false) continue;
			String value = uh.getRequestValue(name);
			if (value.trim().equals("") == true) continue;
			name = name.substring("criteria_".length());
			// Names match ignoring case; if a name occurs more than once, the value seen last in
			// enumeration order wins, and a missing or blank value leaves the field null.
			if (name.equalsIgnoreCase("userCode") == true)
			{
				accountNo = value;
			}
			else if (name.equalsIgnoreCase("password") == true)
			{
				password = value;
			}
		}
		
		// Attempt login
		if (XpcLogin.login(this, req, res, "", "phinza", accountNo, password) == false)
		{
			// On failure no XPC is run; only the failure document is returned.
			logger.warn("Login failed for account "+accountNo);

			return(loginReturnXml(true));
		}
		
		// Record the successful login
		Xpc xpc = uh.getXpc();
		String login_xml = LOGIN_XPC_CALL_OBJECT;
		// Records the login by calling the login object's "login" method with the account as a
		// 'like' criterion.
		xpc.start(login_xml, "login");
		xpc.input("<userCode op='like'>"+XData.xmlFmt(accountNo)+"</"+"userCode"+">");
		// The returned data is discarded; any EvnoriaException thrown here leaves doLogin before
		// the success reply is built.
		uh.runXpc(xpc,  "select;notfound", null);
		
		return(loginReturnXml(false));
	}
	
	
	/**
	 * A failure gives
	 * <select><login><returnCode>7000</returnCode><status>failed</status><reason>…</reason></login></select>,
	 * while success gives returnCode 7001 and no reason element.
	 */
	private String loginReturnXml(boolean failed)
	{
		String rv = "<select><login>";
		
		if (failed)
		{
			rv += "<returnCode>"+FlexReturnCodes.LOGIN_FAILED+"</returnCode>";
			rv += "<status>failed</status>";
			rv += "<reason>currently not implemented</reason>";
		}
		else
		{
			rv += "<returnCode>"+FlexReturnCodes.LOGIN_OK+"</returnCode>";
			rv += "<status>sucess</status>";
		}
		
		rv += "</login></select>";
		
		return(rv);
	}
}
