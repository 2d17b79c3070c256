/*
 * Loads a binary two-level lookup table from a classpath resource and translates two-byte codes
 * through it. openMap fills an array of CodeBuffer groups, each keyed by a lead byte and holding
 * CodePatten records. convertCode then finds the group matching a pair's first byte and the record
 * matching its second byte. Once a table is loaded, later openMap calls return 0 without reading.
 */
package com.ralnerel.common.charmap;

import com.ralnerel.common.utilities.ByteTool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CodeMap
{
    private CodeBuffer[] codemap = null;
    private int length = 0;

    /**
     * The format is a two-byte big-endian group count, then three bytes per group (lead byte plus
     * a two-byte record count), then each group's 4-byte records in group order. Returns -1 for a
     * short header and -2, -3 or -4 for caught exceptions.
     */
    public int openMap(String filename)
    {
        int i = 0;
        try
        {
            byte[] b = new byte[2];            
            
            if (length > 0)
            {
                return 0;
            }    
            URL url = getClass().getResource(filename);
            InputStream fis = url.openStream();

            int rt = fis.readNBytes(b, 0, 2);
            
            if (rt < 2)
            {
                return -1;
            }

            // For example, header bytes 0x01 0x02 give 1*256+2 = 258 groups.
            length = ByteTool.convertUnsignedByteToInt(b[0]) * 256 + ByteTool.convertUnsignedByteToInt(b[1]);
            codemap = new CodeBuffer[length];
            b = null;
            b = new byte[3 * length];
            // read in full: a single read may return fewer bytes than asked
            rt = fis.readNBytes(b, 0, b.length);
            /**
             * 讀表頭
             */
            for (i = 0; i < length; i++)
            {
                codemap[i] = new CodeBuffer();
                codemap[i].head = b[i * 3];
                codemap[i].length = ByteTool.convertUnsignedByteToInt(b[i * 3 + 1]) * 256 + ByteTool.convertUnsignedByteToInt(b[i * 3 + 2]);
                // A group with zero records gets no array; convertCode's inner loop runs zero
                // times for it, so the null is never indexed.
                if (codemap[i].length > 0)
                {
                    codemap[i].map = new CodePatten[codemap[i].length];
                }
                else
                {
                    codemap[i].map = null;
                }
            }
            // Record blocks follow all group headers, in header order.
            for (i = 0; i < length; i++)
            {
                b = null;
                b = new byte[4 * codemap[i].length];
                /**
                 * 讀取第i個offset
                 */
                for (int bb = 0; bb < (4 * codemap[i].length); bb++)
                {
                    byte[] b1 = new byte[1];
                    rt = fis.read(b1);
                    b[bb] = b1[0];
                }
                for (int j = 0; j < codemap[i].length; j++)
                {
                    codemap[i].map[j] = new CodePatten();
                    codemap[i].map[j].org = b[j * 4];
                    codemap[i].map[j].org = b[j * 4 + 1];
                    // The replacement pair comes from the third and fourth bytes of each record.
                    codemap[i].map[j].mapcode[0] = b[j * 4 + 2];
                    codemap[i].map[j].mapcode[1] = b[j * 4 + 3];
                }
            }
            fis.close();
            return 0;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return -2;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -3;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -4;
        }

    }

    /**
     * Returns 0 on the first match, -1 without touching mapcode when nothing is loaded, and -2
     * after writing two spaces. The search goes on to later groups that share the same lead byte.
     */
    public int convertCode(byte[] src, byte[] mapcode)
    {
        if (length == 0)
        {
            return -1;
        }

        for (int i = 0; i < length; i++)
        {
            if (codemap[i].head == src[0])
            {
                for (int j = 0; j < codemap[i].length; j++)
                {
                    if (codemap[i].map[j].org == src[1])
                    {
                        mapcode[0] = codemap[i].map[j].mapcode[0];
                        mapcode[1] = codemap[i].map[j].mapcode[1];
                        String v = new String(mapcode);
                        return 0;
                    }
                }
            }
        }
        mapcode[0] = ' ';
        mapcode[1] = ' ';
        return -2;
    }

}
