package norbelio.repository;

/**
 * A panel drawn by the JSP it names.
 */
public class DDSectionType_customJsp extends DDSectionType {

	@Override
	public String getSectionJsp(DDSectionMode panel) {
		// The JSP is whatever file the panel itself names.
		return panel.getJspFile();
	}
}
