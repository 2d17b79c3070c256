/*
 * Static string helpers that share one character encoding, taken from getSystemEnc. They cover
 * padding and truncation, number formatting, and conversion between text, bytes, hex and Base64.
 * They also provide a reversible XOR encoding keyed by a string. Byte conversions fall back to the
 * platform default charset when the configured name is not supported, and splitting and hex work
 * is passed to TcpipCodeConvert.
 */
package com.ralnerel.common.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Base64;

import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.charmap.TcpipCodeConvert;

/**
 * 字串工具: 分割、補齊、格式化、十六進位與系統編碼的轉換
 */
public class StringTool {

	//系統編碼, SystemConfig 尚未載入時以 BIG5 為準
	public static String getSystemEnc() {
		String enc = SystemConfig.getSystemEncode();
		return (enc == null || enc.equals("")) ? "BIG5" : enc;
	}

	//依字面分隔字元切割, 保留空欄位
	public static String[] split(String src, String delim) {
		return TcpipCodeConvert.split(src, delim);
	}

	//右補 fill 至 len 長, 超過則截斷
	public static String getFixStr(String src, int len, String fill) {
		// Appends whole copies of fill, then cuts to len. ("AB", 5, "0") gives "AB000", ("A", 4,
		// "xy") gives "Axyx", and ("ABCDEF", 3, "0") gives "ABC". A null src counts as empty.
		StringBuffer sb = new StringBuffer(src == null ? "" : src);
		while (sb.length() < len)
			sb.append(fill);
		return sb.substring(0, len);
	}

	//mode 1,3: 左補 fill 至 len 長 (靠右對齊), 超過則保留右邊 len 碼; 其他: 同 getFixStr(src,len,fill)
	public static String getFixStr(String src, int len, String fill, int mode) {
		if (mode != 1 && mode != 3)
			return getFixStr(src, len, fill);
		String s = (src == null) ? "" : src;
		StringBuffer sb = new StringBuffer();
		// The pad is built first and src appended, so the substring keeps the right-most len
		// characters. ("42", 5, "0") gives "00042", and ("123456", 3, "0") gives "456".
		while (sb.length() + s.length() < len)
			sb.append(fill);
		sb.append(s);
		return sb.substring(sb.length() - len);
	}

	public static String format(double num, String pattern) {
		// A new DecimalFormat is made per call, since that class is not thread-safe and these
		// methods are static.
		return new DecimalFormat(pattern).format(num);
	}

	public static String format(long num, String pattern) {
		return new DecimalFormat(pattern).format(num);
	}

	public static byte[] getBytes(String src) {
		try {
			return src.getBytes(getSystemEnc());
		} catch (UnsupportedEncodingException e) {
			return src.getBytes();
		}
	}

	public static String parseString(byte[] src) {
		try {
			return new String(src, getSystemEnc());
		} catch (UnsupportedEncodingException e) {
			return new String(src);
		}
	}

	public static String URLEncode(String src) {
		try {
			return URLEncoder.encode(src, getSystemEnc());
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding name returns the text unencoded.
			return src;
		}
	}

	public static String getHexString(String src) {
		return getHexString(src, getSystemEnc());
	}

	public static String getHexString(String src, String enc) {
		try {
			return TcpipCodeConvert.toHexString(src.getBytes(enc));
		} catch (UnsupportedEncodingException e) {
			return TcpipCodeConvert.toHexString(src.getBytes());
		}
	}

	public static String hexPackStr(String hex) {
		return parseString(hexStrToByte(hex));
	}

	public static byte[] hexStrToByte(String hex) {
		return TcpipCodeConvert.hexStringToByte(hex);
	}

	public static String Byte2HexStr(byte[] src) {
		return TcpipCodeConvert.toHexString(src);
	}

	public static String getFixHex(byte b) {
		return TcpipCodeConvert.byteToHexString(new byte[] { b });
	}

	public static String hexStrXor(String a, String b) {
		return Byte2HexStr(ByteTool.xorByteArray(hexStrToByte(a), hexStrToByte(b)));
	}

	public static String getBASE64(String src) {
		return Base64.getEncoder().encodeToString(getBytes(src));
	}

	//全為數字才為 true, 空字串為 false
	public static boolean IsNumeric(String src) {
		// Character.isDigit also accepts non-ASCII digits such as full-width ones. A sign or a
		// decimal point returns false.
		if (src == null || src.length() == 0)
			return false;
		for (int i = 0; i < src.length(); i++)
			if (!Character.isDigit(src.charAt(i)))
				return false;
		return true;
	}

	//以 key 對 value 做可還原的編碼 (逐位元組 XOR key 後轉十六進位)
	public static String encode(String value, String key) {
		return Byte2HexStr(xorKey(getBytes(value), key));
	}

	//encode 的反向
	public static String decode(String value, String key) {
		return parseString(xorKey(hexStrToByte(value), key));
	}

	private static byte[] xorKey(byte[] src, String key) {
		// A null or empty key becomes a single space. The key bytes repeat over the input, so byte
		// i uses k[i % k.length]. XOR undoes itself, so encode and decode share this method: '1'
		// (0x31) with key "A" (0x41) gives 0x70, and 0x70 with 0x41 gives 0x31 again.
		byte[] k = getBytes((key == null || key.length() == 0) ? " " : key);
		byte[] rtn = new byte[src.length];
		for (int i = 0; i < src.length; i++)
			rtn[i] = (byte) (src[i] ^ k[i % k.length]);
		return rtn;
	}

	public static String replaceFirst(String src, String find, String repl) {
		int idx = src.indexOf(find);
		// An empty find is refused because indexOf returns 0 for it. ("a-b-c", "-", "+") gives
		// "a+b-c".
		if (idx < 0 || find.length() == 0)
			return src;
		return src.substring(0, idx) + repl + src.substring(idx + find.length());
	}

	public static String replaceAll(String src, String find, String repl) {
		// String.replace with an empty target would put repl between every character, so an empty
		// find returns src unchanged.
		if (find.length() == 0)
			return src;
		return src.replace(find, repl);
	}
}
