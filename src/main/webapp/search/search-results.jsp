<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  phinza.search.SearchUIM section 0, results: the hits (searchHits) with their key and entity; a
  hit that names a module links to it (op=select&hit=<number>).
--%><%
	String uimClass = "phinza.search.SearchUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "search/search-results.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass) + "&section=0&op=select&hit=";
	XData hits = jh.getXml("searchHits", 2);
	XNodes hit = hits.getNodes("/*/hit");
	if (hits.getRootType().equals("noIndex")) {
%><p class="ttNotFound">There is no search index.</p>
<%	} else if (hit.getNumNodes() == 0) {
%><p class="ttNotFound">Nothing found.</p>
<%	} else {
%><table class="ttList" border="1" cellspacing="0" cellpadding="3">
	<tr><th>Key</th><th>Entity</th></tr>
<%		for (int i = 0; hit.next(); i++) {
			String key = XData.htmlString(hit.getText("key"));
%>	<tr class="ttRow"><td><%= hit.getText("uim").equals("") ? key
				: "<a href=\"" + ServletUiModule.quotedString(servletUrl + i) + "\">" + key + "</a>" %></td><td><%= XData.htmlString(hit.getText("entity")) %></td></tr>
<%		} %>
</table>
<%	} %>
