/*
 * Runs the schedule event classes one at a time through run(), and once through ScheduleService,
 * against log and user tables reached over conn_aplog and the other tags. It then checks the rows
 * deleted, the BIG5 report files, the user-list files and servlet pages, and the requests a stub
 * report host receives. Seed helpers delete a key before inserting it so reruns start clean, and
 * fresh() removes an output file before the event writes it. Days are built relative to today, so
 * keep-day windows, yesterday's report and the previous month hold whenever the tests run.
 */
package com.ralnerel.schedule.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;
import com.ralnerel.common.DBConnector;
import com.ralnerel.schedule.Eventual;
import com.ralnerel.schedule.ScheduleService;

/**
 * Log cleaners, log reports, user lists, RunReport, BatchSchedule and eventSample, each run as
 * EventObj runs it: a new instance of the exefile class, doEvent(exeargv), an exception = 3.
 */
public class DbEventsTest {
	/**
	 * Reports and servlet pages are read in BIG5, the encoding of their Chinese headings and
	 * messages.
	 */
	static final Charset BIG5 = Charset.forName("BIG5");

	/**
	 * Loads the class by simple name within this package and calls doEvent on a new instance; any
	 * exception, from lookup to the event itself, becomes EventFail.
	 */
	static int run(String cls, String argv) {
		try {
			return ((Eventual) Class.forName("com.ralnerel.schedule.events." + cls).getDeclaredConstructor()
					.newInstance()).doEvent(argv);
		} catch (Exception e) {
			return Eventual.EventFail;
		}
	}

	/**
	 * Every seed statement runs on conn_aplog, yet cleaners using other tags are expected to see
	 * these rows, so the test configuration points those tags at the same database.
	 */
	static void sql(String... stmts) throws Exception {
		try (Connection cn = new DBConnector().createConnection("conn_aplog"); Statement st = cn.createStatement()) {
			for (String s : stmts)
				st.executeUpdate(s);
		}
	}

