/*
 * Watches the timeout rate of EAI log entries and sends SMS alerts when it exceeds a threshold.
 * doEvent parses eight comma-separated arguments into fields and returns early if the current time
 * lies in a skip range checked by checkTime. Otherwise it builds start and end timestamps covering
 * the last logrange minutes and passes them in a CVarList to getEAILOGRate, whose query result is
 * compared with the configured rate. parserXML reads the same settings from XML and depends on
 * currentTime, which only doEvent sets; the count helpers follow the same connect, query and close
 * pattern as the rate query.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.schedule.Eventual;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.MSGSender;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.utilities.DBTools;
import com.ralnerel.common.utilities.StringTool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 此為檢查EAILOG逾時之元件 
 * 1. 由caller帶入檢查的log區間.  
 * 2. 由caller帶入有問題時需要發送簡訊的門號,訊息內容以及逾時比率. 
 * 3. 由caller帶入需要排除不進行簡訊判斷的時間區間
 */

public class SendServiceMsg implements Eventual {

	/**
	 * Formats the shifted Calendar time into the HHmmss half of the log start stamp.
	 */
	public SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmmss");
	public SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	private String msg = "";
	private int status = Eventual.NOEvent;
	private String currentTime = "";
	/**
	 * Passed as the pattern and type arguments of every FileLog.dump call in this class.
	 */
	private String LOGTYPE = "monlog";
	private String LOGPAT = "MONLOG_";
	
	private String smsurl = "";
	private String channel = "";
	private String userid = "";
	private String password = "";
	private String mobile = "";
	private String message = "";
	private String logrange = "";
	/**
	 * Alert threshold as a fraction of the queried rate: 0.02 means an alert when the rate, logged
	 * as a percentage, is above 2%.
	 */
	private double lograte = 0.00;
	/**
	 * Hold the most recently checked skip range; checkTime reads its arguments, not these fields.
	 */
	private String starttime = "";
	private String endtime = "";
	private String nochecktime = "";
	
