/*
 * Runs an ActionDB, an ActionTom and an ActionJob together through ActionJoin against seeded
 * database rows and a stub host process, then checks each job's result code and session values. A
 * second test runs the first two kinds alone on a NULL column and on a missing session. A third
 * loads Dbinfo.xml afresh many times and reads it from four threads at once.
 */
package com.ralnerel.common.parallel;

import static com.ralnerel.common.ActionInfoTest.action;
import static com.ralnerel.common.ActionInfoTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;

public class ActionJoinTest {

	@Test
	public void runsADbJobATomJobAndAnActionJobAtOnceAndCollectsTheirResults() throws Exception {
		// Seeds the GVAR row that the qrygvar job must read back as VALUE, chosen by the
		// REVE-VNAME put in its session.
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME = 'TSTJOIN'");
		sql("INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('TSTJOIN', '42')");
		// Registers TSTJOINSNOOP with an AdpSnoop class and a constant argument REVE-DONE = Y,
		// which must appear in the ActionJob's session.
		action("TSTJOINSNOOP", "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.AdpSnoop\"/>"
				+ "<argv type=\"CONST\" vname=\"REVE-DONE\" value=\"Y\"/></sif>", "");
		ActionDB db = new ActionDB();
		db.connect = "conn_aptxn";
		db.tid = "qrygvar";
		db.session = new CVarList();
		db.session.add("REVE-VNAME", "TSTJOIN");
		ActionTom tom = new ActionTom();
		tom.tid = "EUM1030";
		tom.argv = new CVarList();
		tom.argv.add("REVE-ACCT-NO", "\u6e2c\u8a66\u5e33\u865f");
		tom.session = new CVarList();
		ActionJob job = new ActionJob();
		job.connect = "conn_aptxn";
		job.tid = "TSTJOINSNOOP";
		job.session = new CVarList();
		ActionJoin join = new ActionJoin();
		join.addAction(db);
		join.addAction(tom);
		join.addAction(job);
		// The stub host listens on port 18090 only while the join executes and is closed when the
		// block ends.
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			join.execute(false);
		}
		// All three jobs are checked: the query's VALUE, the reply code 0000 with the account
		// echoed under SEND-ACCT-NO, and the snoop's REVE-DONE.
		assertEquals(3, join.getJobNum());
		assertEquals(0, join.getActionJob(0).result);
		assertEquals("42", db.session.get("VALUE"));
		assertEquals("0000", tom.msg);
		assertEquals(0, tom.result);
		assertEquals("\u6e2c\u8a66\u5e33\u865f", tom.session.get("SEND-ACCT-NO"));
		assertEquals(0, job.result);
		assertEquals("Y", job.session.get("REVE-DONE"));
	}

	@Test
	public void aDbJobGivesANullColumnAsEmptyAndATomJobThatThrowsFails() throws Exception {
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME = 'TSTJOINNULL'");
		sql("INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('TSTJOINNULL', NULL)");
		ActionDB db = new ActionDB();
		db.connect = "conn_aptxn";
		db.tid = "qrygvar";
		db.session = new CVarList();
		db.session.add("REVE-VNAME", "TSTJOINNULL");
		// Run directly, without a join: a NULL VALUE must yield one session entry holding the
		// empty string.
		db.run();
		assertEquals(0, db.result);
		assertEquals(1, db.session.size("VALUE"));
		assertEquals("", db.session.get("VALUE"));
		ActionTom tom = new ActionTom(); // no session to write the reply's records into
		tom.tid = "EUM1030";
		tom.argv = new CVarList();
		tom.argv.add("REVE-ACCT-NO", "1");
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			tom.run();
		}
		// With no session, the run must end with message 9995 and result -1.
		assertEquals("9995", tom.msg);
		assertEquals(-1, tom.result);
	}

	/** Joined jobs read their connection tags at once from the one parsed Dbinfo.xml. */
	@Test
	public void threadsReadingAFreshConfigDocumentAtOnceAllGetTheirSettings() throws Exception {
		String[] tags = { "conn_aptxn", "conn_eaitxn", "conn_aplog", "conn_eailog" };
		// 100 passes, each with a freshly loaded document, so that every pass makes its first
		// reads concurrently.
		for (int n = 0; n < 100; n++) {
			UITCXmlDoc doc = new UITCXmlDoc();
			doc.load("/com/ralnerel/common/config/Dbinfo.xml", true);
			// The barrier releases all four threads together; if await fails, that thread still
			// reads, and the assertion message names the pass.
			CyclicBarrier start = new CyclicBarrier(tags.length);
			String[] type = new String[tags.length];
			Thread[] t = new Thread[tags.length];
			for (int i = 0; i < tags.length; i++) {
				int k = i;
				t[i] = new Thread(() -> {
					try {
						start.await();
					} catch (Exception e) {
					}
					// Each thread writes only its own slot, and join() makes those writes visible
					// to the test thread before the check.
					type[k] = doc.getAttr(tags[k], "type");
				});
				t[i].start();
			}
			for (Thread th : t)
				th.join();
			assertEquals("driver,driver,driver,driver", String.join(",", type), "pass " + n);
		}
	}
}
