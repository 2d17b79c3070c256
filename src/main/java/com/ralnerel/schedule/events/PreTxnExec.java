/*
 * Runs the scheduled pre-booked transactions as a batch event. doEvent ignores its argument and
 * places the system date and time into a CVarList. It then runs the DBPRETXNBEGIN action on the
 * EAI transaction connection and, when that succeeds, hands the same list to
 * PreTxnTools.execPreTxn.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.SvcInfo;
import com.ralnerel.common.utilities.DateInfo;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;
import com.ralnerel.eai.common.PreTxnTools;
import com.ralnerel.schedule.Eventual;

/*
 * PreTxnExec class    
 *
 */
public class PreTxnExec implements Eventual {
  private int		status	= Eventual.NOEvent;
  private String	rmsg	= "";

  public PreTxnExec() {}

  public int getStatus() {
	return status;
  }

  public String getMessage() {
	return rmsg;
  }

  public int doEvent(String argv) {
    System.out.println("=========PreTxnExec doEvent =====");
	status = Eventual.EventRunning;
	CVarList	sifCVL = new CVarList();
	CVarList	exeCVL = new CVarList();
	ActionInfo	actInfo = new ActionInfo();
	SvcInfo		svcInfo = new SvcInfo();

	sifCVL.replace("SYSDATE", UserTools.getSYSDate(0));
	sifCVL.replace("SYSTIMTE", UserTools.getSYSTime(0));

	if( !actInfo.doAction(ActionInfo.TAG_CONN_EAITXN, "DBPRETXNBEGIN", sifCVL) ) {
	  // Return code PD501 from a failed action is treated as a normal finish. Any other failure
	  // logs the return code and message ID and reports EventFail.
	  if( sifCVL.get("SEND-RETN-CODE").trim().equals("PD501") ) {
		status = Eventual.EventFinish;
		return Eventual.EventFinish;
	  }
	  FileLog.stdOut("批次：預約交易執行失敗"+sifCVL.get("SEND-RETN-CODE")+sifCVL.get("MSG-ID") );
	  return Eventual.EventFail;
	}
	PreTxnTools.execPreTxn( sifCVL,"1","2");
	status = Eventual.EventFinish;
	return Eventual.EventFinish;
  }

  /**
   * Adds REVE-DAYS-DURATION days to SYSDATE, both read from exeCVL. A non-numeric duration is
   * logged and daysDiff stays 0, so the date is shifted by zero days.
   */
  private static String getMsgEndDate( CVarList exeCVL ) {
	int daysDiff = 0;
	try {
	  try {
		daysDiff = Integer.parseInt( exeCVL.get("REVE-DAYS-DURATION") );
	  } catch( NumberFormatException ex ) {
		FileLog.stdOut("批次：預約交易執行失敗 "+ex.getMessage());
		FileLog.stdErr( ex );
	  }
	} catch( Throwable e ) {
	  // ignored, falls back to the default day count
	}
	return DateInfo.addDays( exeCVL.get("SYSDATE"), daysDiff );
  }

  /**
   * 測試用
   */
  public static void main(String[] args) {
	PreTxnExec exe = new PreTxnExec();
	exe.doEvent("");
  }
}
