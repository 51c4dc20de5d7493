package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;

public class ModuleHelper {

	/**
	 * Fetches the next value of the named sequence through a phinza.sequence "select" call. Every
	 * failure surfaces as an XpcException: an unknown sequence, a missing reply node, or
	 * non-numeric text.
	 */
	public static long getSequenceNumber(HttpServletRequest req, HttpServletResponse res, UiModule module, String sequenceName) throws EvnoriaException
	{
		// The sequence name is passed through xmlFmt so that any markup characters in it cannot
		// break the request XML.
		String parms = "<xpc>\n";
		parms += "  <phinza.sequence method=\"select\">\n";
		parms += "    <sequenceName>" + XData.xmlFmt(sequenceName) + "</sequenceName>\n";
		parms += "  </phinza.sequence>\n";
		parms += "</xpc>\n";
		XData out = module.xpc(req, res, new XData(parms), "select", null);
		String sequenceNumberText;
		try {
			// Extract the new sequence number
			sequenceNumberText = out.getText("//next");
			// An empty "next" value means the sequence is unknown, which is reported separately
			// from a reply that has no usable node at all.
			if (sequenceNumberText.equals("")) {
				// The sequence is not defined in this node's repository
				throw new XpcException("Unknown sequence '" + sequenceName + "'");
			}
			// Convert it to binary
			long l = Long.parseLong(sequenceNumberText);
			return l;

		} catch (XDataException e) {
			throw new XpcException("No valid sequence number returned by xpc call phinza.sequence");

		} catch (NumberFormatException e) {
			throw new XpcException("Non numeric sequence number returned by xpc call phinza.sequence");
		}
	}
	
	
	
	/**
	 * Returns the XML for fields whose values the server fills in on an add. Mode "S" takes a
	 * sequence number and mode "T" takes the current server time. Each "S" field costs one xpc
	 * call, and other modes contribute nothing.
	 */
	public static String fixedFieldXmlForAdd(HttpServletRequest req, HttpServletResponse res, UiModule module, DDEntity entity) throws EvnoriaException {

		String parms = "";
		String name, value, type;
		DDAttribute attrib;
		long sequenceNumber;
		String mode;
		
		// Repeat for each field defined in the entity
		for (Enumeration e = entity.getAttributes(); e.hasMoreElements();) {

			// Get next attribute
			attrib = (DDAttribute) e.nextElement();

			// See how we are supposed to get the value for this field
			mode = attrib.g_SetValueMode();
			if (mode.equals("S")) {
				// Get a value from the repository's sequence generator
				sequenceNumber = ModuleHelper.getSequenceNumber(req, res, module, attrib.g_SequenceName());
				name = attrib.getName();
				parms += "  <" + name + ">" + XData.xmlFmt(sequenceNumber) + "</" + name + ">\n";

			} else if (mode.equals("T")) {
				// Get a value from the time on the server
				type = attrib.g_ColumnType();
				name = attrib.getName();
				// The column type is compared case-insensitively. Anything other than DATE or
				// TIME, including an empty type, gets a full timestamp.
				if (type.toUpperCase().equals("DATE")) {
					// java.sql.Date.toString gives yyyy-mm-dd, Time gives hh:mm:ss, and Timestamp
					// gives yyyy-mm-dd hh:mm:ss.fffffffff. Each field reads the clock separately,
					// so two time fields in one row may differ slightly.
					java.sql.Date sqlDate = new java.sql.Date(System.currentTimeMillis());
					value = sqlDate.toString();
					parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";

				} else if (type.toUpperCase().equals("TIME")) {
					Time time = new java.sql.Time(System.currentTimeMillis());
					value = time.toString();
					parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";

				} else {
					Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
					value = timestamp.toString();
					parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
				}
			}
		}

		return parms;
	}

