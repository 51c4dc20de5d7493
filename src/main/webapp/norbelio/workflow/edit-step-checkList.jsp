<%@ page pageEncoding="UTF-8" %><%--
  A step's edit page in a checklist workflow (jsp workflow/workflowChecklist.jsp, which lists the
  steps without positions): as edit-step.jsp without left, top, width, height and togglePosition.
--%><%@ include file="wf.jspf" %><%
	WfStep step = (WfStep) node;
%>
<h3>Checklist step <%= h(step.getInternalName()) %></h3>
<%= errors(node) %>
<table>
<%= field(node, "name", "Name") %><%= field(node, "label", "Label") %><%= field(node, "labelAltLang", "Alt. label") %>
<%= field(node, "description", "Description") %><%= field(node, "descriptionAltLang", "Alt. description") %>
<%= field(node, "status", "Status") %>
<%@ include file="step-dependencies.jspf" %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