	static int count(String table, String col, String value) throws Exception {
		try (Connection cn = new DBConnector().createConnection("conn_aplog"); Statement st = cn.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table + " WHERE " + col + " = '" + value + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Calendar rolls months and years over, so day(-1) on the first of a month gives the last day
	 * of the month before.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	/**
	 * In January this gives December of the year before.
	 */
	static String prevMonth() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		return new SimpleDateFormat("yyyyMM").format(c.getTime());
	}

	static List<String> lines(File f, Charset cs) throws Exception {
		return Files.readAllLines(f.toPath(), cs);
	}

	/**
	 * Any earlier file is deleted so the assertions read only what the event writes now; a missing
	 * file is fine.
	 */
	static File fresh(String name) {
		File f = new File(name);
		f.delete();
		return f;
	}

	// ---- J11 log cleaners and DelDBLog

	static final String[][] CLEANERS = { { "APLogCleaner", "conn_aplog", "LOGID", "APPSVCBEGIN,APPSVCEND,SSOBEGIN,SSOEND" },
			{ "EAILogCleaner", "conn_eailog", "LOGID", "EAISVCBEGIN,EAISVCEND" },
			{ "POTLogCleaner", "conn_potlog", "LOGID", "LOADAPBEGIN,LOADAPEND" },
			{ "UMAAPLogCleaner", "conn_uma_ams", "ID", "AP_LOGS" },
			{ "UMAPTLogCleaner", "conn_uma_ams_AP", "ID", "PORTAL_LOGS" } };

	/**
	 * Each id goes into every listed table after its old copy is removed; ids begin with a
	 * yyyyMMdd day, which the cleaner tests vary to place rows inside or past the keep days.
	 */
	static void logRows(String col, String tables, String... ids) throws Exception {
		for (String t : tables.split(","))
			for (String id : ids)
				sql("DELETE FROM " + t + " WHERE " + col + " = '" + id + "'",
						"INSERT INTO " + t + " (" + col + ") VALUES ('" + id + "')");
	}

	@Test
	public void eachCleanerDeletesTheDaysPastKeepDaysAndKeepsTheRecentOnes() throws Exception {
		// Each cleaner gets connection tag, 62 and 9999; a row from 2000 goes and yesterday's
		// stays in every table the cleaner covers.
		String old = "2000010100000001", recent = day(-1) + "00000001";
		for (String[] c : CLEANERS) {
			logRows(c[2], c[3], old, recent);
			assertEquals(1, run(c[0], c[1] + ",62,9999"), c[0]);
			for (String t : c[3].split(",")) {
				assertEquals(0, count(t, c[2], old), c[0] + " " + t);
				assertEquals(1, count(t, c[2], recent), c[0] + " " + t);
			}
		}
	}

	@Test
	public void cleanerTakesTheOldestClearDaysAndTheKeepDaysBoundary() throws Exception {
		String t = "APPSVCBEGIN,SSOEND", d1 = "1999010100000001", d2 = "1999010200000001";
		String past = day(-62) + "00000001", kept = day(-61) + "00000001";
		logRows("LOGID", t, d1, d2, past, kept);
		// With 1 as the last field only the oldest day is cleared: d1 goes, and d2, one day later,
		// stays.
		assertEquals(1, run("APLogCleaner", "conn_aplog,62,1"));
		assertEquals(0, count("SSOEND", "LOGID", d1));
		assertEquals(1, count("SSOEND", "LOGID", d2));
		// The boundary is 62 days back: that day's row is deleted, while the row from 61 days back
		// is kept.
		assertEquals(1, run("APLogCleaner", "conn_aplog,62,9999"));
		assertEquals(0, count("SSOEND", "LOGID", past));
		assertEquals(1, count("SSOEND", "LOGID", kept));
		// mistakes: no argv (no connection tag) and a wrong field count fail and delete nothing
		logRows("LOGID", t, d1);
		assertEquals(Eventual.EventFail, run("APLogCleaner", ""));
		assertEquals(Eventual.EventFail, run("UMAPTLogCleaner", "conn_uma_ams_AP,62"));
		assertEquals(1, count("APPSVCBEGIN", "LOGID", d1));
		// DelDBLog only looks at the first log id and deletes nothing
		assertEquals(1, run("DelDBLog", "conn_aplog,0,2"));
		assertEquals(1, count("APPSVCBEGIN", "LOGID", d1));
		assertEquals(1, run("DelDBLog", ""));
		// with no log yet there is nothing to look at, and DelDBLog finishes
		sql("DELETE FROM APPSVCBEGIN");
		// Called directly rather than through run, so an exception fails the test instead of
		// reading as EventFail.
		assertEquals(Eventual.EventFinish, new DelDBLog().doEvent("conn_aplog,0,2"));
	}

	static void dropSchedule() throws Exception {
		// Removes every SCHEDULE row carrying the test name through ScheduleService, before and
		// after the test, so no earlier run's schedule fires again.
		try (Connection cn = new DBConnector().createConnection("conn_eaitxn"); Statement st = cn.createStatement();
				ResultSet rs = st.executeQuery("SELECT SID FROM SCHEDULE WHERE NAME = 'TEST-EVENTSDB'")) {
			while (rs.next())
				ScheduleService.delSchedule(rs.getString(1));
		}
	}

	@Test
	public void aScheduleRunsACleanerAndRecordsItsOutcome() throws Exception {
		String old = "2000010100000002", recent = day(0) + "00000002";
		logRows("ID", "AP_LOGS", old, recent);
		dropSchedule();
		// Due one second ahead while the test sleeps two, so the start time has passed when the
		// loop's first pass reads it.
		String due = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(System.currentTimeMillis() + 1000));
		assertTrue(ScheduleService.createSchedule("TEST-EVENTSDB", "com.ralnerel.schedule.events.UMAAPLogCleaner",
				"conn_uma_ams,62,9999", due, "3", "1", "0", "0", "TEST-EVENTSDB"));
		// The EVENT row is matched on STARTTIME equal to the due time, so only this run's event is
		// read.
		String q = "SELECT E.ISEXEC FROM EVENT E, SCHEDULE S WHERE S.SID = E.SID AND S.NAME = 'TEST-EVENTSDB' AND E.STARTTIME = '" + due + "'";
		Thread.sleep(2000);
		ScheduleService svc = new ScheduleService();
		Thread loop = new Thread(() -> svc.startService(""));
		loop.start();
		int isexec = 0;
		try {
			// Polls up to 100 times 200 ms until ISEXEC reads EventFinish; 0 is used while no
			// event row exists yet.
			for (int i = 0; i < 100 && isexec != Eventual.EventFinish; i++) {
				Thread.sleep(200);
				try (Connection cn = new DBConnector().createConnection("conn_eaitxn"); Statement st = cn.createStatement();
						ResultSet rs = st.executeQuery(q)) {
					isexec = rs.next() ? rs.getInt(1) : 0;
				}
			}
		} finally {
			svc.stopService();
			// end the pass's 60 s wait once the loop is in it, not while it is in the database
			while (loop.isAlive() && !java.util.Arrays.stream(loop.getStackTrace())
					.anyMatch(f -> f.getMethodName().equals("waitforSynch")))
				Thread.sleep(20);
			// Interrupting ends the wait early once the loop sits in it, and join gives the thread
			// ten seconds to leave.
			loop.interrupt();
			loop.join(10000);
			dropSchedule();
		}
		assertEquals(Eventual.EventFinish, isexec);
		assertEquals(0, count("AP_LOGS", "ID", old));
		assertEquals(1, count("AP_LOGS", "ID", recent));
	}

