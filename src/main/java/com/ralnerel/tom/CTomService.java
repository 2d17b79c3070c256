package com.ralnerel.tom;

import com.ralnerel.common.utilities.StringTool;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * 在WEB上面取得參數所使用的程式。
 * 參數istom表示參數值的編碼方式：1為URL編碼，2為HEX字串，其他則不處理。
 */
public class CTomService {	

	/**
	 * Returns the named request parameter decoded according to istom; with no istom parameter the
	 * value is returned unchanged, and a missing parameter gives null.
	 */
	public static String getParameter(String name,HttpServletRequest req) {
		String isTom = req.getParameter("istom");
		System.out.println(req.getParameter(name));
		if (isTom == null || req.getParameter(name) == null)
			return req.getParameter(name);
		else {
			if (isTom.equals("1"))
				return URLDecoder.decode(req.getParameter(name));
			else if (isTom.equals("2"))
				return StringTool.hexPackStr(req.getParameter(name));
			else
				return req.getParameter(name);
		}
	}
	
}
