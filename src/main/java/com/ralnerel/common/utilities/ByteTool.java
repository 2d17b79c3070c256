package com.ralnerel.common.utilities;

public class ByteTool 
{
	
	/**
	 ************************************************************************ 
	 * <P><B>轉換byte的單位的方法</B></p>
	 * @param b	byte來源
	 * @return int 整數
	 */
	public static int convertUnsignedByteToInt(byte b) 
	{
	    // Maps -128..-1 to 128..255. For example, (byte)0xF0 gives 240, not -16.
	    return  b & 0xFF ;
	}


	/**
	 ************************************************************************ 
	 * <P><B>獨佔比較兩個byte陣列，並且回傳結果</B></p>
	 * @param src byte陣列第一項
	 * @param dest byte陣列第二項
	 * @return byte[] 結果陣列
	 */
	public  static byte[] xorByteArray(byte src[] , byte dest[])
	{
		// Null inputs or different lengths return null, not an exception.
		if(src == null || dest == null || src.length != dest.length)
			return null ;
		
		byte result[] = new byte[src.length] ;
		//--------------------------------------------------
		try {			
			for (int i = 0 ; i < src.length ; i++ ) 
			{
				byte k1=src[i] ;
				byte k2=dest[i];
				result[i]=(byte)(k1^k2);
			}
			return result ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null ;
		
	}

	
	/**
	 ************************************************************************ 
	 * <P><B>將byte陣列的前len個元素填入指定值</B></p>
	 * @param src 欲填入的byte陣列
	 * @param dest 填入的值
	 * @param len 長度
	 */
	public  static void memset(byte[] src, byte dest,int len)
	{
		// len must not exceed src.length, or the loop throws.
		if(len <=0)
			return;

		for(int i=0;i<len;i++)	
			src[i] = dest;
	}

	/**
	 ************************************************************************ 
	 * <P><B>byte陣列的轉換</B></p>
	 * @param src 來源byte陣列
	 * @param dest 目的byte陣列
	 * @param start 起始點
	 * @param len 長度
	 */
	public static void copyHexArray(byte [] src , byte[] dest,int start ,int len)
	{
		int i , j ;
		
		if(len <=0)
			return;
		if(start < 0)
			return;
		
		try{
			// Copies src[start..start+len) into dest[0..len). Positions beyond either array are
			// skipped silently. For example, start=2 and len=3 fills dest[0..2] from src[2..4].
			for(i=start, j=0; j<len; j++,i++)
			{
				if(j<dest.length && i<src.length)
					dest[j] = src[i] ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 ************************************************************************ 
	 * <P><B>byte陣列的取代</B></p>
	 * @param src 被取代的byte陣列
	 * @param dest 取代用的byte陣列
	 * @param start 起始點
	 * @param len 長度
	 */
	public static void replaceHexArray(byte [] src , byte[] dest,int start ,int len)
	{
		int i , j ;
		
		if(len <=0)
			return;
		if(start < 0)
			return;
		
		try{
			// The reverse of copyHexArray: dest[0..len) overwrites src[start..start+len), with
			// out-of-range positions skipped.
			for(i=start, j=0; j<len; j++,i++)
			{
				if(j<dest.length && i<src.length)
					src[i] = dest[j] ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 ************************************************************************ 
	 * <P><B>byte陣列的轉換</B></p>
	 * @param src 目的byte陣列
	 * @param dest 來源byte陣列
	 * @param start 起始點
	 * @param len 長度
	 */
	public static void fromHexArray(byte src[] , byte dest[] ,int start ,int len)
	{
		int i , j ;
		
		if(len <=0)
			return;
		if(start < 0)
			return;
		
		try{
			// Here src is the target. There is no bounds check, so an overrun throws, is caught,
			// and leaves the elements copied before it in place.
			for(i=start, j=0; j<len; j++,i++)
			{
				src[j] = dest[i] ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
