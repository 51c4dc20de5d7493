package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

import norbelio.codeStatus.TtTestStatus;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;
import norbelio.workflow.WfInstance;

/**
 * UI module to search, list, add, edit or delete the records of an entity.
 * 
 * Input data defines the entity which will be worked on
 * 
 *  <scopeType>D</scopeType>
 *  <scope>xxxx</scope>
 *  <entityName>language</entityName>
 */
@TtTestStatus("partly via Test_ItemSchemeTree and partly via Test_IncidentTopology")
public class GenericTableEditUIM extends ServletUiModule {

	private static final long serialVersionUID = -141717213559748766L;
	private final int SEARCH_MODE = 1;
	private final int LIST_MODE = 2;
	private final int EDIT_MODE = 3;
	private final int ADD_MODE = 4;
	private final int DELETE_MODE = 5;
	
	public GenericTableEditUIM() throws UiModuleException {
	}
	
	@Override
	public UimResult appServletCode(
			HttpServletRequest req,
			HttpServletResponse res,
			UimHelper uh) throws ServletException, IOException {
		
		String sectionPrefix = "section0_";
		String linkButtonPrefix = "linkButton";
		try {
			// See if a button linked to another screen has been pressed, and
			// see if we need to jump to another module
			if (checkIfLinkSelected(req, res)) {
				return null;
			}
			
			// The Alternative Language object allows us to retreive
			// language dependent strings and other elements
			AltLang lang = new AltLang(req, res, "phinza");
			
			// Retreive the initial module input properties, and parameters passed
			// in the request.
			XData inputData = getInputData(req);
			
			String currentOption = req.getParameter("menuOption");
			String imageFile = req.getParameter("imageFile");
			
			// With neither parameter in the request, the option is taken from the input. Without a
			// nested menuOption, it is built from the entity coordinates. For example, D, xxxx and
			// language give "entity_D.xxxx.language".
			if (currentOption == null && imageFile == null) {
				String type = inputData.getText("/*/scopeType");
				String scope = inputData.getText("/*/scope");
				String entityName = inputData.getText("/*/entityName");
				String option = inputData.getText("/*/*/menuOption");
				
				if (option.equals("")) {
					currentOption = "entity_" + type + "." + scope + "." + entityName;
				} else {
					currentOption = option;
				}
			}
			
			if (currentOption != null && imageFile == null) {
				DDMenuOption menuOption = NorbeLio.findMenuOption(currentOption);
				
				if (menuOption != null) {
					imageFile = menuOption.getImageFile();
				} else {
					currentOption = inputData.toString();
					if (currentOption.indexOf("menuOption") > -1) {
						// 12 is the length of "<menuOption>", so the substring starts at the first
						// character of the element's text. Only the first menuOption element in
						// the serialised input is used.
						currentOption = currentOption.substring(currentOption.indexOf("<menuOption>") + 12, currentOption.indexOf("</menuOption>"));
						if (currentOption != null) {
							menuOption = NorbeLio.findMenuOption(currentOption);
							if (menuOption != null) {
								imageFile = menuOption.getImageFile();
							}
						}
					}
				}
			}
			// An empty string ensures the JSP always receives an imageFile value.
			if (imageFile == null) {
				imageFile = "";
			}
			uh.setValue("imageFile", imageFile);
			XNodes customJSP = inputData.getNodes("/*/customJSP");
			// Moves to the first customJSP node, so getCustomJSP reads child texts relative to it.
			customJSP.next();
			
			String scopeType = getMandatoryInput(req, "scopeType");
			String scope = getMandatoryInput(req, "scope");
			String entityName = getMandatoryInput(req, "entityName");
			
			// Find the definition of this entity
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if (entity == null) {
				throw new UiModuleException("Unknown entity: " + entityName);
			}
			// Get the page heading
			String entityHeading = uh.getInput("heading");
			if (entityHeading.equals("")) {
				entityHeading = entity.getHeading(lang);
			} else {
				entityHeading = lang.getString(entityHeading, null, getClass().getName());
			}
			
			// Everything stored in uh inside this block is what later requests depend on: the mode
			// flags, the modeStack, and the section0_*_fieldDefinition and heading values. A
			// request that is not the first one skips this block entirely.
			if (uh.justEntered()) {
				HttpSession session = req.getSession();
				session.setAttribute("module", getClass().getName());
				
				// Set standard JSP values
				uh.setValue("contextRoot", contextRoot(req, res));
				uh.setValue("serverUrl", serverUrl(req, res));
				uh.setValue("servletUrl", servletUrl(req, res));
				
				boolean searchModeEnabled = false;
				boolean listModeEnabled = false;
				boolean editModeEnabled = false;
				boolean addModeEnabled = false;
				boolean deleteModeEnabled = false;
				XNodes modes = getInputData(req).getNodes("/*/mode");
				
				searchModeEnabled = false;
				listModeEnabled = false;
				editModeEnabled = false;
				addModeEnabled = false;
				deleteModeEnabled = false;
				
				// See if there is a WorkFlow document linked to this entity.
				String linkedDocument = WfInstance.documentLink_getKey(uh, entityName);
				
				// There are three cases. With no workflow document, the modes come from the input.
				// With an empty key, the scope is a document type with no instance, and only add
				// is allowed. With a real key, only edit is allowed.
				if (linkedDocument == null) {
					// There is no document linked to this instance, so we allow
					// the modes given in the input.
					while (modes.next()) {
						String mode = modes.getText(".");
						if (mode.equals("search")) {
							searchModeEnabled = true;
						} else if (mode.equals("list")) {
							listModeEnabled = true;
						} else if (mode.equals("edit")) {
							editModeEnabled = true;
						} else if (mode.equals("add")) {
							addModeEnabled = true;
						} else if (mode.equals("delete")) {
							deleteModeEnabled = true;
						}
					}
					
					// If no modes were passed, then enable all modes
					if (!searchModeEnabled && !listModeEnabled && !editModeEnabled && !addModeEnabled && !deleteModeEnabled) {
						searchModeEnabled = true;
						listModeEnabled = true;
						editModeEnabled = true;
						addModeEnabled = true;
						deleteModeEnabled = true;
					}
				} else if (linkedDocument.equals("")) {
					// The scope type is a document type, but not tied to a particular
					// document instance. We'll just do Add at the moment, but
					// this may change.
					addModeEnabled = true;
				} else {
					// There is a document linked to this item, so don't allow any changes,
					// and just do an edit.
					editModeEnabled = true;
				}
				uh.setValue("searchModeEnabled", searchModeEnabled ? "Y" : "N");
				uh.setValue("listModeEnabled", listModeEnabled ? "Y" : "N");
				uh.setValue("editModeEnabled", editModeEnabled ? "Y" : "N");
				uh.setValue("addModeEnabled", addModeEnabled ? "Y" : "N");
				uh.setValue("deleteModeEnabled", deleteModeEnabled ? "Y" : "N");
				
				// A fresh stack is created on every entry. pushMode and popMode assume it already
				// exists in uh.
				Vector<String> modeStack = new Vector<String>();
				uh.setValue("modeStack", modeStack);

				// Define the buttons and links for the Edit page
				ButtonList linkButtons = new ButtonList();
				XNodes links = inputData.getNodes("/*/link");
				
				// i numbers the link buttons. The numbering must match the position used by
				// links.setPos() when the button is pressed. Each linked entity is also looked up
				// here, so an unknown link entity fails on entry rather than on the click.
				int i = 0;
				while (links.next()) {

					// Work out the details of the link
					String linkScopeType = links.getText("scopeType");
					if (linkScopeType.equals("")) {
						linkScopeType = "D";
					}
					String linkScope = links.getText("scope");
					if (linkScope.equals("")) {
						linkScope = scope;
					}
					String linkEntityName = links.getText("entityName");
					DDEntity linkEntity = null;
					if (linkEntityName.equals("")) {
						// This *is* the table linked to
						linkEntity = entity;
					} else {
						
						// Find the definition of the entity that is linked to
						linkEntity = NorbeLio.findEntity(linkScopeType, linkScope, linkEntityName);
						if (linkEntity == null) {
							throw new UiModuleException("Unknown link entity: " + DDEntity.getId(linkScopeType, linkScope, linkEntityName));
						}
					}
					
					String linkLabel = links.getText("label");
					if (linkLabel.equals("")) {
						linkLabel = "Related " + linkEntityName + " records";
					}
					
					// Add the "Edit Link Detail" button
					String buttonName =  linkButtonPrefix + i;
					linkButtons.add(ButtonList.LINK_BUTTON, buttonName, null, null);
					linkButtons.alignRight();
					linkButtons.setLabel(linkLabel);
					
					i++;
				}
				
				
				
				// Construct the screen definition
				String xml =
					"<multiPartScreen>" +
					"  <section>" +
					(searchModeEnabled ? "    <mode>search</mode>" : "") +
					(listModeEnabled   ? "    <mode>list</mode>" : "") +
					(editModeEnabled   ? "    <mode>edit</mode>" : "") +
					(addModeEnabled    ? "    <mode>add</mode>" : "") +
					(deleteModeEnabled ? "    <mode>delete</mode>" : "") +
					"  </section>" +
					"</multiPartScreen>";

				// The page definition lists only the enabled modes.
				uh.setXml("pageDefinition", new XData(xml));
				
				// Build the search screen definition
				XData searchDef = entityFieldDefinition(req, res, entity, null, "rowData", null, MODE_SEARCH, inputData, LANGUAGE_BOTH);
				
				uh.setXml("section0_search_fieldDefinition", searchDef);

				String searchHeading = entityHeading;
				uh.setValue("searchHeading", searchHeading);

				// Build the edit screen definition
				XData editDef = entityFieldDefinition(req, res, entity, null, "rowData", linkButtons, MODE_EDIT, inputData, LANGUAGE_BOTH);
				
				uh.setXml("section0_edit_fieldDefinition", editDef);
				String editHeading = entityHeading;
				uh.setValue("editHeading", editHeading);

				// Build the add screen definition
				XData addDef = entityFieldDefinition(req, res, entity, null, "rowData", null, MODE_ADD, inputData, LANGUAGE_BOTH);
				uh.setXml("section0_add_fieldDefinition", addDef);
				String addHeading = entityHeading;
				uh.setValue("addHeading", addHeading);

				// Build the list screen definition
				String def = "<definition>\n" +
						" <field>\n" +
						"  <type>external</type>\n" +
						"  <name>searchButton</name>\n" +
						" </field>\n" +
						" <field>\n" +
						"  <type>external</type>\n" +
						"  <name>addButton</name>\n" +
						"  <listMode/>\n" +
						" </field>\n" +
						" <field>\n" +
						"  <type>external</type>\n" +
						"  <name>saveButton</name>\n" +
						" </field>\n" +
						" <field>\n" +
						"  <type>external</type>\n" +
						"  <name>saveNewButton</name>\n" +
						" </field>\n" +
						" <field>\n" +
						"  <type>external</type>\n" +
						"  <name>cancelButton</name>\n" +
						"  <listMode/>\n" +
						"  <searchMode/>\n" +
						" </field>\n" +
						" <field>\n" +
						"  <type>table</type>\n" +
						"  <name>row</name>\n" +
						"  <name>attribute</name>\n" +
						"  <tableData>listData</tableData>\n" +
						"  <movementButtons>N</movementButtons>\n" +
						"  <selectButtons>" + (editModeEnabled ? "Y" : "N") + "</selectButtons>\n" +
						"  <rowDescription>Attribute</rowDescription>\n" +
						"  <rowData>/*/" + XData.xmlFmt(entityName) + "</rowData>\n";
				
				// Add one item to the table definition for each attribute of the entity
				Enumeration<DDAttribute> attributeList = entity.getAttributes();
				
				while (attributeList.hasMoreElements()) {
					DDAttribute attribute = attributeList.nextElement();
					
					String name = attribute.getName();
					String columnHeading = null;
					
					columnHeading = attribute.g_ColumnHeading(lang);
					String preloadType = attribute.g_PreloadType();
					String preloadEntity = attribute.g_PreloadEntity();
					String preloadValAttrib = attribute.g_PreloadValueAttrib();
					String preloadDescAttrib = attribute.g_PreloadDescAttrib();
					boolean inSearchList = attribute.g_InSearchList();
					
					// Attributes not flagged for the search list get no list column.
					if (!inSearchList) {
						continue;
					}
					DDEntity linkEntity = attribute.findLinkedEntity(true);
					
					String preloadOptions = "";
					// Preload types are "D" for an entity in the database, "L" for the linked
					// entity (only when one is found) and "A" for allowable values. Any other type
					// gets no options.
					if (preloadType.equals("D")) {
						// Preload values from an entity in the database
						preloadOptions = preloadOptionsFromDatabase(req, res, preloadEntity, preloadValAttrib, preloadDescAttrib);
						
					} else if (preloadType.equals("L") && linkEntity != null) {
						// Preload values from a linked entity in the database
						// TODO: get all linked values into the combo list, rather
						// than just linking so the user needs to query to add an entity if fews attributes
						// do not reflect them
						preloadOptions = preloadOptionsFromLinkEntity(req, res, linkEntity);
					} else if (preloadType.equals("A")) {
						
						// Preload values from allowable field values
						preloadOptions = preloadOptionsFromAllowableValues(req, res, attribute);
					}
					
					// Columns are labels, so the list is read-only. The preload options are nested
					// inside each column.
					def += " \t<column>\n" +
							" \t\t<name>" + XData.xmlFmt(name) + "</name>\n" +
							" \t\t<heading>" + XData.xmlFmt(columnHeading) + "</heading>\n" +
							
							// Not editable
							" \t\t<type>label</type>\n" +
							
							" \t\t<value>" + XData.xmlFmt(name) + "</value>\n" +
							preloadOptions +
							" \t</column>\n";
				} // Output one table column for each attribute

				// This closes the table field opened above. The text must be well-formed before it
				// is parsed.
				def += " </field>\n" +
				"</definition>\n";
				
				// Set the column definitions for the list now defined
				uh.setXml("section0_list_fieldDefinition", new XData(def));
				String listHeading = entityHeading;
				uh.setValue("listHeading", listHeading);

				// Build the "no records found" heading
				String notFoundHeading = entity.getHeading() + " - " + lang.getString("Search Results", null, getClass().getName());
				uh.setValue("notFoundHeading", notFoundHeading);
				
				// Allow for any custom action after initialisation.
				ICustomAction customAction = getCustomAction("afterInit", "customActionOnInit", inputData);
				
				if (customAction != null) {
					customAction.executeCustomAction(req, res, uh, this);
				}
				
				// Now work out the first screen to go to
				return gotoFirstScreen(req, res, uh, entity, customJSP);
			}
			
			
			
			//--------------------------------------------------------------------
			//
			//    NOT uh.justEntered().
			//
			//  The bulk of this module follows
			//--------------------------------------------------------------------
			
			DDEntity databaseEntity = entity.getDatabaseEntity();
			// Saving and link handling need the database entity. Saves are addressed to it by
			// scope, scope type and name.
			if (databaseEntity == null) {
				throw new UiModuleException("Entity '" + entityName + "' does not map onto the database");
			}
			
			// Get field definitions for the Edit Page
			XData definition = uh.getXml("section0_edit_fieldDefinition", 2);
			
			// Get values from the form
			String newMode = "";
			String prevMode = req.getParameter("previousMode");
			
			String editMode = req.getParameter("editMode");
			
			// See if any of the buttons were pressed
			String add = uh.getRequestParameter("addButton");
			String save = uh.getRequestParameter("saveButton");
			String saveNew = uh.getRequestParameter("saveNewButton");
			String search = uh.getRequestParameter("searchButton");
			String cancel = uh.getRequestParameter("cancelButton");
			String delete = uh.getRequestParameter("deleteButton");
			String validateClient = null;

			// See if a row has been selected, or link button pressed
			int rowIndex = uh.getRequestInteger(sectionPrefix + "rowIndex");
			int linkButtonIndex = uh.getRequestInteger(sectionPrefix + linkButtonPrefix);
			
			// Work out which element to select
			if (add == null && save == null && saveNew == null && search == null && cancel == null && rowIndex == -1 && linkButtonIndex == -1) {
				// No button was pressed. See if the formMode was passed
				String strFormMode = req.getParameter("formMode");
				
				if (strFormMode != null) {			
					if (strFormMode.equalsIgnoreCase("search")) {
						search = "";
					} else if (strFormMode.equalsIgnoreCase("save")) {
						save = "";
					} else if (strFormMode.equalsIgnoreCase("saveNew")) {
						saveNew = "";
					} else if (strFormMode.equalsIgnoreCase("validateClient")) {
						validateClient = "";
					}
				}
			}
			
			// The order of this else-if chain sets the precedence when several buttons arrive
			// together. Save/saveNew is checked first, then search, cancel, add, row selection,
			// link, delete and finally validateClient.
			if (save != null || saveNew != null) {
				// The save or saveNew button was pressed.
				// Handle optional customAction "beforeSave"
			
				boolean allOk = true;
				// Do an insert or update on the Save.


				String fullName = scope + "." + databaseEntity.getScopeType() + "." + databaseEntity.getName();
				String op = "put";
				// For saveNew, the unique key is looked up first. Both a "select" reply and a
				// "notfound" reply are accepted, and the reply type tells which case applies.
				if (saveNew != null) {
					// Check the key doesn't alrady exist
					String uniqueKey = entity.findUniqueKey().getName();
					String keyValue = uh.getRequestValue(sectionPrefix + uniqueKey);
					String xml =
						"<xpc>\n" +
						"  <" + fullName + " method=\"select\">\n" +
						"    <" + uniqueKey + ">" + XData.xmlFmt(keyValue) + "</" + uniqueKey + ">\n" +
						"  </" + fullName + ">\n" +
						"</xpc>";
					
					XData result = xpc(req, res, new XData(xml), "select;notfound", null );
					if (result.getRootType().equals("select")) {
						// The record already exists - display it on the add screen.
						// Construct the new "add" screen based on the record entered.
						// This also does the real work in update the attribute values.
						String details =
							"<select>\n" +
							"  <" + entityName + ">\n" +
							fixedFieldXmlForAdd(req, res, entity) +
							uh.xmlUpdateFromReply(definition, 0) +  	// Update values from form
							"  </" + entityName + ">\n" +
							"</select>\n";
						
						// Pop then push replaces the top of the stack with addMode instead of
						// growing it. A later pop therefore returns to the same screen as before.
						popMode(uh);
						newMode = pushMode(uh, "addMode");
						
						uh.setXml("rowData", new XData(details));
						uh.setValue("errorMsg", lang.getString("ERROR: Record already exists", null, getClass().getName()));
						allOk = false;
					} else {
						// The record doesn't exist yet. Do the insert
						op = "insert";
				
						// Do special for linked documents
						WfInstance.documentLink_createLinkIfRequired(uh, entityName, keyValue, null);
					}
				} else {
					// The beforeSave custom action runs only for a plain save, not for saveNew.
					ICustomAction customAction = getCustomAction("saveEdit", "customActionBeforeSave", inputData);
					if (customAction != null) {
						customAction.executeCustomAction(req, res, uh, this);
					}
				}
				if (allOk) {
					String xml =
						"<xpc>\n" +
						"  <" + fullName + " method=\"" + op + "\">\n" +
						fixedFieldXmlForUpdate(req, res, entity) +
						uh.xmlUpdateFromReply(definition, 0) +  	// Update values from form
						"  </" + fullName + ">\n" +
						"</xpc>";
					xpc(req, res, new XData(xml), "done", null);
					// After a successful save the module returns to the screen below the current
					// one. If there is none, control goes back to the calling module.
					newMode = popMode(uh);
					if (newMode == null) {
						return jumpBack(req, res);
					}
					
					// go back to edit page or search result page with the new values
					XData output = loadRecords(uh, entity, getInputData(req));
					if (newMode.equals("editMode")) {
						uh.setXml("rowData", output);
					} else if (newMode.equals("listMode")) {
						uh.setXml("listData", output);
					}
					// finish saving
				}
			} else if (search != null) {
				// Search for data.
				if (prevMode.equals("searchResult")) {
					if (editMode != null) {
						newMode = pushMode(uh, "listMode");
					} else {
						newMode = pushMode(uh, "searchMode");
						uh.setXml("rowData", new XData());
					}

				} else {
					// Create a string to select the requested fields from
					// the database.
					String name = scope + "." + scopeType + "." + entityName;
					String xml =
						"<xpc>\n" +
						"  <" + name + " method=\"select\" maxRecords='-1'>\n" +
						fixedFieldXmlForSearch(req, res, entity) +
						uh.xmlSelectFromReply(definition, 0, null, entity) +
						"  </" + name + ">\n" +
						"</xpc>";
					
					// Perform a 'select' on the database based on the fields
					XData output = xpc(req, res, new XData(xml), "select;notfound", null);
					
					int numRows = 0;
					if (!output.getRootType().equals("notfound")) {
						XNodes rows = output.getNodes("/*/" + entityName);
						numRows = rows.getNumNodes();
					}

					
					// Did we find any records?
					if (numRows == 0) {
						// Nothing found. Go to the "not found" screen
						newMode = pushMode(uh, "notFoundMode");
					} else {
						// Show a list of the records we found
						uh.setXml("listData", output);
						newMode = pushMode(uh, "listMode");
					}
				}
			} else if (cancel != null) {
				// Go back to the previous mode
				String previousMode = popMode(uh);
				
				if (previousMode == null) {
					return jumpBack(req, res);
				}
				newMode = previousMode;
			} else if (add != null) {
				
				// Go to the 'add' screen.
				uh.setXml("rowData", initialDataForNewRecord(req, res, entity));
				newMode = pushMode(uh, "addMode");
			} else if (rowIndex >= 0) {
				// An item was selected from the list. Go to the editDetail screen

				// Get the data for the row that was selected
				XData listData = uh.getXml("listData", 2);
				// rowIndex picks the nth entity node of the listData stored when the list was
				// shown. Wrapping it in <select> gives the edit screen the same shape as a select
				// reply.
				Node node = listData.getNode("/*/" + entityName, rowIndex);
				
				// Construct an rowData as if returned by a select
				XData data = new XData("<select/>");
				data.insert("/select", node);
				
				// Go to the edit screen with the record chosen from the list
				uh.setXml("rowData", data);
				newMode = pushMode(uh, "editMode");
			} else if (linkButtonIndex >= 0)  {
				// go to the linked table
				XNodes links = inputData.getNodes("/*/link");
				if (!links.setPos(linkButtonIndex)) {
					throw new UiModuleException("Internal Error: invalid link button passed in request: " + sectionPrefix + linkButtonPrefix + linkButtonIndex);
				}
				
				// Get the scopeType, scope and name of the linked entity
				// that we should jump to.
				String linkScopeType = links.getText("scopeType");
				if (linkScopeType.equals("")) {
					linkScopeType = "D";
				}
				String linkScope = links.getText("scope");
				if (linkScope.equals("")) {
					linkScope = scope;
				}
				String linkEntityName = links.getText("entityName");
				DDEntity linkEntity = null;
				if (linkEntityName.equals("")) {
					// This *is* the linked entity
					linkEntity = entity;		// Self-loop!
				} else {
					
					// Get the definition of the linked to entity
					linkEntity = NorbeLio.findEntity(linkScopeType, linkScope, linkEntityName);
					if (linkEntity == null) {
						throw new UiModuleException("Unknown link entity: " + DDEntity.getId(linkScopeType, linkScope, linkEntityName));
					}
				}
				
				String linkAttributeName = links.getText("attributeName");
				DDAttribute linkAttribute = getLinkAttribute(entity, linkEntity, linkAttributeName);
				

				
				// Get the primary key for the current record
				DDAttribute uniqueField = entity.findUniqueKey();
				
				// The key arrives in the form field section0_<unique key name>. Without it there
				// is nothing to filter the linked records by.
				String linkValue = req.getParameter(sectionPrefix + uniqueField.getName());
				if (linkValue == null) {
					throw new UiModuleException("Internal Error: link button press, but unique key not received in request");
				}
				
				// Get description of the current item
				String menu = links.getText("menuOption");
				String uim = links.getText("uim");
				Enumeration<DDAttribute> enum2 = entity.getAttributes();
				// The values of all description attributes are joined, each followed by a space,
				// so "A" and "B" give "A B ". With no description attributes, the key value is
				// used instead.
				String description = "";
				while (enum2.hasMoreElements()) {
					DDAttribute attr = enum2.nextElement();
					if (attr.g_IsDescription()) {
						String val = uh.getRequestValue(sectionPrefix + attr.getName());
						if (val == null) {
							throw new UiModuleException("Description field '" + attr.getName() + "' not passed to GenericTableUIM");
						}
						description += val + " ";
					}
				}
				if (description.equals("")) {
					description = linkValue;
				}
				
				String extraInputData = "";
				// When a menu option is given, the target entity comes from that option, so
				// scopeType, scope and entityName are left out.
				if (menu.equals("")) {
					extraInputData =
							"    <scopeType>" + XData.xmlFmt(linkScopeType) + "</scopeType>\n" +
							"    <scope>" + XData.xmlFmt(linkScope) + "</scope>\n" +
							"    <entityName>" + XData.xmlFmt(linkEntityName) + "</entityName>\n";
				}

				XData newInput = new XData(
						"  <inputData>\n" +
								extraInputData +
								"    <filter>\n" +
								"      <" + linkAttribute.getName() + ">" + XData.xmlFmt(linkValue) + "</" + linkAttribute.getName() + ">\n" +
								"      <filterLabel>" + XData.xmlFmt(entity.getHeading()) + "</filterLabel>\n" +
								"      <filterDescription>" + XData.xmlFmt(description) + "</filterDescription>\n" +
								"    </filter>\n" +
								"\n" +
								"  </inputData>\n");
				
				// Now go to the linked item screen
				if (!menu.equals("")) {
					return jumpForwardToMenuOption(req, res, uh, menu, newInput, getInputData(req));
				}
				// With neither a menu option nor a uim, another instance of this module opens on
				// the linked entity, filtered by the link value.
				if (uim.equals("")) {
					uim = this.getClass().getName();
				}
				return jumpForwardToModule(req, res, uh, uim, newInput, getInputData(req));
			
			
				
			} else if (delete != null) {
				
				// Allow for any customAction rules to be applied.
				ICustomAction customAction = getCustomAction("delete", "customActionDelete", inputData);
				if (customAction != null) {
					customAction.executeCustomAction(req, res, uh, this);
				}

				// Display a list of items left
				XData output = loadRecords(uh, entity, getInputData(req));

				// Go to the list screen
				newMode = pushMode(uh, "listMode");
				uh.setXml("listData", output);
			
			} else if (validateClient != null) {
				
				// Redisplay the add screen with the values from the form
				String details = 
					"<select>\n" +
					"\t<" + entityName + ">\n" +
					fixedFieldXmlForAdd(req, res, entity) +
					uh.xmlUpdateFromReply(definition, 0) +  	// Update values from form
					"  </" + entityName + ">\n" +
					"</select>\n";
				
				
				popMode(uh);
				newMode = pushMode(uh, "addMode");
				
				uh.setXml("rowData", new XData(details));
				// Returns directly, so the jump check below is not reached for this request.
				return forward_internal(req, res, getCustomJSP(4, customJSP));
			}

			// Did the module jump to another UIM, and return its result to this module?
			if (checkRequestForJump(req, res)) {
				return null;
			}
			
			// Display the appropriate screen
			if (newMode.equals("searchMode")) {
				
				// Go to the search screen
				uh.setValue("previousMode", "");
				return forward_internal(req, res, getCustomJSP(1, customJSP));
				
				
			} else if (newMode.equals("editMode")) { 
				
				// Go to the edit detail screen
				if (!prevMode.equals("")) {
					// Remember that we came from the search results
					uh.setValue("previousMode", "searchResult");
					uh.setValue("editMode", newMode);
				}
				return forward_internal(req, res, getCustomJSP(3, customJSP));
			} else if (newMode.equals("listMode")) {
				uh.setValue("previousMode", "searchResult");
				return forward_internal(req, res, getCustomJSP(2, customJSP));
			} else if (newMode.equals("addMode")) {
				
				// Go to the add screen.
				uh.setXml("rowData", initialDataForNewRecord(req, res, entity));
				return forward_internal(req, res, getCustomJSP(4, customJSP));
			} else if (newMode.equals("deleteMode")) {
				// We don't have a page for this. Don't think we need one,
				return forward_internal(req, res, getCustomJSP(2, customJSP));
			} else if (newMode.equals("notFoundMode")) {
				// Nothing was found on a search.
				return forward_internal(req, res, "generic/genericTableNotFound.jsp");
			} else {
				throw new EvnoriaException("Internal Error: unknown mode (" + newMode + ")");
			}
			
		} catch (EvnoriaException e) {
			handleException(req, res, e);
		} catch (Exception e) {
			handleException(req, res, e);
		}
		return null;
	}
	
