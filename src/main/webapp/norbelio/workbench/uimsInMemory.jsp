<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, com.evnoria.ui.UimDataStoredInSession"
%><%--
  Modules in memory (UimsInMemoryServlet): the UI module instances this session holds
  (session attributes com.evnoria.ui.UimDataStoredInSession-<class>, a table by uimId).
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	String prefix = UimDataStoredInSession.class.getName() + "-";
	List<String> names = Collections.list(session.getAttributeNames());
	Collections.sort(names);
	int count = 0;
%>
<h2>Modules in memory</h2>
<table class="wbList">
	<tr><th>Module</th><th>uimId</th><th>Values</th><th>XML values</th></tr>
<%
	for (String name : names) {
		if (!name.startsWith(prefix)) continue;
		Object value = session.getAttribute(name);
		if (!(value instanceof Map)) continue;
		for (Object o : ((Map<?, ?>) value).values()) {
			if (!(o instanceof UimDataStoredInSession)) continue;
			UimDataStoredInSession data = (UimDataStoredInSession) o;
			count++;
%>
	<tr><td><%= h(name.substring(prefix.length())) %></td><td><%= data.getUimId() %></td>
		<td><%= h(Collections.list(data.getValueNames())) %></td><td><%= h(Collections.list(data.getXmlNames())) %></td></tr>
<%
		}
	}
%>
</table>
<p><%= count %> module instance(s) in this session.</p>
