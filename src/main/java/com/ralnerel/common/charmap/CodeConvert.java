/*
 * Converts byte strings between the EDBC and BIG5 tables, and single bytes between the ascii and
 * edbc tables, all held in static fields that every instance shares. Two-byte conversion walks the
 * input pair by pair and asks a CodeMap for each replacement, while single-byte conversion
 * searches two parallel arrays. The option-based convertString overloads build on both. One splits
 * an EDBC stream at marker bytes 14 and 15 into runs and decodes them as BIG5 text, and the other
 * frames converted bytes with those markers.
 */
package com.ralnerel.common.charmap;

import com.ralnerel.common.utilities.ByteTool;
import com.ralnerel.common.utilities.StringTool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class CodeConvert
{
    /**
     * Each CodeMap is assigned before openMap runs, so these fields are non-null even when loading
     * fails.
     */
    private static CodeMap big5_to_edbc = null;
    private static CodeMap edbc_to_big5 = null;
    /**
     * These arrays run in parallel: ascii[k] and edbc[k] come from the same table pair, so a match
     * at index k in one is translated by index k of the other.
     */
    private static byte[] ascii = null;
    private static byte[] edbc = null;

    /**
     * Runs once at class load, so the constructor's checks normally find everything set; only
     * ascii stays null after a failed load, letting a constructor retry it.
     */
    static
    {
        if (edbc_to_big5 == null)
        {
            edbc_to_big5 = new CodeMap();
            edbc_to_big5.openMap("/com/ralnerel/common/charmap/EDBC_to_BIG5.tbl");
        }

        if (big5_to_edbc == null)
        {
            big5_to_edbc = new CodeMap();
            big5_to_edbc.openMap("/com/ralnerel/common/charmap/BIG5_to_EDBC.tbl");
        }

        if (ascii == null)
        {
            openAscMapEdbc();
        }

    }
    

    public CodeConvert()
    {
        if (edbc_to_big5 == null)
        {
            edbc_to_big5 = new CodeMap();
            edbc_to_big5.openMap("/com/ralnerel/common/charmap/EDBC_to_BIG5.tbl");
        }

        if (big5_to_edbc == null)
        {
            big5_to_edbc = new CodeMap();
            big5_to_edbc.openMap("/com/ralnerel/common/charmap/BIG5_to_EDBC.tbl");
        }

        if (ascii == null)
        {
            openAscMapEdbc();
        }
        
    }
    
    /**
     * The staging buffers hold 256 pairs, so the table may have at most 256 entries after the
     * skipped first pair. A missing resource makes getResource return null, and the resulting
     * exception reaches the last handler, leaving both arrays null.
     */
    private static void openAscMapEdbc()
    {
        int i = 0;
        try
        {
            byte[] bufasc = new byte[256];
            byte[] bufedbc = new byte[256];
            byte[] b = new byte[2];
            URL url = CodeConvert.class.getResource("/com/ralnerel/common/charmap/asc_edbc.tbl");
            InputStream fis = url.openStream();
            // the first pair of the table is skipped
            int rt = fis.readNBytes(b, 0, 2);
            // readNBytes returns 0 at end of stream, which ends the loop; i counts the stored
            // pairs.
            while ((rt = fis.readNBytes(b, 0, 2)) > 0)
            {
                bufasc[i] = b[0];
                bufedbc[i++] = b[1];
            }

            fis.close();
            ascii = new byte[i];
            edbc = new byte[i];
            ByteTool.copyHexArray(bufasc, ascii, 0, i);
            ByteTool.copyHexArray(bufedbc, edbc, 0, i);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for an odd source length, -2 when the arrays differ in length, otherwise
     * src.length. convertCode's result is ignored: an unmatched pair comes out as two spaces, and
     * a never-loaded map leaves the zeros written just before the call.
     */
    private int convertString(byte[] src, byte[] dest, CodeMap codeMap)
    {
        if (src.length % 2 != 0)
        {
            return -1;
        }

        if ((src.length != dest.length))
        {
            return -2;
        }

        byte[] srctmp = new byte[2];
        byte[] desttmp = new byte[2];

        int i = 0;
        for (i = 0; i < src.length; i = i + 2)
        {
            srctmp[0] = src[i];
            srctmp[1] = src[i + 1];
            // This reset keeps the previous pair's output from carrying over when convertCode
            // leaves the buffer untouched.
            desttmp[0] = 0;
            desttmp[1] = 0;
            codeMap.convertCode(srctmp, desttmp);
            String us2 = new String(srctmp);
            String us3 = new String(desttmp);
            String us = String.format("%s", Integer.toBinaryString(src[i] & 0xff)).replace(' ', '0');
            dest[i] = desttmp[0];
            dest[i + 1] = desttmp[1];
            
            
        }
        return i;
    }

    /**
     * For option 0, bytes outside markers 14 and 15 go through convertEdbcToAsc and bytes between
     * them through convertEdbcToBig5, and each marker adds a space. For src = {x, 14, p, q, 15}, x
     * is flushed at 14 and a space follows, then pair p, q is flushed at 15, followed by another
     * space. Other options return an empty string.
     */
    public String convertString(byte[] src, byte[] dest, int option)
    {
        // Each run between markers must fit in these 2048 bytes.
        byte[] temp=new byte[2048];
        
        String ret="";
        switch (option)
        {
        case 0:            
            
            int j=0;
            boolean isbig=false;
            for (int i = 0; i < src.length; i++)
            {
                switch (ByteTool.convertUnsignedByteToInt(src[i]))
                {
                case 14:
                    isbig=true;                                    
                    if (j>0)
                    {
                        byte[] t = new byte[j];
                        byte[] d = new byte[j];                                        
                        ByteTool.copyHexArray(temp, t, 0, j);  
                        if (convertEdbcToAsc(t,d)>0)
                        {
                        try
                        {
                            ret = ret + new String(d, "BIG5");
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            ret = ret + new String(d);
                        }
                        }
                        j=0;
                    }                                
                    ret=ret+" ";                
                    break;

                // An odd-length run makes convertEdbcToBig5 return -1, so the run is dropped, but
                // the space is still added.
                case 15:
                    if (j>0)
                    {
                        byte[] t = new byte[j];
                        byte[] d = new byte[j];                                        
                        ByteTool.copyHexArray(temp, t, 0, j);                            
                        if (convertEdbcToBig5(t,d)>0)
                        {
                        try
                        {
                            ret = ret + new String(d, "BIG5");
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            ret = ret + new String(d);
                        }
                        }
                        j=0;
                    }                            
                    ret=ret+" ";
                    isbig=false;
                    break;
                    
                default:
                    temp[j++]=src[i];
                    break;
                }
            }
            // Trailing bytes use the last mode set; only the double-byte case adds a space.
            if (j>0)
            {
                byte[] t = new byte[j];
                byte[] d = new byte[j];                            
                ByteTool.copyHexArray(temp, t, 0, j);                     
                if (isbig)
                {
                    if (convertEdbcToBig5(t,d)>0)
                    {
                    try
                    {
                        ret = ret + new String(d, "BIG5");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        ret = ret + new String(d);
                    }
                    }
                    ret=ret+" ";
                }
                else
                {
                    if (convertEdbcToAsc(t,d)>0)
                    {
                        try
                        {
                            ret = ret + new String(d, "BIG5");
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            ret = ret + new String(d);
                        }
                    }
                }
            }  
            dest=StringTool.getBytes(ret);
            break;
        case 1:                        
            break;
        }
        return ret;
    }

    /**
     * Returns dest.length on success and 0 otherwise, so option 0 needs src and dest of the same
     * even length.
     */
    public int convertString(byte[] src, byte[] dest, int sLen, int dLen, int option)
    {
        switch (option)
        {
        case 0:
            if (convertEdbcToBig5(src, dest) >= 0)
            {
                return dest.length;
            }
            else
            {
                return 0;
            }
        // dest must be two bytes longer than src; a 4-byte src fills six bytes: 14, four converted
        // bytes, 15.
        case 1:
            byte[] btmp = new byte[src.length];
            if (convertBig5ToEdbc(src, btmp) >= 0)
            {
                dest[0] = 14;
                for (int i = 0; i < btmp.length; i++)
                {
                    dest[i + 1] = btmp[i];
                }
                dest[btmp.length + 1] = 15;
                return dest.length;
            }
            else
            {
                return 0;
            }
        case 2:
        {
             return 0;   
        }
        case 3:
        {
            
            return 0;   
        }
        default:
            return 0;
        }
    }

    /**
     * The first matching index wins, and unknown bytes become 0xf2. Bytes beyond dest's length are
     * not stored, and dest.length is returned whatever matched.
     */
    public int convertAscToEdbc(byte[] src, byte[] dest)
    {
        int j = 0;
        int i = 0;
        byte code = 0;
        for (i = 0; i < src.length; i++)
        {
            for (j = 0; j < ascii.length; j++)
            {
                if (ascii[j] == src[i])
                {
                    break;
                }
            }
            if (j < ascii.length)
            {
                code = edbc[j];
            }
            else
            {
                code = (byte) 0xf2;
            }
            if (i < dest.length)
            {
                dest[i] = code;
            }
        }
        return dest.length;
    }

    /**
     * This is the reverse search; unknown bytes become a space.
     */
    public int convertEdbcToAsc(byte[] src, byte[] dest)
    {
        int j = 0;
        int i = 0;
        byte code = 0;
        for (i = 0; i < src.length; i++)
        {
            for (j = 0; j < edbc.length; j++)
            {
                if (edbc[j] == src[i])
                {
                    break;
                }
            }
            if (j < edbc.length)
            {
                code = ascii[j];
            }
            else
            {
                code = ' ';
            }
            if (i < dest.length)
            {
                dest[i] = code;
            }
        }
        return dest.length;
    }

    public int convertBig5ToEdbc(byte[] src, byte[] dest)
    {
        return convertString(src, dest, big5_to_edbc);
    }

    public int convertEdbcToBig5(byte[] src, byte[] dest)
    {
        return convertString(src, dest, edbc_to_big5);
    }

    /**
     * The buffer is two bytes longer than the input to leave room for the 14 and 15 markers.
     */
    public static void main(String[] arg)
    {

        CodeConvert cv = new CodeConvert();
        String v = "範例商號";
        byte[] vb = StringTool.getBytes(v);
        byte[] c = new byte[vb.length + 2];

        cv.convertString(vb, c, vb.length, vb.length + 2, 1);

        String ct = StringTool.Byte2HexStr(c);

    }

}