	/**
	 * Decide what the initial mode should be, according to the input and the
	 * allowed modes.
	 *
	 */
	public int decideInitialMode(UimHelper uh) throws EvnoriaException
	{
		// An explicit initialMode must name an enabled mode, otherwise an exception is thrown.
		// Without one, the first enabled mode in the order search, edit, list, add, delete is
		// used.
		String initialModeStr = uh.getInput("/*/initialMode");
		if (initialModeStr != null && !initialModeStr.equals("")) {
			// The module input specified the initial mode
			if (initialModeStr.equals("search")) {
				if (uh.getValue("searchModeEnabled").equals("Y")) {
					return SEARCH_MODE;
				} else {
					throw new EvnoriaException("Input specifies initial mode is search mode, which is not enabled");
				}
			} else if (initialModeStr.equals("list")) {
				if (uh.getValue("listModeEnabled").equals("Y")) {
					return LIST_MODE;
				} else {
					throw new EvnoriaException("Input specifies initial mode is list mode, which is not enabled");
				}
			} else if (initialModeStr.equals("edit")) {
				if (uh.getValue("editModeEnabled").equals("Y")) {
					return EDIT_MODE;
				} else {
					throw new EvnoriaException("Input specifies initial mode is edit mode, which is not enabled");
				}
			} else if (initialModeStr.equals("add")) {
				if (uh.getValue("addModeEnabled").equals("Y")) {
					return ADD_MODE;
				} else {
					throw new EvnoriaException("Input specifies initial mode is add mode, which is not enabled");
				}
			} else if (initialModeStr.equals("delete")) {
				if (uh.getValue("deleteModeEnabled").equals("Y")) {
					return DELETE_MODE;
				} else {
					throw new EvnoriaException("Input specifies initial mode is delete mode, which is not enabled");
				}
			}
			throw new EvnoriaException("Input specifies unknown value for initialMode (" + initialModeStr + ") - should be search, list, edit, add or delete");
		}
	
		// The module was called without specifying a particular mode
		// Work out what the mode should be
		if (uh.getValue("searchModeEnabled").equals("Y")) {
			return SEARCH_MODE;
		}
		if (uh.getValue("editModeEnabled").equals("Y")) {
			return EDIT_MODE;
		}
		if (uh.getValue("listModeEnabled").equals("Y")) {
			return LIST_MODE;
		}
		if (uh.getValue("addModeEnabled").equals("Y")) {
			return ADD_MODE;
		}
		if (uh.getValue("deleteModeEnabled").equals("Y")) {
			return DELETE_MODE;
		}
		throw new EvnoriaException("Input specifies no value for initialMode, and could not work out a default mode");
	}
	
