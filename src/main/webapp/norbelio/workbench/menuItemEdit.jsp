<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDMenuOption,
		norbelio.repository.DDUiModule"
%><%--
  The menu item editor (MenuItemEditServlet; tab value name), inside the tab's form. A new item
  asks for its name first. Fields label, description, device, disableFlags, emphasis, imageFile,
  uiModule, moduleInput, moduleData; buttons save, closeTab.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String name = tab.getString("name");
	DDMenuOption mo = (name == null || name.equals("")) ? null : NorbeLio.findMenuOption(name);
%>
<% if (mo == null) { %>
<h2>New menu item</h2>
<p>Name <input type="text" name="name" size="30"> <input type="submit" name="create" value="Create"></p>
<p>The menu item is created in the top layer (<%= h(NorbeLio.getCurrentWebapp().getTopLayer().getName()) %>).</p>
<% } else { %>
<h2>Menu item <%= h(mo.getName()) %> (layer <%= h(mo.getLayer().getName()) %>)</h2>
<table>
	<tr><td>Label</td><td><input type="text" name="label" value="<%= h(mo.getLabel()) %>" size="40"></td></tr>
	<tr><td>Description</td><td><input type="text" name="description" value="<%= h(mo.getDescription()) %>" size="60"></td></tr>
	<tr><td>UI module</td><td><input type="text" name="uiModule" value="<%= h(mo.getUiModule()) %>" size="50" list="uimodules">
		<datalist id="uimodules"><%
	Enumeration<DDUiModule> uims = NorbeLio.getUiModulesInAlphabeticOrder();
	while (uims.hasMoreElements()) { %><option value="<%= h(uims.nextElement().getClassName()) %>"><% } %></datalist></td></tr>
	<tr><td>Module input</td><td><input type="text" name="moduleInput" value="<%= h(mo.getModuleInput()) %>" size="20"></td></tr>
	<tr><td>Module data</td><td><textarea name="moduleData" rows="4" cols="60"><%= h(mo.getModuleData()) %></textarea></td></tr>
	<tr><td>Image file</td><td><input type="text" name="imageFile" value="<%= h(mo.getImageFile()) %>" size="40"></td></tr>
	<tr><td>Device</td><td><input type="text" name="device" value="<%= h(mo.getDevice()) %>" size="20"></td></tr>
	<tr><td>Disable flags</td><td><input type="text" name="disableFlags" value="<%= h(mo.getDisableFlags()) %>" size="20"></td></tr>
	<tr><td>Emphasis</td><td><input type="text" name="emphasis" value="<%= h(mo.getEmphasis()) %>" size="20"></td></tr>
</table>
<p><input type="submit" name="save" value="Save"> <input type="submit" name="closeTab" value="Close"></p>
<% } %>
