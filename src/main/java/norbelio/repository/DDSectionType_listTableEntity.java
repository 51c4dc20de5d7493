package norbelio.repository;

/**
 * A list of the records of a table entity, drawn by the generic list section.
 */
public class DDSectionType_listTableEntity extends DDSectionType {

	@Override
	public String getSectionJsp(DDSectionMode panel) {
		// The same JSP as the other list kinds, but with no layout entity, the default.
		return "/generic/genericSectionList2.jsp";
	}
}
