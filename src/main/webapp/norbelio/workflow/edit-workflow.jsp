<%@ page pageEncoding="UTF-8" %><%--
  The workflow's edit page (WfDefinition.edit_editJsp), fields as WfDefinition.edit_saveValues
  reads them: wfName (a new workflow only), designMode, label, labelAltLang, display (isGenerated,
  isImage, else the JSP in jsp), image, imageAltLang, imageWidth, imageHeight (kept for the image
  display), autoConfig<i> and layoutHelper<i> (read on the post after this page, setShowThisNode).
  Upload image (uploadImage2).
--%><%@ include file="wf.jspf" %><%
	String jsp = def.getValue("jsp");
	boolean generated = jsp.equals(WfDefinition.DISPLAY_GENERATED_JSP), image = jsp.equals(WfDefinition.DISPLAY_IMAGE_JSP);
%>
<h3>Workflow <%= h(def.getWorkflowName()) %></h3>
<%= errors(node) %>
<table>
<% if (def.getWorkflowName() == null) { %>
	<tr><td>Name</td><td><input type="text" name="<%= node.fldName("wfName") %>" size="30"></td></tr>
<% } %>
<%= field(node, "label", "Label") %><%= field(node, "labelAltLang", "Alt. label") %>
	<tr><td>Design mode</td><td><input type="checkbox" name="<%= node.fldName("designMode") %>"<%= checked(def.isDesignMode()) %>></td></tr>
	<tr><td>Display</td><td><label><input type="radio" name="<%= node.fldName("display") %>" value="isGenerated"<%= checked(generated) %>> generated grid</label>
		<label><input type="radio" name="<%= node.fldName("display") %>" value="isImage"<%= checked(image) %>> image</label>
		<label><input type="radio" name="<%= node.fldName("display") %>" value="isJsp"<%= checked(!generated && !image && !jsp.equals("")) %>> JSP</label>
		<input type="text" name="<%= node.fldName("jsp") %>" value="<%= generated || image ? "" : h(jsp) %>" size="30"></td></tr>
<%= field(node, "image", "Image") %><%= field(node, "imageAltLang", "Alt. image") %>
<%= field(node, "imageWidth", "Image width") %><%= field(node, "imageHeight", "Image height") %>
	<tr><td>Auto configs</td><td><%
	int i = 0;
	for (Enumeration<PluginType> e = def.getAutoConfigPluginTypes(); e.hasMoreElements(); i++) {
		PluginType t = e.nextElement();
		boolean on = false;
		for (Enumeration<WfNode> c = def.getChildren(); c.hasMoreElements(); ) {
			WfNode child = c.nextElement();
			on |= child instanceof WfAutoConfig && child.getValue("type").equals(t.getName());
		} %><label><input type="checkbox" name="<%= node.fldName("autoConfig" + i) %>" value="<%= h(t.getName()) %>"<%= checked(on) %>> <%= h(t.getName()) %></label> <%
	} %></td></tr>
	<tr><td>Layout helpers</td><td><%
	i = 0;
	for (Enumeration<PluginType> e = def.getLayoutHelperTypes(); e.hasMoreElements(); i++) {
		PluginType t = e.nextElement();
		boolean on = false;
		for (Enumeration<WfNode> c = def.getChildren(); c.hasMoreElements(); ) {
			WfNode child = c.nextElement();
			on |= child instanceof WfLayoutHelper && child.getValue("type").equals(t.getName());
		} %><label><input type="checkbox" name="<%= node.fldName("layoutHelper" + i) %>" value="<%= h(t.getName()) %>"<%= checked(on) %>> <%= h(t.getName()) %></label> <%
	}
	def.setShowThisNode(true); %></td></tr>
</table>
<p><%= button("Upload image", "uploadImage2", node) %></p>
