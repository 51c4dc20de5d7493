package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDMenuOption;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Edit a ui menu item.
 */
public class MenuItemEditServlet extends HttpServlet {

    private static final long serialVersionUID = -7216612890925629806L;
	public static final String VARIABLE_NAME = "name";
    private static final String CONTENT_JSP = "menuItemEdit.jsp";
    private static final boolean SHOW_FILTER = false;
    
    // Details used to recreate this tab on restart
    // May be set on the URL when the tab is created.
    public static final String VARIABLE_INITIAL_DEVICE = "device";

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        try {
            
            // Find the tab for this servlet
            FsaTab tab = FsaTab.getTabForServlet(req, res);
            if (tab == null) {
                // The user was not signed in
                return;
            }
            
            String moName = tab.getString(VARIABLE_NAME);
            // Unlike the menu editor, a missing URL name is not checked, so addMenuOption may get
            // null or "".
            if (moName == null || moName.equals("")) {
                // Get the menu option name from the URL
                moName = UimHelper.getRequestValue(req, VARIABLE_NAME);
                
                // Create a new menu item
                TWebapp project = NorbeLio.getCurrentWebapp();
                NorbeLio.addMenuOption(moName, project.getTopLayer());
                tab.setValue(VARIABLE_NAME, moName);
                String label = getLabel(moName);
                tab.setValue("label", label);
                // setDetails stores the name and label again, so the two setValue calls above it
                // are repeated. It also stores an empty initial device.
                setDetails(tab, moName, "");
            }
            
            // Get the menu option from its definition
            DDMenuOption menuOption = NorbeLio.findMenuOption(moName);
            
            // See if the user has clicked the close button
            if (UimHelper.getRequestValue(req, "closeTab") != null) {
                FsaTab.deleteTab(req, res, tab.getId());
                FsaMenuServlet.gotoMenu(req, res);
                return;
            }
            
            // Check to see if the Workbench project has been changed
            FsaTab.checkForChangeOfProject(req, res);
            
            
            
            if (UimHelper.getRequestValue(req, "save") != null) {
                // Save the menu option definition.
                save(req, menuOption);
                // Updates the stored name, recreate parameters and label to the option's current
                // name.
                setDetails(tab, menuOption.getName(), "");
            }
            
            // Display the content page using tab data
            tab.jumpToContentPage(req, res, CONTENT_JSP,
                "menus",
                "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;"
                + "" , null, false, true);
        
        } catch (Throwable t) {
            FsaTab.handleException(req, res, t);
        }
    }
    
    private void save(HttpServletRequest req, DDMenuOption menuOption) {
        try {
            String newVal;
            String oldVal;

            // Get the new value
            newVal = UimHelper.getRequestValue(req, "description");
            oldVal = menuOption.getDescription();
            // Same rule as the menu editor: a null new value over a non-null old value calls the
            // setter with null.
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setDescription(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "device");
            oldVal = menuOption.getDevice();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setDevice(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "disableFlags");
            oldVal = menuOption.getDisableFlags();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setDisableFlags(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "emphasis");
            oldVal = menuOption.getEmphasis();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setEmphasis(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "imageFile");
            oldVal = menuOption.getImageFile();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setImageFile(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "label");
            oldVal = menuOption.getLabel();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setLabel(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "moduleData");
            oldVal = menuOption.getModuleData();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setModuleData(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "moduleInput");
            oldVal = menuOption.getModuleInput();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setModuleInput(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "uiModule");
            oldVal = menuOption.getUiModule();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menuOption.setUiModule(newVal);
            }
            
            
            // Save it
            menuOption.saveToFile();
            
            
        } catch (EvnoriaException e) {
            throw new RuntimeException(e);
        }
    }

    



    /*
     * Re-create a tab when the ui module is restarted.
     */
    protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
    throws ServletException, IOException {
        String moName = parameters;
        // Throws on null parameters, and an empty name recreates nothing.
        if (!moName.equals("")) {
            newTab(req, res, moName, null, false);
        }
    }


    /**
     * Provide the ability to create a new ui menu option tab from another servlet running in this UTO.
     * @param req
     * @param res
     * @param moName
     * @param initialDevice
     * @param displayPage
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req,
                                  HttpServletResponse res,
                                  String moName,
                                  String initialDevice,
                                  boolean displayPage)
                    throws ServletException, IOException {
        
        // Check if the tab already exists.
        String label = getLabel(moName);
        FsaTab tab = FsaTab.getTabForServlet(req, res, MenuItemEditServlet.class.getName(), label);
        // Tabs are keyed by servlet class and label, so the label must stay stable for an option
        // to reuse its tab.
        if (tab == null) {
            // It does not exist - create one.
            tab = new FsaTab(req, res, MenuItemEditServlet.class.getName(), label,
                "workbench2/menu_item1.gif",
                  "workbench2/menu_item2.gif" );
        }
        setDetails(tab, moName, initialDevice);
        
        if (displayPage) {
            // Ensure they are signed in
            if (FsaTab.checkSignedin(req, res, tab.getId())) {
                // They are not signed in
                return;
            }
            
            // Display the content page using tab data
            tab.jumpToContentPage(req, res, CONTENT_JSP,
                "menus",
                "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;"
                + "" , null, false, true);
        }
    }

    private static void setDetails(FsaTab tab, String moName, String initialDevice)
    {
        if (moName == null) {
            moName = "";
        }
        // Unlike the menu editor, the device is always written here, as "" when none is given.
        if (initialDevice == null) {
            initialDevice = "";
        }

        // Store the name of this menu option in this tab,
        // so we don't have to recreate it each time we come through here.
        tab.setValue(VARIABLE_NAME, moName);

        // Store the initial device
        tab.setValue(VARIABLE_INITIAL_DEVICE, initialDevice);

        // Store the information required to recreate this tab when the UIO is restarted.
        if (moName == null) {
            // This check can never be true, because null was already replaced above.
            moName = "";
        }
        tab.setRecreateParameters(moName);
        
        // Store the label to be displayed on this tab.
        String label = getLabel(moName);
        tab.setValue("label", label);
    }
    
    private static String getLabel(String moName) {
        if (moName == null) {
            moName = "";
        }
        String label = "";

        // Show the menu item name
        if (moName.equals("")) {
            // Example: "" gives "New Menu Item", and "open" gives "Menu Item open".
            label += "New Menu Item";
        } else {
            label +=  "Menu Item " + moName;
        }

        return label;
    }

    

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doGet(req, res);
    }


}
