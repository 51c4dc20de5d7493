/*
 * Builds a navpoint XML file for a menu hierarchy from a fixed table of product groups and their
 * page widgets, plus any widget directories found in a library folder. The constructor fills the
 * group and widget tables. checkWidgetsInTable then scans the library, adds unlisted widgets to
 * the "other" group and reports widgets whose group is undefined. writeFile writes a root node,
 * then one group node per group in table order, each holding page nodes for its widgets that exist
 * on disk. Every group and page takes its newId from the shared nextId counter, so the order of
 * calls fixes the numbering. doIt is a separate path that writes one flat hierarchy straight from
 * the library directories, taking labels from each widget's _label file.
 */
package norbelio.crawlAndImport;

import com.evnoria.data.XData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The instance keeps the groups, widgets and nextId counter across calls, so it is set up for a
 * single run: a second write on the same object continues numbering from where the first stopped.
 */
@Deprecated
public class CreateNavpointsFromWidgets {

    
    // Library definitions (system property cai.libraryDir overrides).
    private final String libraryDir = System.getProperty("cai.libraryDir", "/norbelio/"
            + "norbelio_mactel_core_m1.0"
            + "/devel/aia/config/libraries");
    
    // Navpoint file to be created (system property cai.navpointDir overrides)
    private final String navpointDir = System.getProperty("cai.navpointDir", "/norbelio/"
        + "norbelio_mactel_core_m1.0"
        +"/devel/aia/config/navpoints");

    
    
    // Navpoint IDs
    private int nextId = 1;

    
    // Map between the groups in a library with titles to be given to them.
    private class Group {
        /**
         * name is the value that widgets refer to through their group field and becomes the group
         * node's id. label is the menu text. pageWidget is a slash-separated library key that is
         * turned into dotted form only when written.
         */
        private String name;
        private String label;
        private String pageWidget;
        
        public Group(String name, String label, String pageWidget) {
            this.name = name;
            this.label = label;
            this.pageWidget = pageWidget;
        }
        public String getName() {
            return name;
        }
        public String getLabel() {
            return label;
        }
        public String getPageWidget() {
            return pageWidget;
        }
    }
    
    
    // Map between all widgets in a library, with titles to be given to them.
    Vector<Widget> widgets = new Vector<Widget>();
    /**
     * The lookup is keyed by widget key, so when a key is defined twice (p_aa, Building) the
     * widgets vector keeps every entry but the lookup holds only the last one; that is enough for
     * the "already listed?" test in checkWidgetsInTable.
     */
    Hashtable<String,Widget> widgetLookup = new Hashtable<String,Widget>();
    /**
     * key is a library-relative path of the form "library/directory", and group names the Group
     * the widget is written under.
     */
    private class Widget {
        private String key;
        private String group;
        private String label;
        public Widget(String key, String group, String label) {
            this.key = key;
            this.group = group;
            this.label = label;
        }
        public String getKey() {
            return key;
        }
        public String getGroup() {
            return group;
        }
        public String getLabel() {
            return label;
        }
        /**
         * Resolves the key against libraryDir, e.g. "aia-product-pages/p_tsp" becomes libraryDir +
         * "/aia-product-pages/p_tsp"; writeGroup and writeWidget use this to decide whether the
         * widget is written.
         */
        public File getDir() {
            return new File(libraryDir + "/" + getKey());
        }
    }
    
    
    /*
     * The structure fo the menu.
     */
    private Vector<Group> groups = new Vector<Group>();

    
    
