<%@ page contentType="text/html; charset=UTF-8" %><%-- Shown where a workflow has no image. --%>
<html><body></body></html>
