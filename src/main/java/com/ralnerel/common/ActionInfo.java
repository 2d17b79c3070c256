/*
 * Runs one configured action for a session: SysInfo.getACT loads the action's record into
 * sessionVar, the ACTTYPE value picks a database, user-class or TOM handler, and that handler gets
 * the SIF and SOF schemas read from the same record. All input and output pass through sessionVar,
 * whose MSG-ID and SEND-RETN-CODE entries decide the result. Each run that finds its action is
 * traced to the stdtrace log with its runtime.
 */
package com.ralnerel.common;

import com.ralnerel.common.utilities.DBTxnTool;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.tom.utilities.TomToolkit;

public class ActionInfo {

	public ActionInfo()
	{
		
	}
	
	public static String TAG_CONN_APTXN = "conn_aptxn"; 
	public static String TAG_CONN_EAITXN = "conn_eaitxn";
	
	private static final String TxnNotFound = "3100";
	
	private static final String SIFError = "PX003";
	
	private static final int ACTION_USER = 0;
	
	private static final int ACTION_TOM  = 1;
	
	private static final int ACTION_DB	 = 2;
	
	private static final int SERVICE_NOT_FOUND = -1;
	

	
	public boolean doAction(String TAG_CONN, String actID,
							CVarList sessionVar) {
		
		long preTime = System.currentTimeMillis();
		
		String acttype = "";
		
		String sifschema = "";
		
		String sofschema = "";
		
		// Only a return of 1 counts as found; any other value ends the call with MSG-ID set to
		// TxnNotFound.
		int     rt = SysInfo.getACT(TAG_CONN, actID, sessionVar);
		
		if (rt != 1 ){
			
			sessionVar.replace("MSG-ID", TxnNotFound);
			
			return false;	
		}else {
			
			acttype = sessionVar.get("ACTTYPE");
			
			sifschema = sessionVar.get("SIFSCHEMA");
			
			sofschema = sessionVar.get("SOFSCHEMA");
			
			FileLog.dump("****** ACTION ****** START : " + actID
					+ "\u3000(" + acttype + ")" + "\n", "trace_",
					"stdtrace", true);
			
			String sof = "";
			
			// An ACTTYPE other than USER, TOM or DB runs no handler, so sof stays empty and the
			// codes stay as getACT left them.
			switch(typeMap(acttype)) {
			
				case ACTION_DB :{
					
					sof = DBTxnTool.callDBTxn(actID, sessionVar, sifschema, sofschema);
					
					break;}
				
				case ACTION_USER :{
					
					sof = AdaptToolKit.callUserClass(sessionVar, sifschema, sofschema);
					
					break;}
				
				case ACTION_TOM :{
					
					sof = TomToolkit.callTom(sessionVar, sifschema, sofschema);
					
					break;}
				
				default : break;
			}
			
			// A missing return or message code is reported as out of service
			if ( sessionVar.get("SEND-RETN-CODE").equals("") 
					|| sessionVar.get("MSG-ID").equals("") ){
				sessionVar.replace("SEND-RETN-CODE", "0000");
				sessionVar.replace("MSG-ID", "9990");
			}
			
			FileLog.dump("****** ACTION ****** END   : " + actID
					+ " [RUNTIME] :" + (System.currentTimeMillis() - preTime)
					+ " [SYSCODE] :" + sessionVar.get("MSG-ID")
					+ " [RTNCODE] :" + sessionVar.get("SEND-RETN-CODE"), "trace_",
					"stdtrace", true);
			
			FileLog.dump("****** ACTION ****** SOF : " + sof + "\n", "trace_",
					"stdtrace", true);
			
			// Success needs both codes to be "0000"; for example, a handler leaving MSG-ID "0000"
			// with SEND-RETN-CODE "0001" makes this return false.
			if (sessionVar.get("SEND-RETN-CODE").equals("0000") 
					&& sessionVar.get("MSG-ID").equals("0000"))
				return true;
			else return false;
		}
	}
		
	/**
	 * Matching ignores case, so "db" and "Db" both select ACTION_DB; null or empty yields
	 * SERVICE_NOT_FOUND.
	 */
	private int typeMap(String stype) {	
		if (stype == null || stype.equals("")) return (SERVICE_NOT_FOUND);
		String skey = stype.toUpperCase();
		if (skey.equals("USER")) {
			return (ACTION_USER);
		} else if (skey.equals("TOM")) {
			return (ACTION_TOM);
		} else if (skey.equals("DB")){
			return (ACTION_DB);
		} else return SERVICE_NOT_FOUND;
	}

	public static void main(String[] args) {}

}
