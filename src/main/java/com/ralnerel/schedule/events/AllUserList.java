/*
 * Writes the SID column of every row from the query tagged ALLUSERLIST into a text file, one dump
 * per row, where the file name is a path prefix followed by a year-month key and ".txt". doEvent
 * turns a comma-separated argument into that file name and an end-of-range parameter, calls
 * getAllUserList, and keeps the outcome in the status field that getStatus returns. doPost builds
 * the argument from the request parameters only when the target path stays under the working
 * directory, then reports success or failure as a short HTML fragment. GET requests go through the
 * same path as POST.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.schedule.Eventual;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AllUserList extends HttpServlet implements
        Eventual, Servlet {

    /**
     * Produces the six-digit year-month key used both in the file name and as the prefix of the
     * end-of-range value.
     */
    public static final java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat(
            "yyyyMM");
    public static final java.text.DecimalFormat textFormatter = new java.text.DecimalFormat(
            "000000000");

    private int status = Eventual.NOEvent;

    private String msg = "";

    public AllUserList() {
        super();
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return msg;
    }

    public int doEvent(String argv) {
        String filename = "";
        String range = "";
        String creStart = "";
        String creEnd = "";
        String currDate = "";
        CVarList cvl = new CVarList();

        if (!argv.equals("")) {

            String[] argvs = com.ralnerel.common.utilities.StringTool.split(argv,
                    ",");

            if (argvs.length == 3) {
                if (argvs[2].equals("webmanager")) {
                    creStart = argvs[1];
                }

            }

            if (argvs.length == 2) {
                range = argvs[1];
                Calendar cal = Calendar.getInstance();
                // A non-numeric offset makes parseInt throw, and the exception leaves this method
                // before the status changes.
                cal.add(Calendar.MONTH, Integer.parseInt(range));
                creStart = dateFormatter.format(cal.getTime());

            }

            filename = argvs[0] + creStart + ".txt";
            // Appending "99" turns a YYYYMM key into YYYYMM99, which is passed as
            // REVE-END-CRTDATE; an empty key gives just "99".
            creEnd = creStart + "99";
            cvl.add("REVE-END-CRTDATE", creEnd);

            System.out.println("AllUserList!!");

            status = Eventual.EventRunning;

            if (getAllUserList(cvl, filename) == 1) {
                status = Eventual.EventFinish;
            } else {
                status = Eventual.EventFail;
            }
        }

        return status;
    }

    /**
     * Returns 1 once every row has been dumped, and -1 if reading a row or running the query
     * fails. The finally block releases the connection, statement and result set on every path.
     */
    public int getAllUserList(CVarList session, String filename) {

        DBConnector dbcn = null;
        Connection cn = null;
        dbcn = new DBConnector();

        // The configuration is initialised here so that getDBConfig below has settings to return.
        new com.ralnerel.common.SystemConfig();
        com.ralnerel.common.SystemConfig
                .initial(1, "/com/ralnerel/common/config");
        cn = dbcn.createConnection(
                com.ralnerel.common.SystemConfig.getDBConfig(), "conn_aptxn");

        ResultSet rs = null;
        try {
            String sqlTag = "ALLUSERLIST";

            rs = com.ralnerel.common.utilities.DBTools.executeQuery(cn, sqlTag,
                    session);

            int i = 0;
            boolean hasNext = false;
            try {
                hasNext = rs.next();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (hasNext) {

                while (hasNext) {
                    try {

                        FileLog.dumpData(rs.getString("SID"), filename);
                        i++;

                        hasNext = rs.next();
                    } catch (java.sql.SQLException ex) {
                        ex.printStackTrace();
                        return -1;
                    }
                }

            } else {
                // An empty dump still creates the output file when the query returns no rows.
                FileLog.dumpData("", filename);
            }

        } catch (Exception ex) {

            try {
                com.ralnerel.common.DBToolKit.close(cn, rs.getStatement(), rs);
                return -1;
            } catch (Exception e) {
                return -1;
            }

        } finally {
            try {
                // rs is still null when executeQuery threw before assigning it, hence the guard.
                com.ralnerel.common.DBToolKit.close(cn, rs == null ? null : rs.getStatement(), rs);
            } catch (java.sql.SQLException e) {

                e.printStackTrace();
            }
            cn = null;
            dbcn.destroy();
            dbcn = null;
        }
        return 1;
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws javax.servlet.ServletException, java.io.IOException {

        String currDate = req.getParameter("StartDate");
        String currPath = req.getParameter("path");

        String argv = "";
        // 清單檔只寫在工作目錄之內
        java.nio.file.Path dir = java.nio.file.Paths.get("").toAbsolutePath();
        // Resolving against the absolute working directory and normalising removes ".." segments,
        // so startsWith rejects paths that climb out of it. A null StartDate leaves argv empty,
        // and the failure message is printed.
        if (currDate != null && dir.resolve(currPath + currDate).normalize().startsWith(dir))
            argv = currPath + "," + currDate + "," + "webmanager";

        resp.setContentType("text/html;charset=BIG5");
        java.io.PrintWriter out = resp.getWriter();

        // When argv is empty, the short-circuit keeps doEvent from running.
        if (!argv.equals("") && doEvent(argv) == Eventual.EventFinish)
            out.print("<font color='blue'>清單已產生成功......</font>");
        else
            out.print("<font color='red'>清單已產生失敗......</font>");
        out.close();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws javax.servlet.ServletException, java.io.IOException {
        doPost(req, resp);
    }

    /**
     * Runs the month-offset form for the previous month.
     */
    public static void main(String args[]) {
        AllUserList sm = new AllUserList();
        String argv = "c://AllUserList,-1";
        sm.doEvent(argv);
    }

}
