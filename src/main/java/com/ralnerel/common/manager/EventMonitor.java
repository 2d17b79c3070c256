/*
 * Servlet that lists the events of a new EventPool on the EventMonitor.pst template, writes the
 * converted page as BIG5, and then releases the converter and the variable list.
 */
package com.ralnerel.common.manager;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.html.CHtmlConvert;
import com.ralnerel.schedule.EventPool;
import com.ralnerel.schedule.Eventual;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventMonitor extends HttpServlet implements Servlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		EventPool events = new EventPool();
		CHtmlConvert html = new CHtmlConvert();
		URL url = this.getClass().getResource(
				"/com/ralnerel/common/manager/config/EventMonitor.pst");

		// Without the template resource the method returns, leaving the response empty.
		if (url == null) {
			return;
		}

		InputStream is = url.openStream();
		html.convertInputStream(is);

		CVarList sessionVar = new CVarList();

		int eventsize = events.getEventSize();

		// Each event adds three entries in order, so two events give INDEX "0", MSG, STATUS, then
		// INDEX "1", MSG, STATUS, and the index is the pool position passed to getEvent.
		for (int i = 0; i < eventsize; i++) {
			Eventual event = events.getEvent(i);

			sessionVar.add("INDEX", String.valueOf(i));
			sessionVar.add("MSG", event.getMessage());
			sessionVar.add("STATUS", String.valueOf(event.getStatus()));
		}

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
