<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%-- Page of PhinzaHierarchyUIM: the demonstration tree in section 0. --%><%
	String uimClass = "norbelio.hierarchy.PhinzaHierarchyUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "hierarchy/itasmHierarchy.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
%>
<html>
<head>
<title><%= XData.htmlString(jh.getString("heading")) %></title>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/fsaHierarchy.js"></script>
</head>
<body onload="ttSetSectionUrl(0, '<%= ServletUiModule.quotedString(servletUrl) %>&amp;section=0')">
<h2><%= XData.htmlString(jh.getString("heading")) %></h2>
<div id="section0"></div>
<p><a href="<%= XData.htmlString(servletUrl) %>&amp;cancel=">Back to the menu</a></p>
</body>
</html>
