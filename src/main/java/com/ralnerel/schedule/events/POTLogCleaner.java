/*
 * Deletes old transaction log rows from LOADAPBEGIN and LOADAPEND, working through a limited
 * number of log days per run. doEvent reads a connection tag, a keep period in days and a maximum
 * day count from its argument. It then collects the oldest eight-character logid prefixes from
 * LOADAPBEGIN and deletes rows in both tables whose prefix, read as yyyyMMdd, falls before the
 * keep period.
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

/**
 * Transaction Log Clean Action
 * 
 *
 */
public class POTLogCleaner implements Eventual {
    private int status=Eventual.NOEvent;

    public POTLogCleaner() {
    }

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
        int clearDays=0;
        // An empty argument leaves the tag empty and both counts at zero, so no prefixes are
        // collected. A non-empty argument must have exactly three parts.
        if (!argv.equals("")) {
            String data[] = StringTool.split(argv, ",");
            if( data.length != 3 ) {
                return Eventual.EventFail;
            }
            Conn_Tag = data[0].trim();
            KeepDays = Integer.parseInt(data[1]);
            clearDays = Integer.parseInt(data[2]);
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        cn = dbtk.createConnection(SysInfo.CFG_CONN,true, Conn_Tag );
        if( cn == null ) {
            return Eventual.EventFail;
        }
        Calendar end = Calendar.getInstance();
        Calendar begin = Calendar.getInstance();
        // The cutoff is now minus KeepDays; with 62 it is the same clock time 62 days ago.
        end.add(Calendar.DAY_OF_MONTH, -1 * KeepDays );
        ResultSet rs = null;
        try { 
            Statement stmtQry = cn.createStatement();
            // Distinct prefixes come back in ascending order, so the oldest days are picked first.
            String qryStr = "SELECT substr(logid,1,8) FROM LOADAPBEGIN GROUP BY substr(logid,1,8) ORDER BY substr(logid,1,8)";
            rs = stmtQry.executeQuery(qryStr);
            int iCount = 1;
            ArrayList delCondtion = new ArrayList();
            // Because iCount starts at 1, at most clearDays prefixes are kept. Prefixes whose
            // trimmed length is not 8 are skipped and not counted.
            while (rs.next() && iCount <= clearDays) {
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
            for(int i=0;i<delCondtion.size();i++) {
               // clear() zeroes the time fields, so begin is midnight of the prefix day. A prefix
               // is deleted only if that midnight is before the cutoff.
               begin.clear();
               try {
                   String bDate = (String)delCondtion.get(i);
                   int YEAR = Integer.parseInt(bDate.substring(0, 4));   
                   int MONTH = Integer.parseInt(bDate.substring(4, 6)); 
                   int DATE = Integer.parseInt(bDate.substring(6, 8));
                   begin.set(YEAR,MONTH-1,DATE);
                   if( end.after(begin) ) {
                       String delStr  = "DELETE FROM LOADAPBEGIN WHERE logid like '" + bDate + "%'";
                       int rc = stmtDel.executeUpdate(delStr);
                       delStr  = "DELETE FROM LOADAPEND WHERE logid like '" + bDate + "%'";
                       rc = stmtDel.executeUpdate(delStr);
                   }
               } catch (NumberFormatException ne ) {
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
        this.status = Eventual.EventFinish;
        return Eventual.EventFinish;
    }

    public static void main(String[] args) {
       // Keeps 62 days of logs and examines at most the two oldest log days.
       POTLogCleaner dblog = new POTLogCleaner();
        //argv = conn_tag,KeepDays,ClearDays(total logid days)
       dblog.doEvent("conn_potlog,62,2");
    }
}
