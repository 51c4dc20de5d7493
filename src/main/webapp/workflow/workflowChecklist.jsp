<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.Enumeration, com.evnoria.data.XData, com.evnoria.misc.AltLang, norbelio.misc.JspHelper, norbelio.workflow.*" %>
<%--
  Run-time page of a checklist workflow (auto-configuration "checklist"): one row per step with
  its controls (the checkbox the auto-configuration adds), its label and description.
--%><%
	String wfUimClass = "norbelio.workflow.WorkflowTabUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, wfUimClass, "workflow/workflowChecklist.jsp");
	AltLang lang = jh.getLang();
	WfInstance wf = WfInstance.jspGetWorkflow(jh);
	WfDefinition def = wf.getWorkflow();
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
<a name="workflowOrigin"></a>
<table id="wfChecklist" cellpadding="4">
<%	for (Enumeration<WfStep> e = def.getSteps(); e.hasMoreElements(); ) {
		WfStep step = e.nextElement();
		if (step.getPlacement() == WfDefinition.Placement.HIDDEN) {
			continue;
		} %>
	<tr id="<%= step.getHtmlName() %>">
		<td><a name="hidden_<%= step.getHtmlName() %>"></a><% step.jspDrawAllControls(pageContext, out, wf); %></td>
		<td><b><%= XData.htmlString(step.getLabel(lang)) %></b></td>
		<td><%= XData.htmlString(step.getDescription(lang)) %></td>
		<td><%= XData.htmlString(wf.getStepValue(step.getInternalName())) %></td>
	</tr>
<%	} %>
</table>
</body>
</html>
