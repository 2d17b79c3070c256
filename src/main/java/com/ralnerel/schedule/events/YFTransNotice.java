/*
 * Mails an HTML table of the rows returned by the "qryYesfund" statement in YFTRANSSQL.xml, then
 * runs "updYesfund" on the same fixed connection tag. doEvent builds the table row by row and
 * appends a total count line. It hands the table to sendMail, which configures a SendMail instance
 * step by step and sends it. The update runs only after the mail has gone out; a failed send
 * returns EventFail before it.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SendMail;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.common.utilities.UserTools;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Send mail with yesfund transaction
 *
 */
public class YFTransNotice implements Eventual{
	private static final String APConn_Tag = "conn_aptxn";
	private int status=Eventual.NOEvent;
	private String msg="";
	public YFTransNotice() {
	}
	
	public int getStatus(){
		return status;
	}
	
	public String getMessage() {
		return msg;
	}

	public int doEvent(String argv) {
		// Fields by position: 0 is the mail host, 1 the subject, 2 the sender and 3 the recipient.
		String[] argvs = StringTool.split(argv,",");
		String filename = "";
		String logStart = "";
		String logEnd = "";
		
		
		DBToolKit dbtk = new DBToolKit();
		Connection cn = dbtk.createConnection(
				SysInfo.CFG_CONN, true, APConn_Tag);
		if (cn == null) {
			status = Eventual.EventFail;
			return status;
		}
		dbtk.setSQLStatement("/com/ralnerel/schedule/events/YFTRANSSQL.xml", true, "qryYesfund");
		dbtk.clearParameter();
		ResultSet rs = dbtk.exeQuery(cn);
		if (rs == null) {
			status = Eventual.EventFail;
			return status;
		}
		// EventRunning is set only once the query has produced a result set; connection or query
		// failure returns EventFail straight away.
		status = Eventual.EventRunning;
		String stmp = "<table  border=1 cellpadding=5 cellspacing=0>";
		stmp +="<tr><td>身分證字號</td><td>姓名</td>";
		stmp +="<td>日間電話</td><td>夜間電話</td><td>申請書序號</td>";
		stmp +="<td>啟用碼</td><td>申請日期</td></tr>";
		int i=0;
		boolean hasNext = false;
		try {
			// If the first next() throws, hasNext stays false and a table with no data rows and a
			// count of 0 is still mailed.
			hasNext = rs.next();
		} catch (Exception e) {
			e.printStackTrace();
		}
		while(hasNext) {
			try {
				stmp += "<tr>";
				stmp += "<td>"+rs.getString("SID")+"</td>";
				stmp += "<td>"+rs.getString("NAME")+"</td>";
				stmp += "<td>"+rs.getString("PHONE1")+"</td>";
				stmp += "<td>&nbsp;"+rs.getString("PHONE2")+"</td>";
				stmp += "<td>"+rs.getString("SNO")+"</td>";
				stmp += "<td>"+rs.getString("REGPWD")+"</td>";
				stmp += "<td>"+rs.getString("REGDATE")+"</td>";
				stmp += "</tr>";
				i++;
				hasNext = rs.next();
			} catch (SQLException e) {
				e.printStackTrace();
				status = Eventual.EventFail;
				return status;
			}
		}
		stmp += "</table>";
		// The footer states the row total; for example, three rows give 共3筆.
		stmp +="<p>共"+String.valueOf(i)+"筆</p>";
		// The recipient comes from argvs[3] and the sender from argvs[2], so both are swapped
		// relative to the sendMail parameter order.
		if(! sendMail(argvs[0], argvs[1], stmp, argvs[3], argvs[2], "","")) {
			FileLog.stdOut(this.getClass().getName(), "Send Mail Fail");
			status = Eventual.EventFail;
			return status;
		}
		dbtk.setSQLStatement("/com/ralnerel/schedule/events/YFTRANSSQL.xml",true,"updYesfund");
		dbtk.clearParameter();
		dbtk.setParameter("REVE-REG-PWD", UserTools.getSYSDate(0));
		// The update's outcome is not checked, and status becomes EventFinish whatever it returns.
		DBToolKit.exeUpdate(APConn_Tag, dbtk.getSQLStatement());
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
		dbtk =null;
		return status;
	}
	

	/**
	 * Each setter that returns false aborts with false before sendout is reached. Authentication
	 * is turned off, and user and pwd go to setNamePass as given.
	 */
	private boolean sendMail(String host,String subject,String msg,
			String sTo,String sFrom,String user,String pwd) {
		String mailbody = "";
		SendMail themail = new SendMail(host);
		themail.setNeedAuth(false);
		if (!themail.setSubject(subject)) {
			themail = null;
			return false;
		}
		if (!themail.setBody(msg)) {
			themail = null;
			return false;
		}
		if (!themail.setTo(sTo)) {
			themail = null;
			return false;
		}
		if (!themail.setFrom(sFrom)) {
			themail = null;
			return false;
		}
		themail.setNamePass(user,pwd);
		if (!themail.sendout()) {
			themail = null;
			return false;
		}
		return true;
	}
	
	public static void main(String args[]) {
		YFTransNotice yf = new YFTransNotice();
		yf.doEvent("");
	}
}
