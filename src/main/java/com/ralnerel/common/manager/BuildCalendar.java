/*
 * Servlet that, when a non-empty CalYear parameter is present, parses it as an int and asks a new
 * ScheduleService to build the calendar for that year, then writes a fixed BIG5 success message.
 */
package com.ralnerel.common.manager;

import com.ralnerel.schedule.ScheduleService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BuildCalendar extends HttpServlet implements Servlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String yy = req.getParameter("CalYear");
		
		// The success text is printed even when CalYear is missing, while a non-numeric value
		// makes parseInt throw before any output.
		if(yy != null && !yy.equals("")){
			ScheduleService ss = new ScheduleService();
			ss.buildCalendar(Integer.parseInt(yy));
			ss = null;			
		}
		
		resp.setContentType("text/html; charset=BIG5");
		PrintWriter pw = resp.getWriter();
		
		
		pw.print("Calendar 產生成功");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
}