	public String fixedFieldXmlForAdd(HttpServletRequest req, HttpServletResponse res, DDEntity entity
	) throws EvnoriaException {
		
		String xml = "";
		Enumeration<DDAttribute> enumx = entity.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String mode = attrib.g_SetValueMode();
			
			// Each "S" attribute draws a fresh sequence number on every call. Redisplaying the add
			// screen after a duplicate key or a validateClient request therefore consumes new
			// numbers each time.
			if (mode.equals("S")) {
				long sequence = getSequenceNumber(req, res, attrib.g_SequenceName());
				String name = attrib.getName();
				xml +=
					"  <" + name + ">" + XData.xmlFmt(sequence) + "</" + name + ">\n";
				
			} else if (mode.equals("T")){
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				
				// java.sql.Date, Time and Timestamp format as yyyy-mm-dd, hh:mm:ss and yyyy-mm-dd
				// hh:mm:ss.fffffffff respectively, using the server clock. Column types other than
				// these three get the full timestamp.
				if (type.toUpperCase().equals("DATE")) {
					java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
					String str = date.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				} else if (type.toUpperCase().equals("TIME")) {
					java.sql.Time time = new java.sql.Time(System.currentTimeMillis());
					String str = time.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				} else if (type.toUpperCase().equals("DATETIME")) {
					java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
					String str = ts.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				} else {
					java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
					String str = ts.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				}
			}
		}
		
