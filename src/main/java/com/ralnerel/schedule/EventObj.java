/*
 * Runs one scheduled job on its own thread. Callers set eid, exefile, exeargv and exectype, then
 * start it. run marks the job running through ScheduleService.updateEventFlag, loads the class
 * named by exefile by reflection, casts it to Eventual and registers it in the shared EventPool.
 * It then calls doEvent with exeargv, writes the returned code back as the job's flag and removes
 * the instance from the pool. run2 adds a gate that reads today's row from a calendar query and
 * skips the job according to exectype.
 */
package com.ralnerel.schedule;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SysInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventObj extends Thread {
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyyMMdd");
	/**
	 * Fixed when the object is built, as yyyyMMdd; run2 slices it into year (chars 0-4), month
	 * (4-6) and day (6 onward) for the calendar query.
	 */
	private String currentDate = dateFormatter.format(new Date());
	private static final String Conn_Tag = SysInfo.TAG_CONN_APTXN;
	private static final String CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";
	private static final String LogFile = "stdtrace";
	Eventual event = null;
	public String eid = "";
	public String sid = "";
	public String exefile = "";
	public String exeargv = "";
	public String exectype = "";
	public int flag = 0;

	/**
	 * Skips the run when the pool already holds an EventObj with the same eid; the pool is filled
	 * with Eventual instances, so only an entry that is also an EventObj can match.
	 */
	public void run22() {
		EventPool events = new EventPool();
		Eventual event = null;
		System.out
				.println("Event_" + eid + ": Start Run Event "
						+ this.exefile);

		for (int i = 0; i < events.getEventSize(); i++) {
			Eventual evo = events.getEvent(i);
			if (evo instanceof EventObj && this.eid.equalsIgnoreCase(((EventObj) evo).eid)) {
				System.out.println("Event _" + this.eid + ": Event 已存在");
				return;
			}
		}

		int rt = Eventual.EventRunning;
		ScheduleService.updateEventFlag(eid, rt);

		try {
			if (exefile == null || exefile.equals("")) {
				rt = Eventual.EventNonWork;
				System.out.println("Event _" + this.eid + ": Exefile = "
						+ this.exefile + "  Error");
				return;
			}

			event = (Eventual) Class.forName(this.exefile).newInstance();
			events.addEvent(event);

			FileLog.dump("Do Event :" + this.exefile, LogFile, true);
			rt = event.doEvent(this.exeargv);
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.dump("" + e.toString(), LogFile, true);
			rt = Eventual.EventFail;
		} finally {
			System.out.println("Event : Event Runnung Finish");
			ScheduleService.updateEventFlag(eid, rt);
			if (event != null) {
				events.removeEvent(event);
				event = null;
				events = null;
			}
		}
	}

	/**
	 * Entry point of the thread; unlike run2 it applies no calendar check, and unlike run22 it
	 * does not look for a duplicate in the pool.
	 */
	public void run() {
		System.out.println("Event_" + this.eid + " : ExecType = "
				+ this.exectype);

		try {
			// a non-numeric exec type aborts the run
			Integer.parseInt(this.exectype);

			// The pool's list is static, so this new instance shares entries with every other
			// EventObj thread.
			EventPool events = new EventPool();
			Eventual event = null;
			int rt = Eventual.EventRunning;
			ScheduleService.updateEventFlag(eid, rt);

			try {
				// The return still passes through the finally block, so the flag ends as
				// EventNonWork rather than staying EventRunning.
				if (exefile == null || exefile.equals("")) {
					rt = Eventual.EventNonWork;
					System.out.println("Event_" + this.eid + " : ExeFile="
							+ this.exefile + "   Error");
					return;
				}
				System.out.println("Event_" + this.eid + " : Get Event Instance");
				event = (Eventual) Class.forName(this.exefile).newInstance();
				events.addEvent(event);
				System.out.println("Event_" + this.eid + " : Do Start");
				// rt keeps doEvent's code; an exception from loading the class, the cast or
				// doEvent replaces it with EventFail.
				rt = event.doEvent(this.exeargv);
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.dump(e.getMessage(), LogFile, true);
				rt = Eventual.EventFail;
			} finally {
				System.out.println("Event _" + this.eid + ": Finish");
				// Reached on success, early return and exception alike, so the running flag
				// written above is replaced by the final code.
				ScheduleService.updateEventFlag(eid, rt);
				// event is null when exefile was empty or the class could not be instantiated, and
				// in that case nothing was added to the pool.
				if (event != null) {
					events.removeEvent(event);
					event = null;
					events = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void run2() {
		System.out.println("Event_" + this.eid + " : ExecType = "
				+ this.exectype);

		// An empty exec type marks the job as non-working without touching the database.
		if (this.exectype.equals("")) {
			ScheduleService.updateEventFlag(this.eid, Eventual.EventNonWork);
			System.out.println("Event_" + this.eid
					+ " : ExecType is null");
			return;
		}

		DBToolKit dbtk = new DBToolKit();
		System.out.println("Event _" + this.eid + ": Get Calendar Information");
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		dbtk.setSQLStatement(CFG_SQL, true,
				"chkiswork");
		dbtk.setParameter("YEAR", this.currentDate.substring(0, 4));
		dbtk.setParameter("MONTH", this.currentDate.substring(4, 6));
		dbtk.setParameter("DAY", this.currentDate.substring(6));
		ResultSet rs = dbtk.exeQuery(cn);
		try {
			// Parsed inside the try, so a non-numeric exec type lands in the outer catch and no
			// flag is written for this run.
			int exect = Integer.parseInt(this.exectype);
			if (rs.next()) {
				int iswork = rs.getInt("iswork");
				System.out.println("Event_" + this.eid
						+ " : Calendar IsWork = " + iswork);
				// The calendar result and connection are closed before the job runs, so no
				// database connection is held while doEvent works.
				rs.close();
				rs = null;
				cn.close();
				cn = null;

				/*
				 * 檢查啟動型態
				 */
				if (exect == 1 && iswork == 0) {
					ScheduleService.updateEventFlag(this.eid,
							Eventual.EventNonWork);
					System.out.println("Event_" + this.eid
							+ " : ExecType=1 and IsWork = 0");
					return;
				} else if (exect == 2 && iswork == 1) {
					ScheduleService.updateEventFlag(this.eid,
							Eventual.EventNonWork);
					System.out.println("Event_" + this.eid
							+ " : ExecType=2 and IsWork=1");
					return;
				}
				EventPool events = new EventPool();
				Eventual event = null;
				int rt = Eventual.EventRunning;
				ScheduleService.updateEventFlag(eid, rt);

				try {
					if (exefile == null || exefile.equals("")) {
						rt = Eventual.EventNonWork;
						System.out.println("Event_" + this.eid
								+ " : ExeFile=" + this.exefile
								+ "   Error");
						return;
					}
					System.out.println("Event_" + this.eid
							+ " : Get Event Instance");
					event = (Eventual) Class.forName(this.exefile)
							.newInstance();
					events.addEvent(event);
					System.out.println("Event_" + this.eid
							+ " : Do Start");
					rt = event.doEvent(this.exeargv);
				} catch (Exception e) {
					e.printStackTrace();
					FileLog.dump(e.getMessage(), LogFile, true);
					rt = Eventual.EventFail;
				} finally {
					System.out.println("Event _" + this.eid + ": Finish");
					ScheduleService.updateEventFlag(eid, rt);
					if (event != null) {
						events.removeEvent(event);
						event = null;
						events = null;
					}
				}
			} else {
				System.out.println("Event _" + this.eid
						+ ": Get Calendar Information Error");
				ScheduleService.updateEventFlag(this.eid,
						Eventual.EventNonWork);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBToolKit.close(cn, null, rs);
		}
	}
}