	// ---- J12 log reports

	static String apRow(String logid, String sid, String end, String bank, String acct, String amt, String sys, String txn) {
		// Builds an expected report line: fixed-width columns separated by one space, a start time
		// of the log id's day at 120000, and the bank, account and amount taken from the SIF
		// fields apLog stores.
		return String.format("%-16s %-11s %-14s %-14s %-10s %-20s %-10s %-20s %-15s %-10s %-10s %-16s", logid, sid,
				logid.substring(0, 8) + "120000", end, "FXTR01", "00110022003300", bank, acct, amt, sys, txn, "10.0.0.1");
	}

	/**
	 * Seeds one log with a begin row and SIF fields; an end row is added only when ended, so an
	 * unended log should show blank end time and codes.
	 */
	static void apLog(String logid, boolean ended) throws Exception {
		sql("DELETE FROM APPSVCBEGIN WHERE LOGID = '" + logid + "'", "DELETE FROM APPSVCEND WHERE LOGID = '" + logid + "'",
				"INSERT INTO APPSVCBEGIN (LOGID, SID, STARTTIME, TXNID, ACCTNO, SIF, COMEFROM) VALUES ('" + logid
						+ "', 'A123456789', '" + logid.substring(0, 8) + "120000', 'FXTR01', '00110022003300', "
						+ "'<SIF><REVE-TO-BANK>004</REVE-TO-BANK><REVE-TO-ACCTNO>9988776655</REVE-TO-ACCTNO>"
						+ "<REVE-TXN-AMT>1500</REVE-TXN-AMT></SIF>', '10.0.0.1')");
		if (ended)
			sql("INSERT INTO APPSVCEND (LOGID, ENDTIME, SYSMSGCODE, TXNMSGCODE) VALUES ('" + logid + "', '"
					+ logid.substring(0, 8) + "120005', '0000', 'E001')");
	}

	static void checkReport(List<String> lines, String header, List<String> rows) {
		// The first line is the heading and the second groups of = separated by spaces; the last
		// carries the row count, lines.size() - 3 leaving out heading, rule and footer, so a
		// 4-line report counts 1.
		assertTrue(lines.get(0).startsWith(header), lines.get(0));
		assertTrue(lines.get(1).matches("=+( =+)+"), lines.get(1));
		for (String r : rows)
			assertTrue(lines.contains(r), r);
		assertEquals("共" + (lines.size() - 3) + "筆", lines.get(lines.size() - 1));
	}

