package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Data used by a UIM for the current session.
 *
 */
public class UimSession {
	static Logger logger = LoggerFactory.getLogger(UimSession.class);
	
	/**
	 * For applicationName "app" this gives "norbelio-session-app".
	 */
	public static String nameForSessionObject(String applicationName){
		return "norbelio-session-" + applicationName;
	}

	/**
	 * Get the interface used to declare and retrieve UIM session values.
	 * A new UimSession object is returned on each call.
	 * 
	 * @param servlet
	 * @param req
	 * @param res
	 * @return
	 * @throws ServletException 
	 * @throws IOException 
	 * @throws EvnoriaException 
	 */
	public static UimSession getUimSession(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException{
		
		// The arguments are not used, and the object holds no state.
		UimSession uimSession = new UimSession();
		return uimSession;

	}


	public UimHelper getUimHelper(UiModule servlet, HttpServletRequest req, HttpServletResponse res, String uimClassName) throws UiModuleException, ServletException, IOException, RepositoryException {
		
		NorbeLio.getCurrentWebapp();
		XpcSecurity xpcCredentials = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		
		// See if this is a request to run a different instance of the uim from any we've have already run.
		long uimId = 0;
		try {
			String str = req.getParameter("uimId");
			if (str != null) {
				uimId = Long.parseLong(str);
			}
		} catch (NumberFormatException ex ) {
			// Just assume it's not a restart from the Menu
		}
		
		// See whether we have data for this UIM instance in the current session.
		HttpSession session = req.getSession(false);
		// Nothing is created here, so uimData may be null. It is passed to UimHelper as it is.
		UimDataStoredInSession uimData = UimDataStoredInSession.findUimDataStoredInSession(session, uimClassName, uimId);
		
		UimHelper uimHelper = new UimHelper(req, res, uimData, servlet, xpcCredentials);
		return uimHelper;
		
	}
}
