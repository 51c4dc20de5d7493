/*
 * Runs one SQL statement taken from an XML request element and returns the outcome as an XML
 * document wrapped in XData. runMethod reads the "method" attribute and the child "sql" element,
 * then, for the query, executescalar or nonquery modes, gets a DatabaseContext through getContext,
 * borrows a connection and builds the reply text in a buffer. Each mode closes its statement and
 * hands the connection back to the context in a finally block. Every exception, including the
 * validation errors raised here, leaves as an EvnoriaException carrying only the original
 * exception's toString text.
 */
package norbelio.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.MiscInternal;

public class GenericSqlPluggin implements XpcMethod
{
	private static Logger logger = LoggerFactory.getLogger(GenericSqlPluggin.class);
	
	public XData runMethod(XpcSecurity securityDetails, Element elem)
		throws EvnoriaException
	{
		Connection con = null;
		Statement s = null;
		DatabaseContext context = null;
		StringBuffer buffer = new StringBuffer();
		XData result = null ;
		try
		{
			String method = elem.getAttribute("method");
		
			// Analyse the data portion of the request
			String sql = null ;
			NodeList criteriaList = elem.getChildNodes();
			// Only element children are examined, so whitespace text between tags is ignored; if
			// several sql elements appear, the last one wins, and any other element name aborts
			// the request.
			for (int i = 0; i < criteriaList.getLength(); i++) {
				Node node = criteriaList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element criteria = (Element) node;
					String field = criteria.getNodeName();
					String value = XData.getText(criteria);
				
					if (field.equals("sql"))
						sql = value;
					else {
						throw new EvnoriaException(
							"Unknown fieldname (" + field + ") for pluggin " + 
								getClass().getName()) ;
					}
				}
			}
	
			if (sql == null) {
				throw new EvnoriaException(
					"Missing required parameter 'sql' for pluggin " + 
						getClass().getName()) ;
			}
	
			// Run the method
			if (method.equalsIgnoreCase("query"))
			{
				try
				{
				    // The context, and so the database used, is resolved from the caller's
				    // security details on every call.
				    context = getContext(securityDetails);
					if (context == null) {
						throw new XpcException(
							"Pluggin " + getClass().getName() + 
								": not initialized properly: getContext() should not return null") ;
					}
					con = context.getConnection();
					s = con.createStatement();
					
					//log the sql query
					logger.debug(sql);
	
					buffer.append( "<?xml version=\"1.0\"?>\n" ) ;
					ResultSet rs = s.executeQuery(sql);
					ResultSetMetaData rsMetaData = rs.getMetaData();
					int intRecCtr = 0 ;
					// The opening select tag is written only at the first row, so an empty result
					// yields notfound instead; for example two rows with columns ID and NAME give
					// one select holding two record elements, each with id and name children.
					while(rs.next()) {
						intRecCtr++ ;
						if (intRecCtr == 1)
							buffer.append( "<select>\n" ) ;
						buffer.append( "\t<record>\n" ) ;
	
						for(int intCols=1; intCols <= rsMetaData.getColumnCount(); intCols++) {
							// Column names are lowercased and used directly as tag names, while
							// values pass through xmlFmt and SQL nulls become empty elements.
							String strColumnName = rsMetaData.getColumnName( intCols ).toLowerCase() ;
							String strValue = rs.getString(intCols);
							if (strValue == null)
								strValue = "" ;
							buffer.append( "\t\t<" + strColumnName + ">" + 
								XData.xmlFmt( strValue ) + 
									"</" + strColumnName + ">\n" ) ;
						}
						buffer.append( "\t</record>\n" ) ;
					}
					rs.close();
					if (intRecCtr > 0)
						buffer.append( "</select>" ) ;
					else
						buffer.append( "<notfound/>" ) ;
					result = new XData(buffer.toString()) ;
				}
				catch(Exception ex)
				{
					logger.error("Exception", ex) ;
					throw ex;
				}
				finally
				{
					// The statement is closed before the connection is returned, so the context
					// gets the connection back whether or not the query succeeded.
					if (s != null)
						s.close();
					context.releaseConnection(con);
				}
	
			}
			else if (method.equalsIgnoreCase("executescalar"))
			{
				try
				{
				    context = getContext(securityDetails);
					if (context == null) {
						throw new XpcException(
							"Pluggin " + getClass().getName() + 
								": not initialized properly: getContext() should not return null") ;
					}
					con = context.getConnection();
					s = con.createStatement();
	
					//log the sql query
					logger.debug(sql);	
					ResultSet rs = s.executeQuery(sql);
					int intRecCtr = 0 ;
					// Only the first column of the first row is read, under the fixed tag name
					// value; later rows and columns are ignored, and unlike the other modes no XML
					// declaration is written.
					if(rs.next())
					{
						intRecCtr++ ;
						buffer.append( "<select>\n" ) ;
						buffer.append( "\t<record>\n" ) ;
						String strColumnName = "value";
						String strValue = rs.getString(1);
						if (strValue == null)
							strValue = "" ;
						buffer.append( "\t\t<" + strColumnName + ">" + 
							XData.xmlFmt( strValue ) + 
								"</" + strColumnName + ">\n" ) ;
	
						buffer.append( "\t</record>\n" ) ;
					}
					rs.close();
					if (intRecCtr > 0)
						buffer.append( "</select>" ) ;
					else
						buffer.append( "<notfound/>" ) ;
					result = new XData(buffer.toString()) ;
				}
				catch(Exception ex)
				{
					logger.error("Exception", ex) ;
					throw ex;
				}
				finally
				{
					if (s != null)
						s.close();
					context.releaseConnection(con);
				}
	
			}
			else if (method.equalsIgnoreCase("nonquery"))
			{
				try
				{
					buffer.append( "<?xml version=\"1.0\"?>\n" ) ;
				    context = getContext(securityDetails);
					if (context == null) {
						throw new XpcException(
							"Pluggin " + getClass().getName() + 
								": not initialized properly: getContext() should not return null") ;
					}
					con = context.getConnection();
					s = con.createStatement();
	
					//Log the SQL query
					logger.debug(sql);
	
					// The update count decides the reply: zero rows changed, such as an UPDATE
					// whose WHERE matches nothing, gives notfound, and one or more gives done.
					int intRecordsAffected = s.executeUpdate(sql) ;
	
					if (intRecordsAffected < 1)
						buffer.append( "<notfound/>" ) ;
					else
						buffer.append( "<done/>" ) ;
					result = new XData(buffer.toString()) ;
				}
				catch(Exception ex)
				{
					logger.error("Exception", ex) ;
					throw ex;
				}
				finally
				{
					if (s != null)
						s.close();
					context.releaseConnection(con);
				}
	
			}
			else {
				throw new EvnoriaException("Unknown method for pluggin " + 
					getClass().getName() + " : " + method) ;
			}
		}
		catch(Exception ex)
		{
			// Wrapping keeps only the message text, so the original exception type and stack trace
			// do not reach the caller; they are logged by the inner handlers when they occur
			// during execution.
			throw new EvnoriaException(ex.toString()) ;
		}
		return result ;
	}
	
	/**
	 * Public and non-final, so a subclass can override it to supply a different DatabaseContext;
	 * runMethod rejects a null return with an XpcException.
	 */
	public DatabaseContext getContext(XpcSecurity securityDetails)
		throws XpcException {
		return MiscInternal.getContextFromSecurity(securityDetails);
	}

}
