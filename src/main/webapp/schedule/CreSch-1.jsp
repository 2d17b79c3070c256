<%@ page contentType="text/html; charset=Big5" %><%
	String msg = request.getParameter("msg");
	String text = "";
	if ("insy".equals(msg))
		text = "Schedule created.";
	else if ("insn".equals(msg))
		text = "The schedule could not be created.";
	else if ("mody".equals(msg))
		text = "Schedule saved.";
	else if ("modn".equals(msg))
		text = "The schedule could not be saved.";
	else if ("dely".equals(msg))
		text = "Schedule and its events deleted.";
	else if ("deln".equals(msg))
		text = "The schedule could not be deleted.";
	else if ("updeventy".equals(msg))
		text = "Event rescheduled.";
%><html>
<head><title>Schedule</title></head>
<body>
<p><%= text %></p>
<p><a href="CreSch.jsp">New schedule</a> | <a href="../ScheduleList">Schedules</a> | <a href="../EventList">Events</a></p>
</body>
</html>
