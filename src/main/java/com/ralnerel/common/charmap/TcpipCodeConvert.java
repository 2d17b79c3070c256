package com.ralnerel.common.charmap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.HashMap;

/**
 * NHC to Big5 conversion using a text table of hex pairs, shared statically by all instances.
 */
public class TcpipCodeConvert {

	public static HashMap codeMapN2B = null;
	public static HashMap codeMapB2N = null;
	
        public static String filename = "/com/ralnerel/common/charmap/n2b.txt";
	/**
	 *  Constructor.
	 */
	public TcpipCodeConvert () {
		openMap(filename, true);
	}

	/** 
	 * byte[] convert to hexadecimal string
	 * @param bytes
	 * @return hexadecimal string
	 */
	public static String toHexString(byte[] bytes){
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i ++){
			// Shifting keeps the sign, but toHex masks to the low four bits, so 0xAB still yields
			// "AB".
			sb.append(toHex(bytes[i] >> 4));
			sb.append(toHex(bytes[i]));
		}
		return sb.toString();
	}
	
	/** 
	 * byte(4bits) convert to hexadecimal char
	 * @param nibble value whose low 4 bits are used
	 * @return hexadecimal char
	 */
	private static char toHex(int nibble){
		char[] hexDigit = {
				'0','1','2','3','4','5','6','7',
				'8','9','A','B','C','D','E','F'
		};
		return hexDigit[nibble & 0xF];
	}
	
    public static String byteToHexString( byte [] bytes ){
        StringBuffer retString = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
          // Adding 0x100 forces three hex digits; dropping the first leaves a zero-padded pair,
          // e.g. 0x0A gives "10a" and then "0a".
          retString.append(
            Integer.toHexString(0x0100 + (bytes[i] & 0x00FF)).substring(1));
        }
        return retString.toString();
    }	
	
	/**
	 * Hexadecimal string convert to byte[]
	 * @param hex String
	 * @return byte[]
	 */
	public static  byte[] hexStringToByte(String hex){
		// An odd-length string loses its last character.
		byte[] bts = new byte[hex.length() / 2];

		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2),
					16);
		}
		return bts;
	}
	
	/**
	 * Function simular to java.util.StringTokenizer
	 * However, this method will return consecutive delimiter as empty String
	 * @param src Source String
	 * @param filter Delimiter String
	 * @return String Array
	 */
	public static String[] split(String src, String filter) {
		String[] result = null;
		int p_start = 0, p_end = 0;
	
		// compute the length of Array
		int fc_count = 0;
		boolean isContinue = true;
		while (isContinue) {
			p_end = src.substring(p_start).indexOf(filter);
			if (p_end >= 0) {
				fc_count++;
				p_start += p_end + filter.length();
				continue;
			} else {
				isContinue = false;
			}
		}
	
		result = new String[fc_count + 1];
		fc_count = 0;
		p_end = 0;
		p_start = 0;
		for (int i = 0; i < result.length; i++) {
			p_end = src.substring(p_start).indexOf(filter);
			if (p_end > 0) {
				result[i] = src.substring(p_start, p_start + p_end);
				p_start += p_end + filter.length();
			} else if (p_end == 0) {
				result[i] = "";
				p_start += filter.length();
			} else { //p_end< 0
				result[i] = src.substring(p_start);
			}
		}
	
		return result;
	}
	
	/**
	 * 將 NHC 中文字碼轉成 Big5
	 * @param org byte array in NHC format
	 * @return Big5 String
	 */
	  public String nhc2Big5(byte[] org) {
		
		byte[] nhcByte = org;
		byte[] big5Byte = nhcByte.clone();
		byte[] nhcWord = new byte[2];
		byte[] big5Word = new byte[2];

		int p = 0, pos = 0;
		byte b;
		boolean so = false;
		while (p < nhcByte.length)   {
			b = nhcByte[p];
			if (!so) {
			if ( b == 0x0e ) {  // SO
				so = true;
				big5Byte[p] = (byte)0x20;  // replace as ' '
				p++;
			}
			else {    // SBC
				byte[] temp = new byte[1];
	    		String tt = "";
				temp[0] = org[p];
					try {
						tt = new String(temp,"Cp1047");
					} catch (java.io.UnsupportedEncodingException e) {
						e.printStackTrace();
					}				
				// Uses the platform default charset, so the result depends on that setting.
				big5Byte[p] = tt.getBytes()[0];
				p++;
			}
			}
			else {   // Dual Byte
				if ( b == 0x0f ) {
					so = false;
					big5Byte[p] = (byte)0x20;  // replace as ' '
					p++;
				}					
				else {
						pos = p;
						nhcWord[0] = org[p];
						p++;
						// An odd byte after SO stops the loop, and that byte is copied
						// unconverted.
						if (p >= org.length) {
							System.out.println(">>>>>>>>>>>  非完整中文字 0E,0F 不對稱 >>>>>>>>>>>>>");
							nhcWord[0] = 0x40;
							nhcWord[1] = 0x40;
							break;
						}
						nhcWord[1] = org[p];
						big5Word = nhc2Big5Byte( nhcWord );
						big5Byte[pos] = big5Word[0];
						pos++;
						big5Byte[pos] = big5Word[1];
						p++;
				}						
			}				
		}  // while()
		
        String temp = "";
            try {
				temp = new String(big5Byte, "Big5");
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return temp;
	}

	/**
	 * Convert 2byte NHC Character to Big5 byte[]
	 * @param nhc 2-byte NHC character
	 * @return big5 byte[] :2byte
	 */
	public byte[] nhc2Big5Byte (byte[] nhc) {
		// Table keys are upper-case hex, e.g. bytes 0x4C 0x81 look up "4C81".
		byte[] big5 = new byte[2];
		String nhcStr = byteToHexString(nhc);
		String big5Str = (String) codeMapN2B.get(nhcStr.toUpperCase());
		if (big5Str == null) {
			System.out.println(">>>>> Mapping Table not found : " + nhcStr);
		    System.out.println(">>>>> ussing ？ replace ");
			big5 = "？".getBytes();
		}
		else {
			big5 = hexStringToByte(big5Str); 
		} 
		return big5;
	}
	/**
	 * 讀取 NHC to Big5 對照表
	 * @param fname filename of mapping table
	 * @param relativePath not used
	 * @return 0:success; -1:fail
	 */
	public int openMap (String fname, boolean relativePath) {
		// Loads only once per class; later calls return 0 even for another file name.
		if (codeMapN2B != null) return 0;
		codeMapN2B = new HashMap();

		URL fileURL = getClass().getResource(fname);
		InputStream fileInputStream = null;
		try {
			if (fileURL == null) System.err.println(fname+" Not Found!");
			else
				fileInputStream = fileURL.openStream();
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			System.err.println("Can't open file inputstream:" + fname);
		}
		InputStreamReader isr = null;
		if (fileInputStream != null) {
			isr = new InputStreamReader(fileInputStream);
			LineNumberReader lnr = null;
			if (isr != null) {
				lnr = new LineNumberReader(isr);
				try {
					// The loop begins with an empty line, skipped by the blank check. Each line
					// needs a comma, or token[1] is missing.
					for (String line = ""; line != null; line = lnr.readLine()) {
						if (!line.trim().equals("")) {
							String token[] = split(line, ",");
							codeMapN2B.put(token[0], token[1]);
						}
					}
					return 0;
				} catch (java.io.IOException e) {
					e.printStackTrace();
					return -1;
				}
			} else
				return -1;
		} else
			return -1;
	}

	/**
	 * 讀取 NHC to Big5 對照表
	 * @param fname filename of mapping table with absolute path
	 * @return 0:success; -1:fail
	 */
	public int openMap (String fname) {
		// Adds to the existing table, so codeMapN2B must already exist, as the constructor
		// ensures.
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fname);
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
				return -1;
		}
		InputStreamReader isr = null;
		if (fin != null) {
			isr = new InputStreamReader(fin);
			LineNumberReader lnr = null;
			if (isr != null) {
				lnr = new LineNumberReader(isr);
				try {
					for (String line = ""; line != null; line = lnr.readLine()) {
						if (!line.trim().equals("")) {
							String token[] = split(line, ",");
							codeMapN2B.put(token[0], token[1]);
						}
					}
					return 0;
				} catch (java.io.IOException e) {
					e.printStackTrace();
					return -1;
				}
			} else
				return -1;
		} else
			return -1;
	}	
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		TcpipCodeConvert t = new TcpipCodeConvert();
		System.out.println("Start...");
		t.openMap("C:\\IBM\\wsappdev51\\workspace\\TCPIP\\com\\ralnerel\\hostip\\n2b.txt");
		System.out.println("Done!");
	}

}
