<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, com.evnoria.xpc.XpcConfig, com.evnoria.xpc.XpcObject,
		com.evnoria.xpc.DDXpcMethod"
%><%--
  The XPC objects (XpcListServlet; tab values filter, pageNo): each with its methods and their
  plugin classes; select + xpcObject opens the XPC test on it. The skin shows the filter box.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.XpcListServlet?tabId=" + u(tab.getId());
	String filter = tab.getString("filter");
	if (filter == null) filter = "";
	List<XpcObject> objects = new ArrayList<XpcObject>();
	Enumeration<XpcObject> e = XpcConfig.getXpcObjectTypes();
	while (e.hasMoreElements()) {
		XpcObject o = e.nextElement();
		if (o.getType().toLowerCase().contains(filter.toLowerCase())) objects.add(o);
	}
	int pageNo = pageNo(tab);
%>
<h2>XPC objects</h2>
<table class="wbList">
	<tr><th>Object</th><th>Description</th><th>Methods</th></tr>
<% for (int i = pageNo * PAGE_SIZE; i < objects.size() && i < (pageNo + 1) * PAGE_SIZE; i++) {
	XpcObject o = objects.get(i);
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;xpcObject=<%= u(o.getType()) %>"><%= h(o.getType()) %></a></td>
		<td><%= h(o.getDescription()) %></td>
		<td><% for (DDXpcMethod m : o.methods()) { %><%= h(m.getName()) %> <span class="inherited">(<%= h(m.getPluginClass()) %>)</span><br><% } %></td></tr>
<% } %>
</table>
<%= pager(servlet, pageNo, objects.size(), PAGE_SIZE) %>
