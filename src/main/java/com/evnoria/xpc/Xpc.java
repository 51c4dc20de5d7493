/*
 * Builds an XPC request as XML text piece by piece, runs it through an XpcInternal created from
 * the caller's security details, and can check the root element of the reply. The builder keeps
 * state in three fields: the text buffer, the name of the open entity element, and whether start()
 * wrote the <xpc> wrapper. Calls are meant to go start, then attrib for each value, then end or
 * run. run closes any open entity, parses the text into XData and clears the buffer before
 * executing. Static helpers write request and reply logs and test snapshots into the current
 * webapp's top-layer config directories, and each target path is checked to stay inside its
 * directory.
 */
package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimData;
import com.evnoria.xpc.backend.XpcInternal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Time;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.RAttrib;
import norbelio.misc.REntity;
import norbelio.misc.RXpc;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Perform an operation in an XML format.
 */
public class Xpc {
	/**
	 * Runs every operation for this instance. It is built once in each constructor from the
	 * security details.
	 */
	private XpcInternal internalOperations;
	private XpcSecurity securityDetails;
	
	public static final String XPC_LOG_DIRECTORY = "xpc-log";
	public static final String XPC_SNAPSHOT_DIRECTORY = "xpc-snapshot";
	/**
	 * Created lazily by input. Null means nothing has been queued yet, and run sets it back to
	 * null so the same Xpc can build another request.
	 */
	private StringBuilder xml;
	/**
	 * Element name opened by the latest start or deprecated input(entity) call. end and toString
	 * use it to write the closing tag, and end and run reset it to null.
	 */
	private String currentEntity = null;
	/**
	 * True only when the entity was opened by start, which also wrote the <xpc> opener. end closes
	 * only in that case, so elements opened by the deprecated input(entity, method) overloads must
	 * be closed with entityEnd.
	 */
	private boolean usedStart = false;

	public Xpc(XpcSecurity security) throws XpcException {
		securityDetails = security;
		internalOperations = new XpcInternal(securityDetails);
	}

	public Xpc(HttpServletRequest req, HttpServletResponse res, String userType) throws XpcException {
		// With create set to true, the servlet API returns the existing session or makes a new
		// one.
		HttpSession session = req.getSession(true);
		if(session == null){
			throw new XpcException("Session timed out - no security details");
		}
		
		// Security details are resolved from the request, response and user type. A null result is
		// reported as a timed-out session, and no XpcInternal is created.
		securityDetails = XpcSecurity.getSecurityFromSession(req, res, userType);
		if(securityDetails == null){
			throw new XpcException("Session timed out - no security details");
		}
		internalOperations = new XpcInternal(securityDetails);
	}
	

	
	public void append(String xmlSnippet) {
		input(xmlSnippet);
	}
	
	/**
	 * Appends raw text with no escaping, so the caller supplies well-formed XML. Every other
	 * builder method ends up here.
	 */
	public void input(String xmlSnippet) {
		if(xml == null)
			xml = new StringBuilder();
		xml.append(xmlSnippet);
	}
	public void input(StringBuffer xmlSnippet) {
		if(xml == null)
			xml = new StringBuilder();
		// A StringBuffer is copied in through toString.
		xml.append(xmlSnippet.toString());
	}

	/**
	 * Create the opening tag of an XML entity.
	 * 
	 * @param entity
	 * @param method
	 * @deprecated Use start() and end() instead.
	 */
	@Deprecated
	public void input(REntity entity, String method) {
		input(entity, method, null);
	}
	@Deprecated
	public void input(REntity entity, String method, String extraAttributes) {
		// The entity's new id becomes the element name that entityEnd later closes.
		currentEntity = entity.getNewId();
		if(extraAttributes == null) extraAttributes = "";
		// Entity id "order", method "save" and no extras gives the line `  <order method="save" >`
		// followed by a newline. The space before '>' stays even when there are no extra
		// attributes.
		input(new StringBuilder("  <").append(currentEntity).append(" method=\"").append(method).append("\" ").append(extraAttributes).append(">\n").toString());
		// No <xpc> wrapper was written, so end() will not close this element.
		usedStart = false;
	}
	@Deprecated
	public void input(RXpc regXpc, String method) {
		input(regXpc, method, null);
	}
	@Deprecated
	public void input(RXpc regXpc, String method, String extraAttributes) {
		currentEntity = regXpc.getName();
		if(extraAttributes == null) extraAttributes = "";
		input(new StringBuilder("  <").append(currentEntity).append(" method=\"").append(method).append("\" ").append(extraAttributes).append(">\n").toString());
		usedStart = false;
	}
	
