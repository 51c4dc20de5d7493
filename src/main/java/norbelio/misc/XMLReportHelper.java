package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModuleException;

/**
 * Static helper for creating report plugins by class name. The constructor does nothing.
 */
public abstract class XMLReportHelper {
	/**
	 * Constructor.
	 * @throws UiModuleException
	 */
	public XMLReportHelper() throws UiModuleException {
	}

	/**
	 * Return a pluggin to handle a report that has its 'pluggin' set.
	 * 
	 * @param plugginName
	 * @return
	 * @throws EvnoriaException
	 */
	public static XMLReportPluggin getPluggin(String plugginName)
	throws EvnoriaException {
		// An empty name means no plugin and returns null. Any other name must be a class with a
		// public no-argument constructor.
		if (plugginName.equals("")) {
			return null;
		}
		
		// See if we can load the report pluggin.
		XMLReportPluggin pi = null;
		try {
			// Create a class instance
			Class<?> plugginClass = Class.forName(plugginName);
			Object obj = plugginClass.newInstance();
			// Checked before the cast so that a wrong class gives a EvnoriaException naming it, not
			// a ClassCastException.
			if (!XMLReportPluggin.class.isInstance(obj)) {
				// Trouble!
				throw new EvnoriaException("Invalid workflow configuration: pluggin '" + plugginName + "' is not of type TabPluggin");
			}
			return (XMLReportPluggin) obj;
			
		} catch (ClassNotFoundException e) {
			// Trouble!
			throw new EvnoriaException("Unknown pluggin class '" + plugginName+ "': " + e);
		} catch (InstantiationException e) {
			// Trouble!
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName+ "': " + e);
		} catch (IllegalAccessException e) {
			// Trouble!
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName+ "': " + e);
		}
	}
}
