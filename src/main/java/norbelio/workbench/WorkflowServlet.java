package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

import norbelio.misc.ImageUtils;
import norbelio.misc.TtConfig;
import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.DDMenuOption;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;
import norbelio.workflow.PluginType;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/*
 * Workflow Edit servlet
 */

public class WorkflowServlet extends HttpServlet {
	private static final long serialVersionUID = -3505648371565265431L;
	/*
	 * ======================================================================
	 * Constants
	 * ======================================================================
	 */

    // Variables associated with the tab
    public static final String VARIABLE_ROOTNODE = "rootNode"; // A WorkflowDefinition
    public static final String VARIABLE_SELECTED_NODE = "selectedNode"; // The selected WfNode

    // Picture upload - set position mode
    public static final String VARIABLE_SET_POSITION_MODE = "setPositionMode";
    public static final String IMAGE_DIRECTORY = "workflow-pics";

    // Config
    public static final String CUSTOM_JSP_CONFIG_FILE = "customJsp.conf";
    public static final String CONTROLS_CONFIG_FILE = "controlTypes.conf";
    public static final String BUTTON_CONTROLS_CONFIG_FILE = "buttonControlTypes.conf";
    public static final String ACTIONS_CONFIG_FILE = "actionTypes.conf";
    public static final String ENABLED_CONFIG_FILE = "enabledTypes.conf";
    public static final String LAYOUT_HELPER_CONFIG_FILE = "layoutHelpers.conf";
    public static final String CUSTOM_JSP = "customJsp";

    // JSP for use by the servlet
    private static final String JSP_NAME = "workflow.jsp";

    // Show the filter data.
    private static final boolean SHOW_FILTER = false;

    /*
	 * ======================================================================
	 * Processing
	 * ======================================================================
	 */

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

