package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The code of one tab of a tabbed section (TabHelper), named in the tab configuration
 * (&lt;tab&gt;&lt;pluggin&gt;).
 */
public interface TabPluggin
{
	/** Add the tab's fields and functions to the section definition. */
	void init(UimHelper uh, XmlSectionDefinition fd) throws ServletException, IOException, EvnoriaException;

	/** Save the posted values of the tab. */
	void saveDataForSection(UimHelper uh, int sectionNo, String tabName) throws ServletException, IOException,
			EvnoriaException;

	/** Load the tab's data and show it. */
	UimResult loadDataForSection(UimHelper uh, int sectionNo, boolean loadingInitialData, String tabName)
			throws ServletException, IOException, EvnoriaException;
}
