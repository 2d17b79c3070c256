/*
 * Drives the customer and fund scheduler events against a host process that StubProcess starts on
 * port 18090, and checks both the tables the events write and the transactions the host logs. Each
 * test seeds rows through sql, runs an event by class name through run, and compares rows read
 * back through row as pipe-joined strings. sql and row each open and close their own conn_eaitxn
 * connection, so the session count taken before a run can be compared with sessions afterwards.
 * The failure test closes the host and starts a new one in finally, so later tests still have it.
 */
package com.ralnerel.schedule.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;
import com.ralnerel.common.adapter.DataAdaptersTest;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.schedule.Eventual;

/** J14 and J15: the customer and fund events, run as the scheduler runs them, against the TOM host stand-in. */
public class HostEventsTest {

	/**
	 * Reassigned by theFundEventsFailWhenTheHostDoesNotAnswer, which restarts the process with the
	 * same file and port.
	 */
	private static StubProcess tom;

	@BeforeAll
	static void startHost() throws Exception {
		tom = new StubProcess("TomHost.java", 18090);
	}

	@AfterAll
	static void stopHost() {
		tom.close();
	}

	private static int run(String cls) throws Exception {
		Eventual ev = (Eventual) Class.forName("com.ralnerel.schedule.events." + cls).getDeclaredConstructor().newInstance();
		return ev.doEvent("");
	}

	private static void sql(String... stmts) throws Exception {
		// A fresh connection for each call, closed on return, so these helpers do not change the
		// session count between the checks.
		try (Connection cn = DBToolKit.newConnection("conn_eaitxn"); Statement st = cn.createStatement()) {
			for (String s : stmts)
				st.executeUpdate(s);
		}
	}