    /**
     * Constructor.
     */
    public CreateNavpointsFromWidgets() {
        /*
         * Define the sections within the table of contents.
         */
        defineGroup("savings",      "Savings",                      "aia-product-pages/4_1sav");
        // Groups are written in the order they are defined here, so this order also decides which
        // newIds each group and its pages receive.
        defineGroup("investment",   "Investment Linked",            "aia-product-pages/4_2ili");
        defineGroup("universal",    "Universal Life",               "aia-product-pages/4_2b_ul");
        defineGroup("medical",      "Medical",                      "aia-product-pages/4_3med");
        defineGroup("critical",     "Critical Illness",             "aia-product-pages/4_4cri");
        defineGroup("female",       "Female",                       "aia-product-pages/4_5female");
        defineGroup("child",        "Child Education",              "aia-product-pages/4_6child");
        defineGroup("senior",       "Senior",                       "aia-product-pages/4_7senior");
        defineGroup("term",         "Term",                         "aia-product-pages/4_8term");
        defineGroup("mortgage",     "Mortgage",                     "aia-product-pages/4_9mor");
        defineGroup("accident",     "Accident",                     "aia-product-pages/4_10acc");
        defineGroup("home",         "Home",                         "aia-product-pages/4_11hom");
        // "other" is the group that checkWidgetsInTable puts unlisted library widgets into, so it
        // must stay defined or those widgets are reported as belonging to a missing group and are
        // left out of the output.
        defineGroup("other",        "Other Products",               "aia-product-pages/4_1sav");

        
        /*
         * Define the widgets, and which group they belong to.
         */

        defineWidget("savings",     "aia-product-pages/p_5ygia",                    "AIA 5-Year Guaranteed Interest Account");
        // Within a group, pages are written in the order of these calls, keeping only entries
        // whose directory and conf.xml exist.
        defineWidget("savings",     "aia-product-pages/p_stsp",                     "Special Target Saver Plus");
        defineWidget("savings",     "aia-product-pages/p_tsp",                      "Target Saver Plus");
        defineWidget("savings",     "aia-product-pages/p_goldenyears",              "Golden Years Income Plan");
        defineWidget("savings",     "aia-product-pages/executive_life",             "Executive Life and Executive Critical Illness Rider");
        defineWidget("savings",     "aia-product-pages/p_qs",                   "Quick Saver Whole Life");
        defineWidget("savings",     "aia-product-pages/p_spwlap",       "Single Premium Whole Life AP - Par");
        defineWidget("savings",     "aia-product-pages/p_lesap",                        "Life Endowment Special AP");
        defineWidget("savings",     "aia-product-pages/p_tlesap",               "Triennial Life Endowment Special AP");
        defineWidget("savings",     "aia-product-pages/p_tspap",                            "Tri-Star Plus AP");
        defineWidget("savings",     "aia-product-pages/p_ex-ppap",                      "Excel Protection Plus AP");
        defineWidget("savings",     "aia-product-pages/p_ex-gpwlap",              "Excel Graded Premium Whole Life AP");
        defineWidget("savings",     "aia-product-pages/p_ex-20plap",                         "Excel 20 Pay Life AP");
        

        // The escaped quotes are part of the label text; labels go through XData.xmlFmt when
        // writeWidget writes them.
        defineWidget("investment",  "aia-product-pages/treasure_accumulator",       "\"Treasure Accumulator\"");
        defineWidget("investment",  "aia-product-pages/treasuremaster",             "\"Treasure Master\"");
        defineWidget("investment",  "aia-WealthFlexiProtector-pages/index",         "Wealth FlexiProtector");
        // This entry and the next share the key p_aa, so if the directory exists both are written
        // under investment as two page nodes with the same id but different labels and newIds.
        defineWidget("investment",  "aia-product-pages/p_aa",                                "AIA Asset Accumulator (Enhanced Death Benefit)");
        defineWidget("investment",  "aia-product-pages/p_aa",                                "AIA Asset Accumulator");
        defineWidget("investment",  "aia-product-pages/p_bt",                       "Better Tomorrow Investment Savings Plan");
        // This key is also the investment group's own pageWidget, so the page appears both as the
        // group's page and as a child entry.
        defineWidget("investment",  "aia-product-pages/4_2ili",                     "AIG Capital Builder by AIA"); 
        defineWidget("investment",  "aia-product-pages/p_awlp",                             "Asset Whole Life Plan");

        
        defineWidget("universal",   "aia-product-pages/tontine",                    "Tontine Saver");
        defineWidget("universal",   "aia-product-pages/4_2b_ul",                    "AIA Interest Safeguard Annuity Account");
        defineWidget("universal",   "aia-product-pages/p_pl",                               "AIA Premier Life Plan");
        
        
        defineWidget("medical",     "aia-product-pages/p_health100",                "Health 100");
        defineWidget("medical",     "aia-product-pages/p_hospitalIncome",           "Premium Refund-Hospital Income");
        defineWidget("medical",     "aia-product-pages/p_sgh",                              "Super Good Health Medical Plan"); 
        defineWidget("medical",     "aia-product-pages/p_sghr",                     "Super Good Health Hospital & Surgical Rider");
        defineWidget("medical",     "aia-product-pages/p_outpatient_basic",         "Outpatient Basic");
        defineWidget("medical",     "aia-product-pages/p_hb",                               "Hospitalization Benefit Rider");
        defineWidget("medical",     "aia-product-pages/p_medi650",                  "Flexi-MediGuard Hospital Income Plan");
        defineWidget("medical",     "aia-product-pages/p_medishield",               "MediShield Insurance Plan");

        
        // This key differs from savings' "executive_life", so each entry is written only if its
        // own directory exists.
        defineWidget("critical",    "aia-product-pages/executive",                  "Executive Life and Executive Critical Illness Rider");
        defineWidget("critical",    "aia-product-pages/p_hg39",                             "HealthGuard 39");
        defineWidget("critical",    "aia-product-pages/p_scip",                             "Superior Critical Illness Plan");
        defineWidget("critical",    "aia-product-pages/p_ropci",                    "Premium Refund - CI");
        defineWidget("critical",    "aia-product-pages/p_scir",                     "Superior Critical Illness Rider");
        defineWidget("critical",    "aia-product-pages/p_ecir",                     "Enhanced Critical Illness Rider");
        defineWidget("critical",    "aia-product-pages/p_cir",                      "Critical Illness Rider");

        
        defineWidget("female",      "aia-product-pages/p_ladychoice",               "Lady's Choice AP"); 
        defineWidget("female",      "aia-product-pages/p_pcr",                              "\"Pretty Choice\" Rider"); 
        
        
        defineWidget("child",       "aia-product-pages/p_tb",                               "Talent Builder");
        defineWidget("child",       "aia-product-pages/p_ex_kidap",         "Excel Kid's Choice AP");

        
        // A widget may sit in several groups (p_sghr is also under medical); each group writes its
        // own page node for it, and each node takes a fresh newId.
        defineWidget("senior",          "aia-product-pages/p_sghr",                 "Super Good Health Hospital & Surgical Rider");
        defineWidget("senior",          "aia-product-pages/p_scir",                 "Superior Critical Illness Rider");
        defineWidget("senior",          "aia-product-pages/p_hb",                       "Hospitalization Benefit Rider");
        defineWidget("senior",          "aia-product-pages/p_pcr",                      "Pretty Choice Rider");
        defineWidget("senior",          "aia-product-pages/p_pacselect",                "PAC Select");
        defineWidget("senior",          "aia-product-pages/p_qs",                   "Quick Saver Whole Life");

        defineWidget("term",        "aia-product-pages/treasure",                   "Treasure Term Life Plan - 20 Years");
        defineWidget("term",        "aia-product-pages/p_comfort",                  "Comfort Term Life Plan - 20 Years");
        defineWidget("term",            "aia-product-pages/p_5yt",                      "5-Year Term");
        defineWidget("term",            "aia-product-pages/p_yrt",                      "Yearly Renewable Term");
        
        // The key equals the mortgage group's pageWidget, as with the investment and universal
        // entries above.
        defineWidget("mortgage",   "aia-product-pages/4_9mor",                      "Mortgage Insurance");
        
        
        defineWidget("accident",    "aia-product-pages/105PremiumRefund-AMR",        "105 Premium Refund - AMR");
        defineWidget("accident",    "aia-product-pages/105PremiumRefund-ADIP",       "105 Premium Refund - ADIP");
        defineWidget("accident",    "aia-product-pages/105ADD",                      "105 Premium Refund - ADD");
        defineWidget("accident",    "aia-product-pages/p_rohahi",           "Premium Refund - Accidental HI");
        defineWidget("accident",    "aia-product-pages/protection_accumulator",      "Protection Accumulator Rider");
        defineWidget("accident",    "aia-product-pages/excelSchool",                         "Excel School Days");
        defineWidget("accident",    "aia-product-pages/family",                              "Family Protector"); 

        defineWidget("accident",    "aia-product-pages/p_ai",                                "Accident Indemnity Rider");
        defineWidget("accident",    "aia-product-pages/p_lifestyle",                         "Lifestyle Personal Accident Insurance"); 
        defineWidget("accident",    "aia-product-pages/p_pacselect",                         "PAC Select"); 
        defineWidget("accident",    "aia-product-pages/p_travelsmart",                       "TravelSmart");
        defineWidget("accident",    "aia-product-pages/p_assistchina",                       "AIG Assist China Protection Plan");
        defineWidget("accident",    "aia-product-pages/p_protection4life",        "Protection for Life Accident Insurance Plan");        
        defineWidget("accident",    "aia-product-pages/p_superchoice",                      "SuperChoice Accident Protection Plan");
        defineWidget("accident",    "aia-product-pages/p_happydays",                         "Happy Days");
        defineWidget("accident",    "aia-product-pages/p_careplus",                          "PA Care Plus Select");


        // These three entries share the key Building, so up to three page nodes with the id
        // "Building" are written under home, one per label.
        defineWidget("home",        "aia-product-pages/Building",              "Building & Household Contents"); 
        defineWidget("home",        "aia-product-pages/Building",              "Building Coverage"); 
        defineWidget("home",        "aia-product-pages/Building",              "Household Contents Coverage");
        defineWidget("home",        "aia-product-pages/DomesticWorker",        "AIA Domestic Worker Protector");
        defineWidget("home",        "aia-product-pages/Golfers",         "Golfers"); 
        

    }

