package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;
import com.norbelio.filemap.FileMap;
import com.norbelio.filemap.FilemapException;
import com.norbelio.filemap.IFileGroupAdaptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.DebugOptions;
import norbelio.misc.REntity;

/**
 * Contains details of the Data Dictionary. The Data Dictionary is responsible for maintaining the definitions of web
 * applications developed using Tool Twist.
 * <p>
 * Access to the Data Dictionary is obtained by using the DataDictionarySingleton class.
 * <p>
 * The definitions are held in a number of project layers, with the layers of the current webapp searched
 * from the top layer downwards.
 */
public class NorbeLio extends DDSavableAsFile
{
    static Logger logger = LoggerFactory.getLogger(NorbeLio.class);

    public static final String CONFIG_FILEGROUP = "com.norbelio.home";
    public static final String NORBELIO_HOME_PROPERTY = "NORBELIO_HOME";
    
	private NorbeLioMode property_mode = null;
	public static final String DEVELOPMENT_MODE_NONE = "none";
    public static final String DEVELOPMENT_MODE_CORE = "core";
    public static final String DEVELOPMENT_MODE_CUSTOM = "custom";
    public static final String DEVELOPMENT_MODE_DEMO = "demo";
    public static final String DEVELOPMENT_MODE_PRODUCTION = "production";
    private String property_developmentMode = "none";
    private String property_fsaLookAndFeel = null;
    private boolean property_useFastXml = false;
    private boolean property_urlDebugMessages = false;
    private boolean property_uiMappingDebugMessages = false;
    private boolean property_unitTestSnippets = false;
    private boolean property_footprintDebugMessages = false;
    private String property_coreConfigDir = null;
    private String property_siteSpecificConfigDir = null;
    private String property_pluginConfigDir = null;
    private String property_customConfigDir = null;
    private String property_webappsDir = null;
    private String property_webapp = null;
    private String property_develDir = null;
    private String property_binDir = null;
    private String property_tomcatPort1 = null;
    private String property_tomcatPort2 = null;
    private String property_tomcatPort3 = null;
    private boolean property_useV8WidgetDirectories = false;

    private String property_webdesignProjectsDir = null;
    private String property_extensionProjectsDir = null;
    
    private TWebapp currentWebapp = null;
    private Hashtable<String, TWebapp> webappHashtable = new Hashtable<String, TWebapp>();
    protected Hashtable<String, TProject> layerHashtable = new Hashtable<String, TProject>();

    private Hashtable<String, DDFsaUser> userHashtable = new Hashtable<String, DDFsaUser>();

    private Hashtable<String, DDSectionType> sectionTypeHashtable = new Hashtable<String, DDSectionType>();

    private Vector<DDEntity> sortedEntityList = null;

    @Deprecated
    public static final String SCOPE_TYPE_LAYOUT = "L";
    @Deprecated
    public static final String SCOPE_TYPE_VIEW = "V";
    @Deprecated
    public static final String SCOPE_TYPE_TABLE = "D";
    @Deprecated
    public static final String SCOPE_TYPE_TYPEDEF = "T";
    @Deprecated
    public static final String SCOPE_TYPE_PRIMITIVE = "P";

    public static final boolean USE_UNICODE = true;


    /**
     * Load the properties from the config file, if this has not already been done.
     * 
     */
    private void checkPropertiesAreLoaded()
    {
        // The flag is set only after a successful load. A failed load never returns, because
        // fatalErrorShutdown exits the process.
        if (propertiesAreLoaded) {
            return;
        }
        try {
            loadPropertiesFromFile();
        } catch (Exception e) {
            fatalErrorShutdown(e);
        }
        propertiesAreLoaded = true;

    }

    /**
     * This ends the JVM with status 1. Callers get no exception back, and no code after the call
     * runs.
     */
    private static void fatalErrorShutdown(Exception exception)
    {
        String errorMessage = "A Catastrophic error has occurred: proceeding further is too dangerous. This process is being shut down immediately.\n";
        logger.error("Fatal error: " + errorMessage);
        System.err.println(errorMessage);
        System.out.println(errorMessage);
        exception.printStackTrace(System.err);
        // The message goes to the log and to both standard streams before exiting, so it is seen
        // however the process was started.
        System.exit(1);
    }

    private boolean propertiesAreLoaded = false;

    /**
     * Does the Data Dictionary support use of the fast XML implementation?
     * 
     * 
     * @return true iff a fast XML implementation is in use
     */
    public static boolean useFastXml()
    {
        // These getters return false until the properties have been loaded, and they never trigger
        // a load themselves. That lets them be called during start-up without recursing into
        // loading. Once loaded, the later checkPropertiesAreLoaded call simply returns.
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (!dd.propertiesAreLoaded) {
            return false;
        }
        dd.checkPropertiesAreLoaded();
        return dd.property_useFastXml;
    }

