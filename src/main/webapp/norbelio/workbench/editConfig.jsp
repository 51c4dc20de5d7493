<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.TProject"
%><%--
  Edit config (EditConfigServlet), inside the tab's form. Tab values Z_mode (getFilename,
  displayFile, editFile), Z_layer, Z_filename, fileContent, msg. Buttons getFile / editFile
  (+layer, relativePath), saveFile (+fileContents), cancelEdit, closeTab.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String mode = tab.getString("Z_mode");
	String layer = tab.getString("Z_layer");
	String filename = tab.getString("Z_filename");
	String msg = tab.getString("msg");
	if (mode == null) mode = "getFilename";
%>
<h2>Edit config<%= filename == null ? "" : ": " + h(filename) %><%= layer == null ? "" : " (layer " + h(layer) + ")" %></h2>
<% if (mode.equals("getFilename")) { %>
	<% if (msg != null) { %><p class="error"><%= h(msg) %></p><% } %>
	<table>
		<tr><td>Layer</td><td><select name="layer"><option value="">(the layer that has it)</option><%
			for (TProject l : NorbeLio.getCurrentWebapp().getProjectLayers()) {
		%><option value="<%= h(l.getName()) %>"<%= selected(l.getName(), layer) %>><%= h(l.getName()) %></option><% } %></select></td></tr>
		<tr><td>File</td><td><input type="text" name="relativePath" value="<%= h(filename) %>" size="40"> (e.g. conf/date.conf)</td></tr>
	</table>
	<input type="submit" name="getFile" value="Show"> <input type="submit" name="editFile" value="Edit">
<% } else { %>
	<input type="hidden" name="layer" value="<%= h(layer) %>">
	<input type="hidden" name="relativePath" value="<%= h(filename) %>">
	<% if (mode.equals("editFile")) { %>
	<textarea class="wbFile" name="fileContents" rows="25" cols="100"><%= h(tab.getString("fileContent")) %></textarea><br>
	<input type="submit" name="saveFile" value="Save"> <input type="submit" name="cancelEdit" value="Cancel">
	<input type="submit" name="editFile" value="Reload">
	<p>Saving writes the file into the top layer (<%= h(NorbeLio.getCurrentWebapp().getTopLayer().getName()) %>).</p>
	<% } else { %>
	<pre class="wbFile"><%= h(tab.getString("fileContent")) %></pre>
	<input type="submit" name="editFile" value="Edit">
	<% } %>
	<input type="submit" name="closeTab" value="Close">
<% } %>
