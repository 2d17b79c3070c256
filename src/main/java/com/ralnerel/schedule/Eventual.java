/*
 * Contract for scheduled jobs: doEvent runs with one argument string and returns one of these
 * codes, which EventObj stores as the job's flag; NOEvent and EventWait share the value 0.
 */
package com.ralnerel.schedule;

public interface Eventual {
	public static final int NOEvent = 0;
	public static final int EventWait = 0;
	public static final int EventFinish = 1;
	public static final int EventRunning = 2;
	public static final int EventFail = 3;
	public static final int EventReDo = -1;
	public static final int EventNonWork = -2;

	public int getStatus();

	public String getMessage();

	public int doEvent(String argv);
}
