package norbelio.misc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * The customActionDelete of GenericTableEditUIM (named in a menu option's module data): deletes
 * the record whose key the edit page posts as section0_&lt;key&gt; (XPC method delete).
 */
public class DeleteRecordAction implements ICustomAction
{
	@Override
	public void executeCustomAction(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			ServletUiModule module) throws ServletException, IOException, EvnoriaException
	{
		// The entity comes from the module input. Its unique key names both the posted field and
		// the XPC element.
		DDEntity entity = NorbeLio.findEntity(uh.getInput("/*/scopeType"), uh.getInput("/*/scope"),
				uh.getInput("/*/entityName"));
		String key = entity.findUniqueKey().getName();
		String name = entity.getNewId();
		// The posted key value is escaped, and the reply must have the root "done".
		uh.xpc(new XData("<xpc><" + name + " method=\"delete\"><" + key + ">" + XData.xmlFmt(uh.getRequestValue("section0_" + key))
				+ "</" + key + "></" + name + "></xpc>"), "done", null);
	}
}
