<%@ page contentType="text/html; charset=UTF-8" %><%-- Panel "blank" of WorkflowListUIM: the list section when the user has no jobs, and the empty second section. --%>
<% if ("0".equals(request.getParameter("section")) || "section0".equals(request.getParameter("section"))) { %><p class="wfNoJobs">You have no tasks.</p><% } %>
