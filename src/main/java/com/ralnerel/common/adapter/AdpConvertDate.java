/*
 * Formats the session's SYSDATE and SYSTIME into a Chinese date-time string in SEND-DATE-TIME when
 * REVE-CONV-TYPE is 1; any other type leaves the values untouched and reports success.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;

/**
 * 
 * 現在系統日轉換 
 * 
 *
 */
public class AdpConvertDate implements Adaptive{

	public int prepareAction() {
		return TRAN_FINISH;
	}

	public int finishAction() {
		return TRAN_FINISH;
	}

	public int runAction(UITCXmlDoc argv) {
		return TRAN_FINISH;
	}

	public int runAction(CVarList sessionVar) {
		int type = 0;
		try {
			// A missing or non-numeric type leaves type at 0, which takes the default branch and
			// still succeeds.
			type = Integer.parseInt(sessionVar.get("REVE-CONV-TYPE"));
		} catch (Exception e) {
		}
		switch (type) {
		case 1:
			if (!sessionVar.get("SYSDATE").equals("") && !sessionVar.get("SYSTIME").equals("")) {
				String date = sessionVar.get("SYSDATE");
				String time = sessionVar.get("SYSTIME");
				String datetime = "";
				// SYSDATE 20051215 and SYSTIME 201112 give 2005年12月15日20時11分; the seconds are
				// dropped.
				datetime = date.substring(0, 4) + "年" + date.substring(4, 6)
						+ "月" + date.substring(6, 8) + "日" + time.substring(0, 2)
						+ "時" + time.substring(2, 4) + "分";
				sessionVar.replace("SEND-DATE-TIME", datetime);				 
			} else {
				// If either value is empty, the call fails with PA005 in MSG-ID and 0000 in
				// SEND-RETN-CODE.
				sessionVar.replace("MSG-ID", "PA005");
				sessionVar.replace("SEND-RETN-CODE", "0000");
				return TRAN_FAIL;
			}

			break;
		default:
			break;
		}
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}

	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		return runAction(sessionVar);
	}
	
	public static void main(String[] args){
		CVarList cvl = new CVarList();
		cvl.add("SYSDATE","20051215");
		cvl.add("SYSTIME","201112");
		cvl.add("REVE-CONV-TYPE","1");
		
		AdpConvertDate adp = new AdpConvertDate();
		adp.runAction(cvl);

	}
}
