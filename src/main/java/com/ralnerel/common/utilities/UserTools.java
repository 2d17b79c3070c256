/*
 * Static helpers for session variable lists, padding and replacing text, and the current system
 * date and time, mostly passing work to StringTool, Utility and AdpCurMap.
 */
package com.ralnerel.common.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.adapter.AdpCurMap;

/**
 * 共用工具: 變數列表輸出、字串處理、系統日期時間
 */
public class UserTools {

	public static String VarListToString(CVarList sessionVar) {
		return Utility.VarListToString(sessionVar);
	}

	//同 VarListToString, 但 hideVar 的值以 * 取代
	public static String VarListToString(CVarList sessionVar, String hideVar) {
		// The masked copy goes into a new list, so sessionVar keeps its real values. Each value of
		// hideVar becomes as many '*' as it has characters, so "abc" gives "***".
		CVarList cvl = new CVarList();
		for (int i = 0; i < sessionVar.size(); i++) {
			String name = sessionVar.getName(i);
			for (int j = 0; j < sessionVar.size(name); j++) {
				String value = sessionVar.get(name, j);
				if (name.equals(hideVar))
					value = StringTool.getFixStr("", value.length(), "*");
				cvl.add(name, value);
			}
		}
		return Utility.VarListToString(cvl);
	}

	//依長度補空白或截斷
	public static String StringFmt(String value, int len) {
		return StringTool.getFixStr(value, len, " ");
	}

	//0: yyyyMMdd
	public static String getSYSDate(int type) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	//0: HHmmss, 1: 毫秒數, 2: HH:mm:ss
	public static String getSYSTime(int type) {
		// Type 1 is epoch milliseconds. Any type other than 1 or 2 gives HHmmss, for example
		// 201112 at 20:11:12.
		if (type == 1)
			return String.valueOf(System.currentTimeMillis());
		if (type == 2)
			return new SimpleDateFormat("HH:mm:ss").format(new Date());
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	public static String replaceString(String src, String from, String to) {
		return StringTool.replaceAll(src, from, to);
	}

	//將 start 至 end (含) 的字元以 ch 取代
	public static String replaceString(String src, int start, int end, String ch) {
		StringBuffer sb = new StringBuffer();
		// Positions are 0-based and inclusive: ("A123456789", 1, 3, "*") gives "A***456789". A
		// start beyond end changes nothing, and a ch longer than one character lengthens the
		// result.
		for (int i = 0; i < src.length(); i++)
			sb.append((i >= start && i <= end) ? ch : String.valueOf(src.charAt(i)));
		return sb.toString();
	}

	//EAI 幣別代碼轉換為外幣系統代碼, 即幣別英文代碼 (AdpCurMap 依幣別檔取得)
	public static String getCurrMap(String code) {
		CVarList cvl = new CVarList();
		cvl.add("SEND-CURRENCY", code);
		new AdpCurMap().runAction(cvl);
		return cvl.get("SEND-CURRENCY-ENAME");
	}
}
