/*
 * Servlet that renders the schedule list: ScheduleService.listSchedule fills a CVarList, the list
 * is set on the SchList.pst template, and the converted page is written as BIG5 before both
 * objects are released.
 */
package com.ralnerel.common.manager;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.html.CHtmlConvert;
import com.ralnerel.schedule.ScheduleService;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScheduleList extends HttpServlet implements Servlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		CHtmlConvert html = new CHtmlConvert();
		URL url = this.getClass().getResource(
				"/com/ralnerel/common/manager/config/SchList.pst");

		// A missing template resource ends the request with an empty response before any schedule
		// is read.
		if (url == null) {
			return;
		}

		InputStream is = url.openStream();
		html.convertInputStream(is);

		CVarList sessionVar = new CVarList();
		// An empty id is passed here, whereas CreateSchedule passes a request sid to the same
		// call.
		ScheduleService.listSchedule("", sessionVar);

		html.setVar(sessionVar);

		resp.setContentType("text/html; charset=BIG5");
		PrintWriter pw = resp.getWriter();

		String src = html.doConvert();

		pw.print(src);

		html.destoryCHtmlConvert();
		sessionVar.destoryCVarList();

		sessionVar = null;
		html = null;

	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
}
