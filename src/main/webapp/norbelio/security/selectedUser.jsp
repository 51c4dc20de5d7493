<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.JspHelper" %><%--
  Section 0 of UserGroupMapMaintUIM (panel "view") and UserRoleMapMaintUIM (panel "select"): the
  user chosen (userMaster_data), whose map section 1 shows; UserRoleMapMaintUIM also offers the
  role menu screen (viewRole).
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/selectedUser.jsp");
	XData user = jh.getXml("userMaster_data", 2);
	String userCode = user.getText("/*/sysUserMaster/userCode");
	String jsUserCode = XData.htmlString(userCode.replace("\\", "\\\\").replace("'", "\\'"));
	boolean roles = request.getAttribute("AjaxUIM.uimClass").equals("norbelio.security.UserRoleMapMaintUIM");
%><h3 id="selectedUser">User <%= XData.htmlString(userCode) %>: <%= XData.htmlString(user.getText("/*/sysUserMaster/fullname")) %></h3>
<input type="button" name="showMap" value="<%= roles ? "Roles" : "Groups" %>" onclick="return secLoad(1, 'op=showMap&amp;userCode=' + encodeURIComponent('<%= jsUserCode %>'));">
<%	if (roles) { %><input type="button" name="viewRole" value="View roles' menu items" onclick="return viewRole('<%= jsUserCode %>');">
<%	} %><input type="button" name="searchButton" value="Search" onclick="return initialSearch();">
