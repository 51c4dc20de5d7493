package norbelio.transform;

import com.evnoria.EvnoriaException;

/**
 * An error running a transform batch.
 */
public class TransformException extends EvnoriaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; there is no cause.
	 */
	public TransformException(String message) {
		super(message);
	}
}
