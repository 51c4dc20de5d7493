/*
 * Holds one JSP page's context, writer, request, response and section number, so that pages can
 * render repository attributes through a single helper. The heading method prints an attribute's
 * heading after checking its initial visibility and, when a privilege mode is set, the permission
 * plugin. The field method works out the permitted operation for the requested mode, builds a
 * field definition through ServletUiModule.fieldDefinition and prints the first field it defines
 * through JspField. entityKeySelect hands rendering to TtField_Select, passing this object so the
 * select can reach the same writer and request.
 */
package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPermissionPlugin;
import norbelio.repository.NorbeLio;

public class TTJSP {
    private PageContext pageContext;
    private JspWriter out;
    /**
     * Defaults to section 0, which the String constructor keeps when its argument does not parse.
     */
    private int section = 0;
    private HttpServletRequest req;
    private HttpServletResponse res;

    /**
     * Aliases of the FieldMode values, so a page can pass modes through this class.
     */
    public static final FieldMode SEARCH = FieldMode.SEARCH;
    public static final FieldMode LIST = FieldMode.LIST;
    public static final FieldMode EDIT = FieldMode.EDIT;
    public static final FieldMode ADD = FieldMode.ADD;
    public static final FieldMode FIELD = FieldMode.FIELD;
    public static final FieldMode DISPLAY = FieldMode.DISPLAY;
    
    public TTJSP(PageContext pageContext, JspWriter out, int section) {
        this.pageContext = pageContext;
        this.out = out;
        this.section = section;

        // The casts assume the page is serving an HTTP request.
        req = (HttpServletRequest) pageContext.getRequest();
        res = (HttpServletResponse) pageContext.getResponse();
        
    }

    public TTJSP(PageContext pageContext, JspWriter out, String section) {
        this.pageContext = pageContext;
        this.out = out;
        try {
            // For example "2" gives section 2, while "abc" or null throws NumberFormatException
            // and the section stays 0.
            this.section = Integer.parseInt(section);
        }catch(NumberFormatException e) {
            // We don't mind if this fails - we use the default section
        }
        
        req = (HttpServletRequest) pageContext.getRequest();
        res = (HttpServletResponse) pageContext.getResponse();
        
    }

    public JspWriter getOut() {
        return out;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public HttpServletRequest getReq() {
        return req;
    }

    public HttpServletResponse getRes() {
        return res;
    }

    public int getSection() {
        return section;
    }
    

    public void entityKeySelect(REntity regent, String fieldName, String currentValue, FieldMode fieldMode, XData extra) throws ServletException {
        TtField_Select select = new TtField_Select();
        select.html(this, regent, fieldName, currentValue, fieldMode, extra);
    }

    public void heading(RAttrib rattrib, XData extra) throws ServletException, IOException, EvnoriaException {
        // Obtain access to the per-user alternate language configuration
        AltLang lang = new AltLang(req, res, "phinza");
        
        // Get the user's security details
        XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        
        /** Find the attribute in the repository. **/
        DDAttribute attribute = rattrib.getAttribute();
        if (attribute == null)
            throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + rattrib.getId() + "'");

        /** Check if this field should be processed **/
        String initialVisibility = attribute.g_InitialVisibility();
        // Hidden attributes print nothing at all, not even the optional colon.
        if (initialVisibility.equals("I") || initialVisibility.equals("N")) {
            return;
        }

        /** Check if heading should be printed **/
        String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
        String privilegeMode = attribute.g_PrivilegeMode();
        String privilegeName = attribute.g_PrivilegeName();
    	// With no privilege mode the operation stays at display, so the heading prints; otherwise
    	// the plugin's answer decides, and only an answer equal to the display permission lets it
    	// print.
    	if (privilegeMode != null && ! privilegeMode.equals("")) {
		    DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
		    if (plugin == null)
		        throw new ServletException("No Permission Plugin found for privilege mode = " + privilegeMode);
		    operation = plugin.permittedOperation(sec, privilegeName, operation);
    	}
        
        if (! operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY))
            return;

        // A null heading prints as empty, so the colon may still appear on its own.
        String heading = attribute.g_Heading(lang);
        if (heading == null)
        	heading = "";
        out.print(heading);
        if (extra != null) {
	        String colon = extra.getText("//colon");
	        // The colon flag is trimmed and matched case-insensitively, so " yes" or "Y" appends
	        // ":".
	        if (colon.trim().toUpperCase().startsWith("Y")) {
	        	out.print(":");
	        }
        }
    }
    
    public void field(String module, RAttrib rattrib, String fieldName, XmlSectionDefinition fd, String value, FieldMode mode)
    		throws ServletException, IOException, EvnoriaException {

        /** Find the attribute in the repository. **/
        DDAttribute attribute = rattrib.getAttribute();

        // Convert the mode to something the old system could understand
    	int oldMode = mode.getOldMode();

        // Determine the permission we're after
        XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
        // ADD and EDIT ask for edit permission; every other mode, such as LIST or SEARCH, asks
        // only for display.
        String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
        if (mode == FieldMode.ADD || mode == FieldMode.EDIT) {
        	operationReq = DDPermissionPlugin.PERMISSION_EDIT;
			
		} else if (mode == FieldMode.DISPLAY) {
		    // DISPLAY
		    operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		}
        
        
        // Get the privilege mode and name
        String privilegeMode = attribute.g_PrivilegeMode();
        String privilegeName = attribute.g_PrivilegeName();
        DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
        // The plugin may grant less than was asked for, and the checks below act on what it
        // grants.
        String operation = plugin.permittedOperation(sec, privilegeName, operationReq);

        // Check if whether we have permission to display the field at all.
        if (! operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
            if (! operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
                return;
            } else {
                if (mode == FieldMode.ADD || mode == FieldMode.EDIT) {
                    // They can't edit this field - only display it
                    oldMode = ServletUiModule.MODE_DISPLAY;
                }
            }
        }

        DDEntity entity = attribute.getEntity();
        AltLang lang = new AltLang(req, res, "phinza");
        // 502 = output in the current language, 501 = output in the default language
        int languageMode = (lang.useAlternateLanguage() && attribute.g_MultiLanguage())? ServletUiModule.LANGUAGE_ALTERNATE: ServletUiModule.LANGUAGE_DEFAULT;
        // Callers may pass null, in which case a fresh definition is used.
        if (fd == null)
        	fd = new XmlSectionDefinition();
    	fd.stripEverythingExceptFunctions();

        ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd, oldMode, null, 3, null, languageMode);
        XData def = fd.getDefinition();
        try {
            XNodes fields = def.getNodes("/*/field");
            // Fails when fieldDefinition produced no field, for example when the attribute is not
            // used in the resulting mode.
            if (! fields.next())
                throw new EvnoriaException("JagField.fieldDefinition: field not used in " + ServletUiModule.getFieldModeDescription(oldMode) + " mode");

            // Print the field
            String sectionName = "section" + getSection();
            JspField.jspField(pageContext, out, module, fields, sectionName, value);
        } catch(XDataException e) {
            throw new EvnoriaException("Internal Error: JagField.fieldDefinition: assertion failed (-21)");
        }
        
    }
}
