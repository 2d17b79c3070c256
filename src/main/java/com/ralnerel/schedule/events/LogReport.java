/*
 * Writes a fixed-width text report of log records for a time range. doEvent splits its argument on
 * commas, takes a file prefix and an optional start and end, and runs the named query qryApLog
 * with them through DBToolKit. It then writes a header, a separator line, one line per row and a
 * final count line. Each row line combines result columns with three values taken from the XML
 * held in the SIF column. status moves from running to finished, or to failed at any error.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogReport implements Eventual
{
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmmss");
    public static final SimpleDateFormat logTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final String APLogConn_Tag="conn_aplog";
    private int status=Eventual.NOEvent;
    private String msg="";
    
    /**
     * 取得Eventual狀態
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * 取得Eventual的訊息
     * @return 
     */
    public String getMessage() {
        return msg;
    }
    
    /**
     * 執行Eventual只需實作此方法
     * @param argv Eventual可能需要的參數，沒有的話就以空字串表示
     * @return 1 正常結束
     * @return 3 執行失敗
     */
    public int doEvent(String argv){
        // argvs[0] is required; the report file name is that prefix followed by today's date as
        // yyyyMMdd.
        String[] argvs = StringTool.split(argv, ",");
        String filename = "";
        String logStart = "";
        String logEnd = "";
        System.out.println("APLogReport : Start Dump ApLog !!!");
        filename=argvs[0].trim()+dateFormatter.format(new Date());

        // With exactly three parts the start and end are used as given; any other count falls back
        // to all of yesterday.
        if(argvs.length==3){
          logStart=argvs[1].trim();
          logEnd=argvs[2].trim();
        }
        else{
          Calendar cal = Calendar.getInstance();
          cal.add(Calendar.DATE,-1);
          logStart=dateFormatter.format(cal.getTime());
          // With yesterday as D, the range runs from D plus "00000000" to D plus "99999999", both
          // sixteen characters, covering every time stamp on that day.
          logEnd=logStart+"99999999";
          logStart+="00000000";
        }
        System.out.println("APLogReport : Filename = "+filename); 
        System.out.println("APLogReport : StartDate= "+logStart); 
        System.out.println("APLogReport : EndDate = "+logEnd); 
        
        DBToolKit dbtk=new DBToolKit();
        Connection cn=dbtk.createConnection(SysInfo.CFG_CONN,true,APLogConn_Tag);

		if(cn==null)
		{
			status=Eventual.EventFail;
			return status;
		}
		// LOGSTART and LOGEND must match the placeholder names in the qryApLog statement.
		dbtk.setSQLStatement("/com/ralnerel/schedule/events/LogBuilder.xml",true,"qryApLog");
		dbtk.clearParameter();
		dbtk.setParameter("LOGSTART",logStart);
		dbtk.setParameter("LOGEND",logEnd);
		ResultSet rs = dbtk.exeQuery(cn);
		if(rs==null)
		{
			status=Eventual.EventFail;
			return status;
		}
		// Running is set only after the connection and the query both succeeded.
		status=Eventual.EventRunning;
		int i = 0; 
		String stmp ="交易序號         身分證字號     開始時間       結束時間     交易代號      轉出帳號          轉入銀行         轉入帳號          轉帳金額     系統訊息  交易訊息       IP";
		FileLog.dumpData(stmp,filename);
		// The separator widths (16, 11, 14, ...) match the padding widths used for each column in
		// the row lines below.
		stmp =StringTool.getFixStr("=",16,"=");
		stmp+=" "+StringTool.getFixStr("=",11,"=");
		stmp+=" "+StringTool.getFixStr("=",14,"=");
		stmp+=" "+StringTool.getFixStr("=",14,"=");
		stmp+=" "+StringTool.getFixStr("=",10,"=");
		stmp+=" "+StringTool.getFixStr("=",20,"=");
		stmp+=" "+StringTool.getFixStr("=",10,"=");
		stmp+=" "+StringTool.getFixStr("=",20,"=");
		stmp+=" "+StringTool.getFixStr("=",15,"=");
		stmp+=" "+StringTool.getFixStr("=",10,"=");
		stmp+=" "+StringTool.getFixStr("=",10,"=");
		stmp+=" "+StringTool.getFixStr("=",16,"=");
		FileLog.dumpData(stmp,filename);
		boolean hasNext=false;
		try
        {
			// The first next() is taken alone so that an empty result still writes the header and
			// a count line of 0.
			hasNext=rs.next();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	status=Eventual.EventFail;
      		return status;
        }
		while(hasNext)
		{
			UITCXmlDoc doc = new UITCXmlDoc();
			try
			{
				// Transfer bank, account and amount come from the XML in SIF rather than from
				// result columns.
				doc.loadxml(rs.getString("SIF"));
				stmp = StringTool.getFixStr(rs.getString("LOGID"),16," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("SID"),11," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("STARTTIME"),14," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("ENDTIME"),14," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("TXNID"),10," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("ACCTNO"),20," ");
				stmp+=" "+StringTool.getFixStr(doc.getNodeValue("REVE-TO-BANK"),10," ");
				stmp+=" "+StringTool.getFixStr(doc.getNodeValue("REVE-TO-ACCTNO"),20," ");
				stmp+=" "+StringTool.getFixStr(doc.getNodeValue("REVE-TXN-AMT"),15," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("SYSMSGCODE"),10," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("TXNMSGCODE"),10," ");
				stmp+=" "+StringTool.getFixStr(rs.getString("COMEFROM"),16," ");
				FileLog.dumpData(stmp,filename);
				i++;
				hasNext=rs.next();
			}
			catch(SQLException  sex)
			{
				sex.printStackTrace();
				status=Eventual.EventFail;
				return status;
			}
		}
		// Trailer line giving the number of rows written, i.
		FileLog.dumpData("共"+String.valueOf(i)+"筆",filename);
		// Finish is set before closing, and a failure to close turns it back into EventFail.
		status=Eventual.EventFinish;
		try
		{
			rs.close();
			cn.close();
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
			status=Eventual.EventFail;
			return status;
		}
		rs=null;
		cn=null;
		dbtk.destroyDBToolKit();
		dbtk=null;
		System.out.println("APLogReport : End ");
        return status;
    }
}
