/*
 * Deletes application and SSO log rows older than a retention period. doEvent takes "connection
 * tag,keep days,clear days" and reads the distinct 8-character logid prefixes of APPSVCBEGIN in
 * ascending order, keeping at most clear-days of them. For each prefix dated before today minus
 * keep-days it deletes the rows starting with it from four log tables.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

public class APLogCleaner implements Eventual {
	private int status = Eventual.NOEvent;

	public int getStatus() {
		return this.status;
	}

	public String getMessage() {
		return null;
	}

	public int doEvent(String argv) {
		this.status = Eventual.EventRunning;
		String Conn_Tag = "";
		int KeepDays = 0;
		int clearDays = 0;
		// With an empty argument the tag is empty and clearDays is 0, so the loop below collects
		// no prefixes and nothing is deleted.
		if (!argv.equals("")) {
			String[] data = StringTool.split(argv, ",");
			if (data.length != 3) {
				return Eventual.EventFail;
			}
			Conn_Tag = data[0].trim();
			// The day counts are not trimmed, so a value such as " 62" throws
			// NumberFormatException out of doEvent.
			KeepDays = Integer.parseInt(data[1]);
			clearDays = Integer.parseInt(data[2]);
		}
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag);
		if (cn == null) {
			return this.status = Eventual.EventFail;
		}
		Calendar end = Calendar.getInstance();
		Calendar begin = Calendar.getInstance();

		end.add(Calendar.DATE, -1 * KeepDays);
		try {
			Statement stmtQry = cn.createStatement();
			String qryStr = "SELECT substr(logid,1,8) FROM APPSVCBEGIN GROUP BY substr(logid,1,8) ORDER BY substr(logid,1,8)";
			ResultSet rs = stmtQry.executeQuery(qryStr);
			int iCount = 1;
			ArrayList delCondtion = new ArrayList();
			// Prefixes shorter than 8 characters are skipped and do not count toward the clearDays
			// limit.
			while ((rs.next()) && (iCount <= clearDays)) {
				String beginDate = rs.getString(1).trim();
				if (beginDate.length() == 8) {
					delCondtion.add(beginDate);
					iCount++;
				}
			}
			rs.close();
			stmtQry.close();
			rs = null;

			Statement stmtDel = cn.createStatement();
			for (int i = 0; i < delCondtion.size(); i++) {
				// Clearing zeroes the time fields, so begin is midnight of the prefix date while
				// end keeps the current time of day; with KeepDays 62, a prefix exactly 62 days
				// old compares as before end and is deleted.
				begin.clear();
				try {
					String bDate = (String) delCondtion.get(i);
					int YEAR = Integer.parseInt(bDate.substring(0, 4));
					int MONTH = Integer.parseInt(bDate.substring(4, 6));
					int DATE = Integer.parseInt(bDate.substring(6, 8));
					begin.set(YEAR, MONTH - 1, DATE);

					if (end.after(begin)) {
						String delStr = "DELETE FROM APPSVCBEGIN WHERE logid like '" + bDate + "%'";
						int rc = stmtDel.executeUpdate(delStr);
						delStr = "DELETE FROM APPSVCEND WHERE logid like '" + bDate + "%'";
						rc = stmtDel.executeUpdate(delStr);

						delStr = "DELETE FROM SSOBEGIN WHERE logid like '" + bDate + "%'";
						rc = stmtDel.executeUpdate(delStr);
						delStr = "DELETE FROM SSOEND WHERE logid like '" + bDate + "%'";
						rc = stmtDel.executeUpdate(delStr);
					}
				} catch (NumberFormatException ne) {
					ne.printStackTrace();
				}
			}
			stmtDel.close();
			stmtDel = null;
			cn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		cn = null;
		// Reached after an SQLException too, so only a bad argument count or a missing connection
		// yields EventFail.
		return this.status = Eventual.EventFinish;
	}

	/**
	 * Runs one cleanup against conn_aplog, keeping 62 days and examining at most the 2 oldest day
	 * prefixes.
	 */
	public static void main(String[] args) {
		APLogCleaner dblog = new APLogCleaner();
		dblog.doEvent("conn_aplog,62,2");
	}
}