        try {
            String tabId = "";
            String nodeIdStr = "";
            String relativePath = "";
            // Picture upload: find the tab and node IDs among the form fields
            DiskFileUpload upload = new DiskFileUpload();
            List<FileItem> items=upload.parseRequest(req);
            FsaTab tab = null;
            Iterator iter=items.iterator();
            while (iter.hasNext()) {
                FileItem item=(FileItem)iter.next();
                if (item.isFormField()) {
                    String name=item.getFieldName();
                    String value=item.getString();
                    if (name.equals("tabId")) {
                        tabId = value;
                    } else if (name.equals("nodeId")) {
                        nodeIdStr = value;
                    }
                }
                // Both IDs are read from form fields that can arrive in any order, so the scan
                // stops as soon as both are non-empty and never reads further fields.
                if ( !tabId.equals("") && !nodeIdStr.equals("")) {
                    break;
                }

            }
            // When either ID is missing, tab stays null and the jumpToContentPage call below
            // throws, which lands in handleException instead of showing the page.
            if ( !tabId.equals("") && !nodeIdStr.equals("")) {
                tab = FsaTab.setCurrentTab(req, res, tabId);
                if (tab == null) {
                    FsaMenuServlet.gotoMenu(req, res);
                    return;
                }
                try {
                    // Integer.parseInt limits node IDs to int range even though the result is held
                    // in a long; a non-numeric ID skips the upload but the page is still shown.
                    long nodeId = Integer.parseInt(nodeIdStr);

                    WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
                    WfNode node = editor.getNode(nodeId);
                    String prefix = editor.getWorkflowName() + "_";
                    String imageName = node.getValue("name");
                    // The upload flag is cleared for every post, even one with no image; it is set
                    // only by the uploadImage2 GET.
                    node.setDoUpload(false);
                    iter=items.iterator();
                    while (iter.hasNext()) {
                        FileItem item=(FileItem)iter.next();
                        if ( !item.isFormField()) {
                            String filename=item.getName();
                            // Browsers may send the full client path with backslashes, so
                            // separators are normalised before the base name is taken.
                            filename = filename.replace('\\', '/');
                            if ( !filename.equals("")) {
                                String contentType=item.getContentType();
                                // A content type without a slash gives an index of -1, and
                                // substring then throws; that error goes to handleException.
                                int index=contentType.indexOf("/");
                                String fileType=contentType.substring(0, index);

                                // The file name is used only when the node has no name of its own.
                                // For "C:\pics\logo.png" this gives start 8 and end 12, so "logo".
                                if (imageName.equals("")) {
                                    // Use the file name without its directory and extension
                                    int start = filename.lastIndexOf("/") + 1;
                                    int end = filename.lastIndexOf(".");
                                    // With no dot after the last slash, for example "dir.x/photo",
                                    // end is before start, so the whole rest of the name is used.
                                    if (end < start) {
                                        end = filename.length();
                                    }
                                    imageName=filename.substring(start, end);
                                }

                                // Files that are not images still name the picture above but are
                                // never stored.
                                if (fileType.equals("image")) {
                                    byte []data=item.get();
                                    String extension=ImageUtils.getExtension(contentType);

                                    // The stored name is workflowName_imageName plus the extension
                                    // for the content type, with slashes flattened so it cannot
                                    // leave the image directory.
                                    relativePath = ImageUtils.uploadPicture(data
                                            , IMAGE_DIRECTORY
                                            , toImageFileName(prefix + imageName + extension));
                                }
                            }
                        }
                        // Only the first stored image is used; later file fields are ignored.
                        if ( !relativePath.equals("")) {
                            break;
                        }

                    }
                    if ( !relativePath.equals("")) {
                        node.setValue("image", relativePath);
                    }
                    tab.setValue(VARIABLE_SELECTED_NODE, node);
                    // Let the servlet know that it's post data
                    tab.setValue("IsPost","1");

                } catch (NumberFormatException e) {
                    ;
                }
            }

            // Display the workflow page
            tab.jumpToContentPage(req, res, JSP_NAME, "footprints"
                    , "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);

        } catch (Throwable t) {
            // Every failure, including a null tab, is passed to the shared tab error handler
            // rather than to the container.
            FsaTab.handleException(req, res, t);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

        try {
            // Get the tab for this servlet
            FsaTab tab = FsaTab.getTabForServlet(req, res);
            // getTabForServlet has already dealt with the response when it returns null, so
            // nothing more is written.
            if (tab == null) {
                return;
            }
            // Let the servlet know that it's not post data
            tab.setValue("IsPost","0");


            // Work out what action we need to do.
            String modeType = UimHelper.getRequestValue(req, "modeType");
            // A request without a mode only redisplays the page and skips the project-change
            // check.
            if (modeType == null) {
                // Just display the page.
                tab.jumpToContentPage(req, res, JSP_NAME, "footprints"
                        , "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);
                return;
            }

            // Confirm set position mode
            String nodeIdStr;
            if (modeType.equalsIgnoreCase("uploadImage2")) {
                // Values on the page are saved before the node changes, so edits to the selected
                // node are not lost.
                saveNodeValues(req, res, tab);

                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
                    WfNode node = editor.getNode(nodeId);
                    node.setDoUpload(true);
                    // Only these node kinds toggle; others are still marked for upload and
                    // selected.
                    if (node instanceof WfStep || node instanceof WfControl
                            || node instanceof WfAction || node instanceof WfEnabled) {

                        // Toggle the control between expanded and collapsed
                        node.edit_setExpanded(! node.edit_getExpanded());

                    }
                    tab.setValue(VARIABLE_SELECTED_NODE, node);
                } catch (NumberFormatException e) {
                    ;
                }
            }

            // If the close button was pressed, remove the tab and close the workflow
            else if (modeType.equalsIgnoreCase("closeTab")) {
                // Closing returns before the project-change check and before any save, so unsaved
                // edits in the tab are dropped.
                FsaTab.deleteTab(req, res, tab.getId());
                FsaMenuServlet.gotoMenu(req, res);
                return;
            }

            // Check whether the project has changed since the tab was loaded.
            FsaTab.checkForChangeOfProject(req, res);



            // Perform the appropriate mode type action
            WfDefinition editor;
            // Adding a step writes the config straight away, but unlike the other modes it does
            // not save the page values first.
            if (modeType.equalsIgnoreCase("addStep")) {

                editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
                WfDefinition.addEmptyStep(editor);
                
                // Save changes to config file
                saveConfig(req, res, tab);


            } else if (modeType.equalsIgnoreCase("addControl")) {
                saveNodeValues(req, res, tab);

                editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
                String controlType = UimHelper.getRequestValue(req, "controlType_" + nodeIdStr);

                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    // The cast throws ClassCastException when the ID is not a step; only
                    // NumberFormatException is caught here, so the outer handler deals with it.
                    WfStep node = (WfStep)editor.getNode(nodeId);

                    // Expand the node
                    node.edit_setExpanded(true);

                    // Add a new control
                    WfControl child = editor.getControlPluginInstance(controlType, node);
                    // The control type string is also the element name the new control is built
                    // for.
                    child.load_parseNoElements(editor, controlType);
                    // false is passed as in the other add modes; its effect is defined by
                    // load_addChild.
                    node.load_addChild(child, false);

                    // Select the new control.
                    tab.setValue(VARIABLE_SELECTED_NODE, child);
                } catch (NumberFormatException e) {
                    ;
                }

            } else if (modeType.equalsIgnoreCase("deleteControl")) {
                // Every exception in this mode, including a missing parent or a failed reload, is
                // silently ignored and the page is redisplayed.
                editor = (WfDefinition )tab.getValue(VARIABLE_ROOTNODE);
                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    WfNode node = editor.getNode(nodeId);

                    if (node != null) {
                        WfNode parentNode = node.getParent();

                        // If a step is removed, save the workflow and reload it.
                        if (node instanceof WfStep) {
                            // Steps are deleted through the definition, then the page values and
                            // config are saved so the reload below reads the updated file.
                            editor.deleteNodeAndStep((int)nodeId);

                            saveNodeValues(req, res, tab);
                            saveConfig(req, res, tab);

                            XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
                            // The definition is rebuilt from the saved config, so any node object
                            // held from before is stale; the parent is looked up again by ID in
                            // the new tree.
                            editor = new WfDefinition(security, editor.getWorkflowName());
                            parentNode = editor.getNode(parentNode.getNodeId());
                            tab.setValue(VARIABLE_ROOTNODE, editor);


                        } else {
                            parentNode.load_removeChild(editor, node, nodeId);
                        }

                        // After a delete the parent becomes the selected node, so the selection
                        // never points at the removed node.
                        tab.setValue(VARIABLE_SELECTED_NODE, parentNode);
                    }
                } catch (Exception e) {
                	;
                }


            } else if (modeType.equalsIgnoreCase("addAction")) {
                // Save what's on the page so far.
                saveNodeValues(req, res, tab);

                editor = (WfDefinition )tab.getValue(VARIABLE_ROOTNODE);
                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
                String actionType = UimHelper.getRequestValue(req, "actionType_" + nodeIdStr);
                try {
                    PluginType plugin = editor.getActionPlugin(actionType);
                    // The plugin is looked up before the ID is parsed, so an unknown action type
                    // fails even when the ID is valid.
                    long nodeId = Integer.parseInt(nodeIdStr);
                    WfControl node = (WfControl)editor.getNode(nodeId);

                    // Expand the node
                    node.edit_setExpanded(true);

                    // Actions are created through their (WfDefinition, WfNode) constructor; a class
                    // that is not a WfAction aborts the request through the outer handler.
                    WfNode child = (WfNode) plugin.getInstance(WfAction.class, editor, node);
                    if ( !(child instanceof WfAction)) {
                        throw new Exception("Class '" + child + "' is not a WfAction");
                    }

                    child.load_parseNoElements(editor, actionType);
                    node.load_addChild(child, false);

                    // Select the new action.
                    tab.setValue(VARIABLE_SELECTED_NODE, child);
                } catch (NumberFormatException e) {
                    ;
                }
            } else if (modeType.equalsIgnoreCase("addEnabled")) {
                // Save what's on the page so far.
                saveNodeValues(req, res, tab);

                editor = (WfDefinition )tab.getValue(VARIABLE_ROOTNODE);
                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
                String enabledType = UimHelper.getRequestValue(req, "enabledType_" + nodeIdStr);
                PluginType pt;
                String className = null;
                WfControl node = null;
                WfNode child = null;
                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    // A bad ID leaves node null, and node.edit_setExpanded or load_addChild below
                    // then throws.
                    node = (WfControl)editor.getNode(nodeId);
                } catch (NumberFormatException e) {
                }
                pt = editor.getEnabledPlugin(enabledType);
                // Unknown enabler types and bad classes are added to the tree as WfError nodes, so
                // the problem shows in the editor instead of failing the request.
                if (pt == null) {
                    // Plugin type not found
                    child = new WfError(editor, editor, "Enabler", "Unknown enabler type (" + enabledType + ")");
                } else {
                    className = pt.getClassName();

                    // Expand the node
                    node.edit_setExpanded(true);

                    try {
                        Class.forName(className);
                        child = (WfNode) pt.getInstance(WfEnabled.class, editor, node);
                        if ( !(child instanceof WfEnabled)) {
                            child = new WfError(editor, editor, "Enabler", "Class '" + child
                                    + "' does not extend "
                                    + WfEnabled.class.getName());
                        }
                    } catch (ClassNotFoundException e) {
                        child = new WfError(editor, editor, "Enabler", "Unknown class (" + className
                                + ") for enabler (" + enabledType
                                + ")");
                    }
                }

                // Add the subnode to the workflow; the enabler type is its type value.
                child.load_parseNoElements(editor, enabledType);
                node.load_addChild(child, false);
                // Make sure the new object is expanded, so we can see it.
                node.edit_setExpanded(true);


                // Select the new action.
                tab.setValue(VARIABLE_SELECTED_NODE, child);
            } else if (modeType.equalsIgnoreCase("expandCollapse")) {
                saveNodeValues(req, res, tab);
                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");

                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
                    WfNode node = editor.getNode(nodeId);
                    node.edit_setExpanded(! node.edit_getExpanded());
                } catch (NumberFormatException e) {
                    ;
                }
            } else if (modeType.equalsIgnoreCase("select")) {

                saveNodeValues(req, res, tab);

                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");

                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
                    WfNode node = editor.getNode(nodeId);
                    // Selection is limited to these node kinds; any other ID keeps the current
                    // selection.
                    if (node instanceof WfStep || node instanceof WfControl
                            || node instanceof WfAction || node instanceof WfEnabled
                            || node instanceof WfError || node instanceof WfDefinition) {
                        tab.setValue(VARIABLE_SELECTED_NODE, node);

                    }
                } catch (NumberFormatException e) {
                    ;
                }
            } else if (modeType.equalsIgnoreCase("saveConfig")) {
                saveNodeValues(req, res, tab);

                // Save changes to config file
                saveConfig(req, res, tab);

                // Remove this ? or check SELECTED_NODE
                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    WfDefinition def = (WfDefinition) tab.getValue(VARIABLE_ROOTNODE);
                    // The node is fetched but not used, so a bad ID here has no effect beyond the
                    // parse.
                    WfNode node = def.getNode(nodeId);
                } catch (NumberFormatException e) {
                    ;
                }


                // Add the workflow operation to the workflow menu
            } else if (modeType.equalsIgnoreCase("addToPhinzaWfMenu")) {
                saveNodeValues(req, res, tab);
                saveConfig(req, res, tab);
                // The AltLang instance is switched to the alternate language before the label is
                // read, so the new menu option gets that language's label.
                AltLang lang = new AltLang(req, res, "phinza");

                WfDefinition editor1 = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);

                // The menu option name comes from the workflow name, so each workflow has at most
                // one option, for example "workflowAdd-orders".
                String menuOpName = "workflowAdd-" + editor1.getWorkflowName();
                lang.useAlternateLanguage();

                // Create the UIM menu tree
                String moduleData = "<in>"
                    + "\t<mode>add</mode>"
                    + "\t<workflowType>"+ editor1.getWorkflowName()+"</workflowType>"
                    + "</in>";
                // Get the workflow menu
                DDMenu workflowMenu=NorbeLio.findMenu("workflow");
                DDMenuOption menuOption = NorbeLio.findMenuOption(menuOpName);
                // An existing option is only put on the menu if it is missing, so repeating this
                // call does not add duplicates.
                if (menuOption != null) {
                    // The menu option is already defined, if it exists on the menu, do nothing otherwise add it
                    boolean alreadyOnMenu = false;
                    // workflowMenu is not checked for null; a missing "workflow" menu throws here
                    // or at the addMenuOption call below.
                    Enumeration<DDItemOnMenu> items=workflowMenu.getItemsOnMenu();
                    while (items.hasMoreElements()) {
                        DDItemOnMenu tmpMenuItem=items.nextElement();
                        if (tmpMenuItem.getName().equals(menuOpName)) {
                            alreadyOnMenu = true;
                            break;
                        }
                    }
                    if ( !alreadyOnMenu) {
                        workflowMenu.addMenuOption(menuOpName);
                        workflowMenu.saveToFile();
                    }
                }
                else {
                    // We have to create the menu option, and place it on the "workflow" menu
                    TWebapp webApp = NorbeLio.getCurrentWebapp();
                    // New options are created in the webapp's top layer.
                    norbelio.repository.TProject layerName = webApp.getTopLayer();
                    NorbeLio.addMenuOption(menuOpName, layerName);

                    // here we have to set the descriptions and labels and details of the menu option
                    menuOption = NorbeLio.findMenuOption(menuOpName);
                    menuOption.setDescription(editor1.getDescription());
                    menuOption.setLabel(editor1.getLabel(lang));
                    menuOption.setModuleInput("in");
                    menuOption.setModuleData(moduleData);
                    menuOption.setUiModule("norbelio.workflow.WorkflowTabUIM");
                    menuOption.setImageFile("icons/workFlow");
                    menuOption.saveToFile();

                    // Here we have to add the menuOption to the "workflow" menu
                    workflowMenu.addMenuOption(menuOpName);
                    workflowMenu.saveToFile();
                    // Save the strings, because they have changed
                    NorbeLio.saveAllStringsToFile();

                }
            } else if (modeType.equalsIgnoreCase("testWorkflow")) {
                // Save node values
                saveNodeValues(req, res, tab);

                // Save changes to config file
                saveConfig(req, res, tab);
                // Any failure launching the test module is silently ignored and the workflow page
                // is shown as usual.
                try {
                    WfDefinition editor1 = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
                    String uiModule = "norbelio.workflow.WorkflowTabUIM";
                    //generate module data
                    String input = "<in>"
                        + "\n\t<mode>add</mode>"
                        + "\n\t<workflowType>"+ editor1.getWorkflowName()+"</workflowType>\n"
                        + "</in>";

                    // Create an object of this class.
                    Class<?> cls = Class.forName(uiModule);
                    // The module is created through reflection and checked against UiModule before
                    // being cast.
                    Object object = cls.newInstance();

                    // Get the UimModule object.
                    if ( !(object instanceof UiModule)) {
                        throw new ServletException("Class '" + uiModule + "' is not a UiModule");
                    }
                    UiModule module = (UiModule)object;

                    // Launch the module: enterModule makes its instance, which shows the workflow;
                    // that page is the response.
                    module.enterModule(this, req, res, "/workflow/workflowShowImage-b.jsp"
                            , new XData(input), (String) null);
                    return;

                } catch (Exception e) {
                }

            } else {
                // It's not a standard UI operation ... perhaps it's an action or helper button or layout helper.
                saveNodeValues(req, res, tab);

                // Any other mode is passed to the node itself, so plugins can handle their own
                // buttons.
                nodeIdStr = UimHelper.getRequestValue(req, "nodeId");
                try {
                    long nodeId = Integer.parseInt(nodeIdStr);
                    editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);

                    WfNode node = editor.getNode(nodeId);
                    node.doPost(req, res);
                } catch (NumberFormatException e) {
                    ;
                }
            }

            // Display the page with our changes
            tab.jumpToContentPage(req, res, JSP_NAME, "footprints"
                    , "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);

        } catch (Throwable t) {
            FsaTab.handleException(req, res, t);
        }
    }

    /**
     * Turn a name into a single file name within the image directory.
     *
     * @param name
     * @return
     */
    private static String toImageFileName(String name) {
        // Both separator kinds are replaced, for example "a/b\\c" becomes "a_b_c", so the result
        // is always a single path segment.
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     *  Save values of the node values (form fields, etc) to the node,
     *  and ensure the edit errors are reset.
     *
     * @param req
     * @param res
     * @param tab
     * @throws EvnoriaException
     */
    private static void saveNodeValues(HttpServletRequest req
            , HttpServletResponse res, FsaTab tab)
    throws EvnoriaException {
        // Get the rootNode (workflow definition)
        WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);

        // Clear the error from the fields
        editor.clearErrorsInAllNodes();

        // Get the current node.
        WfNode selectedNode = (WfNode)tab.getValue(VARIABLE_SELECTED_NODE);

        // If this is the workflow definition, and the definition name is blank
        // don't bother saving the values. Otherwise we get name checking errors
        // which are confusing.
        if (selectedNode == editor) {
            // node1_wfName is the form field for the definition name; a blank name skips saving
            // entirely, including recalculation and validation.
            String name = UimHelper.getRequestValue(req, "node1_wfName");
            if (name != null && name.trim().equals("")) {
                return;
            }
        }

        // Save the new values for the node.
        if (selectedNode != null) {
            // Only the selected node's fields are read from the request; other nodes keep their
            // stored values.
            selectedNode.edit_saveValues(req, res);
        }

        // Recalculate any derived settings
        editor.calculateAllValues();

        // Validate the workflow definition (ie. the rootNode)
        editor.validateDefinition();

        // Change the tab details
        String name = editor.getWorkflowName();
        // The tab label and recreate parameters follow the current workflow name after each save,
        // so renaming the workflow renames the tab.
        setDetails(tab, name);
    }

    /**
     * Save the workflow definition of the tab to its config file.
     *
     * @param req
     * @param res
     * @param tab
     * @throws EvnoriaException
     * @throws IOException
     */
    private static void saveConfig(HttpServletRequest req
            , HttpServletResponse res, FsaTab tab)
    throws EvnoriaException, IOException {
        WfDefinition editor = (WfDefinition)tab.getValue(VARIABLE_ROOTNODE);
        // Saving writes the definition as it stands; callers run saveNodeValues first when form
        // edits should be included.
        editor.config_save();
    }

    /*
	 * ======================================================================
	 * Tab creation
	 * ======================================================================
	 */

    /**
     * This method is called when a tab of this type needs to be recreated
     *
     * @param req
     * @param res
     * @param parameters
     */
    protected static void recreateTab(HttpServletRequest req
            , HttpServletResponse res, String parameters)
    throws ServletException, IOException, EvnoriaException {

        String workflowName = parameters;
        // An empty parameter, which setDetails stores for a null name, means no tab is recreated.
        if ( !workflowName.equals("")) {
            // Recreate a workflow editor for the named file
            newTab(req, res, workflowName, false);
        }
    }

    /**
     * This static method is used to start a new workflow in a new tab.
     *
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     * @throws EvnoriaException
     */
    protected static void newTab(HttpServletRequest req
            , HttpServletResponse res
            , String workflowName
            , boolean displayPage)
    throws ServletException, IOException, EvnoriaException {

        // Create a new tab.
        String label = getLabel(workflowName);
        FsaTab tab = new FsaTab(req, res, WorkflowServlet.class.getName()
                , label
                , "workbench2/workflow1.gif", "workbench2/workflow2.gif");
        // The new tab is made current before the definition is loaded, so later requests find it.
        FsaTab.setCurrentTab(req, res, tab.getId());

        // Create a workflow definition editor for an existing or new file.
        XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        // The same constructor opens an existing workflow or starts a new one with this name.
        WfDefinition editor = new WfDefinition(security, workflowName);
        tab.setValue(VARIABLE_ROOTNODE, editor);

        // Set the selected object to be the workflow definition
        tab.setValue(VARIABLE_SELECTED_NODE, editor);

        loadReqData(tab);

        // Set the details of this tab. These details are used to recreate the tab.
        setDetails(tab, workflowName);

        if (displayPage) {
            // If not currently signed in to NorbeLio, give them the sign-in options.
            if (FsaTab.checkSignedin(req, res, tab.getId())) {
                return;
            }

            // Display the page.
            tab.jumpToContentPage(req, res, JSP_NAME, "footprints"
                    , "Processes=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=workflowList;", null, false, false);
        }
    }

    /**
     * Set the recreate parameters and the label of a tab
     *
     * @param tab
     * @param workflowName
     */
    private static void setDetails(FsaTab tab, String workflowName) {

        // Workflow name may be null.
        if (workflowName == null) {
            workflowName = "";
        }

        // The workflow name is used to recreate the tab.
        tab.setRecreateParameters(workflowName);

        // Tab title
        String label = getLabel(workflowName);
        tab.setValue("label", label);
    }

    /**
     * Get the tab label for this type of tool.
     *
     * @param name
     * @return
     */
    private static String getLabel(String name) {
        // Generate the label for the tab.
        if (name == null) {
            name = "New";
        }
        String label = "Process [" + name + "]";
        return label;
    }

    public static void loadReqData(
    		FsaTab tab)
    throws ServletException, IOException, EvnoriaException {
    	
        // Get the custom JSPs that may be used for controls
        // Read the definitions from the config file
        String fileName = TtConfig.cfgFilename("conf-workflow", CUSTOM_JSP_CONFIG_FILE);
        // The stream is not closed if parsing throws, because the close has no finally block.
        FileInputStream is = new FileInputStream(fileName);
        XData config = new XData(is);
        is.close();
        config.getDocument();
        XNodes data = config.getNodes("./jsp");
        // The custom JSP list is stored on the tab for the JSPs to use when rendering controls.
        tab.setValue(CUSTOM_JSP, data);
    }

    /*
	 * ======================================================================
	 * Utility functions for rendering the JSPs
	 * ======================================================================
	 */

    public static String getNodeStyle(WfNode node, WfNode selectedNode) {
        String style = "wfTree";

        // The error-level suffixes take precedence; the creation-phase suffixes apply only to
        // nodes without errors, for example "wfTreeWarning" or "wfTreeImpliedSelected".
        int errorLevel = node.getErrorLevel();
        if (errorLevel == WfNode.ERROR_LEVEL_WARNING) {
            style += "Warning";

        } else if (errorLevel == WfNode.ERROR_LEVEL_ERROR) {
            style += "Error";

        } else if (errorLevel == WfNode.ERROR_LEVEL_INVALID) {
            style += "Invalid";
        }

        else if (node.getCreationPhase() == WfNode.Phase.AUTO_CONFIGS) {
            style += "AutoConfig";
        }
        else if (node.getCreationPhase() == WfNode.Phase.CALCULATIONS) {
            style += "Implied";
        }

        // "Selected" is added after any other suffix, so the page styles must cover every
        // combination.
        if (node.equals(selectedNode)) {
            style += "Selected";
        }

        return style;
    }

    public static String getNodeIcon(WfNode node) {
        // A null icon means the node is not expandable and no button is drawn.
        if ( !node.edit_getExpandable()) {
            return null; // No icon for this node.
        }

        String icon;
        if (node.edit_getExpanded()) {
            // 'expanded' - Display the minus sign button
            icon = "/ttsvr/norbelio/images/workbench/minus";

        } else {
            // 'collapsed' - Display the plus sign button
            icon = "/ttsvr/norbelio/images/workbench/plus";
        }

        // The suffix uses the inherited level, so a collapsed node shows problems in its children;
        // for example "/ttsvr/norbelio/images/workbench/plus-error.png".
        if (node.getInheritedErrorLevel() == WfNode.ERROR_LEVEL_INVALID) {
            icon += "-invalid";
        } else if (node.getInheritedErrorLevel() == WfNode.ERROR_LEVEL_WARNING) {
            icon += "-warning";
        } else if (node.getInheritedErrorLevel() == WfNode.ERROR_LEVEL_ERROR) {
            icon += "-error";
        }

        icon += ".png";
        return icon;
    }

}
