package norbelio.repository;

/**
 * A panel drawn from the field definition the module stores for its section and mode, with its fields mapped through a layout entity.
 */
public class DDSectionType_fieldDefinition extends DDSectionType {

	@Override
	public String getSectionJsp(DDSectionMode panel) {
		// A fixed JSP for every panel of this kind, whatever file the panel names.
		return "/generic/genericSectionEdit.jsp";
	}

	@Override
	public boolean usesLayoutEntity() {
		// The only kind here that draws its own edit page through a layout entity.
		return true;
	}
}
