<%@ page contentType="text/html; charset=UTF-8" %><%-- An empty section: the blank panels of the security screens, and the section their modules fall back to (getSectionJsp). --%>
