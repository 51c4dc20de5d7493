package norbelio.workflow;

import com.evnoria.EvnoriaException;

/**
 * An error running a workflow.
 */
public class WfException extends EvnoriaException {

	private static final long serialVersionUID = 1L;

	public WfException(String message) {
		// An EvnoriaException, so it passes through methods declaring EvnoriaException.
		super(message);
	}
}
