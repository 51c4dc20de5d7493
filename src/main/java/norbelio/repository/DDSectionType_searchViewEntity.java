package norbelio.repository;

/**
 * A search form for a view entity, drawn by the generic search section.
 */
public class DDSectionType_searchViewEntity extends DDSectionType {

	@Override
	public String getSectionJsp(DDSectionMode panel) {
		// The same JSP as the other search kinds, but with no layout entity, the default.
		return "/generic/genericSectionSearch.jsp";
	}
}
