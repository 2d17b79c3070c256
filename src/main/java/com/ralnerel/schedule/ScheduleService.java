/*
 * Stores recurring job schedules and their per-run events in a database, using named SQL
 * statements that DBToolKit loads from an XML config. createSchedule writes a schedule row and
 * inserts one event per occurrence from its start time up to the first occurrence at or after now.
 * Occurrences already in the past are marked non-work, and the first one still ahead is marked
 * waiting. startService loops until stopped: each pass marks events as non-work with
 * updnonworkevent, claims due events by flagging them running, rolls each schedule forward with
 * createNextEvent and starts an EventObj per claimed event. Schedule and event IDs are a yyyyMMdd
 * prefix plus an 8-digit counter held in static fields, which the static initializer seeds from
 * the table maxima. Each method opens and closes its own connection.
 */
package com.ralnerel.schedule;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.Synchronoscope;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.service.IFService;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

public class ScheduleService implements IFService, Serializable {

	private static final long serialVersionUID = -2662773872753518233L;
	private static final String LOGTYPE = "schedule";
	private static String LOGPAT = "SCH";

	private static final String Conn_Tag = SysInfo.TAG_CONN_EAITXN;
	private static final String CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";
	/**
	 * Starts as STOPCOMMAND; startService sets STARTCOMMAND, and stopService sets it back, which
	 * ends the loop at its next check.
	 */
	private int status = STOPCOMMAND;
	/**
	 * The thread currently running startService; the loop keeps going only while this still names
	 * the current thread, so a later startService call on another thread makes the earlier loop
	 * exit at its next check.
	 */
	private volatile Thread loop = null;
	/**
	 * Supplies the yyyyMMdd prefix of every schedule and event ID and the day used to detect a
	 * date change.
	 */
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	protected static final SimpleDateFormat logTimeFormatter = SystemConfig.logTimeFormatter;
	/**
	 * Last counter values issued for the current day; -999 until the static initializer replaces
	 * them.
	 */
	private static long schID = -999;
	private static long eventID = -999;

	/**
	 * Day prefix shared by both ID generators; when the date differs, either generator replaces it
	 * and resets its own counter.
	 */
	private static String currentIDPattern = dateFormatter.format(new java.util.Date());
	/**
	 * startService waits on this between passes, and stopService notifies it to cut the wait
	 * short.
	 */
	private Synchronoscope timer = new Synchronoscope();

