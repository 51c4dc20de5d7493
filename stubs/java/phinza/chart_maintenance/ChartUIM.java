/*
 * Stand-in for the chart engine of another part of the product (phinza.chart_maintenance),
 * which DashboardNewUIM enters for a dashboard item of type C. Nothing in this code says how it
 * renders a chart, so this only shows which chart it was asked for (README, Stand-ins).
 */
package phinza.chart_maintenance;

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
 * Show a chart: input mode and grChartMasterLink (the gr_chart_master row); the page names the
 * chart (values mode, chartName) and its Back link (cancel) jumps back.
 */
public class ChartUIM extends ServletUiModule {

	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(ChartUIM.class);

	public ChartUIM() throws UiModuleException {
	}

	/**
	 * On entry: read the chart's row; then show the page.
	 */
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException {
		try {
			if (uh.getRequestParameter("cancel") != null) {
				return jumpBack(req, res);
			}
			if (uh.justEntered()) {
				String link = uh.getMandatoryInput("/*/grChartMasterLink");
				String xml = "<xpc>\n"
						+ "  <phinza.D.grChartMaster method=\"select\">\n"
						+ "    <grChartMasterLink>" + XData.xmlFmt(link) + "</grChartMasterLink>\n"
						+ "  </phinza.D.grChartMaster>\n"
						+ "</xpc>";
				XData row = xpc(req, res, new XData(xml), "select", null);
				uh.setValue("chartName", row.getText("/*/*/chartName"));
				uh.setValue("mode", uh.getInput("/*/mode"));
			}
			return forward_internal(req, res, "chart_maintenance/chart.jsp");
		} catch (Exception e) {
			return handleException(req, res, e);
		}
	}
}
