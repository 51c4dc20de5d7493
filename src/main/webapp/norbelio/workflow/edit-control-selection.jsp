<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.M_Control_selection" %><%--
  A selection control's edit page (M_Control_selection.edit_editJsp): the control's fields and, as
  M_Control_selection.edit_saveValues reads them, useStepNames and the options selectionValue /
  selectionDescription (one pair a row); Add option (modeType selectionControl_addOption), Delete
  (selectionControl_deleteOption + selectControl_deleteRowIndex).
--%><%@ include file="wf.jspf" %><%
	M_Control_selection sel = (M_Control_selection) node;
%>
<h3>Selection <%= h(node.getInternalName()) %></h3>
<%= errors(node) %>
<table>
<%= controlFields(node) %>
	<tr><td>Use step names for values</td><td><input type="checkbox" name="<%= node.fldName("useStepNames") %>"<%= checked(node.getValue("useStepNames").equals("Y")) %>></td></tr>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
<input type="hidden" name="selectControl_deleteRowIndex" value="">
<table class="wbList">
	<tr><th>Value</th><th>Description</th><th></th></tr>
<% for (int i = 0; i < sel.numOptions(); i++) { %>
	<tr><td><input type="text" name="selectionValue" value="<%= h(sel.getOptionValue(i)) %>"></td>
		<td><input type="text" name="selectionDescription" value="<%= h(sel.getOptionDescription(i)) %>" size="40"></td>
		<td><input type="submit" value="Delete" onclick="wf('selectionControl_deleteOption', '<%= node.getNodeId() %>'); this.form.selectControl_deleteRowIndex.value='<%= i %>'"></td></tr>
<% } %>
</table>
<p><%= button("Add option", "selectionControl_addOption", node) %> <input type="submit" name="<%= node.fldName("togglePosition") %>" value="Show positions"></p>
