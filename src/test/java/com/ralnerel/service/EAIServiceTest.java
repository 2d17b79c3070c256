/*
 * Runs a worker service and a log service through APService and checks the worker's replies and
 * its begin and end log rows. It also checks that the shared log time formatter stays correct
 * under concurrent use. The worker reaches the log service through the static TestLog.instance,
 * and each subclass keeps its queue in a static field. Log messages queued before the log service
 * starts are written once it runs.
 */
package com.ralnerel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.LoggerMsg;
import com.ralnerel.common.MsgQueue;
import com.ralnerel.common.ServiceMsg;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.service.APService;
import com.ralnerel.common.service.IFService;
import com.ralnerel.common.tom.CRecord;
import com.ralnerel.common.tom.CSof;
import com.ralnerel.common.utilities.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A worker built on EAIService and a log service built on EAISvcLog, as a caller writes them, both
 * started by APService as StartAllService starts the services of serviceinfo.xml.
 */
public class EAIServiceTest {
	/**
	 * Fixed when the class loads, so ids keep one day's prefix even if a run crosses midnight.
	 */
	static final String DAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/** Log ids are the day and a serial continued from QRYLOGMAXID. */
	public static class TestLog extends EAISvcLog {
		static final MsgQueue queue = new MsgQueue();
		static TestLog instance;
		/**
		 * -1 means the serial has not yet been read from the table.
		 */
		private long last = -1;

		public TestLog() {
			instance = this;
		}

		/**
		 * A MAXID of DAY with suffix 000041 sets last to 41, so this returns DAY with suffix
		 * 000042; both methods are synchronized, so concurrent callers can't get the same serial.
		 */
		public synchronized String getNextLogID() {
			if (last < 0)
				initLogID();
			return DAY + String.format("%06d", ++last);
		}

		/**
		 * Returns false on any failure and leaves last untouched, so the first getNextLogID after
		 * a failed query yields serial 000000.
		 */
		public synchronized boolean initLogID() {
			CVarList pat = new CVarList();
			pat.add("LOGIDPAT", DAY + "%");
			try (Connection cn = new DBConnector().createConnection(SystemConfig.getDBConfig(), DBConnectTag)) {
				ResultSet rs = DBTools.executeQuery(cn, InitLOGSQLTag, pat);
				String max = rs.next() ? rs.getString("MAXID") : null;
				// substring(8) drops the eight-character day prefix; Math.max keeps any higher
				// serial already handed out, and a day with no rows (MAXID null) starts from 0, so
				// its first id ends in 000001.
				last = Math.max(last, max == null ? 0 : Long.parseLong(max.substring(8)));
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public MsgQueue getLogMessageQueue() {
			return queue;
		}
	}

	/** Answers each message with a SOF: 0000 with the account echoed, PA005 without an account. */
	public static class Worker extends EAIService {
		static final MsgQueue queue = new MsgQueue();
		static Worker instance;

		public Worker() {
			instance = this;
		}

		public void destory() {
		}

		public boolean initService(String[] arg) {
			return true;
		}

		public int prepareService() {
			return 201;
		}

		public boolean executeService(ServiceMsg msg) {
			// TestLog.instance is read here without a null check, so a TestLog must be constructed
			// before the first message.
			TestLog.instance.writeBeginLog(msg);
			String acct = msg.sif.getNodeValue("REVE-ACCT-NO");
			// An empty account counts as none, so both an empty and an absent account are answered
			// PA005 with an empty SEND-ACCT-NO.
			if (acct != null && acct.equals(""))
				acct = null;
			CSof sof = new CSof(msg.tid);
			sof.setSysMsg("0000", "");
			sof.setTxnMsg(acct == null ? "PA005" : "0000", "");
			CRecord rec = sof.newRecord(CSof.DETAILREC, "0");
			rec.addElement("SEND-ACCT-NO", acct == null ? "" : acct);
			sof.detail.add(rec);
			// The reply is set on the message before the end log is written, so the end log sees
			// the worker's SOF.
			msg.setsof(sof.getResult());
			TestLog.instance.writeEndLog(msg);
			return true;
		}

		public MsgQueue getMessageQueue() {
			return queue;
		}

		public int getServiceType() {
			return ExecuteWaitForResponse;
		}
	}

	@Test
	public void logTimesFormattedAtOnceStayRight() throws Exception {
		// Four threads each format their own fixed instant 5000 times through the one shared
		// formatter and compare the result with a private SimpleDateFormat; a wrong text and an
		// exception both count, and the test wants zero.
		java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
		Thread[] ts = new Thread[4];
		for (int t = 0; t < ts.length; t++) {
			Date d = new Date(1000000000000L + t * 123456789012L);
			String want = new SimpleDateFormat("yyyyMMddHHmmss").format(d);
			ts[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					try {
						if (!SystemConfig.logTimeFormatter.format(d).equals(want))
							wrong.incrementAndGet();
					} catch (RuntimeException e) {
						wrong.incrementAndGet();
					}
				}
			});
			ts[t].start();
		}
		for (Thread t : ts)
			t.join();
		assertEquals(0, wrong.get());
	}

