<%@ page pageEncoding="UTF-8" %><%--
  A step's edit page (WfStep.edit_editJsp), fields as WfStep.edit_saveValues reads them: name,
  status, description, descriptionAltLang, label, labelAltLang, left, top, height, width,
  dependency_<step> (while the dependencies are shown: toggleDependencies), togglePosition,
  extraXML.
--%><%@ include file="wf.jspf" %><%
	WfStep step = (WfStep) node;
%>
<h3>Step <%= h(step.getInternalName()) %></h3>
<%= errors(node) %>
<table>
<%= field(node, "name", "Name") %><%= field(node, "label", "Label") %><%= field(node, "labelAltLang", "Alt. label") %>
<%= field(node, "description", "Description") %><%= field(node, "descriptionAltLang", "Alt. description") %>
<%= field(node, "status", "Status") %>
<%= field(node, "left", "Left") %><%= field(node, "top", "Top") %><%= field(node, "width", "Width") %><%= field(node, "height", "Height") %>
<%@ include file="step-dependencies.jspf" %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
<p><input type="submit" name="<%= node.fldName("togglePosition") %>" value="Show positions"></p>