	static {
		// Seeds both counters from the largest IDs already stored for today, so numbering
		// continues after a restart; e.g. MSID "2004010100000042" gives substring(8) = "00000042",
		// so schID = 42 and the next schedule ID ends in 00000043.
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		;
		dbtk.setSQLStatement(CFG_SQL, true, "selectmaxsid");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-SID-PAT", currentIDPattern);
		Statement stmt = null;
		ResultSet rs = null;
		String stmp = "";
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(dbtk.getSQLStatement());
			if (rs.next()) {
				stmp = rs.getString("MSID");
				// A null maximum means no row carries today's prefix, so the counter restarts at
				// 0.
				if (stmp != null)
					schID = Long.parseLong(rs.getString("MSID").substring(8));
				else
					schID = 0;
			} else
				schID = 0;
			rs.close();
			rs = null;

			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		dbtk.setSQLStatement(CFG_SQL, true, "selectmaxeid");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-EID-PAT", currentIDPattern);
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(dbtk.getSQLStatement());
			if (rs.next()) {
				stmp = rs.getString("MEID");
				if (stmp != null)
					eventID = Long.parseLong(rs.getString("MEID").substring(8));
				else
					eventID = 0;
			} else
				eventID = 0;
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// This finally closes the one connection used by both queries; the first try block has
			// no finally of its own.
			if (cn != null) {
				try {
					cn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		cn = null;
		dbtk = null;

	}

	/**
	 * Synchronized on the class, so concurrent callers never get the same suffix; e.g. prefix
	 * 20040101 with schID 41 returns "2004010100000042".
	 */
	private synchronized static String getNextScheduleID() {
		String tmpLogPatten = dateFormatter.format(new java.util.Date());
		if (!currentIDPattern.equals(tmpLogPatten)) {
			currentIDPattern = tmpLogPatten;
			schID = 0;
		}
		return currentIDPattern + StringTool.format(++schID, "00000000");
	}

	/**
	 * Reloads eventID from the table's current maximum before incrementing, so the counter follows
	 * the stored rows and not only this JVM's own increments; the date check afterwards still
	 * resets it to 0 on a new day.
	 */
	private synchronized static String getNextEventID() {
		refreshEid();
		String tmpLogPatten = dateFormatter.format(new java.util.Date());
		if (!currentIDPattern.equals(tmpLogPatten)) {
			currentIDPattern = tmpLogPatten;
			eventID = 0;
		}
		return currentIDPattern + StringTool.format(++eventID, "00000000");
	}

	/**
	 * Not synchronized itself; its only caller here, getNextEventID, holds the class lock while it
	 * runs.
	 */
	private static void refreshEid() {
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		;
		Statement stmt = null;
		ResultSet rs = null;
		dbtk.setSQLStatement(CFG_SQL, true, "selectmaxeid");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-EID-PAT", currentIDPattern);
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(dbtk.getSQLStatement());
			if (rs.next()) {
				String stmp = "";

				stmp = rs.getString("MEID");
				if (stmp != null)
					eventID = Long.parseLong(rs.getString("MEID").substring(8));
				else
					eventID = 0;

			} else
				eventID = 0;
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cn != null) {
				try {
					cn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		cn = null;
		dbtk = null;
	}

	/**
	 * Parses a 14-character yyyyMMddHHmmss string, adds targv units chosen by runtype (1/101
	 * minutes, 2/102 hours, 3/103 days, 4/104 weeks, 5/105 months, 6/106 years) and formats it
	 * back the same way; e.g. "20040131100000" with runtype 5 and targv 1 gives "20040229100000",
	 * because Calendar clamps the day to the end of February.
	 */
	private static String getNextTime(String starttime, int runtype, int targv) {
		// Any other length returns "", which sorts before every start time, so createSchedule's
		// guard treats it as a failure.
		if (starttime.length() != 14)
			return "";
		java.util.Calendar cal = java.util.Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so only the six parsed fields count.
		cal.clear();
		// Months in the string are 1-based and Calendar's are 0-based, hence getSysMonth.
		cal.set(Integer.parseInt(starttime.substring(0, 4)), getSysMonth(Integer.parseInt(starttime.substring(4, 6))), Integer.parseInt(starttime.substring(6, 8)),
				Integer.parseInt(starttime.substring(8, 10)), Integer.parseInt(starttime.substring(10, 12)), Integer.parseInt(starttime.substring(12, 14)));

		// An unknown runtype adds nothing, so the result equals the input and createSchedule
		// returns false.
		switch (runtype) {
		case 1:
		case 101:
			cal.add(java.util.Calendar.MINUTE, targv);
			break;
		case 2:
		case 102:
			cal.add(java.util.Calendar.HOUR_OF_DAY, targv);
			break;
		case 3:
		case 103:
			cal.add(java.util.Calendar.DAY_OF_MONTH, targv);
			break;
		case 4:
		case 104:
			cal.add(java.util.Calendar.DAY_OF_MONTH, targv * 7);
			break;
		case 5:
		case 105:
			cal.add(java.util.Calendar.MONTH, targv);
			break;
		case 6:
		case 106:
			cal.add(java.util.Calendar.YEAR, targv);
			break;
		}
		// getMonth turns Calendar's 0-based month back into a two-digit 1-based month.
		return (StringTool.format(cal.get(java.util.Calendar.YEAR), "0000") + getMonth(cal.get(java.util.Calendar.MONTH))
				+ StringTool.format(cal.get(java.util.Calendar.DAY_OF_MONTH), "00") + StringTool.format(cal.get(java.util.Calendar.HOUR_OF_DAY), "00")
				+ StringTool.format(cal.get(java.util.Calendar.MINUTE), "00") + StringTool.format(cal.get(java.util.Calendar.SECOND), "00"));

	}

	public static boolean createSchedule(String name, String exefile, String exeargv, String starttime, String runtype, String targv, String times, String exectype, String remark) {
		String sid = getNextScheduleID();
		return createSchedule(sid, name, exefile, exeargv, starttime, runtype, targv, times, exectype, remark);
	}

	/**
	 * Upserts the schedule. It chooses updschedule or instschedule by whether the sid exists, but
	 * the statement runs only after the event loop has added REVE-NEXTTIME and REVE-CURTIME. An
	 * empty or null sid gets a fresh ID.
	 */
	public static boolean createSchedule(String sid, String name, String exefile, String exeargv, String starttime, String runtype, String targv, String times, String exectype, String remark) {
		if (sid == null || sid.equals(""))
			sid = getNextScheduleID();
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		;

		// Cutoff that splits past occurrences (non-work) from the first future one (waiting).
		String curtime = logTimeFormatter.format(new java.util.Date());

		dbtk.setSQLStatement(CFG_SQL, true, "selectschedule");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-SID", sid);

		try {
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(dbtk.getSQLStatement());
			// Only the statement and its parameters are chosen here; execution happens after the
			// events are generated.
			if (rs.next()) {
				dbtk.setSQLStatement(CFG_SQL, true, "updschedule");
				dbtk.clearParameter();
				dbtk.setParameter("REVE-SID", sid);
				dbtk.setParameter("REVE-NAME", name);
				dbtk.setParameter("REVE-EXEFILE", exefile);
				dbtk.setParameter("REVE-EXEARGV", exeargv);
				dbtk.setParameter("REVE-STARTTIME", starttime);
				dbtk.setParameter("REVE-RUNTYPE", runtype);
				dbtk.setParameter("REVE-TARGV", targv);
				dbtk.setParameter("REVE-TIMES", times);
				dbtk.setParameter("REVE-EXECTYPE", exectype);
				dbtk.setParameter("REVE-UPDATETIME", curtime);
				dbtk.setParameter("REVE-REMARK", remark);
			} else {
				dbtk.setSQLStatement(CFG_SQL, true, "instschedule");

				dbtk.clearParameter();
				dbtk.setParameter("REVE-SID", sid);
				dbtk.setParameter("REVE-NAME", name);
				dbtk.setParameter("REVE-EXEFILE", exefile);
				dbtk.setParameter("REVE-EXEARGV", exeargv);
				dbtk.setParameter("REVE-STARTTIME", starttime);
				dbtk.setParameter("REVE-RUNTYPE", runtype);
				dbtk.setParameter("REVE-TARGV", targv);
				dbtk.setParameter("REVE-TIMES", times);
				dbtk.setParameter("REVE-EXECTYPE", exectype);
				dbtk.setParameter("REVE-UPDATETIME", curtime);
				dbtk.setParameter("REVE-REMARK", remark);
			}
			rs.close();
			stmt.close();
			rs = null;
			stmt = null;
			// Steps through occurrences until one is not earlier than curtime; e.g. start
			// 20040101090000, runtype 3, targv 1, curtime 20040103120000 inserts non-work events
			// for the 1st, 2nd and 3rd and a waiting one for the 4th, and then stores CURTIME
			// 20040104090000 and NEXTTIME 20040105090000.
			String nexttime = "";
			nexttime = starttime;
			do {
				starttime = nexttime;
				// A non-numeric runtype or targv throws NumberFormatException, which the
				// SQLException handler does not catch.
				nexttime = getNextTime(starttime, Integer.parseInt(runtype), Integer.parseInt(targv));
				// A next time that is not later (unknown runtype, targv of 0 or less, bad length)
				// returns false before the schedule statement runs; events inserted in earlier
				// passes of the loop stay in the table.
				if (nexttime.compareTo(starttime) <= 0)
					return false;
				// Start times are compared as strings, so the ordering holds only while both
				// values use the same fixed-width digit layout.
				if (starttime.compareTo(curtime) < 0) {
					createEvent(sid, starttime, exefile, exeargv, exectype, String.valueOf(Eventual.EventNonWork).trim());
				} else {
					createEvent(sid, starttime, exefile, exeargv, exectype, String.valueOf(Eventual.EventWait).trim());
				}
			} while (starttime.compareTo(curtime) < 0);

			// Appended to the statement chosen above without clearing, so both the update and the
			// insert receive them.
			dbtk.setParameter("REVE-NEXTTIME", nexttime);
			dbtk.setParameter("REVE-CURTIME", starttime);

			stmt = cn.createStatement();

			stmt.executeUpdate(dbtk.getSQLStatement());

			stmt.close();
			stmt = null;
			// Closed and nulled here so the finally block does not close it again.
			cn.close();
			cn = null;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Deletes the schedule's events first and then the schedule row, reusing one Statement; the
	 * second setParameter refreshes the sid for the new statement without clearing.
	 */
	public static boolean delSchedule(String sid) {
		if (sid == null || sid.equals(""))
			sid = getNextScheduleID();

		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		;

		dbtk.setSQLStatement(CFG_SQL, true, "delevent");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-SID", sid);

		try {
			Statement stmt = cn.createStatement();
			System.out.println("delevent=" + dbtk.getSQLStatement());
			stmt.executeUpdate(dbtk.getSQLStatement());
			dbtk.setSQLStatement(CFG_SQL, true, "delschedule");
			dbtk.setParameter("REVE-SID", sid);
			stmt.executeUpdate(dbtk.getSQLStatement());
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Rolls a schedule forward only when its row exists, TIMES is not -2 and STARTTIME is already
	 * earlier than now; it then re-runs createSchedule with the stored nexttime as the new start.
	 */
	public static void createNextEvent(String sid) {
		DBToolKit dbtk = new DBToolKit();
		Connection cn = null;

		ResultSet rs = null;
		Statement stmt = null;

		cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		;

		dbtk.setSQLStatement(CFG_SQL, true, "selectschedule");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-SID", sid);

		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(dbtk.getSQLStatement());
			// rs.next() is checked first, so the column getters run only when a row was found.
			if (rs.next() && rs.getInt("TIMES") != -2 && rs.getString("STARTTIME").compareTo(logTimeFormatter.format(new java.util.Date())) < 0) {
				FileLog.stdOut("TIMES=" + rs.getInt("TIMES"));
				String name = rs.getString("name");
				String exefile = rs.getString("exefile");
				String exeargv = rs.getString("exeargv");
				String nexttime = rs.getString("nexttime");
				int runtype = rs.getInt("runtype");
				int targv = rs.getInt("targv");
				int times = rs.getInt("times");
				int exectype = rs.getInt("exectype");
				String remark = rs.getString("remark");
				// Only positive counts are decremented (3 becomes 2); 0 and negatives other than
				// -2 pass through unchanged.
				if (times > 0)
					times--;
				createSchedule(sid, name, exefile, exeargv, nexttime, String.valueOf(runtype), String.valueOf(targv), String.valueOf(times), String.valueOf(exectype), remark);

			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			System.out.println("createNextEvent 6");
			e.printStackTrace();
		} finally {
			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		rs = null;
		stmt = null;
	}

	/**
	 * Takes a new event ID and inserts one event row with the given isexec flag; returns the ID,
	 * or null when the insert fails.
	 */
	private static String createEvent(String sid, String starttime, String exefile, String exeargv, String exectype, String isexec) {
		String eid = getNextEventID();
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		;

		dbtk.setSQLStatement(CFG_SQL, true, "insevent");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-SID", sid);
		dbtk.setParameter("REVE-EID", eid);
		dbtk.setParameter("REVE-START-TIME", starttime);
		dbtk.setParameter("REVE-EXEFILE", exefile);
		dbtk.setParameter("REVE-EXEARGV", exeargv);
		dbtk.setParameter("REVE-EXECTYPE", exectype);
		dbtk.setParameter("REVE-ISEXEC", isexec);
		dbtk.setParameter("REVE-UPDATETIME", logTimeFormatter.format(new java.util.Date()));
		try {
			Statement stmt = cn.createStatement();
			stmt.executeUpdate(dbtk.getSQLStatement());
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return eid;

	}

	/**
	 * Runs on the caller's thread until stopService or another startService call. Each pass takes
	 * a fresh connection and the current time, runs the non-work update, claims and starts due
	 * events, then rolls forward every schedule that selectsidforevent returns.
	 */
	@Override
	public void startService(String argv) {
		System.out.println("==========ScheduleService startService==============");
		String eid = "";
		status = STARTCOMMAND;
		loop = Thread.currentThread();
		DBToolKit dbtk = new DBToolKit();
		DBToolKit dbtkclearevent = new DBToolKit();
		DBToolKit dbtkbuildevent = new DBToolKit();
		Connection cn = null;

		// Statement templates are loaded once, and only their parameters are reset on each pass.
		dbtk.setSQLStatement(CFG_SQL, true, "selevent");
		dbtkclearevent.setSQLStatement(CFG_SQL, true, "updnonworkevent");
		dbtkbuildevent.setSQLStatement(CFG_SQL, true, "selectsidforevent");
		while (status != STOPCOMMAND && loop == Thread.currentThread()) {
			System.out.println("==========ScheduleService while start==============");
			cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
			;
			String curtime = logTimeFormatter.format(new java.util.Date());

			dbtkclearevent.clearParameter();
			dbtkclearevent.setParameter("REVE-NEXT-TIME", curtime);

			dbtkbuildevent.clearParameter();
			dbtkbuildevent.setParameter("REVE-NEXT-TIME", curtime);

			dbtk.clearParameter();
			dbtk.setParameter("REVE-START-TIME", curtime);
			Statement stmt = null;
			try {

				stmt = cn.createStatement();
				ResultSet rs = null;
				stmt = cn.createStatement();

				// Runs before the due-event query.
				stmt.executeUpdate(dbtkclearevent.getSQLStatement());
				stmt.close();
				stmt = null;

				stmt = cn.createStatement();

				rs = stmt.executeQuery(dbtk.getSQLStatement());
				while (rs.next()) {
					eid = rs.getString("eid");
					// An event starts only if flagging it running succeeded; updateEventFlag
					// reports failure only for an SQLException.
					if (updateEventFlag(eid, Eventual.EventRunning)) {
						System.out.println("========(3)======== updateEventFlag");
						// The schedule is rolled forward before its event object is built, so the
						// next occurrence exists even if starting this one fails.
						createNextEvent(rs.getString("sid"));
						EventObj evo = new EventObj();
						evo.eid = eid;
						evo.sid = rs.getString("sid");
						evo.exeargv = rs.getString("exeargv");
						evo.exectype = String.valueOf(rs.getInt("exectype"));
						evo.exefile = rs.getString("exefile");

						// Read from the row selected before the running flag was written, so it
						// holds the event's earlier flag value.
						evo.flag = rs.getInt("flag");
						evo.start();
					}
				}
				rs.close();
				stmt.close();

				// Second sweep: schedules returned by selectsidforevent are rolled forward even
				// without a claimed event.
				stmt = cn.createStatement();
				rs = stmt.executeQuery(dbtkbuildevent.getSQLStatement());

				while (rs.next()) {
					createNextEvent(rs.getString("sid"));
				}
				rs.close();
				stmt.close();
				rs = null;
				stmt = null;

			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (cn != null) {
					try {
						cn.close();
						cn = null;
						System.out.println("==========ScheduleService Connection closed . ");
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			System.out.println("==========ScheduleService status2 = " + status);

			// Passes 60000 to timer.waitforSynch between passes; stopService calls notifyforSynch
			// on the same timer.
			timer.waitforSynch(60000);
		}
	}

	/**
	 * Sets isexec and the update time for one event through updeventsts. It returns true whenever
	 * no SQLException occurs, because the affected row count is not checked.
	 */
	public static boolean updateEventFlag(String eid, int flag) {
		String curtime = logTimeFormatter.format(new java.util.Date());
		DBToolKit dbtk2 = new DBToolKit();
		Connection cn = null;
		cn = dbtk2.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		dbtk2.setSQLStatement(CFG_SQL, true, "updeventsts");
		dbtk2.clearParameter();
		dbtk2.setParameter("REVE-ISEXEC", String.valueOf(flag));
		dbtk2.setParameter("REVE-UPDATETIME", curtime);
		dbtk2.setParameter("REVE-EID", eid);

		try {
			Statement stmt2 = cn.createStatement();
			System.out.println("updateEventFlag sql = " + dbtk2.getSQLStatement());
			stmt2.executeUpdate(dbtk2.getSQLStatement());
			System.out.println("updateEventFlag Success ");
			stmt2.close();
		} catch (SQLException e2) {

			e2.printStackTrace();
			return false;
		} finally {

			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		Statement stmt2 = null;

		dbtk2.destroyDBToolKit();
		dbtk2 = null;
		return true;
	}

	/**
	 * Same as the two-argument form, but uses updeventtime, which also binds a new start time.
	 */
	public static boolean updateEventFlag(String eid, int flag, String starttime) {
		String curtime = logTimeFormatter.format(new java.util.Date());
		DBToolKit dbtk2 = new DBToolKit();
		Connection cn = null;
		cn = dbtk2.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		dbtk2.setSQLStatement(CFG_SQL, true, "updeventtime");
		dbtk2.clearParameter();
		dbtk2.setParameter("REVE-ISEXEC", String.valueOf(flag));
		dbtk2.setParameter("REVE-UPDATETIME", curtime);
		dbtk2.setParameter("REVE-STARTTIME", starttime);
		dbtk2.setParameter("REVE-EID", eid);

		try {
			Statement stmt2 = cn.createStatement();
			stmt2.executeUpdate(dbtk2.getSQLStatement());
			stmt2.close();

		} catch (SQLException e2) {

			e2.printStackTrace();
			return false;
		} finally {

			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		Statement stmt2 = null;

		dbtk2.destroyDBToolKit();
		dbtk2 = null;
		return true;
	}

	/**
	 * Marks every event of the given schedule as non-work with a single update; returns false only
	 * on an SQLException.
	 */
	public static boolean stopPreEvent(String sid) {

		DBToolKit dbtk2 = new DBToolKit();
		Connection cn = null;
		cn = dbtk2.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		dbtk2.setSQLStatement(CFG_SQL, true, "updeventstsbysid");
		dbtk2.clearParameter();
		dbtk2.setParameter("REVE-ISEXEC", String.valueOf(Eventual.EventNonWork));
		dbtk2.setParameter("REVE-SID", sid);

		try {
			Statement stmt2 = cn.createStatement();
			stmt2.executeUpdate(dbtk2.getSQLStatement());
			stmt2.close();

		} catch (SQLException e2) {

			e2.printStackTrace();
			return false;
		} finally {

			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		Statement stmt2 = null;

		dbtk2.destroyDBToolKit();
		dbtk2 = null;
		return true;
	}

	/**
	 * Clearing status ends the loop at its next check, and the notify wakes a pending wait so that
	 * check comes promptly.
	 */
	@Override
	public void stopService() {
		System.out.println("========= ScheduleService stopService ==================");
		status = STOPCOMMAND;
		timer.notifyforSynch();
	}

	/**
	 * Maps months 1..12 to Calendar's 0..11; any other value yields 0.
	 */
	private static int getSysMonth(int mon) {
		int mont = 0;
		switch (mon) {
		case 1:
			mont = 0;
			break;
		case 2:
			mont = 1;
			break;
		case 3:
			mont = 2;
			break;
		case 4:
			mont = 3;
			break;
		case 5:
			mont = 4;
			break;
		case 6:
			mont = 5;
			break;
		case 7:
			mont = 6;
			break;
		case 8:
			mont = 7;
			break;
		case 9:
			mont = 8;
			break;
		case 10:
			mont = 9;
			break;
		case 11:
			mont = 10;
			break;
		case 12:
			mont = 11;
			break;
		}
		return mont;
	}

	/**
	 * Maps Calendar months 0..11 to "01".."12"; any other value yields "01".
	 */
	private static String getMonth(int mon) {
		String mont = "01";
		switch (mon) {
		case 0:
			mont = "01";
			break;
		case 1:
			mont = "02";
			break;
		case 2:
			mont = "03";
			break;
		case 3:
			mont = "04";
			break;
		case 4:
			mont = "05";
			break;
		case 5:
			mont = "06";
			break;
		case 6:
			mont = "07";
			break;
		case 7:
			mont = "08";
			break;
		case 8:
			mont = "09";
			break;
		case 9:
			mont = "10";
			break;
		case 10:
			mont = "11";
			break;
		case 11:
			mont = "12";
			break;
		}
		return mont;
	}

	/**
	 * Converts Calendar DAY_OF_WEEK (Sunday 1) to Monday 1 through Sunday 7; out-of-range input
	 * returns -1.
	 */
	private static int getWeek(int week) {
		// 1 Sunday,2:Monday,3:Tuesday,4:Wednesday,5:Thursday,6:Friday,7:Saturday

		switch (week) {
		case 1:
			return 7;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 3;
		case 5:
			return 4;
		case 6:
			return 5;
		case 7:
			return 6;
		}
		return -1;
	}

	/**
	 * Replaces a year's calendar rows: it deletes them, then inserts one row per day with
	 * 090000-180000 hours, and marks days 6 and 7 (Saturday, Sunday) as non-work; e.g. 1 January
	 * 2004 is a Thursday, so week starts at 4 and the 3rd gets IS-WORK 0.
	 */
	public void buildCalendar(int year) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		int dayofmonth = 0;
		int week = 0;

		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		;
		dbtk.setSQLStatement(CFG_SQL, true, "delcalendar");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-YEAR", StringTool.format(year, "0000"));
		Statement stmt = null;
		try {
			stmt = cn.createStatement();
			stmt.executeUpdate(dbtk.getSQLStatement());
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed delete returns before any insert.
			return;
		}
		try {
			stmt.close();
			stmt = null;
		} catch (SQLException e2) {
			e2.printStackTrace();
		}

		dbtk.setSQLStatement(CFG_SQL, true, "inscalendar");
		boolean rt = true;
		// i runs over Calendar's 0-based months, and each month recomputes its first weekday.
		for (int i = 0; i <= 11; i++) {
			cal.clear();
			cal.set(year, i, 1);
			week = getWeek(cal.get(java.util.Calendar.DAY_OF_WEEK));
			dayofmonth = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);// 得到当月的实际天数
			dbtk.clearParameter();
			dbtk.setParameter("REVE-YEAR", StringTool.format(year, "0000"));
			dbtk.setParameter("REVE-MONTH", getMonth(i));
			dbtk.setParameter("REVE-WORK-START", "090000");
			dbtk.setParameter("REVE-WORK-END", "180000");
			for (int j = 1; j <= dayofmonth; j++) {
				// Wraps from Sunday (7, incremented to 8) back to Monday.
				if (week == 8)
					week = 1;
				if (week == 6 || week == 7)
					dbtk.setParameter("REVE-IS-WORK", "0");
				else
					dbtk.setParameter("REVE-IS-WORK", "1");
				dbtk.setParameter("REVE-DAY", StringTool.format(j, "00"));
				dbtk.setParameter("REVE-WEEK", StringTool.format(week, "0"));
				try {
					stmt = cn.createStatement();
					stmt.executeUpdate(dbtk.getSQLStatement());
					stmt.close();
					stmt = null;
					// Advances only after a successful insert; a failure breaks out of the current
					// month only, and the next month starts again from its own first weekday.
					week++;
				} catch (SQLException e) {
					e.printStackTrace();
					break;
				}

			}
		}
		try {
			cn.close();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		cn = null;
		cal = null;
	}

	@Override
	public int reloadConfig() {
		return RELOADSUCCESSFUL;
	}

	@Override
	public int getStatus() {
		return (status);
	}

	/**
	 * Appends each matching schedule row's fields to sessionVar under SEND-SCH-* keys; query
	 * errors leave it partly filled or untouched.
	 */
	public static void listSchedule(String sid, CVarList sessionVar) {
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);

		dbtk.setSQLStatement(CFG_SQL, true, "selectschedule");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-SID", sid);
		ResultSet rs = null;
		try {
			Statement stmt = cn.createStatement();
			rs = stmt.executeQuery(dbtk.getSQLStatement());
			while (rs.next()) {
				sessionVar.add("SEND-SID", rs.getString("sid"));
				sessionVar.add("SEND-SCH-NAME", rs.getString("name"));
				sessionVar.add("SEND-SCH-EXEFILE", rs.getString("exefile"));
				sessionVar.add("SEND-SCH-EXEARGV", rs.getString("exeargv"));
				sessionVar.add("SEND-SCH-STARTTIME", rs.getString("starttime"));
				sessionVar.add("SEND-SCH-NEXTTIME", rs.getString("nexttime"));
				sessionVar.add("SEND-SCH-RUNTYPE", rs.getString("runtype"));
				sessionVar.add("SEND-SCH-TARGV", rs.getString("targv"));
				sessionVar.add("SEND-SCH-TIMES", rs.getString("times"));
				sessionVar.add("SEND-SCH-REMARK", rs.getString("remark"));
				sessionVar.add("SEND-SCH-EXECTYPE", rs.getString("exectype"));

			}
			rs.close();
			stmt.close();
			rs = null;
			stmt = null;
		} catch (Exception e1) {
			// query errors are ignored; the connection is still closed below
		} finally {
			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * A null sid is bound as an empty string; eid is bound as given.
	 */
	public static void listEvent(String sid, String eid, CVarList sessionVar) {
		DBToolKit dbtk = new DBToolKit();
		if (sid == null)
			sid = "";
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);

		dbtk.setSQLStatement(CFG_SQL, true, "selectevent");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-SID", sid);
		dbtk.setParameter("REVE-EID", eid);
		ResultSet rs = null;
		try {
			Statement stmt = cn.createStatement();
			FileLog.stdOut("sql=" + dbtk.getSQLStatement());
			rs = stmt.executeQuery(dbtk.getSQLStatement());
			System.out.println("listEvent = " + dbtk.getSQLStatement());
			while (rs.next()) {
				sessionVar.add("SEND-EID", rs.getString("eid"));
				sessionVar.add("SEND-START-TIME", rs.getString("starttime"));
				sessionVar.add("SEND-EXEFILE", rs.getString("exefile"));
				sessionVar.add("SEND-ISEXEC", rs.getString("isexec"));
				sessionVar.add("SEND-REMARK", rs.getString("remark"));

			}
			rs.close();
			stmt.close();
			rs = null;
			stmt = null;
		} catch (Exception e1) {
			// query errors are ignored; the connection is still closed below
		} finally {
			if (cn != null) {
				try {
					cn.close();
					cn = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Loading the class first runs the static initializer, so the database must be reachable
	 * before the 2004 calendar is built.
	 */
	public static void main(String[] args) {
		ScheduleService ss = new ScheduleService();
		ss.buildCalendar(2004);
	}

}
