package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import norbelio.misc.AuditTransactionTracking;
import norbelio.misc.ServletUiModule;
import norbelio.repository.DDUiModule;
import norbelio.repository.RepositoryException;

/**
 * Data for one instance of a UIM, kept in the HTTP session so that it is
 * available across requests and across the servlets that make up the UIM.
 * 
 * Instances are stored per UIM class name, in a table keyed by uimId.
 */
public class UimDataStoredInSession
{
	static Logger logger = LoggerFactory.getLogger(UimDataStoredInSession.class);
	
	// This is the next Uim id for ones when a unique one is required.
	private static Object nextUimIdSyncObject = new Object();
	/**
	 * Static, so ids are shared by every session in this JVM. Starting at 1000 keeps allocated ids
	 * clear of 0 and -1, which have special meanings in findUimDataStoredInSession().
	 */
	private static long nextUimId = 1000;
	
	/**
	 * Adjusted by callers through the increment, decrement and reset methods. No lower bound is
	 * enforced here.
	 */
	private int countCallsIntoAppServletCode = 0;

	Hashtable<String, Object> values = new Hashtable<String, Object>();
	Hashtable<String, XData> xmlValues = new Hashtable<String, XData>();

	XData inputData;
	ConnectorModule exitParent = null;
	String exitUrl = null;

	private boolean justEnteredFlag = true;

	private DDUiModule uimDef;
	private long uimId;
	private XpcSecurity credentials;

	/**
	 * Instances are normally created and looked up using
	 * findUimDataStoredInSession() and removed with
	 * removeUimDataStoredInSession().
	 * 
	 * @param uimDef
	 * @param uimId
	 * @param credentials
	 * @param inputXml
	 * @param parentModule
	 * @param exitUrl
	 */
	public UimDataStoredInSession(DDUiModule uimDef, long uimId, XpcSecurity credentials, XData inputXml,
			ConnectorModule parentModule, String exitUrl)
	{
		this.uimDef = uimDef;
		this.uimId = uimId;
		this.credentials = credentials;
		this.inputData = inputXml;
		this.exitParent = parentModule;
		this.exitUrl = exitUrl;
	}

	public long getUimId()
	{
		return uimId;
	}

	public XpcSecurity getCredentials()
	{
		return credentials;
	}

	/**
	 * Lookup only. It never creates an instance, and returns null if none matches. With uimId -1
	 * it always returns null.
	 */
	public static UimDataStoredInSession findUimDataStoredInSession(HttpSession session, String className, long uimId)
	{
		return findUimDataStoredInSession(session, className, uimId, false, null, null, null, null, null);
	}

	/**
	 * uimId 0 means the first stored instance of the class, or a new id if there is none. -1
	 * always means a new id. Any other value must match exactly. The per-class table is put in the
	 * session even when nothing is found or created.
	 */
	public static UimDataStoredInSession findUimDataStoredInSession(HttpSession session, String className, long uimId,
			boolean createIfNotFound, DDUiModule uimDef, XpcSecurity credentials, XData inputXml,
			ConnectorModule parentModule, String exitUrl)
	{
		String key = UimDataStoredInSession.uimDataSessionVariableName(className);
		Hashtable<Long, UimDataStoredInSession> table = (Hashtable<Long, UimDataStoredInSession>) session
				.getAttribute(key);
		// The second check under the session lock stops two concurrent requests from each storing
		// a separate table and losing entries.
		if (table == null)
		{
			synchronized (session)
			{
				// See if another request created the table first
				table = (Hashtable<Long, UimDataStoredInSession>) session.getAttribute(key);
				if (table == null)
				{
					table = new Hashtable<Long, UimDataStoredInSession>();
					session.setAttribute(key, table);
				}
			}
		}

		UimDataStoredInSession data = null;
		// Hashtable iteration order is unspecified, so if several instances exist, which one is
		// "first" is arbitrary.
		if (uimId == 0)
		{
			/*
			 * We don't know the uimId. We should have only one instance of this
			 * UIM class for this session, so we can assume it's the first in
			 * the list.
			 */
			data = null;
			Iterator<UimDataStoredInSession> iterator = table.values().iterator();
			if (iterator.hasNext())
			{
				UimDataStoredInSession found = iterator.next();
				data = found;
			}

			if (data == null)
			{
				// A new id is taken from the counter even when createIfNotFound is false and
				// nothing is stored.
				uimId = UimDataStoredInSession.getNextUimId();
			}
		} else if (uimId == -1)
		{
			/*
			 * A new instance is required, so allocate a new uimId.
			 */
			data = null;
			uimId = UimDataStoredInSession.getNextUimId();
		} else
		{
			/*
			 * We have the instance we need.
			 */
			Long id = new Long(uimId);
			data = table.get(id);
		}

		if (data == null && createIfNotFound)
		{
			Long id = new Long(uimId);
			// Locking the table means two requests creating the same id end up sharing one
			// instance.
			synchronized (table)
			{
				// See if somebody else got in first
				data = table.get(id);
				if (data == null)
				{
					// Still not there - must be the first
					data = new UimDataStoredInSession(uimDef, uimId, credentials, inputXml, parentModule, exitUrl);
					table.put(id, data);
				}
			}
		}
		return data;
	}

