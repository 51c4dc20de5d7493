<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.JspHelper" %><%--
  RoleMenuMapMaintUIM section 0, panel "select": the role chosen (sysRoles_data), whose menu
  groups section 1 shows; Save writes the menu items ticked so far (confirmSave).
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/RoleMenuMap-s0-select.jsp");
	XData role = jh.getXml("sysRoles_data", 2);
%><h3 id="selectedRole">Role <%= XData.htmlString(role.getText("/*/sysRoles/roleCode")) %>: <%= XData.htmlString(role.getText("/*/sysRoles/name")) %></h3>
<input type="button" name="saveButton" value="Save" onclick="return confirmSave();">
<input type="button" name="searchButton" value="Search" onclick="return secLoad(0, 'op=search');">