		return xml;
	}
	
	
	public static String fixedFieldXmlForSearch(HttpServletRequest req, HttpServletResponse res, DDEntity entity
	) throws EvnoriaException {
		
		String xml = "";
		
		Enumeration<DDAttribute> enumx = entity.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String mode = attrib.g_SetValueMode();
			
			// Only environment-set ("E") attributes restrict a search. Every select built through
			// this method is therefore limited to the caller's environment values.
			if (mode.equals("E")) {
				// Get the value from the security environment
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
		}
		
		return xml;
	}
	public String fixedFieldXmlForUpdate(HttpServletRequest req, HttpServletResponse res, DDEntity entity
	) throws EvnoriaException {
		
		String xml = "";
		Enumeration<DDAttribute> enumx = entity.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String mode = attrib.g_SetValueMode();
			// "E" environment values are written on every save. "e" values are written here but,
			// unlike "E", are never used as search criteria.
			if (mode.equals("E") || mode.equals("e")) {
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
			// The lower-case modes "s" and "t" are refreshed on every save, both put and insert.
			// The upper-case "S" and "T" are filled only when a new record is prepared.
			if (mode.equals("s")){
				long sequence = getSequenceNumber(req, res, attrib.g_SequenceName());
				String name = attrib.getName();
				xml +=
					"  <" + name + ">" + XData.xmlFmt(sequence) + "</" + name + ">\n";
			} else if (mode.equals("t")){
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				if (type.toUpperCase().equals("DATETIME")) {
					java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
					String str = ts.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				} else if (type.toUpperCase().equals("DATE")) {
					java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
					String str = date.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				} else if (type.toUpperCase().equals("TIME")) {
					java.sql.Time time = new java.sql.Time(System.currentTimeMillis());
					String str = time.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				} else {
					java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
					String str = ts.toString();
					xml +=
						"  <" + name + ">" + XData.xmlFmt(str) + "</" + name + ">\n";
				}
			}
		}
		return xml;
	}
	

	/**
	 * Get link attribute between the two specified tables. If an attribute name is defined
	 * then that attribute of the child entity is used, otherwise the single attribute of the
	 * child entity that links to the parent entity is used.
	 */
	
	public DDAttribute getLinkAttributeZZZ(DDEntity parentEntity, DDEntity childEntity, XNodes linkDef) throws EvnoriaException {
		
		String linkAttributeName = linkDef.getText("attributeName");
		
		DDAttribute linkAttribute = null;
		
		if (linkAttributeName.equals("")) {
			
			// Find the attribute in the child entity that links to the parent entity
			Enumeration<DDAttribute> enumx = childEntity.getAttributes();
			while (enumx.hasMoreElements()){
				DDAttribute tmp = enumx.nextElement();
				if (tmp.findLinkedEntity(true) == parentEntity) {
					if (linkAttribute != null) {
						throw new UiModuleException("GenericTableEditUIM: link entity '" + childEntity.getId() + " has multiple references - specify 'attributeName' in module input");
					} else {
						linkAttribute = tmp;
					}
				}
			}
			if (linkAttribute == null) {
				throw new UiModuleException("GenericTableEditUIM: link entity " + childEntity.getId() + " has no link to " + parentEntity.getId());
			}
			return linkAttribute;
		}

		linkAttribute = childEntity.findAttribute(linkAttributeName);
		if (linkAttribute == null) {
			throw new UiModuleException("GenericTableEditUIM: unknown attribute '" + linkAttributeName + "' in entity " + childEntity.getId());
		}
		return linkAttribute;
	}
	
	public DDAttribute getLinkAttribute(DDEntity parentEntity, DDEntity childEntity, String linkAttributeName) throws EvnoriaException {
		
		DDAttribute linkAttribute = null;
		
		if (linkAttributeName.equals("")) {
			// A self link is recognised by entity name alone. In that case the link attribute is
			// the parent's unique key.
			if (parentEntity.getName().equals(childEntity.getName()) == false) {
				
				// The link is to another table, so the attribute is the field in the
				// child table that links to the parent table.
				Enumeration<DDAttribute> enumx = childEntity.getAttributes();
				while (enumx.hasMoreElements()){
					DDAttribute tmp = enumx.nextElement();
					// Attributes are matched by object identity with the parent entity. Exactly
					// one attribute of the child must link to the parent: none or several throws,
					// and the caller then has to give attributeName.
					if (tmp.findLinkedEntity(true) == parentEntity) {
						if (linkAttribute != null) {
							throw new UiModuleException("GenericTableEditUIM: link entity '" + childEntity.getId() + " has multiple references - specify 'attributeName' in module input");
						} else {
							linkAttribute = tmp;
						}
					}
				}
				if (linkAttribute == null) {
					throw new UiModuleException("GenericTableEditUIM: link entity " + childEntity.getId() + " has no link to " + parentEntity.getId());
				}
				return linkAttribute;
			}
			// The link is to the same table, so use its unique key
			linkAttribute = parentEntity.findUniqueKey();
		} else {
			linkAttribute = childEntity.findAttribute(linkAttributeName);
			if (linkAttribute == null) {
				throw new UiModuleException("GenericTableEditUIM: unknown attribute '" + linkAttributeName + "' in entity " + childEntity.getId());
			}
		}
		return linkAttribute;
	}
	
	/**
	 * Get a sequence number from the specified sequence.
	 */
	public long getSequenceNumber(HttpServletRequest req, HttpServletResponse res, String name
	) throws EvnoriaException {
		
		String xml = 
			"<xpc>\n" +
			"  <norbelio.sequence method=\"select\">\n" +
			"    <sequenceName>" + XData.xmlFmt(name) + "</sequenceName>\n" +
			"  </norbelio.sequence>\n" +
			"</xpc>\n";
		XData output = xpc(req, res, new XData(xml), "select", null);
		
		try {
			// An empty next value means the sequence name was not found. A value that is not
			// numeric is reported separately.
			String num = output.getText("//next");
			if (num.equals("")) {
				throw new XpcException("Unknown sequence '" + name + "'");
			}
			long sequence = Long.parseLong(num);
			return sequence;
		} catch (XDataException e) {
			throw new XpcException("No valid sequence number returned by xpc call norbelio.sequence");
		} catch (NumberFormatException e) {
			throw new XpcException("Non numeric sequence number returned by xpc call norbelio.sequence");
		}
	}
	
	
	
	/**
	 * Go to the first page, which is either search, list, edit or add.
	 */
	public UimResult gotoFirstScreen(HttpServletRequest req, HttpServletResponse res,
			UimHelper uh,
			DDEntity entity, XNodes customJSP
			) throws ServletException, IOException, EvnoriaException {

		// Go to standard list / search / edit page
		String firstPage = getCustomJSP(EDIT_MODE, customJSP);
		
		// Exactly one record when edit is allowed pushes listMode and then editMode, so leaving
		// the edit screen returns to the list. An empty result with add allowed similarly pushes
		// listMode under addMode.
		int initialMode = decideInitialMode(uh);
		switch (initialMode) {
		case SEARCH_MODE:
			// Create the "rowData" xml that the search screen uses
			String details = "<select><" + entity.getName() + "/></select>\n";

			uh.setXml("rowData", new XData(details));
			pushMode(uh, "searchMode");
			firstPage = getCustomJSP(SEARCH_MODE, customJSP);
			break;

		case LIST_MODE:
			// Do a search
			int numRows = 0;
			XData output = loadRecords(uh, entity, getInputData(req));
			if (!output.getRootType().equals("notfound")) {
				XNodes rows = output.getNodes("/*/" + entity.getName());
				numRows = rows.getNumNodes();
				if (numRows == 1 && uh.getValue("editModeEnabled").equals("Y")) {
					// Only one record, so go via the list and into edit mode
					uh.setXml("listData", output);
					pushMode(uh, "listMode");
					uh.setXml("rowData", output);
					pushMode(uh, "editMode");
					firstPage = getCustomJSP(EDIT_MODE, customJSP);
				} else {
					// Go to the table list
					uh.setXml("listData", output);
					pushMode(uh, "listMode");
					firstPage = getCustomJSP(LIST_MODE, customJSP);
				}
			} else {
				// Nothing in the list
				if (uh.getValue("addModeEnabled").equals("Y")) {
					// go via the list page (so it returns there) and on to the add page.
					pushMode(uh, "listMode");
					pushMode(uh, "addMode");
					firstPage = getCustomJSP(ADD_MODE, customJSP);
				} else {
					// Add not allowed, so stay on the empty list page
					uh.setXml("listData", output);
					pushMode(uh, "listMode");
					firstPage = getCustomJSP(LIST_MODE, customJSP);
				}
			}
			break;

		case EDIT_MODE:
			// Do a search, and if one found go to edit screen, otherwise go to list screen
			numRows = 0;
			output = loadRecords(uh, entity, getInputData(req));
			if (!output.getRootType().equals("notfound")) {
				XNodes rows = output.getNodes("/*/" + entity.getName());
				numRows = rows.getNumNodes();
			}
			// In edit mode, only a single matching record opens the edit screen directly. Both
			// zero and several records go to the list.
			if (numRows == 1) {
				uh.setXml("rowData", output);
				pushMode(uh, "editMode");
				firstPage = getCustomJSP(EDIT_MODE, customJSP);
			} else {
				uh.setXml("listData", output);
				pushMode(uh, "listMode");
				firstPage = getCustomJSP(LIST_MODE, customJSP);
			}

			break;

		case ADD_MODE:
			uh.setXml("rowData", initialDataForNewRecord(req, res, entity));
			pushMode(uh, "addMode");
			firstPage = getCustomJSP(ADD_MODE, customJSP);
			break;

		default:
			throw new EvnoriaException("Internal Error: 3672: GenericTableEdit.appServletCode()");
		}
		return forward_internal(req,  res, firstPage);
	}

	/**
	 * Load all records that match the current criteria. This may be based on a search
	 * criteria, or a link back to the root instance.
	 */
	XData loadRecords(UimHelper uh, DDEntity entity, XData filter) throws EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		XData output = null;
		String name = entity.getNewId();
		String linkedKey = WfInstance.documentLink_getKey(uh, entity.getName());
		// A non-empty workflow key selects just that row by unique key and ignores the filter. A
		// null or empty key uses the filter, the environment fields and the where clause.
		if (linkedKey != null && !linkedKey.equals("")) {
			// There is a database row linked to this workflow instance. Just display it
			String uniqueKey = entity.findUniqueKey().getName();
			String xml =
					"<xpc>\n" +
							"  <" + name + " method=\"select\" maxRecords='-1'>\n" +
							"    <" + uniqueKey + ">" + linkedKey + "</" + uniqueKey + ">\n" +
							"  </" + name + ">\n" +
					"</xpc>";
			output = xpc(req, res, new XData(xml), "select;notfound", null);
		} else {
			// Display the entries matching the filter
			String xml =
					"<xpc>\n" +
							"  <" + name + " method=\"select\" maxRecords='-1'>\n" +
							fixedFieldXmlForSearch(req, res, entity) +
							filterXmlForXpc(req, res, entity, filter) +
							whereClauseXmlForXpc(req, res, filter) +
							"  </" + name + ">\n" +
							"</xpc>";
			output = xpc(req, res, new XData(xml), "select;notfound", null);
		}
		return output;
	}
	
	private String popMode(UimHelper uh) {
		
		// Pop the structure
		Vector<String> modeStack = (Vector<String>) uh.getValue("modeStack");
		// The mode stack in uh records the screens visited on the way here. Popping removes the
		// top entry and returns the entry below it. For example, [searchMode, listMode, editMode]
		// has size 3, so editMode is removed and elementAt(1), listMode, is returned. With fewer
		// than two entries the stack is left empty, currentMode is removed and null is returned.
		// Callers take null to mean there is no earlier screen and jump back out of the module.
		int i = modeStack.size();
		if (i > 0) {
			modeStack.removeElementAt(i - 1);
		}
		if (i < 2) {
			uh.removeValue("currentMode");
			return null;
		}
		
		// Note the mode we are now on
		String mode = modeStack.elementAt(i - 2);
		uh.setValue("currentMode", mode);
		
		// Clear the data if we are going back to the search screen.
		// Otherwise we retain data off the screen.
		if (mode.equals("searchMode")) {
			// Going back to search clears the criteria. For any other screen the previous data is
			// kept.
			uh.setXml("rowData", new XData("<select/>"));
		}
		
		return mode;
	}
	
	private String pushMode(UimHelper uh, String mode) {
		
		// Push onto the structure
		Vector<String> modeStack = (Vector<String>) uh.getValue("modeStack");
		// The stack is changed in place inside uh. Pushing the same mode twice adds two entries.
		modeStack.addElement(mode);
		uh.setValue("currentMode", mode);
		
		return mode;
	}
	
	public String getCustomJSP(int mode, XNodes customJSP) throws EvnoriaException {
		String jspPage;

		switch (mode) {
		case SEARCH_MODE:
			// Work out what screen to go to
			String customPage = customJSP.getText("search");
			if (customJSP == null || customPage == null || customPage.equals("")) {
				jspPage = "generic/genericTableSearch.jsp";
			} else {
				jspPage = customPage;
			}
			break;

		case LIST_MODE:
			// Work out what screen to go to
			customPage = customJSP.getText("list");
			if (customPage == null || customPage.equals("")) {
				jspPage = "generic/genericTableList.jsp";
			} else {
				jspPage = customPage;
			}
			break;

		case EDIT_MODE:
			// Work out what screen to go to
			customPage = customJSP.getText("edit");
			if (customPage == null || customPage.equals("")) {
				jspPage = "generic/genericTableEdit.jsp";
			} else {
				jspPage = customPage;
			}
			break;

		case ADD_MODE:
			// Work out what screen to go to
			customPage = customJSP.getText("add");
			if (customPage == null || customPage.equals("")) {
				jspPage = "generic/genericTableAdd.jsp";
			} else {
				jspPage = customPage;
			}
			break;
			
		case DELETE_MODE:
			// Work out what screen to go to
			customPage = customJSP.getText("add");
			if (customPage == null || customPage.equals("")) {
				jspPage = "generic/genericTableList.jsp";
			} else {
				jspPage = customPage;
			}
			break;


		default:
			throw new EvnoriaException("ERROR (GenericeTableEditUIM): undefined mode in getCustomJSP");
		}
		return jspPage;
	}

	@Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		try {
			// Get the entityName of the entity we are going to work on
			String scopeType = getMandatoryInput(req, "scopeType");
			String scope = getMandatoryInput(req, "scope");
			String entityName = getMandatoryInput(req, "entityName");

			// Find the definition of this entity
			DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if (entity == null) {
				throw new UiModuleException("Unknown entity: " + entityName);
			}
			
		    // The Alternative Language object allows us to retrieve language
		    // dependent strings and other elements
			AltLang lang = new AltLang(req, res, "phinza");
			return entity.getHeading(lang);
		} catch (EvnoriaException e) {
			// Fall through to standard
			return super.getLabel(req, res, uh);
		}
	}
	
	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		return getLabel(req, res, uh);
	}

	/**
	 * Create an XData to represent the initial data for a new record.
	 */
	private XData initialDataForNewRecord(HttpServletRequest req, HttpServletResponse res, DDEntity entity) throws ServletException, IOException, EvnoriaException {
		// The blank fields get filled in in the JSP
		String keyCriteria = "";
		
		// Build the xml criteria
		String keySequence = entity.getKeySequence();
		String keyName = entity.findUniqueKey().getName();
		String entityName = entity.getName();
		
		// An entity with a key sequence gets its key allocated now, using the caller's companyNo.
		// The remaining blank fields are filled in by the JSP.
		if (!keySequence.equals("")) {
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			String companyNo = XpcSecurity.getString(req, res, "phinza", "companyNo");
			String newKey = Sequence.nextNumber(security, keySequence, companyNo, null, null);
			keyCriteria = "    <" + keyName + ">" + XData.xmlFmt(newKey) + "</" + keyName + ">\n";
		}
		
		// Construct the screen
		String details =
				"<select>\n" +
						"  <" + entityName + ">\n" +
						keyCriteria +
						fixedFieldXmlForAdd(req, res, entity) +
						"  </" + entityName + ">\n" +
				"</select>\n";
		return new XData(details);
	}

	
	/**
	 * Returns null when nothing is configured or the class name is blank.
	 */
	public static ICustomAction getCustomAction(String opName, String nodeName, XData inputData)
			throws XpcException {
		
		String className = "";    
		// Any failure while reading the custom action setting is treated as no custom action
		// configured.
		try {       
			XNodes customActions = inputData.getNodes("/*/" + nodeName);        
			customActions.next();      
			className = customActions.getText(opName);
		} catch(Exception ex) {      
			return null;    
		}

		if (className != null && !className.trim().equals("")) {
			try {           
				// The class must be public with a public no-argument constructor. A new instance
				// is made on every call.
				return (ICustomAction)Class.forName(className).newInstance();
			} catch (ClassNotFoundException e) {      
				throw new XpcException("Unknown class: " + className);    
			} catch (InstantiationException e) {      
				throw new XpcException("Could not instantiate class for: " + className);    
			} catch (IllegalAccessException e) {       
				throw new XpcException("Illegal Access Exception while creating class (is it public?): " + className);      
			}
		}    
		return null;  
	}

	@Override
	public boolean needToSynchroniseAccess() {
		return true;
	}
}
