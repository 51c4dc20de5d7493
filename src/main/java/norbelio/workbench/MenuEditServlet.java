package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Edit a ui menu.
 */
public class MenuEditServlet extends HttpServlet {

    private static final long serialVersionUID = 4451415766954103486L;
	public static final String VARIABLE_NAME = "name";
    private static final String CONTENT_JSP = "menuEdit.jsp";
    private static final boolean SHOW_FILTER = false;
    
    // Details used to recreate this tab on restart
    // May be set on the URL when the tab is created.
    public static final String VARIABLE_INITIAL_DEVICE = "device";

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        try {
            // Find the tab for this servlet
            FsaTab tab = FsaTab.getTabForServlet(req, res);
            // getTabForServlet returns null when the user is not signed in, so nothing further is
            // sent here.
            if (tab == null) {
                // The user was not signed in
                return;
            }
            
            // The name saved in the tab takes priority, so a tab stays on its menu even when the
            // URL names a different one.
            String menuName = tab.getString(VARIABLE_NAME);
            if (menuName == null || menuName.equals("")) {
                // Get the menu name from the URL.
                menuName = UimHelper.getRequestValue(req, VARIABLE_NAME);
                // With no name anywhere, the page is shown without a menu; later requests still
                // reach this branch because nothing is stored in the tab.
                if (menuName == null || menuName.equals("")) {
                    // No menu name specified
                    tab.jumpToContentPage(req, res, CONTENT_JSP,
                        "menus",
                        "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;"
                        + "Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;"
                        + "" , null, false, true);
                    return;
                }
                
                // Create a new menu entity
                TWebapp project = NorbeLio.getCurrentWebapp();
                // Runs only when the tab had no name yet. setDetails then stores the name, so the
                // menu is not created again on later requests.
                NorbeLio.addMenu(menuName, project.getTopLayer());
                
                setDetails(tab, menuName, null);
            }
            
            // Get the menu definition
            DDMenu menu = NorbeLio.findMenu(menuName);
            
            // See if the user has clicked the close button
            if (UimHelper.getRequestValue(req, "closeTab") != null) {
                FsaTab.deleteTab(req, res, tab.getId());
                FsaMenuServlet.gotoMenu(req, res);
                return;
            }
            
            // Check to see if the Workbench project has been changed
            FsaTab.checkForChangeOfProject(req, res);
            
            // Every action branch applies the posted tab names first, so edits to them survive a
            // move, delete or add.
            if (UimHelper.getRequestValue(req, "save") != null) {
                // Save the menu definition.
                checkTabs(req, menu);
                save(req, menu);
                
            } else if (UimHelper.getRequestValue(req, "moveUpButton") != null) {
                // Move a displayed item up in the list
                try {
                    checkTabs(req, menu);
                    String str = UimHelper.getRequestValue(req, "index");
                    // A missing or non-numeric index skips the move and its save without any
                    // message.
                    int index = Integer.parseInt(str);
                    menu.moveItemUp(index);
                    // And save it
                    save(req, menu);
                } catch (NumberFormatException e) {}
                
                
            } else if (UimHelper.getRequestValue(req, "moveDownButton") != null) {
                // Move a displayed item down in the list
                try {
                    checkTabs(req, menu);
                    String str = UimHelper.getRequestValue(req, "index");
                    int index = Integer.parseInt(str);
                    menu.moveItemDown(index);
                    // And save it
                    save(req, menu);
                } catch (NumberFormatException e) {}
                
                
            } else if (UimHelper.getRequestValue(req, "deleteItemButton") != null) {
                // Delete a displayed item
                try {
                    checkTabs(req, menu);
                    String str = UimHelper.getRequestValue(req, "index");
                    int index = Integer.parseInt(str);
                    menu.deleteItem(index);
                    // And save it
                    save(req, menu);
                } catch (NumberFormatException e) {}
                
                
            } else if (UimHelper.getRequestValue(req, "addMenuButton") != null) {
                // Add a menu
                checkTabs(req, menu);
                String name = UimHelper.getRequestValue(req, "newMenu");
                // The name is passed on unchecked and may be null.
                menu.addMenu(name);
                // And save it
                save(req, menu);
                
                
            } else if (UimHelper.getRequestValue(req, "addMenuOptionButton") != null) {
                // Add a menu option
                checkTabs(req, menu);
                String name = UimHelper.getRequestValue(req, "newMenuOption");
                menu.addMenuOption(name);
                // And save it
                save(req, menu);
            }
            
            // Display the content page using tab data
            tab.jumpToContentPage(req, res, CONTENT_JSP,
                "menus",
                "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;"
                + "" , null, false, true);
            
        
        } catch (Throwable t) {
            // Every failure, including a menu that was not found, goes to the shared tab error
            // handler.
            FsaTab.handleException(req, res, t);
        }
    }
    
    private void save(HttpServletRequest req, DDMenu menu) {
        try {
            String newVal;
            String oldVal;

            // Get the new value
            newVal = UimHelper.getRequestValue(req, "imageFile");
            oldVal = menu.getImageFile();
            // Stored when the old value is null or differs. A null new value with a non-null old
            // value calls the setter with null.
            if (oldVal == null || !oldVal.equals(newVal)) {
                menu.setImageFile(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "menuType");
            // A missing menuType leaves the main-menu flag unchanged.
            if (newVal != null) {
                if (newVal.equals("mainMenu")) {
                    menu.setIsMainMenu(true);
                } else {
                    menu.setIsMainMenu(false);
                }
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "device");
            oldVal = menu.getDevice();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menu.setDevice(newVal);
            }
            
            // Get the new value
            newVal = UimHelper.getRequestValue(req, "label");
            oldVal = menu.getLabel();
            if (oldVal == null || !oldVal.equals(newVal)) {
                menu.setLabel(newVal);
            }
            
            // Save it
            menu.saveToFile();
            
            
        } catch (EvnoriaException e) {
            throw new RuntimeException(e);
        }
    }
    
    private void checkTabs(HttpServletRequest req, DDMenu menu) {
        Enumeration<DDItemOnMenu> e = menu.getItemsOnMenu();
        int cnt = 0;
        while (e.hasMoreElements()) {
            DDItemOnMenu item = e.nextElement();
            // Request fields tabName0, tabName1 and so on are matched to items by their position
            // on the menu. A missing field leaves that item's tab as it is.
            String tabName = UimHelper.getRequestValue(req, "tabName" + cnt);
            if (tabName != null) {
                item.setTab(tabName);
            }
            cnt++;
        }
    }
    
    
    
    
     /*
     * Re-create a tab when the ui module is restarted.
     */
    protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
    throws ServletException, IOException {

        String menuName = parameters;
        // Throws if parameters is null. An empty name recreates nothing, because a nameless tab
        // has no menu to restore.
        if (!menuName.equals("")) {
            newTab(req, res, menuName, null, false);
        }
    }


    /**
     * Provide the ability to create a new edit menu tab from another servlet running in this
     * UTO.
     * @param req
     * @param res
     * @param menuName
     * @param initialDevice
     * @param displayPage
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req,
                                  HttpServletResponse res,
                                  String menuName,
                                  String initialDevice,
                                  boolean displayPage)
                    throws ServletException, IOException {

        // Create the tab label
        String label = getLabel(menuName);
        
        // Check if the tab already exists.
        FsaTab tab = FsaTab.getTabForServlet(req, res, MenuEditServlet.class.getName(), label);
        // Tabs are found by servlet class and label, so the same menu name reuses one tab.
        if (tab == null) {
            // It does not exist - create one.
            tab = new FsaTab(req, res, MenuEditServlet.class.getName(), label,
                "workbench2/menu_item1.gif",
                  "workbench2/menu_item2.gif" );
        }
        setDetails(tab, menuName, initialDevice);
        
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

    private static void setDetails(FsaTab tab, String menuName, String initialDevice)
    {
        // Store the name of this menu in this tab,
        // so we don't have to recreate it each time we come through here.
        tab.setValue(VARIABLE_NAME, menuName);

        // Store the initial device (optional)
        if (initialDevice != null) {
            tab.setValue(VARIABLE_INITIAL_DEVICE, initialDevice);
        }

        // Store the information required to recreate this tab when the UIO is restarted.
        if (menuName == null) {
            menuName = "";
        }
        // Null becomes "", and recreateTab skips an empty string.
        tab.setRecreateParameters(menuName);
        
        // Store the label to be displayed on this tab.
        String label = getLabel(menuName);
        tab.setValue("label", label);
    }
    
    private static String getLabel(String menuName) {
        if (menuName == null) {
            menuName = "";
        }
        String label = "";

        // Show the menu name
        if (menuName.equals("")) {
            // Example: null or "" gives "New Menu", and "main" gives "Menu main".
            label += "New Menu";
        } else {
            label +=  "Menu " + menuName;
        }

        return label;
    }
    


    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Both POST and GET run the same handling.
        doGet(req, res);
    }


}
