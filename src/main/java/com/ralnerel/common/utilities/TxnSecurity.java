package com.ralnerel.common.utilities;

/**
 * Transforms a field value according to a named security mode. eTxnSecurity turns the mode name
 * into a code through command and dispatches on it to a hex conversion, a shuffle or sysDesFun.
 */
public class TxnSecurity
{
  /**
   * Matching ignores letter case, and an unknown name gives 0. A null name throws.
   */
  private static int command( String cmd )
  {
    cmd = cmd.toUpperCase() ;
    if ( cmd.equals("NONE")     ) return 1 ;
    if ( cmd.equals("SHUFFLED") ) return 2 ;
    if ( cmd.equals("PINBLOCK") ) return 3 ;
    if ( cmd.equals("SYSDES") )   return 4 ;
    if ( cmd.equals("DESYSDES") ) return 5 ;
    return 0 ;
  }

  public static String eTxnSecurity( String src , String sSecur  )
  {
    String result = "" ;
    if ( src == null || src.equals("") ) return "" ;
    // PINBLOCK (3) and unknown modes (0) match no case, so they return "".
    switch( command(sSecur) )
    {
      case 1 : // None
        result = StringTool.getHexString(src) ;
        break;
      case 2 : // Shuffled
        result = NcrSecurity.hexSufle(src,src.length()) ;
        break ;
      case 4 : // System Encode
        result = sysDesFun( src, 1 ) ;
        break;
      case 5 : // System Decode
        result = sysDesFun( src, 2 ) ;
        break;
    } 		// for switch( command(sSecur) )
      return result ;
    }  	// for eTxnSecurity

  /**
   * Op 1 starts from the string's default-charset bytes and returns hex. Any other op parses src
   * as hex and packs the result with hexPackStr. Between these steps, each byte is XORed with the
   * key byte at the same position.
   */
  public static String sysDesFun( String src, int OP )
  {
      String dest = "" ;
      String key = "" ;
      byte[] bdest = null , bkey = null ;
      int ilen = 0 ;
      int i = 0 ;
      if ( OP == 1 ) bdest = src.getBytes() ;
      else 			bdest = StringTool.hexStrToByte(src) ;
      ilen = bdest.length ;
      key = key.substring(0,ilen) ;
      bkey = key.getBytes() ;
      for ( i = 0 ; i < ilen ; i ++ ) bdest[i] ^= bkey[i] ;
      if ( OP == 1 ) dest = StringTool.Byte2HexStr(bdest) ;
      else 			dest = StringTool.hexPackStr(StringTool.Byte2HexStr(bdest)) ;
      return dest ;
  }
}