	@Test
	public void apLogReportWritesYesterdaysRowsWithTheSifFields() throws Exception {
		// Two logs from yesterday, one without an end, plus one from today that must be left out;
		// the file name is the argv prefix plus yesterday's day.
		String y = day(-1), a = y + "90000001", b = y + "90000002";
		apLog(a, true);
		apLog(b, false);
		apLog(day(0) + "90000001", true);
		File f = fresh("target/aplog" + y);
		assertEquals(1, run("APLogReport", "target/aplog"));
		List<String> lines = lines(f, BIG5);
		checkReport(lines, "交易序號", List.of(apRow(a, "A123456789", y + "120005", "004", "9988776655", "1500", "0000", "E001"),
				apRow(b, "A123456789", "", "004", "9988776655", "1500", "", "")));
		assertFalse(lines.stream().anyMatch(l -> l.startsWith(day(0) + "9")));
	}

	@Test
	public void logReportTakesARangeOfLogIdsAndNamesTheFileByToday() throws Exception {
		String a = "2000030190000001", b = "2000030290000001";
		apLog(a, true);
		apLog(b, true);
		File f = fresh("target/log" + day(0));
		// The two ids bound a range that holds a but not b, and the file is named by today's date
		// rather than by the range.
		assertEquals(1, run("LogReport", "target/log,2000030190000000,2000030190000009"));
		List<String> lines = lines(f, BIG5);
		checkReport(lines, "交易序號", List.of(apRow(a, "A123456789", "20000301120005", "004", "9988776655", "1500", "0000", "E001")));
		// Heading, rule, one row and the count line.
		assertEquals(4, lines.size());
	}

	@Test
	public void potLogReportWritesTheDaysOfItsRange() throws Exception {
		String a = "2000030190000001", b = "2000030290000001", c = "2000030390000001";
		// SESSID takes the id from index 6 on: 2000030190000001 gives S0190000001, as the expected
		// lines show.
		for (String id : new String[] { a, b, c })
			sql("DELETE FROM LOADAPBEGIN WHERE LOGID = '" + id + "'", "DELETE FROM LOADAPEND WHERE LOGID = '" + id + "'",
					"INSERT INTO LOADAPBEGIN (LOGID, SESSID, STARTTIME, TXNID, PAGEID, COMEFROM) VALUES ('" + id
							+ "', 'S" + id.substring(6) + "', '" + id.substring(0, 8) + "090000', 'LOGIN', 'P0001', '10.0.0.2')",
					"INSERT INTO LOADAPEND (LOGID, ENDTIME, SYSMSGCODE, TXNMSGCODE) VALUES ('" + id + "', '"
							+ id.substring(0, 8) + "090001', '0000', '0000')");
		File f = fresh("target/potlog20000301");
		// The range names its first and last day; the third day's log must not appear, and the
		// file takes the first day's name.
		assertEquals(1, run("PotLogReport", "target/potlog,20000301,20000302"));
		List<String> lines = lines(f, BIG5);
		String fmt = "%-16s %-11s %-14s %-14s %-10s %-20s %-10s %-10s %-16s";
		checkReport(lines, "交易序號", List.of(
				String.format(fmt, a, "S0190000001", "20000301090000", "20000301090001", "LOGIN", "P0001", "0000", "0000", "10.0.0.2"),
				String.format(fmt, b, "S0290000001", "20000302090000", "20000302090001", "LOGIN", "P0001", "0000", "0000", "10.0.0.2")));
		assertFalse(lines.stream().anyMatch(l -> l.startsWith(c)));
	}

	// ---- J13 user lists (events)

