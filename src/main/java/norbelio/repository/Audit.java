/*
 * Writes audit rows to the sys_audit table and reads them back as a grouped log.
 * getNextAuditTrailNo hands out a trail number and records it on the current audit transaction, so
 * that the rows for one change can share it. writeRecord turns null arguments into defaults and
 * works out the reference document from the arguments, then the transaction tracking, then the
 * document itself, before inserting one row over JDBC. compareAndAudit compares a new XML record
 * with its original and writes one "Edit" row per changed field. getAuditLogData selects the rows
 * for a reference document, newest trail number first, and nests consecutive rows that share a
 * trail number under one header with their detail lines.
 */
package norbelio.repository;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.NodeList;

import norbelio.misc.AuditTransactionTracking;
import norbelio.misc.MiscInternal;
import norbelio.misc.Sequence;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;

public class Audit {

	/**
	 * writeRecord stores this value as the program name when the caller passes null.
	 */
	public static final String PROGRAM_NAME_UNKNOWN = "?";
	
	
	/**
	 * Passes an empty reference type and key, so the full overload fills them from transaction
	 * tracking or, failing that, from the document type and link.
	 */
	public static void writeRecord(XpcSecurity security, DatabaseContext context, String recordAuditTrailNo, String programName, String documentType, String documentLink,
			String fieldName, String operation, String originalValue, String newValue, String extraValue1, String extraValue2)
	throws EvnoriaException
	{
		writeRecord(security, context, recordAuditTrailNo, programName, documentType, documentLink,
				fieldName, operation, originalValue, newValue, extraValue1, extraValue2,
				"", "");
	}
	
	
	
	// =========================================================================
	//								AUDIT UTILITY FUNCTIONS
	// =========================================================================
	
