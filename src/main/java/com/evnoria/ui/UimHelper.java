package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;

/**
 * What a UI module's code works with during one request: the request and response, the
 * module, the values and XML of its instance (UimDataStoredInSession) and the user's
 * credentials.
 */
public class UimHelper extends UimData
{
	static Logger logger = LoggerFactory.getLogger(UimHelper.class);

	private HttpServletRequest req;
	private HttpServletResponse res;
	private UiModule uim;

	public UimHelper(HttpServletRequest req, HttpServletResponse res, UimDataStoredInSession uimData, UiModule uim,
			XpcSecurity credentials)
	{
		super(uimData, credentials);
		this.req = req;
		this.res = res;
		this.uim = uim;
	}

	public HttpServletRequest getRequest()
	{
		return req;
	}

	public HttpServletResponse getResponse()
	{
		return res;
	}

	public UiModule getUim()
	{
		return uim;
	}

	public String getUimClassName()
	{
		return uim.getClass().getName();
	}

	/*
	 * Request parameters
	 */

	/**
	 * A request parameter, or null when absent or when the request's parameters are to be
	 * ignored (UiModule.setIgnoreRequestParameters).
	 */
	public static String getRequestValue(HttpServletRequest req, String name)
	{
		// The ignore flag is checked first, so no parameter is read while it is set.
		if (UiModule.ignoreRequestParameters(req)) {
			return null;
		}
		return req.getParameter(name);
	}

	public String getRequestValue(String name)
	{
		return getRequestValue(req, name);
	}

