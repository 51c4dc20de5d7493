package norbelio.crawlAndImport;

import com.evnoria.EvnoriaException;

/**
 * An error crawling or importing pages.
 */
public class CaiException extends EvnoriaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried; other errors have to be wrapped by their text.
	 */
	public CaiException(String message) {
		super(message);
	}
}
