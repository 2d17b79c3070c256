/*
 * Servlet that creates, modifies, loads or deletes a schedule through ScheduleService calls chosen
 * by the cmd parameter, then renders the reload.pst template with a reloadurl variable that points
 * at a schedule JSP. The outcome reaches that page only through a msg query value such as insy or
 * deln. The template is read before any command runs, so a missing resource ends the request with
 * no output and no schedule change.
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

public class CreateSchedule extends HttpServlet implements Servlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		CHtmlConvert html = new CHtmlConvert();

		URL url = this.getClass().getResource(
				"/com/ralnerel/common/manager/config/reload.pst");

		if (url == null) {
			return;
		}

		InputStream is = url.openStream();
		html.convertInputStream(is);

		String schname = req.getParameter("schname");
		String exefile = req.getParameter("exefile");
		String exeargv = req.getParameter("exeargv");
		// The start time is the four parts joined with no separators, and a missing part becomes
		// the text "null" through string concatenation.
		String starttime = req.getParameter("StartDate")
				+ req.getParameter("hour") + req.getParameter("min")
				+ req.getParameter("sec");
		String runtype = req.getParameter("runtype");
		String targv = req.getParameter("targv");
		String times = req.getParameter("times");
		String remark = req.getParameter("remark");
		// cmd defaults to "0" (create), and a value outside "0" to "3" changes nothing and reloads
		// CreSch-1.jsp without a msg.
		String cmd = "0";

		if (req.getParameter("cmd") != null)
			cmd = req.getParameter("cmd");

		CVarList sessionVar = new CVarList();
		String htmlurl = "schedule/CreSch-1.jsp";

		if (cmd.equals("0")) {
			if (ScheduleService.createSchedule(schname, exefile, exeargv,
					starttime, runtype, targv, times, "1", remark)) {
				htmlurl += "?msg=insy";
			} else {
				htmlurl += "?msg=insn";
			}
		} else if (cmd.equals("1")) {
			String sid = req.getParameter("sid");

			if (sid != null) {
				// stopPreEvent runs before createSchedule receives the same sid, and it is not
				// undone if that call returns false.
				ScheduleService.stopPreEvent(sid);
				if (ScheduleService.createSchedule(sid, schname, exefile,
						exeargv, starttime, runtype, targv, times, "1", remark)) {
					htmlurl += "?msg=mody";
				} else {
					htmlurl += "?msg=modn";
				}
			} else {
				htmlurl += "?msg=modn";
			}
		} else if (cmd.equals("2")) {
			// The old attribute is removed first, so a request without sid leaves no stale
			// schedule data for CreSch.jsp.
			req.getSession().removeAttribute("scheduledata");
			String sid = req.getParameter("sid");
			if (sid != null) {
				ScheduleService.listSchedule(sid, sessionVar);
				req.getSession().setAttribute("scheduledata", sessionVar);
			}

			htmlurl = "schedule/CreSch.jsp";
		} else if (cmd.equals("3")) {
			String sid = req.getParameter("sid");

			if (sid != null) {
				if (ScheduleService.delSchedule(sid)) {
					htmlurl += "?msg=dely";
				} else {
					htmlurl += "?msg=deln";
				}

			} else {
				htmlurl += "?msg=deln";
			}

		}

		html.addVar("reloadurl", htmlurl);

		resp.setContentType("text/html; charset=BIG5");
		PrintWriter pw = resp.getWriter();

		String src = html.doConvert();

		pw.print(src);

		html.destoryCHtmlConvert();
		html = null;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
}
