/*
 * Holds one CodeMap record: the byte matched against a pair's second byte, plus its replacement.
 */
package com.ralnerel.common.charmap;

public class CodePatten
{
    public byte org;
    public byte[] mapcode = new byte[2];
}
