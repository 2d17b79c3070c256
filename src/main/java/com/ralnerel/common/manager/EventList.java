/*
 * Servlet that shows or updates scheduled events, with template and action picked by cmd. "0"
 * lists the events of sid with EventList.pst, "1" lists the one event given by eid with
 * EventList2.pst, and "2" sets that event's flag to 0 and renders reload.pst. Listed rows collect
 * in a CVarList that is set on the template along with reloadurl. The converter and the list are
 * released after the page is written.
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

public class EventList extends HttpServlet implements Servlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		CHtmlConvert html = new CHtmlConvert();
		URL url = null;
		String cmd = "0";

		if (req.getParameter("cmd") != null) {
			cmd = req.getParameter("cmd");
		}

		CVarList sessionVar = new CVarList();

		if (cmd.equals("0")) {
			url = this.getClass().getResource(
					"/com/ralnerel/common/manager/config/EventList.pst");

			if (url == null) {
				return;
			}
			ScheduleService.listEvent(req.getParameter("sid"), "", sessionVar);
		}

		if (cmd.equals("1")) {
			url = this.getClass().getResource(
					"/com/ralnerel/common/manager/config/EventList2.pst");

			String eid = "";

			if (req.getParameter("eid") != null) {
				eid = req.getParameter("eid");
			}

			// cmd "1" needs a non-empty eid, and without it, or without the template, the request
			// ends with no output.
			if (url == null || eid.equals("")) {
				return;
			}

			ScheduleService.listEvent(req.getParameter("sid"), eid, sessionVar);
		}

		String htmlurl = "schedule/CreSch-1.jsp";

		if (cmd.equals("2")) {
			url = this.getClass().getResource(
					"/com/ralnerel/common/manager/config/reload.pst");

			String eid = "";
			String starttime = "";

			if (req.getParameter("eid") != null) {
				eid = req.getParameter("eid");
			}

			// A missing starttime is passed on to updateEventFlag as an empty string.
			if (req.getParameter("starttime") != null) {
				starttime = req.getParameter("starttime");
			}

			if (url == null || eid.equals("")) {
				return;
			}

			// The success msg is set before updateEventFlag runs and does not depend on its
			// result, and sessionVar stays empty for this command.
			htmlurl += "?msg=updeventy";
			ScheduleService.updateEventFlag(eid, 0, starttime);
		}

		InputStream is = url.openStream();
		html.convertInputStream(is);
		html.setVar(sessionVar);
		html.addVar("reloadurl", htmlurl);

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