	/**
	 * Returns XML for fields of mode "E" only, each taking its value from the "phinza" security
	 * session entry named by the attribute's environment name. This restricts searches to the
	 * current session's values.
	 */
	public static String fixedFieldXmlForSearch(HttpServletRequest req, HttpServletResponse res, UiModule module, DDEntity entity) throws EvnoriaException {

		String parms = "";
		String name, value, env;
		DDAttribute attrib;
		String mode;
		
		// Repeat for each field defined in the entity
		for (Enumeration e = entity.getAttributes(); e.hasMoreElements();) {

			// Get next attribute
			attrib = (DDAttribute) e.nextElement();
			mode = attrib.g_SetValueMode();
			if (mode.equals("E")) {

				// The value of this field is selected from the session
				name = attrib.getName();
				env = attrib.g_EnvironmentName();
				value = XpcSecurity.getString(req, res, "phinza", env);

				// Save value
				parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
		}

		return parms;
	}

	/**
	 * Update uses the lower-case modes. "E" and "e" are both copied from the session, "s" takes a
	 * new sequence number, and "t" takes the current time. The upper-case "S" and "T" used on add
	 * are not regenerated here.
	 */
	public static String fixedFieldXmlForUpdate(HttpServletRequest req, HttpServletResponse res, UiModule module, DDEntity entity) throws EvnoriaException {

		String parms = "";
		String name, value, type, env;
		DDAttribute attrib;
		long sequenceNumber;
		String mode;
		
		// Repeat for each field defined in the entity
		for (Enumeration e = entity.getAttributes(); e.hasMoreElements();) {

			// Get next attribute
			attrib = (DDAttribute) e.nextElement();
			mode = attrib.g_SetValueMode();
			// This check is independent of the sequence and time checks below. An attribute
			// matches at most one of them because the modes differ.
			if (mode.equals("E") || mode.equals("e")) {

				// The value of this field is selected from the session
				name = attrib.getName();
				env = attrib.g_EnvironmentName();
				value = XpcSecurity.getString(req, res, "phinza", env);

				// Save the selected value
				parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}

			// See how we are supposed to get the value for this field
			if (mode.equals("s")) {
				// Get a value from the repository's sequence generator
				sequenceNumber = ModuleHelper.getSequenceNumber(req, res, module, attrib.g_SequenceName());
				name = attrib.getName();
				parms += "  <" + name + ">" + XData.xmlFmt(sequenceNumber) + "</" + name + ">\n";

			} else if (mode.equals("t")) {
				// Get a value from the time on the server
				type = attrib.g_ColumnType();
				name = attrib.getName();
				if (type.toUpperCase().equals("DATE")) {
					java.sql.Date sqlDate = new java.sql.Date(System.currentTimeMillis());
					value = sqlDate.toString();
					parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";

				} else if (type.toUpperCase().equals("TIME")) {
					Time time = new java.sql.Time(System.currentTimeMillis());
					value = time.toString();
					parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";

				} else {
					Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
					value = timestamp.toString();
					parms += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
				}
			}
		}

		return parms;
	}
	

	/**
	 * Builds one XML element per field in the definition that has non-empty saveAs, type and name
	 * values and a non-empty request value. Elements are named by saveAs, not by name, and an
	 * empty string means no criteria at all.
	 */
	public static String xmlSelectFromReply(HttpServletRequest req, XData definition, String filter, DDEntity entity)
	throws EvnoriaException
{
	String s = "";

	// Scan all the fields specified in the definition, and
	// include them in the select.
	XNodes fields = definition.getNodes("/*/field");
	for (fields.first(); fields.next();) {

		// Is this field relevant for us?
		if (filter != null) {
			// Only fields that have a child node matching the filter are kept. When the lookup
			// throws, the field is left out of the select.
			try {
				fields.getNode(filter, 0);
			} catch (XDataException e) {
				continue;
			}
		}

		String saveAs = fields.getText("saveAs");
		if (saveAs.equals(""))
			continue; // Skip

		String type = fields.getText("type");
		if (type.equals(""))
			continue; // Skip

		String name = fields.getText("name");
		if (name.equals(""))
			continue;

		// Is a value specified?
		String value = req.getParameter(name);
		if (type.equals("checkbox")) {
			// Checkbox values are folded to "Y" or "N" before the emptiness check, so an unchecked
			// or absent checkbox still adds a criterion of "N" rather than being skipped.
			value = (value != null && value.equals("on")) ? "Y" : "N";
		}
		if (value == null || value.equals(""))
			continue; // Skip
		
		// See if it looks like it has SQL wildcards
		String op = "";
		// A '%' anywhere in the value, or a '?' after the first character, marks the field as a
		// pattern, so the element gets op="like". For example "AB%" and "A?C" become like-matches,
		// while "ABC" stays an exact match.
		int pos = value.indexOf("%");
		if (pos >= 0) {
			op = " op=\"like\"";
		} else if ((pos = value.indexOf("?")) > 0) {
			op = " op=\"like\"";
		}
		// Add to the XML
		s += "    <" + saveAs + op + ">" + XData.xmlFmt(value) + "</" + saveAs + ">\n";
	}
	return s;
}
	
	
	
	
	
	// ---------------------------------------------------------------------------------------

	public static XData getMasterDetailSectionDefinition_detailEdit(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, ButtonList buttonInfo) throws EvnoriaException, ServletException, IOException {

		// Find the master and detail entities, and the name of the attribute
		// linking them
		DDEntity masterEntity = getMasterDetailSectionEntity(req, res, module, 0);
		if (masterEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName()
					+ ".getSectionEntity() returned null (Unknown entity for section 0)");
		}

		DDEntity detailEntity = getMasterDetailSectionEntity(req, res, module, 1);
		if (detailEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName()
					+ ".getSectionEntity() returned null (Unknown entity for section 1)");
		}

