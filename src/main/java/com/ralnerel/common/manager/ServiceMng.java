/*
 * Servlet page for viewing and switching application services. The service collection is built
 * from serviceinfo.xml and kept in the servlet context under "APServiceCollection", and
 * StartAllService and StopAllService reach the same instance through the static helpers here. Each
 * request first applies any action posted from the page. It then renders one row per service with
 * its name, description, start/stop checkbox state and action result, using the template path read
 * from the config at init.
 */
package com.ralnerel.common.manager;

import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.html.CHtmlConvert;
import com.ralnerel.common.service.APServiceCollection;
import com.ralnerel.common.service.IFService;
import com.ralnerel.common.utilities.FileLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服務控管模組
 * 
 */
public class ServiceMng extends HttpServlet {
	/**
	 * Index of the last service changed by changeService. It is overwritten only when a later
	 * action names a known service, so between actions it keeps its old value.
	 */
	private int actionSvcIdx = -1;
	/**
	 * Template resource path taken from the pst attribute of ServiceMng in the config, and it
	 * stays empty when loading fails at init.
	 */
	private String PST = "";

	private UITCXmlDoc xmlConfig;
	private ServletContext context;
	private APServiceCollection service;

	private static String CFG_SVCINFO = "/com/ralnerel/common/config/serviceinfo.xml";

	public void init() throws ServletException {
		super.init();

		//  載入設定檔
		xmlConfig = new UITCXmlDoc();
		if (loadConfig(xmlConfig)) {
			PST = xmlConfig.getAttr("pst", "ServiceMng");
		}

	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		int rtnStatus;
		int i;

		// The collection is looked up on each request, so one already placed in the context by
		// StartAllService or StopAllService is reused instead of rebuilt.
		context = getServletConfig().getServletContext();

		//  建立服務群組實體
		service = loadServices(context, xmlConfig);
		if (service == null) {
			return;
		}

		//  用來處理從頁面送出的變更動作
		rtnStatus = changeService(req, service);

		//  取 Html Convert 物件
		CHtmlConvert html = new CHtmlConvert();
		//  取得PST路徑
		URL url = this.getClass().getResource(PST);
		if (url == null) {
			return;
		}

		//  設定 Inputstream
		InputStream is = url.openStream();
		//  將 PST 檔初始化
		html.convertInputStream(is);

		for (i = 0; i < service.getServiceNum(); i++) {

			html.addVar("NAME", service.getServiceName(i));
			html.addVar("DESCRIPT", service.getServiceDescript(i));

			doDump("SERVCIE：" + service.getServiceStatus(i) + "：" +
					service.getServiceClass(i) + "：" + service.getServiceName(i) +
					"：" + service.getServiceDescript(i));

			// A status other than the two commands is logged and adds no START, STOP or RELOAD
			// values for that row.
			switch (service.getServiceStatus(i)) {
			case IFService.STOPCOMMAND:  //  STOPPED
				html.addVar("START", "");
				html.addVar("STOP", "checked");
				html.addVar("RELOAD", "");
				break;
			case IFService.STARTCOMMAND:  //  ON
				html.addVar("START", "checked");
				html.addVar("STOP", "");
				html.addVar("RELOAD", "");
				break;
			default:
				doDump("Unrecognized Service Status");
				break;
			}

			//  傳遞執行結果值給 html
			if (actionSvcIdx == i) {
				if (rtnStatus == IFService.RELOADFAILED) { //  FAILED

					//  執行失敗
					html.addVar("RELOADSTATUS", "FAILED!");
				}
				else if (rtnStatus == IFService.RELOADSUCCESSFUL) {  //  OK

					//  執行成功
					html.addVar("RELOADSTATUS", "SUCCESSFULLY!");
				}
				else {

					//  沒有執行任何動作
					html.addVar("RELOADSTATUS", "");
				}
			}
			else {

				//  沒有執行任何動作
				html.addVar("RELOADSTATUS", "");
			}
		}

		resp.setContentType("text/html; charset=BIG5");
		PrintWriter pw = resp.getWriter();

		String src = html.doConvert();

		pw.print(src);

		//  釋放 html
		html.destoryCHtmlConvert();
		html = null;
	}

