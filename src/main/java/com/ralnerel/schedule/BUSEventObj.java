/*
 * Runs one scheduled task on its own thread. The class named in exefile is loaded reflectively,
 * cast to Eventual and registered in an EventPool, and the result of its doEvent(exeargv) becomes
 * the status code written back for the task. run() is the path taken when the scheduler calls
 * start(); it reports under sid through BusScheduleService.updateEventFlag. run22 and run2 report
 * under eid through ScheduleService instead: run22 first skips if a matching event is already
 * pooled, and run2 first checks the working-day calendar. Every path that loads a class writes its
 * status in a finally block, so a status is recorded even when the task gives up.
 */
package com.ralnerel.schedule;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SysInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 设定如何执行一个事件的代码实现.
 * 对一个需要定时执行的事件，可以编制一子类，重载Eventual类doEvent()方法，如何定时执行它
 */
public class BUSEventObj extends Thread {
	
	/**
	 * Shared by every instance. currentDate below is fixed when the object is constructed, so the
	 * calendar check in run2 uses the creation day, not the day run2 is called.
	 */
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	private String currentDate = dateFormatter.format(new Date());
	private static final String Conn_Tag = SysInfo.TAG_CONN_APTXN;
	private static final String CFG_SQL = "/com/ralnerel/common/config/busSqlConfig.xml";
	private static final String LogFile = "stdtrace";
	
	Eventual event = null;
	/**
	 * Key used by run22 and run2 for duplicate checks and status writes; run() uses sid instead.
	 */
	public String eid = "";
	public String sid = "";
	public String exefile = "";
	public String exeargv = "";
	/**
	 * Numeric string read by run2: 1 runs only on working days, 2 only on non-working days, and
	 * any other number always runs.
	 */
	public String exectype = "";
	public int flag = 0;

	public BUSEventObj(){
		
	}
	
	/**
	 * 在显式调用此方法时，该线程等待本方法的执行完成后，再继续执行
	 */