	static ServiceMsg message(String body) {
		ServiceMsg msg = new ServiceMsg();
		msg.tid = "EAIT9";
		msg.comfrom = "127.0.0.1";
		msg.setsif("<?xml version='1.0' encoding='Big5'?><catalog><RECORD>" + body + "</RECORD></catalog>");
		return msg;
	}

	/**
	 * Polls every 100 ms for at most 100 rounds, about 10 s, and returns quietly on timeout so the
	 * assertions after it report the failure.
	 */
	static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	/** The rows go again afterwards too, so that no other test counting recent EAI log rows sees them. */
	@BeforeAll
	@AfterAll
	static void clean() throws Exception {
		try (Connection cn = new DBConnector().createConnection("conn_eailog"); Statement st = cn.createStatement()) {
			// End rows are picked through the LOGIDs of the EAIT9 begin rows, so they must go
			// before those begin rows are deleted.
			st.executeUpdate("DELETE FROM EAISVCEND WHERE LOGID IN (SELECT LOGID FROM EAISVCBEGIN WHERE TID = 'EAIT9')");
			st.executeUpdate("DELETE FROM EAISVCBEGIN WHERE TID = 'EAIT9'");
		}
	}

	@Test
	public void workerAnswersQueuedMessagesAndTheLogServiceWritesBeginAndEndRows() throws Exception {
		APService log = new APService(TestLog.class.getName(), 1);
		log.argv = "conn_eailog,INSBEGLOG,QRYLOGMAXID,INSENDLOG";
		APService worker = new APService(Worker.class.getName(), 1);
		worker.startService();
		// Worker.instance is used next, so the worker must already be running.
		waitFor(() -> worker.getStatus() == IFService.STARTCOMMAND);

		// the worker answers while the log service is not yet started: the log messages wait in its queue
		ServiceMsg ok = message("<REVE-ACCT-NO>0123</REVE-ACCT-NO>");
		ServiceMsg bad = message("<REVE-NAME>x</REVE-NAME>");
		Worker.instance.doTxn(ok);
		Worker.instance.doTxn(bad);
		assertEquals("0000", ok.sof.getNodeValue("SEND-RETN-CODE"));
		assertEquals("0123", ok.sof.getNodeValue("SEND-ACCT-NO"));
		assertEquals("PA005", bad.sof.getNodeValue("SEND-RETN-CODE"));

		log.startService();
		try (Connection cn = new DBConnector().createConnection("conn_eailog"); Statement st = cn.createStatement()) {
			String sql = "SELECT B.LOGID, B.SIF, E.TXNMSGCODE, E.SOF FROM EAISVCBEGIN B JOIN EAISVCEND E ON E.LOGID = B.LOGID"
					+ " WHERE B.TID = 'EAIT9' AND B.COMEFROM = '127.0.0.1' ORDER BY B.LOGID";
			waitFor(() -> {
				// Both end rows must exist before the join is read, since the log service writes
				// from its queue on its own thread.
				try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM EAISVCEND WHERE LOGID IN ('" + ok.LogID + "', '" + bad.LogID + "')")) {
					return rs.next() && rs.getInt(1) == 2;
				} catch (Exception e) {
					return false;
				}
			});
			// ORDER BY LOGID puts ok first because its begin log took the lower serial.
			ResultSet rs = st.executeQuery(sql);
			assertTrue(rs.next());
			assertEquals(ok.LogID, rs.getString("LOGID"));
			assertTrue(rs.getString("SIF").contains("0123"));
			assertEquals("0000", rs.getString("TXNMSGCODE"));
			assertTrue(rs.getString("SOF").contains("0123"));
			assertTrue(rs.next());
			assertEquals(bad.LogID, rs.getString("LOGID"));
			assertEquals("PA005", rs.getString("TXNMSGCODE")); // the end row keeps the worker's reply
			assertFalse(rs.next());

			// begin and end rows written through doTxn: the runtime is counted from the message's start
			ServiceMsg timed = message("<REVE-ACCT-NO>0456</REVE-ACCT-NO>");
			TestLog.instance.doTxn(LoggerMsg.beginLog, timed);
			TestLog.instance.doTxn(LoggerMsg.endLog, timed);
			String runtime = "SELECT RUNTIME FROM EAISVCEND WHERE LOGID = '" + timed.LogID + "'";
			waitFor(() -> {
				try (ResultSet r = st.executeQuery(runtime)) {
					return r.next();
				} catch (Exception e) {
					return false;
				}
			});
			rs = st.executeQuery(runtime);
			assertTrue(rs.next());
			// A runtime of 60000 or more would mean it was not counted from this message's begin.
			assertTrue(Long.parseLong(rs.getString(1)) < 60000, rs.getString(1));
		}

		// a stop wakes each service's loop at once
		worker.stopService();
		log.stopService();
		// Each join waits up to 5 s; a thread still alive afterwards means its loop did not act on
		// the stop.
		worker.server.join(5000);
		log.server.join(5000);
		assertFalse(worker.server.isAlive());
		assertFalse(log.server.isAlive());
	}
}