	public static void removeUimDataStoredInSession(HttpSession session, String className, long uimId)
	{
		String key = UimDataStoredInSession.uimDataSessionVariableName(className);
		// A negative uimId drops every instance of this class in the session, not just one.
		if (uimId < 0)
		{
			session.removeAttribute(key);
		} else
		{
			Hashtable<Long, UimDataStoredInSession> table = (Hashtable<Long, UimDataStoredInSession>) session
					.getAttribute(key);
			if (table != null)
			{
				Long id = new Long(uimId);
				table.remove(id);
				// Removing the empty table lets the next find start with a fresh one.
				if (table.isEmpty())
				{
					// No more Uims within this session, so remove it all
					session.removeAttribute(key);
				} else
				{
					logger.debug("%%%%%%% " + table.size() + " uimIds remaining in session");
				}
			}
		}
	}

	public static long getNextUimId()
	{
		long uimId;
		synchronized (nextUimIdSyncObject)
		{
			// Post-increment under the lock: the first call returns 1000, the next 1001, and no id
			// is handed out twice.
			uimId = nextUimId++;
		}
		return uimId;
	}

	private static String uimDataSessionVariableName(String className)
	{

		// Name of the session variable holding the instances for this UIM class
		String key = UimDataStoredInSession.class.getName() + "-" + className;
		return key;
	}

	public ConnectorModule getExitParent()
	{
		return exitParent;
	}

	public void setExitParent(ConnectorModule exitParent)
	{
		this.exitParent = exitParent;
	}

	public String getExitUrl()
	{
		return exitUrl;
	}

	public void setExitUrl(String exitUrl)
	{
		this.exitUrl = exitUrl;
	}

	public XData getInputData()
	{
		return inputData;
	}

	public void setInputData(XData inputData)
	{
		this.inputData = inputData;
	}

	/**
	 * Returns true on the first call only, then false until resetJustEntered() is called.
	 */
	public boolean justEntered() throws UiModuleException
	{
		boolean wasJustEntered = justEnteredFlag;
		justEnteredFlag = false;
		return wasJustEntered;
	}

	/**
	 * Turn the justEntered flag back on again.
	 */
	public void resetJustEntered()
	{
		justEnteredFlag = true;
	}

	public Hashtable<String, Object> getValues()
	{
		return values;
	}

	public Enumeration<String> getValueNames()
	{
		return values.keys();
	}

	public Hashtable<String, XData> getXmlValues()
	{
		return xmlValues;
	}

	/**
	 * This method returns any value that was saved. To retrieve saved XMLs, use
	 * getXml().
	 * 
	 * @param name
	 * @return Object - the value to be retrieved, or null.
	 */
	public Object getValue(String name)
	{
		Object val = values.get(name);
		return val;
	}

	/**
	 * Return a String value that had been stored. If the value is not found, a
	 * zero length string is returned.
	 * 
	 * @param name
	 * @return String
	 */
	public String getString(String name)
	{
		// A stored value that is not a String causes a ClassCastException here.
		String val = (String) values.get(name);
		if (val == null)
		{
			val = "";
		}
		return val;
	}

	@Override
	public String toString()
	{
		String str = "[";
		try
		{
			str += uimDef.getClassName();
		}
		catch (RepositoryException e)
		{
			str += "unknown uim";
		}
		str += ", uimId=" + uimId;
		str += ", justEnteredFlag=" + (justEnteredFlag ? "true" : "false");
		str += "]";
		return str;
	}

	/**
	 * Get the XML object saved with setXml().
	 * 
	 * @param name
	 *            - the name identifying the XML object.
	 * @param actionIfNotFound
	 *            - 1 to create it if missing, 2 to fail if missing, 3 to
	 *            return null if missing.
	 * @return XData - the XML, or null.
	 * @throws UiModuleException
	 */
	public XData getXml(String name, int actionIfNotFound) throws UiModuleException
	{
		// XML objects live in values, not xmlValues. A non-XData value under this name causes a
		// ClassCastException. Any actionIfNotFound other than 1 or 2 behaves like 3.
		XData xml = (XData) values.get(name);
		if (xml == null)
		{
			switch (actionIfNotFound)
			{
			case 1:
				// Create if missing
				xml = new XData();
				values.put(name, xml);
				break;
			case 2:
				// Fail if missing
				throw new UiModuleException("Xml data '" + name + "' not found in module " + getUimClassName());
			case 3:
				// Return null if missing
				break;
			}
		}
		return xml;
	}

