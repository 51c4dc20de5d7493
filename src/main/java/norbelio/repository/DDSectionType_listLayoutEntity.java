package norbelio.repository;

/**
 * A list of the records of a layout entity, drawn by the generic list section.
 */
public class DDSectionType_listLayoutEntity extends DDSectionType {

	@Override
	public String getSectionJsp(DDSectionMode panel) {
		// All three list kinds share this JSP. Only this one maps through a layout entity.
		return "/generic/genericSectionList2.jsp";
	}

	@Override
	public boolean usesLayoutEntity() {
		return true;
	}
}
