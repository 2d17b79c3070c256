/*
 * Deletes aged PORTAL_LOGS rows grouped by the first eight characters of id, driven by the
 * scheduler through doEvent. The argument supplies the connection tag, the days to keep and how
 * many of the oldest prefixes to examine. The prefixes are read first and the deletes run
 * afterwards on a second statement over the same connection. getStatus reflects EventRunning while
 * this works and EventFinish afterwards.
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

public class UMAPTLogCleaner implements Eventual {
	
	private int status = Eventual.NOEvent;

	public UMAPTLogCleaner(){
	}

	public int getStatus() {
		return status ;
	}

	public String getMessage() {
		return null ;
	}

	
	/**
	 * argv[0]  : conn_ID
	 * argv[1]  : clean date before today's nDays
	 * argv[2]  : number to clean
	 */
	public int doEvent(String argv) {
		this.status = Eventual.EventRunning ;
		
		String Conn_Tag = "" ;
		int KeepDays = 0 ;
		int clearDays = 0 ;	
		
		// 1:正常結束
		// 2:進行中
		// 3:異常結束不用再做
		// 4:未啟動
		if ( ! argv.equals("") ) {
			String[] data = StringTool.split(argv,",") ;
			// Exactly three fields are required; any other count fails before a connection is
			// opened.
			if (data.length != 3)
				return Eventual.EventFail ;
			Conn_Tag = data[0].trim() ;
			KeepDays = Integer.parseInt(data[1]) ;
			clearDays = Integer.parseInt(data[2]) ;
		}
		DBToolKit dbtk = new DBToolKit() ;
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true, Conn_Tag) ;
		if (cn == null)
			return Eventual.EventFail ;
		Calendar end = Calendar.getInstance();
		Calendar begin = Calendar.getInstance();
		end.add(Calendar.DATE,(-1) * KeepDays);
		try {
			Statement stmtQry = cn.createStatement();
			String qryStr = "SELECT substr(id,1,8) FROM PORTAL_LOGS GROUP BY substr(id,1,8) ORDER BY substr(id,1,8)" ;
			ResultSet rs = stmtQry.executeQuery(qryStr);
			int iCount = 1 ;
			ArrayList delCondtion = new ArrayList() ;
			// The limit is checked after rs.next(), and only 8-character prefixes raise iCount, so
			// shorter or longer values never use up the quota.
			while (rs.next() && iCount<=clearDays) {
				String beginDate = rs.getString(1).trim() ;
				if (beginDate.length()==8) {
					delCondtion.add(beginDate) ;
					iCount++ ;
				}
			}
			rs.close();
			rs = null;
			stmtQry.close();
			Statement stmtDel = cn.createStatement();
			
			for (int i=0;i<delCondtion.size();i++) {
				// clear() drops the time fields, so begin becomes midnight of the prefix day
				// rather than carrying the current time.
				begin.clear() ;
				try {
					String bDate = (String)delCondtion.get(i);
					int YEAR = Integer.parseInt(bDate.substring(0,4));
					int MONTH = Integer.parseInt(bDate.substring(4,6));
					int DATE = Integer.parseInt(bDate.substring(6,8));
				
					begin.set(YEAR,(MONTH-1),DATE);
					// Only a day whose midnight lies strictly before end is deleted; with KeepDays
					// 0 every listed day before today qualifies.
					if (end.after(begin)) {
						String delStr = "DELETE FROM PORTAL_LOGS WHERE id like '"+bDate+"%'" ;
						stmtDel.executeUpdate(delStr) ;
					}
				} catch (NumberFormatException ne) {
					// A prefix that does not parse as digits is skipped, and the loop moves on to
					// the next one.
					ne.printStackTrace() ;
				}
			}
			stmtDel.close(); stmtDel = null ;
			cn.close();
		} catch (SQLException e) {
			// An SQL failure is printed, and the job still ends as EventFinish.
			e.printStackTrace();
		}
		cn = null ;
		this.status = Eventual.EventFinish ;
		return Eventual.EventFinish ;
	}
	
	public static void main(String[] args) {
		UMAPTLogCleaner dblog = new UMAPTLogCleaner();
		dblog.doEvent("conn_uma_ams_AP,62,2") ;
	}
			
}
