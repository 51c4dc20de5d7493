<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.Enumeration, com.evnoria.data.XData, com.evnoria.misc.AltLang, norbelio.misc.JspHelper, norbelio.workflow.*" %>
<%--
  Run-time page of a workflow drawn over an image (<image>, <imageWidth>, <imageHeight>): each
  step with coordinates is placed at its <left>/<top> on the image, with its controls; steps
  placed "html" or without coordinates are listed below the image, hidden steps are left out.
--%><%
	String wfUimClass = "norbelio.workflow.WorkflowTabUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, wfUimClass, "workflow/workflowShowImage.jsp");
	AltLang lang = jh.getLang();
	WfInstance wf = WfInstance.jspGetWorkflow(jh);
	WfDefinition def = wf.getWorkflow();
	String width = def.getValue("imageWidth");
	String height = def.getValue("imageHeight");
%>
<html>
<head>
<title><%= XData.htmlString(def.getLabel(lang)) %></title>
</head>
<body>
<%@ include file="workflowScript.jspf" %>
<h2><%= XData.htmlString(def.getLabel(lang)) %> <%= wf.getId() %></h2>
<p>Status: <span id="wfStatus"><%= XData.htmlString(wf.getStatus()) %></span>
   &nbsp; Value: <span id="wfValue"><%= XData.htmlString(wf.getValue()) %></span></p>
<div id="workflowOrigin" style="position:relative">
	<a name="workflowOrigin"></a>
	<img src="<%= XData.htmlString(def.getImage(lang)) %>"<%= width.equals("") ? "" : " width='" + XData.htmlString(width) + "'" %><%= height.equals("") ? "" : " height='" + XData.htmlString(height) + "'" %> alt="">
<%	for (Enumeration<WfStep> e = def.getSteps(); e.hasMoreElements(); ) {
		WfStep step = e.nextElement();
		if (step.getPlacement() != WfDefinition.Placement.COORDINATES) {
			continue;
		} %>
	<div id="<%= step.getHtmlName() %>" style="position:absolute; left:<%= step.getLeft() %>px; top:<%= step.getTop() %>px">
		<a name="<%= step.getHtmlName() %>"></a>
		<% step.jspDrawAllControls(pageContext, out, wf); %>
	</div>
<%	} %>
</div>
<%	for (Enumeration<WfStep> e = def.getSteps(); e.hasMoreElements(); ) {
		WfStep step = e.nextElement();
		if (step.getPlacement() == WfDefinition.Placement.COORDINATES || step.getPlacement() == WfDefinition.Placement.HIDDEN) {
			continue;
		} %>
<div id="<%= step.getHtmlName() %>">
	<a name="<%= step.getHtmlName() %>"></a>
	<b><%= XData.htmlString(step.getLabel(lang)) %></b>
	<% step.jspDrawAllControls(pageContext, out, wf); %>
</div>
<%	} %>
</body>
</html>