	/**
	   *  接收頁面是否有動作，並進行對應該服務的動作
	   *  @param req  轉換實體
	   *  @return 回傳值(未能辦別是哪個服務要進行動作、未有任何動作、動作結果成功失敗)
	   */
	private int changeService(HttpServletRequest req, APServiceCollection service) {

		// A request without ServiceName, with no PAGEID, with a PAGEID other than S0001, or naming
		// an unknown service returns -1 and leaves actionSvcIdx unchanged.
		String servicename = req.getParameter("ServiceName");
		String act = req.getParameter("Action");
		String pageid = req.getParameter("PAGEID");

		//  沒有執行任何動作
		if (servicename == null || servicename.equals("")) {
			return -1;
		}
		if (pageid == null) {

			//  無法取得PAGEID
			doDump("無法取得 PAGEID");
			return -1;
		}
		if (!pageid.equals("S0001")) {
			return -1;
		}

		int i = service.getServiceIndex(servicename);
		if (i < 0) {

			//  未能辦別是哪個服務要進行動作
			return -1;
		}
		// The index is recorded so the rendering loop can match its row, and Action is parsed as
		// an int whose setService result becomes rtnStatus, so a non-numeric Action throws
		// NumberFormatException.
		actionSvcIdx = i;

		//  執行成功或失敗
		return service.setService(i, Integer.parseInt(act));
	}

	/**
	   *  載入設定檔
	   *  @param  xmlConfig  xml文件
	   *  @return 回傳值(載入是否成功)
	   */
	protected static boolean loadConfig(UITCXmlDoc xmlConfig) {
		// Only a load result of 0 counts as success, and a null document or any other result
		// returns false.
		if (xmlConfig != null && xmlConfig.load(CFG_SVCINFO, true) == 0) {
			return true;
		}

		xmlConfig = null;
		return false;
	}

	/**
	   *  建立服務群組實體
	   *  @param context  servlet config 的 ServletContext物件
	   *  @param xmlConfig  xml檔
	   *  @return 回傳值(建立的 APServiceCollection 物件)
	   */
	protected static APServiceCollection loadServices(ServletContext context,
			UITCXmlDoc xmlConfig) {
		APServiceCollection service = (APServiceCollection)context.
				getAttribute("APServiceCollection");

		// The config is loaded and the collection built only when the context holds none, so the
		// first caller creates the shared instance.
		if (service == null) {
			if (!loadConfig(xmlConfig)) {
				//  無法載入 Service Definition File

				doDump("無法載入服務群組設定檔: " + CFG_SVCINFO);
				return null;
			}

			service = new APServiceCollection(xmlConfig);
			context.setAttribute("APServiceCollection", service);
		}

		return service;
	}

	/**
	   *  開啟所有服務
	   *  @param service  APServiceCollection物件
	   *  @return 回傳值(一律為 true)
	   */
	protected static boolean startServices(APServiceCollection service) {
		int i = 0;

		int statusSetting = 1;
		// Each service not already at STARTCOMMAND is sent setting 1, and true is returned once
		// the loop ends.
		for (i = 0; i < service.getServiceNum(); i++) {
			if (service.getServiceStatus(i) != IFService.STARTCOMMAND) {
				service.setService(i, statusSetting);
			}
		}

		return true;
	}

	/**
	   *  停止所有服務
	   *  @param service  APServiceCollection物件
	   *  @return 回傳值(一律為 true)
	   */
	protected static boolean stopServices(APServiceCollection service) {
		int i = 0;

		int statusSetting = 0;
		// Each service not already at STOPCOMMAND is sent setting 0, and true is returned after
		// the loop.
		for (i = 0; i < service.getServiceNum(); i++) {
			if (service.getServiceStatus(i) != IFService.STOPCOMMAND) {
				service.setService(i, statusSetting);
			}
		}

		return true;
	}

	/**
	   *  重新讀取所有服務務
	   *  @param context  servlet config 的 ServletContext物件
	   *  @return 回傳值(一律為 true)
	   */
	protected static boolean reloadServices(ServletContext context) {
		int i = 0;
		// This reads the collection straight from the context, so it relies on loadServices having
		// stored it, and setting 2 goes only to services not at STOPCOMMAND.
		APServiceCollection service = (APServiceCollection)context.
				getAttribute("APServiceCollection");

		int statusSetting = 2;
		for (i = 0; i < service.getServiceNum(); i++) {
			if (service.getServiceStatus(i) != IFService.STOPCOMMAND) {
				service.setService(i, statusSetting);
			}
		}

		return true;
	}

	public static void doDump(String msg) {
		FileLog.stdDump("ServiceInfo_", msg);
	}

	public static void doDump(Exception e) {
		FileLog.stdDump("ServiceInfo_", e);
	}
}