	/**
	 * Generate a closing tag for an XML entity.
	 * 
	 * @throws XpcException 
	 * @deprecated
	 */
	@Deprecated
	public void entityEnd() throws XpcException {
		if(currentEntity == null)
			throw new XpcException("Called entityEnd() before entityStart()");
		// Unlike end(), this closing tag has no trailing newline and no </xpc>.
		input(new StringBuilder("  </").append(currentEntity).append(">").toString());
	}
	
	
	
	public void start(String entity, String method) throws XpcException {
		start(entity, method, null);
	}
	
	public void start(String entity, String method, String extraAttributes) throws XpcException {
		if(entity == null)
			throw new XpcException("Invalid xpc object: ''");
		// Surrounding whitespace is trimmed before validation. For example, " customer " becomes
		// "customer", while "my entity" is rejected because it contains a space.
		entity = entity.trim();
		if(entity.equals("") || entity.contains(" "))
			throw new XpcException("Invalid xpc object: ''");
		currentEntity = entity;
		if(extraAttributes == null) extraAttributes = "";
		// Each start writes its own <xpc> opener, and end writes the matching </xpc>, so one
		// start/end pair makes one complete request.
		input("<xpc>\n");
		input(new StringBuilder("  <").append(currentEntity).append(" method=\"").append(method).append("\" ").append(extraAttributes).append(">\n").toString());
		usedStart = true;
	}
	
	public void start(REntity entity, String method) throws XpcException {
		// This null check gives a clear message before delegating, and the three-argument overload
		// repeats it.
		if(entity == null)
			throw new XpcException("Null 'entity' parameter passed to Xpc.start()");
		start(entity, method, null);
	}
	public void start(REntity entity, String method, String extraAttributes) throws XpcException {
		if(entity == null)
			throw new XpcException("Null 'entity' parameter passed to Xpc.start()");
		// The element name comes from getNewId, as in the deprecated input overload.
		currentEntity = entity.getNewId();
		if(extraAttributes == null) extraAttributes = "";
		input("<xpc>\n");
		input(new StringBuilder("  <").append(currentEntity).append(" method=\"").append(method).append("\" ").append(extraAttributes).append(">\n").toString());
		usedStart = true;
	}
	
	public void start(RXpc regXpc, String method) {
		start(regXpc, method, null);
	}
	
	public void start(RXpc regXpc, String method, String extraAttributes) {
		// This RXpc overload has no null check and declares no XpcException. The element name is
		// the registered xpc name.
		currentEntity = regXpc.getName();
		if(extraAttributes == null) extraAttributes = "";
		input("<xpc>\n");
		input(new StringBuilder("  <").append(currentEntity).append(" method=\"").append(method).append("\" ").append(extraAttributes).append(">\n").toString());
		usedStart = true;
	}
	
	

	public void end() throws XpcException  {
		// Does nothing when no entity is open or when it was opened without start, so calling end
		// twice adds no extra tags. start("customer", ...) followed by end() appends `
		// </customer>`, a newline, then `</xpc>`.
		if(currentEntity != null && usedStart) {
			input(new StringBuilder("  </").append(currentEntity).append(">\n").toString());
			input("</xpc>");
			currentEntity = null;
		}
	}
	
	
	
	

