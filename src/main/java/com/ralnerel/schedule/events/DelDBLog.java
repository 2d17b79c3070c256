/*
 * Works out a cutoff date stayDays before today and reads the smallest logid from appsvcbegin. It
 * parses that logid's first eight characters as year, month and day, and prints how the cutoff
 * compares with that first log date. The code only queries and prints; it issues no delete.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DelDBLog implements Eventual {
	
	private int status = Eventual.NOEvent;

	private static String CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";

	private static String CFG_DB = "/com/ralnerel/common/config/Dbinfo.xml";
	/**
	 * Default Constructor.
	 */
	public DelDBLog() {
		super();
	}

	public int getStatus(){
		return status;
	}

	public String getMessage(){
		return null;
	}

	/**
	 * argv must hold "connectionTag,stayDays,level". A shorter list throws on indexing, and a
	 * non-numeric count throws on parseInt. An empty argv returns EventFinish without querying.
	 */
	public int doEvent(String argv) {


        status = Eventual.EventRunning;
            
        if( argv.equals("") == false) {
			
            String[] data = com.ralnerel.common.utilities.StringTool.split(argv, ",");
            String connstr = data[0];
            int stayDays = Integer.parseInt(data[1]);
            int level = Integer.parseInt(data[2]);
            
            Calendar thisdate = Calendar.getInstance();
            Calendar staydate = Calendar.getInstance();
            Calendar firstdate = Calendar.getInstance();
            staydate.add(Calendar.DATE, -stayDays);
           
            SimpleDateFormat Formatter = new SimpleDateFormat("yyyyMMdd");
            String datestr = Formatter.format(staydate.getTime());
            System.out.println("datestr="+datestr);
                       
            DBToolKit dbkit = new DBToolKit();

            Connection conn;
            conn = dbkit.createConnection(CFG_DB, true, connstr);
            
            // Ordering by logid and fetching one row yields the smallest logid, so the loop below
            // keeps exactly that value.
            String sql = "select logid from appsvcbegin order by logid fetch first 1 row only";
            dbkit.setSQLStatement(sql, false);
            ResultSet rs = null;
            
            
    		rs = dbkit.exeQuery(conn);
            String firstLogid="";
    		if(rs != null ) {
    			try {
    				while (rs.next()) {
    					firstLogid=rs.getString("LOGID");			
    			
    				}
    			} catch (SQLException e) {
    				e.printStackTrace();
    				return Eventual.EventFail;
    			}
    		}
    		// 無連線或查詢失敗時為失敗; 尚無 log 時沒有可比的日期
    		if(rs == null) return Eventual.EventFail;
    		dbkit.close(conn);
    		System.out.println("firstLogid="+firstLogid);
    		// An empty table leaves firstLogid blank, and the method ends here before any
    		// substring is taken.
    		if(firstLogid.equals("")) return Eventual.EventFinish;
    		// The logid must start with eight digits in year, month, day order; a shorter value
    		// throws StringIndexOutOfBoundsException.
    		int fYYYY = Integer.parseInt(firstLogid.substring(0, 4));
    		int fMM = Integer.parseInt(firstLogid.substring(4, 6));
    		int fDD = Integer.parseInt(firstLogid.substring(6, 8));
    		firstdate.set(Calendar.YEAR, fYYYY);
    		firstdate.set(Calendar.MONTH, fMM-1);
    		firstdate.set(Calendar.DATE, fDD);
    		System.out.println("firstdate="+firstdate.getTime());

    		// Prints a positive number when the cutoff lies after the first log date, meaning logs
    		// older than stayDays exist. It prints a negative number when all logs are newer.
    		System.out.println(staydate.getTime().compareTo(firstdate.getTime()));
    	}


        return Eventual.EventFinish;
        
    }
	
	/**
	 * Runs against the conn_aplog tag with a 62-day window.
	 */
	public static void main(String args[]) {
		DelDBLog dblog = new DelDBLog();
		
		String argv = "conn_aplog"+","+62+","+2;
		
		dblog.doEvent(argv);
	}

}
