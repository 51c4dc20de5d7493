package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The code of one tab of a TtPage section (TtTabHelper), named in the tab configuration.
 */
public interface TtTab
{
	/** Add the tab's fields and functions to the section definition. */
	void init(HttpServletRequest req, HttpServletResponse res, TtPage module, XmlSectionDefinition fd)
			throws ServletException, IOException, EvnoriaException;

	/** Save the posted values of the tab. */
	void saveDataForSection(HttpServletRequest req, HttpServletResponse res, TtPage module, String sectionName,
			String tabName) throws ServletException, IOException, EvnoriaException;

	/** Load the tab's data and show it. */
	UimResult loadDataForSection(HttpServletRequest req, HttpServletResponse res, TtPage module,
			String sectionName, boolean loadingInitialData, String tabName) throws ServletException, IOException,
			EvnoriaException;
}
