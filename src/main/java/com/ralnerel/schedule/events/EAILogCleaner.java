/*
 * Deletes EAI service log rows one day at a time. It lists the distinct eight-character logid
 * prefixes in EAISVCBEGIN in ascending order and takes at most clearDays of them. For each day
 * that falls before now minus KeepDays, it deletes the matching rows from both EAISVCBEGIN and
 * EAISVCEND. Once a connection is obtained, the method returns EventFinish.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

public class EAILogCleaner implements Eventual {
	
	private int status = Eventual.NOEvent;
	
	public EAILogCleaner() {
	}

	public int getStatus(){
		return status;
	}

	public String getMessage(){
		return null;
	}

	/**
	 * argv must be "connectionTag,keepDays,clearDays"; any other field count returns EventFail. An
	 * empty argv leaves clearDays at 0, so no day is ever selected.
	 */
	public int doEvent(String argv) {
		
		status = Eventual.EventRunning;
		String Conn_Tag="";
		int KeepDays=0;
		int clearDays=0;
		if( argv.equals("") == false)
		{	
			String[] data =com.ralnerel.common.utilities.StringTool.split(argv,",");
			if (data.length !=3) return Eventual.EventFail;
			Conn_Tag=data[0].trim();
			KeepDays=Integer.parseInt(data[1]);
			clearDays=Integer.parseInt(data[2]);
		}
		DBToolKit dbtk = new DBToolKit();
		
		Connection cn = dbtk.createConnection(SysInfo.CFG_CONN, true ,Conn_Tag);
		if (cn == null) return Eventual.EventFail;
	    Calendar  end   = Calendar.getInstance();
	    Calendar  begin = Calendar.getInstance(); 
	    // The cutoff keeps the current time of day; only the date moves back KeepDays.
	    end.add(Calendar.DATE , (-1)*KeepDays);
		try
		{
			// Get condition
			Statement  stmtQry = cn.createStatement();
			
			String qryStr = "SELECT substr(logid,1,8) FROM EAISVCBEGIN GROUP BY substr(logid,1,8) ORDER BY substr(logid,1,8)";
			ResultSet rs =stmtQry.executeQuery(qryStr);
			int iCount=1;
			ArrayList<String> delCondtion = new ArrayList<String>();
			// The oldest days come first, so clearDays 2 selects at most the two earliest days.
			// Prefixes that are not eight characters long are skipped and not counted.
			while (rs.next() && iCount<=clearDays)
			{
				String beginDate=rs.getString(1).trim();
				if (beginDate.length()==8) 
				{
					delCondtion.add(beginDate);
					iCount++;
				}
			}
			rs.close();
			stmtQry.close();
			rs = null;
			// delete log
			Statement  stmtDel = cn.createStatement();
			String delStr="";
			int rc;
			for (int i=0; i<delCondtion.size();i++)
			{
				// clear() zeroes the time fields, so begin is midnight of the log day. With
				// KeepDays 0, end is now and today's midnight is before it, so today's logs are
				// deleted too.
				begin.clear();
				try
				{	String bDate=delCondtion.get(i);
					int YEAR	= Integer.parseInt(bDate.substring(0, 4));
					int MONTH	= Integer.parseInt(bDate.substring(4, 6));
					int DATE	= Integer.parseInt(bDate.substring(6, 8));
					// 將 log 日期設為日曆
					begin.set(YEAR, MONTH-1, DATE);
					if (end.after(begin)) 
					{
						// The LIKE prefix matches every logid of that day.
						delStr="DELETE FROM EAISVCBEGIN WHERE logid like '"+bDate+"%'";
						rc=stmtDel.executeUpdate(delStr);
						delStr="DELETE FROM EAISVCEND WHERE logid like '"+bDate+"%'";
						rc=stmtDel.executeUpdate(delStr);
					}
				}
				catch (NumberFormatException ne)
				{
					ne.printStackTrace();	
				}
			}
			// close statement
			stmtDel.close();
			stmtDel = null;
			cn.close();
		}				
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		cn=null;		
		status = Eventual.EventFinish;
		return Eventual.EventFinish;
	}
	
	public static void main(String args[]) {
		EAILogCleaner dblog = new EAILogCleaner();
		
		String argv = "conn_eailog"+","+62+","+2;
		dblog.doEvent(argv);
	}

}
