package norbelio.workflow;

/**
 * A workflow definition could not be loaded.
 */
public class WfDefinitionException extends WfException {

	private static final long serialVersionUID = 1L;

	public WfDefinitionException(String message) {
		// A WfException, so handlers catching WfException also catch this one.
		super(message);
	}
}