	static void users(String... sidDate) throws Exception {
		// Reads the arguments as SID, CRTDATE pairs and reinserts each user.
		for (int i = 0; i < sidDate.length; i += 2)
			sql("DELETE FROM USERPROFILE WHERE SID = '" + sidDate[i] + "'",
					"INSERT INTO USERPROFILE (SID, CRTDATE) VALUES ('" + sidDate[i] + "', '" + sidDate[i + 1] + "')");
	}

	@Test
	public void userListsWriteTheUsersOfTheirPeriod() throws Exception {
		String prev = prevMonth();
		users("Z000000001", "20000215", "Z000000002", "20000301", "Z000000003", "20000331", "Z000000004", "20000401",
				"Z000000005", prev + "15", "Z000000006", "99991231");
		File all = fresh("target/all" + prev + ".txt");
		// AllUserList with -1 writes the file named for the previous month and is expected to hold
		// every user created up to it, but not the far-future one.
		assertEquals(1, run("AllUserList", "target/all,-1"));
		List<String> sids = lines(all, StandardCharsets.US_ASCII);
		assertTrue(sids.containsAll(List.of("Z000000001", "Z000000002", "Z000000003", "Z000000004", "Z000000005")), sids.toString());
		assertFalse(sids.contains("Z000000006"));
		File nu = fresh("target/new200003.txt");
		// NewUserList for one month lists only the users created within it, the two on its first
		// and last day, in this order.
		assertEquals(1, run("NewUserList", "target/new,200003,webmanager"));
		assertEquals(List.of("Z000000002", "Z000000003"), lines(nu, StandardCharsets.US_ASCII));
		// no argv: nothing is done
		assertEquals(Eventual.NOEvent, run("NewUserList", ""));
	}

	@Test
	public void userListServletsWriteTheListOfTheMonthAsked() throws Exception {
		users("Z000000002", "20000301", "Z000000003", "20000331", "Z000000004", "20000401");
		// Port 0 lets Jetty pick a free port, read back from the connector to build the base URL.
		Server server = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(AllUserList.class, "/AllUserList");
		ctx.addServlet(NewUserList.class, "/NewUserList");
		server.setHandler(ctx);
		server.start();
		try {
			String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
			HttpClient http = HttpClient.newHttpClient();
			File f = fresh("target/webnew200003.txt");
			String ok = http.send(HttpRequest.newBuilder(URI.create(base + "NewUserList?StartDate=200003&path=target/webnew")).build(),
					HttpResponse.BodyHandlers.ofString(BIG5)).body();
			assertTrue(ok.contains("清單已產生成功"), ok);
			assertEquals(List.of("Z000000002", "Z000000003"), lines(f, StandardCharsets.US_ASCII));
			// no StartDate: nothing is written and the page says it failed
			String no = http.send(HttpRequest.newBuilder(URI.create(base + "AllUserList?path=target/weball")).build(),
					HttpResponse.BodyHandlers.ofString(BIG5)).body();
			assertTrue(no.contains("清單已產生失敗"), no);
			// a path outside the working directory is refused and nothing is written there
			File out = new File(System.getProperty("java.io.tmpdir"), "userlist" + System.nanoTime());
			for (String list : new String[] { "AllUserList", "NewUserList" }) {
				String off = http.send(HttpRequest.newBuilder(URI.create(base + list + "?StartDate=200003&path=" + out.getPath())).build(),
						HttpResponse.BodyHandlers.ofString(BIG5)).body();
				File written = new File(out.getPath() + "200003.txt");
				// A file written outside the working directory is deleted here, and its existence
				// fails the test.
				assertFalse(written.exists() && written.delete(), list);
				assertTrue(off.contains("清單已產生失敗"), list + off);
			}
		} finally {
			server.stop();
		}
	}

	// ---- J20 RunReport, J21 BatchSchedule

