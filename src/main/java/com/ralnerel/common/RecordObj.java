/*
 * Plain record of a sequence id, time, begin/end type, content and run time.
 */
package com.ralnerel.common;

public class RecordObj {
	public static final int BEGINREC = 1;
	public static final int ENDREC = 2;
	public String seqID = "";
	public String time = "";
	public int type = BEGINREC;
	public Object content = "";
	public long runTime = -999;	
}
