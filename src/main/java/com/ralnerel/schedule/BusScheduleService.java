/*
 * Polls a schedule table once a minute and starts due batch tasks as BUSEventObj threads. It also
 * offers static helpers that a management front end uses to create, change, delete and list
 * schedule rows. getNextTime turns a crontab-like spec into a yyyyMMddHHmmss string stored as
 * NEXTTIME. startService compares that string with the current time to the minute: it either
 * re-plans a missed recurring row, or marks a due row running and starts its thread, which later
 * reports through updateEventFlag. New schedule IDs come from a per-day counter seeded at class
 * load from the largest ID already stored for today.
 */
package com.ralnerel.schedule;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.Synchronoscope;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.service.IFService;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 批量自动调度服务类。此类定时从任务表中读取需要执行批量的信息。
 * 批量时间最小时间颗粒，为一分钟
 * 然后自动执行
 */
public class BusScheduleService implements IFService {

	private static final String LOGTYPE = "busschedule";

	private static String LOGPAT = "BUSSCH";

	private static final String Conn_Tag = SysInfo.TAG_CONN_APTXN;

	private static final String CFG_SQL = "/com/ralnerel/common/config/busSqlConfig.xml";
	
	/**
	 * Status codes stored in EXECSTATUS. NOEvent and EventWait share the value 0, and only
	 * EventFinish and EventFail count as finished in updateEventFlag.
	 */
	public static final int NOEvent = 0;
	public static final int EventWait = 0;
	public static final int EventFinish = 1;
	public static final int EventRunning = 2;
	public static final int EventFail = 3;
	public static final int EventReDo = -1;
	public static final int EventNonWork = -2;

	private int status = STOPCOMMAND;

	/**
	 * Holds the thread currently running startService. It is volatile so an older loop sees a
	 * newer caller's assignment and exits.
	 */
	private volatile Thread loop = null;

	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

	protected static final SimpleDateFormat logTimeFormatter = SystemConfig.logTimeFormatter;

	/**
	 * Last issued per-day counter, seeded by the static block.
	 */
	private static long schID = -999L;

	private static long eventID = -999;

	/**
	 * Day prefix of issued IDs; getNextScheduleID resets the counter when the formatted current
	 * day differs from it.
	 */
	private static String currentIDPattern = dateFormatter.format(new Date());

	private Synchronoscope timer = new Synchronoscope();

