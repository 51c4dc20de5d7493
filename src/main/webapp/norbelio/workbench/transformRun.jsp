<%--
  One version (run) of a transform batch. Forwarded to by norbelio.workbench.TransformRunServlet,
  which keeps the tab values batchName, version, uploadType, uploadStepNo, uploadFileNo and
  uploadMessage. Links: download=batchInput|batchOutput|input|output (+ batchName, version,
  stepNo, fileNo, filename), upload=type (+ stepNo, fileNo), run; the multipart form posts
  batchName, version and the file.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.io.File, java.util.Enumeration, java.net.URLEncoder,
		com.evnoria.data.XData, com.evnoria.data.XNodes,
		norbelio.workbench.FsaTab, norbelio.transform.TransformBatch, norbelio.transform.TransformBatchRun"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	private static String u(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String batchName = tab.getString("batchName");
	String version = tab.getString("version");
	String uploadType = tab.getString("uploadType");
	String uploadStepNo = tab.getString("uploadStepNo");
	String uploadFileNo = tab.getString("uploadFileNo");
	String uploadMessage = tab.getString("uploadMessage");
	String action = request.getContextPath() + "/servlet/norbelio.workbench.TransformRunServlet";
	String servlet = action + "?tabId=" + u(tab.getId());
	String dl = servlet + "&amp;batchName=" + u(batchName) + "&amp;version=" + u(version);
	String filePrefix = batchName + "-" + version;

	TransformBatchRun run = new TransformBatchRun(batchName, version);
	String defPath = TransformBatch.definitionFile(batchName);
	XData def = null;
	if (defPath != null && new File(defPath).exists()) {
		def = XData.loadXDataFromFile(defPath, false, true);
	}
%>
<div class="transformRun">
<h2>Transform batch <%= h(batchName) %>, version <%= h(version) %></h2>
<% if (def == null) { %>
<p class="error">There is no definition transform/<%= h(batchName) %>.transform.</p>
<% } else { %>
<p>Status: <b><%= h(run.statusDescription()) %></b>
<% if (run.readyToRun() && !run.hasRun()) { %>
	&nbsp; <a href="<%= servlet %>&amp;run=Y">Run</a>
<% } %>
</p>
<% if (uploadMessage != null) { %><p class="error"><%= h(uploadMessage) %></p><% } %>
<% if (uploadType != null) { %>
<form method="post" enctype="multipart/form-data" action="<%= action %>">
	<input type="hidden" name="batchName" value="<%= h(batchName) %>">
	<input type="hidden" name="version" value="<%= h(version) %>">
	Upload <%= h(uploadType) %>
	<%= uploadStepNo == null ? "" : "step " + h(uploadStepNo) %> file <%= h(uploadFileNo) %> (.xls):
	<input type="file" name="file">
	<input type="submit" value="Upload">
</form>
<% } %>

<h3>Inputs</h3>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>No</th><th>Input</th><th>File</th><th></th></tr>
<%
	XNodes inputs = def.getNodes("/*/input");
	int fileNo = 1;
	while (inputs.next()) {
		String name = inputs.getText("name");
		if (name.equals("")) name = inputs.getText(".");
		boolean present = new File(run.inputFilename(fileNo)).exists();
%>
	<tr>
		<td><%= fileNo %></td>
		<td><%= h(name) %></td>
		<td><% if (present) { %><a href="<%= dl %>&amp;download=batchInput&amp;fileNo=<%= fileNo %>&amp;filename=<%= u(filePrefix + "-input" + fileNo + ".xls") %>">Download</a><% } else { %>missing<% } %></td>
		<td><% if (!run.hasRun()) { %><a href="<%= servlet %>&amp;upload=batchInput&amp;fileNo=<%= fileNo %>">Upload</a><% } %></td>
	</tr>
<%
		fileNo++;
	}
%>
</table>

<h3>Steps</h3>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Step</th><th>Name</th><th>Type</th><th>Status</th><th>Outputs</th><th>Retry inputs</th></tr>
<%
	XNodes steps = def.getNodes("/*/step");
	int stepNo = 1;
	while (steps.next()) {
		String stepStatus = run.findStepStatus(stepNo);
%>
	<tr>
		<td><%= stepNo %></td>
		<td><%= h(steps.getText("name")) %></td>
		<td><%= h(steps.getText("type")) %></td>
		<td><%= h(stepStatus == null ? "" : stepStatus) %></td>
		<td>
<%
		XNodes outputs = steps.getNodes("./output");
		int numOutputs = outputs.getNumNodes();
		// A plugin may write more outputs than it declares (copy writes at least two).
		for (int k = 1; k <= numOutputs || run.findStepDataFile(stepNo, "output", k) != null; k++) {
			String file = run.findStepDataFile(stepNo, "output", k);
			if (file != null) {
%>
			<a href="<%= dl %>&amp;download=output&amp;stepNo=<%= stepNo %>&amp;fileNo=<%= k %>&amp;filename=<%= u(filePrefix + "-step" + stepNo + "-output" + k + ".xls") %>">output <%= k %></a>
<%
			}
		}
%>
		</td>
		<td>
<%
		// This version's own restart files, and those it left for its retry versions.
		Enumeration<TransformBatchRun> versions = TransformBatch.getVersions(batchName);
		while (versions != null && versions.hasMoreElements()) {
			TransformBatchRun other = versions.nextElement();
			String v = other.getVersion();
			if (!v.equals(version) && !v.startsWith(version + ".")) continue;
			for (int k = 1; other.findStepDataFile(stepNo, "restart", k) != null; k++) {
%>
			<a href="<%= servlet %>&amp;batchName=<%= u(batchName) %>&amp;version=<%= u(v) %>&amp;download=input&amp;stepNo=<%= stepNo %>&amp;fileNo=<%= k %>&amp;filename=<%= u(batchName + "-" + v + "-step" + stepNo + "-restart" + k + ".xls") %>">version <%= h(v) %> file <%= k %></a>
<%
			}
		}
		if (version.indexOf('.') >= 0 && !run.hasRun()) {
%>
			<a href="<%= servlet %>&amp;upload=retry&amp;stepNo=<%= stepNo %>&amp;fileNo=1">Upload</a>
<%		} %>
		</td>
	</tr>
<%
		stepNo++;
	}
%>
</table>

<h3>Outputs</h3>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>No</th><th>Source</th><th>File</th></tr>
<%
	XNodes finals = def.getNodes("/*/output");
	int outputNo = 1;
	while (finals.next()) {
		boolean present = new File(run.outputFilename(outputNo)).exists();
%>
	<tr>
		<td><%= outputNo %></td>
		<td><%= h(finals.getText("source")) %></td>
		<td><% if (present) { %><a href="<%= dl %>&amp;download=batchOutput&amp;fileNo=<%= outputNo %>&amp;filename=<%= u(filePrefix + "-output" + outputNo + ".xls") %>">Download</a><% } %></td>
	</tr>
<%
		outputNo++;
	}
%>
</table>
<% } %>
</div>