    /**
     * Appends without checking names, so defining the same name twice would produce two group
     * nodes with the same id.
     */
    private void defineGroup(String name, String label, String widget) {
        groups.add(new Group(name, label, widget));
    }
    
    /**
     * The group name is not checked here; checkWidgetsInTable reports undefined group names later.
     * put replaces any earlier lookup entry with the same key, while add keeps both in the vector.
     */
    private void defineWidget(String group, String key, String label) {
        Widget widget = new Widget(key, group, label);
        widgets.add(widget);
        widgetLookup.put(key, widget);
    }

    /**
     * Add any widgets in the library that are missing from the table, and check
     * that every group referred to by a widget is defined.
     * 
     * @param library       The library containing the widgets.
     * @throws IOException
     */
    public void checkWidgetsInTable(String library) throws IOException {
        /*
         * Check the library exists.
         */
        String libraryPath = libraryDir + "/" + library + "/";
        // Only existence is checked before the directory is listed; a missing library is reported
        // and nothing is added.
        File dir = new File(libraryPath);
        if (!dir.exists()) {
            System.err.println("Error: can't find " + libraryPath);
            return;
        }

        
        
        /*
         * Add any new widgets to the widget map that are not found in the table.
         */
        for (File widgetDir : dir.listFiles()) {
            // Non-directories, CVS folders and dot-named entries are skipped here, and writeGroup
            // applies the same three filters to table entries.
            if (!widgetDir.isDirectory()) {
                continue;
            }
            if (widgetDir.getName().equals("CVS")) {
                continue;
            }
            if (widgetDir.getName().startsWith(".")) {
                continue;
            }
            
            // Check there is a conf.xml file
            File confFile = new File(widgetDir.getAbsolutePath() + "/conf.xml");
            // Only directories holding a conf.xml count as widgets, and writeWidget repeats this
            // test before writing a page.
            if (confFile.exists()) {
                // Check if it's in the widget list
                String widgetName = widgetDir.getName();
                // The key is built in the same form as the table keys, e.g. "aia-product-pages" +
                // "/" + "p_new" gives "aia-product-pages/p_new", so listed widgets are recognised.
                String key = library + "/" + widgetName;
                Widget widget = widgetLookup.get(key);
                if (widget == null) {
                    // Not found in the list
                    // Is it part of a group?
                    boolean usedByGroup = false;
                    // A directory that already serves as a group's page widget, such as
                    // aia-product-pages/4_3med, is not added to "other" because it is already
                    // reachable as that group's page.
                    for (Group group : groups) {
                        if (group.getPageWidget().equals(key)) {
                            usedByGroup = true;
                            break;
                        }
                    }
                    
                    // The key is used as both key and label, so the menu text for such widgets is
                    // the raw library path.
                    if (!usedByGroup) {
                        // Not part of the main menu
                        defineWidget("other", key, key);
                    }
                }
            }
        }
        
        
        
        /*
         * Make sure all groups referred to by a widget exist.
         */
        for (Widget widget : widgets) {
            // This pass runs after the additions above, so it covers table entries and new "other"
            // entries alike. A missing group only prints a message, and writeGroup never writes
            // such widgets because it only visits defined groups.
            String widgetGroupName = widget.getGroup();
            boolean found = false;
            for (Group definedGroup : groups) {
                if (definedGroup.getName().equals(widgetGroupName)) {
                    found = true;
                    break;
                }
            }
            // One message is printed per widget, so several widgets in the same undefined group
            // give repeated messages.
            if (!found) {
                System.err.println("Error: Missing label definition for group " + widgetGroupName);
            }
        }
    }
    
