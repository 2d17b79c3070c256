/*
 * Builds SQL condition text from session variables and stores it in SEND-SQL-CONDITION.
 * REVE-FIELDS and REVE-VALUES are parallel semicolon lists of column expressions and of the
 * variables holding their values. REVE-CONDI-BMP gives each pair a two-hex-digit code for quoting
 * and operator, which turns it into a term such as STATUS='3'. REVE-OP-BMP then lays the terms out
 * one character at a time, with and/or joiners and literal text. A count mismatch or an unquoted
 * non-number fails with SEND-RETN-CODE PA005.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

public class AdpSqlCons implements Adaptive {
	/**
	 * These hide the same-named constants inherited from Adaptive, so this class returns 0 and -1.
	 */
	private static final int TRAN_FINISH = 0;
	private static final int TRAN_FAIL = -1;
	private static final String CLASSNAME = "AdpSqlCons";

	public AdpSqlCons() {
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
		String[] fields = StringTool.split(sessionVar.get("REVE-FIELDS"), ";");
		String[] VarName = StringTool.split(sessionVar.get("REVE-VALUES"), ";");
		// Six fields, for example, need six value names and twelve code characters, like
		// "818385819090".
		if (fields.length != VarName.length || (fields.length * 2) != (sessionVar.get("REVE-CONDI-BMP").length())) {
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		else {
			String[] values = new String[VarName.length];
			for (int m = 0; m < VarName.length; m++) {
				values[m] = sessionVar.get(VarName[m]);

			}
			for (int i = 0; i < fields.length; i++) {
				// each field has a two-digit hex condition code; bit 0x80 marks a quoted value, and an
				// unquoted value must be a number or a bracketed list of numbers
				int condition = Integer.parseInt(sessionVar.get("REVE-CONDI-BMP").substring(i * 2, i * 2 + 2), 16);
				String prestr = "";
				if ((condition & 0x80) == 0x80) {
					prestr = "'";
					// Quotes are doubled inside quoted values, so O'Neil becomes O''Neil.
					values[i] = values[i].replace("'", "''");
				}
				else if (!values[i].matches("[-+]?\\d+(\\.\\d+)?|\\(\\s*[-+]?\\d+(\\.\\d+)?(\\s*,\\s*[-+]?\\d+(\\.\\d+)?)*\\s*\\)")) {
					sessionVar.replace("MSG-ID", "0000");
					sessionVar.replace("SEND-RETN-CODE", "PA005");
					return TRAN_FAIL;
				}
				condition &= 0x7F;
				// With the quote bit removed, 0x83 gives ">=" with quotes, and 0x90 gives like
				// with a trailing % inside the quotes; codes not listed, such as 0 or 7, fall back
				// to "=".
				switch (condition) {
					case 1:
						fields[i] += "=" + prestr + values[i] + prestr;
						break;
					case 2:
						fields[i] += ">" + prestr + values[i] + prestr;
						break;
					case 3:
						fields[i] += ">=" + prestr + values[i] + prestr;
						break;
					case 4:
						fields[i] += "<" + prestr + values[i] + prestr;
						break;
					case 5:
						fields[i] += "<=" + prestr + values[i] + prestr;
						break;
					case 6:
						fields[i] += "<>" + prestr + values[i] + prestr;
						break;
					case 8:
						fields[i] += " not in " + prestr + values[i] + prestr;
						break;
					case 16:
						fields[i] += " like " + prestr + values[i] + "%" + prestr;
						break;
					default:
						fields[i] += "=" + prestr + values[i] + prestr;
						break;
				}
			}
			// op map: '0' field, '1' and, '2' and field, '3' or, '4' or field, any other char copied as is
			String op_map = sessionVar.get("REVE-OP-BMP");
			String sqlcondition = "";
			int j = 0;
			// For "0221(0)22" the result is f0 and f1 and f2 and (f3) and f4 and f5. Fields left
			// over when the map ends are dropped, and asking for a field past the end fails.
			for (int i = 0; i < op_map.length(); i++) {
				char op = op_map.charAt(i);
				switch (op) {
					case '0':
						if (j >= fields.length) {
							sessionVar.replace("MSG-ID", "0000");
							sessionVar.replace("SEND-RETN-CODE", "PA005");
							return TRAN_FAIL;
						}
						sqlcondition += fields[j];
						j++;
						break;
					case '1':
						sqlcondition += " and ";
						break;
					case '2':
						if (j >= fields.length) {
							sessionVar.replace("MSG-ID", "0000");
							sessionVar.replace("SEND-RETN-CODE", "PA005");
							return TRAN_FAIL;
						}
						sqlcondition += " and " + fields[j];
						j++;
						break;
					case '3':
						sqlcondition += " or ";
						break;
					case '4':
						if (j >= fields.length) {
							sessionVar.replace("MSG-ID", "0000");
							sessionVar.replace("SEND-RETN-CODE", "PA005");
							return TRAN_FAIL;
						}
						sqlcondition += " or " + fields[j];
						j++;
						break;
					default:
						sqlcondition += op;
						break;
				}
			}

			FileLog.dump("AdpSqlCons SEND-SQL-CONDITION  : " + sqlcondition, "trace_", "stdtrace", true);
			// The CDATA markers let the quotes and comparison signs travel in XML text without
			// escaping.
			sessionVar.add("SEND-SQL-CONDITION", "<![CDATA[ " + sqlcondition + " ]]>");

		}
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}

	@Override
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		return runAction(sessionVar);
	}

	public static void main(String[] args) {
		AdpSqlCons sqlcon = new AdpSqlCons();
		CVarList cvl = new CVarList();
		cvl.add("SEND-ID-NO", "X100000000A");
		cvl.add("STATUS", "3");
		cvl.add("REVE-ACCT-NO", "000100000001");
		cvl.add("REVE-TID", "");
		cvl.add("REVE-START-DATE", "20040620");
		cvl.add("REVE-END-DATE", "20040629");
		cvl.add("REVE-FIELDS", "SID;substr(TXNSERNO,1,8);substr(TXNSERNO,1,8);STATUS;ACCTNO_FROM;TID");
		cvl.add("REVE-VALUES", "SEND-ID-NO;REVE-START-DATE;REVE-END-DATE;STATUS;REVE-ACCT-NO;REVE-TID");
		cvl.add("REVE-CONDI-BMP", "818385819090");
		cvl.add("REVE-OP-BMP", "0221(0)22");
		sqlcon.runAction(cvl);
		System.out.println(UserTools.VarListToString(cvl));

	}
}
