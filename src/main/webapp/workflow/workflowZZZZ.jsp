<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.misc.AltLang, norbelio.misc.JspHelper, norbelio.workflow.*" %>
<%--
  Run-time page of a workflow laid out as a generated grid (WfDefinition.grid_*): each step in
  its cell with its controls, the cells between them showing the joining lines.
--%><%
	String wfUimClass = "norbelio.workflow.WorkflowTabUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, wfUimClass, "workflow/workflowZZZZ.jsp");
	AltLang lang = jh.getLang();
	WfInstance wf = WfInstance.jspGetWorkflow(jh);
	WfDefinition def = wf.getWorkflow();
	def.grid_calculate();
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
<table id="wfGrid" cellspacing="0" cellpadding="6">
<%	for (int y = 0; y < def.grid_getHeight(); y++) { %>
	<tr>
<%		for (int x = 0; x < def.grid_getWidth(); x++) {
			WfStep step = def.grid_getStep(x, y);
			if (step != null) {
				boolean current = wf.getStatus().equals(step.getValue("status")); %>
		<td id="<%= step.getHtmlName() %>" class="<%= current ? "wfStepCurrent" : "wfStep" %>"
			style="border:1px solid #888; background:<%= current ? "#ffd" : "#fff" %>; vertical-align:top">
			<a name="<%= step.getHtmlName() %>"></a>
			<b><%= XData.htmlString(step.getLabel(lang)) %></b><br>
			<%= XData.htmlString(step.getDescription(lang)) %>
			<div class="wfControls"><% step.jspDrawAllControls(pageContext, out, wf); %></div>
		</td>
<%			} else {
				String line = def.grid_getLineType(x, y);
				String text = "&nbsp;";
				if (line.equals("UD")) {
					text = "|";
				} else if (line.equals("LR") || line.equals("LR2")) {
					text = "&mdash;";
				} else if (line.equals("UDR") || line.equals("LRD")) {
					text = "+";
				} else if (line.equals("LD")) {
					text = "\\";
				} %>
		<td class="wfLine" align="center"><%= text %></td>
<%			}
		} %>
	</tr>
<%	} %>
</table>
</body>
</html>
