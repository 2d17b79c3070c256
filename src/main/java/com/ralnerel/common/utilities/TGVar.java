/*
 * Holds process-wide named strings in one static Hashtable. Each call is synchronized, and a null
 * name or value throws NullPointerException.
 */
package com.ralnerel.common.utilities;

import java.util.Hashtable;

/**
 * 系統共用變數 (程序內共用, 如 STAN)
 */
public class TGVar {

	private static Hashtable vars = new Hashtable();

	//未設定時回傳 null
	public static String getTGVar(String name) {
		return (String) vars.get(name);
	}

	public static void setTGVar(String name, String value) {
		vars.put(name, value);
	}
}
