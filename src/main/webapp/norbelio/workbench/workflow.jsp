<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, norbelio.workbench.FsaTab, norbelio.workbench.WorkflowServlet,
		norbelio.workflow.WfDefinition, norbelio.workflow.WfError, norbelio.workflow.WfNode"
%><%--
  The workflow designer's page (WorkflowServlet), plainest form: the tree of the workflow definition
  the tab holds (tab value rootNode: the steps and, nested, their controls, actions and enabled
  conditions), each node as its element name and name, styled by WorkflowServlet.getNodeStyle;
  a node's errors are its title. Read only.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%!
	/** One node and, nested, its children. */
	private static void tree(StringBuilder s, WfNode node, WfNode selected) throws Exception {
		String element;
		try {
			element = node.config_elementName();
		} catch (Exception e) {
			element = node.getClass().getSimpleName();
		}
		String name = node instanceof WfError ? node.getErrorMessage() : node.getInternalName();
		s.append("<li class=\"").append(WorkflowServlet.getNodeStyle(node, selected)).append("\" title=\"")
				.append(h(node.getErrorMessage().trim())).append("\">")
				.append(h(element)).append(" <b>").append(h(name)).append("</b>");
		Enumeration<WfNode> children = node.getChildren();
		if (children.hasMoreElements()) {
			s.append("\n<ul>\n");
			while (children.hasMoreElements()) {
				tree(s, children.nextElement(), selected);
			}
			s.append("</ul>\n");
		}
		s.append("</li>\n");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	WfDefinition editor = (WfDefinition) tab.getValue(WorkflowServlet.VARIABLE_ROOTNODE);
	StringBuilder s = new StringBuilder();
	if (editor != null) {
		tree(s, editor, (WfNode) tab.getValue(WorkflowServlet.VARIABLE_SELECTED_NODE));
	}
%>
<h2>Process <%= h(editor == null ? "" : editor.getWorkflowName()) %></h2>
<ul class="wfTree">
<%= s %></ul>
