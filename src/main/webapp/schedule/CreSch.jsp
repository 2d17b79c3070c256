<%@ page contentType="text/html; charset=Big5" import="com.ralnerel.common.CVarList" %><%!
	private static String v(CVarList d, String name, String dflt) {
		String s = (d == null) ? dflt : d.get(name, 0);
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
%><%
	// scheduledata is set by CreateSchedule?cmd=2&sid=..: the form then modifies that schedule (cmd 1)
	CVarList d = (CVarList) session.getAttribute("scheduledata");
	session.removeAttribute("scheduledata");
	if (d != null && d.size("SEND-SID") == 0)
		d = null;
	String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
	String st = v(d, "SEND-SCH-STARTTIME", now);
	if (st.length() != 14)
		st = now;
	String rt = v(d, "SEND-SCH-RUNTYPE", "3");
	String[] units = { "minutes", "hours", "days", "weeks", "months", "years" };
%><html>
<head><title><%= d == null ? "New schedule" : "Edit schedule " + v(d, "SEND-SID", "") %></title></head>
<body>
<h2><%= d == null ? "New schedule" : "Edit schedule " + v(d, "SEND-SID", "") %></h2>
<form method="post" action="../CreateSchedule" accept-charset="UTF-8">
<input type="hidden" name="cmd" value="<%= d == null ? "0" : "1" %>">
<% if (d != null) { %><input type="hidden" name="sid" value="<%= v(d, "SEND-SID", "") %>">
<% } %><table>
<tr><td>Name</td><td><input type="text" name="schname" size="40" value="<%= v(d, "SEND-SCH-NAME", "") %>"></td></tr>
<tr><td>Event class (exefile)</td><td><input type="text" name="exefile" size="60" required value="<%= v(d, "SEND-SCH-EXEFILE", "") %>"></td></tr>
<tr><td>Arguments (exeargv)</td><td><input type="text" name="exeargv" size="60" value="<%= v(d, "SEND-SCH-EXEARGV", "") %>"></td></tr>
<tr><td>Start date (yyyyMMdd)</td><td><input type="text" name="StartDate" size="8" maxlength="8" required value="<%= st.substring(0, 8) %>"></td></tr>
<tr><td>Start time (HH mm ss)</td><td><input type="text" name="hour" size="2" maxlength="2" required value="<%= st.substring(8, 10) %>">
<input type="text" name="min" size="2" maxlength="2" required value="<%= st.substring(10, 12) %>">
<input type="text" name="sec" size="2" maxlength="2" required value="<%= st.substring(12, 14) %>"></td></tr>
<tr><td>Every</td><td><input type="number" name="targv" min="1" required value="<%= v(d, "SEND-SCH-TARGV", "1") %>">
<select name="runtype"><% for (int i = 1; i <= units.length; i++) { %>
<option value="<%= i %>"<%= rt.equals(String.valueOf(i)) ? " selected" : "" %>><%= units[i - 1] %></option><% } %>
</select></td></tr>
<tr><td>Times (-2: no further events)</td><td><input type="number" name="times" required value="<%= v(d, "SEND-SCH-TIMES", "0") %>"></td></tr>
<tr><td>Remark</td><td><input type="text" name="remark" size="60" value="<%= v(d, "SEND-SCH-REMARK", "") %>"></td></tr>
</table>
<input type="submit" value="<%= d == null ? "Create" : "Save" %>">
</form>
<p><a href="../ScheduleList">Schedules</a></p>
</body>
</html>
