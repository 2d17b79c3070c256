/*
 * Drives BusScheduleService against the BUSSCHDL table, reading and changing rows directly over
 * conn_aptxn to set up due and missed times. The loop tests run startService on a daemon thread,
 * wait by polling row status or the thread's stack, then call stopService, so a hung loop cannot
 * keep the JVM alive. Times are yyyyMMddHHmmss strings, whose string order is time order, which
 * the compareTo checks rely on.
 */
package com.ralnerel.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.SysInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class BusScheduleServiceTest {

	private static final String SAMPLE = "com.ralnerel.schedule.events.eventSample";

	/**
	 * Returns EXECSTATUS, LASTTIME, NEXTTIME and LASTFINISHED in that order.
	 */
	private static String[] row(String sid) throws Exception {
		try (Connection cn = new DBToolKit().createConnection(SysInfo.CFG_CONN, true, "conn_aptxn");
				Statement st = cn.createStatement();
				ResultSet rs = st.executeQuery("SELECT EXECSTATUS, LASTTIME, NEXTTIME, LASTFINISHED FROM BUSSCHDL WHERE SID = '" + sid + "'")) {
			rs.next();
			return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
		}
	}

	private static void setNextTime(String sid, String nexttime) throws Exception {
		try (Connection cn = new DBToolKit().createConnection(SysInfo.CFG_CONN, true, "conn_aptxn");
				Statement st = cn.createStatement()) {
			st.executeUpdate("UPDATE BUSSCHDL SET NEXTTIME = '" + nexttime + "' WHERE SID = '" + sid + "'");
		}
	}

	/**
	 * Deleting first makes each add create a new row even when an earlier run left one with the
	 * same id.
	 */
	private static void add(String sid, String exefile, String freq) {
		BusScheduleService.delSchedule(sid);
		assertTrue(BusScheduleService.updateSchedule(sid, sid, exefile, "", "1", freq, 1, "test"));
	}

	@Test
	public void theLoopRunsEveryRowDueThisMinuteAndOnlyMovesMissedOnes() throws Exception {
		add("BUSTEST-RUN", SAMPLE, "30 3 * * *");
		add("BUSTEST-BADCLS", "com.ralnerel.schedule.events.NoSuchEvent", "30 3 * * *");
		add("BUSTEST-NOFILE", "", "30 3 * * *");
		add("BUSTEST-MISSED", SAMPLE, "30 3 * * *");
		add("BUSTEST-NOFREQ", SAMPLE, "daily");
		// Rows made due now must still be due in the minute the loop checks; past second 50 the
		// test waits 12 seconds, for example from second 52 to second 4 of the next minute.
		if (new Date().getTime() / 1000 % 60 >= 50)
			Thread.sleep(12000);
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		for (String sid : new String[] { "BUSTEST-RUN", "BUSTEST-BADCLS", "BUSTEST-NOFILE" })
			setNextTime(sid, now);
		// A NEXTTIME long past is a missed run: the loop is expected to move it to the next 03:30
		// without running it.
		setNextTime("BUSTEST-MISSED", "20000101000000");

		BusScheduleService svc = new BusScheduleService();
		Thread loop = new Thread(() -> svc.startService(""));
		loop.setDaemon(true);
		loop.start();
		// Polls up to 100 times 200 ms, 20 seconds, until the missing class shows status 3 and the
		// row with no class shows -2.
		for (int i = 0; i < 100 && !("3".equals(row("BUSTEST-BADCLS")[0]) && "-2".equals(row("BUSTEST-NOFILE")[0])); i++)
			Thread.sleep(200);
		svc.stopService();
		// The status is expected to read 100 straight after stopService, before the loop thread
		// has ended.
		assertEquals(100, svc.getStatus());
		loop.join(5000);
		assertTrue(!loop.isAlive(), "a stop wakes the waiting loop");

		String[] run = row("BUSTEST-RUN");
		assertEquals("2", run[0]); // eventSample is still running
		// The run is stamped in this minute, and its next time is the next 03:30 of the cron-like
		// frequency, later than now.
		assertEquals(now.substring(0, 12), run[1].substring(0, 12));
		assertTrue(run[2].endsWith("033000") && run[2].compareTo(now) > 0, run[2]);
		String[] failed = row("BUSTEST-BADCLS");
		assertEquals("3", failed[0]);
		assertEquals(now.substring(0, 8), failed[3].substring(0, 8));
		String[] nofile = row("BUSTEST-NOFILE");
		assertEquals("-2", nofile[0]);
		assertNull(nofile[3]);
		String[] missed = row("BUSTEST-MISSED");
		assertEquals("0", missed[0]);
		assertNull(missed[1]);
		assertTrue(missed[2].endsWith("033000") && missed[2].compareTo(now) > 0, missed[2]);
		// The row whose frequency is daily gets an empty NEXTTIME.
		assertEquals("", row("BUSTEST-NOFREQ")[2]);
	}

	@Test
	public void updateListAndDeleteOneSchedule() {
		String sid = "BUSTEST-CALLS";
		add(sid, SAMPLE, "5 * * * *");
		// Calling update with an existing id changes that row in place; the name, argv and
		// frequency are read back below.
		assertTrue(BusScheduleService.updateSchedule(sid, "renamed", SAMPLE, "x", "1", "5 * * * *", 0, "r2"));
		CVarList one = new CVarList();
		BusScheduleService.listSchedule(sid, one);
		assertEquals(1, one.size("SEND-SID"));
		assertEquals("renamed", one.get("SEND-SCH-NAME"));
		assertEquals("x", one.get("SEND-SCH-EXEARGV"));
		assertEquals("5 * * * *", one.get("SEND-SCH-FREQ"));
		String next = one.get("SEND-SCH-NEXTTIME");
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// For 5 * * * * the next time falls at minute 05, second 00, so it ends in 0500.
		assertTrue(next.endsWith("0500") && next.compareTo(now) > 0, next);

		CVarList before = new CVarList();
		BusScheduleService.listSchedule("", before);
		// An empty id makes the service create a row with a generated id, today's yyyyMMdd
		// followed by eight digits, found below by its name.
		assertTrue(BusScheduleService.updateSchedule("", "auto", SAMPLE, "", "1", "5 * * * *", 1, ""));
		CVarList after = new CVarList();
		BusScheduleService.listSchedule("", after);
		assertEquals(before.size("SEND-SID") + 1, after.size("SEND-SID"));
		String auto = null;
		for (int i = 0; i < after.size("SEND-SID"); i++)
			if ("auto".equals(after.get("SEND-SCH-NAME", i)))
				auto = after.get("SEND-SID", i);
		assertTrue(auto.matches(now.substring(0, 8) + "\\d{8}"), auto);
		assertTrue(BusScheduleService.delSchedule(auto));

		assertTrue(BusScheduleService.delSchedule(sid));
		CVarList gone = new CVarList();
		BusScheduleService.listSchedule(sid, gone);
		assertEquals(0, gone.size("SEND-SID"));
	}

	/** Starts the loop, lets it finish one pass, stops it. */
	private static void onePass() throws Exception {
		BusScheduleService svc = new BusScheduleService();
		Thread loop = new Thread(() -> svc.startService(""));
		loop.setDaemon(true);
		loop.start();
		// Waits until the loop thread is inside waitforSynch, so the stop lands between passes
		// instead of cutting the first one short.
		while (!java.util.Arrays.stream(loop.getStackTrace()).anyMatch(f -> f.getMethodName().equals("waitforSynch")))
			Thread.sleep(20);
		svc.stopService();
		loop.join(5000);
	}

	@Test
	public void aRowThatDoesNotRecurRunsOnceAtItsTime() throws Exception {
		BusScheduleService.delSchedule("BUSTEST-ONCE");
		assertTrue(BusScheduleService.updateSchedule("BUSTEST-ONCE", "BUSTEST-ONCE", "com.ralnerel.schedule.events.NoSuchEvent", "", "0", "30 3 * * *", 1, "test"));
		// Past second 55 the test waits six seconds so the due time and the pass fall in the same
		// minute.
		if (new Date().getTime() / 1000 % 60 >= 55)
			Thread.sleep(6000);
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		setNextTime("BUSTEST-ONCE", now);
		onePass();
		for (int i = 0; i < 50 && !"3".equals(row("BUSTEST-ONCE")[0]); i++)
			Thread.sleep(100);
		String[] once = row("BUSTEST-ONCE");
		assertEquals("3", once[0]);
		assertEquals(now.substring(0, 12), once[1].substring(0, 12));
		// The row does not recur, so after its failed run NEXTTIME is emptied.
		assertEquals("", once[2]);
	}

	/**
	 * H2 closes a connection the code lost once it is garbage, at the next connect, and writes error 90018
	 * to data/eai.trace.db: the count of those lines.
	 */
	private static long lost() throws Exception {
		// The collection and pause let lost connections become garbage before the next connect has
		// H2 close them.
		System.gc();
		Thread.sleep(300);
		new DBToolKit().createConnection(SysInfo.CFG_CONN, true, "conn_aptxn").close();
		Path trace = Path.of("data/eai.trace.db");
		// ISO_8859_1 maps every byte to a character, so readAllLines cannot throw
		// MalformedInputException on the trace file; a missing file counts as 0.
		return Files.exists(trace) ? Files.readAllLines(trace, StandardCharsets.ISO_8859_1).stream().filter(l -> l.contains("[90018-")).count() : 0;
	}

	@Test
	public void aFailingPassOrCalendarCheckClosesItsConnection() throws Exception {
		// a hand-edited FREQ that does not parse makes the pass throw
		add("BUSTEST-BADFREQ", SAMPLE, "30 3 * * *");
		try (Connection cn = new DBToolKit().createConnection(SysInfo.CFG_CONN, true, "conn_aptxn");
				Statement st = cn.createStatement()) {
			st.executeUpdate("UPDATE BUSSCHDL SET FREQ = '30 x * * *', NEXTTIME = '20000101000000' WHERE SID = 'BUSTEST-BADFREQ'");
		}
		// The count taken here is compared at the end, so only connections lost by this test's
		// pass and run2 calls can change it.
		long lost = lost();
		try {
			onePass();
		} finally {
			// The unparsable row is removed even if the pass fails, so later loop tests never meet
			// it.
			BusScheduleService.delSchedule("BUSTEST-BADFREQ");
		}
		// an exec type that is not a number makes the calendar check throw
		EventObj evo = new EventObj();
		evo.exectype = "x";
		evo.run2();
		BUSEventObj bus = new BUSEventObj();
		bus.exectype = "x";
		bus.run2();
		assertEquals(lost, lost());
	}
}
