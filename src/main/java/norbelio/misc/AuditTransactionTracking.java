package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.Audit;

/**
 * The audit-trail numbers written since the user last gave a reason for their changes. Kept in
 * the user's credentials (value "auditTransaction"); Audit.getNextAuditTrailNo() appends to it,
 * and when a module exits with numbers buffered, the audit notes module asks for a reason,
 * which flushAuditBuffer() records against each number.
 */
public class AuditTransactionTracking implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Name of the credentials value holding the transaction. */
	public static final String VARIABLE_AUDIT_TRANSACTION = "auditTransaction";

	private static final String PROGRAM_NAME = "AuditNotesEntry";

	private Vector<String> auditTrailNumbers = new Vector<String>();
	private boolean trackingActive = false;
	private String referenceType = "";
	private String referenceLink = "";

	/**
	 * The transaction of these credentials, created when missing. With no credentials (not
	 * logged in) a fresh, empty transaction is returned.
	 */
	public static AuditTransactionTracking getTransactionObject(XpcSecurity security)
	{
		// Without credentials the transaction is not stored, so numbers appended to it are not
		// kept.
		if (security == null) {
			return new AuditTransactionTracking();
		}
		// Locking the credentials stops two concurrent requests from each storing a transaction,
		// which would lose the numbers of one of them.
		synchronized (security) {
			Object obj = security.getValue(VARIABLE_AUDIT_TRANSACTION);
			if (obj instanceof AuditTransactionTracking) {
				return (AuditTransactionTracking) obj;
			}
			AuditTransactionTracking at = new AuditTransactionTracking();
			security.setValue(VARIABLE_AUDIT_TRANSACTION, at);
			return at;
		}
	}

	/**
	 * The transaction of the user logged in with this request's session.
	 */
	public static AuditTransactionTracking getTransactionObject(HttpServletRequest req, HttpServletResponse res)
	{
		return getTransactionObject(XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE));
	}

	/**
	 * Records the reason for change (input /*&#47;reasonForChange) against every buffered
	 * audit-trail number, as a sys_audit row with operation "Reason", then empties the buffer.
	 */
	public static void flushAuditBuffer(HttpServletRequest req, HttpServletResponse res, XData input)
			throws EvnoriaException
	{
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
		// When no user is logged in, this gives an empty transaction, so nothing is written.
		AuditTransactionTracking at = getTransactionObject(security);
		String reason = input.getText("/*/reasonForChange");
		Vector<String> numbers;
		// The buffer is swapped under the lock. Numbers appended while the rows are written go
		// into the new buffer, and no number is written twice.
		synchronized (at) {
			numbers = at.auditTrailNumbers;
			at.auditTrailNumbers = new Vector<String>();
		}
		for (String auditTrailNo : numbers) {
			// Each buffered number gets its own row carrying the same reason.
			Audit.writeRecord(security, MiscInternal.getContextFromSecurity(security), auditTrailNo, PROGRAM_NAME, "",
					"", "", "Reason", "", reason, null, null);
		}
	}

	public synchronized void appendAuditTrail(String auditTrailNo)
	{
		auditTrailNumbers.add(auditTrailNo);
	}

	public synchronized boolean auditBufferNotEmpty()
	{
		return !auditTrailNumbers.isEmpty();
	}

	public boolean isTrackingActive()
	{
		return trackingActive;
	}

	public String getReferenceType()
	{
		return referenceType;
	}

	public String getReferenceLink()
	{
		return referenceLink;
	}
}
