/*
 * Percent-encodes strings in a chosen character encoding, UTF-8 by default. encode hands the work
 * to StringTool. encode2 keeps letters, digits and . - _ * unchanged, turns a space into +, and
 * writes the bytes of every other character as %XX. The two-argument forms store the encoding, so
 * later calls keep using it.
 */
package com.ralnerel.common.tom;

import com.ralnerel.common.utilities.StringTool;

import java.io.UnsupportedEncodingException;

 /**  
 * Example  
 * 網頁Client端參考EncodeURI這個function  
 *  
 * use in jsp:  
 * CUrlEncoder ue = new CUrlEncoder();  
 * out.println("<textarea/>"+ue.encode2("有些Browser會影響測試結果不要有些字",enc));  
 * <script language="JavaScript">  
 * document.write("<textarea>"+ encodeURI("有些Browser會影響測試結果不要有些字")+"</textarea>");  
 * </script>  
 */  

public class CUrlEncoder{   

    private String enc;
    private static String pat = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-_* ";   
   
    public CUrlEncoder(){   
        enc="UTF-8";   
    }   
    /**  
     *@param enc encoding  
     */  
    public CUrlEncoder(String enc){   
        this.enc=enc;   
    }   
    public String encode(String src){   
        StringTool.getBytes(src);   
        return StringTool.getHexString(src, enc);   
    }   
       
    public String encode2(String src){   
        StringBuffer result = new StringBuffer();   
        for(int i=0;i<src.length();i++){   
            char ch=src.charAt(i);   
            if(pat.indexOf(ch,0)>=0){   
                // '+' minus ' ' is 11, so 32 plus 11 gives 43, the plus sign.
                if (ch==' ') ch+='+'-' ';   //空白轉為+
                result.append(ch);   
            }else{   
                try{   
                    // Each char is encoded on its own; if the encoding is not supported, the stack
                    // trace is printed and that character is dropped from the output.
                    byte[] btmp = src.substring(i,i+1).getBytes(enc);   
                    // OR-ing with 0x100 forces three hex digits and substring(1) drops the leading
                    // 1, so byte 0x0A gives 10a, then 0a, then 0A.
                    for(int j=0;j<btmp.length;j++)   
                        result.append("%"+Integer.toHexString(btmp[j] & 0xFF | 0x100).substring(1).toUpperCase());   
                } catch (UnsupportedEncodingException e) {   
                    e.printStackTrace();   
                }   
            }   
        }   
        return result.toString();   
    }   
       
    public String encode(String src,String enc) {   
        this.enc=enc;   
        return encode(src);   
    }   
       
    public String encode2(String src,String enc){   
        this.enc=enc;   
        return encode2(src);   
    }   
       
    public static void main(String[] args){   
        CUrlEncoder cc = new CUrlEncoder();   
        System.out.println(cc.encode("_1+ &測試","Big5"));
    }   
}
