package com.ralnerel.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.SysInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class BusScheduleServiceTest {

	private static final String SAMPLE = "com.ralnerel.schedule.events.eventSample";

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
		if (new Date().getTime() / 1000 % 60 >= 50)
			Thread.sleep(12000);
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		for (String sid : new String[] { "BUSTEST-RUN", "BUSTEST-BADCLS", "BUSTEST-NOFILE" })
			setNextTime(sid, now);
		setNextTime("BUSTEST-MISSED", "20000101000000");

		BusScheduleService svc = new BusScheduleService();
		Thread loop = new Thread(() -> svc.startService(""));
		loop.setDaemon(true);
		loop.start();
		for (int i = 0; i < 100 && !("3".equals(row("BUSTEST-BADCLS")[0]) && "-2".equals(row("BUSTEST-NOFILE")[0])); i++)
			Thread.sleep(200);
		svc.stopService();
		assertEquals(100, svc.getStatus());
		loop.join(5000);
		assertTrue(!loop.isAlive(), "a stop wakes the waiting loop");

		String[] run = row("BUSTEST-RUN");
		assertEquals("2", run[0]); // eventSample is still running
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
		assertEquals("", row("BUSTEST-NOFREQ")[2]);
	}

	@Test
	public void updateListAndDeleteOneSchedule() {
		String sid = "BUSTEST-CALLS";
		add(sid, SAMPLE, "5 * * * *");
		assertTrue(BusScheduleService.updateSchedule(sid, "renamed", SAMPLE, "x", "1", "5 * * * *", 0, "r2"));
		CVarList one = new CVarList();
		BusScheduleService.listSchedule(sid, one);
		assertEquals(1, one.size("SEND-SID"));
		assertEquals("renamed", one.get("SEND-SCH-NAME"));
		assertEquals("x", one.get("SEND-SCH-EXEARGV"));
		assertEquals("5 * * * *", one.get("SEND-SCH-FREQ"));
		String next = one.get("SEND-SCH-NEXTTIME");
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		assertTrue(next.endsWith("0500") && next.compareTo(now) > 0, next);

		CVarList before = new CVarList();
		BusScheduleService.listSchedule("", before);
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
}