	// ----------------------------------------------------------------------------------------------------------------------------
	// Get the next record audit trail number, and register it with the current audit transaction.
	// ----------------------------------------------------------------------------------------------------------------------------
	public static String getNextAuditTrailNo(XpcSecurity securityDetails) throws EvnoriaException {
		// The new number is appended to the audit transaction object for this security context
		// before being returned, so the caller receives a number already registered there.
		String recoAudiTrailNo = Sequence.nextNumber(securityDetails, "sysAudit", "0", "0", "0");
		AuditTransactionTracking at = AuditTransactionTracking.getTransactionObject(securityDetails);
		at.appendAuditTrail(recoAudiTrailNo);
		
        return recoAudiTrailNo;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------
	// General case for users
	// ----------------------------------------------------------------------------------------------------------------------------
	public static void writeRecord(XpcSecurity security, DatabaseContext context, String recordAuditTrailNo, String programName, String documentType, String documentLink,
			String fieldName, String operation, String originalValue, String newValue, String extraValue1, String extraValue2,
			String referenceType, String referenceKey)
	throws EvnoriaException
	{
		// User type and company number come from the security context, not from the parameters, so
		// every row is stamped with the caller's identity.
		String userType = (String)security.getValue("userType");
		String companyNo = (String)security.getValue("companyNo");
		// Each null argument becomes an empty string so every placeholder is bound to a non-null
		// string; the one exception is the program name, which becomes "?".
		if (recordAuditTrailNo==null) recordAuditTrailNo = "";
		if (programName==null) programName = PROGRAM_NAME_UNKNOWN;
		if (documentType==null) documentType = "";
		if (documentLink==null) documentLink = "";
		if (fieldName==null) fieldName = "";
		if (operation==null) operation = "";
		if (originalValue==null) originalValue = "";
		if (newValue==null) newValue = "";
		if (extraValue1==null) extraValue1 = "";
		if (extraValue2==null) extraValue2 = "";
	
		// Get reference info. If not provided as a parameter, use the transaction tracking information
		AuditTransactionTracking at = AuditTransactionTracking.getTransactionObject(security);
		// Reference values from tracking are used only while tracking is active and only where the
		// caller left the value empty, so explicit arguments take precedence.
		if (at.isTrackingActive()) {
			if (NorbelioUtils.nvl(referenceType).equals("")) {
				referenceType = at.getReferenceType();
			}
			if (NorbelioUtils.nvl(referenceKey).equals("")) {
				referenceKey = at.getReferenceLink();
			}
		}
		
		// If we still don't have a reference, use the document type and link.
		if (NorbelioUtils.nvl(referenceType).equals("")) {
			// Last fallback: with no tracking and no arguments, a document type "order" with link
			// "123" is recorded as its own reference, "order"/"123".
			referenceType = documentType;
		}
		if (NorbelioUtils.nvl(referenceKey).equals("")) {
			referenceKey = documentLink;
		}
	
		// The connection is acquired inside the try block so that the finally block releases it
		// only if it was actually obtained.
		Connection connection = null;
		try{
			String sql = "";
			// Database type 2 takes its key from the SYS_AUDIT_SEQ sequence.
			if(context.getDbType() == 2){
				// In this branch the two extra values are cut to their first 200 characters by
				// SUBSTR in the SQL; the other branch binds them whole.
				sql = "insert into sys_audit(SYS_AUDIT_LINK,COMPANY_NO, RECORD_AUDIT_TRAIL_NO, PROGRAM_NAME, " +
						"USER_TYPE, DOCUMENT_TYPE, DOCUMENT_LINK, DOCUMENT_FIELD, OPERATION, " +
						"ORIGINAL_VALUE, NEW_VALUE, EXTRA_VALUE1, EXTRA_VALUE2, REF_DOCUMENT_TYPE, REF_DOCUMENT_LINK) " +
						"values (SYS_AUDIT_SEQ.nextval,?,?,?,?,?,?,?,?,?,?,SUBSTR(?,1,200),SUBSTR(?,1,200),?,?)";
			}
			
			else{
					
				sql = "insert into sys_audit (COMPANY_NO, RECORD_AUDIT_TRAIL_NO, PROGRAM_NAME, " +
						"USER_TYPE, DOCUMENT_TYPE, DOCUMENT_LINK, DOCUMENT_FIELD, OPERATION, " +
						"ORIGINAL_VALUE, NEW_VALUE, EXTRA_VALUE1, EXTRA_VALUE2, REF_DOCUMENT_TYPE, REF_DOCUMENT_LINK) " +
						"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}
			
			connection = context.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			// Both statements have 14 placeholders in the same column order (the type 2 key comes
			// from the sequence and is not bound), so one binding sequence serves both.
			int col = 1;
			statement.setString(col++, companyNo);
			statement.setString(col++, recordAuditTrailNo);
			statement.setString(col++, programName);
			statement.setString(col++, userType);
			statement.setString(col++, documentType);
			statement.setString(col++, documentLink);
			statement.setString(col++, fieldName);
			statement.setString(col++, operation);
			statement.setString(col++, originalValue);
			statement.setString(col++, newValue);
			statement.setString(col++, extraValue1);
			statement.setString(col++, extraValue2);
			statement.setString(col++, referenceType);
			statement.setString(col++, referenceKey);
	
			statement.execute();
			statement.close();
		} catch (SQLException e) {
			// The SQL failure is rethrown as an EvnoriaException whose message keeps the original
			// error text.
			throw new EvnoriaException("Audit record not created: " + e.toString());
		} finally {
			// Runs on success and on failure, returning the connection to the context.
			if(connection != null) {
				context.releaseConnection(connection);
			}
		}
	}
	
	/**
	 * Compares new values against the old values in a data structure,
	 * and audits any differences.
	 * 
	 * @param security
	 * @param newData
	 * @param origData The data as it appeared before updating the database.
	 * @param entityName
	 * @param documentLink
	 * @param programName
	 * @param recordAuditTrailNo
	 * @param description
	 * @throws EvnoriaException
	 */
	public static void compareAndAudit(XpcSecurity security, XData newData, XData origData,
			String entityName, String documentLink, String programName, String recordAuditTrailNo, String description)
	throws EvnoriaException
	{
		XNodes newRec = newData.getNodes("/*/"+entityName);
		newRec.next();
		NodeList children = newRec.getNode(newRec.getPos()).getChildNodes();
		
		try {
			for (int i = 0; i < children.getLength(); i++) {
				String field = children.item(i).getNodeName();
				if (field.startsWith("#")) continue; // ignore #text, #cdata-section, etc
				
				// The old value is read from the same field path in the original data, and both
				// sides are trimmed before comparing, so " 5" against "5" writes no record.
				String oldValue = origData.getText("/*/"+entityName+"/"+field);
				String newValue = newRec.getText(field);
				
				if (!oldValue.trim().equals(newValue.trim())) {
					// Each changed field produces its own row with operation "Edit", all sharing
					// the given trail number; the extra values are null and are stored as empty
					// strings.
					writeRecord(security, MiscInternal.getContextFromSecurity(security), recordAuditTrailNo, programName,
							entityName, documentLink, field, "Edit", oldValue, newValue, null, null);
				}	
			}
			
		} catch (Exception e) {
			// Any failure while comparing or writing is rethrown with the same prefix writeRecord
			// uses.
			throw new EvnoriaException("Audit record not created: " + e.toString());
		}
	}
	
	/**
	 * Builds a select request filtered by document type and link, both trimmed and XML-escaped,
	 * and returns the recordAuditTrailNo text from the reply.
	 */
	public static String getRecordAuditTrailNo(XpcSecurity security, String documentType, String documentKey) throws EvnoriaException {
		
		Xpc xpc = new Xpc(security);
		String name = "phinza.D.sysAudit";
		String xml = ""+
			"<xpc>\n"+
			"  <"+name+" method=\"select\">\n"+
			" <"+"documentType"+">"+XData.xmlFmt(documentType.trim())+"</"+"documentType"+">"+
			" <"+"documentLink"+">"+XData.xmlFmt(documentKey.trim())+"</"+"documentLink"+">"+
			"  </"+name+">\n"+
			"</xpc>"+
			""; 
		
		XData output = xpc.op(new XData(xml));
		return output.getText("/*/*/recordAuditTrailNo");
	}
	
	/**
	 * Build the audit log for a document. Audit records are grouped by
	 * record audit trail number, each group holding its detail lines.
	 */
	public static XData getAuditLogData(HttpServletRequest req, HttpServletResponse res, ServletUiModule module,
			AltLang lang, String documentType, String documentLink) throws EvnoriaException
	{
		// A language object is created from the request when none is supplied; it is needed later
		// for column headings.
		if (lang == null)
			lang = new AltLang(req, res, "phinza");
		
		String xml = ""+
			"<xpc>\n"+
			"  <phinza.D.sysAudit method=\"select\">\n"+
			"    <refDocumentType>"+XData.xmlFmt(documentType)+"</refDocumentType>\n"+
			"    <refDocumentLink>"+XData.xmlFmt(documentLink)+"</refDocumentLink>\n"+
			"    <orderClause><recordAuditTrailNo orderType='desc'/><documentType orderType='asc'/></orderClause>\n"+
			"  </phinza.D.sysAudit >\n"+
			"</xpc>";
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);
		XNodes list = output.getNodes("/*/sysAudit");
		
		// Starting from "-1" makes the first row open a group, as long as no row carries that
		// trail number.
		String curAuditRecordTrailNo = "-1";
		StringBuffer buffer = new StringBuffer();
		buffer.append("<select>\n");
		// The entity is looked up once up front and replaced only when a row's document type
		// differs, so consecutive rows of the same type reuse one lookup.
		DDEntity docEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, documentType);
		boolean firstHeader = true;
		while (list.next()) {
			String recordAuditTrailNo = list.getText("recordAuditTrailNo");
			
			// Start a new group when the audit trail number changes
			if (!curAuditRecordTrailNo.equals(recordAuditTrailNo)) {
				// A closing tag is written only once a group has been opened; firstHeader records
				// whether that has happened.
				if (!firstHeader)
					buffer.append("</sysAudit>\n");
				buffer.append("<sysAudit>\n");
				
				String modifiedDate = list.getText("modifiedDate");
				String operation = list.getText("operation");
				String programName = list.getText("programName");
				String userType = list.getText("userType");
				String userLink = list.getText("userLink");
				String refDocumentType = list.getText("refDocumentType");
				String refDocumentLink = list.getText("refDocumentLink");
				String extraValue1 = list.getText("extraValue1");
				
				buffer.append("<recordAuditTrailNo>"+XData.xmlFmt(recordAuditTrailNo)+"</recordAuditTrailNo>\n");
				buffer.append("<modifiedDate>"+XData.xmlFmt(modifiedDate)+"</modifiedDate>\n");
				buffer.append("<operation>"+XData.xmlFmt(operation)+"</operation>\n");
				buffer.append("<programName>"+XData.xmlFmt(programName)+"</programName>\n");
				buffer.append("<userType>"+XData.xmlFmt(userType)+"</userType>\n");
				buffer.append("<userLink>"+XData.xmlFmt(userLink)+"</userLink>\n");
				buffer.append("<refDocumentType>"+XData.xmlFmt(refDocumentType)+"</refDocumentType>\n");
				buffer.append("<refDocumentLink>"+XData.xmlFmt(refDocumentLink)+"</refDocumentLink>\n");
				buffer.append("<extraValue1>"+XData.xmlFmt(extraValue1)+"</extraValue1>\n");
				
				// The reference description is added only when both the reference type and the
				// link are non-empty.
				if (!refDocumentType.equals("") && !refDocumentLink.equals("")) {
					DDEntity refEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, refDocumentType);
					String refDesc = refEntity.getDescription(req, res, refDocumentLink);
					buffer.append("<refDesc>"+XData.xmlFmt(refDesc)+"</refDesc>\n");
				}
				
				// Look up the name of the employee or customer who made the change
				if (userType.equals("E")) {
					// Any user type other than "E" or "C" gets no userName element.
					DDEntity userEntity = NorbeLio.findEntityWithDBName("D", "phinza", "coEmployee");
					String userName = userEntity.getDescription(req, res, userLink);
					buffer.append("<userName>"+XData.xmlFmt(userName)+"</userName>\n");
				} else if (userType.equals("C")) {
					DDEntity userEntity = NorbeLio.findEntityWithDBName("D", "phinza", "coCustomerMaster");
					String userName = userEntity.getDescription(req, res, userLink);
					buffer.append("<userName>"+XData.xmlFmt(userName)+"</userName>\n");
				}
				
				firstHeader = false;
				curAuditRecordTrailNo = recordAuditTrailNo;
			}
			
			String auditDocType = list.getText("documentType");
			if (docEntity == null || !auditDocType.equals(docEntity.getName()))
				docEntity = NorbeLio.findEntity("phinza", EntityType.TABLE, auditDocType);
			
			String documentField = list.getText("documentField");
			String originalValue = list.getText("originalValue");
			String newValue = list.getText("newValue");
			// The heading stays null when the document entity is not found, and the raw field name
			// is used instead further down.
			String fieldHeading = null;
			if (docEntity != null) {
				DDAttribute attribute = docEntity.findAttribute(documentField);
				
				// Show descriptions instead of keys for linked fields
				DDEntity linkEntity = attribute.findLinkedEntity(true);
				if (linkEntity != null) {
					// Empty values and the literal text "null" are not looked up, and a lookup
					// that returns an empty description keeps the original key.
					if (!originalValue.equals("") && !originalValue.equals("null")) {
						String origValue = linkEntity.getDescription(req, res, originalValue);
						if (!origValue.equals(""))
							originalValue = origValue;
					}
					if (!newValue.equals("") && !newValue.equals("null")) {
						String nValue = linkEntity.getDescription(req, res, newValue);
						if (!nValue.equals(""))
							newValue = nValue;
					}
				}
				fieldHeading = attribute.g_ColumnHeading(lang);
			}
			
			String operation = list.getText("operation");
			// For inserted rows, the original value column shows the description of the document
			// whose key is the new value.
			if (operation.equals("Insert"))
				originalValue = docEntity.getDescription(req, res, newValue);
			if (fieldHeading == null || fieldHeading.equals(""))
				fieldHeading = documentField;
			
			buffer.append("<details>\n");
			buffer.append("<operation>"+XData.xmlFmt(operation)+"</operation>\n");
			buffer.append("<documentType>"+XData.xmlFmt(auditDocType)+"</documentType>\n");
			buffer.append("<originalValue>"+XData.xmlFmt(originalValue)+"</originalValue>\n");
			buffer.append("<newValue>"+XData.xmlFmt(newValue)+"</newValue>\n");
			buffer.append("<documentField>"+XData.xmlFmt(fieldHeading)+"</documentField>\n");
			buffer.append("</details>\n");
		}
		
		// Closes the last open group; when there are no rows at all, the result is just an empty
		// select element.
		if (!firstHeader)
			buffer.append("</sysAudit>\n");
		buffer.append("</select>");
		XData formattedList = new XData(buffer.toString());
		return formattedList;
	}
	
}
