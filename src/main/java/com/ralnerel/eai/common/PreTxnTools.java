/*
 * Runs pre-booked transactions. It loads the rows for one serial number from the database, sends
 * each row to the application service, then writes the outcome back through the EAI connection.
 * exePreTxnByTxnSerNo stores the caller's address and user in static fields that execPreTxn reads
 * for its log lines, so concurrent calls share them.
 */
package com.ralnerel.eai.common;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.SvcInfo;
import com.ralnerel.common.utilities.CVarListTool;
import com.ralnerel.common.utilities.DateInfo;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;

/**
 * 預定交易執行程式
 */

public class PreTxnTools{

	private static final String LOGTYPE="pretxn";
	private static String LOGPAT="PRETxn_";
	/**
	 * Set on each exePreTxnByTxnSerNo call and shared by all callers.
	 */
	private static String ipaddr="";
	private static String loginid="";
	
	//执行指定TxnSerNo的定期转入交易
	public static boolean exePreTxnByTxnSerNo( String txnserno,String comefrom,String userid )	{
	    CVarList sifCVL = new CVarList();    
	    ActionInfo actInfo = new ActionInfo();    
	    SvcInfo svcinfo = new SvcInfo();
	    sifCVL.replace("SYSDATE",UserTools.getSYSDate(0));
	    sifCVL.replace("SYSTIMTE",UserTools.getSYSTime(0));
	    sifCVL.replace("TXNSERNO",txnserno);//指定TxnSerNo
	    ipaddr=comefrom;
	    loginid=userid;
	    // execPreTxn then reads the per-row values XML, TID and TXNSERNO from sifCVL.
	    boolean sql = actInfo.doAction(ActionInfo.TAG_CONN_EAITXN,"DBPRETXNDATA",sifCVL);	
	    if(sql){       
	    	int successCount = execPreTxn( sifCVL,"4","5" );// 4重送成功 5重送失敗	    	
	        // Returns true only if at least one row succeeded.
	        if(successCount>0)      
	        	return true;  
	        else
	        	return false;
	     }else{      	
	     	// PD501 in either code is logged as a serial number missing from the database. Other
	     	// failures are not logged here.
	     	if(sifCVL.get("SEND-RETN-CODE").trim().equals("PD501") || sifCVL.get("MSG-ID").trim().equals("PD501")){
	    	   FileLog.dump("TXNSERNO："+txnserno+"isn't in DB!",LOGPAT,LOGTYPE,true);
	     	}
	     	return false;
	     }
	  }
    
	// 执行转账动作。
	public static int execPreTxn( CVarList sifCVL,String success_status,String fail_status ) { 
		int success=0;
		CVarList exeCVL = new CVarList();	
		ActionInfo actInfo = new ActionInfo();    	
		SvcInfo svcinfo = new SvcInfo();	
		// There is one pass per XML value, that is, per loaded row.
		for(int i=0;i<sifCVL.size("XML");i++){
			// exeCVL is cleared for each row so values from the previous row do not carry over.
			exeCVL.removeAll();
			for(int j=0; j<sifCVL.size();j++) {
				String exeVarName = sifCVL.getName( j );
				String exeVarValue = sifCVL.get(exeVarName, i);
				exeCVL.replace( exeVarName, exeVarValue );
			} // for j loop
			// Fields from the row's XML record are added after the copied columns.
			CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, sifCVL.get("XML",i), exeCVL);
			exeCVL.replace("REVE-CODE",sifCVL.get("TID",i));
			
			// The transaction is sent first. ENDDATE, STATUS and REVE-CODE are then set from its
			// reply and written back by the second doService call.
			svcinfo.doService(exeCVL,SvcInfo.TAG_CONN_APTXN);
			
			exeCVL.replace("ENDDATE",getMsgEndDate(exeCVL));
																	
			// Success needs both codes to be "0000". Any other value in either one counts as
			// failure.
			if( exeCVL.get("SEND-RETN-CODE").trim().equals("0000") && 
				exeCVL.get("MSG-ID").trim().equals("0000") ){					    
				exeCVL.replace("STATUS",success_status);
				exeCVL.replace("REVE-CODE","PRETXNEND01");
				success++;
				String succdata=ipaddr+" "+loginid+" TXNSERNO："+sifCVL.get("TXNSERNO",i)+" TXNID："+sifCVL.get("TID",i)+" 預約交易"+getStatus(success_status);
				FileLog.dump(succdata,LOGPAT,LOGTYPE,true);
			}else{  				
				exeCVL.replace("STATUS",fail_status);
				exeCVL.replace("REVE-CODE","PRETXNEND02");
				String faildata=ipaddr+" "+loginid+" TXNSERNO："+sifCVL.get("TXNSERNO",i)+" TXNID："+sifCVL.get("TID",i)+" 預約交易"+getStatus(fail_status)+" SEND-RETN-CODE ："+exeCVL.get("SEND-RETN-CODE")+" MSG-ID："+exeCVL.get("MSG-ID");
				FileLog.dump(faildata,LOGPAT,LOGTYPE,true);
			}
		  	svcinfo.doService( exeCVL ,SvcInfo.TAG_CONN_EAITXN );	    	
		}//end of for i
	    return success;
	}	
	private static String getMsgEndDate(CVarList exeCVL){	
		int daysDiff = 0;
		try {
			try {
				// A non-numeric duration is logged and leaves daysDiff at 0, so ENDDATE equals
				// SYSDATE. A value of "3" adds three days.
				daysDiff = Integer.parseInt(exeCVL.get("REVE-DAYS-DURATION"));
			}
			catch (java.lang.NumberFormatException ex) {
				FileLog.stdOut("批次："+"預約交易執行失敗 "+ex.getMessage());
				FileLog.stdErr(ex);
			}
		}catch (Throwable e) {
			;
		}
		return DateInfo.addDays(exeCVL.get("SYSDATE"),daysDiff);
	}
	private static String getStatus(String status){
		// Maps status codes 1, 2, 4 and 5 to log labels. Any other code yields an empty string.
		String statusinfo="";
		if(status.equals("1"))				
			statusinfo="成功";
		if(status.equals("2"))				
			statusinfo="失敗";
		if(status.equals("4"))				
			statusinfo="重送成功";
		if(status.equals("5"))				
			statusinfo="重送失敗";
		return statusinfo;
	}
}