	public String getUimClassName()
	{
		try
		{
			return uimDef.getClassName();
		}
		catch (RepositoryException e)
		{
			return "unknownUimClass";
		}
	}

	/**
	 * Set an XData object to be stored. This is typically the input or output
	 * xml of a UIM
	 * 
	 * @param name
	 * @param xml
	 */
	public void setXml(String name, XData xml)
	{
		// Stored in values, so getValue(name) returns the same object.
		values.put(name, xml);
	}

	/**
	 * This is typically used to get a value out of the input data.
	 * 
	 * @param xpath
	 * @return The value, or an empty string if there is no input data
	 * @throws XDataNotFoundException
	 * @throws XDataException
	 */
	public String getInput(String xpath) throws XDataNotFoundException, XDataException
	{
		// Input whose text form is empty is treated the same as no input.
		if (inputData != null && !inputData.toString().equals(""))
		{
			String val = inputData.getText(xpath);
			return val;
		} else
		{
			return "";
		}
	}

	/**
	 * This is typically used to get an input value that must be present.
	 * 
	 * @param xpath
	 * @return The value
	 * @throws XDataException
	 * @throws UiModuleException
	 *             If the mandatory value is missing.
	 */
	public String getMandatoryInput(String xpath) throws XDataException, UiModuleException
	{
		Node node = null;
		try
		{
			// Requires inputData to be set. Unlike getInput(), there is no null check.
			node = inputData.getNode(xpath, 0);
		}
		catch (XDataNotFoundException e)
		{
			// A missing node is reported below
		}
		if (node == null)
		{
			throw new UiModuleException("Mandory input '" + xpath + "' to Module '" + getUimClassName() + "' is missing");
		}
		return XData.getText(node);
	}

	/**
	 * Get a mandatory value that was saved
	 * 
	 * @param name
	 * @return String - is the value parameter is missing or is not a string, a
	 *         UiModuleException is thrown
	 */
	public String getMandatoryValue(String name) throws UiModuleException
	{
		Object value = values.get(name);
		if (value == null)
		{
			throw new UiModuleException("Mandatory value '" + name + "' not found in module " + this.getClass().getName());
		} else if (!(value instanceof String))
		{
			throw new UiModuleException("Mandatory value '" + name + "' in module " + this.getClass().getName()
					+ "is not a String");
		}
		return (String) value;
	}

	/**
	 * The names of all XML objects that have been saved.
	 * 
	 * @return
	 */
	public Enumeration<String> getXmlNames()
	{
		return xmlValues.keys();
	}

	/**
	 * Save a value within this UimInstance context. A null value is ignored.
	 * 
	 * @param name
	 * @param value
	 */
	public void setValue(String name, Object value)
	{
		// Hashtable rejects null values, so use removeValue() to clear a name.
		if (value == null)
		{
			return;
		}
		values.put(name, value);
	}

	/**
	 * Remove the value with a specified name
	 * 
	 * @param name
	 */
	public void removeValue(String name)
	{
		values.remove(name);
	}

	/**
	 * Remove the XML value with a specified name
	 * 
	 * @param name
	 */
	public void removeXml(String name)
	{
		values.remove(name);
		xmlValues.remove(name);
	}

	/**
	 * Clear all values and XMLs that had been previously saved
	 */
	public void clearValuesAndXmls()
	{
		// New tables replace the old ones, so tables obtained earlier from getValues() or
		// getXmlValues() keep their old contents.
		values = new Hashtable<String, Object>();
		xmlValues = new Hashtable<String, XData>();
	}

