<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, javax.servlet.jsp.PageContext, norbelio.workbench.FsaTab, norbelio.workbench.WorkflowServlet,
		norbelio.workflow.WfDefinition, norbelio.workflow.WfNode"
%><%--
  The workflow designer's page (WorkflowServlet), in its own form wfForm (GET: tabId, modeType,
  nodeId; wf() sets the last two for the pressed button). The tree of the workflow definition the
  tab holds (tab value rootNode): each node shown by its own tree page (WfNode.edit_treeJsp) and,
  while it is expanded, its children below it; then the selected node's edit page (edit_editJsp),
  whose fields WorkflowServlet hands to the node's edit_saveValues before every change. Both get
  the request attributes wfNode and wfSelected. After Upload image (uploadImage2), a form sending
  the image of the selected node (multipart POST: tabId, nodeId, file).
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%!
	/** A node's tree page and, while it is expanded, its children's. */
	private static void tree(PageContext pc, WfNode node, WfNode selected) throws Exception {
		if (node.edit_treeJsp() == null || !node.edit_showInEditor()) {
			return;
		}
		pc.getOut().print("<li>");
		pc.getRequest().setAttribute("wfNode", node);
		pc.include(node.edit_treeJsp());
		Enumeration<WfNode> children = node.getChildren();
		if (node.edit_getExpanded() && children.hasMoreElements()) {
			pc.getOut().print("<ul>\n");
			while (children.hasMoreElements()) {
				tree(pc, children.nextElement(), selected);
			}
			pc.getOut().print("</ul>\n");
		}
		pc.getOut().print("</li>\n");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	WfDefinition editor = (WfDefinition) tab.getValue(WorkflowServlet.VARIABLE_ROOTNODE);
	WfNode selected = (WfNode) tab.getValue(WorkflowServlet.VARIABLE_SELECTED_NODE);
	String action = request.getContextPath() + "/servlet/" + WorkflowServlet.class.getName();
	request.setAttribute("wfSelected", selected);
%>
<h2>Process <%= h(editor == null ? "" : editor.getWorkflowName()) %></h2>
<form name="wfForm" method="get" action="<%= action %>">
<input type="hidden" name="tabId" value="<%= h(tab.getId()) %>">
<input type="hidden" name="modeType" value="">
<input type="hidden" name="nodeId" value="<%= selected == null ? "" : selected.getNodeId() %>">
<script type="text/javascript">
function wf(modeType, nodeId) {
	var f = document.forms['wfForm'];
	f.elements['modeType'].value = modeType;
	f.elements['nodeId'].value = nodeId;
}
</script>
<% if (editor != null) { %>
<ul class="wfTree">
<% tree(pageContext, editor, selected); %>
</ul>
<%
	if (selected != null && selected.edit_editJsp() != null) {
		request.setAttribute("wfNode", selected);
		pageContext.include(selected.edit_editJsp());
	}
%>
<p><input type="submit" value="Save" onclick="wf('saveConfig', '')">
	<input type="submit" value="Add to Workflow menu" onclick="wf('addToPhinzaWfMenu', '')">
	<input type="submit" value="Test" onclick="wf('testWorkflow', '')">
	<input type="submit" value="Close" onclick="wf('closeTab', '')"></p>
<% } %>
</form>
<% if (selected != null && selected.isDoUpload()) { %>
<form method="post" enctype="multipart/form-data" action="<%= action %>">
<input type="hidden" name="tabId" value="<%= h(tab.getId()) %>">
<input type="hidden" name="nodeId" value="<%= selected.getNodeId() %>">
<p>Image for <%= h(selected.getInternalName()) %> <input type="file" name="file"> <input type="submit" value="Upload"></p>
</form>
<% } %>
