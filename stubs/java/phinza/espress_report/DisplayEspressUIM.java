/*
 * Stand-in for the Espress report server's module (phinza.espress_report), which
 * DashboardNewUIM enters for a dashboard item of type E. Nothing in this code says how it
 * renders a report, so this only shows which report it was asked for (README, Stand-ins).
 */
package phinza.espress_report;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.ServletUiModule;

/**
 * Show an Espress report: input sysEspressReportLink (the sys_espress_report row); the page
 * names the report (value description) and its Back link (cancel) jumps back.
 */
public class DisplayEspressUIM extends ServletUiModule {

	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(DisplayEspressUIM.class);

	public DisplayEspressUIM() throws UiModuleException {
	}

	/**
	 * On entry: read the report's row; then show the page.
	 */
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException {
		try {
			if (uh.getRequestParameter("cancel") != null) {
				return jumpBack(req, res);
			}
			if (uh.justEntered()) {
				String link = uh.getMandatoryInput("/*/sysEspressReportLink");
				String xml = "<xpc>\n"
						+ "  <phinza.D.sysEspressReport method=\"select\">\n"
						+ "    <sysEspressReportLink>" + XData.xmlFmt(link) + "</sysEspressReportLink>\n"
						+ "  </phinza.D.sysEspressReport>\n"
						+ "</xpc>";
				XData row = xpc(req, res, new XData(xml), "select", null);
				uh.setValue("description", row.getText("/*/*/description"));
			}
			return forward_internal(req, res, "espress_report/displayEspress.jsp");
		} catch (Exception e) {
			return handleException(req, res, e);
		}
	}
}
