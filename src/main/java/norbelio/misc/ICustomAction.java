package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An action GenericTableEditUIM runs at a point named in its input (customActionOnInit,
 * customActionBeforeSave, customActionDelete: the class name).
 */
public interface ICustomAction
{
	/**
	 * module is the module running the action; req, res and uh belong to its current request.
	 */
	void executeCustomAction(HttpServletRequest req, HttpServletResponse res, UimHelper uh, ServletUiModule module)
			throws ServletException, IOException, EvnoriaException;
}
