package com.evnoria.xpc.backend;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcConfig;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcObject;
import com.evnoria.xpc.XpcSecurity;
import com.norbelio.xdata.XD;
import com.norbelio.xdata.XDException;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Runs xpc requests: each child element of the root names a service and a method, invoked with the
 * given credentials.
 */
public class XpcInternal {
	static Logger logger = LoggerFactory.getLogger(XpcInternal.class);
	private XpcSecurity credentials;

	/**
	 * Creates an XpcInternal that performs operations using the given credentials.
	 * @param securityDetails 
	 */
	public XpcInternal(XpcSecurity securityDetails) throws XpcException
	{
		// Credentials are required because every service call passes them on.
		if (securityDetails == null)
			throw new XpcException("null securityDetails");
		credentials = securityDetails;
	}


	/**
	 * Perform operations implied by the 'xpc' XML entities.
	 *  
	 * @param data
	 * @return Returns the results of the operations for the whole list. If
	 * there is only one document in the list, just return that. If there
	 * is more than one, create a new document containing the root nodes.
	 * @throws EvnoriaException
	 */
	public XData op(XData data) throws EvnoriaException
	{
		try {
			// Get the XML document for the input
			Document doc;
			try {
				doc = data.getDocument();
			} catch (XDataException e) {
				throw new XpcException("Error in input XML:\n" + e);
			}

			// Make sure the root is called 'xpc'
			Element elem = doc.getDocumentElement();
			String name = elem.getNodeName();
			if (! name.equals("xpc"))
				throw new XpcException("Root node of XML passed to Xpc must be named 'xpc'");

			// Do the task
			XData rdata = opEntityList(elem.getChildNodes());
			
			return rdata;
		} catch (XDException e) {
			EvnoriaException exception = new EvnoriaException(e.toString());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	/**
	 * 
	 * @param list The child nodes of the 'xpc' root element
	 * @throws EvnoriaException
	 * @throws XDException
	 */
	
	public XData opEntityList(NodeList list) throws EvnoriaException, XDException
	{
		int numResults = 0;
		Vector<XData> results = new Vector<XData>();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elem = (Element) child;
				String type = elem.getNodeName();
	
				String methodName = elem.getAttribute("method");
				// An empty method attribute is rejected as well as a missing one, since
				// getAttribute gives an empty string when absent.
				if (methodName == null || methodName.equals(""))
					throw new XpcException("No method specified in xpc '" 
							+ type + "'.");
				
				Object output = callService(type, methodName, elem);
				
				// Services may return either XD or XData; both are normalised to XData.
				if (output instanceof XD) {				
					XD xd = (XD) output;
					XData xdata = new XData(xd);
					results.addElement(xdata);
				} else if (output instanceof XData) {
					XData xdata = (XData) output;
					results.addElement(xdata);
				} else {
					throw new XDException("Internal error: callService returned unknown object: " + output.getClass().getName());
					
				}					
				// Only element children count; text and comment nodes between them are skipped.
				numResults++;
			}
		}
		
		XData output;
		// With no elements the result is an empty <result/> document, since zero is not one.
		if (numResults == 1) {
			// There is only one result, just return that.
			output = results.elementAt(0);
		} else {
			// There is more than one result, create a new document to
			// contain each of the root nodes
			output = new com.evnoria.data.XData("<result/>");
			Document outputDoc;
			try {
				outputDoc = output.getDocument();
			} catch (XDataException e) {
				throw new XpcException("Error in output from Xpc pluggin: " + e);
			}
			Element outputRoot = outputDoc.getDocumentElement();
			for (int i = 0; i < results.size(); i++)
			{
				// Add a new line seperator
				Text nl = outputDoc.createTextNode("\n");
				outputRoot.appendChild(nl);				
								
				XData r = results.elementAt(i);

				// Get the root element of this result
				Element elem;
				try {
					elem = r.getDocument().getDocumentElement();
				} catch (XDataException e) {
					throw new XpcException("Error handling results of operation:" + e);
				}
				
				// Add root node to new document
				Node clone = outputDoc.importNode(elem, true);
				outputRoot.appendChild(clone);
			}
			// The DOM was edited directly, so the XData wrapper is told its document changed.
			output.notifyDocumentChanged();
		}
		
		return output;
	}




	
	/* ===================================================================
	 * Provide opportunity for the application to provide access to its
	 * own set of entities.
	 */
	public Object callService(String serviceName, String methodName, Object input)
	throws XDException
	{
		try {		
			XpcObject xpcObject = XpcConfig.getXpcObjectType(serviceName);
			// The service name must be defined in the xpc configuration.
			if (xpcObject == null)
				throw new XDException("Unknown XDS object '" + serviceName + "'. Check in " + "conf-xpc");
			
			Object output = xpcObject.callMethod(credentials, methodName, input);
	
			return output;
		} catch (EvnoriaException e) {
			// EvnoriaException is wrapped so callers deal with one exception type.
			throw new XDException(e);
		}
	}

}
