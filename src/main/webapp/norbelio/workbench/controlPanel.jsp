<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  The control panel (ControlPanelServlet): buttons opening an Edit config tab on the usual
  configuration files, or on a file to name (editFile). Inside the tab's form.
--%>
<h2>Control panel</h2>
<table class="wbList">
	<tr><td><input type="submit" name="dateFormat" value="Date formats"></td><td>conf/date.conf</td></tr>
	<tr><td><input type="submit" name="recordLimits" value="Record limits"></td><td>conf/record_limits.conf</td></tr>
	<tr><td><input type="submit" name="smtp" value="Mail (SMTP)"></td><td>conf-local/mail.conf</td></tr>
	<tr><td><input type="submit" name="sms" value="SMS"></td><td>conf-local/sms.conf</td></tr>
	<tr><td><input type="submit" name="log4j" value="Logging"></td><td>conf/log4j.conf</td></tr>
	<tr><td><input type="submit" name="editFile" value="Other file..."></td><td>any configuration file</td></tr>
</table>