	/**
	 * Jump back to the module named by the linkToPreviousModule in the input
	 * data, or to the main menu if there is none. If there are audit records
	 * to be written, the audit notes module is invoked first.
	 * 
	 * @param servlet
	 *            The servlet that is calling this
	 * @param req
	 * @param res
	 * @return null (as it forwards back to another module)
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException 
	 */
	public UimResult jumpBack(UiModule servlet, HttpServletRequest req, HttpServletResponse res)
			throws EvnoriaException, IOException, ServletException
	{
		
		// The input link to this module should point back to the module that called us. 
		Node node = null;
		try
		{
			// An XML error leaves node null and is handled as if there were no link.
			node = getInputData().getNode("/*/linkToPreviousModule", 0);
		}
		catch (XDataException e1)
		{
			// XML error
		}
		if (node == null)
		{
			// Pending audit records take precedence over returning to the menu.
			AuditTransactionTracking transaction = AuditTransactionTracking.getTransactionObject(req, res);
			if (transaction.auditBufferNotEmpty())
			{
				// Audit records to be written, so jump to the audit notes module.
				String xml = 
						"<output>\n" +
						"  <uim>norbelio.audit.AuditNotesEntryUIM</uim>\n" +
						"  <inputData/>\n\n" +
						"</output>\n";
				XData output = new XData(xml);
				return exitModule(servlet, req, res, "jump", output);
			}

			return exitToMenu(servlet, req, res);
		}
		
		// Pick up the output data that was used to call previous module
		XData link = new XData(node);

		AuditTransactionTracking transaction = AuditTransactionTracking.getTransactionObject(req, res);
		if (transaction.auditBufferNotEmpty())
		{
			// Audit records to be written.
			// Jump to the audit notes module, passing in the link back to
			// the previous module, so it can bounce on to there when it's done.
			String xml = 
					"<output>\n" +
					"  <uim>norbelio.audit.AuditNotesEntryUIM</uim>\n" +
					"  <inputData/>\n\n" +
					"</output>\n";
			XData output = new XData(xml);
			
			try {
				// If the insert fails, the audit notes module gets empty inputData and no link
				// back.
				output.insert("/*/inputData", node);
			} catch (XDataException e) { }
			return exitModule(servlet, req, res, "jump", output);
		}
		
		// It's all fine (no audit notes to write) so just bounce back to the original module
		return exitModule(servlet, req, res, "jump", link);
	}
	
	/**
	 * Exit to the main menu.
	 * 
	 * @param servlet
	 *            The servlet that is calling this
	 * @param req
	 * @param res
	 * @return null (as it forwards to another module)
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException 
	 */
	public UimResult exitToMenu(UiModule servlet, HttpServletRequest req, HttpServletResponse res)
			throws EvnoriaException, IOException, ServletException
	{

		System.out.println("NAP: UiDataStoredInSession.exitToMenu(" + servlet.getClass().getName() + ")");
		String xml = "<jump>MainMenu</jump>";
		XData output = new XData(xml);
		String exitType = "jump";
		// The result of exitModule is discarded. This method always returns null.
		this.exitModule(servlet, req, res, exitType, output);
		return null;
	}

	/**
	 * Exit from this UIM, passing the output to the exit URL or exit parent
	 * recorded for the current servlet's UIM.
	 * 
	 * @param currentServlet
	 *            The servlet to be invoked when we next are re-entered. If this
	 *            servlet was constructed in the normal manner this will be the
	 *            servlet that was invoked when we were first entered.
	 * @param req
	 * @param res
	 * @param exitType
	 * @param output
	 * @return null
	 * @throws EvnoriaException 
	 */
	public UimResult exitModule(UiModule currentServlet, HttpServletRequest req, HttpServletResponse res,
			String exitType, XData output) throws EvnoriaException, ServletException, IOException
	{
		System.out.println("UiDataStoredInSession.exitModule(" + currentServlet.getClass().getName()
				+ ")");

		// Get the data instance for the exit module.
		HttpSession session = req.getSession();
		// Uses uimId 0, so this finds the first instance stored for the servlet's class, not
		// necessarily this instance. One must exist, otherwise null is returned and the next line
		// throws.
		UimDataStoredInSession uimDataInSession = UimDataStoredInSession.findUimDataStoredInSession(session,
				currentServlet.getClass().getName(), 0);
		
		// Find the module to jump to.
		String exitUrl = uimDataInSession.getExitUrl();
		ConnectorModule exitParent = uimDataInSession.getExitParent();

		// Bounce back to the parent that kicked us off
		if (exitUrl != null)
		{
			// We were kicked off by a URL, so forward to that URL.
			RequestDispatcher dispatcher = req.getSession().getServletContext().getRequestDispatcher(exitUrl);
			// As with any servlet forward, the response must not have been committed yet.
			dispatcher.forward(req, res);
		} else if (exitParent != null)
		{
			// We were kicked off from a parent module, so send the return
			// data to that module.
			exitParent.exitChildModule(currentServlet, req, res, currentServlet, exitType, output);
		} else
		{
			// Nothing to return to, so report the problem in the response.
			ServletOutputStream out = res.getOutputStream();
			out.println("ERROR: ServletModule " + this.getClass().getName() + " does not have an exitModule method defined.");
		}
		return null;
	}
	
