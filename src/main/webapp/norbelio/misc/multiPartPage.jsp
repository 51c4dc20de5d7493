<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule, norbelio.repository.DDUiModule, norbelio.repository.DDPage, norbelio.repository.NorbeLio" %><%--
  The default page of an AjaxUIM (ServletUiModule.DEFAULT_PAGE_JSP): one container per
  <section> of pageDefinition, the functions of every section definition, the page's
  initFunction, then each section that names an <initialMode> loaded with op=<initialMode>Mode.
  A module's own script, javascript/<module class>.js, is loaded when the webapp has it.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/misc/multiPartPage.jsp");
	String uimClass = (String) request.getAttribute("AjaxUIM.uimClass");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass + "?uimId="
			+ jh.getUimDataStoredInSession().getUimId();
	XData pageDef = jh.getXml("pageDefinition", 2);
	String heading = uimClass.substring(uimClass.lastIndexOf('.') + 1);
	DDUiModule uimDef = NorbeLio.findUiModule(uimClass);
	if (uimDef != null) {
		DDPage pageDd = uimDef.findPage("page");
		if (pageDd != null && !pageDd.getHeading().equals("")) {
			heading = pageDd.getHeading();
		}
	}
	String contextRoot = request.getContextPath() + "/";
	String moduleScript = "javascript/" + uimClass + ".js";
%><!DOCTYPE html>
<html>
<head>
<title><%= XData.htmlString(heading) %></title>
<link rel="stylesheet" type="text/css" href="<%= contextRoot %>stylesheet/alloy/ttsvr.css">
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
var contextPath = '<%= ServletUiModule.quotedString(request.getContextPath()) %>';
var uimClass = '<%= ServletUiModule.quotedString(uimClass) %>';
</script>
<script type="text/javascript" src="<%= contextRoot %>javascript/tt.js"></script>
<script type="text/javascript" src="<%= contextRoot %>javascript/ttSections.js"></script>
<% if (application.getResource("/" + moduleScript) != null) { %><script type="text/javascript" src="<%= contextRoot + moduleScript %>"></script>
<% } %><script type="text/javascript">
<%	XNodes sections = pageDef.getNodes("/*/section");
	for (int i = 0; sections.next(); i++) {
		XNodes modes = sections.getNodes("mode");
		while (modes.next()) {
			XData def = jh.getXml("section" + i + "_" + modes.getText(".") + "_fieldDefinition", 3);
			if (def == null) {
				continue;
			}
			XNodes functions = def.getNodes("/*/function | /*/validationFunction");
			while (functions.next()) { %><%= functions.getText("javascript") %>
<%			}
		}
	} %><%= pageDef.getText("/*/initFunction/javascript") %>
function ttStartPage() {
<%	String initFunction = pageDef.getText("/*/initFunction/name");
	if (!initFunction.equals("")) { %>	<%= initFunction %>();
<%	}
	sections = pageDef.getNodes("/*/section");
	for (int i = 0; sections.next(); i++) {
		String initialMode = sections.getText("initialMode");
		if (!initialMode.equals("")) { %>	ttLoad(<%= i %>, 'op=<%= ServletUiModule.quotedString(initialMode) %>Mode');
<%		}
	} %>}
</script>
</head>
<body onload="ttStartPage()">
<h2><%= XData.htmlString(heading) %></h2>
<%	sections = pageDef.getNodes("/*/section");
	for (int i = 0; sections.next(); i++) { %><div id="section<%= i %>" class="ttSection"></div>
<%	} %><p><a id="ttCancel" href="<%= ServletUiModule.quotedString(servletUrl + "&cancel=") %>">Close</a></p>
</body>
</html>