    /**
     * Write the navpoint file for all the groups and widgets.
     * 
     * @param hierarchyName The name of the hierarchy to be written.
     * @throws IOException
     */
    private void writeFile(String hierarchyName) throws IOException {
        
        /*
         * Open the output file.
         */
        String navpointPath = navpointDir + "/navpoints." + hierarchyName + ".xml";
        // The file name comes from the hierarchy name, e.g. "aiaHkProducts" gives navpointDir +
        // "/navpoints.aiaHkProducts.xml". An existing file is never overwritten; the method
        // returns without writing.
        File navpointFile = new File(navpointPath);
        if (navpointFile.exists()) {
            System.err.println("Error: navpoint file already exists: " + navpointPath);
            return;
        }
        // PrintWriter records write errors internally rather than throwing them, so only the file
        // creation itself can raise an exception here.
        PrintWriter writer = new PrintWriter(navpointFile);

        
        // Write the top level node of the hierarchy.
        writer.println("<navpoint>");
        // The root uses newId 0, and groups and pages are numbered from nextId, which starts at 1.
        writer.println("  <id>" + hierarchyName + "</id>");
        writer.println("  <newId>0</newId>");
        writer.println("  <type>group</type>");
        writer.println("  <label>" + hierarchyName + "</label>");
        writer.println("  <useSSL>N</useSSL>");
        writer.println("  <notes>Parts of this hierarchy is used for product menus.</notes>");
        writer.println("  <onlyContainsAliases>N</onlyContainsAliases>");
            

        // Write each group
        for (Group group : groups) {
            // Each group node is written in full, with its pages nested inside, before the next
            // group starts.
            writeGroup(writer, group);
        }
            
        // Finish off the navpoint file.
        writer.println("</navpoint>");
        // Closing flushes the buffered output; without it the file could be left incomplete.
        writer.close();
        System.out.println("all finished ok");
    }
    
    
    private void writeGroup(PrintWriter writer, Group group) throws IOException {

        // The group takes its id before its pages, giving pre-order numbering: with the table
        // above, savings is 1, its written pages follow from 2, and investment takes the next
        // number after savings' last page.
        int newId = nextId++;
        String label = group.getLabel();
        
        String pageWidget = group.getPageWidget();
        // Slashes become dots, e.g. "aia-product-pages/4_1sav" becomes "aia-product-pages.4_1sav".
        pageWidget = pageWidget.replace("/", ".");
        

        writer.println("  <navpoint>");
        // The group node's id is the group name, not its page widget.
        writer.println("    <id>" + group.getName() + "</id>");
        writer.println("    <newId>" + newId + "</newId>");
        writer.println("    <type>group</type>");
        writer.println("    <label>" + label + "</label>");
        writer.println("    <useSSL>N</useSSL>");
        writer.println("    <pageWidget>" + pageWidget + "</pageWidget>");
        writer.println("    <onlyContainsAliases>N</onlyContainsAliases>");
        
        // Every widget is checked against every group, so a widget whose group name matches no
        // defined group is never written.
        for (Widget widget : widgets) {
            String tmpGroup = widget.getGroup();
            
            if (!tmpGroup.equals(group.getName())) {
                continue;
            }
            
            // The page appears to be included in the current group. Check if it exists.
            File widgetDir = widget.getDir();
            // Widgets whose directory is missing are dropped without a message. The CVS and
            // dot-name checks match the library scan, so table entries cannot bring such folders
            // in.
            if (widgetDir.isDirectory()) {
                if (!widgetDir.getName().equals("CVS")) {
                    if (!widgetDir.getName().startsWith(".")) {
                        writeWidget(writer, widget);
                    }
                }
            }
        }
        
        writer.println("  </navpoint>");
    }
    
