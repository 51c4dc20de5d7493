<%@ page contentType="text/html; charset=UTF-8" %><%-- SearchPopupUIM, blank: nothing searched yet. --%>
