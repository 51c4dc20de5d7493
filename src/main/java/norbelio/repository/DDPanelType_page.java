package norbelio.repository;

/**
 * The page of a UI module (a DDPage): drawn by its own JSP.
 */
public class DDPanelType_page extends DDSectionType {

	@Override
	public String getSectionJsp(DDSectionMode panel) {
		return panel.getJspFile();
	}
}