	/**
   * doEvent方法為元件運作起始點。
   * 
   * @param argv 一定帶入八個參數 [smsurl,userid,password,msisdn,msg,lograng,lograte,nochecktime]
   * 			 smsurl:簡訊伺服器URL userid:發送端ID password:發送端密碼 msisdn:接收簡訊門號(可多筆,使用;分隔)
   * 			 msg:簡訊內容 lograng:檢查的log區間(分)(加到目前時間的分鐘數,往前倒推使用負數) lograte:判斷確定為異常發送簡訊的逾時比率 nochecktime:可排除的檢查區間(hhmmss時分秒(24小時制))(可多筆,使用/分隔) ex: xxxxxx:xxxxxx/xxxxxx:xxxxxx
   * @return status 1 執行成功 3 執行有誤
   */
	public int doEvent(String argv) {
		
		// Returns EventFinish also when argv is empty, when the current time falls in a skip
		// range, or when the rate is not above the threshold; the status field itself stays
		// EventRunning.
		status = Eventual.EventRunning;
		String txndate = "";
		
		msg = "開始執行 Log 檢查";
		FileLog.dump(msg,LOGPAT,LOGTYPE,true);
		
		if (!argv.equals("")) {
			
			// 用來做檢查區間時間和EAILOG統計的區間時間
			Calendar cal = Calendar.getInstance();
			
			MSGSender sms = null;
			
			// txndate must be 14 characters in yyyyMMddHHmmss form, since it is cut at fixed
			// positions below.
			txndate = SystemConfig.getSystemDate() + SystemConfig.getSystemTime();
			String year = txndate.substring(0,4);
			String month = txndate.substring(4,6);
			String date = txndate.substring(6,8);
			String hour = txndate.substring(8,10);
			String minute = txndate.substring(10,12);
			String second = txndate.substring(12,14);
			
			// currentTime is fixed-width HHmmss, so checkTime can order times by string
			// comparison.
			currentTime = hour + minute + second;
			
			msg = "系統目前時間為：" + currentTime;
			FileLog.dump(msg,LOGPAT,LOGTYPE,true);
			
			String[] fields = StringTool.split(argv, ",");
			
			// 假如傳入的參數不等於指定的長度,則元件不進行執行
			if (fields.length < 8 || fields.length > 8) {
				msg = "輸入的參數錯誤！";
				FileLog.dump(msg,LOGPAT,LOGTYPE,true);
				return Eventual.EventFail;
			}
			
			// 將參數放至變數中作使用
			smsurl = fields[0];
			userid = fields[1];
			password = fields[2];
			mobile = fields[3];
			message = fields[4];
			logrange = fields[5];
			lograte = Double.parseDouble(fields[6]);
			nochecktime = fields[7];
			// Each skip range must contain a colon between start and end, e.g. 234000:240000 with
			// currentTime 235500 matches, and the run ends as EventFinish with no query.
			String[] nocheckRanges = StringTool.split(nochecktime, "/");
			if (nocheckRanges.length > 0) {
				for (int i=0; i<nocheckRanges.length;i++) {
					String[] bounds = StringTool.split(nocheckRanges[i], ":");
					starttime = bounds[0];
					endtime = bounds[1];
					if (checkTime(starttime,endtime)) {
						return Eventual.EventFinish;
					}
				}
			}
			
			String logStart = "";
			String logEnd = "";
			
			// 設定擷取log的結束區間時間和開始區間時間 (Calendar的月份由0起算)
			cal.set(Integer.parseInt(year),Integer.parseInt(month) - 1,Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
			// logrange is added in minutes, so -10 moves ten minutes back. Calendar also rolls the
			// date, e.g. 00:05:00 becomes 23:55:00 of the previous day, which is why the date part
			// is rebuilt from cal.
			cal.add(Calendar.MINUTE , Integer.parseInt(logrange) );
			
			String  getMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
			String  getDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			
			// Month and day are zero-padded so logStart has the same yyyyMMddHHmmss shape as
			// logEnd.
			if (getMonth.length() == 1)  getMonth = '0' + getMonth;
			if (getDay.length() == 1) getDay = '0' + getDay;
				
			String logDate = String.valueOf(cal.get(Calendar.YEAR)) + getMonth + getDay;
			
			logStart = logDate + timeFormatter.format(cal.getTime());
			logEnd = txndate;
					
			FileLog.dump("檢查Log開始時間為："+logStart+"  "+"結束時間為："+logEnd,LOGPAT,LOGTYPE,true);
			
			CVarList session = new CVarList();
			 
			// 將要撈查的log起啟時間放至session中
			session.add("REVE-START-TIME",logStart);
			session.add("REVE-END-TIME",logEnd);
			
			// On a database error the rate is -1, which is below any non-negative threshold, so no
			// SMS is sent.
			double eailogRate = getEAILOGRate(session);
			
			// The percentage is rounded to two decimals: 0.02346 gives 234.6, rint gives 235,
			// shown as 2.35%.
			FileLog.dump("目前Log逾時比率為："+Math.rint(eailogRate*100*100)/100+"%",LOGPAT,LOGTYPE,true);
			
			if ( eailogRate > this.lograte) {
				String[] pat = StringTool.split(mobile,";");
				
				String smstime = SystemConfig.getSystemTime().substring(0,2) + ":" +SystemConfig.getSystemTime().substring(2,4) + ":" + SystemConfig.getSystemTime().substring(4,6);
				
				// Empty numbers are skipped, and a new MSGSender is made per number. A nonzero
				// sendSMS result returns EventFail at once, so later numbers get no message.
				for (int i=0; i<pat.length; i++){
					if(!pat[i].equals("")){ 
						sms = new MSGSender(userid,password,smsurl);
						if(sms.sendSMS("now",pat[i],message+"，目前Log逾時比率為："+Math.rint(eailogRate*100*100)/100 + "% (" + smstime + ")") != 0){
							FileLog.dump("發送至簡訊伺服器時發生異常！"+pat[i],LOGPAT,LOGTYPE,true);
							return Eventual.EventFail;
						}else{ 
							FileLog.dump("發送簡訊："+pat[i],LOGPAT,LOGTYPE,true);
						}
					}
				}
				FileLog.dump("簡訊內容："+message+"，目前Log逾時比率為："+Math.rint(eailogRate*100*100)/100 + "% (" + smstime + ")",LOGPAT,LOGTYPE,true);
			} 
		} 
		FileLog.dump("結束檢查",LOGPAT,LOGTYPE,true);
		 
		return Eventual.EventFinish;
	}
	
	/**
	 * Opens its own conn_eailog connection on each call and runs the EAILOGCOUNT named query with
	 * the session variables. Returns the EaiLogCount column of the first row, 0 when no row comes
	 * back, or -1 on any exception.
	 */
	public int getEAILOGCount(CVarList session) {
		DBConnector dbcn = null;
		Connection cn = null;
		
		dbcn = new DBConnector();
		cn = dbcn.createConnection(SystemConfig.getDBConfig(),"conn_eailog");
		
		ResultSet rs = null;
		int count = 0;
		try{
			String sqlTag = "EAILOGCOUNT";
			rs = DBTools.executeQuery(cn, sqlTag, session);
		
			if(rs.next()){
			  count = rs.getInt("EaiLogCount");
			}
			
			DBToolKit.close(cn, rs.getStatement(), rs);
			
			dbcn.destroy();
			dbcn = null;
			
			return count;
		}catch(Exception ex) {
			// rs may still be null here, so the close is guarded by its own try.
			try{ 
		  	DBToolKit.close(cn, rs.getStatement(), rs);
		 		}catch(Exception e){ 
		  }
			
			dbcn.destroy();
			dbcn = null;
			return -1;
		}
	}
	
	/**
	 * Same flow as getEAILOGCount, using the EAILOGT011COUNT query and the EaiLogT011Count column.
	 */
	public int getEAILOGT011Count(CVarList session) {
		DBConnector dbcn = null;
		Connection cn = null;
		
		dbcn = new DBConnector();
		cn = dbcn.createConnection(SystemConfig.getDBConfig(),"conn_eailog");
		
		ResultSet rs = null;
		int countT = 0;
		try{
			String sqlTag = "EAILOGT011COUNT";
			rs = DBTools.executeQuery(cn, sqlTag, session);
		
			if(rs.next()){
				countT = rs.getInt("EaiLogT011Count");
			}
			
			DBToolKit.close(cn, rs.getStatement(), rs);
			
			dbcn.destroy();
			dbcn = null;
			
			return countT;
		}catch(Exception ex) {
			try{ 
		  	DBToolKit.close(cn, rs.getStatement(), rs);
		 		}catch(Exception e){ 
		  }
			
			dbcn.destroy();
			dbcn = null;
			return -1;
		}
	}
	
	/**
	 * Unlike the count methods, this one reinitialises SystemConfig from the common config path
	 * before reading its database settings. Returns EAILOG_RATE from the first row, 0 with no row,
	 * or -1 on failure.
	 */
	public double getEAILOGRate(CVarList session) {
		DBConnector dbcn = null;
		Connection cn = null;
		
		dbcn = new DBConnector();
		SystemConfig scf = new SystemConfig();
		SystemConfig.initial(1,"/com/ralnerel/common/config");
		cn = dbcn.createConnection(SystemConfig.getDBConfig(),"conn_eailog");
		
		ResultSet rs = null;
		double count = 0.00;
		try{
			String sqlTag = "EAILOGRATE";
			rs = DBTools.executeQuery(cn, sqlTag, session);
		
			if(rs.next()){
			  count = rs.getDouble("EAILOG_RATE");
			}
			
			DBToolKit.close(cn, rs.getStatement(), rs);
			
			dbcn.destroy();
			dbcn = null;
			
			return count;
		}catch(Exception ex) {
			try{ 
		  	DBToolKit.close(cn, rs.getStatement(), rs);
		 		}catch(Exception e){ 
		  }
			
			dbcn.destroy();
			dbcn = null;
			return -1;
		}
		
	}
	
	/**
	 * 取得目前運作的訊息
	 */
	public String getMessage() { 
		return this.msg;
	}

	/**
	 * 取得目前執行的Status狀態
	 */ 
	public int getStatus() { 
		return this.status;
	}

	/**
	 * Both ends are inclusive and six-digit strings are compared as text, so a range must not wrap
	 * midnight. For example, 234000:012000 never matches, which is why a wrapping period is given
	 * as two ranges.
	 */
	public boolean checkTime(String start,String end) { 
		
		int s = currentTime.compareTo(start);
		int e = currentTime.compareTo(end);
		
		if (s >= 0 && e <= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns -1 when the XML does not load or when the current time lies in any start/end pair
	 * under an exception element, else 0. currentTime must already be set by doEvent; otherwise it
	 * is empty and only an empty start could match.
	 */
	public int parserXML(String argv) {
		UITCXmlDoc doc = new UITCXmlDoc();
		if (doc.loadxml(argv) != 0 ) {
		    return -1;
		}
		smsurl = doc.getNodeValue("smsurl");
		channel = doc.getNodeValue("channel");
		userid = doc.getNodeValue("userid");
		password = doc.getNodeValue("password");
		mobile = doc.getNodeValue("mobile");
		message = doc.getNodeValue("message");
		logrange = doc.getNodeValue("logrange");
		lograte = Double.parseDouble(doc.getNodeValue("lograte"));
		NodeList nl = doc.getNodeList("exception");
		int i = 0;
		// A negative index from getNextElement ends each loop, and i++ and j++ move past the
		// element just handled.
		while (i >= 0 ) {
			i = UITCXmlDoc.getNextElement(nl,i);
			if (i>= 0 ) {
				NodeList childNodes = UITCXmlDoc.getChildNodes(nl.item(i));
				i++;
				int j = 0;
				while ( j >= 0 ) {
					j = UITCXmlDoc.getNextElement(childNodes,j);
					if ( j >= 0 ) {
						Node n = childNodes.item(j);
						j++;
						starttime = UITCXmlDoc.getAttr(n,"start");
						endtime = UITCXmlDoc.getAttr(n,"end");
						FileLog.dump("檢查Log區間："+starttime+" ~ "+endtime,LOGPAT,LOGTYPE,true);
						if (checkTime(starttime,endtime)) {
							return -1;
						}
					}
				}
			}
		}
		 
		return 0;
	}

	/**
	 * Runs one check with a sample argument string: ten minutes back, a 0.02 threshold and two
	 * skip ranges split at midnight.
	 */
	public static void main(String[] args) {
		SendServiceMsg sm = new SendServiceMsg();
		String argv = "http://203.0.113.10:9080/SMSer?,TEST,PASSWORD,0900000000;0900000000;,EAILOG逾時量通知,-10,0.02,234000:240000/000000:012099";
		sm.doEvent(argv);
	}
}
