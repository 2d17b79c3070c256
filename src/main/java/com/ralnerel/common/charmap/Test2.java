/*
 * Loads the EDBC_to_BIG5 table through CodeMap.openMap, discarding its return code.
 */
package com.ralnerel.common.charmap;

public class Test2
{
    public static void main(String[] args)
    {
        CodeMap edbc_to_big5 = new CodeMap();
        edbc_to_big5.openMap("/com/ralnerel/common/charmap/EDBC_to_BIG5.tbl");
    }
}
