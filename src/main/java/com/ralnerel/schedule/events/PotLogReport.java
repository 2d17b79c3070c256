/*
 * Writes a fixed-width text report of transaction log entries for a range of days. doEvent derives
 * 16-character start and end logid bounds from its argument or from yesterday's date. It runs the
 * qryPotLog statement from LogBuilder.xml on the conn_potlog connection with those bounds, then
 * writes a header, a separator, one line per row and a closing count to a file named after the
 * prefix and start day. status becomes EventRunning once the query returns a result set and ends
 * as EventFinish or EventFail.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PotLogReport implements Eventual {
    public static final SimpleDateFormat dateFormatter   = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat timeFormatter   = new SimpleDateFormat("HHmmss");
    public static final SimpleDateFormat logTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

    private static final String SQL_CFG  = "qryPotLog";

    private int	status		= Eventual.NOEvent;
    private String	msg			= "";

    public int getStatus()	{	return status;	}
    public String getMessage()	{	return msg;		}

    /**
     * The argument is prefix,startDay,endDay; with any other part count the report covers
     * yesterday only. Day values are extended with eight zeros or eight nines, so a day D spans
     * D00000000 to D99999999.
     */
    public int doEvent(String argv) {
        ResultSet rs       = null;
        DBToolKit dbtk    = null;
        Connection cn  = null;

        String[]  argvs   = StringTool.split(argv, ",");
        String filename	= "";
        String stmp		= "";

        String logStart = "";
        String logEnd   = "";

        System.out.println("PotLogReport : Start Dump PotLog !!!");
        if( argvs.length == 3 ) {
            logStart = argvs[1].trim() + "00000000";
            logEnd   = argvs[2].trim() + "99999999";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            logStart = dateFormatter.format(cal.getTime());
            logEnd   = logStart + "99999999";
            logStart = logStart + "00000000";
        }

        // The file name is the prefix plus the eight-digit start day: prefix P and start day D
        // give PD, with no extension.
        filename  = argvs[0].trim() + logStart.substring(0, 8);
        System.out.println("PotLogReport : Write Log File Name = " + filename);
        System.out.println("PotLogReport : StartDate = " + logStart);
        System.out.println("PotLogReport : End Date = " + logEnd);

        dbtk = new DBToolKit();

        cn = dbtk.createConnection(SysInfo.CFG_CONN, true,
                                   "conn_potlog");

        // A failed connection, or a query that returns no result set, sets EventFail before any
        // file output.
        if (cn==null) {
            status = Eventual.EventFail;
            return status;
        }

        dbtk.setSQLStatement(
            "/com/ralnerel/schedule/events/LogBuilder.xml",
            true, SQL_CFG);
        // LOGSTART and LOGEND are bound to the statement loaded just above.
        dbtk.clearParameter();
        dbtk.setParameter("LOGSTART" , logStart);
        dbtk.setParameter("LOGEND"   , logEnd);
        rs = dbtk.exeQuery(cn);

        if( rs == null) {
            status	= Eventual.EventFail;
            return status;
        }
        status	= Eventual.EventRunning;
        stmp = "交易序號         SessionID     開始時間       結束時間     交易代號      執行頁面          系統訊息  交易訊息       IP";
        FileLog.dumpData(stmp, filename);

        // The separator widths 16, 11, 14, 14, 10, 20, 10, 10 and 16 match the column widths used
        // for each data line.
        stmp = StringTool.getFixStr("=", 16, "=");
        stmp += " " + StringTool.getFixStr("=", 11, "=");
        stmp += " " + StringTool.getFixStr("=", 14, "=");
        stmp += " " + StringTool.getFixStr("=", 14, "=");
        stmp += " " + StringTool.getFixStr("=", 10, "=");
        stmp += " " + StringTool.getFixStr("=", 20, "=");
        stmp += " " + StringTool.getFixStr("=", 10, "=");
        stmp += " " + StringTool.getFixStr("=", 10, "=");
        stmp += " " + StringTool.getFixStr("=", 16, "=");
        FileLog.dumpData(stmp, filename);

        int i = 0;
        boolean hasNext = false;
        try {
            // If the first cursor move throws, hasNext stays false. The file then gets the header
            // and a count of zero, and the run still ends as EventFinish.
            hasNext = rs.next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        while(hasNext) {
            try {
                stmp = StringTool.getFixStr( rs.getString("LOGID")      , 16, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("SESSID")     , 11, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("STARTTIME" )   , 14, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("ENDTIME")    , 14, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("TXNID")      , 10, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("PAGEID")     , 20, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("SYSMSGCODE") , 10, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("TXNMSGCODE") , 10, " " );
                stmp += " " + StringTool.getFixStr(rs.getString("COMEFROM")  , 16, " " );
                FileLog.dumpData(stmp, filename);

                i++;
                hasNext = rs.next();
            } catch (SQLException e) {
                e.printStackTrace();
                status = Eventual.EventFail;
                return status;
            }
        }

        // The footer gives the number of data lines written.
        FileLog.dumpData("共" + String.valueOf(i) + "筆", filename);
        status = Eventual.EventFinish;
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

        System.out.println("PotLogReport : PotLogReport End");
        return status;
    }

    public static void main(String[] args) {
    }
}