	/**
	 * For buttons: the value of parameter name; "" for an image button (name.x); for a
	 * parameter whose name starts with name, the rest of its name. Null when none is present.
	 */
	public static String getRequestParameter(HttpServletRequest req, String name)
	{
		if (UiModule.ignoreRequestParameters(req)) {
			return null;
		}
		// The checks run in this order: exact name, then image button, then name prefix.
		String value = req.getParameter(name);
		if (value != null) {
			return value;
		}
		// An image button posts only name.x and name.y, with coordinates as values, so only its
		// presence counts.
		if (req.getParameter(name + ".x") != null) {
			return "";
		}
		// With several matching prefixes, the first one in getParameterNames order is returned.
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String param = names.nextElement();
			if (param.startsWith(name)) {
				// Example: for name "delete_", a posted "delete_17.x" gives "17".
				String rest = param.substring(name.length());
				if (rest.endsWith(".x") || rest.endsWith(".y")) {
					rest = rest.substring(0, rest.length() - 2);
				}
				return rest;
			}
		}
		return null;
	}

	public String getRequestParameter(String name)
	{
		return getRequestParameter(req, name);
	}

	/**
	 * A request parameter as a number, -1 when absent or not a number.
	 */
	public int getRequestInteger(String name)
	{
		// A posted "-1" cannot be told apart from an absent or non-numeric value.
		String value = getRequestValue(name);
		if (value == null) {
			return -1;
		}
		try {
			// Surrounding blanks are allowed, so " 12 " gives 12.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/*
	 * Input data and instance state
	 */

	public XData getInputData()
	{
		return uimData.getInputData();
	}

	public String getInput(String xpath) throws XDataException
	{
		return uimData.getInput(xpath);
	}

	public String getMandatoryInput(String xpath) throws XDataException, UiModuleException
	{
		return uimData.getMandatoryInput(xpath);
	}

	public boolean justEntered() throws UiModuleException
	{
		return uimData.justEntered();
	}

	public void resetJustEntered()
	{
		uimData.resetJustEntered();
	}

	public void clearValuesAndXmls()
	{
		uimData.clearValuesAndXmls();
	}

	/*
	 * XPC
	 */

	/**
	 * A new XPC request with the user's credentials.
	 */
	public Xpc getXpc() throws EvnoriaException
	{
		// Every call builds a new Xpc.
		return new Xpc(credentials);
	}

	/**
	 * Runs a request built with getXpc(); the reply's root must be one of the ";"-separated
	 * roots (null: any), and is stored under valueName unless that is null.
	 */
	public XData runXpc(Xpc xpc, String roots, String valueName) throws EvnoriaException
	{
		return xpc.run(this, roots, valueName);
	}

	/**
	 * Runs an XPC request with the user's credentials; see runXpc.
	 */
	public XData xpc(XData input, String roots, String valueName) throws EvnoriaException
	{
		// Builds a new Xpc from the credentials, like getXpc, and runs it on input.
		return new Xpc(credentials).run(this, input, roots, valueName);
	}

	/*
	 * Moving on
	 */

	public String servletUrl()
	{
		return uim.servletUrl(req, res);
	}

	public UimResult forward_internal(String url) throws UiModuleException, ServletException, IOException
	{
		return uim.forward_internal(req, res, url);
	}

	public UimResult forwardToPanel(int section, RPanel panel) throws EvnoriaException, ServletException, IOException
	{
		// Example: section 2 becomes "section2".
		return forwardToPanel("section" + section, panel);
	}

	/**
	 * Shows a panel of an AjaxUIM in a section (the panel's JSP from the repository).
	 */
	public UimResult forwardToPanel(String section, RPanel panel) throws EvnoriaException, ServletException,
			IOException
	{
		// Only an AjaxUIM has panels, so any other module fails here instead of forwarding.
		if (!(uim instanceof AjaxUIM)) {
			throw new UiModuleException("Module " + getUimClassName() + " is not an AjaxUIM, so it has no panels");
		}
		return ((AjaxUIM) uim).forwardToPanel(req, res, section, panel);
	}

	public UimResult jumpBack() throws EvnoriaException, ServletException, IOException
	{
		return uim.jumpBack(req, res);
	}

	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			String newModule, XData inputToModule, XData inputWhenReturning) throws EvnoriaException,
			ServletException, IOException
	{
		// Uses the request, response and helper passed in, not this helper's own.
		return uimData.jumpForwardToModule(req, res, uh, newModule, inputToModule, inputWhenReturning);
	}

	/*
	 * Section definitions
	 */

	public void setSectionDefinition(String section, String mode, XData definition)
	{
		// The definition is stored as an XML value under sectionDefinitionName, where sortXmlTable
		// reads it.
		setXml(sectionDefinitionName(section, mode), definition);
	}

	public void setSectionDefinition(String section, RPanel panel, XData definition)
	{
		setSectionDefinition(section, panel.getName(), definition);
	}

	public void setSectionDefinition(String section, String mode, XmlSectionDefinition definition)
			throws EvnoriaException
	{
		setSectionDefinition(section, mode, definition.getDefinition());
	}

	public void setSectionDefinition(String section, RPanel panel, XmlSectionDefinition definition)
			throws EvnoriaException
	{
		setSectionDefinition(section, panel.getName(), definition.getDefinition());
	}

	public void sortXmlTable(int section, RPanel panel, String table, String column) throws EvnoriaException
	{
		sortXmlTable("section" + section, panel.getName(), table, column);
	}

	public void sortXmlTable(int section, RPanel panel, String table, int column) throws EvnoriaException
	{
		sortXmlTable("section" + section, panel.getName(), table, column);
	}

	public void sortXmlTable(String section, RPanel panel, String table, String column) throws EvnoriaException
	{
		sortXmlTable(section, panel.getName(), table, column);
	}

	public void sortXmlTable(String section, RPanel panel, String table, int column) throws EvnoriaException
	{
		sortXmlTable(section, panel.getName(), table, column);
	}

	/**
	 * Sorts by the column-th column (from 0) of the table.
	 */
	public void sortXmlTable(String section, String mode, String table, int column) throws EvnoriaException
	{
		// Mode 2 fails when the section has no definition.
		XData def = getXml(sectionDefinitionName(section, mode), 2);
		XNodes cols = def.getNodes(tableXpath(def, table) + "/column");
		String name = "";
		// When neither position is found, name stays "" and the sort below runs with an empty
		// column.
		if (cols.setPos(column) || cols.setPos(column + 1)) {
			name = cols.getText("name");
		}
		sortXmlTable(section, mode, table, name);
	}

	/**
	 * Sorts the rows of a table field of a section definition by a column ("#" before the
	 * name: numerically). Sorting again by the same column reverses the order. The sort key is
	 * kept in the definition's sortKey (column, isAscending, isNumber), and the rows of the
	 * table's data (tableData) are sorted.
	 */
	public void sortXmlTable(String section, String mode, String table, String column) throws EvnoriaException
	{
		// Mode 2 fails when the section has no definition.
		XData def = getXml(sectionDefinitionName(section, mode), 2);
		// Example: "#amount" sorts numerically by the column "amount".
		boolean isNumber = column.startsWith("#");
		String col = isNumber ? column.substring(1) : column;
		String tableXpath = tableXpath(def, table);

		XNodes tables = def.getNodes(tableXpath);
		if (!tables.next()) {
			throw new UiModuleException("No table '" + table + "' in " + sectionDefinitionName(section, mode));
		}
		String oldColumn = tables.getText("sortKey/column");
		// The first sort is ascending. Only a repeat on the same column after an ascending sort
		// gives descending. The "#" is not compared, so "#amount" after "amount" still reverses.
		boolean ascending = !(oldColumn.equals(col) && tables.getText("sortKey/isAscending").startsWith("Y"));
		String dataName = tables.getText("tableData");

		// The sortKey is replaced through the DOM of the current field node, and the document is
		// told of the change afterwards.
		def.useDOM();
		org.w3c.dom.Element field = (org.w3c.dom.Element) tables.getCurrentNode();
		org.w3c.dom.NodeList old = field.getElementsByTagName("sortKey");
		// Only the first sortKey found is removed before the new one is appended.
		if (old.getLength() > 0) {
			field.removeChild(old.item(0));
		}
		org.w3c.dom.Element sortKey = field.getOwnerDocument().createElement("sortKey");
		field.appendChild(sortKey);
		XData.createChild(sortKey, "column", col);
		XData.createChild(sortKey, "isAscending", ascending ? "Y" : "N");
		XData.createChild(sortKey, "isNumber", isNumber ? "Y" : "N");
		def.notifyDocumentChanged();

		// Without a tableData name, only the sort key is stored and no rows are sorted.
		if (!dataName.equals("")) {
			// Mode 3 gives null when the data is missing, and then nothing is sorted.
			XData data = getXml(dataName, 3);
			if (data != null && !data.toString().equals("")) {
				// Sorts the children of the data's root element. The "#" is put back for a numeric
				// sort.
				data.sortElements("/*/*", (isNumber ? "#" : "") + col, ascending);
			}
		}
	}

	private static String tableXpath(XData def, String table) throws XDataException
	{
		// The table name is put inside the XPath literal as it is.
		String named = "/*/field[type='table' and name='" + table + "']";
		if (def.getNodes(named).getNumNodes() > 0) {
			return named;
		}
		// With no table of that name, any table field of the definition is used.
		return "/*/field[type='table']";
	}

	/*
	 * Building XPC input from a posted form
	 */

	/**
	 * Search criteria from the posted fields of a definition (see xmlSelectFromReply). The fields
	 * of record recordNo above 0 are posted as name_recordNo.
	 */
	public String xmlSearchFromReply(DDEntity entity, XData definition, int recordNo) throws EvnoriaException
	{
		// Example: recordNo 3 reads "city_3" for field "city"; recordNo 0 reads plain "city".
		return xmlSelectFromReply(definition, null, recordNo > 0 ? "%s_" + recordNo : "%s");
	}

	/**
	 * Search criteria from the fields of a definition posted in section sectionNo, as
	 * section&lt;sectionNo&gt;_name (see xmlSelectFromReply(XData, String, String)).
	 */
	public String xmlSelectFromReply(XData definition, int sectionNo, String filter, DDEntity entity)
			throws EvnoriaException
	{
		// Example: sectionNo 2 reads "section2_city" for field "city".
		return xmlSelectFromReply(definition, filter, "section" + sectionNo + "_%s");
	}

	/**
	 * One element per field of the definition with saveAs, type and name whose posted value is
	 * not empty, named by saveAs; op="like" when the value holds % or ? (after the first
	 * character); checkboxes give Y or N. Only fields having a child matching filter (when not
	 * null) count. The posted name is paramFormat with the field name for %s.
	 */
	private String xmlSelectFromReply(XData definition, String filter, String paramFormat) throws EvnoriaException
	{
		StringBuffer s = new StringBuffer();
		XNodes fields = definition.getNodes("/*/field");
		for (fields.first(); fields.next();) {
			if (filter != null && fields.getNodes(filter).getNumNodes() == 0) {
				continue;
			}
			String saveAs = fields.getText("saveAs");
			String type = fields.getText("type");
			String name = fields.getText("name");
			if (saveAs.equals("") || type.equals("") || name.equals("")) {
				continue;
			}
			// Reads the request directly, so the ignore flag of
			// UiModule.setIgnoreRequestParameters does not apply here.
			String value = req.getParameter(String.format(paramFormat, name));
			if (type.equals("checkbox")) {
				// An unchecked box becomes "N", which is not empty, so a checkbox field always
				// gives an element.
				value = (value != null && value.equals("on")) ? "Y" : "N";
			}
			if (value == null || value.equals("")) {
				continue;
			}
			String op = "";
			// A "?" in the first position does not count, so "?ab" is matched exactly while "a?b"
			// and "%ab" get op="like".
			if (value.indexOf('%') >= 0 || value.indexOf('?') > 0) {
				op = " op=\"like\"";
			}
			// Only the value is escaped by xmlFmt; saveAs is used as the element name as it
			// stands.
			s.append("    <" + saveAs + op + ">" + XData.xmlFmt(value) + "</" + saveAs + ">\n");
		}
		return s.toString();
	}

	/**
	 * The fields of a definition posted by their plain names (see xmlUpdateFromReply(XData, String)).
	 */
	public String xmlUpdateFromReply(DDEntity entity, XData definition) throws EvnoriaException
	{
		// Example: field "city" is read from the parameter "city".
		return xmlUpdateFromReply(definition, "%s");
	}

	/**
	 * The fields of a definition posted in section sectionNo, as section&lt;sectionNo&gt;_name
	 * (see xmlUpdateFromReply(XData, String)).
	 */
	public String xmlUpdateFromReply(XData definition, int sectionNo) throws EvnoriaException
	{
		return xmlUpdateFromReply(definition, "section" + sectionNo + "_%s");
	}

	/**
	 * One element per posted field of the definition with saveAs (named by saveAs), empty
	 * values included; checkboxes give Y or N. Labels, buttons and fixed fields are left out.
	 * The posted name is paramFormat with the field name for %s.
	 */
	private String xmlUpdateFromReply(XData definition, String paramFormat) throws EvnoriaException
	{
		StringBuffer s = new StringBuffer();
		XNodes fields = definition.getNodes("/*/field");
		for (fields.first(); fields.next();) {
			String saveAs = fields.getText("saveAs");
			String type = fields.getText("type");
			String name = fields.getText("name");
			// Label, button, section and table fields are skipped because they post no value to
			// save.
			if (saveAs.equals("") || name.equals("") || type.equals("label") || type.equals("button")
					|| type.equals("section") || type.equals("table")) {
				continue;
			}
			String value = req.getParameter(String.format(paramFormat, name));
			if (type.equals("checkbox")) {
				// Checkboxes always give Y or N, so they are never skipped below.
				value = (value != null && value.equals("on")) ? "Y" : "N";
			}
			// An absent parameter leaves the field out. An empty one is kept and writes an empty
			// element.
			if (value == null) {
				continue;
			}
			s.append("    <" + saveAs + ">" + XData.xmlFmt(value) + "</" + saveAs + ">\n");
		}
		return s.toString();
	}
}
