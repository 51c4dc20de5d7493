package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The older form of a page made of sections (AjaxUIM is the newer): on first entry init()
 * stores the page definition ("pageDefinition": a &lt;multiPartScreen&gt; of &lt;section&gt;s),
 * sections marked &lt;preload&gt;Y are loaded and the page JSP is shown; each later request
 * (parameter section=sectionN or N) loads that section's data and shows its JSP.
 */
public abstract class MultiPartScreenUIM extends ServletUiModule
{
	private static final long serialVersionUID = 1L;

	public MultiPartScreenUIM() throws UiModuleException
	{
	}

	/** The JSP of the whole page. */
	public abstract String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException, EvnoriaException;

	/** The JSP of a section, after its data has been loaded. */
	public abstract String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
			throws ServletException, IOException, EvnoriaException;

	/** First entry: store the page definition and whatever the sections need. */
	public abstract void init(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws EvnoriaException, ServletException, IOException;

	/** Load the data of a section (loadingInitialData: preloading on first entry). */
	public abstract void loadDataForSection(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException;

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException, EvnoriaException
	{
		try {
			return handleMultiPartScreen(req, res, uh);
		} catch (EvnoriaException e) {
			return handleException(req, res, e);
		}
	}

	/**
	 * The request loop: first entry shows the page, later requests a section; "cancel" jumps
	 * back.
	 */
	public UimResult handleMultiPartScreen(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException, EvnoriaException
	{
		// A selected link has already been answered, so nothing more is sent.
		if (checkIfLinkSelected(req, res)) {
			return null;
		}
		if (uh.justEntered()) {
			init(req, res, uh);
			// Mode 2 fails when the XML is missing, so init() must store pageDefinition.
			XData pageDef = uh.getXml("pageDefinition", 2);
			XNodes sections = pageDef.getNodes("/*/section");
			// The counter covers every section, preloaded or not, so N is the section's position
			// in the definition.
			int sectionNo = 0;
			while (sections.next()) {
				if (sections.getText("preload").toUpperCase().startsWith("Y")) {
					loadDataForSection(req, res, uh, sectionNo, true);
				}
				sectionNo++;
			}
			return forward_internal(req, res, getPageJsp(req, res));
		}

		String cancel = uh.getRequestParameter("cancel");
		// Cancel counts only with an empty value or "Button". The module's stored values are
		// cleared before jumping back.
		if (cancel != null && (cancel.equals("") || cancel.equals("Button"))) {
			uh.clearValuesAndXmls();
			return jumpBack(req, res);
		}

		String section = req.getParameter("section");
		// Without a section parameter, the whole page is shown again.
		if (section == null) {
			return forward_internal(req, res, getPageJsp(req, res));
		}
		int sectionNo;
		try {
			// 7 is the length of "section", so "section3" and "3" both give 3. Anything else is an
			// error.
			sectionNo = Integer.parseInt(section.startsWith("section") ? section.substring(7) : section);
		} catch (NumberFormatException e) {
			throw new EvnoriaException("Invalid value for section parameter (" + section + ")");
		}
		AjaxUIM.setSectionMode(req, sectionNo, req.getParameter("mode") == null ? "" : req.getParameter("mode"));
		loadDataForSection(req, res, uh, sectionNo, false);
		return forward_internal(req, res, getSectionJsp(req, res, sectionNo));
	}
}
