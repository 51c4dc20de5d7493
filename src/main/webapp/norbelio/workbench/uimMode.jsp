<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, norbelio.repository.*"
%><%--
  The UIM editor, one page or panel (UimServlet, tab value currentPanel), inside the tab's form
  with currentTab=mode, currentPanel, currentlyEditingMode, changedPanelName, sectionType,
  jspFile; a page's heading, javascript, flags, callbacks, skin settings and jspHeader_<name>;
  a panel's entityId, dataVariable, recordXpath. Any post saves the definition if it changed.
  A panel mapped through a layout entity links to its attributes (attribList).
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.UimServlet?tabId=" + u(tab.getId());
	DDUiModule uim = NorbeLio.findUiModule(tab.getString("className"));
	String panelName = tab.getString("currentPanel");
	DDPanel panel = uim.findPanel(panelName);
%>
<h2>UI module <%= h(uim.getClassName()) %>: <%= panel instanceof DDPage ? "page" : "panel" %> <%= h(panelName) %></h2>
<%@ include file="uimNav.jspf" %>
<% if (panel == null) { %>
<p class="error">The module has no page or panel named <%= h(panelName) %>.</p>
<% } else {
	DDSectionType st = panel.getSectionType();
%>
<input type="hidden" name="currentTab" value="mode">
<input type="hidden" name="currentPanel" value="<%= h(panel.getName()) %>">
<input type="hidden" name="currentlyEditingMode" value="<%= h(panel.getName()) %>">
<table>
	<tr><td>Name</td><td><input type="text" name="changedPanelName" value="<%= h(panel.getName()) %>" size="30"></td></tr>
	<tr><td>Type</td><td><select name="sectionType"><%
	Enumeration<DDSectionType> types = NorbeLio.getSectionTypesInAlphabeticOrder();
	boolean found = false;
	while (types.hasMoreElements()) { String t = types.nextElement().getName(); found |= t.equals(panel.getType());
%><option value="<%= h(t) %>"<%= selected(t, panel.getType()) %>><%= h(t.substring(t.lastIndexOf('.') + 1)) %></option><% }
	if (!found) { %><option value="<%= h(panel.getType()) %>" selected><%= h(panel.getType()) %></option><% } %></select></td></tr>
	<tr><td>JSP</td><td><input type="text" name="jspFile" value="<%= h(panel.getJspFile()) %>" size="60"></td></tr>
<% if (panel instanceof DDPage) { DDPage pg = (DDPage) panel; %>
	<tr><td>Heading</td><td><input type="text" name="heading" value="<%= h(pg.getHeading()) %>" size="40"></td></tr>
	<tr><td>Javascript</td><td><input type="text" name="javascript" value="<%= h(pg.getJavascript()) %>" size="60"></td></tr>
	<tr><td>Buttons</td><td>
		<% String[][] buttons = { { "add", "Add" }, { "delete", "Delete" }, { "search", "Search" }, { "save", "Save" }, { "cancel", "Cancel" } };
		   boolean[] visible = { pg.getAddButtonVisible(), pg.getDeleteButtonVisible(), pg.getSearchButtonVisible(), pg.getSaveButtonVisible(), pg.getCancelButtonVisible() };
		   String[] callback = { pg.getAddButtonCallback(), pg.getDeleteButtonCallback(), pg.getSearchButtonCallback(), pg.getSaveButtonCallback(), pg.getCancelButtonCallback() };
		   for (int i = 0; i < buttons.length; i++) { %>
		<label><input type="checkbox" name="<%= buttons[i][0] %>ButtonVisible" value="Y"<%= checked(visible[i]) %>> <%= buttons[i][1] %></label>
		callback <input type="text" name="<%= buttons[i][0] %>ButtonCallback" value="<%= h(callback[i]) %>" size="20"><br>
		<% } %></td></tr>
	<tr><td>Options</td><td>
		<label><input type="checkbox" name="serverAccess" value="Y"<%= checked(pg.getServerAccess()) %>> server access</label>
		<label><input type="checkbox" name="fieldControl" value="Y"<%= checked(pg.getFieldControl()) %>> field control</label>
		<label><input type="checkbox" name="usesPopups" value="Y"<%= checked(pg.getUsesPopups()) %>> uses popups</label></td></tr>
	<tr><td>Skin</td><td>
		<label><input type="checkbox" name="useSkin" value="Y"<%= checked(pg.getUseSkin()) %>> use the skin</label>
		<label><input type="checkbox" name="skinPartButtons" value="Y"<%= checked(pg.getSkinPartButtons()) %>> buttons</label>
		<label><input type="checkbox" name="skinPartHead" value="Y"<%= checked(pg.getSkinPartHead()) %>> head</label>
		<label><input type="checkbox" name="skinPartBefore" value="Y"<%= checked(pg.getSkinPartBefore()) %>> before</label>
		<label><input type="checkbox" name="skinPartContent" value="Y"<%= checked(pg.getSkinPartContent()) %>> content</label>
		<label><input type="checkbox" name="skinPartAfter" value="Y"<%= checked(pg.getSkinPartAfter()) %>> after</label>
		<label><input type="checkbox" name="skinContentInsideForm" value="Y"<%= checked(pg.getSkinContentInsideForm()) %>> content inside the form</label>
		sections defined by the skin <input type="text" name="numSectionsDefinedBySkin" value="<%= pg.getNumSectionsDefinedBySkin() %>" size="3"></td></tr>
	<tr><td>JSP headers</td><td><%
		for (DDJspHeader header : NorbeLio.getJspHeadersInAlphabeticOrder()) { %>
		<label><input type="checkbox" name="jspHeader_<%= h(header.getName()) %>" value="Y"<%= checked(pg.getJspHeaders().contains(header.getName())) %>> <%= h(header.getName()) %></label><% }
		for (String header : pg.getJspHeaders()) { if (NorbeLio.findJspHeader(header) == null) { %>
		<label><input type="checkbox" name="jspHeader_<%= h(header) %>" value="Y" checked> <%= h(header) %></label><% } } %></td></tr>
<% } else if (panel instanceof DDSectionMode) { DDSectionMode sm = (DDSectionMode) panel; %>
	<tr><td>Entity</td><td><input type="text" name="entityId" value="<%= h(sm.getEntityId()) %>" size="40">
		<% if (!sm.getEntityId().equals("")) { %><a href="<%= servlet %>&amp;showEntity=Y&amp;entityId=<%= u(sm.getEntityId()) %>">open</a><% } %></td></tr>
	<tr><td>Data variable</td><td><input type="text" name="dataVariable" value="<%= h(sm.getDataVariable()) %>" size="30"></td></tr>
	<tr><td>Record XPath</td><td><input type="text" name="recordXpath" value="<%= h(sm.getRecordXpath()) %>" size="40"></td></tr>
<% } %>
</table>
<% if (st != null && st.usesLayoutEntity()) { %>
<p>The fields of this panel come from layout entity <%= h(DDEntity.layoutEntityName(uim.getClassName(), panel.getName())) %>:
	<a href="<%= servlet %>&amp;attribList=Y">attributes</a></p>
<% } %>
<p><input type="submit" name="saveUim" value="Save"> <input type="submit" name="showUimButton" value="Module">
	<input type="submit" name="closeTab" value="Close"></p>
<% } %>