	/**
	 * Starts from an empty builder, so a NULL column in any position, first included, appends as
	 * "null", e.g. NULL then 'Other' gives "null|Other".
	 */
	private static String row(String query) throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_eaitxn"); Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(query)) {
			if (!rs.next())
				return null;
			StringBuilder b = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				b.append(i > 1 ? "|" : "").append(rs.getString(i));
			return b.toString();
		}
	}

	/** The database sessions open now; an event's run leaves as many as it found. */
	private static String sessions() throws Exception {
		// The count includes the session that row itself opens for this query.
		return row("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
	}

	/** The transactions the host got for one ID number, in order. */
	private static String hostCalls(String id) throws Exception {
		// Each log line that contains REVE-ID-NO=<id> gives its fourth space-separated token, read
		// as the transaction name; tokens are joined with single spaces in file order, and no
		// match gives "".
		return Files.readAllLines(Paths.get("logs/TomHost.java.out"), StandardCharsets.UTF_8).stream()
				.filter(l -> l.contains("REVE-ID-NO=" + id)).map(l -> l.split(" ")[3]).collect(Collectors.joining(" "));
	}

	@Test
	public void eaiCustomerCopiesCustomersAndSwitchesTheirHostServiceByUma() throws Exception {
		// Three customers: one only in CUSTOMER, and two already in EAICUSTOMER with stale values,
		// so the run must both insert and update.
		sql("DELETE FROM CUSTOMER WHERE CUSTOMER_ID IN ('K100000001', 'K100000002', 'K100000003')",
				"DELETE FROM EAICUSTOMER WHERE CUSTOMER_ID IN ('K100000001', 'K100000002', 'K100000003')",
				"INSERT INTO CUSTOMER VALUES ('K100000001', '新客戶', 1, 0, 1), ('K100000002', '老客戶', 1, 1, 1), ('K100000003', '非EAI', 0, 1, 1)",
				"INSERT INTO EAICUSTOMER VALUES ('K100000002', 'old', 0, 0, 1), ('K100000003', 'old', 1, 0, 0)");
		// Taken before the run and compared with sessions() after it, so a connection the event
		// leaves open changes the count and fails the test.
		String open = DataAdaptersTest.openSessions();
		// These events return 1 when they succeed.
		assertEquals(1, run("EAICustomer"));
		assertEquals(open, sessions());
		assertEquals("新客戶|1|0|0", row("SELECT NAME, UMA, VIP, ISEAI FROM EAICUSTOMER WHERE CUSTOMER_ID = 'K100000001'"));
		assertEquals("老客戶|1|1|1", row("SELECT NAME, UMA, VIP, ISEAI FROM EAICUSTOMER WHERE CUSTOMER_ID = 'K100000002'"));
		assertEquals("非EAI|0|1|0", row("SELECT NAME, UMA, VIP, ISEAI FROM EAICUSTOMER WHERE CUSTOMER_ID = 'K100000003'"));

		// Turning UMA off and then on again, with a run after each, produces the second through
		// fourth host calls expected below for this customer.
		sql("UPDATE CUSTOMER SET UMA = 0 WHERE CUSTOMER_ID = 'K100000002'");
		assertEquals(1, run("EAICustomer"));
		sql("UPDATE CUSTOMER SET UMA = 1 WHERE CUSTOMER_ID = 'K100000002'");
		assertEquals(1, run("EAICustomer"));
		// only ISEAI customers reach the host; adding one it has already (PS005) resumes its service
		assertEquals("SSOADDUSR SSOSPDSVC SSOADDUSR SSORSMSVC", hostCalls("K100000002"));
		assertEquals("", hostCalls("K100000001") + hostCalls("K100000003"));
	}

	@Test
	public void fdMainSyncReplacesTheUmaFundsWithTheFundMaster() throws Exception {
		// ZZ9999 is in FUNDS but not in FDMAIN, so the sync must remove it; the FDMAIN row with an
		// empty FNDID must not be copied.
		sql("DELETE FROM FDMAIN WHERE FNDID IN ('ZZ0001', 'ZZ0002', '')", "DELETE FROM FDCOMP WHERE COMPID = 'ZZ'",
				"INSERT INTO FUNDS (FUNDID, CNNAME) VALUES ('ZZ9999', 'gone')",
				"INSERT INTO FDCOMP VALUES ('ZZ', '測試投信')",
				"INSERT INTO FDMAIN (FNDID, CNNAME, ENNAME, CURRENCY, COMPID, COMPANYID, UNITFRAC, DUEDATE, STARTDATE, FDAMT) "
						+ "VALUES ('ZZ0001', '測試基金', 'Test Fund', 'TWD', 'ZZ', 'ZZ1', '4', '20301231', '20200102', '11.5'), "
						+ "('ZZ0002', NULL, 'Other', 'USD', 'ZZ', 'ZZ1', '', NULL, NULL, NULL), ('', 'no id', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
		String open = DataAdaptersTest.openSessions();
		assertEquals(1, run("FDMainSync"));
		assertEquals(open, sessions());
		// Local date at assert time; a run that crosses midnight could stamp the day before.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// UNITFRAC '4' comes back as 4.0000, COMPANYNAME is taken from FDCOMP by COMPID, and
		// DTUPDATE is today.
		assertEquals("測試基金|Test Fund|TWD|ZZ1|測試投信|4.0000|20301231|20200102|11.5|" + today,
				row("SELECT CNNAME, ENNAME, CURRENCY, COMPANYID, COMPANYNAME, UNITFRAC, DUEDATE, STARTEDDATE, FUNDAMT, DTUPDATE FROM FUNDS WHERE FUNDID = 'ZZ0001'"));
		// An empty UNITFRAC becomes 0.0000, NULL dates become 0, and a NULL amount stays null.
		assertEquals("null|Other|0.0000|0|0|null", row("SELECT CNNAME, ENNAME, UNITFRAC, DUEDATE, STARTEDDATE, FUNDAMT FROM FUNDS WHERE FUNDID = 'ZZ0002'"));
		assertNull(row("SELECT FUNDID FROM FUNDS WHERE FUNDID IN ('ZZ9999', '')"));
	}

	@Test
	public void theFundEventsFailWhenTheHostDoesNotAnswer() throws Exception {
		// With the process stopped, both events must report failure instead of finishing.
		tom.close();
		try {
			assertEquals(Eventual.EventFail, run("GetFundInfo"));
			assertEquals(Eventual.EventFail, run("GetFundAmt"));
		} finally {
			// Restarted in finally so the remaining tests still reach a running host.
			tom = new StubProcess("TomHost.java", 18090);
		}
	}

	@Test
	public void getFundInfoFillsTheFundMasterFromTheHostAndGetFundAmtItsNetValues() throws Exception {
		// Clears the three funds the host returns and gives AB an old company name that
		// GetFundInfo must replace.
		sql("DELETE FROM FDMAIN WHERE FNDID IN ('AB0001', 'AB0002', 'CD0001')", "DELETE FROM FDCOMP WHERE COMPID IN ('AB', 'CD')",
				"INSERT INTO FDCOMP VALUES ('AB', 'old name')");
		// net values only go to funds the master already has
		assertEquals(1, run("GetFundAmt"));
		// With the funds missing from the master, GetFundAmt adds no rows for them.
		assertNull(row("SELECT FNDID FROM FDMAIN WHERE FNDID IN ('AB0001', 'AB0002', 'CD0001')"));

		assertEquals(1, run("GetFundInfo"));
		assertEquals("全球債券基金|Global Bond Fund|USD|GLOBAL|AB|AB|2|20030610|null",
				row("SELECT CNNAME, ENNAME, CURRENCY, FNDAREA, COMPID, COMPANYID, FDCOUNTRY, STARTDATE, FDAMT FROM FDMAIN WHERE FNDID = 'AB0002'"));
		assertEquals("1", row("SELECT FDCOUNTRY FROM FDMAIN WHERE FNDID = 'CD0001'"));
		assertEquals("甲乙投信", row("SELECT COMPANYNAME FROM FDCOMP WHERE COMPID = 'AB'"));
		assertEquals("丙丁投信", row("SELECT COMPANYNAME FROM FDCOMP WHERE COMPID = 'CD'"));

		// Now that the master has the funds, the second run fills in their amounts and stamps
		// AMTDATE with today.
		assertEquals(1, run("GetFundAmt"));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals("12.34|" + today, row("SELECT FDAMT, AMTDATE FROM FDMAIN WHERE FNDID = 'AB0001'"));
		assertEquals("25.60|" + today, row("SELECT FDAMT, AMTDATE FROM FDMAIN WHERE FNDID = 'CD0001'"));
	}
}