    private void writeWidget(PrintWriter writer, Widget widget) throws IOException {
        
        File widgetDir = widget.getDir();
        
        // Check there is a conf.xml file
        File confFile = new File(widgetDir.getAbsolutePath() + "/conf.xml");
        // Returning before nextId is incremented means skipped widgets use no id, so the written
        // newIds have no gaps.
        if (!confFile.exists()) {
            return;
        }
        
        // The id is the directory name, i.e. the last part of the key, so entries that share a key
        // (p_aa, Building) give page nodes with the same id.
        String name = widgetDir.getName();
        
        String pageWidget = widget.getKey();
        pageWidget = pageWidget.replace("/", ".");
        
        String label = widget.getLabel();
        
        
        // The id is taken here, after the conf.xml check, so only pages that are actually written
        // consume a number.
        int newId = nextId++; 
        
        
        writer.println("    <navpoint>");
        writer.println("      <id>" + name + "</id>");
        writer.println("      <newId>" + newId + "</newId>");
        writer.println("      <type>page</type>");
        // Only the label is passed through XData.xmlFmt; the id and pageWidget values are written
        // as they are.
        writer.println("      <label>" + XData.xmlFmt(label) + "</label>");
        writer.println("      <useSSL>N</useSSL>");
        writer.println("      <pageWidget>" + pageWidget + "</pageWidget>");
        writer.println("    </navpoint>");
    }

