<%@ page contentType="text/html; charset=UTF-8" %><%-- Attachments, blank: attaching files is not allowed. --%>
