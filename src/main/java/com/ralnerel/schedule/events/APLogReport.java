/*
 * Writes a fixed-width text report of logged transactions for a range of days. doEvent takes "file
 * prefix,start day,end day" in yyyyMMdd, or just the prefix to report yesterday, and widens the
 * days into 16-character logid bounds. It runs qryApLog from LogBuilder.xml on the conn_aplog
 * connection and appends a header, a separator, one line per row and a row count to a file named
 * prefix plus start day. Three columns come from XML stored in the SIF column rather than from the
 * row's own fields.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class APLogReport implements Eventual {
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmmss");
	public static final SimpleDateFormat logTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final String APLogConn_Tag = "conn_aplog";
	private int status = Eventual.NOEvent;
	private String msg = "";

	public int getStatus() {
		return this.status;
	}

	public String getMessage() {
		return this.msg;
	}

	public int doEvent(String argv) {
		String[] argvs = StringTool.split(argv, ",");
		String filename = "";
		String logStart = "";
		String logEnd = "";

		System.out.println("APLogReport : Start Dump ApLog !!!");
		if (argvs.length == 3) {
			// Suffixing 8 zeros and 8 nines turns each day into the lowest and highest
			// 16-character logid of that day, so end day D covers every logid up to D99999999.
			logStart = argvs[1].trim() + "00000000";
			logEnd = argvs[2].trim() + "99999999";
		} else {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -1);

			logStart = this.dateFormatter.format(cal.getTime());

			logEnd = logStart + "99999999";
			logStart = logStart + "00000000";
		}
		// Only the first 8 characters of logStart are used, so the file name carries the start
		// day: prefix "aplog" gives aplog followed by that day's yyyyMMdd.
		filename = argvs[0].trim() + logStart.substring(0, 8);

		System.out.println("APLogReport : Filename = " + filename);
		System.out.println("APLogReport : StartDate= " + logStart);
		System.out.println("APLogReport : EndDate = " + logEnd);

		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, APLogConn_Tag);
		if (cn == null) {
			this.status = Eventual.EventFail;
			return this.status;
		}

		dbtk.setSQLStatement("/com/ralnerel/schedule/events/LogBuilder.xml", true, "qryApLog");
		dbtk.clearParameter();
		dbtk.setParameter("LOGSTART", logStart);
		dbtk.setParameter("LOGEND", logEnd);

		ResultSet rs = dbtk.exeQuery(cn);
		if (rs == null) {
			this.status = Eventual.EventFail;
			return this.status;
		}

		// Running is set only once the query has produced a result set; the earlier failures
		// return EventFail without it.
		this.status = Eventual.EventRunning;
		String stmp = "交易序號         身分證字號     開始時間       結束時間     交易代號      轉出帳號          轉入銀行         轉入帳號          轉帳金額     系統訊息  交易訊息       IP";
		FileLog.dumpData(stmp, filename);

		// The separator widths 16, 11, 14, 14, 10, 20, 10, 20, 15, 10, 10, 16 match the padding
		// widths of the data columns below, so the columns line up.
		stmp = StringTool.getFixStr("=", 16, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 11, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 14, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 14, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 10, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 20, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 10, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 20, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 15, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 10, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 10, "=");
		stmp = stmp + " " + StringTool.getFixStr("=", 16, "=");

		FileLog.dumpData(stmp, filename);

		int i = 0;
		boolean hasNext = false;
		try {
			// A failure on the first fetch is only printed: hasNext stays false and the report
			// ends with a count of 0 and EventFinish.
			hasNext = rs.next();
		} catch (Exception e) {
			e.printStackTrace();
		}
		while (hasNext) {
			UITCXmlDoc doc = new UITCXmlDoc();
			try {
				// Each row's SIF text is parsed into its own document so the transfer bank,
				// account and amount come from that row's XML.
				doc.loadxml(rs.getString("SIF"));

				stmp = StringTool.getFixStr(rs.getString("LOGID"), 16, " ");
				stmp = stmp + " " + StringTool.getFixStr(rs.getString("SID"), 11, " ");

				stmp = stmp + " " + StringTool.getFixStr(rs.getString("STARTTIME"), 14, " ");
				stmp = stmp + " " + StringTool.getFixStr(rs.getString("ENDTIME"), 14, " ");

				stmp = stmp + " " + StringTool.getFixStr(rs.getString("TXNID"), 10, " ");
				stmp = stmp + " " + StringTool.getFixStr(rs.getString("ACCTNO"), 20, " ");

				stmp = stmp + " " + StringTool.getFixStr(doc.getNodeValue("REVE-TO-BANK"), 10, " ");
				stmp = stmp + " " + StringTool.getFixStr(doc.getNodeValue("REVE-TO-ACCTNO"), 20, " ");

				stmp = stmp + " " + StringTool.getFixStr(doc.getNodeValue("REVE-TXN-AMT"), 15, " ");

				stmp = stmp + " " + StringTool.getFixStr(rs.getString("SYSMSGCODE"), 10, " ");
				stmp = stmp + " " + StringTool.getFixStr(rs.getString("TXNMSGCODE"), 10, " ");
				stmp = stmp + " " + StringTool.getFixStr(rs.getString("COMEFROM"), 16, " ");

				FileLog.dumpData(stmp, filename);

				i++;
				hasNext = rs.next();
			} catch (SQLException e) {
				e.printStackTrace();
				this.status = Eventual.EventFail;
				return this.status;
			}
		}
		// i counts only rows written, so it matches the number of data lines above.
		FileLog.dumpData("共" + String.valueOf(i) + "筆", filename);
		this.status = Eventual.EventFinish;

		try {
			rs.close();
			cn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		rs = null;
		cn = null;

		dbtk.destroyDBToolKit();
		dbtk = null;
		System.out.println("APLogReport : End ");
		return this.status;
	}
}
