package norbelio.workflow;

/**
 * No workflow of the given name exists.
 */
public class WorkflowNotFoundException extends WfException {

	private static final long serialVersionUID = 1L;

	public WorkflowNotFoundException(String message) {
		// A WfException, so handlers catching WfException also catch a missing workflow.
		super(message);
	}
}