	static int freePort() throws Exception {
		// Binds port 0 to learn a free port and closes it at once; nothing is bound afterwards,
		// which the batch test uses for URLs that refuse connections.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Keeps the stub host's log lines that contain this run's mark and drops everything up to the
	 * first space, so runs sharing the log file do not mix.
	 */
	static List<String> hostLog(String mark) throws Exception {
		List<String> r = new ArrayList<String>();
		for (String l : Files.readAllLines(new File("logs/ReportHost.log").toPath()))
			if (l.contains(mark))
				r.add(l.substring(l.indexOf(' ') + 1));
		return r;
	}

	@Test
	public void runReportAndBatchScheduleRequestTheReportHostInOrder() throws Exception {
		int port = freePort();
		String url = "http://127.0.0.1:" + port + "/", mark = "r" + System.nanoTime();
		// RunReport is expected to add the previous month as yyyymm to each URL.
		String q = "?yyyymm=" + prevMonth();
		try (StubProcess host = new StubProcess("ReportHost.java", port, String.valueOf(port))) {
			assertEquals(1, run("RunReport", url + mark + "/report1.jsp"));
			assertEquals(List.of("GET /" + mark + "/report1.jsp" + q), hostLog(mark));
			assertEquals(Eventual.EventFail, run("RunReport", ""));

			// exception 1 ignores a failed event; exception 0 stops the batch with 3; wait 0 goes on at once
			File xml = new File("target/batch-" + mark + ".xml");
			String ev = "<event action=\"com.ralnerel.schedule.events.RunReport\" wait=\"0\" runtimes=\"1\" ";
			Files.writeString(xml.toPath(), "<batch>" + ev + "exception=\"1\" argv=\"" + url + mark + "/a\"/>" + ev
					+ "exception=\"1\" argv=\"http://127.0.0.1:" + freePort() + "/down\"/>" + ev + "exception=\"0\" argv=\""
					+ url + mark + "/b\"/>" + "</batch>");
			// The first batch goes on past the failed request because its exception is 1, so a and
			// b are both requested and the batch returns 1.
			assertEquals(1, run("BatchSchedule", "0," + xml.getPath()));
			Files.writeString(xml.toPath(), "<batch>" + ev + "exception=\"0\" argv=\"http://127.0.0.1:" + freePort()
					+ "/down\"/>" + ev + "exception=\"0\" argv=\"" + url + mark + "/c\"/></batch>");
			// Here the first event fails with exception 0, so the batch stops with EventFail and c
			// is never requested.
			assertEquals(Eventual.EventFail, run("BatchSchedule", "0," + xml.getPath()));
			assertEquals(List.of("GET /" + mark + "/report1.jsp" + q, "GET /" + mark + "/a" + q, "GET /" + mark + "/b" + q),
					hostLog(mark));
		}
	}

	// ---- J22 eventSample: running (status 2, a message per pass) until its 100 passes end

	@Test
	public void eventSampleRunsItsPassesThenFinishes() throws Exception {
		eventSample ev = new eventSample();
		// A lambda cannot assign a local, so the result goes through a one-element array; it is
		// read only after isAlive returns false, which makes the thread's writes visible.
		int[] rt = { 0 };
		Thread t = new Thread(() -> rt[0] = ev.doEvent(""));
		t.start();
		// Waits for the first pass's message so the status is checked while the event is still
		// running.
		while (ev.getMessage().isEmpty())
			Thread.sleep(10);
		assertEquals(Eventual.EventRunning, ev.getStatus());
		assertTrue(ev.getMessage().startsWith("This Event Test : 0"), ev.getMessage());
		// each interrupt ends one pass's one-second wait early
		while (t.isAlive()) {
			// Without interrupts the 100 passes of one second each would take about 100 seconds.
			t.interrupt();
			Thread.sleep(5);
		}
		assertEquals(Eventual.EventFinish, rt[0]);
		assertEquals(Eventual.EventFinish, ev.getStatus());
		// The last message is from pass 99, the hundredth pass counting from 0.
		assertTrue(ev.getMessage().startsWith("This Event Test : 99"), ev.getMessage());
	}
}
