<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDUiModule,
		norbelio.repository.DDPanel, norbelio.repository.DDPage"
%><%--
  The UIM editor, module details (UimServlet, tab value className), inside the tab's form with
  currentTab=uim: label, labelAltLang, shortLabel, shortLabelAltLang, imageFile, moduleType,
  initProgramatic, disposalMode, credentialsMode, temporaryUsertype/Username/Password. Any post
  saves the definition if it changed (saveUim). Buttons addPage, addSectionMode_, refresh.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.UimServlet?tabId=" + u(tab.getId());
	DDUiModule uim = NorbeLio.findUiModule(tab.getString("className"));
%>
<h2>UI module <%= h(uim.getClassName()) %> (layer <%= h(uim.getLayer() == null ? "" : uim.getLayer().getName()) %>)</h2>
<%@ include file="uimNav.jspf" %>
<input type="hidden" name="currentTab" value="uim">
<input type="hidden" name="currentPanel" value="">
<table>
	<tr><td>Label</td><td><input type="text" name="label" value="<%= h(uim.getLabel()) %>" size="40"></td></tr>
	<tr><td>Label (other language)</td><td><input type="text" name="labelAltLang" value="<%= h(uim.getLabelAltLang()) %>" size="40"></td></tr>
	<tr><td>Short label</td><td><input type="text" name="shortLabel" value="<%= h(uim.getShortLabel()) %>" size="20"></td></tr>
	<tr><td>Short label (other language)</td><td><input type="text" name="shortLabelAltLang" value="<%= h(uim.getShortLabelAltLang()) %>" size="20"></td></tr>
	<tr><td>Image file</td><td><input type="text" name="imageFile" value="<%= h(uim.getImageFile()) %>" size="40"></td></tr>
	<tr><td>Module type</td><td><select name="moduleType"><% for (DDUiModule.UiModuleMode m : DDUiModule.UiModuleMode.values()) { %><option value="<%= m.getCode() %>"<%= m == uim.getModuleMode() ? " selected" : "" %>><%= m.getCode() %></option><% } %></select>
		<label><input type="checkbox" name="initProgramatic" value="Y"<%= checked(uim.getAllowGetOperation()) %>> may be called by URL</label></td></tr>
	<tr><td>Disposal</td><td><select name="disposalMode"><% for (DDUiModule.DisposalMode m : DDUiModule.DisposalMode.values()) { %><option value="<%= m.getCode() %>"<%= m == uim.getDisposalMode() ? " selected" : "" %>><%= m.getCode() %></option><% } %></select></td></tr>
	<tr><td>Credentials</td><td><select name="credentialsMode"><% for (DDUiModule.CredentialsMode m : DDUiModule.CredentialsMode.values()) { %><option value="<%= m.getCode() %>"<%= m == uim.getCredentialsMode() ? " selected" : "" %>><%= m.getCode() %></option><% } %></select></td></tr>
	<tr><td>Temporary login</td><td>user type <input type="text" name="temporaryUsertype" value="<%= h(uim.getTemporaryUsertype()) %>" size="10">
		user <input type="text" name="temporaryUsername" value="<%= h(uim.getTemporaryUsername()) %>" size="12">
		password <input type="password" name="temporaryPassword" value="<%= h(uim.getTemporaryPassword()) %>" size="12"></td></tr>
</table>
<h3>Pages and panels</h3>
<table class="wbList">
	<tr><th>Name</th><th>Kind</th><th>Type</th><th>JSP</th></tr>
<% for (DDPanel p : uim.getPanels()) { %>
	<tr><td><a href="<%= servlet %>&amp;showPanelButton=Y&amp;newPanel=<%= u(p.getName()) %>"><%= h(p.getName()) %></a></td>
		<td><%= p instanceof DDPage ? "page" : "panel" %></td><td><%= h(p.getType()) %></td><td><%= h(p.getJspFile()) %></td></tr>
<% } %>
</table>
<p><input type="submit" name="saveUim" value="Save"> <input type="submit" name="addPage" value="Add page">
	<input type="submit" name="addSectionMode_" value="Add panel"> <input type="submit" name="refresh" value="Refresh">
	<input type="submit" name="closeTab" value="Close"></p>
