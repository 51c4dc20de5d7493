<%@ page contentType="text/html; charset=UTF-8" %><%-- A section whose search found nothing. --%>
<p class="ttNotFound">No data found.</p>
