/*
 * Keeps a string's bytes in a chosen encoding so callers can cut substrings by byte position.
 * setNewString must run first, because it sets the byte array and length that getSubstring reads.
 */
package com.ralnerel.common.utilities;

public class StringAdopt 
{
  private String StrSRC = "" ;
  private String StrEncoding = "" ;
  private int Strlen = 0 ;
  private byte str_byte[] ;

  public StringAdopt()
  {
  }

  /**
   * A null or empty encoding falls back to StringTool.getSystemEnc(). An encoding error is only
   * printed, and the earlier bytes and length stay in place.
   */
  public void setNewString ( String StrSRC , String StrEncoding)
  {
    //inital and set substring data
    this.StrSRC = StrSRC.trim() ;
    if ( StrEncoding == null || StrEncoding.equals("") )
      this.StrEncoding = StringTool.getSystemEnc() ;
    else
      this.StrEncoding = StrEncoding ;

    try
    {
      str_byte = StrSRC.getBytes(this.StrEncoding) ;
      Strlen = str_byte.length ;
    }
    catch(Exception ex)
    {
      System.out.print("StringApopt class Error:"+ex.toString()) ;
    }
    return ;
  }

  public int getStrLength()
  {
    return Strlen ;
  }

  /**
   * Offsets count encoded bytes, not characters. A negative offset becomes 0, and an offset at or
   * past the end gives "". A span past the end is cut, so with 10 bytes, offset 7 and length 5
   * decode bytes 7 to 9. A decoding error gives "".
   */
  public String getSubstring(int offset , int sublen )
  {
    String rtnString = "" ;
    byte rtnbyte  = (byte) 0 ;

    if ( offset < 0 ) offset = 0 ;
    if ( offset >= Strlen ) return "" ;
    if ( offset + sublen >= Strlen ) sublen = Strlen - offset ;

    try
    {
      rtnString = new String( str_byte , offset , sublen , StrEncoding) ;
    }
    catch ( Exception ex)
    {
      System.out.print("StringApopt class Error:"+ex.toString()) ;
    }
    return rtnString.trim() ;
  }

  public static void main(String[] args)
  {
    // here is test only
    StringAdopt SA = new StringAdopt();
    SA.setNewString("0123456789","") ;
    try
    {
      System.out.print(SA.getSubstring(10,1)) ;
    }
    catch(Exception e)
    {
    }
  }
}