	/**
	 * Each attrib overload writes one child element, indented four spaces, with the value
	 * formatted by the matching XData.xmlFmt overload. The name is used unchanged as the tag, so
	 * attrib("qty", 3) gives `    <qty>`, then xmlFmt(3), then `</qty>` and a newline.
	 */
	public void attrib(String name, boolean value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, char value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, char[] value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, Double value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, double value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, Float value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, float value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, int value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, Integer value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, long value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, Long value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, short value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, Short value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(String name, String value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}

	/**
	 * The deprecated input(name, value) overloads write exactly what the matching attrib(name,
	 * value) writes.
	 */
	@Deprecated
	public void input(String name, boolean value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, char value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, char[] value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, Double value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, double value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, Float value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, float value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, int value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, Integer value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, long value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, Long value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, short value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, Short value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(String name, String value) {
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	
	
	
	
	public void attrib(RAttrib attrib, boolean value) {
		// The tag name comes from the registered attribute's getName.
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, char value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, char[] value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Double value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, double value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Float value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, float value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, int value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Integer value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, long value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Long value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, short value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Short value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, String value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	
	public void attrib(RAttrib attrib, boolean value, String extra) {
		// The extra text goes inside the opening tag after one space and is not escaped. For
		// example, attribute "price" with extra `currency="EUR"` gives `<price currency="EUR">`,
		// then the formatted value and `</price>`.
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, char value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, char[] value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Double value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, double value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Float value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, float value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, int value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Integer value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, long value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Long value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, short value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, Short value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	public void attrib(RAttrib attrib, String value, String extra) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(" ").append(extra).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	
	
	@Deprecated
	public void input(RAttrib attrib, boolean value) {
		// Same output as attrib(RAttrib, value).
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, char value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, char[] value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, Double value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, double value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, Float value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, float value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, int value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, Integer value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, long value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, Long value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, short value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, Short value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	@Deprecated
	public void input(RAttrib attrib, String value) {
		String name = attrib.getName();
		input(new StringBuilder("    <").append(name).append(">"+ XData.xmlFmt(value) +"</").append(name).append(">\n").toString());
	}
	
	
	
	
	
	
	public String getInput() {
		// Returns the text queued so far without adding closing tags. Before any input, xml is
		// null, so call this only after something has been appended.
		return xml.toString();
	}
	
	/**
	 * Run the operation represented by the XML specified.
	 * 
	 * @return
	 * @throws EvnoriaException 
	 */
	public XData run() throws EvnoriaException {
		// Closes an entity opened by start. For one opened by a deprecated input overload, end
		// does nothing and the text is parsed as it stands.
		if(currentEntity != null)
			end();
		if(xml == null)
			throw new XpcException("No XPC input specified");
		// The buffer is parsed into XData, then cleared together with currentEntity before op
		// runs. The builder is therefore empty again even if the operation throws.
		XData input = new XData(xml.toString());
		xml = null;
		currentEntity = null;
		return op(input);
	}
	
	public XData run(UimData uimData, XData input, String expectedRoot, String valueName) throws EvnoriaException {
		// This overload skips the buffer and runs already-built input, then applies the same reply
		// check.
		XData output = op(input);
		checkReply(output, uimData, expectedRoot, valueName);
		return output;
	}
	public XData run(UimData uimData, String expectedRoot, String valueName) throws EvnoriaException {
		XData output = run();
		checkReply(output, uimData, expectedRoot, valueName);
		return output;
	}
	
	
	
	/**
	 * When expectedRoot is given, the reply's root must match one entry of the semicolon list,
	 * compared case-insensitively. Only then, or when no root is expected, is the reply stored in
	 * uimData under valueName. A mismatch throws before anything is stored.
	 */
	private void checkReply(XData output, UimData uimData, String expectedRoot, String valueName) throws XpcException {
		
		// If no roots are specified, anything will be acceptable.
		if(expectedRoot != null) {
			boolean matched = false;
			String rootType = output.getRootType();
			
			// This might be a list of roots.
			for(String newTypes = expectedRoot; !newTypes.equals(""); ) {
				String type;
				int index = newTypes.indexOf(";");
				if(index < 0) {
					type = newTypes;
					newTypes = "";
				} else {
					type = newTypes.substring(0,index);
					newTypes = newTypes.substring(index+1);
				}
				if(!type.equals("") && rootType.equalsIgnoreCase(type)) {
					matched = true;
					break;
				}
			}
			if(!matched) {
				// The message names the value only when one was given, to help tell apart several
				// checks on one page.
				if(valueName == null)
					throw new XpcException(new StringBuilder("UiModule.xpc: operation returned unexpected root (").append(rootType).append(")").toString());
				else
					throw new XpcException(new StringBuilder("UiModule.xpc: operation returned unexpected root (").append(rootType).append(") for "+valueName).toString());
			}
		}
		
		// If a valueName is given, store the result in uimData.
		if(valueName != null)
			uimData.setXml(valueName, output);
		return;
	}
	
	
	
	/**
	 * Perform an Xpc operation.
	 * @param data Input data.
	 * @return The result of the operation.
	 * @throws EvnoriaException
	 */
	public XData op(XData data) throws EvnoriaException {
		// Delegates entirely to XpcInternal, which holds this instance's security details.
		XData xd = internalOperations.op(data);
		return xd;
	}
	
	/**
	 * Perform an Xpc operation, with an expectation for the result. If the returned root element does not match,
	 * a BadOpException is thrown.
	 * @param data Input data.
	 * @param expectedRoot The name of the root element we expect. You can pass a semicolon delimited list of
	 * acceptable answers, and if any of them match, no exception is thrown. e.g. "foo;bar;goo" will match
	 * if the result has "foo", "bar" or "goo" as the root element.
	 * @return The result of the operation.
	 * @throws EvnoriaException
	 */
	public XData op(XData data, String expectedRoot) throws EvnoriaException {
		// The list is split as in checkReply, but the comparison here is case-sensitive, and a
		// mismatch raises BadOpException. For example, expected "foo;bar" accepts a root of "bar"
		// but not "Bar".
		XData xd = internalOperations.op(data);
		if(expectedRoot != null) {
			boolean matched = false;
			String rootType = xd.getRootType();
			
			// A list of roots is acceptable.
			for(String newTypes = expectedRoot; !newTypes.equals(""); ) {
				String type;
				int index = newTypes.indexOf(";");
				if(index < 0) {
					type = newTypes;
					newTypes = "";
				} else {
					type = newTypes.substring(0,index);
					newTypes = newTypes.substring(index+1);
				}
				if(!type.equals("") && rootType.equals(type)) {
					matched = true;
					break;
				}
			}
			if(!matched) {
				throw new BadOpException(new StringBuilder("EvnoriaModule.EvnoriaOp: operation returned unexpected root (")
						.append(rootType).append(")").toString());
			}
			// The reply is returned unchanged whether or not a root was checked.
			return xd;
		} else {
			return xd;
		}
	}

	/**
	 * When testing Xpc requests, a log file may be written that contains the full
	 * XML submitted to Xpc, and the entire result. To provide distinct files,
	 * each log has a filename with the current date and time in the name, the
	 * username, and also each entity and method, in the xpc-log directory.
	 * 
	 * The file contains:
	 * 
	 * Input:
	 * <xpc>....</xpc>
	 * 
	 * Result:
	 * <returnedXml>....</returnedXml>
	 * 
	 * @param input
	 * @param username
	 * @return The path of the log file.
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	public static final String LogXpcInput(XData input, String username) throws EvnoriaException, IOException {
		
		// One of the bits is the current date, and Windows doesn't allow
		// colons in file names, so change to a dash  (-).
		long now = System.currentTimeMillis();
		// Both objects share the same instant. Their text forms are yyyy-mm-dd and hh:mm:ss,
		// joined with an underscore.
		Date date = new java.sql.Date(now);
		Time time = new java.sql.Time(now);
		String dt = date.toString() + "_" + time.toString();
		// Replaces every colon, one per pass, so yyyy-mm-dd_hh:mm:ss becomes yyyy-mm-dd_hh-mm-ss.
		while(true) {
			int pos = dt.indexOf(":");
			if(pos < 0)
				break;
			dt = dt.substring(0,pos) + "-" + dt.substring(pos+1);
		}
		
		// Handle multiple entities and methods used in a single request,
		// and include these in the filename, each as "-entity-method".
		String operation = "";
		Document doc = input.getDocument();
		Element elem = doc.getDocumentElement();
		String name = elem.getNodeName();
		// Logging accepts only documents whose root element is named exactly xpc.
		if(!name.equals("xpc"))
			throw new XpcException("Root node of XML passed to Xpc must be named 'xpc'");
		NodeList list = elem.getChildNodes();
		for(int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			// Only element children count, so whitespace text between entities is ignored.
			// Children <customer method="save"> and <order method="list"> give
			// "-customer-save-order-list".
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				Element childElem = (Element)child;
				String type = childElem.getNodeName();
				String method = childElem.getAttribute("method");
				// An element with no method attribute contributes an empty method, for example
				// "-customer-".
				operation = operation + "-" + type + "-" + method;
			}
		}
		
		
		
		// With username "admin", the result has the form timestamp-admin-customer-save.log.
		String filename = dt + "-" + username + operation + ".log";
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject topLayer = currentProject.getTopLayer();
		String path = topLayer.configFilename(XPC_LOG_DIRECTORY, filename, true);
		// A null path from configFilename is reported as a missing log directory.
		if(path == null)
			throw new XpcException("Could not find directory to write XPC log file (" + XPC_LOG_DIRECTORY + ")");
		// The username and element names come from outside, so the resolved file must lie strictly
		// inside the log directory before anything is written.
		checkWithinDirectory(topLayer.configDirectory(XPC_LOG_DIRECTORY, true), path);
		
		
		// Creates or overwrites the file using the platform default encoding and writes only the
		// Input section. LogXpcResult later appends the Result section to the path returned here.
		FileOutputStream os = new FileOutputStream(path);
		OutputStreamWriter out = new OutputStreamWriter(os);
		out.write("Input:\n");
		char[] arr = input.getXml().toCharArray();
		out.write(arr);
		out.write("\n");
		out.close();
		os.close();
		return path;
	}
	/**
	 * Write the result of an Xpc success.  See LogXpcInput().
	 * @param path
	 * @param result
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	public static final void LogXpcResult(String path, String result) throws EvnoriaException, IOException {
		// Opened in append mode, so the path should be the one returned by LogXpcInput. That way
		// the Result section follows the logged Input.
		FileOutputStream os = new FileOutputStream(path, true);
		OutputStreamWriter out = new OutputStreamWriter(os);
		out.write("\nResult:\n" +  result + "\n");
		out.close();
		os.close();
	}
	
	
	
	public static final String snapshotDir() throws RepositoryException {
		TWebapp currentProject = NorbeLio.getCurrentWebapp();
		TProject topLayer = currentProject.getTopLayer();
		// The snapshot directory comes from the current webapp's top layer, as for the log
		// directory.
		String path = topLayer.configDirectory(XPC_SNAPSHOT_DIRECTORY, true);
		return path;
	}
	public static final String snapshotInPath(String entityName, String method, String snapshotName) throws RepositoryException {
		// Path form: directory, separator, entity#method, an optional #snapshotName, then #in.xml.
		// For entity customer, method save and name basic, this gives customer#save#basic#in.xml.
		// A null or empty name gives customer#save#in.xml.
		String path = snapshotDir() + File.separator + entityName + "#" + method;
		if(snapshotName != null && !snapshotName.equals(""))
			path = path + "#" + snapshotName;
		path = path + "#in.xml";
		return path;
	}
	public static final String snapshotOutPath(String entityName, String method, String snapshotName) throws RepositoryException {
		// Uses the same naming as snapshotInPath, ending in #out.xml, so the two files of one
		// snapshot sort next to each other.
		String path = snapshotDir() + File.separator + entityName + "#" + method;
		if(snapshotName != null && !snapshotName.equals(""))
			path = path + "#" + snapshotName;
		path = path + "#out.xml";
		return path;
	}
	
	/**
	 * When testing Xpc requests, sometimes want to save the input and output as an example
	 * to run automated tests.
	 * 
	 * @param input
	 * @param output
	 * @param snapshotName
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	public static final void saveSnapshot(XData input, XData output, String snapshotName) throws EvnoriaException, IOException {
		
		Document doc = input.getDocument();
		Element elem = doc.getDocumentElement();
		String name = elem.getNodeName();
		// Snapshots use the same root-element rule as LogXpcInput.
		if(!name.equals("xpc"))
			throw new XpcException("Root node of XML passed to Xpc must be named 'xpc'");

		// Get the filenames 
		String inPath = null;
		String outPath = null;
		NodeList list = elem.getChildNodes();
		// Each element child overwrites both paths, so the last entity in the request decides the
		// file names.
		for(int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				Element childElem = (Element)child;
				String type = childElem.getNodeName();
				String method = childElem.getAttribute("method");
				inPath = snapshotInPath(type, method, snapshotName);
				outPath = snapshotOutPath(type, method, snapshotName);
			}
		}
		// Both target paths must resolve inside the snapshot directory, because entity, method and
		// snapshot names all come from the request or caller.
		if(inPath != null && outPath != null) {
			String dir = snapshotDir();
			checkWithinDirectory(dir, inPath);
			checkWithinDirectory(dir, outPath);
		}

		
		// The input XML is written with a trailing newline, replacing any earlier snapshot of the
		// same name.
		FileOutputStream os = new FileOutputStream(inPath);
		OutputStreamWriter out = new OutputStreamWriter(os);
		char[] arr = input.getXml().toCharArray();
		out.write(arr);
		out.write("\n");
		out.close();
		os.close();

		// The reply XML goes to the matching out file, written the same way.
		os = new FileOutputStream(outPath);
		out = new OutputStreamWriter(os);
		arr = output.getXml().toCharArray();
		out.write(arr);
		out.write("\n");
		out.close();
		os.close();
	}
	
	
	private static void checkWithinDirectory(String directory, String path) throws XpcException, IOException {
		// Canonical forms resolve "..", "." and symbolic links before the comparison.
		File base = new File(directory).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name components, so /logs2/x is not treated as inside
		// /logs. The base directory itself is rejected as a target.
		if(!file.toPath().startsWith(base.toPath()) || file.equals(base))
			throw new XpcException("Invalid file path outside directory " + directory + ": " + path);
	}
	
	@Override
	public String toString() {
		// Shows the queued text plus the closing tags end() would add, without changing any state.
		// An open entity's closing tag is shown even when it was opened by a deprecated input
		// overload.
		if(xml == null) {
			return "Empty XPC";
		}
		String str = new StringBuilder("input xml:\n").append(xml.toString()).toString();
		if(currentEntity != null)
			str += new StringBuilder("  </").append(currentEntity).append(">\n").toString();
		if(usedStart)
			str += "</xpc>";
		return str;
	}
}
