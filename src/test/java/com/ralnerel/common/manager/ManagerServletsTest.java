/*
 * Boots the web console in an embedded Jetty server on a free port and drives its servlets and JSP
 * pages over HTTP. It checks the effects both in the returned HTML and directly in the SCHEDULE,
 * EVENT and CALENDAR tables. The static setup seeds two sample schedules before the server starts,
 * so the scheduler that the app launches finds one event already due and one missed. Later tests
 * run in their @Order sequence and read that state. One HttpClient with a cookie manager keeps
 * cookies across all requests, and loops() counts the live scheduler loops by their stack frames.
 */
package com.ralnerel.common.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.BUSEventObj;
import com.ralnerel.schedule.EventObj;
import com.ralnerel.schedule.EventPool;
import com.ralnerel.schedule.Eventual;
import com.ralnerel.schedule.ScheduleService;
import com.ralnerel.schedule.events.eventSample;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web console as `mvn jetty:run` serves it: src/main/webapp with its web.xml, in an embedded Jetty.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ManagerServletsTest {
	/**
	 * Class name given to every schedule the tests create, both in ScheduleService.createSchedule
	 * calls and as the exefile form field.
	 */
	private static final String SAMPLE = "com.ralnerel.schedule.events.eventSample";
	/**
	 * Gives 14 digits: the 8-digit day, then hours, minutes and seconds, so 10:30:00 on a day ends
	 * in 103000; the STARTTIME and NEXTTIME columns are compared as this text.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyyMMddHHmmss");
	private static Server server;
	/**
	 * Root URL carrying the port Jetty actually bound; set in start() and used by get and post.
	 */
	private static String base;
	/**
	 * The cookie manager keeps cookies between requests, so a page fetched after
	 * CreateSchedule?cmd=2 comes from the same client.
	 */
	private static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	/**
	 * SID of the TEST-J9 schedule, whose first event becomes due just before the server starts;
	 * later tests wait on its events.
	 */
	private static String sampleSid;

	/**
	 * Seeds the database first and starts the server second, because the app starts the scheduler
	 * when it loads and that first pass must find both schedules already in place.
	 */
	@BeforeAll
	public static void start() throws Exception {
		// Removes schedules left by an earlier run that match the pattern, so that looking one up
		// by name finds the one made here.
		clean("TEST-J%");
		// a daily eventSample schedule whose first event is due when the service starts with the app
		String due = TIME.format(new Date(System.currentTimeMillis() + 1500));
		// The last argument is the remark, as the event list shows in a later test.
		assertTrue(ScheduleService.createSchedule("TEST-J9", SAMPLE, "", due, "3", "1", "0", "1", "TEST-J9"));
		sampleSid = sid("TEST-J9");
		// and one whose pending event was missed while the service was down: it is skipped, not run late
		assertTrue(ScheduleService.createSchedule("TEST-J9-LATE", SAMPLE, "", tomorrow() + "000000", "3", "1", "0", "1", ""));
		// The late schedule is created for tomorrow, then moved into the past by SQL: the schedule
		// now starts two days ago with its next run one day ago, and its event starts two days
		// ago.
		String day = TIME.format(new Date(System.currentTimeMillis() - 86400000L));
		String twoDays = TIME.format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		update("UPDATE SCHEDULE SET STARTTIME = '" + twoDays + "', NEXTTIME = '" + day + "' WHERE NAME = 'TEST-J9-LATE'");
		// The SID is looked up by name because createSchedule returns only a boolean.
		update("UPDATE EVENT SET STARTTIME = '" + twoDays + "' WHERE SID = '" + sid("TEST-J9-LATE") + "'");
		// The due stamp is 1.5 s ahead and this wait is 2.5 s, so the TEST-J9 event is already due
		// when the app runs its first pass.
		Thread.sleep(2500);

		// Port 0 lets the system pick a free port; the bound one is read back from the first
		// connector.
		server = new Server(0);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading makes the web app use the test classpath's classes, so its
		// servlets and these tests work with the same ScheduleService class.
		ctx.setParentLoaderPriority(true);
		// Registers Jasper's initializer so that the JSP pages under schedule/ are compiled and
		// served.
		ctx.addBean(new ServletContextHandler.Initializer(ctx, new JettyJasperInitializer()));
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	/**
	 * Stops the scheduler loops through the console before stopping Jetty, then deletes every
	 * TEST-J schedule, including those made in setup.
	 */
	@AfterAll
	public static void stop() throws Exception {
		get("StopAllService");
		server.stop();
		clean("TEST-J%");
	}

	/**
	 * Fails the test unless the status is 200, naming the path in the message, and decodes the
	 * body as Big5, the encoding the console's pages are compared in.
	 */
	private static String get(String path) throws Exception {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
				HttpResponse.BodyHandlers.ofString(java.nio.charset.Charset.forName("Big5")));
		assertEquals(200, r.statusCode(), path);
		return r.body();
	}

	/**
	 * kv holds names and values in turn and needs an even count, or kv[i + 1] runs past the end;
	 * only the values are URL-encoded as UTF-8, so a pair "a", "x y" is sent as a=x+y.
	 */
	private static String post(String path, String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		// Unlike get, the reply is not forced to Big5; the tests look only for ASCII text in a
		// post reply.
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), path);
		return r.body();
	}

	/**
	 * Opens a fresh connection for each call and returns one string per row with the columns
	 * joined by |; a SQL NULL comes out as the text null. For example, STARTTIME, ISEXEC gives the
	 * 14-digit stamp followed by |0.
	 */
	private static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection cn = new DBToolKit().createConnection(SysInfo.CFG_CONN, true, SysInfo.TAG_CONN_EAITXN);
				Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i == 1 ? "" : "|").append(rs.getString(i));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	/**
	 * Runs one statement on its own connection, which is closed on return.
	 */
	private static void update(String sql) throws Exception {
		try (Connection cn = new DBToolKit().createConnection(SysInfo.CFG_CONN, true, SysInfo.TAG_CONN_EAITXN);
				Statement st = cn.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * SID of the first row with that exact name; get(0) throws IndexOutOfBoundsException when
	 * there is none.
	 */
	private static String sid(String name) throws Exception {
		return query("SELECT SID FROM SCHEDULE WHERE NAME = '" + name + "'").get(0);
	}

	/**
	 * Every matching schedule is deleted through ScheduleService.delSchedule rather than by plain
	 * SQL.
	 */
	private static void clean(String names) throws Exception {
		for (String sid : query("SELECT SID FROM SCHEDULE WHERE NAME LIKE '" + names + "'"))
			ScheduleService.delSchedule(sid);
	}

	private static String tomorrow() {
		// The first 8 characters of the stamp taken a day ahead, that is the yyyyMMdd part of
		// tomorrow.
		return TIME.format(new Date(System.currentTimeMillis() + 86400000L)).substring(0, 8);
	}

	/**
	 * CreateSchedule form fields as name, value pairs, starting tomorrow at 10:30:00. Tests change
	 * a value by its index: 5 is exeargv, 7 StartDate, 15 runtype and 17 targv.
	 */
	private static String[] schedule(String name, String remark) {
		return new String[] { "schname", name, "exefile", SAMPLE, "exeargv", "", "StartDate", tomorrow(), "hour", "10",
				"min", "30", "sec", "00", "runtype", "3", "targv", "1", "times", "0", "remark", remark };
	}

	/**
	 * Appends b after a in a new array; a 22-entry form plus "cmd", "0" gives 24 entries.
	 */
	private static String[] with(String[] a, String... b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * True when some radio of value 1 is checked and no radio of value 0 is.
	 */
	private static boolean started(String page) {
		return page.contains("value=\"1\" checked") && !page.contains("value=\"0\" checked");
	}

	/** The service thread sets the started status once it runs, so the page may lag a start by a moment. */
	private static boolean startedSoon() throws Exception {
		// Up to 50 polls 100 ms apart, about 5 s, before the final check decides.
		for (int i = 0; i < 50 && !started(get("ServiceMng")); i++)
			Thread.sleep(100);
		return started(get("ServiceMng"));
	}

	/**
	 * Counts live threads that have ScheduleService.startService on their stack, matched by class
	 * and method name.
	 */
	private static long loops() {
		return Thread.getAllStackTraces().values().stream().filter(t -> java.util.Arrays.stream(t).anyMatch(
				f -> f.getClassName().equals(ScheduleService.class.getName()) && f.getMethodName().equals("startService"))).count();
	}

	/**
	 * Polls every 500 ms, up to 60 times, until the two queries together return two rows: an unrun
	 * event of the late schedule and a TEST-J9 event at ISEXEC 2.
	 */
	@Test
	@Order(1)
	public void theAppStartsTheServicesOfServiceinfo() throws Exception {
		// the first pass of the scheduler started the due event and moved the late schedule on
		for (int i = 0; i < 60 && query("SELECT EID FROM EVENT E, SCHEDULE S WHERE S.SID = E.SID AND S.NAME = 'TEST-J9-LATE' AND E.ISEXEC = 0").size()
				+ query("SELECT EID FROM EVENT WHERE SID = '" + sampleSid + "' AND ISEXEC = 2").size() < 2; i++)
			Thread.sleep(500);
		// Waits one more second before counting, then expects exactly one loop and a started
		// ScheduleService row.
		Thread.sleep(1000);
		assertEquals(1, loops());
		String page = get("ServiceMng");
		assertTrue(page.contains("<td>ScheduleService</td>"), page);
		assertTrue(started(page), page);
	}

	@Test
	@Order(2)
	public void serviceMngStopsStartsAndReloadsOneService() throws Exception {
		// Action 2 must answer SUCCESSFULLY!, Action 0 must show the value-0 radio checked without
		// that message, and Action 1 must bring the started state back.
		String page = post("ServiceMng", "ServiceName", "ScheduleService", "Action", "2", "PAGEID", "S0001");
		assertTrue(page.contains("SUCCESSFULLY!"), page);
		page = post("ServiceMng", "ServiceName", "ScheduleService", "Action", "0", "PAGEID", "S0001");
		assertTrue(page.contains("value=\"0\" checked"), page);
		assertFalse(page.contains("SUCCESSFULLY!"), page);
		post("ServiceMng", "ServiceName", "ScheduleService", "Action", "1", "PAGEID", "S0001");
		assertTrue(startedSoon());
		// The same one-second pause as in the first test, taken before the loop count.
		Thread.sleep(1000);
		assertEquals(1, loops(), "the stopped loop ends instead of running beside the new one");
	}

	@Test
	@Order(2)
	public void aServiceIsFoundAtItsPlaceInItsOwnList() throws Exception {
		// Needs no server: the collection is built from an inline document of two services, and
		// ScheduleService, listed second, must be at index 1 counting from 0.
		com.ralnerel.common.UITCXmlDoc doc = new com.ralnerel.common.UITCXmlDoc();
		doc.loadxml("<serviceinfo><service name=\"BusScheduleService\" type=\"1\">com.ralnerel.schedule.BusScheduleService</service>"
				+ "<service name=\"ScheduleService\" type=\"1\">com.ralnerel.schedule.ScheduleService</service></serviceinfo>");
		com.ralnerel.common.service.APServiceCollection c = new com.ralnerel.common.service.APServiceCollection(doc);
		assertEquals(1, c.getServiceIndex("ScheduleService"));
		assertEquals("ScheduleService", c.getServiceName(c.getServiceIndex("ScheduleService")));
	}

	@Test
	@Order(3)
	public void stopAllAndStartAllService() throws Exception {
		get("StopAllService");
		assertTrue(get("ServiceMng").contains("value=\"0\" checked"));
		// the loop ends at once when it waits, or after its pass and one wait when it was running one
		for (int i = 0; i < 650 && loops() > 0; i++)
			Thread.sleep(100);
		// The poll above gives up after 650 tries of 100 ms, about 65 s, so a loop still alive
		// then fails here.
		assertEquals(0, loops());
		get("StartAllService");
		assertTrue(startedSoon());
		// StartAllService must leave exactly one loop once the page shows the service started.
		assertEquals(1, loops());
	}

	@Test
	@Order(4)
	public void createScheduleCreatesEditsAndDeletes() throws Exception {
		// the form posts UTF-8, as CreateSchedule reads it; Chinese text comes back in the Big5 pages
		assertTrue(get("schedule/CreSch.jsp").contains("accept-charset=\"UTF-8\""));
		// Name and remark hold Chinese text, and index 5 replaces the empty exeargv with a
		// comma-separated Chinese value, so the test spans UTF-8 input and Big5 output.
		String[] chinese = schedule("TEST-J4-A 測試", "第一");
		chinese[5] = "簡訊,通知";
		// cmd 0 creates; the reply points to CreSch-1.jsp with msg=insy, which that page shows as
		// Schedule created.
		assertTrue(post("CreateSchedule", with(chinese, "cmd", "0")).contains("schedule/CreSch-1.jsp?msg=insy"));
		assertTrue(get("schedule/CreSch-1.jsp?msg=insy").contains("Schedule created."));
		String sid = sid("TEST-J4-A 測試");
		assertTrue(get("ScheduleList").contains("<td>TEST-J4-A 測試</td><td>" + SAMPLE + "</td><td>簡訊,通知</td>"));
		// The single event starts at StartDate followed by hour, min and sec, that is tomorrow's
		// date then 103000, with ISEXEC 0.
		assertEquals(List.of(tomorrow() + "103000|0"), query("SELECT STARTTIME, ISEXEC FROM EVENT WHERE SID = '" + sid + "'"));

		// cmd=2 with a sid loads the schedule; the form fetched in a second request must then be
		// an edit (cmd 1) of that sid with every field filled in.
		assertTrue(get("CreateSchedule?cmd=2&sid=" + sid).contains("'schedule/CreSch.jsp'"));
		String form = get("schedule/CreSch.jsp");
		assertTrue(form.contains("name=\"cmd\" value=\"1\"") && form.contains("name=\"sid\" value=\"" + sid + "\""), form);
		assertTrue(form.contains("value=\"TEST-J4-A 測試\"") && form.contains("value=\"簡訊,通知\"") && form.contains("value=\"第一\"") && form.contains("value=\"3\" selected"), form);

		// Edit: the same form with a new name and remark, the sid appended, and runtype set to 2
		// at index 15.
		String[] changed = with(schedule("TEST-J4-B", "second"), "cmd", "1", "sid", sid);
		changed[15] = "2";
		assertTrue(post("CreateSchedule", changed).contains("msg=mody"));
		assertEquals(List.of("TEST-J4-B|second|2"), query("SELECT NAME, REMARK, RUNTYPE FROM SCHEDULE WHERE SID = '" + sid + "'"));
		// After the edit, the old event is at ISEXEC -2 and a new one at 0 follows it in EID
		// order.
		assertEquals(List.of("-2", "0"), query("SELECT ISEXEC FROM EVENT WHERE SID = '" + sid + "' ORDER BY EID"));

		// cmd 1 without a sid answers modn and cmd 3 without one answers deln; the J4-C form must
		// not create a schedule.
		assertTrue(post("CreateSchedule", with(schedule("TEST-J4-C", ""), "cmd", "1")).contains("msg=modn"));
		assertTrue(post("CreateSchedule", "cmd", "3").contains("msg=deln"));
		assertTrue(query("SELECT SID FROM SCHEDULE WHERE NAME = 'TEST-J4-C'").isEmpty());

		// Deleting by sid answers dely and removes both the schedule row and all its events.
		assertTrue(get("CreateSchedule?cmd=3&sid=" + sid).contains("msg=dely"));
		assertTrue(query("SELECT SID FROM SCHEDULE WHERE SID = '" + sid + "' UNION ALL SELECT SID FROM EVENT WHERE SID = '" + sid + "'").isEmpty());
	}

	@Test
	@Order(5)
	public void scheduleListShowsEverySchedule() throws Exception {
		// Args a,b; the list row must begin with the SID, then the name, class and args.
		assertTrue(ScheduleService.createSchedule("TEST-J5", SAMPLE, "a,b", tomorrow() + "080000", "2", "6", "3", "1", "list me"));
		String sid = sid("TEST-J5");
		String page = get("ScheduleList");
		assertTrue(page.contains("<tr><td>" + sid + "</td><td>TEST-J5</td><td>" + SAMPLE + "</td><td>a,b</td>"), page);
		// The edit and event links carry the sid, with & written as &amp; in the HTML.
		assertTrue(page.contains("CreateSchedule?cmd=2&amp;sid=" + sid) && page.contains("EventList?cmd=0&amp;sid=" + sid), page);
		// The setup schedule must still be listed, since it is only removed in stop().
		assertTrue(page.contains("<td>" + sampleSid + "</td><td>TEST-J9</td>"), page);
	}

	@Test
	@Order(6)
	public void eventListListsShowsAndReschedulesEvents() throws Exception {
		assertTrue(ScheduleService.createSchedule("TEST-J6", SAMPLE, "", tomorrow() + "090000", "3", "1", "0", "1", "remark J6"));
		String sid = sid("TEST-J6");
		// A new schedule has a single event, so the first row is its EID.
		String eid = query("SELECT EID FROM EVENT WHERE SID = '" + sid + "'").get(0);
		// cmd=0 lists one sid's events as EID link, start, class, ISEXEC 0 and remark, and must
		// not show TEST-J9's first event.
		String page = get("EventList?cmd=0&sid=" + sid);
		assertTrue(page.contains(eid + "</a></td><td>" + tomorrow() + "090000</td><td>" + SAMPLE + "</td><td>0</td><td>remark J6</td>"), page);
		assertFalse(page.contains(query("SELECT MIN(EID) FROM EVENT WHERE SID = '" + sampleSid + "'").get(0)), page);

		// cmd=1 shows one event's form holding its eid and current start time.
		page = get("EventList?cmd=1&eid=" + eid);
		assertTrue(page.contains("name=\"eid\" value=\"" + eid + "\"") && page.contains("value=\"" + tomorrow() + "090000\""), page);

		String later = tomorrow() + "213000";
		// cmd=2 posts a new start time; the event takes the new stamp and keeps ISEXEC 0.
		assertTrue(post("EventList", "cmd", "2", "eid", eid, "starttime", later).contains("'schedule/CreSch-1.jsp?msg=updeventy'"));
		assertEquals(List.of(later + "|0"), query("SELECT STARTTIME, ISEXEC FROM EVENT WHERE EID = '" + eid + "'"));
	}

	@Test
	@Order(7)
	public void eventMonitorListsTheRunningEvent() throws Exception {
		// Waits up to 70 s for a TEST-J9 event at ISEXEC 2, then 2 s more before reading the
		// monitor.
		for (int i = 0; i < 70 && query("SELECT EID FROM EVENT WHERE SID = '" + sampleSid + "' AND ISEXEC = 2").isEmpty(); i++)
			Thread.sleep(1000);
		Thread.sleep(2000);
		String page = get("EventMonitor");
		// (?s) lets .* cross line breaks; the cell must read This Event Test : followed by digits
		// and then Status : 2, beside a cell holding 2.
		assertTrue(page.matches("(?s).*<td>This Event Test : \\d+Status : 2</td><td>2</td>.*"), page);
	}

	@Test
	@Order(8)
	public void buildCalendarFillsAYear() throws Exception {
		// The reply must start with Calendar and the year must get 365 rows, one per day; the
		// January and December rows pin the WEEK, ISWORK, WORKSTART and WORKEND values stored.
		assertTrue(get("BuildCalendar?CalYear=2027").startsWith("Calendar"));
		assertEquals(List.of("365"), query("SELECT COUNT(*) FROM CALENDAR WHERE YEAR = '2027'"));
		assertEquals(List.of("01|5|1|090000|180000", "02|6|0|090000|180000", "03|7|0|090000|180000", "04|1|1|090000|180000"),
				query("SELECT DAY, WEEK, ISWORK, WORKSTART, WORKEND FROM CALENDAR WHERE YEAR = '2027' AND MONTH = '01' AND DAY < '05' ORDER BY DAY"));
		assertEquals(List.of("1|1"), query("SELECT WEEK, ISWORK FROM CALENDAR WHERE YEAR = '2027' AND MONTH = '12' AND DAY = '27'"));
	}

	@Test
	@Order(9)
	public void scheduleServiceRunsTheDueEventAndCreatesTheNext() throws Exception {
		// The first event is the one with the smallest EID; it is polled every second, up to 200
		// times, until ISEXEC reads 1.
		String first = query("SELECT MIN(EID) FROM EVENT WHERE SID = '" + sampleSid + "'").get(0);
		for (int i = 0; i < 200 && !query("SELECT ISEXEC FROM EVENT WHERE EID = '" + first + "'").equals(List.of("1")); i++)
			Thread.sleep(1000);
		assertEquals(List.of("1"), query("SELECT ISEXEC FROM EVENT WHERE EID = '" + first + "'"));
		// Exactly one later event must exist, unrun, and the schedule's own STARTTIME must equal
		// its start.
		List<String> next = query("SELECT E.STARTTIME, E.ISEXEC, S.STARTTIME FROM EVENT E, SCHEDULE S WHERE S.SID = E.SID AND E.SID = '" + sampleSid + "' AND E.EID > '" + first + "'");
		assertEquals(1, next.size());
		String[] n = next.get(0).split("\\|");
		assertEquals("0", n[1]);
		assertEquals(n[0], n[2]);
		// The next start must be the first event's due stamp plus one calendar day, added with
		// Calendar so that month and year ends roll over.
		String due = query("SELECT STARTTIME FROM EVENT WHERE EID = '" + first + "'").get(0);
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(TIME.parse(due));
		c.add(java.util.Calendar.DAY_OF_MONTH, 1);
		assertEquals(TIME.format(c.getTime()), n[0]);

		// The comparison of STARTTIME with the current stamp comes back as TRUE or FALSE. The
		// oldest event must be at -2 in the past, the newest at 0 in the future, with exactly one
		// such row and every other at -2.
		String late = sid("TEST-J9-LATE");
		List<String> events = query("SELECT ISEXEC, STARTTIME > '" + TIME.format(new Date()) + "' FROM EVENT WHERE SID = '" + late + "' ORDER BY EID");
		assertEquals("-2|FALSE", events.get(0));
		assertEquals("0|TRUE", events.get(events.size() - 1));
		assertEquals(1, java.util.Collections.frequency(events, "0|TRUE"), events.toString());
		assertTrue(events.stream().allMatch(e -> e.startsWith("-2|") || e.equals("0|TRUE")), events.toString());
	}

	@Test
	@Order(10)
	public void createScheduleKeepsItsExecTypeAndRefusesATimeThatDoesNotMove() throws Exception {
		// The last argument 2 must reach the EXECTYPE of both the schedule and its event.
		assertTrue(ScheduleService.createSchedule("TEST-J4-TYPE", SAMPLE, "", tomorrow() + "080000", "3", "1", "0", "2", ""));
		String sid = sid("TEST-J4-TYPE");
		assertEquals(List.of("2|2"), query("SELECT S.EXECTYPE, E.EXECTYPE FROM SCHEDULE S, EVENT E WHERE S.SID = E.SID AND S.SID = '" + sid + "'"));
		// an interval of 0 or an unknown run type never reaches the present: nothing is created
		String[] zero = schedule("TEST-J4-ZERO", "");
		// Index 7 moves StartDate into the past and index 17 sets targv to 0; for badType, index
		// 15 sets runtype to 9.
		zero[7] = "20200101";
		zero[17] = "0";
		String[] badType = schedule("TEST-J4-BADTYPE", "");
		badType[7] = "20200101";
		badType[15] = "9";
		// Each post runs under a 20 s preemptive timeout, so a create that never returns fails the
		// test instead of hanging it; both must answer insn.
		for (String[] form : List.of(zero, badType))
			assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> post("CreateSchedule", with(form, "cmd", "0"))).contains("msg=insn"));
		// No event exists at the stamp these forms would give, the past date followed by 103000.
		assertEquals(List.of("0"), query("SELECT COUNT(*) FROM EVENT WHERE STARTTIME = '20200101103000'"));
	}

	@Test
	@Order(11)
	public void run22RunsTheEventBesideOtherEventsInThePool() throws Exception {
		assertTrue(ScheduleService.createSchedule("TEST-J9-RUN22", SAMPLE, "", tomorrow() + "080000", "3", "1", "0", "0", ""));
		String eid = query("SELECT EID FROM EVENT WHERE SID = '" + sid("TEST-J9-RUN22") + "'").get(0);
		// A second event object sits in the pool while run22 is called; finally removes it even
		// when an assertion fails.
		Eventual other = new eventSample();
		new EventPool().addEvent(other);
		try {
			EventObj evo = new EventObj();
			evo.eid = eid;
			evo.run22();
			// Both run22 calls must leave the event at ISEXEC -2; updateEventFlag resets it to 0
			// in between, so the second call starts from the same state.
			assertEquals(List.of("-2"), query("SELECT ISEXEC FROM EVENT WHERE EID = '" + eid + "'"));
			ScheduleService.updateEventFlag(eid, 0);
			BUSEventObj bus = new BUSEventObj();
			bus.eid = eid;
			bus.run22();
			assertEquals(List.of("-2"), query("SELECT ISEXEC FROM EVENT WHERE EID = '" + eid + "'"));
		} finally {
			new EventPool().removeEvent(other);
		}
	}
}