	public void run22(){
		EventPool events = new EventPool();
		Eventual event = null;
		
		System.out.println("Event_"+eid+": Start Run Event "+ exefile);

		// Returns without writing any status if a pooled event is a BUSEventObj with the same eid,
		// compared case-insensitively, so a duplicate start leaves the existing record untouched.
		for (int i=0; i<events.getEventSize(); i++) {
			Eventual evo = events.getEvent(i);
			if (evo instanceof BUSEventObj && eid.equalsIgnoreCase(((BUSEventObj)evo).eid)) {
				System.out.println("Event _"+eid+": Event 已存在");
				return;
			}
		}
		int rt = BusScheduleService.EventRunning;
		// Marks the task running before the class is loaded, so the flag shows progress while it
		// is instantiated.
		ScheduleService.updateEventFlag(eid,rt);
		try{
			// Returning here still runs the finally block, which writes EventNonWork for the task.
			if (exefile == null || exefile.equals("")) {
				rt = BusScheduleService.EventNonWork;
				System.out.println("Event _" + eid + ": Exefile = " + exefile + "  Error");
				return;
			}else
			{
				// exefile must name an Eventual implementation with a public no-argument
				// constructor; a missing class, a failed construction or a wrong type lands in the
				// catch and becomes EventFail.
				event = (Eventual) Class.forName(exefile).newInstance();
				events.addEvent(event);
				FileLog.dump("Do Event :"+exefile, LogFile, true);
				rt = event.doEvent(exeargv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.dump(e.toString(), LogFile, true);
			rt = BusScheduleService.EventFail;
		} finally {
			System.out.println("Event : Event Runnung Finish");
			ScheduleService.updateEventFlag(eid, rt);
			//从事件池中移除该事件
			if (event != null) {
				events.removeEvent(event);
				event = null;
				events = null;
			}
		}

	}

	/** 启动线程，开始自动执行 */
	public void run(){
		System.out.println("Event_"+sid+" : Start running "+exefile);
		try{
			EventPool events = new EventPool();
			Eventual event = null;
			int rt = BusScheduleService.EventRunning;
			try{
				// The early return still passes through finally, so the row receives EventNonWork.
				if (exefile == null || exefile.equals("")) {
					rt = BusScheduleService.EventNonWork;
					System.out.println("Event_"+sid+" error: ExeFile is empty.");
					return;
				}else
				{
					System.out.println("Event_"+sid+" : Get exefile instance.");
					event = (Eventual) Class.forName(exefile).newInstance();
					events.addEvent(event);
					System.out.println("Event_"+sid+": Call doEvent().");
					rt = event.doEvent(exeargv);
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.dump(e.getMessage(), LogFile, true);
				rt = BusScheduleService.EventFail;
			} finally {
				System.out.println("Event _"+sid+": Finished.");
				// Writes the final code: doEvent's return value on success, EventFail on any
				// exception, or EventNonWork for an empty exefile.
				BusScheduleService.updateEventFlag(sid, rt);
				//从事件池中移除该事件
				if (event != null) {
					events.removeEvent(event);
					event = null;
					events = null;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 显式执行此线程启动方法，需要根据当前日期是否为工作日，来决定启动与否
	 */

	public void run2() {
		System.out.println("Event_" + eid + " : ExecType = " + exectype);
		
		// An empty type marks the task non-working without querying the calendar.
		if(exectype.equals("")==true){
			ScheduleService.updateEventFlag(eid,BusScheduleService.EventNonWork);
			System.out.println("Event_" + eid + " : ExecType is null");
			return;
		}

		DBToolKit dbtk = new DBToolKit();
		
		System.out.println("Event _"+eid+": Get Calendar Information");
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		dbtk.setSQLStatement(CFG_SQL,true, "chkiswork");
		// Splits the yyyyMMdd day into year, month and day using characters 0-3, 4-5 and 6-7.
		dbtk.setParameter("YEAR", currentDate.substring(0,4));
		dbtk.setParameter("MONTH",currentDate.substring(4,6));
		dbtk.setParameter("DAY",currentDate.substring(6));
		ResultSet rs = dbtk.exeQuery(cn);
		try{
			// A non-numeric exectype throws here and is only printed by the outer catch, so no
			// status is written in that case.
			int exect = Integer.parseInt(exectype);
			if (rs.next()) {
				int iswork = rs.getInt("iswork");
				System.out.println("Event_"+eid+" : Calendar IsWork = "+iswork);
				rs.close();
				rs = null;
				cn.close();
				cn = null;
				// Example: exectype 1 on a day whose iswork is 0 is skipped as EventNonWork, and
				// so is exectype 2 on a day with iswork 1; exectype 3, or any other pairing, falls
				// through and runs.
				if(exect==1&&iswork==0)
				{
					ScheduleService.updateEventFlag(eid,BusScheduleService.EventNonWork);
					System.out.println("Event_"+eid+" : ExecType=1 and IsWork = 0");
					return;
				}else if(exect==2&&iswork==1)
				{
					ScheduleService.updateEventFlag(eid,BusScheduleService.EventNonWork);
					System.out.println("Event_"+eid+" : ExecType=2 and IsWork=1");
					return;
				}
				EventPool events = new EventPool();
				Eventual event = null;
				int rt = BusScheduleService.EventRunning;
				ScheduleService.updateEventFlag(eid,rt);
				try{
					if (exefile == null || exefile.equals("")) {
						rt = BusScheduleService.EventNonWork;
						System.out.println("Event_"+eid+" : ExeFile="+exefile+"   Error");
						return;
					}else
					{
						System.out.println("Event_"+eid+" : Get Event Instance");
						event = (Eventual) Class.forName(exefile).newInstance();
						events.addEvent(event);
						System.out.println("Event_"+eid+" : Do Start");
						rt = event.doEvent(exeargv);
					}
				} catch (Exception e) {
					e.printStackTrace();
					FileLog.dump(e.getMessage(), LogFile, true);
					rt = BusScheduleService.EventFail;
				} finally {
					System.out.println("Event _"+eid+": Finish");
					ScheduleService.updateEventFlag(eid, rt);
					//从事件池中移除该事件
					if (event != null) {
						events.removeEvent(event);
						event = null;
						events = null;
					}
				}
			} else {
				// With no calendar row for today, the task counts as non-working whatever exectype
				// says.
				System.out.println("Event _"+eid+": Get Calendar Information Error");
				ScheduleService.updateEventFlag(eid,BusScheduleService.EventNonWork);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			DBToolKit.close(cn, null, rs);
		}
	}
}
