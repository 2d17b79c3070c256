package com.ralnerel.common.utilities;

/**
 * Applies a named security function to transaction data; only NONE and SHUFFLED change the data.
 */
public class NcrSecurity {
  public static final int SECNONE = 0;
  public static final int SECSHUFFLED = 1;
  public static final int SECPINBLOCK = 2;
  public static final int SECSYSDES = 3;
  public static final int SECDESYSDES = 4;

  static String SHUFLEKEY="1234567812345678";

  /**
   * The function to unpack the hex string
   * @param src String The data to call the unpack
   * @return String
   */
  public static String ncrUnPack (String src) {
    String upack = "";
    src=src.toUpperCase();
    byte[] bsrc=src.getBytes();
    // Digits become "3"+digit and A-Z become "2"+letter, and other characters are dropped: "1a"
    // gives "312A". bsrc is read by character position, which lines up only for single-byte
    // characters.
    for (int i = 0; i < src.length(); i++) {
      if (bsrc[i] >= 0x30 && bsrc[i] <= 0x39) {
        upack += "3" + src.substring(i,i+1);
      }
      else if (bsrc[i] >= 0x41 && bsrc[i] <= 0x5A) {
        upack += "2" + src.substring(i,i+1);
      }
    }
    return upack;
  }

  /**
   * To shuffle 16-byte hex pkt with 16B key
   * @param src String The data to shuffle
   * @return String
   */
  public static String hexSufle(String src, int len)
  {
    // Pads on the left with "0" to 16 digits, or keeps the first 16: "123" becomes
    // "0000000000000123".
    if (src.length() < 16) {
      for(int i=src.length(); i<16; i++)
        src = "0" + src;
    }
    else
      src = src.substring(0,16);

    String result = StringTool.hexStrXor(src, SHUFLEKEY);
    result = ncrUnPack(result);
    // Unpacking doubles every digit, so min(len,16)*2 keeps the last len digits.
    result = result.substring(result.length()-Math.min(len, 16)*2);
    return result;
  }

  public static int getfunccode(String code)
  {
    if (code == null || code.equals(""))
      return SECNONE;
    code=code.trim().toUpperCase();
    if (code.equals("NONE"))
      return SECNONE;
    else if (code.equals("SHUFFLED"))
      return SECSHUFFLED;
    else if (code.equals("PINBLOCK"))
      return SECPINBLOCK;
    else if (code.equals("SYSDES"))
      return SECSYSDES;
    else if (code.equals("DESYSDES"))
      return SECDESYSDES;
    else
      return SECNONE;
  }
  /**
   * To change the data by the given security function
   * @param src String The data to change
   * @param sSecur String The function
   * @return String
   */
  public static String txnSecurity(String src, String sSecur)
  {
    byte[] btmp = null;
    int i = 0;
    if (src == null || src.equals(""))
      return "";
    // PINBLOCK, SYSDES and DESYSDES leave the switch and return src unchanged, and unknown names
    // act as NONE.
    switch (getfunccode(sSecur))
    {
      //NONE
      case SECNONE :
        return StringTool.getHexString(src);
      //SHUFFLE
      case SECSHUFFLED :
        // Input longer than 16 characters is cut to its first 16.
        return hexSufle(src, src.length());
    }
    return src;
  }

  /**
   * XOR with FS getway key of a string
   * @param src String
   * @param op 1-change;other recovery
   * @return String
   */
  public static String SysDesFun(String src, int op)
  {
    String key="01234567890123456789012345678901234567890123456789012345678901234";
    byte[] bdest=null;
    byte[] bkey=null;
    int ilen=0;
    int i=0;
    if (op == 1)
      bdest=src.getBytes();
    else
      bdest=StringTool.hexStrToByte(src);
    ilen=bdest.length;
    // Data longer than the key throws an index exception. Because XOR undoes itself, op 1 followed
    // by any other op restores the text.
    key=key.substring(0,ilen);
    bkey=key.getBytes();
    bdest=ByteTool.xorByteArray(bdest,bkey);
    if (op == 1)
      return StringTool.Byte2HexStr(bdest);
    else
      return new String(bdest);
  }
}
