/*
 * Parses XML documents held in session variables back into the same variable list. REVE-P-FIELD
 * lists the names of the variables to parse, separated by commas. Each named value is trimmed and
 * passed to CVarListTool.buildVarList as a RECORD document. The parse result is only logged, so a
 * document that fails to parse does not fail the action. The two-argument runAction ignores the
 * XML and delegates.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.CVarListTool;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

public class AdpParseXML implements Adaptive {

	public AdpParseXML() {
	}

	public int prepareAction() {
		return TRAN_FINISH;
	}

	public int finishAction() {
		return TRAN_FINISH;
	}

	/**
	 * 發線平台執行交易
	 * 
	 * @param argv
	 *            以XML關聯檔案為參數
	 */
	public int runAction(UITCXmlDoc argv) {
		return TRAN_FINISH;
	}

	/**
	 * 發線平台執行交易，將REVE-P-FIELD所列欄位中的XML解析至sessionVar
	 * 
	 * @param sessionVar
	 *            以CVarList為參數
	 */
	public int runAction(CVarList sessionVar) {

		// An exactly empty field list fails with SEND-RETN-CODE PA005 while MSG-ID stays 0000.
		if (sessionVar.get("REVE-P-FIELD").equals("")) {
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		// Example: "SEND-TXN-INFO,OTHER" parses the two variables in that order into the same
		// list.
		String[] field = StringTool.split(sessionVar.get("REVE-P-FIELD"), ",");

		for (int i = 0; i < field.length; i++) {
			FileLog.stdOut(getClass().getName(), "XML == \n"
					+ sessionVar.get(field[i]));
			// Trimming removes leading whitespace before the XML declaration; the sample in main
			// starts with a space.
			int rt = CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, sessionVar.get(field[i])
					.trim(), sessionVar);

			FileLog.stdOut(getClass().getName(), "buildVarList : rt = " + rt);
		}

		// Success is reported whatever rt each parse returned.
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}

	/**
	 * 發線平台執行交易
	 * 
	 * @param argv
	 *            以XML關聯檔案為參數1 sessionVar 以CVarList為參數
	 */
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		return runAction(sessionVar);
	}

	/**
	 * Stores a sample RECORD document in SEND-TXN-INFO, names it in REVE-P-FIELD, parses it and
	 * prints the variables that result.
	 */
	public static void main(String[] args) {
		AdpParseXML apx = new AdpParseXML();
		CVarList cvl = new CVarList();
		cvl.add("SEND-TXN-INFO", " "
				+ "<?xml version='1.0' encoding='Big5'?>"
				+ "<catalog xmlns='http://www.vendor.example/catalog/TOM/IVR'>"
				+ "<RECORD xmlns='' TYPENAME='BODY'>" + "<PBX-SID></PBX-SID>"
				+ "<REVE-MSG-TYPE>0</REVE-MSG-TYPE>"
				+ "<REVE-ACCT-NO>002200821012</REVE-ACCT-NO>"
				+ "<REVE-PIN SECURITY='DESYSDES'></REVE-PIN>"
				+ "<REVE-TXN-AMT>500</REVE-TXN-AMT>"
				+ "<REVE-SCHD-DATE>20050307</REVE-SCHD-DATE>"
				+ "<REVE-TO-ACCTNO>001500040761</REVE-TO-ACCTNO>"
				+ "<REVE-MSG-SENDTO></REVE-MSG-SENDTO>"
				+ "<REVE-CODE>SDGAVTRR</REVE-CODE>"
				+ "<REVE-TO-BANK>803</REVE-TO-BANK>"
				+ "<REVE-TXN-MEMO>500 test</REVE-TXN-MEMO>"
				+ "<REVE-MAIL-KEY>IBANK</REVE-MAIL-KEY>"
				+ "<REVE-MSG-SUBJECT></REVE-MSG-SUBJECT>"
				+ "<REVE-TXN-FEE>99999</REVE-TXN-FEE>"
				+ "<REVE-TXN-TYPE>1</REVE-TXN-TYPE>"
				+ "<IPADDR></IPADDR>"
				+ "<REVE-MSG-CONTENT></REVE-MSG-CONTENT>"
				+ "<REVE-ID-NO>Y120084815A</REVE-ID-NO>"
				+ "<TXNTYPE>IBANK</TXNTYPE>" + "</RECORD>" + "</catalog>");

		cvl.add("REVE-P-FIELD", "SEND-TXN-INFO");

		apx.runAction(cvl);
		System.out.println(UserTools.VarListToString(cvl));
	}

}
