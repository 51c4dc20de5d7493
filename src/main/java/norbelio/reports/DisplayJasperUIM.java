package norbelio.reports;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;

/**
 * Show a Jasper report (a dashboard item of type J). Input sysJasperReportsLink: the
 * sys_jasper_reports row, whose reportFile (a .jrxml under report_templates/ of a configuration
 * layer) is compiled and filled on the application's database connection, and shown as HTML.
 * The page's Back link (cancel) jumps back.
 */
public class DisplayJasperUIM extends ServletUiModule {

	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(DisplayJasperUIM.class);

	public DisplayJasperUIM() throws UiModuleException {
	}

	/**
	 * On entry: read the row, fill the report and keep its HTML (values reportName, reportHtml);
	 * then show the page.
	 */
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException {
		try {
			// Cancel is checked before anything else, so Back works even if the report failed.
			if (uh.getRequestParameter("cancel") != null) {
				return jumpBack(req, res);
			}
			// The report is only read and filled on entry. Later requests show the reportName and
			// reportHtml values kept from then.
			if (uh.justEntered()) {
				String link = uh.getMandatoryInput("/*/sysJasperReportsLink");
				// The link goes through XData.xmlFmt because it is placed inside the XML request
				// text.
				String xml = "<xpc>\n"
						+ "  <phinza.D.sysJasperReports method=\"select\">\n"
						+ "    <sysJasperReportsLink>" + XData.xmlFmt(link) + "</sysJasperReportsLink>\n"
						+ "  </phinza.D.sysJasperReports>\n"
						+ "</xpc>";
				XData row = xpc(req, res, new XData(xml), "select", null);
				uh.setValue("reportName", row.getText("/*/*/reportName"));
				String reportFile = row.getText("/*/*/reportFile");
				NorbelioConfigFile file = TtConfig.findConfigFile("report_templates", reportFile);
				if (file == null) {
					// If no layer has the file, this message is shown through handleException
					// instead of an empty page.
					throw new UiModuleException("No report file report_templates/" + reportFile);
				}
				logger.debug("Filling " + file.getPath());

				// Fill the report on the application's database
				Context context = MiscInternal.getContextFromSecurity(XpcSecurity.getSecurityFromSession(req, res, "phinza"));
				Connection con = context.getConnection();
				JasperPrint print;
				try {
					// The .jrxml is compiled again on every entry, and the report has no
					// parameters.
					print = JasperFillManager.fillReport(JasperCompileManager.compileReport(file.getPath()),
							new HashMap<String, Object>(), con);
				} finally {
					// The connection is returned in finally, so it is released even when compiling
					// or filling throws.
					context.releaseConnection(con);
				}

				// The report as an HTML fragment for the page
				StringBuffer html = new StringBuffer();
				HtmlExporter exporter = new HtmlExporter();
				SimpleHtmlExporterConfiguration configuration = new SimpleHtmlExporterConfiguration();
				// Empty header and footer make the output an HTML fragment that sits inside the
				// JSP page, not a full document.
				configuration.setHtmlHeader("");
				configuration.setHtmlFooter("");
				exporter.setConfiguration(configuration);
				exporter.setExporterInput(new SimpleExporterInput(print));
				exporter.setExporterOutput(new SimpleHtmlExporterOutput(html));
				exporter.exportReport();
				uh.setValue("reportHtml", html.toString());
			}
			return forward_internal(req, res, "reports/displayJasper.jsp");
		} catch (Exception e) {
			return handleException(req, res, e);
		}
	}
}
