/*
 * Holds one CodeMap group: a lead byte, its record count and its records.
 */
package com.ralnerel.common.charmap;

public class CodeBuffer
{
    public byte head;
    public int length = 0;   
    public CodePatten[] map = null;    
}
