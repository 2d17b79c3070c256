package com.ralnerel.common.charmap;

public class Test2
{
    public static void main(String[] args)
    {
        // Loads a table from a resource path read through CodeMap.
        CodeMap big5_to_edbc = new CodeMap();
        big5_to_edbc.openMap("/com/uts/common/charmap/EDBC_to_BIG5.tbl");
    }
}
