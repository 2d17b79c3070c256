/*
 * A ServiceMsg carrying a log mode (start, end or start only) and a run time.
 */
package com.ralnerel.common;

public class LoggerMsg extends ServiceMsg {
	//log mode
	public static final int STARTLOG = 0;
	public static final int ENDLOG = 1;
	public static final int ONLYSTART = 2;
	public static final int beginLog = STARTLOG;
	public static final int endLog = ENDLOG;
	public int logtype = STARTLOG;
	public long runtime = 0;
}
