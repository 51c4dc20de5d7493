/*
 * Runs any named XPC object and method for the request and writes its result as XML. Each
 * non-blank criteria_ parameter whose stripped name passes the element-name pattern becomes a
 * 'like' input. An EvnoriaException or IOException is wrapped in a FlexException and written as
 * its error XML instead, so only a ServletException can leave this method.
 */
package norbelio.flex;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.Xpc;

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

public class FlexXpcInterface extends ServletUiModule
{
	private static final long serialVersionUID = -2282438440926511055L;
	static Logger logger = LoggerFactory.getLogger(FlexXpcInterface.class);
	private static UimRegister register = new UimRegister();
	
	@Override
	public UimRegister getRegisteredItems()
	{
		return(register);
	}
	
	public FlexXpcInterface()
	throws UiModuleException
	{
		// There's not much to do, as we're generic.
	}
	
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException
	{
		res.setContentType("text/xml");
		// Declared outside the try so the catch blocks can write the error XML to it.
		PrintWriter writer = null;
		
		try
		{
			String xpcObject = uh.getRequestValue("xpcObject");
			String xpcMethod = uh.getRequestValue("xpcMethod");
			System.out.println("xpcObject="+xpcObject+"    xpcMethod="+xpcMethod);
		
			writer = res.getWriter();
			Xpc xpc = uh.getXpc();
			xpc.start(xpcObject, xpcMethod);
			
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
				// Names failing the element-name pattern are skipped, as in the login interface.
				if (name.matches("[\\p{L}_:][\\p{L}\\p{N}_.:-]*") == false) continue;
				xpc.input("<"+name+" op='like'>"+XData.xmlFmt(value)+"</"+name+">");
			}
			
			// Set up the return status codes.
			XData data = uh.runXpc(xpc,  "select;notfound;done;response", null);
			writer.println(data.getXml());
			
			return(null);
		}
		
		catch(EvnoriaException de)
		{			
			// The EvnoriaException's error code carries into returnCode; the IOException branch
			// below leaves it at 0.
			FlexException fe = new FlexException(de);
			writer.println(fe.getXml());
		}
		
		catch(IOException ie)
		{
			FlexException fe = new FlexException(ie);
			writer.println(fe.getXml());
		}
		
		// Reached only after one of the catch blocks has written an error.
		return(null);
	}
}