	/**
	 * 此方法为static方法，在JVM过程中，只执行一次.
	 * 作用为初始化批量自动化调度的ID号.
	 * 1. 如果天、月、年结束-->ID号从零开始重新编号
	 * 2. 如果天、月、年不结束-->ID号从新编号首先应该找到，自动批量调度上一次的最大ID号。
	 */
	static {
		// 以当天的年月日为主关键字，在SCHDL表中查找最大的一个编号
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true,
				Conn_Tag);
		dbtk.setSQLStatement(CFG_SQL, true, "selectmaxsid");
		dbtk.clearParameter();
		dbtk.setParameter("SID-PAT", currentIDPattern);
		Statement stmt = null;
		ResultSet rs = null;
		String stmp = "";
		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(dbtk.getSQLStatement());
			// 如同全表有记录，
			if (rs.next() == true) {
				stmp = rs.getString("MSID");
				// A null MSID, like an empty result, means no ID exists yet today, so counting
				// starts at 0.
				if (stmp != null) {
					// MSID begins with the 8-character yyyyMMdd prefix, so substring(8) is the
					// counter: a stored maximum ending in 00000042 seeds 42, and the next ID ends
					// in 00000043.
					schID = Long.parseLong(rs.getString("MSID").substring(8));
				} else {
					schID = 0L;
				}
			} else {
				// 当前天为头一天，没有数据，则开始从消息编号从0开始
				schID = 0L;
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到下一个Schedule的编号，编号为从1开始，每天重新计数的当天记录ID号
	 * 编码的格式为：yyyyMMdd+从00000001开始的数字编号
	 * @return 下一个schedule的ID编号-类型为字符串
	 */
	private static synchronized String getNextScheduleID() {
		// Synchronized because concurrent callers share schID. A change of day resets the counter,
		// so the first ID of a new day ends in 00000001.
		String tmpLogPatten = dateFormatter.format(new Date());
		if (currentIDPattern.equals(tmpLogPatten) == false) {
			currentIDPattern = tmpLogPatten;
			schID = 0L;
		}
		return currentIDPattern
				+ StringTool.format(++schID, "00000000");
	}

	/**
	 * 计算下一次执行批量的时机
	 * @param freqSpec 批量执行的频率
	 * @return 下次执行的时间
	 */
	static private String getNextTime(String freqSpec) {
		String nextTime = "";
		Calendar now = Calendar.getInstance(); //当前系统时间
		Calendar now1 = Calendar.getInstance(); // 当前系统时间
		Calendar bDate = Calendar.getInstance(); // 下一个时间
		int baseTime_hr = 0; // 0:00
		int baseTime_min = 0; // 0:00
		// Only the first two of the five fields, minute and hour, are read. A wrong field count,
		// or '*' in both fields, yields an empty string.
		String[] args = StringTool.split(freqSpec, " ");
		if (args.length != 5) {
			return "";
		}

		// 共5段，第一段为分，第二段为小时；分和小时都为*时不计算
		if (args[0].equals("*") && args[1].equals("*")) {
			return "";
		}

		// Fixed hour: '30 8 * * *' targets 08:30, and '* 8 * * *' targets 08:00.
		if (!args[1].equals("*")) {
			if (!args[0].equals("*")) {
				baseTime_hr = Integer.parseInt(args[1]);
				baseTime_min = Integer.parseInt(args[0]);
			} else {
				baseTime_hr = Integer.parseInt(args[1]);
				baseTime_min = 0;
			}
		} else {
			// Hourly case with a fixed minute: at 10:25, '30 * * * *' gives 10:30 this hour, while
			// '15 * * * *' gives 11:15 because 25 is not below 15. Integer.parseInt throws on
			// non-numeric fields, and the exception reaches the caller.
			int curmin = now.get(Calendar.MINUTE);
			int min = Integer.parseInt(args[0]);
			if (curmin < min) {
				int hr = now.get(Calendar.HOUR_OF_DAY);
				baseTime_hr = hr;
				baseTime_min = Integer.parseInt(args[0]);
			} else {
				// At 23:40 the added hour moves now1 into the next day, so '15 * * * *' yields
				// 00:15 of that day.
				now1.add(Calendar.HOUR_OF_DAY, 1);
				int hr = now1.get(Calendar.HOUR_OF_DAY);
				baseTime_hr = hr;
				baseTime_min = Integer.parseInt(args[0]);
			}
		}
		// The date comes from now1, which differs from now only in the hourly case after an hour
		// is added.
		bDate.clear();
		bDate.set(now1.get(Calendar.YEAR), now1.get(Calendar.MONTH), now1
				.get(Calendar.DAY_OF_MONTH), baseTime_hr, baseTime_min, 0);

		SimpleDateFormat Formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// bDate has zero seconds, so a target already past, or one in the current minute once any
		// time within it has elapsed, moves a day on: '0 8 * * *' evaluated at 09:00 yields 08:00
		// the next day.
		if (now.after(bDate))
			bDate.add(Calendar.DAY_OF_MONTH, 1);
		nextTime = Formatter.format(bDate.getTime());
		return nextTime;
	}

	/**
	 * 执行更新某条批量任务记录信息。如果存在SID的批量记录，则更新，否则插入
	 * 此方法用于前台管理程序
	 * @param sid 任务流水号
	 * @param name 名称
	 * @param exefile 调用的java类
	 * @param exeargv 参数
	 * @param reoccure 是否为周期发生任务,0:否,1:是
	 * @param freq 执行时间，类似crontab的5段格式，第一段为分，第二段为小时
	 * 			   参见 getNextTime()方法定义
	 * @param enable 是否允许
	 * @param remark 描述
	 * @return 是否执行更新成功
	 */
	static public boolean updateSchedule(String sid, String name,
			String exefile, String exeargv, String reoccure, String freq,
			int enable, String remark) {
		// 没有获取ID的话-由服务自动获取
		if (sid == null || sid.equals("")) {
			// An empty sid gets a fresh per-day ID, so the lookup below finds no row unless that
			// ID is already stored.
			sid = BusScheduleService.getNextScheduleID();
		}
		DBToolKit dbtk = new DBToolKit();
		DBToolKit dbtkUpd = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true,
				Conn_Tag);
		// 获取当前时间
		String curtime = logTimeFormatter.format(new Date());
		dbtk.setSQLStatement(CFG_SQL, true, "sel_busschdl");
		dbtk.clearParameter();
		dbtk.setParameter("SID", sid);
		try {
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(dbtk.getSQLStatement());
			// Computed before the branch but bound only in the insert; the update branch binds no
			// NEXTTIME parameter.
			String nexttime = BusScheduleService.getNextTime(freq);
			// 存在则，更新
			if (rs.next()) {
				dbtkUpd.setSQLStatement(CFG_SQL, true, "upd_busschdl");
				dbtkUpd.clearParameter();
				dbtkUpd.setParameter("SID", sid);
				dbtkUpd.setParameter("NAME", name);
				dbtkUpd.setParameter("EXEFILE", exefile);
				dbtkUpd.setParameter("EXEARGV", exeargv);
				dbtkUpd.setParameter("REOCCURE", reoccure);
				dbtkUpd.setParameter("FREQ", freq);
				dbtkUpd.setParameter("ENABLE", String.valueOf(enable).trim());
				dbtkUpd.setParameter("REMARK", remark);
				dbtkUpd.setParameter("UPDATETIME", curtime);
			} else { 
				// 不存在，则插入一条新的批量调度记录
				dbtkUpd.setSQLStatement(CFG_SQL, true, "ins_busschdl");
				dbtkUpd.clearParameter();
				dbtkUpd.setParameter("SID", sid);
				dbtkUpd.setParameter("NAME", name);
				dbtkUpd.setParameter("EXEFILE", exefile);
				dbtkUpd.setParameter("EXEARGV", exeargv);
				dbtkUpd.setParameter("REOCCURE", reoccure);
				dbtkUpd.setParameter("FREQ", freq);
				dbtkUpd.setParameter("NEXTTIME", nexttime);
				dbtkUpd.setParameter("ENABLE", String.valueOf(enable).trim());
				dbtkUpd.setParameter("REMARK", remark);
				dbtkUpd.setParameter("UPDATETIME", curtime);
			}
			stmt.executeUpdate(dbtkUpd.getSQLStatement());
			rs.close();
			stmt.close();
			// 内存管理
			rs = null;
			stmt = null;
			cn.close();
			cn = null;
			// 内存管理
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * 删除某条批量调度记录。
	 * @param sid 批量调度记录ID号
	 * @return 是否删除成功
	 */
	static public boolean delSchedule(String sid) {
		if (sid == null || sid.equals(""))
			return false;
		DBToolKit dbtk = new DBToolKit();
		try {
			Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true,
					Conn_Tag);
			Statement stmt = cn.createStatement();
			dbtk.setSQLStatement(CFG_SQL, true, "del_busschdl");
			dbtk.setParameter("SID", sid);
			stmt.executeUpdate(dbtk.getSQLStatement());
			stmt.close();
			// 内存管理
			stmt = null;
			cn.close();
			cn = null;
			// 内存管理
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	};

	/**
	 * 列出批量任务
	 * @param sid 任务ID，为空，则列出所有的
	 * @param sessionVar 列出查询的结果
	 */
	static public void listSchedule(String sid, CVarList sessionVar) {
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true,
				Conn_Tag);
		dbtk.setSQLStatement(CFG_SQL, true, "sel_busschdl");
		dbtk.clearParameter();
		// Per the doc an empty sid lists every row. Each row calls add once for each of twelve
		// SEND- keys.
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
				sessionVar.add("SEND-SCH-REOCCURE", rs.getString("reoccure"));
				sessionVar.add("SEND-SCH-LASTTIME", rs.getString("lasttime"));
				sessionVar.add("SEND-SCH-LASTFINISHED", rs
						.getString("lastfinished"));
				sessionVar.add("SEND-SCH-NEXTTIME", rs.getString("nexttime"));
				sessionVar.add("SEND-SCH-EXECSTATUS", rs
						.getString("execstatus"));
				sessionVar.add("SEND-SCH-FREQ", rs.getString("freq"));
				sessionVar.add("SEND-SCH-REMARK", rs.getString("remark"));
				sessionVar.add("SEND-SCH-UPDATETIME", rs
						.getString("updatetime"));
			}
			rs.close();
			stmt.close();
			// 内存管理
			rs = null;
			stmt = null;
			cn.close();
			cn = null;
		} catch (Exception e) {
		}
		return;
	}


	/**
	 * 服务开始时，加载的方法
	 * 每执行一次，睡眠到下一分钟开始	
	 */
	public void startService(String argv) {
		String sid = "";
		status = STARTCOMMAND;
		// The loop runs on the caller's thread and ends once status is STOPCOMMAND or a later call
		// has replaced loop.
		loop = Thread.currentThread();
		DBToolKit dbtk = new DBToolKit();
		DBToolKit dbtk4update = new DBToolKit();
		DBToolKit dbtk4updateNexttime = new DBToolKit();
		Connection cn = null;
		dbtk.setSQLStatement(CFG_SQL, true, "sel_busschdl_for_exec");
		dbtk4update.setSQLStatement(CFG_SQL, true,
				"update_busschdl_for_time");
		dbtk4updateNexttime.setSQLStatement(CFG_SQL, true,
				"update_busschdl_for_nexttime");
		while (this.status != STOPCOMMAND && loop == Thread.currentThread()) {
			cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
			String curtime = logTimeFormatter.format(new Date());
			String curtime_min = curtime.substring(0, 12);
			// 设定当前时间，以便于数据库取得要执行的批量任务
			dbtk.setParameter("CURTIME", curtime);
			Statement stmt = null;
			Statement stmtupdate = null;
			try {
				stmt = cn.createStatement();
				stmtupdate = cn.createStatement();
				ResultSet rs = null;
				// 查询出需要执行的任务
				rs = stmt.executeQuery(dbtk.getSQLStatement());

				// 循环遍历它的结果集
				while (rs.next()) {
					BUSEventObj evo =null;
					String nexttime = rs.getString("NEXTTIME");
					// getNextTime writes yyyyMMddHHmmss, so these 12 characters are yyyyMMddHHmm
					// and are compared as strings with the same slice of the current time. A null
					// NEXTTIME throws here, abandoning the remaining rows for this minute.
					String nexttime_min = nexttime.substring(0, 12);
					sid = rs.getString("sid");
					String freqSpec = rs.getString("freq");
					// 已过执行时间的周期任务，只重新计算下次执行时间
					if (nexttime_min.compareTo(curtime_min) < 0
							&& rs.getInt("REOCCURE") == 1) {
						// Missed recurring run: only NEXTTIME is moved forward, and the missed
						// minute is not executed. A missed one-off row is left unchanged.
						dbtk4updateNexttime.clearParameter();
						dbtk4updateNexttime.setParameter("SID", sid);
						dbtk4updateNexttime.setParameter("NEXTTIME",
								BusScheduleService.getNextTime(freqSpec));
						stmtupdate.executeUpdate(dbtk4updateNexttime
								.getSQLStatement());
					}

					// 到达执行时间的任务，周期任务计算下次执行时间（非周期任务不再有下次执行时间），执行这次任务
					if (nexttime_min.compareTo(curtime_min) == 0) {
						// Due this minute: LASTTIME, the following NEXTTIME (empty for a one-off
						// row) and EXECSTATUS running are written before the thread starts. A
						// minute later the row therefore no longer matches the current minute.
						dbtk4update.clearParameter();
						dbtk4update.setParameter("SID", sid);
						dbtk4update.setParameter("LASTTIME", curtime);
						dbtk4update.setParameter("NEXTTIME", rs.getInt("REOCCURE") == 1 ? BusScheduleService.getNextTime(freqSpec) : "");
						//外部传进参数
						evo = new BUSEventObj();
						evo.sid = sid;
						evo.exeargv = rs.getString("exeargv");
						evo.exefile = rs.getString("exefile");
						dbtk4update.setParameter("EXECSTATUS", String.valueOf(EventRunning).trim());
						stmtupdate.executeUpdate(dbtk4update.getSQLStatement());
						// 启动线程前先更新记录状态，再开始执行
						evo.start();
					}
				}
				rs.close();
				stmt.close();
				stmtupdate.close();
				cn.close();
				// 内存管理
				rs = null;
				stmt = null;
				stmtupdate = null;
				cn = null;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBToolKit.close(cn, null);
			}
			// Sleeps until the next minute boundary: at 12,345 ms past the minute it waits 60000 -
			// 12345 = 47655 ms. stopService wakes it early through notifyforSynch.
			this.timer.waitforSynch(60 * 1000 - System.currentTimeMillis() % (60 * 1000));
		}
	}
	
	/**
	 * 事件在完成时，对事件完成标志进行更新
	 */
	static public boolean updateEventFlag(String sid, int execstatus) {
		// A null or empty sid returns false without any update.
		if(sid==null||sid.equals("")) return false;
		DBToolKit dbtk = new DBToolKit();
		Connection cn = null;
		String curtime = logTimeFormatter.format(new Date());
		//update_busschdl_for_finish
		if(execstatus==EventFinish||execstatus==EventFail){
			dbtk.setSQLStatement(CFG_SQL, true, "upd_busschdl_for_finish");
			dbtk.clearParameter();
			dbtk.setParameter("LASTFINISHED", curtime);
		}else{
			dbtk.setSQLStatement(CFG_SQL, true, "upd_busschdl_for_finish_exception");
			dbtk.clearParameter();
		}
		dbtk.setParameter("SID", sid);
		dbtk.setParameter("UPDATETIME", curtime);
		dbtk.setParameter("EXECSTATUS", String.valueOf(execstatus).trim());
		try {
			cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
			Statement stmt = cn.createStatement();
			stmt.executeUpdate(dbtk.getSQLStatement());
			stmt.close();
			cn.close();
			dbtk.destroyDBToolKit();
			stmt = null;
			dbtk = null;
			cn = null;
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 关闭服务*/
	public void stopService() {
		// The loop checks status only after its wait, so notifying the timer lets it stop without
		// sleeping out the minute.
		this.status = STOPCOMMAND;
		this.timer.notifyforSynch();
	}

	/**
	 * 更新配置
	 * @return 状态码
	 */
	public int reloadConfig() {
		// Nothing is reloaded; success is reported unconditionally.
		return RELOADSUCCESSFUL;
	}

	/**
	 * 获得状态
	 * @return 当前服务状态
	 */
	public int getStatus() {
		return this.status;
	}
}
