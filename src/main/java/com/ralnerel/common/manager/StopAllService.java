/*
 * Servlet that stops every service in the shared collection on each GET or POST and writes a fixed
 * BIG5 confirmation. Unlike StartAllService, it stops nothing at init.
 */
package com.ralnerel.common.manager;

import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.service.APServiceCollection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  停止所有服務Servlet
 *  
 */
public class StopAllService extends HttpServlet implements Servlet {
	private UITCXmlDoc xmlConfig;
	private ServletContext context;
	private APServiceCollection service;

	public void init() throws ServletException {
		super.init();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET delegates to doPost here, the reverse of the other servlets, so both methods behave
		// alike.
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		doStop();

		resp.setContentType("text/html; charset=BIG5");
		PrintWriter pw = resp.getWriter();

		pw.print("停止服務群組已執行");
	}

	private void doStop() {
		// This uses the collection already in the servlet context when one is present. Any
		// exception is logged through ServiceMng.doDump and swallowed, so the confirmation is
		// still printed.
		try {
			// 載入設定檔
			xmlConfig = new UITCXmlDoc();
			ServiceMng.loadConfig(xmlConfig);

			// 建立服務群組實體
			context = getServletConfig().getServletContext();
			service = ServiceMng.loadServices(context, xmlConfig);

			// 停止所有服務
			ServiceMng.stopServices(service);
		}
		catch (Exception e) {
			ServiceMng.doDump(e);
		}
	}
}