    /**
     * Decide whether we are using a fast XML implementation.
     * 
     * 
     */
    public static void setUseFastXml(boolean value)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        dd.property_useFastXml = value;
    }

    /**
     * Should we display URL debugging messages?
     * 
     * 
     * @return true if we should display URL debugging messages, false otherwise
     */
    public static boolean getUrlDebugMessages()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (!dd.propertiesAreLoaded) {
            return false;
        }
        dd.checkPropertiesAreLoaded();
        return dd.property_urlDebugMessages;
    }

    /**
     * Set the preference for whether we should display URL debugging messages.
     * 
     * 
     */
    public static void setUrlDebugMessages(boolean value)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        dd.property_urlDebugMessages = value;
    }

    /**
     * Should we display UI Mapping debugging messages?
     * 
     * 
     * @return true if we should display UI Mapping debugging messages, false otherwise
     */
    public static boolean getUiMappingDebugMessages()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (!dd.propertiesAreLoaded) {
            return false;
        }
        dd.checkPropertiesAreLoaded();
        return dd.property_uiMappingDebugMessages;
    }

    /**
     * Set the preference for whether we should display UI Mapping debugging messages.
     * 
     * 
     */
    public static void setUiMappingDebugMessages(boolean value)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        dd.property_uiMappingDebugMessages = value;
    }

    /**
     * Should we run unit test web snippets?
     * 
     * 
     * @return
     * true if we should allow the execution of unit tests for web snippets
     * false otherwise
     */
    public static boolean getUnitTestSnippets()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (!dd.propertiesAreLoaded) {
            return false;
        }
        dd.checkPropertiesAreLoaded();
        return dd.property_unitTestSnippets;
    }

    /**
     * Set the preference for whether we should run unit test web snippets.
     * 
     * 
     */
    public static void setUnitTestSnippets(boolean value)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        dd.property_unitTestSnippets = value;
    }

    /**
     * Should we display debugging messages about the memory footprint?
     * 
     * 
     * @return true if we should display footprint debugging messages, false otherwise
     */
    public static boolean getFootprintDebugMessages()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (!dd.propertiesAreLoaded) {
            return false;
        }
        dd.checkPropertiesAreLoaded();
        return dd.property_footprintDebugMessages;
    }

    /**
     * Set the preference for whether we should display footprint debugging messages.
     * 
     * 
     */
    public static void setFootprintDebugMessages(boolean value)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        dd.property_footprintDebugMessages = value;
    }

    /**
     * Get the name of the Look and Feel class used to display the user interface.
     * 
     * 
     */
    public static String getFsaLookAndFeel()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        return dd.property_fsaLookAndFeel;
    }

    /**
     * Set the name of the Look and Feel class used to display the user interface.
     * 
     * 
     */
    public static void setFsaLookAndFeel(String laf)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        dd.property_fsaLookAndFeel = laf;
    }

    public static String getDevelopmentMode()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        return dd.property_developmentMode;
    }

    /**
     * Are we developing the core application (the current webapp has a single project layer)?
     * 
     * 
     */
    public static boolean doingCoreDevelopment()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        // This relies on currentWebapp being set, which checkPropertiesAreLoaded guarantees or
        // else ends the process.
        if (dd.currentWebapp.numProjectLayers() == 1)
            return true;
        return false;
    }

    /**
     * Are we developing a custom sub-project on top of the core application
     * (the current webapp has more than one project layer)?
     * 
     * 
     */
    public static boolean doingCustomDevelopment()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        if (dd.currentWebapp.numProjectLayers() > 1)
            return true;
        return false;
    }


    /**
     * Add an entity to the data dictionary.
     * 
     * 
     * @param scopeType
     *            The type of entity to be added.
     * @param scope
     *            The name of the module in which the entity is defined.
     * @param name
     *            The name of the entity.
     * @param layer
     *            The project layer in which the entity is defined.
     * @return The entity that has been added (or null if not added).
     */
    @Deprecated
    public static DDEntity addEntity(String scopeType, String scope, String name, TProject layer)
            throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (scopeType == null || scope == null || name == null) {
            return null;
        }
        // All additions lock the singleton, the same monitor used by checkLoaded, so they never
        // overlap a load in progress.
        synchronized (dd) {
            DDEntity entity = layer.addEntity(scopeType, scope, name);
            // A null result means the layer did not add the entity, so the one already held by the
            // layer is returned.
            if (entity != null) {
                // The sorted entity list needs to be regenerated.
                dd.sortedEntityList = null;
                return entity;
            }
            return layer.getEntity(scopeType, scope, name);
        }

    }

    /**
     * Add an entity to the data dictionary.
     * 
     * 
     * @param scopeType
     *            The type of entity to be added.
     * @param scope
     *            The name of the module in which the entity is defined.
     * @param name
     *            The name of the entity.
     * @param layer
     *            The project layer in which the entity is defined.
     * @return The entity that has been added (or null if not added).
     */
    public static DDEntity addEntity(EntityType scopeType, String scope, String name, TProject layer)
            throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (scopeType == null || scope == null || name == null) {
            return null;
        }
        synchronized (dd) {
            DDEntity entity = layer.addEntity(scopeType, scope, name);
            if (entity != null) {
                // The sorted entity list needs to be regenerated.
                dd.sortedEntityList = null;
                return entity;
            }
            return layer.getEntity(scopeType, scope, name);
        }

    }

    /**
     * Find an entity, adding it to the data dictionary if it is not found.
     * 
     * 
     * @param scopeType
     *            The type of entity.
     * @param scope
     *            The name of the module in which the entity is defined.
     * @param name
     *            The name of the entity.
     * @param layer
     *            The project layer in which a new entity is defined.
     * @return The entity found or added.
     */
    @Deprecated
    public static DDEntity findEntityAndCreateIfNotFound(String scopeType, String scope, String name, TProject layer)
            throws RepositoryException
    {
        DDEntity entity = findEntity(scopeType, scope, name);
        if (entity == null) {
            // A new entity is added to the given layer, not necessarily the top one. Its first
            // pass is completed at once so callers get a usable entity.
            entity = addEntity(scopeType, scope, name, layer);
            entity.checkPass1Complete();
        }
        return entity;
    }

    /**
     * Find an entity, adding it to the data dictionary if it is not found.
     * 
     * 
     * @param scope
     *            The name of the module in which the entity is defined.
     * @param scopeType
     *            The type of entity.
     * @param name
     *            The name of the entity.
     * @param layer
     *            The project layer in which a new entity is defined.
     * @return The entity found or added.
     */
    public static DDEntity findEntityAndCreateIfNotFound(String scope, EntityType scopeType, String name, TProject layer)
            throws RepositoryException
    {
        DDEntity entity = findEntity(scope, scopeType, name);
        if (entity == null) {
            entity = addEntity(scopeType, scope, name, layer);
            entity.checkPass1Complete();
        }
        return entity;
    }


    /**
     * Add a menu to the data dictionary.
     * 
     * 
     * @param name
     *            The name of the menu to be added.
     * @param layer
     *            The project layer in which the menu is defined.
     * @return The DDMenu that has been added.
     */
    public static DDMenu addMenu(String name, TProject layer) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            throw new RepositoryException(
                    "addMenu: name may not be null");
        }
        synchronized (dd) {
            return layer.addMenu(name);
        }
    }

    /**
     * Add a ui module to the data dictionary.
     * 
     * 
     * @param className
     *            The class name of the ui module to be added.
     * @param layer
     *            The project layer in which the ui module is defined.
     * @return The DDUiModule that has been added (or null if the class name is null).
     */
    public static DDUiModule addUiModule(String className, TProject layer) throws RepositoryException
    {
        if (className == null)
            return null;

        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        synchronized (dd) {
            return layer.addUiModule(className);
        }
    }

    /**
     * Add a menu option to the data dictionary.
     * 
     * 
     * @param name
     *            The name of the menu option to be added.
     * @param layer
     *            The project layer in which the menu option is defined.
     * @return The DDMenuOption that has been added.
     */
    public static DDMenuOption addMenuOption(String name, TProject layer) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            throw new RepositoryException(
                    "addMenuOption: name may not be null");
        }
        synchronized (dd) {
            return layer.addMenuOption(name);
        }
    }

    /**
     * Add a JSP header to the data dictionary.
     * 
     * 
     * @param name
     *            The name of the JSP header to be added.
     * @param layer
     *            The project layer in which the JSP header is defined.
     * @return The DDJspHeader that has been added.
     */
    public static DDJspHeader addJspHeader(String name, TProject layer) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            throw new RepositoryException(
                    "addJspHeader: name may not be null");
        }
        synchronized (dd) {
            return layer.addJspHeader(name);
        }
    }

    /**
     * Add a field type to the data dictionary.
     * 
     * 
     * @param name
     *            The name of the field type to be added.
     * @param layer
     *            The project layer in which the field type is defined.
     * @return The DDFieldType that has been added.
     */
    public static DDFieldType addFieldType(String name, TProject layer) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            throw new RepositoryException(
                    "addFieldType: name may not be null");
        }
        synchronized (dd) {
            return layer.addFieldType(name);
        }
    }

    /**
     * Add a popup to the data dictionary.
     * 
     * 
     * @param name
     *            The name of the popup to be added.
     * @param layer
     *            The project layer in which the popup is defined.
     * @return The DDPopup that has been added.
     */
    public static DDPopup addPopup(String name, TProject layer) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            throw new RepositoryException(
                    "addPopup: name may not be null");
        }
        synchronized (dd) {
            return layer.addPopup(name);
        }
    }

    public static DDValidator addValidator(String uim, String name, TProject layer) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (uim == null) {
            throw new RepositoryException(
                    "addValidator: uim parameter may not be null");
        }
        if (name == null) {
            throw new RepositoryException(
                    "addValidator: name parameter may not be null");
        }
        synchronized (dd) {
            return layer.addValidator(uim, name);
        }
    }

    /**
     * Constant defining the state of the data dictionary (saying that the file has not been loaded)
     */
    public static final int LOADED_MODE_NOT_LOADED = 0;

    /**
     * Constant defining the state of the data dictionary (saying that the file is currently being loaded)
     */
    public static final int LOADED_MODE_CURRENTLY_LOADING = 1;

    /**
     * Constant defining the state of the data dictionary (saying that the file has been loaded)
     */
    public static final int LOADED_MODE_LOADED = 2;

    private int loadedMode = LOADED_MODE_NOT_LOADED;

    /**
     * Get the loaded mode of the data dictionary.
     * Analyse the return value using one of the LOADED_MODE constants.
     * 
     * 
     */
    public static int getLoadedMode()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        return dd.loadedMode;
    }

    /**
     * Determine whether the Data Dictionary has been loaded, and if not, load it.
     * 
     * 
     */
    private void checkLoaded() throws RepositoryException
    {
        // The error count is added up across all layers. The exception for it is thrown only after
        // the mode has been set to loaded, so a partly loaded dictionary is still used on later
        // calls.
        int errors = 0;

        // When the debug option asks for a reload on every call, the fast return is skipped and
        // the load is repeated each time.
        boolean alwaysLoad = DebugOptions.alwaysReloadDataDictionary();
        // This check is made once outside the lock for speed and again inside it, because another
        // thread may finish loading while this one waits.
        if (!alwaysLoad && loadedMode == LOADED_MODE_LOADED) {
            // We're already loaded.
            return;
        }
        synchronized (this) {
            if (!alwaysLoad && loadedMode == LOADED_MODE_LOADED) {
                // We're already loaded.
                return;
            }
            // A nested call made while loading, from inside a layer's own load on the same thread,
            // would see this state. It fails here instead of starting a second load.
            if (loadedMode == LOADED_MODE_CURRENTLY_LOADING) {
                throw new RepositoryException(
                        "Internal Error: recursion in " + this.getClass().getName() + ".checkLoaded");
            }


            // Load the config files
            long startTime = System.currentTimeMillis();
            // The mode is set before loading so that a recursive call is detected above.
            loadedMode = LOADED_MODE_CURRENTLY_LOADING;
            try {
                checkPropertiesAreLoaded();
                for (TProject layer : currentWebapp.projectLayers) {
                    errors += layer.checkLoaded();
                }

                // Register the section types
                sortedEntityList = null;
                // A fresh table is built on each load, so section types are registered again on
                // every reload.
                sectionTypeHashtable = new Hashtable<String, DDSectionType>();
                DDSectionType st;
                st = new DDPanelType_page();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_customJsp();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_fieldDefinition();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_listTableEntity();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_listViewEntity();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_listLayoutEntity();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_searchTableEntity();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_searchViewEntity();
                sectionTypeHashtable.put(st.getName(), st);
                st = new DDSectionType_searchLayoutEntity();
                sectionTypeHashtable.put(st.getName(), st);

                long endTime = System.currentTimeMillis();
                long loadTime = endTime - startTime;
                logger.info("Data model loaded in " + loadTime + "ms");
            } catch (EvnoriaException e) {
                // The mode goes back to not loaded so the next call tries again, instead of being
                // stuck in the loading state.
                loadedMode = LOADED_MODE_NOT_LOADED;
                logger.error("Could not load data model from repository: " + e, e);
                e.printStackTrace();

                RepositoryException newException = new RepositoryException(
                        "checkLoaded(): repository errors - check log file for details: " + e);
                // The new exception keeps the original stack trace, so the log points at where the
                // load failed.
                newException.setStackTrace(e.getStackTrace());
                throw newException;
            }
            // This is reached only when no EvnoriaException escaped. Any other exception leaves the
            // mode as currently loading.
            loadedMode = LOADED_MODE_LOADED;

            if (errors > 0) {
                throw new RepositoryException(
                        "checkLoaded(): repository errors - check log file for details");
            }
        }
    }

    public static DDEntity findEntity(REntity entity) throws RepositoryException
    {
        return findEntity(
                entity.getType().getCode(),
                entity.getScope(),
                entity.getName(),
                null);
    }

    public static DDEntity findEntity(REntity entity, String belowLayer) throws RepositoryException
    {
        return findEntity(
                entity.getType().getCode(),
                entity.getScope(),
                entity.getName(),
                belowLayer);
    }
    
    public static DDEntity findEntity(String scope, EntityType type, String name) throws RepositoryException
    {
        return findEntity(
                type.getCode(),
                scope,
                name,
                null);
    }


    public static DDEntity findEntity(String scope, EntityType type, String name, String belowLayer) throws RepositoryException
    {
        return findEntity(
                type.getCode(),
                scope,
                name,
                belowLayer);
    }

    /**
     * Gets the definition of an entity contained in the Data Dictionary. The entity is specified by two strings, a
     * scope and the name.
     * 
     * 
     * @param scopeType
     * @param scope
     * @param name
     * 
     * @return A data dictionary entity
     */
    @Deprecated
    public static DDEntity findEntity(String scopeType, String scope, String name) throws RepositoryException
    {
        return findEntity(scopeType, scope, name, null);
    }

    /**
     * Gets the definition of an entity contained in the Data Dictionary. The entity is specified by two strings, a
     * scope and the name. If belowLayer is specified, only the layers below that layer are searched.
     * 
     * 
     * @param scopeType
     * @param scope
     * @param name
     * @param belowLayer
     * 
     * @return A data dictionary entity
     */
    @Deprecated
    public static DDEntity findEntity(String scopeType, String scope, String name, String belowLayer)
            throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (scopeType == null || scope == null || name == null) {
            return null;
        }
        dd.checkLoaded();
        boolean checkingNow = false;
        // With no belowLayer, the search starts at the top layer.
        if (belowLayer == null) {
            checkingNow = true;
        }
        int numLayers = dd.currentWebapp.numProjectLayers();
        // The layers are searched from the highest index (the top layer) down to index 0, so a
        // definition in a higher layer hides one with the same key below it.
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            // When belowLayer is given, layers are skipped until the one with that name is passed.
            // The named layer itself is not searched, only the layers under it. If no layer has
            // that name, nothing is searched and null is returned.
            if (!checkingNow) {
                if (layer.getName().equals(belowLayer)) {
                    checkingNow = true;
                }
            } else {
                DDEntity entity = layer.getEntity(scopeType, scope, name);
                if (entity != null) {
                    return entity;
                }
            }
        }
        return null;
    }
    
    /**
     * This will find and return an entity if it exists in the top-most layer. If it only exists in a lower
     * layer, a new entity is added to the top-most layer and returned, so it can be edited.
     * 
     * 
     * @param scopeType
     * @param scope
     * @param name
     * @return the editable entity, or null if the entity is not found in any layer
     */
    public static DDEntity findEditableEntity(String scopeType, String scope, String name)
            throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (scopeType == null || scope == null || name == null) {
            return null;
        }
        dd.checkLoaded();
        
        // Get the top layer
        int numLayers = dd.currentWebapp.numProjectLayers();
        // The last layer index is the top layer. Edits go only into this layer, so lower layers
        // keep their own definitions.
        TProject topLayer = dd.currentWebapp.getProjectLayer(numLayers-1);
        
        
        // Look for the entity in the top layer
        DDEntity entity = topLayer.getEntity(scopeType, scope, name);
        if (entity != null) {
        	return entity;		// It was in the top layer - we can edit it
        }
        
        
        // Look in lower layers
        for (int i = numLayers - 2; i >= 0; --i) {	// Note the record in the top layer wasn't found by topLayer.getEntity() above
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            entity = layer.getEntity(scopeType, scope, name);
            if (entity != null) {
            	
                // The entity is in a lower layer - add it to the top layer
            	DDEntity newEntity = topLayer.addEntity(scopeType, scope, name);
            	return newEntity;
            }
        }
        return null;		// Not found
    }
    
    

    /**
     * Find an entity, without first checking that the Data Dictionary has been loaded.
     * 
     * 
     * @param scopeType
     *            The type of entity.
     * @param scope
     *            The name of the module in which the entity is defined.
     * @param name
     *            The name of the entity.
     */
    public static DDEntity findEntityButDontCheckLoaded(String scopeType, String scope, String name)
            throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (scopeType == null || scope == null || name == null) {
            return null;
        }
        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDEntity entity = layer.getEntity(scopeType, scope, name);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a menu. The menu is specified by one name.
     * 
     * 
     * @param name
     *            The name of the menu that we want to get.
     * @return null if no menu exists with the specified name.
     */
    public static DDMenu findMenu(String name) throws EvnoriaException
    {
        if (name == null)
            return null;

        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDMenu menu = layer.getMenu(name);
            if (menu != null) {
                menu.checkLoaded();
                return menu;
            }
        }
        return null;
    }

    public static DDSectionType findSectionType(String name) throws EvnoriaException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            return null;
        }
        dd.checkLoaded();
        DDSectionType sectionType = dd.sectionTypeHashtable.get(name);
        if (sectionType != null) {
            return sectionType;
        }
        return null;
    }

    /**
     * Gets the definition of a ui module contained in the Data Dictionary.
     * The ui modules is specified by one name, the name of its class.
     * 
     * 
     * @param className
     *            The name of the class of the UI module that we want to get.
     * @return
     * null if no ui modules exists with the specified name.
     * A ui module found in the Data Dictionary.
     */
    public static DDUiModule findUiModule(String className) throws EvnoriaException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (className == null)
            return null;

        dd.checkLoaded();
        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDUiModule uiModule = layer.getUiModule(className);
            if (uiModule != null) {
                uiModule.checkLoaded();
                return uiModule;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a menu option. The menu option is specified by one name.
     * 
     * 
     * @param name
     *            The name of the menu option that we want to get.
     * @return null if no menu option exists with the specified name.
     */
    public static DDMenuOption findMenuOption(String name) throws EvnoriaException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null)
            return null;

        dd.checkLoaded();
        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDMenuOption menuOption = layer.getMenuOption(name);
            if (menuOption != null) {
                menuOption.checkLoaded();
                return menuOption;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a JSP header contained in the Data Dictionary. The header is specified by one name.
     * 
     * 
     * @param name
     *            The name of the JSP header that we want to get.
     * @return null if no JSP header exists with the specified name.
     */
    public static DDJspHeader findJspHeader(String name) throws EvnoriaException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            return null;
        }
        dd.checkLoaded();

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDJspHeader jspHeader = layer.getJspHeader(name);
            if (jspHeader != null) {
                jspHeader.checkLoaded();
                return jspHeader;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a field type contained in the Data Dictionary. The field type is specified by one name.
     * 
     * 
     * @param name
     *            The name of the field type that we want to get.
     * @return null if no field type exists with the specified name.
     */
    public static DDFieldType findFieldType(String name) throws EvnoriaException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            return null;
        }
        dd.checkLoaded();

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDFieldType fieldType = layer.getFieldType(name);
            if (fieldType != null) {
                fieldType.checkLoaded();
                return fieldType;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a ui module contained in the Data Dictionary. The
     * ui modules is specified by one name, the name of its class.
     * 
     * 
     * @param className
     *            The name of the class of the UI module that we want to get.
     * @return null if no ui modules exists with the specified name.
     */
    protected static DDUiModule findUiModuleButDontCheckLoaded(String className)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (className == null)
            return null;

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDUiModule uim = layer.getUiModule(className);
            if (uim != null) {
                return uim;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a menu option contained in the Data Dictionary. The menu option is specified by one name.
     * 
     * 
     * @param name
     *            The name of the menu option that we want to get.
     * @return null if no menu option exists with the specified name.
     */
    protected static DDMenuOption findMenuOptionButDontCheckLoaded(String name)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null)
            return null;

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDMenuOption menuOption = layer.getMenuOption(name);
            if (menuOption != null) {
                return menuOption;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a JSP header contained in the Data Dictionary. The header is specified by one name.
     * 
     * 
     * @param name
     *            The name of the header that we want to get.
     * @return null if no header exists with the specified name.
     */
    protected static DDJspHeader findJspHeaderButDontCheckLoaded(String name)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null)
            return null;

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDJspHeader jspHeader = layer.getJspHeader(name);
            if (jspHeader != null) {
                return jspHeader;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a field type contained in the Data Dictionary. The field type is specified by one name.
     * 
     * 
     * @param name
     *            The name of the field type that we want to get.
     * @return null if no field type exists with the specified name.
     */
    protected static DDFieldType findFieldTypeButDontCheckLoaded(String name)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null)
            return null;

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDFieldType fieldType = layer.getFieldType(name);
            if (fieldType != null)
                return fieldType;
        }
        return null;
    }

    /**
     * Gets the definition of a popup contained in the Data Dictionary. The popup is specified by one name.
     * 
     * 
     * @param name
     *            The name of the popup that we want to get.
     * @return null if no popup exists with the specified name.
     */
    public static DDPopup findPopup(String name) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        if (name == null) {
            return null;
        }
        dd.checkLoaded();

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDPopup popup = layer.getPopup(name);
            if (popup != null) {
                popup.checkLoaded();
                return popup;
            }
        }
        return null;
    }

    /**
     * Gets the definition of a validator contained in the Data Dictionary. The validator is specified by one name.
     * 
     * 
     * @param name
     *            The name of the validator that we want to get.
     * @return null if no validator exists with the specified name.
     */
    public static DDValidator findValidator(String name) throws RepositoryException
    {
        if (name == null) {
            return null;
        }
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDValidator validator = layer.getValidator(name);
            if (validator != null) {
                validator.checkLoaded();
                return validator;
            }
        }
        return null;
    }

    /**
     * Mark the data dictionary as not loaded, so it will be reloaded when next used.
     * 
     * 
     */
    public static void flushCache() throws XpcException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        // Only the flag is reset. The next checkLoaded reloads every layer and rebuilds the
        // section types and the sorted entity list.
        dd.loadedMode = LOADED_MODE_NOT_LOADED;
    }

    /**
     * Gets the string value in the appropriate alternative language for the input string.
     * 
     * 
     * @param language
     * @param original
     * @param sourceFile
     * 
     * @return the string value in the appropriate alternative language for the input string.
     */
    public static String getAltLangString(String language, String original, String sourceFile) throws EvnoriaException
    {
        // For a null, empty or English language the original text is returned without loading the
        // dictionary.
        if (language == null || language.equals("") || language.toUpperCase().equals("EN")) {
            return original;
        }

        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();

        int numLayers = dd.currentWebapp.numProjectLayers();
        for (int i = numLayers - 1; i >= 0; --i) {
            TProject layer = dd.currentWebapp.getProjectLayer(i);
            DDString string = layer.getString(original);
            if (string != null) {
                String alternate = string.getAlternate(language);
                if (alternate != null) {
                    // An empty translation counts as "no translation", so the original is used.
                    // Only a non-empty alternate replaces it.
                    if (alternate.equals(""))
                        return original;
                    return alternate;
                }
            }
        }
        // When no layer has a translation, the string is recorded in the top layer's files so it
        // can be translated later. This happens on every miss, for any language.
        dd.currentWebapp.getTopLayer().addNewStringToXmlFiles(original, sourceFile);
        return original;
    }

    /**
     * Store all of the string data currently in the Data Dictionary to disk.
     * 
     * 
     */
    public static synchronized void saveAllStringsToFile() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();

        for (TProject layer : dd.currentWebapp.getProjectLayers()) {
            layer.saveAllStringsToFile();
        }
    }

    /**
     * Get an enumerator for entities contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator for entity names, sorted in alphabetic order
     */
    public static Enumeration<DDEntity> getEntitiesInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();

        // The sorted list is cached and is rebuilt only after a load or an entity addition has
        // cleared it.
        if (dd.sortedEntityList == null) {
            // The sorted list needs to be recalculated
            TWebapp webapp = dd.currentWebapp;

            // Build a list of unique entities (in prep for sorting)
            Hashtable<String, DDEntity> uniqueList = new Hashtable<String, DDEntity>();
            for (TProject layer : webapp.getProjectLayers()) {
                for (DDEntity entity : layer.getEntities()) {
                    entity.checkPass1Complete();
                    // The table is keyed by entity id, so an entity that appears in several layers
                    // is kept once. Layers are visited in list order, so a later layer's entity
                    // replaces an earlier one with the same id.
                    uniqueList.put(entity.getId(), entity);
                }
            }

            // Put the unique entities in a new list
            Vector<DDEntity> newList = new Vector<DDEntity>();
            for (DDEntity entity : uniqueList.values()) {
                newList.addElement(entity);
            }
            // Sort it
            Collections.sort(newList);
            dd.sortedEntityList = newList;
        }
        // Each call returns a new enumeration over the shared cached list.
        return dd.sortedEntityList.elements();
    }

    /**
     * Get an enumerator for section types contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator for section types, sorted in alphabetic order
     */
    public static Enumeration<DDSectionType> getSectionTypesInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDSectionType> newList = new Vector<DDSectionType>();
        // Unlike the entity list, the other listings are rebuilt and sorted on every call. Items
        // from different layers with the same name all appear.
        for (DDSectionType st : dd.sectionTypeHashtable.values()) {
            newList.addElement(st);
        }
        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Get an enumerator for ui modules contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator, sorted in alphabetic order
     */
    public static Enumeration<DDUiModule> getUiModulesInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDUiModule> newList = new Vector<DDUiModule>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (DDUiModule uim : layer.getUiModules()) {
                uim.checkLoaded();
                newList.addElement(uim);
            }
        }
        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Get an enumerator for menu options contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator, sorted in alphabetic order
     */
    public static Enumeration<DDMenuOption> getMenuOptionsInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDMenuOption> newList = new Vector<DDMenuOption>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (DDMenuOption mo : layer.getMenuOptions()) {
                mo.checkLoaded();
                newList.addElement(mo);
            }
        }
        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Get the JSP headers contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return The JSP headers, sorted in alphabetic order
     */
    public static Iterable<DDJspHeader> getJspHeadersInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDJspHeader> newList = new Vector<DDJspHeader>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (DDJspHeader jspHeader : layer.getJspHeaders()) {
                jspHeader.checkLoaded();
                newList.addElement(jspHeader);
            }
        }
        // Sort it
        Collections.sort(newList);
        return newList;
    }

    /**
     * Get the field types contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return The field types, sorted in alphabetic order
     */
    public static Iterable<DDFieldType> getFieldTypesInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDFieldType> newList = new Vector<DDFieldType>();
        for (TProject layer : dd.currentWebapp.getProjectLayers()) {
            for (DDFieldType fieldType : layer.getFieldTypes()) {
                fieldType.checkLoaded();
                newList.addElement(fieldType);
            }
        }
        Collections.sort(newList);
        return newList;
    }

    /**
     * Get an enumerator for menus contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator, sorted in alphabetic order
     */
    public static Enumeration<DDMenu> getMenusInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDMenu> newList = new Vector<DDMenu>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (DDMenu menu : layer.getMenus()) {
                menu.checkLoaded();
                newList.addElement(menu);
            }
        }
        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Get an enumerator for strings contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator, sorted in alphabetic order
     */
    public static Enumeration<DDString> getStringsInAlphabeticOrder() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDString> newList = new Vector<DDString>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (DDString string : layer.getStrings()) {
                newList.addElement(string);
            }
        }
        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Get an enumerator for languages used in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator, sorted in alphabetic order
     */
    public static Enumeration<String> getLanguages() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<String> newList = new Vector<String>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (String language : layer.getLanguages()) {
                newList.addElement(language);
            }
        }
        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Get an enumerator for popups contained in the Data Dictionary, sorted in alphabetic order
     * 
     * 
     * @return An enumerator, sorted in alphabetic order
     */
    public static Enumeration<DDPopup> getPopups() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        Vector<DDPopup> newList = new Vector<DDPopup>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (DDPopup popup : layer.getPopups()) {
                newList.addElement(popup);
            }
        }
        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Gets a string from a result set in the correct format for the current character encoding scheme.
     * The encoding scheme is set up in the AltLang class.
     * 
     * 
     * @param rs
     *            The result set.
     * @param col
     *            The column within the result set.
     * 
     * @return The string
     */
    public String getResultSetString(ResultSet rs, int col) throws SQLException, EvnoriaException
    {
        try {
            byte[] arr = rs.getBytes(col);
            // A SQL NULL column becomes an empty string. Otherwise the bytes are decoded with the
            // AltLang encoding rather than the driver's default.
            String val = (arr == null ? "" : new String(arr, AltLang.encoding()));
            return val;
        } catch (UnsupportedEncodingException e) {
            throw new EvnoriaException("Error setting character encoding for data dictionary field: " + e);
        }
    }

    // monotonically increasing version number for use in saving data dictionary files
    private static long versionNumber = 0;

    protected static long nextVersionNumber()
    {
        // The counter is seeded from the clock on first use, so numbers from a new run start above
        // those of earlier runs. After that it only goes up by one. For example, if the first call
        // happens at 1000 ms, calls return 1000, 1001, 1002.
        if (versionNumber == 0) {
            versionNumber = System.currentTimeMillis();
        }
        return versionNumber++;
    }


    // -----------------------------------------------------------------------
    // Methods required by DDSavableAsFile
    // -----------------------------------------------------------------------

    /**
     * Filename of the config file associated with Data Dictionary data.
     * 
     * 
     */
    @Override
    protected String getConfigFilename()
    {
        return "norbelio.xml";
    }

    /**
     * Directory containing the config file associated with Data Dictionary data.
     * 
     * 
     */
    @Override
    protected String getConfigDirectory()
    {
    	return "conf";
    }
    /**
     * File group containing the config file associated with Data Dictionary data.
     * 
     * 
     */
    @Override
    protected String getConfigGroup()
    {
    	return CONFIG_FILEGROUP;
    }

    /**
     * The data dictionary itself does not belong to a project layer.
     * 
     * 
     */
    @Override
    protected TProject getLayer()
    {
        return null;
    }

    public static boolean useV8WidgetDirectories()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        return dd.property_useV8WidgetDirectories;
    }

	@Override
	protected boolean writeProperties(PrintWriter pw) throws RepositoryException
    {
        boolean isOutput = false;
        // The |= operators keep each write call running and record whether any of them produced
        // output.
        isOutput |= writeXmlHeader(pw);
        isOutput |= writeXml(pw, 0, "<config>");

        isOutput |= writeXml(pw, 1, "<!-- This file is read and written by the DataDictionary class -->");
        isOutput |= writeXmlElement(pw, 1, "mode", property_mode.getCode());
        isOutput |= writeXmlElement(pw, 1, "developmentMode", property_developmentMode);
        isOutput |= writeXmlElement(pw, 1, "fsaLookAndFeel", property_fsaLookAndFeel);
        isOutput |= writeXmlElement(pw, 1, "useV8WidgetDirectories", (property_useV8WidgetDirectories ? "Y" : "N"));
        // Flags are written as Y or N. loadProperties reads any value starting with Y, in either
        // case, as true.
        isOutput |= writeXmlElement(pw, 1, "useFastXml", (property_useFastXml ? "Y" : "N"));
        isOutput |= writeXmlElement(pw, 1, "urlDebugMessages", (property_urlDebugMessages ? "Y" : "N"));
        isOutput |= writeXmlElement(pw, 1, "uiMappingDebugMessages", (property_uiMappingDebugMessages ? "Y" : "N"));
        isOutput |= writeXmlElement(pw, 1, "unitTestSnippets", (property_unitTestSnippets ? "Y" : "N"));
        isOutput |= writeXmlElement(pw, 1, "footprintDebugMessages", (property_footprintDebugMessages ? "Y" : "N"));
        isOutput |= writeXml(pw, 1, "");
        isOutput |= writeXmlElement(pw, 1, "coreConfigDir", property_coreConfigDir);
        isOutput |= writeXmlElement(pw, 1, "customConfigDir", property_customConfigDir);
        isOutput |= writeXmlElement(pw, 1, "pluginConfigDir", property_pluginConfigDir);
        isOutput |= writeXmlElement(pw, 1, "siteSpecificConfigDir", property_siteSpecificConfigDir);
        isOutput |= writeXmlElement(pw, 1, "develDir", property_develDir);
        isOutput |= writeXmlElement(pw, 1, "binDir", property_binDir);
		isOutput |= writeXmlElement(pw, 1, "webappsDir", property_webappsDir);
        isOutput |= writeXmlElement(pw, 1, "webappPrefix", property_webapp);
        // The current webapp is saved by name. On load it must match one of the saved webapp
        // entries, or loading fails.
        isOutput |= writeXmlElement(pw, 1, "currentWebapp", currentWebapp.getName());
        isOutput |= writeXmlElement(pw, 1, "tomcatPort1", property_tomcatPort1);
        isOutput |= writeXmlElement(pw, 1, "tomcatPort2", property_tomcatPort2);
        isOutput |= writeXmlElement(pw, 1, "tomcatPort3", property_tomcatPort3);
        isOutput |= writeXmlElement(pw, 1, "webdesignProjectsDir", property_webdesignProjectsDir);
        isOutput |= writeXmlElement(pw, 1, "extensionProjectsDir", property_extensionProjectsDir);

        for (TProject layer : layerHashtable.values()) {
            layer.writeXml(pw);
        }

        for (Enumeration<?> enumx = webappHashtable.elements(); enumx.hasMoreElements();) {
            TWebapp webapp = (TWebapp) enumx.nextElement();
            webapp.writeXml(pw);
        }

        for (Enumeration<?> enumx = userHashtable.elements(); enumx.hasMoreElements();) {
            DDFsaUser user = (DDFsaUser) enumx.nextElement();
            user.writeXml(pw);
        }

        isOutput |= writeXml(pw, 0, "</config>");
        // Every save of the config also rewrites setenv.sh and setenv.bat in the bin directory, so
        // they match the current webapp.
        updateSetenv(this, getCurrentWebapp());
        return isOutput;
    }

    
    private static FileMap fileMap = null;
	private static Object filemapSyncObject = new Object();

    /**
     * Get a reference to the filemap object.
     * 
     * 
     */
	public static FileMap getFilemap()
	{
		// This is double-checked lazy creation. The second null test inside the lock stops two
		// threads from both building the FileMap.
		if(fileMap == null){
			synchronized(filemapSyncObject){
				if(fileMap == null){
					// Create the filemap for all future access.
					try {
						String norbelioHome = System.getProperty(NORBELIO_HOME_PROPERTY);
						// A missing NORBELIO_HOME ends the process, so the path below is never
						// built from null.
						if(norbelioHome == null){
							// Property NORBELIO_HOME is required
							FilemapException exception = new FilemapException("Missing system property: "+NORBELIO_HOME_PROPERTY);
							fatalErrorShutdown(exception);
						}
						// The filemap file is always read from conf/filemap.xml under
						// NORBELIO_HOME.
						String filemapPath = norbelioHome + "/conf/filemap.xml";
			            fileMap = new FileMap(filemapPath);							
					} catch (FilemapException e) {
						fatalErrorShutdown(e);
					}
				}
			}
		}

		return fileMap;
	}
	
	
	/**
	 * This is a wrapper around FileMap.getFileGroup().
	 * 
	 * 
	 * @param groupName
	 * @return the file group
	 * @throws IOException
	 */
    public static IFileGroupAdaptor getFileGroup(String groupName) throws IOException
	{
    	FileMap map = getFilemap();
    	IFileGroupAdaptor group = map.getFileGroup(groupName);
        return group;
	}


	// -----------------------------------------------------------------------
    // Methods to load properties from norbelio.xml
    // -----------------------------------------------------------------------

	@Override
    protected void loadProperties(XData def) throws RepositoryException
    {
    	String configFile = "norbelio.xml";
        try {
        	// <mode>
            String mode = def.getText("/*/mode");
            // An unknown or missing mode falls back to WEBSITE.
            property_mode = NorbeLioMode.findMode(mode);
            if (property_mode == null) {
            	property_mode = NorbeLioMode.WEBSITE;	// Assumed if not specified        	
            }

            property_developmentMode = def.getText("/*/developmentMode");

            String val = def.getText("/*/useFastXml");
            // Only a value starting with Y or y turns a flag on. A missing element or any other
            // value leaves it off.
            property_useFastXml = (val != null && val.toUpperCase().startsWith("Y"));

            val = def.getText("/*/urlDebugMessages");
            property_urlDebugMessages = (val != null && val.toUpperCase().startsWith("Y"));

            val = def.getText("/*/uiMappingDebugMessages");
            property_uiMappingDebugMessages = (val != null && val.toUpperCase().startsWith("Y"));

            val = def.getText("/*/unitTestSnippets");
            property_unitTestSnippets = (val != null && val.toUpperCase().startsWith("Y"));

            val = def.getText("/*/footprintDebugMessages");
            property_footprintDebugMessages = (val != null && val.toUpperCase().startsWith("Y"));

            property_fsaLookAndFeel = def.getText("/*/fsaLookAndFeel");
            String v8DirectoriesStr = def.getText("/*/useV8WidgetDirectories");
            property_useV8WidgetDirectories = (v8DirectoriesStr != null && v8DirectoriesStr.toUpperCase().startsWith("Y"));

            property_coreConfigDir = def.getText("/*/coreConfigDir");
            // Each required directory must exist. On failure the field is cleared, the problem is
            // logged and loading stops. Through checkPropertiesAreLoaded, that failure ends the
            // process.
            if (!new File(property_coreConfigDir).isDirectory()) {
                String msg =
                        "Invalid directory specified by coreConfigDir in "+configFile+": " + property_coreConfigDir;
                property_coreConfigDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }

            property_siteSpecificConfigDir = def.getText("/*/siteSpecificConfigDir");
            if (!new File(property_siteSpecificConfigDir).isDirectory()) {
                String msg =
                        "Invalid directory specified by siteSpecificConfigDir in "+configFile+": "
                                + property_siteSpecificConfigDir;
                property_siteSpecificConfigDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }

            property_pluginConfigDir = def.getText("/*/pluginConfigDir");
            if (!new File(property_pluginConfigDir).isDirectory()) {
                String msg =
                        "Invalid directory specified by pluginConfigDir in "+configFile+": "
                                + property_pluginConfigDir;
                property_pluginConfigDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }

            property_customConfigDir = def.getText("/*/customConfigDir");
            if (!new File(property_customConfigDir).isDirectory()) {
                String msg = "Invalid directory specified by customConfigDir in "+configFile+": " + property_customConfigDir;
                property_customConfigDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }

            property_webappsDir = def.getText("/*/webappsDir");
            if (!new File(property_webappsDir).isDirectory()) {
                String msg = "Invalid directory specified by webappsDir in "+configFile+": " + property_webappsDir;
                property_webappsDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }

            property_webapp = def.getText("/*/webappPrefix");

            property_develDir = def.getText("/*/develDir");

            // develDir is checked only in core or custom development mode, and even then it may be
            // left out. In other modes any value is accepted without checking.
            if (!property_developmentMode.equals(DEVELOPMENT_MODE_CORE)
                    && !property_developmentMode.equals(DEVELOPMENT_MODE_CUSTOM)) {
                // No further checks to make
            } else if (property_develDir == null || new File(property_develDir).isDirectory()) {
                // The develDir is either not specified or exists
            } else {
                String msg =
                        "Invalid directory specified by develDir in "+configFile+": " + property_develDir;
                property_develDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }

            property_binDir = def.getText("/*/binDir");
            if (!new File(property_binDir).isDirectory()) {
                String msg = "Invalid directory specified by binDir in "+configFile+": " + property_binDir;
                property_binDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }
            
            // The name is checked only after all webapps have been read, further down.
            String currentWebappName = def.getText("/*/currentWebapp");

            property_tomcatPort1 = def.getText("/*/tomcatPort1");
            property_tomcatPort2 = def.getText("/*/tomcatPort2");
            property_tomcatPort3 = def.getText("/*/tomcatPort3");

            property_webdesignProjectsDir = def.getText("/*/webdesignProjectsDir");
            if (!new File(property_webdesignProjectsDir).isDirectory()) {
                String msg = "Invalid directory specified by webdesignProjectsDir in "+configFile+": " + property_webdesignProjectsDir;
                property_webdesignProjectsDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }

            property_extensionProjectsDir = def.getText("/*/extensionProjectsDir");
            if (!new File(property_extensionProjectsDir).isDirectory()) {
                String msg = "Invalid directory specified by extensionProjectsDir in "+configFile+": " + property_extensionProjectsDir;
                property_extensionProjectsDir = null;
                logger.error(msg);
                throw new RepositoryException(msg);
            }
            

            // Initialise the project layers
            XNodes list = def.getNodes("/*/project");
            // Project layers, webapps and users are keyed by name, so a later entry with the same
            // name replaces an earlier one.
            while (list.next()) {
                TProject layer = new TProject(this, list);
                layerHashtable.put(layer.getName(), layer);
            }

            // Initialise the webapps
            XNodes webapps = def.getNodes("/*/webapp");
            while (webapps.next()) {
                TWebapp webapp = new TWebapp(this, webapps);
                webappHashtable.put(webapp.getName(), webapp);
            }

            // Initialise the users
            XNodes users = def.getNodes("/*/user");
            while (users.next()) {
                DDFsaUser user = new DDFsaUser(this, users);
                userHashtable.put(user.getName(), user);
            }

            // Get the webapp name from the config file
            TWebapp webapp = webappHashtable.get(currentWebappName);
            // A config whose currentWebapp names no defined webapp is rejected, so currentWebapp
            // is never null after a successful load.
            if (webapp == null) {
                String msg = "Invalid value for <currentWebapp> in "+configFile;
                logger.error(msg);
                throw new RepositoryException(msg);
            }
            currentWebapp = webapp;
        } catch (XDataException e) {
            throw new RepositoryException(e.toString());
        }
    }

    /**
     * Convert a database name (eg member_nbr) to an entity name (eg memberNbr).
     * An underscore is dropped, and a following lower case letter is converted to upper case.
     * 
     * @param databaseName
     * @return the entity name
     */
    public static String convertToEntityName(String databaseName)
    {
        // The output can only be as long as the input or shorter, so an array of the input length
        // is always enough; pos counts how many characters have been kept.
        char[] arr = new char[databaseName.length()];
        int pos = 0;
        for (int i = 0; i < databaseName.length(); ++i) {
            char c = databaseName.charAt(i);
            // An underscore in the first position is kept as it is, because of the i > 0 test. For
            // example, "_id" stays "_id".
            if (i > 0 && c == '_') {
                // Skip the underscore, and make the next character upper case.
                c = databaseName.charAt(++i); // Increment i and get the next char
                // Only a lower case letter after an underscore is kept, as upper case. Anything
                // else is dropped along with the underscore, so "a_1" becomes "a" and "a_B"
                // becomes "a".
                if (c >= 'a' && c <= 'z') {
                    arr[pos++] = Character.toUpperCase(c);
                }
            } else {
                arr[pos++] = c;
            }
        }
        // Only the first pos characters are filled, so the string is cut to that length.
        return new String(arr, 0, pos);
    }

    public static DDEntity findEntityWithDBName(String scopeType, String scope, String databaseName)
            throws RepositoryException
    {
        String name = convertToEntityName(databaseName);
        return findEntity(scopeType, scope, name);
    }

    @Override
    protected boolean useUnicode()
    {
        // The data dictionary's own config file is saved without Unicode, whatever USE_UNICODE
        // says.
        return false;
    }

    /**
     * Retrieves the names of all permission modes defined in the project layers.
     * 
     * 
     * @return an enumerator (of String objects) of the permission mode names, sorted.
     */
    public static Enumeration<String> getPermissionModes() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();

        Vector<String> newList = new Vector<String>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (String mode : layer.getPermissionModes()) {
                newList.addElement(mode);
            }
        }

        // Sort it
        Collections.sort(newList);
        return newList.elements();
    }

    public static String getPermissionModeDescription(String mode) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            DDPermission perm = layer.getPermission(mode);
            if (perm != null) {
                return perm.getDescription();
            }
        }
        return "";
    }

    /**
     * Retrieves the plugin for the permission unit type identified by its name.
     * 
     * 
     * @param permissionMode -
     *            the name of the permission unit type.
     * @return the associated plugin object.
     * 
     */
    public static DDPermissionPlugin getPermissionPlugin(String permissionMode) throws RepositoryException
    {
        // An empty or null permission mode always uses the "always" plugin, without loading the
        // dictionary.
        if (permissionMode == null || permissionMode.equals("")) {
            return new PermissionPlugin_always();
        }
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        TWebapp webapp = dd.currentWebapp;
        // Unlike the find methods, permissions and privileges are searched from the first (lowest)
        // layer upward, so the lowest layer that defines a name wins.
        for (TProject layer : webapp.getProjectLayers()) {
            DDPermission perm = layer.getPermission(permissionMode);
            if (perm != null) {
                return perm.getPlugin();
            }
        }
        return null;
    }


    /**
     * Function to perform a permission check using a pluggable permission checker.
     * 
     * 
     * @param sec
     *            The XpcSecurity object that is to be tested.
     * @param permissionMode
     *            The plugin type to be used
     * @param privilegeName
     *            The privilege to be checked
     * @param requestedOperation
     *            The name of the requested functionality
     * @return The operation permitted, as determined by the plugin ("Y" meaning granted).
     * @throws RepositoryException
     */
    public static String permittedOperation(XpcSecurity sec, String permissionMode, String privilegeName,
            String requestedOperation) throws RepositoryException
    {
        DDPermissionPlugin privilegePlugin = getPermissionPlugin(permissionMode);
        return privilegePlugin.permittedOperation(sec, privilegeName, requestedOperation);
    }


    /**
     * Convenience method, tests for a boolean permission using the boolean permission mode.
     * 
     * 
     */
    public static boolean permissionGranted(XpcSecurity sec, String privilegeName) throws RepositoryException
    {
        DDPermissionPlugin privilegePlugin = getPermissionPlugin(DDPermissionPlugin.PERMISSION_MODE_BOOLEAN);
        String result = privilegePlugin.permittedOperation(sec, privilegeName, null);
        // Only a result starting with Y or y counts as granted.
        return result.toUpperCase().startsWith("Y");
    }


    /**
     * Return the names of privileges defined in the data dictionary, as an enumerator
     * of string objects.
     * 
     * 
     * @return enumerator of strings
     */
    public static Enumeration<String> getPrivilegeNames() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();

        Vector<String> newList = new Vector<String>();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            for (String name : layer.getPrivilegeNames()) {
                newList.addElement(name);
            }
        }

        Collections.sort(newList);
        return newList.elements();
    }

    /**
     * Return the user description for a named privilege.
     * 
     * 
     * @param privilege
     *            - the name of the privilege to describe
     * @return a string describing the privilege
     * 
     */
    public static String getPrivilegeDescription(String privilege) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            DDPrivilege priv = layer.getPrivelege(privilege);
            if (priv != null) {
                return priv.getDescription();
            }
        }
        return "";
    }

    /**
     * Return the long description for a named privilege.
     * 
     * 
     * @param privilege
     *            - the name of the privilege to describe
     * @return a string describing the privilege
     * 
     */
    public static String getPrivilegeLongDescription(String privilege) throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkLoaded();
        TWebapp webapp = dd.currentWebapp;
        for (TProject layer : webapp.getProjectLayers()) {
            DDPrivilege priv = layer.getPrivelege(privilege);
            if (priv != null) {
                return priv.getLongDescription();
            }
        }
        return "";
    }


    /**
     * Get the configuration directory for the 1st layer.
     * 
     * 
     */
    public static String getCoreConfigDir() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        // The first layer's directory is built under develDir whenever the webapp has at least
        // one layer. A webapp with no layers ends in the exception below.
        if (dd.currentWebapp.numProjectLayers() > 0) {
            // We are doing development with project layers
            TProject layer = dd.currentWebapp.projectLayers.firstElement();
            String path = layer.getPath();
            String dir = getDevelDir() + File.separatorChar + path;
            return dir;
        }

        throw new RepositoryException(
                "Internal error: webapp contains no project layers: " + dd.currentWebapp.getName());
    }

    /**
     * Get the site specific configuration directory.
     * 
     * 
     */
    public static String getSiteSpecificConfigDir() throws RepositoryException
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        return dd.property_siteSpecificConfigDir;
    }

    /**
     * Get the configuration directory for plugins.
     * 
     * 
     */
    public static String getPluginConfigDir()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        return dd.property_pluginConfigDir;
    }

    /**
     * Get the configuration directory for the top layer.
     * 
     * 
     */
    public static String getCustomConfigDir()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        // With several layers the top layer's directory under develDir is used. Otherwise the
        // configured customConfigDir is returned.
        if (dd.currentWebapp.numProjectLayers() > 1) {
            // We are doing custom development with sub-projects
            TProject layer = dd.currentWebapp.projectLayers.lastElement();
            String path = layer.getPath();
            String dir = getDevelDir() + File.separatorChar + path;
            return dir;
        }

        return dd.property_customConfigDir;
    }

    /**
     * Get the webapps directory.
     * 
     * 
     */
    public static String getWebappsDir()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        String dir = dd.property_webappsDir;
        // A trailing slash is added, so callers can append a name directly. For example,
        // "/opt/apps" becomes "/opt/apps/".
        if (!dir.endsWith("/")) {
            dir += '/';
        }
        return dir;
    }

    /**
     * Get the webapp prefix.
     * 
     * 
     */
    public static String getWebapp()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        String webapp = dd.property_webapp;
        return webapp;
    }


    /**
     * Get the webdesign projects directory.
     * 
     * 
     */
    public static String getWebdesignProjectsDir()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        String dir = dd.property_webdesignProjectsDir;
        if (!dir.endsWith("/")) {
            dir += '/';
        }
        return dir;
    }

    /**
     * Get the extension projects directory.
     * 
     * 
     */
    public static String getExtensionProjectsDir()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        

        String dir = dd.property_extensionProjectsDir;
        if (!dir.endsWith("/")) {
            dir += '/';
        }
        return dir;
    }

    /**
     * Get the parent directory of the development environment.
     * 
     * 
     */
    public static String getDevelDir()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        return dd.property_develDir;
    }

    /**
     * Get the bin directory.
     * 
     * 
     */
    public static String getBinDir()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        return dd.property_binDir;
    }


    /**
     * Get the current PARC Project.
     * 
     * 
     */
    @Deprecated
    public static String getCurrentParcProject()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        return dd.currentWebapp.getName();
    }

    /**
     * Set the current PARC Project.
     * 
     * 
     */
    @Deprecated
    public static TWebapp setCurrentParcProject(String webappName) throws XpcException, RepositoryException
    {

        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        // Choosing the webapp that is already current does nothing and returns null.
        if (webappName.equals(dd.currentWebapp.getName())) {
            return null;
        }
        TWebapp webapp = getWebapp(webappName);
        dd.currentWebapp = webapp;
        // The config is saved before the cache is flushed, so the new choice (and the setenv
        // files) are written before anything reloads.
        dd.saveToFile(); // Changing the current webapp requires changing the config file
        flushCache(); // Changing the database means we must remove all cached data files
        return webapp;
    }

    /**
     * Get the NorbeLio working mode.
     * 
     * 
     */
    public static NorbeLioMode getMode()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        return dd.property_mode;
    }

    /**
     * Get the current webapp.
     * 
     * 
     */
    public static TWebapp getCurrentWebapp()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();

        return dd.currentWebapp;
    }

    /**
     * A null name is looked up, and cached if needed, as the empty name.
     */
    private static TWebapp getWebapp(String name)
    {
        if (name == null) {
            name = "";
        }
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        
        TWebapp webapp = dd.webappHashtable.get(name);
        if (webapp == null) {
            // We need to create a sensible default webapp,
            // based on the the webapp name and the development mode.
            int defaultPort = 22221; // Core
            if (dd.property_developmentMode.equals(DEVELOPMENT_MODE_CORE)) {
                defaultPort = 22221;
            }
            if (dd.property_developmentMode.equals(DEVELOPMENT_MODE_CUSTOM)) {
                defaultPort = 22222;
            }
            if (dd.property_developmentMode.equals(DEVELOPMENT_MODE_DEMO)) {
                defaultPort = 22223;
            }
            if (dd.property_developmentMode.equals(DEVELOPMENT_MODE_PRODUCTION)) {
                defaultPort = 22224;
            }
            String def = "<config>\n"
                    + " <webapp>\n"
                    + "  <name>" + XData.xmlFmt(name) + "</name>\n"
                    + "  <jdbcDriver>" + XData.xmlFmt("com.mysql.jdbc.Driver") + "</jdbcDriver>\n"
                    + "  <dbUrl>" + XData.xmlFmt("jdbc:mysql://[[hostname]]:[[port]]/[[dbname]]?useUnicode=true&zeroDateTimeBehavior=convertToNull&jdbcCompliantTruncation=false") + "</dbUrl>\n"
                    + "  <username>root</username>\n"
                    + "  <password></password>\n"
                    + "  <hostname>localhost</hostname>\n"
                    + "  <port>" + defaultPort + "</port>\n"
                    + "  <dbname>" + XData.xmlFmt(name) + "</dbname>\n"
                    + "</webapp>\n"
                    + "</config>";
            try {
                // The webapp is built from generated XML so it goes through the same TWebapp
                // constructor as webapps read from the config file. Names are escaped with xmlFmt.
                XNodes nodes = new XData(def).getNodes("/*/webapp");
                nodes.next();
                webapp = new TWebapp(dd, nodes);
                dd.webappHashtable.put(name, webapp);
            } catch (EvnoriaException e) {
                // This won't happen
            }
        }
        return webapp;
    }

    public static Iterable<TWebapp> getWebapps()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        Vector<TWebapp> newList = new Vector<TWebapp>();
        Enumeration<TWebapp> enumx = dd.webappHashtable.elements();
        while(enumx.hasMoreElements()){
            TWebapp webapp = enumx.nextElement();
            newList.addElement(webapp);
        }
        // Sort it
        Collections.sort(newList);

        return newList;
    }

    @Deprecated
    public static Enumeration<String> getParcProjects()
    {
        Vector<String> names = new Vector<String>();
        for (TWebapp webapp : getWebapps()) {
            names.add(webapp.getName());
        }
        return names.elements();
    }

    private static void updateSetenv(NorbeLio dd, TWebapp webapp) throws RepositoryException
    {
        String[] files = {
                "setenv.sh",
                "setenv.bat"
        };
        for (int i = 0; i < files.length; ++i) {

            String filename = getBinDir() + File.separatorChar + files[i];
            // Only setenv files that already exist are updated. A missing one is skipped, not
            // created.
            if (!(new File(filename).exists()))
                continue;
            // Output goes to a temporary file, which is then installed over the original, so a
            // failed write leaves the original in place.
            String tmpFile = filename + ".tmp";
            logger.debug("Updating properties in " + filename);
            FileInputStream is = null;
            InputStreamReader reader = null;
            BufferedReader in = null;
            try {
                is = new FileInputStream(filename);
                reader = new InputStreamReader(is);
                in = new BufferedReader(reader);

                FileOutputStream os = new FileOutputStream(tmpFile);
                OutputStreamWriter out = new OutputStreamWriter(os);
                PrintWriter pw = new PrintWriter(out);
                while (true) {
                    String line = in.readLine();
                    if (line == null)
                        break;
                    // Lines are matched by prefix. The shell form is tried first and the "set "
                    // form for Windows batch after it, and every other line is copied unchanged.
                    if (line.startsWith("PARC_PROJECT=")) {
                        line = "PARC_PROJECT=" + getCurrentParcProject();
                    } else if (line.startsWith("TT_DB_NAME=")) {
                        line = "TT_DB_NAME=" + webapp.getDbname();
                    } else if (line.startsWith("TT_DB_USER=")) {
                        line = "TT_DB_USER=" + webapp.getUsername();
                    } else if (line.startsWith("TT_DB_PASSWORD=")) {
                        line = "TT_DB_PASSWORD=" + webapp.getPassword();
                    } else if (line.startsWith("MYSQL_TCP_PORT=")) {
                        line = "MYSQL_TCP_PORT=" + webapp.getPort();
                    } else

                    if (line.startsWith("set PARC_PROJECT=")) {
                        line = "set PARC_PROJECT=" + getCurrentParcProject();
                    } else if (line.startsWith("set TT_DB_NAME=")) {
                        line = "set TT_DB_NAME=" + webapp.getDbname();
                    } else if (line.startsWith("set TT_DB_USER=")) {
                        line = "set TT_DB_USER=" + webapp.getUsername();
                    } else if (line.startsWith("set TT_DB_PASSWORD=")) {
                        line = "set TT_DB_PASSWORD=" + webapp.getPassword();
                    } else if (line.startsWith("set MYSQL_TCP_PORT=")) {
                        line = "set MYSQL_TCP_PORT=" + webapp.getPort();
                    }
                    pw.println(line);
                }
                // PrintWriter hides write errors, so checkError is the only way a failed write
                // shows up here.
                if (pw.checkError()) {
                    throw new RepositoryException(
                            "Could not save to file " + tmpFile);
                }
                pw.close();
                out.close();
                os.close();

                installFile(tmpFile, filename);
            } catch (IOException e) {
                // Don't throw an exception. Just log it
                logger.error("Could not update environment file: " + filename);
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (reader != null)
                        reader.close();
                    if (is != null)
                        is.close();
                } catch (IOException e0) {
                }
            }
        }
    }


    public static DDFsaUser findUser(String name)
    {
        if (name == null) {
            return null;
        }
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        DDFsaUser user = dd.userHashtable.get(name);
        return user;
    }

    public static DDFsaUser addUser(String name)
    {
        if (name == null) {
            return null;
        }
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        DDFsaUser user = dd.userHashtable.get(name);
        // Adding an existing user returns the one already held, so a name is never stored twice.
        if (user == null) {
            user = new DDFsaUser(name);
            dd.userHashtable.put(name, user);
        }
        return user;
    }

    public static Enumeration<DDFsaUser> getUsers()
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        return dd.userHashtable.elements();
    }

    public static TProject getLayer(String layerName)
    {
        NorbeLio dd = DataDictionarySingleton.getDataDictionary();
        dd.checkPropertiesAreLoaded();
        return dd.layerHashtable.get(layerName);
    }

    public DDSectionType getSectionType(String name)
    {
        return sectionTypeHashtable.get(name);
    }

    public Iterable<DDSectionType> getSectionTypes()
    {
        return sectionTypeHashtable.values();
    }


    /**
     * Get the set of configuration parameters defined for the current webapp.
     * 
     * 
     * @return the parameter names, or null if there is no current webapp
     */
    public static Set<String> getConfigParameters()
    {
    	TWebapp webapp = getCurrentWebapp();
    	// getCurrentWebapp returns the field set during loading. After a successful load it is
    	// never null, so null shows up here only if properties were never loaded.
    	if (webapp == null) {
    		return null;
    	}
    	return webapp.getConfigParameters();
    }
    public static String getConfigParameter(String name)
    {
    	TWebapp webapp = getCurrentWebapp();
    	if (webapp == null) {
    		return null;
    	}
    	return webapp.getConfigParameter(name);
    }


}
