<%@ page contentType="text/html; charset=UTF-8" %><%-- Panel "noData" of the security screens: nothing matched. --%>
<p class="ttNoData">No records found.</p>
