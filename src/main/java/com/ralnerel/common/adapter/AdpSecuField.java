/*
 * Rewrites chosen session variables in place through UserTools.replaceString. REVE-FEILD names the
 * variables, and the comma-separated REVE-START-IDX, REVE-END-IDX and REVE-REPLACE-CHAR lists give
 * each one, by position, a start index, an end index and a replacement text. runAction(CVarList)
 * walks the names and passes each non-empty value with its settings to hiddenStr, which fills in
 * defaults. The result is stored back under the same name, and MSG-ID and SEND-RETN-CODE end as
 * 0000 whether or not anything was rewritten.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

public class AdpSecuField implements Adaptive {
	public AdpSecuField() {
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

	@Override
	public int runAction(CVarList sessionVar) {
		// With no field list nothing is rewritten, yet the method still reports success below.
		if (!sessionVar.get("REVE-FEILD").equals("")) {
			String[] feild = StringTool.split(sessionVar.get("REVE-FEILD"), ",");
			String[] startidx = StringTool.split(sessionVar.get("REVE-START-IDX"), ",");
			String[] endidx = StringTool.split(sessionVar.get("REVE-END-IDX"), ",");
			String[] replacechar = StringTool.split(sessionVar.get("REVE-REPLACE-CHAR"), ",");
			try {
				// An exception at any field stops the loop, but fields already handled keep their
				// new values and the result codes are still set to 0000.
				for (int i = 0; i < feild.length; i++) {
					String tmpstr = sessionVar.get(feild[i]);
					if (!tmpstr.equals("")) {
						int sIndex = 0;
						int eIndex = tmpstr.length() - 1;
						String rchr = "X";
						// a list shorter than the fields gives the defaults (the whole value, X) to the rest
						String hidden = hiddenStr(tmpstr, i < startidx.length ? startidx[i] : "", i < endidx.length ? endidx[i] : "",
								i < replacechar.length ? replacechar[i] : "");
						sessionVar.replace(feild[i], hidden);
					}
				}
			}
			catch (Exception e) {
				FileLog.stdOut(this.getClass().getName(), "參數設定不正確!!");
			}
		}

		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}

	/**
	 * Empty settings fall back to start 0, end at the last character (length - 1) and "X"; for
	 * "X100000000A" with "2", "8" and "#", replaceString receives 2, 8 and "#".
	 */
	public String hiddenStr(String str, String startidx, String endidx, String relacechar) {
		String tempStr = str;
		int sIndex = 0;
		int eIndex = tempStr.length() - 1;
		String rchr = "X";
		try {
			if (!startidx.equals("")) {
				sIndex = Integer.parseInt(startidx);
			}
			if (!endidx.equals("")) {
				eIndex = Integer.parseInt(endidx);
			}
		}
		catch (Exception e) {
			FileLog.stdErr(this.getClass().getName(), e);
		}
		if (!relacechar.equals("")) {
			rchr = relacechar;
		}
		tempStr = UserTools.replaceString(tempStr, sIndex, eIndex, rchr);
		return tempStr;
	}

	@Override
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		return runAction(sessionVar);
	}

	public static void main(String[] args) {
		AdpSecuField adp = new AdpSecuField();
		CVarList cvl = new CVarList();
		cvl.add("SEND-ID-NO", "X100000000A");
		cvl.add("SEND-ACCT-NO", "000100000001");
		cvl.add("SEND-CARD-NO", "1234567812345678");
		cvl.add("SEND-TEST", "222222");
		cvl.add("REVE-FEILD", "SEND-ID-NO,SEND-ACCT-NO,SEND-CARD-NO");
		cvl.add("REVE-START-IDX", "2,5,8");
		cvl.add("REVE-END-IDX", "8,9,13");
		cvl.add("REVE-REPLACE-CHAR", "#,,");
		adp.runAction(null, cvl);
		System.out.println(UserTools.VarListToString(cvl));
	}
}
