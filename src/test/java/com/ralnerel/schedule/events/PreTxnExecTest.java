/*
 * Stores three PRETXN rows, runs PreTxnExec once and checks the status each row ends with: a due
 * row whose service exists is run and marked 1 with an end date, a due row naming no registered
 * service is marked 2, and a row dated in the future keeps 0.
 */
package com.ralnerel.schedule.events;

import static com.ralnerel.common.ActionInfoTest.action;
import static com.ralnerel.common.ActionInfoTest.service;
import static com.ralnerel.common.ActionInfoTest.sql;
import static com.ralnerel.common.ActionInfoTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class PreTxnExecTest {

	@Test
	public void runsEachDueStoredTransactionThroughItsServiceAndMarksIt() throws Exception {
		action("TSTPRESNOOP", "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.AdpSnoop\"/>"
				+ "<argv type=\"VAR\" vname=\"REVE-COPY\" value=\"REVE-ID-NO\"/></sif>", "");
		service("TSTPRESVC", "<service><action para=\"TSTPRESNOOP\" condition=\"0\"/></service>",
				"<SEND><ID>[[%%REVE-COPY%%]]</ID></SEND>");
		// The fixed serials would clash with rows left by an earlier run, so they are deleted
		// before the inserts.
		sql("DELETE FROM PRETXN WHERE TXNSERNO IN ('TST0001', 'TST0002', 'TST0003')");
		String xml = "<SEND><TxnID>X<RECORD><REVE-ID-NO>A1</REVE-ID-NO></RECORD></TxnID></SEND>";
		sql("INSERT INTO PRETXN (TXNSERNO, TID, XML, TXNDATE, DAYSDURATION) VALUES ('TST0001', 'TSTPRESVC', ?, '20000101', 2)", xml);
		sql("INSERT INTO PRETXN (TXNSERNO, TID, XML, TXNDATE) VALUES ('TST0002', 'TSTNOSUCHSVC', ?, '20000101')", xml);
		sql("INSERT INTO PRETXN (TXNSERNO, TID, XML, TXNDATE) VALUES ('TST0003', 'TSTPRESVC', ?, '29991231')", xml);

		assertEquals(1, new PreTxnExec().doEvent(""));

		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		// ENDDATE is today plus DAYSDURATION days: with 2 days the offset is 2 × 86,400,000 ms =
		// 172,800,000 ms, formatted as yyyyMMdd.
		String inTwoDays = f.format(new Date(System.currentTimeMillis() + 2 * 86400000L));
		assertEquals("1", value("SELECT STATUS FROM PRETXN WHERE TXNSERNO = 'TST0001'"));
		assertEquals(inTwoDays, value("SELECT ENDDATE FROM PRETXN WHERE TXNSERNO = 'TST0001'"));
		assertEquals("2", value("SELECT STATUS FROM PRETXN WHERE TXNSERNO = 'TST0002'"));
		assertEquals("0", value("SELECT STATUS FROM PRETXN WHERE TXNSERNO = 'TST0003'"));
	}
}
