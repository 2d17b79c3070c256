/*
 * Runs services through SvcInfo.doService using SVCINFO and ACTINFO rows written by
 * ActionInfoTest's helpers. Each test checks the string built from the service's SOF schema. The
 * cases are chained actions, exception handling, an unknown service, masking in the trace log, and
 * concurrent runs of two services.
 */
package com.ralnerel.common;

import static com.ralnerel.common.ActionInfoTest.READ_GVAR;
import static com.ralnerel.common.ActionInfoTest.WRITE_GVAR;
import static com.ralnerel.common.ActionInfoTest.action;
import static com.ralnerel.common.ActionInfoTest.service;
import static com.ralnerel.common.ActionInfoTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SvcInfoTest {

	private static String run(String svc, CVarList cvl) {
		// REVE-CODE names the service to run, and the returned string is the filled SOF schema.
		cvl.replace("REVE-CODE", svc);
		return new SvcInfo().doService(cvl, "conn_aptxn");
	}

	@Test
	public void serviceRunsItsActionsInTurnAndBuildsItsSof() throws Exception {
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME = 'TSTVAR'");
		sql("INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('TSTVAR', 'old')");
		action("TSTDBWRITE", "DB", WRITE_GVAR, "");
		action("TSTDBREAD", "DB", READ_GVAR, "");
		// Each action's CDATA parameter block sets REVE-VALUE to "chained" for the write and
		// copies the read's SEND-VALUE into OUT-VALUE. The output therefore shows that value with
		// MSG-ID 0000.
		service("TSTCHAIN", "<service>"
				+ "<action para=\"TSTDBWRITE\" condition=\"0\"><![CDATA[<p><argv type=\"CONST\" vname=\"REVE-VALUE\" value=\"chained\"/></p>]]></action>"
				+ "<action para=\"TSTDBREAD\" condition=\"0\"><![CDATA[<p><result vname=\"OUT-VALUE\" value=\"SEND-VALUE\"/></p>]]></action>"
				+ "</service>", "<SEND><V>[[%%OUT-VALUE%%]]</V><C>[[%%MSG-ID%%]]</C></SEND>");
		assertEquals("<SEND><V>chained</V><C>0000</C></SEND>", run("TSTCHAIN", new CVarList()));
	}

	@Test
	public void failingActionRunsItsExceptionActionsAndEndsByItsCondition() throws Exception {
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME = 'TSTVAR'");
		action("TSTDBREAD", "DB", READ_GVAR, "");
		action("TSTFLAG", "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.AdpSnoop\"/>"
				+ "<argv type=\"CONST\" vname=\"REVE-FLAG\" value=\"handled\"/></sif>", "");
		action("TSTNEXT", "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.AdpSnoop\"/>"
				+ "<argv type=\"CONST\" vname=\"REVE-NEXT\" value=\"ran\"/></sif>", "");
		// TSTDBREAD fails with PD501 because the row was deleted. PD501 is in its error list, so
		// its onfail action TSTFLAG runs. Condition 2 then stops the service before TSTNEXT,
		// leaving N empty.
		service("TSTFAIL", "<service>"
				+ "<action para=\"TSTDBREAD\" condition=\"2\" exception=\"onfail\" error=\"E999,PD501\"><onfail para=\"TSTFLAG\"/></action>"
				+ "<action para=\"TSTNEXT\" condition=\"0\"/></service>", "<SEND><F>[[%%REVE-FLAG%%]]</F><N>[[%%REVE-NEXT%%]]</N></SEND>");
		assertEquals("<SEND><F>handled</F><N></N></SEND>", run("TSTFAIL", new CVarList()));
	}

	@Test
	public void unknownServiceAnswers3100WithItsMessageText() throws Exception {
		// The SYSMSG row for 3100 is rewritten so the expected text is known.
		sql("DELETE FROM SYSMSG WHERE SYSMSGCODE = '3100'");
		sql("INSERT INTO SYSMSG (SYSMSGCODE, SYSMSGDESC) VALUES ('3100', 'service not found')");
		String sof = run("TSTNOSUCHSERVICE", new CVarList());
		assertTrue(sof.contains("<MSG-ID>3100</MSG-ID>"), sof);
		assertTrue(sof.contains("<MSG-DESC>service not found</MSG-DESC>"), sof);
	}

	@Test
	public void theTraceLogHidesThePasswordAtStartAsAtEnd() throws Exception {
		// A password unique to this run keeps text left by earlier runs from matching.
		String pwd = "pw" + System.nanoTime();
		CVarList cvl = new CVarList();
		cvl.add("SEND-PWD", pwd);
		run("TSTNOSUCHSERVICE", cvl);
		String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		// The day's trace file is read as Big5 and must name SEND-PWD without holding its value.
		String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("logs/trace_" + day + ".log")), "Big5");
		assertTrue(log.contains("SEND-PWD"), "the session is traced");
		assertTrue(!log.contains(pwd), "the password is not");
	}

	@Test
	public void servicesRunAtOnceKeepTheirOwnArguments() throws Exception {
		for (String v : new String[] { "A", "B" }) {
			action("TSTARG" + v, "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.AdpSnoop\"/></sif>", "");
			service("TSTARG" + v, "<service><action para=\"TSTARG" + v + "\" condition=\"0\"><![CDATA[<p>"
					+ "<argv type=\"CONST\" vname=\"REVE-" + v + "\" value=\"" + v + "\"/></p>]]></action></service>",
					"<SEND><A>[[%%REVE-A%%]]</A><B>[[%%REVE-B%%]]</B></SEND>");
		}
		// Wrong outputs are collected across threads and checked once all threads have joined,
		// since an assertion failing inside another thread would not fail the test.
		java.util.concurrent.ConcurrentLinkedQueue<String> wrong = new java.util.concurrent.ConcurrentLinkedQueue<String>();
		Thread[] ts = new Thread[4];
		for (int t = 0; t < ts.length; t++) {
			// Even threads run TSTARGA and odd ones TSTARGB, 100 times each. An output holding the
			// other service's argument shows values crossing between runs.
			String v = t % 2 == 0 ? "A" : "B";
			String want = v.equals("A") ? "<SEND><A>A</A><B></B></SEND>" : "<SEND><A></A><B>B</B></SEND>";
			ts[t] = new Thread(() -> {
				for (int i = 0; i < 100; i++) {
					String sof = run("TSTARG" + v, new CVarList());
					if (!sof.equals(want))
						wrong.add(sof);
				}
			});
			ts[t].start();
		}
		for (Thread t : ts)
			t.join();
		assertTrue(wrong.isEmpty(), wrong.size() + " wrong, e.g. " + wrong.peek());
	}
}
