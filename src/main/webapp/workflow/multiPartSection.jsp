<%@ page contentType="text/html; charset=UTF-8" %><%-- An empty section (WorkflowMaintUIM before any operation chose a section page). --%>
