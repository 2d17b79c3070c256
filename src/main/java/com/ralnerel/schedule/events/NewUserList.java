/*
 * Generates a file listing the IDs of users registered in one month, either from a scheduler call
 * to doEvent or from an HTTP request. doEvent turns its comma-separated argument into a file name
 * and a pair of creation-date bounds, stores the bounds in a CVarList, and passes them to
 * getNewUserList, which runs the NEWUSERLIST query and writes each SID to the file. doPost builds
 * that argument from request parameters and reports the outcome as an HTML snippet, and doGet just
 * delegates to it. status and msg keep the result of the last doEvent call for the scheduler.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.schedule.Eventual;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.utilities.DBTools;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 產生新註冊使用者
 *
 */

public class NewUserList extends HttpServlet implements Eventual, Servlet {
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMM");
    public static final DecimalFormat textFormatter = new DecimalFormat("000000000");

    /**
     * Starts as NOEvent; an empty argument to doEvent leaves it at this value.
     */
    private int	status = Eventual.NOEvent;
    private String	msg = "";

    public int getStatus()	{	return status;	}

    public String getMessage()	{	return msg;	}

    /**
     * The argument is prefix,offset or prefix,yyyyMM,webmanager: two parts take a month offset
     * from today, three parts ending in webmanager use the given month as is, and any other shape
     * leaves the month empty, so the file name is just the prefix plus .txt.
     */
    public int doEvent(String argv) {
        String	filename	= "";
        String	range 		= "";			// 前-1 月份
        String	creStart	= "";
        String	creEnd		= "";
        String currDate		= "";
        CVarList cvl = new CVarList();

        if(!argv.equals("")){
            String[] argvs = StringTool.split(argv,",");

            if(argvs.length == 3 && argvs[2].equals("webmanager") )
                creStart = argvs[1];

            if( argvs.length == 2){
                range = argvs[1];
                Calendar cal = Calendar.getInstance();
                // Example: an offset of -1 moves the calendar back one month, so the query covers
                // the previous month.
                cal.add(Calendar.MONTH,Integer.parseInt(range));
                creStart = dateFormatter.format(cal.getTime());
            }

            filename  = argvs[0] + creStart + ".txt" ;
            // A month M in yyyyMM form becomes the bounds M00 and M99, which bracket every
            // two-digit day of that month.
            creEnd	  = creStart + "99";
            creStart  = creStart + "00";
            cvl.add("REVE-START-CRTDATE" , creStart );
            cvl.add("REVE-END-CRTDATE"	 , creEnd );
            System.out.println("NewUserList!!");
            status	  = Eventual.EventRunning;
            // getNewUserList returns 1 only on success, so every other return maps to EventFail.
            if( getNewUserList(cvl,filename) == 1)
                status = Eventual.EventFinish;
            else
                status = Eventual.EventFail;
        }
        return status;
    }

    /**
     * Returns 1 after writing the rows, or -1 when the query, the first cursor move or a row read
     * throws. The finally block closes the connection, statement and result set and destroys the
     * DBConnector on every path, including the early returns.
     */
    public int getNewUserList(CVarList session, String filename) {
        DBConnector  dbcn = null;
        Connection cn	  = null;

        dbcn = new DBConnector();
        SystemConfig scfg = new SystemConfig();
        scfg.initial(1,"/com/ralnerel/common/config");

        cn = dbcn.createConnection(scfg.getDBConfig(), "conn_aptxn");

        ResultSet	rs		= null;
        try{
            String sqlTag = "NEWUSERLIST";
            // The query is looked up by tag and filled from session, which carries
            // REVE-START-CRTDATE and REVE-END-CRTDATE as set by doEvent.
            rs = DBTools.executeQuery(cn, sqlTag, session);

            int i = 0;
            boolean hasNext = false;
            try {
                hasNext = rs.next();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            if( hasNext ){
                while (hasNext) {
                    try {
                        FileLog.dumpData(rs.getString("SID"), filename);
                        i++;
                        hasNext = rs.next();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
            }else{
                // When no rows match, an empty entry is written in place of a SID.
                FileLog.dumpData("", filename);
            }
        }catch(Exception ex){
            try{
                DBToolKit.close(cn,rs.getStatement(),rs);
                return -1;
            }catch(Exception e){
                return -1;
            }
        }finally{
            try{
                // rs is still null when an exception occurs before it is assigned, hence the null
                // guard before asking for its statement.
                DBToolKit.close(cn,rs == null ? null : rs.getStatement(),rs);
            }catch(SQLException e){
                 e.printStackTrace();
            }
            cn = null;
            dbcn.destroy();
            dbcn = null;
        }
        return 1;
    }

    public void doPost(HttpServletRequest req,HttpServletResponse resp)
                throws ServletException,java.io.IOException {
        String currDate = req.getParameter("StartDate");
        String currPath = req.getParameter("path");
        String argv ="";

        // 清單檔只寫在工作目錄之內
        java.nio.file.Path dir = java.nio.file.Paths.get("").toAbsolutePath();
        // The path and date are joined and normalized against the working directory. Only when
        // StartDate is present and the result stays inside that directory is the three-part
        // webmanager argument built; otherwise argv stays empty and the failure message is sent.
        if( currDate != null && dir.resolve(currPath + currDate).normalize().startsWith(dir) )
            argv	= currPath + "," + currDate + ",webmanager";

        resp.setContentType("text/html;charset=BIG5");
        PrintWriter out = resp.getWriter();

        // An empty argv skips doEvent entirely, and only EventFinish counts as success.
        if( !argv.equals("") && this.doEvent(argv) == Eventual.EventFinish )
            out.print("<font color='blue'>清單已產生成功......</font>");
        else
            out.print("<font color='red'>清單已產生失敗......</font>");

        out.close();
    }

    public void doGet( HttpServletRequest req,HttpServletResponse resp)
                throws ServletException,java.io.IOException {
        this.doPost(req,resp);
    }

    public static void main(String[] args) {
        NewUserList sm = new NewUserList();
        // Uses the two-part form with offset -1, which lists the previous month.
        String argv ="c://NewUserList,-1";

        sm.doEvent(argv);
    }

}
