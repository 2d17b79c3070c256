/*
 * Asks a report page to build the report for the previous month. doEvent formats last month as
 * yyyyMM and appends it as the yyyymm query parameter to the URL given as the first
 * comma-separated part of its argument. It then opens the connection, and status records the
 * outcome.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.schedule.Eventual;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 呼叫Report產生上個月份的報表
 *
 */

public class RunReport implements Eventual {
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMM");

    private int status;

    public RunReport() {
        this.status = Eventual.NOEvent;
    }

    public int getStatus() {
        return this.status;
    }

    public String getMessage() {
        return null;
    }

    public int doEvent(String argv) {
        this.status = Eventual.EventRunning;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        String premonth = dateFormatter.format(cal.getTime());

        // Only the first part of argv is used; any further parts are ignored.
        String[] strarray = StringTool.split(argv, ",");
        String strConnectString = strarray[0];

        try {
            URL Request = new URL(strConnectString + "?yyyymm=" + premonth);
            try {
                URLConnection urlResult = Request.openConnection();
                // Calling getInputStream sends the request, but the body is never read, so success
                // means only that a stream was obtained. For an http URL, an error status such as
                // 404 makes getInputStream throw, which leads to EventFail.
                InputStream isURLRet = urlResult.getInputStream();
            } catch (IOException e) {
                this.status = Eventual.EventFail;
                System.err.println("IOException:" + e.toString());
                return this.status;
            }
        } catch (MalformedURLException e) {
            this.status = Eventual.EventFail;
            System.err.println("MalformedURLException :" + e.toString());
            return this.status;
        }
        this.status = Eventual.EventFinish;
        return this.status;
    }

    public static void main(String[] args) {
        RunReport rr = new RunReport();
        if (rr.doEvent("http://203.0.113.10/WebManager/report/report1.jsp") !=
            Eventual.EventFinish)
            System.out.println("Report 產生失敗");
    }

}
