package norbelio.basic;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.TtConfig;

/**
 * This startup servlet enters the menu module, passing the parameter
 * in the URL jumpTo, namely
 * 
 * <pre>
 *     http://localhost:8080/familyTools/app?jumpTo=Welcome
 * </pre>
 */
public class MenuStartServlet extends HttpServlet {

    private static final long serialVersionUID = -7398006330839046871L;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // GET is handed to doPost so both request methods get the same entry path into the menu
        // module.
        doPost(req, res);
    }

    // Serves both GET and POST methods
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        UiModuleApplicationUrls urls = new TtConfig();

        // Process everything within a try/catch so we can display errors in
        // HTML
        try {

            // Get the page to jump to.
            XData input;
            String jumpTo = UimHelper.getRequestValue(req, "jumpTo");
            // A missing or empty jumpTo falls through to the Home jump.
            if (jumpTo != null && !jumpTo.equals("")) {
                if (jumpTo.equals("serviceCallEdit")) {
                    // Only serviceCallEdit logs in first, with the temporary account the settings
                    // serviceCall.user and serviceCall.password name, so the service call page can
                    // open without the user signing in; a failed login ends in the catch below.
                    if (!XpcLogin.login(this, req, res, urls.getBadLoginUrl(req, res), "phinza", System.getProperty("serviceCall.user", "temporaryCustomerLogin"), System.getProperty("serviceCall.password", "temporaryCustomerLogin")))
                        throw new EvnoriaException("Internal error with temporary login.");

                    String serviceNumber = req.getParameter("serviceNumber");

                    // We could handle other cases, but we have only one
                    // right now
                    String xml = "<in>\n" + "<jump>serviceCallEdit</jump>\n" + "<serviceNumber>" + XData.xmlFmt(serviceNumber) + "</serviceNumber>\n" + "</in>\n";
                    input = new XData(xml);

                } else {
                    // Any other jumpTo value is passed through escaped, whatever its content, and
                    // the menu module decides what to do with it.
                    input = new XData("<input><jump>" + XData.xmlFmt(jumpTo) + "</jump></input>");
                }

            } else {
                input = new XData("<input><jump>Home</jump></input>");
            }

            // Tell the UI Module Manager to ignore servlet parameters a second
            // time.
            UiModule.setIgnoreRequestParameters(req);

            // Enter the menu module to start the user on their menu journey!
            UiModule module = new MenuModule();
            module.enterModule(this, req, res, "test", input, urls.getLoginUrl(req, res));

        } catch (Throwable t) {
            // Any Throwable, including a failed temporary login, is shown through the module's
            // error handling rather than escaping the servlet.
            UiModule.handleException(this, req, res, t, urls.getLoginUrl(req, res));
        }

    }
}
