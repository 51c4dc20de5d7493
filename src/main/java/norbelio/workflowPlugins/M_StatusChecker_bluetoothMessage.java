package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.messaging.Bluetooth;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStatusChecker;

/**
 * Send a Bluetooth message to the configured recipient when the
 * workflow status changes.
 * 
 */
public class M_StatusChecker_bluetoothMessage extends WfStatusChecker
{

	/**
	 * The constructor is protected, so the plugin must be created by reflection or by a subclass.
	 */
	protected M_StatusChecker_bluetoothMessage(WfDefinition workflowDefinition,
			WfNode parentNode)
	{
		super(workflowDefinition, parentNode);
	}

	public boolean okToChange(XpcSecurity sec, WfInstance workflow,
			String oldStatus, String newStatus)
		throws EvnoriaException
	{
		// This never vetoes a status change.
		return true;
	}

	public boolean changeStatus(XpcSecurity sec, WfInstance workflow,
			String oldStatus, String newStatus)
		throws EvnoriaException
	{
		// Get details for the message
		String message = load_getXmlDefinition().getText("message");
		// Message and recipient are re-read from the XML definition on every status change.
		String recipient = load_getXmlDefinition().getText("recipient");
		
		String fileSuffix = ".txt";
		
		// Substitute "%W%" with the workflow's ID.
		boolean foundAMatch = true;
		// The loop repeats until no "%W%" remains, so every occurrence is replaced. An id that
		// itself contains "%W%" would loop forever.
		while (foundAMatch)
		{
			foundAMatch = false;
			int pos = message.indexOf("%W%");
			if (pos >= 0)
			{
				foundAMatch = true;
				// The offset 3 is the length of "%W%". For example, "job %W% done" with id 42
				// becomes "job 42 done".
				message = message.substring(0,  pos) + workflow.getId() + message.substring(pos+3);
			}
		}
		
		// Send the message via bluetooth
		Bluetooth bt = new Bluetooth();
		// The send is unconditional, whether or not the status really differs, and the method
		// always reports success.
		bt.sendMessage(recipient, message, fileSuffix);
		
		return true;
	}

}