		DDAttribute linkAttribute = getLinkAttribute(req, res, masterEntity, detailEntity);
		if (linkAttribute == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName()
					+ ".getLinkAttribute () returned null (Unknown link attribute)");
		}

		// Generate the XML which defines the detail table
		if (buttonInfo == null) {
			buttonInfo = new ButtonList();
		}
		XData tableDef = module.entityFieldDefinition(req, res, detailEntity, "", "section1_data", buttonInfo,
				ServletUiModule.MODE_EDIT, null, ServletUiModule.LANGUAGE_BOTH);
		return tableDef;
	}

	// -----------------------------------------------------------------------------------------
	// Generate the XML definition describing the master list. Selecting a master
	// row loads the related detail rows into section 1.
	// -----------------------------------------------------------------------------------------

	public static XData getMasterDetailSectionDefinition_masterList(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, ButtonList buttonInfo) throws EvnoriaException, ServletException, IOException {

		// Find the master and detail entities, and the name of the attribute
		// linking them
		DDEntity masterEntity = getMasterDetailSectionEntity(req, res, module, 0);
		if (masterEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName()
					+ ".getSectionEntity() returned null (Unknown entity for section 0)");
		}
		// The master's unique key names the hidden field that the select script reads. The
		// generated URL then carries that key's value under the detail's link attribute name.
		DDAttribute masterKey = masterEntity.findUniqueKey();

		DDEntity detailEntity = getMasterDetailSectionEntity(req, res, module, 1);
		if (detailEntity == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName()
					+ ".getSectionEntity() returned null (Unknown entity for section 1)");
		}

		DDAttribute linkAttribute = getLinkAttribute(req, res, masterEntity, detailEntity);
		if(linkAttribute == null) {
			throw new UiModuleException("Error: " + ModuleHelper.class.getName()
					+ ".getLinkAttribute () returned null (Unknown link attribute)");
		}

		// Generate the XML which defines the master table
		String title = masterEntity.getHeading();
		// The generated script reloads section 1 with op=search and the selected master row's key,
		// so clicking a master row filters the detail list.
		String section0_select_javascript = "function section0_select(index)\n" //
				+ "{\n" //
				+ "\tvar url = '" + module.servletUrl(req, res) + "';\n" //
				+ "\turl = ttSetParameterFromField(url, '" + linkAttribute.getName() + "', 0, 'hiddenKey_" + masterKey.getName()
				+ "', index);\n" //
				+ "\turl = ttSetParameter(url, 'section', '1');\n" //
				+ "\turl = ttSetParameter(url, 'op', 'search');\n" //
				+ "\tttSetSectionUrl(1, url);\n" //
				+ "}\n";
		if (buttonInfo == null) {
			buttonInfo = new ButtonList();
		}
		// This adds a select button to the caller's list, so a list passed in is modified.
		buttonInfo.add(ButtonList.ROW_BUTTON, "selectOne", "section0_select", section0_select_javascript);
		buttonInfo.setLabel("Select");
		XData listDef = module
				.listFieldDefinition(req, res, masterEntity, title + " - All Records", "section0_data", buttonInfo);
		return listDef;
	}

	// Get the entity associated with the n'th section of a master/detail form.
	// This method just reads the value from request's arguments.
	//
	// n=0: master table
	// n=1: detail table
	public static DDEntity getMasterDetailSectionEntity(HttpServletRequest req, HttpServletResponse res,
			UiModule module, int n) throws EvnoriaException {
		String type, scope, name;
		switch (n) {
		case 0:
			// Entities section 0 is the master entity
			type = module.getMandatoryInput(req, "masterScopeType");
			scope = module.getMandatoryInput(req, "masterScope");
			name = module.getMandatoryInput(req, "masterEntityName");
			return (norbelio.repository.NorbeLio.findEntity(type, scope, name));

		case 1:
			// Entities section 1 is the detail entity
			type = module.getMandatoryInput(req, "detailScopeType");
			scope = module.getMandatoryInput(req, "detailScope");
			name = module.getMandatoryInput(req, "detailEntityName");
			return (norbelio.repository.NorbeLio.findEntity(type, scope, name));
		}
		return null;
	}

	// -----------------------------------------------------------------------------------------
	// Find the detail table attribute linking to the master entity.
	// If there is more than one attribute with a link to the master entity,
	// or none at all, an exception is thrown.
	// -----------------------------------------------------------------------------------------

	public static DDAttribute getLinkAttribute(HttpServletRequest req, HttpServletResponse res, DDEntity masterEntity,
			DDEntity detailEntity) throws EvnoriaException {

		// See how many fields in the detail table have a link to the master
		// entity
		Enumeration enums = detailEntity.getAttributes();
		DDAttribute result = null;
		while (enums.hasMoreElements()) {
			DDAttribute attr = (DDAttribute) enums.nextElement();
			DDEntity linkedEntity = attr.findLinkedEntity(true);

			// See if this detail field links to the master table
			if (linkedEntity != null && linkedEntity.compareTo(masterEntity) == 0) {
				// This detail attribute does indeed link to the master table
				if (result != null) {
					throw new com.evnoria.EvnoriaException("Error: multiple attributes link entity '" + detailEntity
							+ "' to '" + masterEntity + "' - need to override getLinkAttribute method");
				} else {
					result = attr;
				}
			}
		}

		// If there are no links between the detail and master entities, just a
		// generic
		// error message.
		if (result == null) {
			throw new com.evnoria.EvnoriaException("Error: no attribute links entity '" + detailEntity + "' to '"
					+ masterEntity + "' - perhaps override getLinkAttribute method?");
		}
		return result;
	}

	// -----------------------------------------------------------------------------------------
	// This method generates the default code for the search javascript function.
	// -----------------------------------------------------------------------------------------

	public static String defaultSearchCallbackCode(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, int section, DDEntity sectionEntity) {
		String def = "";
		def = def + "function section" + section + "_search()\n";
		def = def + "{\n";
		def = def + "\tvar url = '" + module.servletUrl(req, res) + "';\n";
		def = def + "\turl = ttSetParametersFromSection(url, " + section + ");\n";
		def = def + "\turl = ttSetParameter(url, 'section', '" + section + "');\n";
		def = def + "\turl = ttSetParameter(url, 'op', 'search');\n";
		def = def + "\tttSetSectionUrl(" + section + ", url);\n";
		// The generated handler returns false so that the calling event, such as a form submit,
		// does not go on to its default action.
		def = def + "\treturn false;\n";
		def = def + "}\n";
		return def;
	}

	// -----------------------------------------------------------------------------------------
	// This method generates the default code for the 'searchMode' javascript
	// function.
	// -----------------------------------------------------------------------------------------

	public static String defaultSearchModeCallbackCode(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, int section, DDEntity sectionEntity) {
		String def = "";
		def = def + "function section" + section + "_searchMode()\n";
		def = def + "{\n";
		def = def + "\tttSetSectionUrl(" + section + ", '" + module.servletUrl(req, res) + "?section=section"
				+ section + "&op=searchMode');\n";
		def = def + "\treturn false;\n";
		def = def + "}\n";
		return def;
	}

	// -----------------------------------------------------------------------------------------
	// This method generates the default code for the select javascript
	// function, setting a parameter for each primary key attribute.
	// -----------------------------------------------------------------------------------------

	public static String defaultSelectCallbackCode(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, int section, DDEntity sectionEntity) throws RepositoryException {
		// One ttSetParameterFromField call is emitted per primary key attribute, each reading the
		// hidden key field of the given section at the clicked row index. The resulting URL is
		// loaded into section 0.
		String def = "";
		def += "function section" + section + "_select(index)\n";
		def += "{\n";
		def += "\tvar url = '" + module.servletUrl(req, res) + "';\n";

		for (Enumeration e = sectionEntity.getPrimaryKeyAttributes(); e.hasMoreElements();) {

			// Get next attribute
			DDAttribute attrib = (DDAttribute) e.nextElement();

			def += "\turl = ttSetParameterFromField(url, '" + attrib.getName() + "', " + section + ", 'hiddenKey_"
					+ attrib.getName() + "', index);\n";
		}
		def += "\turl = ttSetParameter(url, 'section', '" + section + "');\n";
		def += "\turl = ttSetParameter(url, 'op', 'search');\n";
		def += "\tttSetSectionUrl(0, url);\n";
		def += "}\n";
		return def;
	}

	// -----------------------------------------------------------------------------------------
	// This method generates the default code for the 'showAll' javascript
	// function.
	// -----------------------------------------------------------------------------------------

	public static String defaultShowAllCallbackCode(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, int section, DDEntity sectionEntity) {
		String def = "";
		def = def + "function section" + section + "_showAll()\n";
		def = def + "{\n";
		def = def + "\tttSetSectionUrl(" + section + ", '" + module.servletUrl(req, res) + "?section=section"
				+ section + "&op=showAll');\n";
		def = def + "\treturn false;\n";
		def = def + "}\n";
		return def;
	}
}
