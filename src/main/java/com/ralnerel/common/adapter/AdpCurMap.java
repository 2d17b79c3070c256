/*
 * Adds Chinese and English currency names to the session for the codes in SEND-CURRENCY.
 * runAction(CVarList) first fails unless at least one code is non-empty. It then builds one OR'ed
 * CODE='...' condition from every code, runs GETCURRINFO over the APTXN connection with it, and
 * matches the returned rows back to the input. Each input code appends exactly one entry to
 * SEND-CURRENCY-CNAME and one to SEND-CURRENCY-ENAME, in input order. The other entry points
 * return TRAN_FINISH at once, and the two-argument runAction ignores the document and delegates.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;

/**
 * 幣別中文 EAI用代碼轉換 
 * 
 * 輸入變數名稱
 * <li>SEND-CURRENCY:當前帳號幣別
 * 輸出變數名稱
 * <li>SEND-CURRENCY-CNAME:當前帳號幣別中文名稱
 * <li>SEND-CURRENCY-ENAME:當前帳號幣別英文名稱
 * 
 */
public class AdpCurMap implements Adaptive {

	@Override
	public int prepareAction() {
		
		return TRAN_FINISH;
	}
	
	@Override
	public int finishAction() {
		
		return TRAN_FINISH;
	}

	@Override
	public int runAction(UITCXmlDoc argv) {
		return TRAN_FINISH;
	}

	@Override
	public int runAction(CVarList sessionVar) {

		// Stays -1 only when no entry of SEND-CURRENCY is non-empty; a single non-empty code is
		// enough to continue.
		int iErr = -1;
		String tid = sessionVar.get("TXN-ID");
		
		for(int i = 0; i < sessionVar.size("SEND-CURRENCY"); i++) {
			if(!"".equals(sessionVar.get("SEND-CURRENCY", i))){
				iErr = 0;
				break;
			} 				
		}
		if(iErr == -1){
			// Missing input is reported as MSG-ID 0000 with return code PA005, the same pair
			// AdpCurrTrans sets for missing input.
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		
		ActionInfo actInfo = new ActionInfo();
		CVarList cvl = new CVarList();
		String sql = "";
		
		// 單引號跳脫,避免條件字串被竄改
		for(int i = 0; i < sessionVar.size("SEND-CURRENCY"); i++) {
			if(i == 0){
				// Codes 01 and 03, for example, give " CODE='01' OR CODE='03'". Empty codes still
				// add a CODE='' term, because only the check above looks at emptiness.
				sql += " CODE='"+ String.valueOf(sessionVar.get("SEND-CURRENCY", i)).replace("'", "''")+"'";
			}else{
				sql += " OR "+ "CODE='"+ String.valueOf(sessionVar.get("SEND-CURRENCY", i)).replace("'", "''")+"'";
			}
		}
		if(sql.equals("")){
			sql = " 1=1 ";
		}
		FileLog.dump("ADPCURMAP SEND-SQL-CONDITION : "+sql, "trace_", "stdtrace", true);
		cvl.add("SEND-SQL-CONDITON", sql);
					
		// On failure the action's MSG-ID and SEND-RETN-CODE are copied into the session. On
		// success cvl holds the row lists SEND-CURRENCY, SEND-CURRENCY-CNAME,
		// SEND-CURRENCY-CNAME-EXG and SEND-CURRENCY-ENAME, which are read below by index.
		if(!actInfo.doAction(ActionInfo.TAG_CONN_APTXN, "GETCURRINFO", cvl)){
			sessionVar.replace("MSG-ID", cvl.get("MSG-ID"));
			sessionVar.replace("SEND-RETN-CODE", cvl.get("SEND-RETN-CODE"));
			return TRAN_FAIL;
		}
		
		for(int i = 0; i < sessionVar.size("SEND-CURRENCY"); i++) {
			if(sessionVar.get("SEND-CURRENCY", i).equals("")){
				sessionVar.add("SEND-CURRENCY-CNAME", "");
				sessionVar.add("SEND-CURRENCY-ENAME", "");
			}else if(sessionVar.get("SEND-CURRENCY", i).equals("99")){
				sessionVar.add("SEND-CURRENCY-CNAME", "台幣");
				sessionVar.add("SEND-CURRENCY-ENAME", "NTD");
			}else{
				
				// For TXN-ID 9523 and 9532 the Chinese name comes from SEND-CURRENCY-CNAME-EXG.
				boolean found = false;
				if(tid.equalsIgnoreCase("9523") || tid.equalsIgnoreCase("9532")){
					// This is a linear scan where the first row with an equal code wins, so later
					// rows with the same code are ignored.
					for(int j = 0; j < cvl.size("SEND-CURRENCY"); j++) {
						if(sessionVar.get("SEND-CURRENCY", i).equals(cvl.get("SEND-CURRENCY" , j))){
							sessionVar.add("SEND-CURRENCY-CNAME", cvl.get("SEND-CURRENCY-CNAME-EXG" , j));
							sessionVar.add("SEND-CURRENCY-ENAME", cvl.get("SEND-CURRENCY-ENAME" , j));
							FileLog.dump("ADPCURMAP SEND-CURRENCY-CNAME : "+cvl.get("SEND-CURRENCY-CNAME-EXG" , j), "trace_", "stdtrace", true);
							FileLog.dump("ADPCURMAP SEND-CURRENCY-ENAME : "+cvl.get("SEND-CURRENCY-ENAME" , j), "trace_", "stdtrace", true);
							found = true;
							break;
						}
					}					
				}else{
					for(int j = 0; j < cvl.size("SEND-CURRENCY"); j++) {
						if(sessionVar.get("SEND-CURRENCY", i).equals(cvl.get("SEND-CURRENCY" , j))){
							sessionVar.add("SEND-CURRENCY-CNAME", cvl.get("SEND-CURRENCY-CNAME" , j));
							sessionVar.add("SEND-CURRENCY-ENAME", cvl.get("SEND-CURRENCY-ENAME" , j));
							FileLog.dump("ADPCURMAP SEND-CURRENCY-CNAME : "+cvl.get("SEND-CURRENCY-CNAME" , j), "trace_", "stdtrace", true);
							FileLog.dump("ADPCURMAP SEND-CURRENCY-ENAME : "+cvl.get("SEND-CURRENCY-ENAME" , j), "trace_", "stdtrace", true);
							found = true;
							break;
						}
					}
				}
				// An unmatched code still gets empty names, which keeps the output lists
				// index-aligned with SEND-CURRENCY.
				if(!found){
					sessionVar.add("SEND-CURRENCY-CNAME", "");
					sessionVar.add("SEND-CURRENCY-ENAME", "");	
				}										
				
			}
		}
		
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		
		return TRAN_FINISH;
	}

	@Override
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		
		return runAction(sessionVar);
	}

	
	/**
	 * Runs the adapter on four sample codes, one of them 99, through the live GETCURRINFO action,
	 * then prints the whole list.
	 */
	public static void main(String[] args) {
		CVarList cvl = new CVarList();
		cvl.add("SEND-CURRENCY", "01");
		cvl.add("SEND-CURRENCY", "99");
		cvl.add("SEND-CURRENCY", "03");
		cvl.add("SEND-CURRENCY", "21");
		AdpCurMap acm = new AdpCurMap();
		acm.runAction(cvl);
		System.out.println(UserTools.VarListToString(cvl));
	}
}