	/**
	 * This function allows a UIM to jump forward to a new module, but in such a way
	 * that when the new module exits, it can jump back to here. This is typically used to
	 * jump to another screen in a wizard.
	 * @param req
	 * @param res
	 * @param uh
	 * @param newModule			The new module to call
	 * @param inputToModule		The input XML to pass to the new module.
	 * @param inputWhenReturningToThisModule	The input XML to pass back when we return
	 * @return
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String newModule,
			XData inputToModule, XData inputWhenReturningToThisModule) throws EvnoriaException, IOException, ServletException {
		
		// Add the "linkToPreviousModule" element. This tells who to jump back to, and the data to pass back.
		ServletUiModule module = (ServletUiModule) uh.getUim();
		// The class name and label are concatenated into XML text, so they must be valid XML
		// content.
		XData link = new XData(
				"<linkToPreviousModule>" +
				"  <uim>" + module.getClass().getName() + "</uim>" +
				"  <label>" + module.getShortLabel(req, res, uh) + "</label>"+
				"  <inputData/>" +   // This will contain the data when we return
				"</linkToPreviousModule>");
		link.useDOM();
		
		// The current input goes back unchanged, including any link it already carries.
		if (inputWhenReturningToThisModule == null) {
			// The caller hasn't specified what to pass back when he's re-invoked,
			// so pass back the current input data.
			inputWhenReturningToThisModule = uh.getInputData();

		} else {
			// The caller specifies what to pass back.
			// However, if he got passed a linkToPreviousModule, the previous module's
			// link should also be passed down the line.
			
			// Find the previous module's link
			XData currentInput = uh.getInputData();
			currentInput.useDOM();
			XNodes recordLink = currentInput.getNodes("/*/linkToPreviousModule");
			// Only the first previous-module link is carried forward. A link the caller already
			// supplied takes precedence.
			if (recordLink.next()) {
				
				// Does the caller explicitly have a linkToPreviousModule
				XNodes recordLink2 = inputWhenReturningToThisModule.getNodes("/*/linkToPreviousModule");
				if (!recordLink2.next()) {
					
					// Add to new object
					XData.createChild(inputWhenReturningToThisModule.getRootElement(), recordLink.getCurrentNode());
					inputWhenReturningToThisModule.notifyDocumentChanged();
				}
			}
		}
		
		// Put the data to pass back into the link
		if (inputWhenReturningToThisModule != null) {
			inputWhenReturningToThisModule.useDOM();
			link.insert("/linkToPreviousModule/inputData", 0, inputWhenReturningToThisModule, "/*/*");
		}

		// Add the link to the previous module to the new modules input data.
		inputToModule.insert("/*", 0, link, "/*");
		
		XData output = null;
		AuditTransactionTracking transaction = AuditTransactionTracking.getTransactionObject(req, res);
		// The audit notes module's link names newModule and carries inputToModule, so it moves on
		// to newModule when done.
		if (transaction.auditBufferNotEmpty())
		{
			// Audit records to be written.
			// Jump to the audit notes module. Its 'linkToPreviousModule' contains
			// the 'newModule', so it moves on to that one when it's done.
			output = new XData (
					"<output>" +
					"<uim>norbelio.audit.AuditNotesEntryUIM</uim>" +
					"<inputData>" +
					"<linkToPreviousModule>\n" +
					"  <uim>" + newModule + "</uim>\n" +
					"  <inputData/>\n\n" +
					"</linkToPreviousModule>" +
					"</inputData>" +
					"</output>\n");

			output.insert("/output/inputData/linkToPreviousModule/inputData", 0, inputToModule, "/*/*");
			output.notifyDocumentChanged();
		} else {
			
			// It's all fine (no audit notes to write) so just bounce forward to the next module
			output = new XData (
					"<output>\n" +
					"  <uim>" + newModule + "</uim>\n" +
					"  <inputData/>\n\n" +
					"</output>\n");
			output.insert("/*/inputData", 0, inputToModule, "/*/*");
			output.notifyDocumentChanged();
		}

		// The exit is looked up under the class of the UIM held by uh.
		return exitModule(module, req, res, "jump", output);
	}

	public void incrementCallsIntoAppServletCode()
	{
		countCallsIntoAppServletCode++;
	}

	public void decrementCallsIntoAppServletCode()
	{
		countCallsIntoAppServletCode--;
	}

	public void resetCallsIntoAppServletCode()
	{
		countCallsIntoAppServletCode = 0;
	}

	public int getCallsIntoAppServletCode()
	{
		return countCallsIntoAppServletCode;
	}
}
