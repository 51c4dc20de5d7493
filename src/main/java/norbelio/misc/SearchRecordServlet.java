/*
 * Answers GET and POST alike by building an xpc query from request parameters and a filter XML,
 * running it through ServletUiModule.staticXpc and writing plain text back. Each child element of
 * the filter becomes a query field, with "%%name" values taken from a session variable. The reply
 * is the requested fields of the first matching record joined by ";", a record count for "@count",
 * or "-empty-". For multi-language attributes of "D" entities, a field falls back between its main
 * column and its AltLang column.
 */
package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

public class SearchRecordServlet extends HttpServlet {
	private static final long serialVersionUID = -2101369040049080592L;
	static Logger logger = LoggerFactory.getLogger(SearchRecordServlet.class);

	
	public SearchRecordServlet() throws UiModuleException {
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		try
			{
			// scopeType, scope, filter, method and topLevel get defaults when absent; entityName
			// and returnEntity get none.
			String scopeType = req.getParameter("scopeType");
			if(scopeType==null)
				scopeType = "D";
			String scope = req.getParameter("scope");
			if(scope==null)
				scope = "phinza";
			String entityName = req.getParameter("entityName");
			String returnEntity = req.getParameter("returnEntity");
			String filter = req.getParameter("filter");
			if(filter==null)
				filter = "<notfound/>";
			String method = req.getParameter("method");
			if(method==null)
				method = "select";
			String topLevel = req.getParameter("topLevel");
			if(topLevel==null)
				topLevel = entityName;

			// A where clause is copied as raw text, from its opening tag up to its closing tag,
			// which is then re-added. For example, "<whereClause>x</whereClause>" in the filter
			// yields "<whereClause>x</whereClause>\n", which is placed after the query fields
			// unchanged.
			String whereClause = "";
			int startWhere = filter.indexOf("<whereClause>");
			int endWhere = filter.indexOf("</whereClause>");
			if(startWhere != -1 && endWhere != -1)
				{
				whereClause = filter.substring(startWhere, endWhere);
				whereClause += "</whereClause>\n";
				}

			XData filterData = new XData(filter);
			if(entityName.equals("") || scope.equals("") || scopeType.equals(""))
				{
				throw new ServletException("Internal Error: No entity defined");
				}
				
			// Preprocess the filter.
			Node child = filterData.getNode("/filter", 0);
			boolean emptyFilter = true;
			if(child.getNodeType() == Node.ELEMENT_NODE)
				emptyFilter = false;
			if(emptyFilter)
				{
				// No <filter> element was provided, so there is nothing to query
				throw new ServletException("Internal Error: No <filter> element defined");
				}
			else
				{
				// With the default scope and scopeType, an entityName of "x" produces the query
				// element phinza.D.x.
				String name = scope + "." + scopeType + "." + entityName;
				String xml = "<xpc>\n" +
					  		 "  <" + name + " method='" + XData.xmlFmt(method) + "'>\n";
				NodeList grandChildren = child.getChildNodes();
				for (int i=0; i<grandChildren.getLength(); i++)
					{
					Node node = grandChildren.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE)
						{
						Element criteria = (Element) node;
						String field = criteria.getNodeName();
						// whereClause children are skipped here because their text is appended
						// once after the loop.
						if (!field.equals("whereClause")){
						String fieldValue = XData.getText(criteria);

						// A value of "%%name" is replaced by the session variable of that name
						if (fieldValue.startsWith("%%")) {
								String sessionVar = fieldValue.substring(2);
								fieldValue = XpcSecurity.getString(req, res, "phinza", sessionVar);
							}

						// DOM getAttribute returns "" for a missing attribute, so an op is copied
						// onto the query field only when the filter gives one.
						String op = criteria.getAttribute("op");
						if (op.equals(""))
							xml += "    <" + field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
						else
							xml += "    <" + field + " op='" + XData.xmlFmt(op) + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
						}
						
						}
					}
				xml += whereClause + "  </" + name + ">\n" +
					   "</xpc>" ;
			
				// Run the query
				logger.debug("XML = " + xml);
				XData output = ServletUiModule.staticXpc(req, res, new XData(xml), "select;notfound");
				// next() positions the node list on the first record, and the later getText calls
				// read from that record.
				XNodes record = output.getNodes("/*/" + topLevel);
				record.next();
			
				// Prepare the response
				res.setContentType("text/html;charset=utf-8");
				PrintWriter os = res.getWriter();
				
				String rootType = output.getRootType();
				int recordCount = record.getNumNodes();
				// When nothing is found, a returnEntity of exactly "@count" gets "0"; anything
				// else gets "-empty-".
				if(rootType.equals("notfound") || recordCount == 0)
					{
					// Nothing was found.
					
					// If they want the count, return the count. Else just return empty.
					String val = "";
					if(returnEntity.equals("@count"))
						val = "" + recordCount;
					else
						val = "-empty-";
					os.print(val);
					}
				else
					{
					// We found at least one, return the requested values;
					DDEntity entity = null;
					AltLang lang = new AltLang(req, res, "phinza");

					// Only scopeType "D" looks up the entity definition; with any other scopeType,
					// entity stays null and no language fallback is applied.
					if(scopeType.equals("D"))
						entity = NorbeLio.findEntity(scopeType, scope, entityName);

					
					// For example, returnEntity "code;@count" with 3 records writes the first
					// record's code, then ";3".
					StringTokenizer st = new StringTokenizer(returnEntity, ";");
					StringBuffer val = new StringBuffer();
					String delimiter = "";
					while(st.hasMoreTokens())
						{
						val.append(delimiter);
						String returnField = st.nextToken();
						if(returnField.equals("@count")) {
							val.append(recordCount);
							}
						else
							{
							String desc = record.getText(returnField);
							if(entity != null)
								{
								Enumeration<DDAttribute> attribs = entity.getAttributes();
								while (attribs.hasMoreElements())
									{
									DDAttribute attr = attribs.nextElement();
									// Only a multi-language attribute whose name equals the
									// requested field changes desc, and the loop stops at the
									// first such match.
									if (!attr.g_MultiLanguage())
										continue;
									String attrName = attr.getName();
									if(returnField.equals(attrName))
										{
										if(lang.useAlternateLanguage())
											{
											// Prefer the alternate language column, falling
											// back to the main column if it is empty.
											desc = record.getText(attr.getName() + "AltLang");
											if(desc.equals(""))
												{
												desc = record.getText(attr.getName());
												}
											break;
											}
										else
											{
											// Prefer the main column, falling back to the
											// alternate language column if it is empty.
											desc = record.getText(attr.getName());
											if(desc.equals(""))
												{
												desc = record.getText(attr.getName() + "AltLang");
												}
											break;
											}
										}
									}
								}
							val.append(desc);
							}
						delimiter = ";";
						}
	
					// Output the return value.
					if(val.length() > 0)
						{
						os.print(val.toString());
						}
					else
						{
						os.print("-empty-");
						}
					}
				}
			}
			catch(Exception e)
				{
				// Every exception, including the ServletExceptions thrown above, is rethrown as a
				// new ServletException whose message holds the caught exception's text.
				throw new ServletException("Could search record from entity: " + e);
				}
	}

}
