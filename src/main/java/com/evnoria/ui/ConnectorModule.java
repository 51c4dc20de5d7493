package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A module with no page of its own that connects other modules: entering it enters its first
 * child (appEnterModule), and when a child exits it decides which module comes next
 * (appExitChildModule). Children keep it in the session as their exit parent.
 */
public abstract class ConnectorModule extends UiModule implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Called by a child module's UimDataStoredInSession when the child exits.
	 * 
	 * @param currentModule
	 *            the servlet handling the request
	 * @param childModule
	 *            the module that exits
	 * @param exitType
	 *            how it exits, e.g. "jump"
	 * @param output
	 *            its output
	 */
	public void exitChildModule(UiModule currentModule, HttpServletRequest req, HttpServletResponse res,
			UiModule childModule, String exitType, XData output) throws EvnoriaException, ServletException,
			IOException
	{
		// The child's servlet is the one handling this request, so it is passed on as
		// currentServlet; the next module is chosen in appExitChildModule.
		appExitChildModule(currentModule, req, res, childModule, exitType, output);
	}

	/**
	 * Enter the first child module.
	 */
	@Override
	public void appEnterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res,
			String inputName, XData input) throws ServletException, IOException, EvnoriaException
	{
		// Subclasses override this to enter their first child. enterModule_internal makes no
		// session instance for a connector, so one that does not override always fails here.
		throw new UiModuleException("Connector module " + getClass().getName() + " does not enter a child module");
	}

	/**
	 * Go on from a child module that exited.
	 */
	public void appExitChildModule(HttpServlet currentServlet, HttpServletRequest req, HttpServletResponse res,
			UiModule childModule, String exitType, XData output) throws EvnoriaException, ServletException,
			IOException
	{
		// Reached for any exitType a subclass does not handle. The message names the exit and the
		// child so the pair can be found.
		throw new UiModuleException("Connector module " + getClass().getName() + " does not handle the exit ("
				+ exitType + ") of " + childModule.getClass().getName());
	}
}
