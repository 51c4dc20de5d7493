package norbelio.repository;

import com.evnoria.EvnoriaException;

/**
 * An error loading or saving the data dictionary.
 */
public class RepositoryException extends EvnoriaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; there is no cause.
	 */
	public RepositoryException(String message) {
		super(message);
	}
}
