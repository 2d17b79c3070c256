/*
 * Rewrites REVE-FROM-CURRENCY and REVE-TO-CURRENCY in place through UserTools.getCurrMap, so later
 * steps read the mapped codes under the same keys. Only runAction(CVarList) does work; the
 * two-argument form delegates to it.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.UserTools;

/**
 * BO中文幣別轉換
 * 
 *  即時輸入參數<br>
 *  REVE-FROM-CURRENCY:轉出幣別<br>
 *  REVE-TO-CURRENCY:轉入幣別
 * 
 */

public class AdpCurrEaiToFG implements Adaptive {

	/**
	 * Default constructor
	 */
	public AdpCurrEaiToFG() {
		super();
	}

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

	/**
	 * @see com.ralnerel.common.Adaptive#runAction(com.ralnerel.common.CVarList)
	 */
	public int runAction(CVarList sessionVar) {
		
		int iReturnCode = TRAN_FINISH;

		//Exception
		if(sessionVar.get("REVE-FROM-CURRENCY").equals("") || sessionVar.get("REVE-TO-CURRENCY").equals("") ){
			// If either code is empty, the call fails before any mapping and both currency keys
			// are left as they were.
			sessionVar.replace("MSG-ID", "PA005");
			sessionVar.replace("SEND-RETN-CODE", "0000");
			return TRAN_FAIL;
		}
		
		// The values are replaced rather than added, so the unmapped codes are not kept anywhere
		// in the session.
		String fromCurr = UserTools.getCurrMap(sessionVar.get("REVE-FROM-CURRENCY"));
		sessionVar.replace("REVE-FROM-CURRENCY", fromCurr);
		String toCurr = UserTools.getCurrMap(sessionVar.get("REVE-TO-CURRENCY"));
		sessionVar.replace("REVE-TO-CURRENCY", toCurr);
      
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return iReturnCode;
	}

	@Override
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		return runAction(sessionVar);
	}
	
	
	public static void main(String[] args) {
		
	}
}