    /**
     * Do the work.
     * 
     * @param group         The group to be written.
     * @param library       The library with the pages we want to include in the hierarchy.
     * @throws IOException
     */
    @Deprecated
    public void doIt(String group, String library) throws IOException {
        
        /*
         * Open the output file.
         */
        String navpointPath = navpointDir + "/navpoints." + group + ".xml";
        // Uses the same naming and no-overwrite rule as writeFile, with the group argument in
        // place of the hierarchy name.
        File navpointFile = new File(navpointPath);
        if (navpointFile.exists()) {
            System.err.println("Error: navpoint file already exists: " + navpointPath);
            return;
        }
        PrintWriter writer = new PrintWriter(navpointFile);



        /*
         * Check the library exists.
         */
        String libraryPath = libraryDir + "/" + library + "/";
        // The library is checked only after the output file has been opened.
        File dir = new File(libraryPath);
        if (!dir.exists()) {
            System.err.println("Error: can't find " + libraryPath);
            return;
        }

        
        // Write the top level node of the group
        writer.println("<navpoint>");
        // The group argument serves as both the id and the label of the root node.
        writer.println("  <id>" + group + "</id>");
        writer.println("  <newId>0</newId>");
        writer.println("  <type>group</type>");
        writer.println("  <label>" + group + "</label>");
        writer.println("  <useSSL>N</useSSL>");
        writer.println("  <notes>The hierarchy below here forms the main menu of most pages.</notes>");
        writer.println("  <onlyContainsAliases>N</onlyContainsAliases>");
            

        /*
         * Write each widget
         */
        for (File widgetDir : dir.listFiles()) {
            // The same three directory filters as the library scan apply. Pages follow the order
            // returned by listFiles, which the File API does not guarantee to be sorted.
            if (widgetDir.isDirectory()) {
                if (!widgetDir.getName().equals("CVS")) {
                    if (!widgetDir.getName().startsWith(".")) {
                        // Check there is a conf.xml file
                        File confFile = new File(widgetDir.getAbsolutePath() + "/conf.xml");
                        if (confFile.exists()) {
                            // Check if there is a "label" file
                            String name = widgetDir.getName();
                            String label = name;
                            // A _label file in the widget directory overrides the default label,
                            // which is the directory name.
                            File labelFile = new File(widgetDir.getAbsolutePath() + "/_label");
                            if (labelFile.exists() && labelFile.isFile()) {
                                FileReader fis = new FileReader(labelFile);
                                // Only one read of up to 200 characters is made, so a longer label
                                // is cut, e.g. a 250-character file gives at most its first 200.
                                // trim then removes surrounding whitespace such as a trailing
                                // newline.
                                char[] arr = new char[200];
                                int len = fis.read(arr);
                                // read returns -1 for an empty file, so the label stays the
                                // directory name.
                                if (len > 0) {
                                    label = new String(arr, 0, len).trim();
                                }
                                fis.close();
                            }
                            
                            
                            // nextId is shared with writeFile, so if both run on the same object
                            // this numbering continues from where the other stopped.
                            int newId = nextId++; 
                            
                            
                            writer.println("  <navpoint>");
                            // Unlike writeWidget, these page nodes carry no pageWidget element.
                            writer.println("    <id>" + name + "</id>");
                            writer.println("    <newId>" + newId + "</newId>");
                            writer.println("    <type>page</type>");
                            // This label is XML-escaped before writing.
                            writer.println("    <label>" + XData.xmlFmt(label) + "</label>");
                            writer.println("    <useSSL>N</useSSL>");
                            writer.println("  </navpoint>");
                        }
                    }
                }
            }
        }

        // Finish off the group
        writer.println("</navpoint>");

        // Finish off the navpoint file.
        writer.close();
        // The message is printed whenever the end is reached, whether or not any pages were
        // written.
        System.out.println("all finished ok");
    }
    
    
    /**
     * Runs the table-driven path for a fixed library and hierarchy name; doIt is not used.
     */
    public static void main(String[] args) {

        try {
            CreateNavpointsFromWidgets obj = new CreateNavpointsFromWidgets();
            // This must run before writeFile so that unlisted widgets are already in "other" when
            // the groups are written.
            obj.checkWidgetsInTable("aia-product-pages");
            obj.writeFile("aiaHkProducts");
        }
        catch(Exception e) {
            // Any exception, including an IOException from creating the output file, ends the
            // process with status 1; a normal run exits with 0.
            System.err.println("Error generating navpoint file: " + e);
            System.exit(1);
        }
        
        System.exit(0);
    }
}
