/*
 * Runs an embedded Jetty server on a free local port with three servlets. Host decodes TxnData
 * through one of two CTomService copies chosen by path and echoes REVE-NAME and REVE-VP7 in a CSof
 * reply; Portal renders a UBContent page loaded from PAGEINFO; a static servlet serves pages for
 * CHTMLParse. start must run before the tests, because base, read from the bound connector, begins
 * every URL they call; stop shuts the server down after all of them. The portal test chains
 * Portal, the page's TOM SIF, Host and NameAction in one request.
 */
package com.ralnerel.common.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnerel.common.ContentAdaptive;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.tom.CRecord;
import com.ralnerel.common.tom.CSof;
import com.ralnerel.common.utilities.SofToolkit;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.var.VarList;
import com.ralnerel.tom.Tom;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The servlets a caller writes on these classes, in an embedded Jetty on 127.0.0.1: a host that decodes
 * TOM requests with CTomService (/EAIService/common or /EAIService/tom for the two copies) and answers with
 * CSof or SofToolkit, a portal page served by UBContent, and a static page for CHTMLParse.
 */
public class PortalAndHostTest {
	/**
	 * Shared by every test; it is set in start and shut down in stop.
	 */
	static Server server;
	static String base;

	public static class Host extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The request is decoded in the system encoding before TxnData is read.
			req.setCharacterEncoding(StringTool.getSystemEnc());
			// The path /tom selects com.ralnerel.tom.CTomService and any other path under
			// /EAIService selects the utilities copy, so one servlet serves both.
			String sif = req.getPathInfo().equals("/tom") ? com.ralnerel.tom.CTomService.getParameter("TxnData", req)
					: com.ralnerel.common.utilities.CTomService.getParameter("TxnData", req);
			UITCXmlDoc doc = new UITCXmlDoc();
			String reply;
			// A missing TxnData, or a SIF that fails to parse, yields the error SOF PX003.
			if (sif == null || doc.loadxml(sif) != 0)
				reply = SofToolkit.buildErrMsg(null, "PX003", "0000");
			else {
				// The reply echoes REVE-NAME and REVE-VP7 in detail record 0, with both messages
				// 0000, so the test can check what arrived.
				CSof sof = new CSof(doc.getNodeValue("REVE-CODE"));
				sof.setTxnMsg("0000", "OK");
				sof.setSysMsg("0000", "OK");
				CRecord rec = sof.newRecord(CSof.DETAILREC, "0");
				rec.addElement("SEND-NAME", doc.getNodeValue("REVE-NAME"));
				rec.addElement("SEND-VP7", doc.getNodeValue("REVE-VP7"));
				sof.detail.add(rec);
				reply = sof.getResult();
			}
			resp.setContentType("text/xml; charset=Big5");
			resp.getWriter().write(reply);
		}
	}

	public static class Portal extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The page id comes from the query string; the other parameters reach UBContent
			// through req.
			UBContent page = new UBContent(req.getParameter("pageid"), req);
			resp.setContentType("text/xml; charset=UTF-8");
			// HTML is written only when doContent succeeds, so an expired page gives an empty
			// body; dispose runs whether or not it succeeded.
			if (page.doContent(req))
				resp.getWriter().write(page.getHTML());
			page.dispose();
		}
	}

	/** The page's action: puts the host's SEND-NAME into the document the template reads. */
	public static class NameAction implements ContentAdaptive {
		public int prepareAction() {
			return TRAN_FINISH;
		}

		public int finishAction() {
			return TRAN_FINISH;
		}

		public int runAction(VarList varList, Tom tom, UITCXmlDoc doc) {
			// Reads SEND-NAME from the host's first detail record into a data/NAME node, which the
			// template reaches as [[%%doc.NAME%%]].
			doc.createDoc("data");
			Node n = doc.addChild(doc.getRoot(), "NAME");
			doc.setNodeValue(n, tom.getSofData("SEND-DETAIL-REC", 0, "SEND-NAME"));
			return TRAN_FINISH;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below into base.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addServlet(new ServletHolder(new Host()), "/EAIService/*");
		ctx.addServlet(new ServletHolder(new Portal()), "/Portal");
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Under /static, head.html has a HEAD element and any other path returns a page
				// without one.
				resp.getWriter().write(req.getPathInfo().equals("/head.html") ? "<html><HEAD>\n<title>t</title></HEAD>\n<body>b</body></html>\n"
						: "<body>no head</body>\n");
			}
		}), "/static/*");
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static String get(String url) throws Exception {
		// Reads the whole body as UTF-8; an HTTP error status throws instead of returning a body.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void hostDecodesEachIstomModeAndAnswersWithASof() throws Exception {
		// Each pair names the copy and the istom mode; the tom copy is tried with modes 1 and 2
		// only.
		String[][] cases = { { "common", "1" }, { "common", "2" }, { "common", "3" }, { "tom", "1" }, { "tom", "2" } };
		for (String[] c : cases) {
			Tom tom = new Tom("ECHO");
			tom.setTA("REVE-NAME", "n " + c[0] + c[1]);
			tom.setTA("REVE-VP7", "SIGNED" + c[1]);
			// For every mode set here, both fields must come back unchanged.
			tom.set_istom(Integer.parseInt(c[1]));
			tom.setConnType("POST");
			tom.set_TxnUrl(base + "/EAIService/" + c[0]);
			tom.doTxn();
			assertEquals("0000", tom.get_SysMsg(), c[0] + c[1]);
			assertEquals("0000", tom.get_TxnMsg());
			assertEquals("n " + c[0] + c[1], tom.getSofData("SEND-DETAIL-REC", 0, "SEND-NAME"));
			assertEquals("SIGNED" + c[1], tom.getSofData("SEND-DETAIL-REC", 0, "SEND-VP7"));
		}
		// istom 3 with a SIF that has no REVE-VP7: the SIF comes through as it is
		Tom plain = new Tom("ECHO");
		plain.setTA("REVE-NAME", "no p7");
		plain.set_istom(3);
		plain.set_TxnUrl(base + "/EAIService/common");
		plain.doTxn();
		assertEquals("no p7", plain.getSofData("SEND-DETAIL-REC", 0, "SEND-NAME"));
		// the tom copy knows no istom 3: the hex it hands on is no SIF, and the host answers with the error SOF
		Tom tom = new Tom("ECHO");
		tom.set_istom(3);
		tom.set_TxnUrl(base + "/EAIService/tom");
		tom.doTxn();
		assertEquals("PX003", tom.get_SysMsg());
		// a request with istom but no TxnData: both copies give null, and the host answers with the error SOF
		for (String copy : new String[] { "common", "tom" })
			for (String istom : new String[] { "1", "2", "3" })
				assertTrue(get(base + "/EAIService/" + copy + "?istom=" + istom).contains("PX003"), copy + istom);
	}

	@Test
	public void portalPageIsLoadedFromItsTableAndRendered() throws Exception {
		// The page's TOM SIF posts to Host and sends REVE-ACCT-NO, which PARA fills from the
		// page's acct parameter, as REVE-NAME.
		String tomSif = "<sif><txnid>ECHO</txnid><connection url='" + base + "/EAIService/common' urltype='URL' conntype='POST'/>"
				+ "<argv type='VAR' tomname='REVE-NAME' value='REVE-ACCT-NO'/></sif>";
		try (Connection cn = new DBConnector().createConnection("conn_pottxn"); Statement st = cn.createStatement()) {
			st.executeUpdate("DELETE FROM PAGEINFO WHERE PAGEID IN ('PGT9', 'PGT9OLD')");
			PreparedStatement ps = cn.prepareStatement("INSERT INTO PAGEINFO (PAGEID, PARA, TOM, HTML, ACTION, SOF, ENDDATE)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)");
			// Two otherwise identical pages that differ only in ENDDATE: PGT9 is still valid and
			// PGT9OLD is past its end.
			for (String id : new String[] { "PGT9", "PGT9OLD" }) {
				ps.setString(1, id);
				ps.setString(2, "<para><argv type='PAGE' value='acct' varname='REVE-ACCT-NO'/></para>");
				ps.setString(3, tomSif);
				ps.setString(4, "<p>[[%%doc.NAME%%]]</p>");
				ps.setString(5, "<actions><action class='" + NameAction.class.getName() + "'/></actions>");
				ps.setString(6, "<SEND><SEND-HTML>SEND-HTML</SEND-HTML><SEND-RETN-CODE>SEND-RETN-CODE</SEND-RETN-CODE></SEND>");
				ps.setString(7, id.equals("PGT9") ? "99991231" : "20000101");
				ps.executeUpdate();
			}
		}
		String xml = get(base + "/Portal?pageid=PGT9&acct=0123");
		// The account number travels acct, REVE-ACCT-NO, REVE-NAME, SEND-NAME and doc.NAME, and
		// the rendered HTML arrives escaped inside SEND-HTML.
		assertTrue(xml.contains("<SEND-HTML>&lt;p&gt;0123&lt;/p&gt;</SEND-HTML>"), xml);
		assertTrue(xml.contains("<SEND-RETN-CODE>0000</SEND-RETN-CODE>"), xml);
		assertEquals("", get(base + "/Portal?pageid=PGT9OLD&acct=0123")); // no longer valid: no page
	}

	@Test
	public void pageIsFetchedWithItsBaseTag() {
		// The address is given without a scheme; the expected page shows the scheme added and a
		// BASE tag for the page's directory inserted right after HEAD.
		CHTMLParse parse = new CHTMLParse(base.substring("http://".length()) + "/static/head.html");
		assertEquals("<html><HEAD>\n<BASE HREF=\"" + base + "/static/\" />\n<title>t</title></HEAD>\n<body>b</body></html>\n",
				parse.printHTMLCode());
		parse.parsePage(base + "/static/nohead.html");
		// Without a HEAD element, a Head block holding the BASE tag is placed before the page.
		assertEquals("<Head>\n<BASE HREF=\"" + base + "/static/\" />\n</Head>\n<body>no head</body>\n", parse.printHTMLCode());
		// The test expects no page from port 1, so the printed code is empty.
		parse.parsePage("127.0.0.1:1/none.html");
		assertEquals("", parse.printHTMLCode());
		// a link in the query neither stops the scheme being added nor moves the base; a bare host's base is its root
		parse.parsePage(base.substring("http://".length()) + "/static/nohead.html?from=http://x.example/a/b");
		assertEquals("<Head>\n<BASE HREF=\"" + base + "/static/\" />\n</Head>\n<body>no head</body>\n", parse.printHTMLCode());
		assertEquals("<BASE HREF=\"https://x.example/\" />", parse.filterBaseUrl("https://x.example"));
	}
}
