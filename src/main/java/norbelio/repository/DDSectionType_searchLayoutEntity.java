package norbelio.repository;

/**
 * A search form for a layout entity, drawn by the generic search section.
 */
public class DDSectionType_searchLayoutEntity extends DDSectionType {

	@Override
	public String getSectionJsp(DDSectionMode panel) {
		// All three search kinds share this JSP. Only this one maps through a layout entity.
		return "/generic/genericSectionSearch.jsp";
	}

	@Override
	public boolean usesLayoutEntity() {
		return true;
	}
}
