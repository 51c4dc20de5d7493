<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  The workbench sign-in page (FsaTab.checkSignedin / goToSigninPage / doSignin): developerId and
  password posted to FsaMenuServlet op=signin; session attribute fsa.internal.errorMsg.
--%><%@ include file="header.jspf" %><%
	String errorMsg = (String) session.getAttribute(FsaTab.SESSION_VARIABLE_LOGIN_ERROR);
%>
<h2>Sign in</h2>
<% if (errorMsg != null && !errorMsg.equals("")) { %><p class="error"><%= h(errorMsg) %></p><% } %>
<form name="signinForm" method="post" action="<%= fsaMenu %>">
	<input type="hidden" name="op" value="signin">
	<table>
		<tr><td>Developer</td><td><input type="text" name="developerId" size="20"></td></tr>
		<tr><td>Password</td><td><input type="password" name="password" size="20"></td></tr>
		<tr><td></td><td><input type="submit" value="Sign in"></td></tr>
	</table>
</form>
<p>Developers are the &lt;user&gt; entries of conf/norbelio.xml.</p>
<%@ include file="footer.jspf" %>
