/*
 * Runs SSOSQLHandler and MNGSQLHandler, and APSQLHandler under a swapped config path, against a
 * live database reached by the project's connection tags, checking both return values and the rows
 * left behind. The @BeforeAll step loads the SSO XML and clears the fixed test SID's accounts and
 * sessions. It also reseeds two SSOAP applications, whose RIORITY values decide which application
 * the profile test expects to start. The helpers exec, vars and profile write raw SQL, build
 * name/value lists and read a profile back by SID. The tests share rows keyed on SID, so the two
 * that need a profile add it themselves instead of depending on test order.
 */
package com.ralnerel.common.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.utilities.StringTool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSOSQLHandler and MNGSQLHandler on the tables of schema.sql, as an SSO or management caller uses them. */
public class SqlHandlersTest {
	/**
	 * Every seeded and deleted row keys on this id; the lookup of an unknown user uses a second id
	 * of the same shape that is never inserted.
	 */
	static final String SID = "T900000001";

	/**
	 * Runs the statements in order on one conn_aptxn connection; the first failing one throws and
	 * the rest are skipped, while try-with-resources still closes the statement and the
	 * connection.
	 */
	static void exec(String... sqls) throws Exception {
		try (Connection cn = new DBConnector().createConnection("conn_aptxn"); Statement st = cn.createStatement()) {
			for (String sql : sqls)
				st.executeUpdate(sql);
		}
	}

	/**
	 * Reads the arguments as name, value pairs; an odd count runs past the end at nv[i + 1] and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static CVarList vars(String... nv) {
		CVarList cvl = new CVarList();
		for (int i = 0; i < nv.length; i += 2)
			cvl.add(nv[i], nv[i + 1]);
		return cvl;
	}

	/**
	 * The lookup writes its results into the same list that carries the SID and TXNTYPE query
	 * values, so callers read request and result fields from one object.
	 */
	static CVarList profile(String sid, int mode) {
		CVarList cvl = vars("REVE-ID-NO", sid, "TXNTYPE", "ibank");
		SSOSQLHandler.buildUserProfileVar(cvl, SSOSQLHandler.BY_SID, mode);
		return cvl;
	}

	@BeforeAll
	static void load() throws Exception {
		// The handler's XML must load before any other call; a false return stops the whole class
		// here.
		assertTrue(SSOSQLHandler.loadXML(false));
		// Deleting before inserting lets the class rerun on the same database; FUND gets RIORITY 1
		// and IBANK 5, which the start-application assertion in the profile test relies on.
		exec("DELETE FROM SSOACCT WHERE SID = '" + SID + "'", "DELETE FROM SSOSESSION WHERE SID = '" + SID + "'",
				"DELETE FROM SSOAP WHERE APNAME IN ('IBANK', 'FUND')",
				"INSERT INTO SSOAP (APNAME, RIORITY) VALUES ('IBANK', 5)",
				"INSERT INTO SSOAP (APNAME, RIORITY) VALUES ('FUND', 1)");
	}

	@Test
	public void userProfileIsAddedFoundAndItsPasswordAndRetriesKept() {
		CVarList user = vars("REVE-ID-NO", SID, "REVE-NICK-NAME", "nick", "REVE-PWD", "pw1", "SEND-NAME", "王小明",
				"SEND-EMAIL-ADDR", "o'neil@mail.example");
		assertEquals(1, SSOSQLHandler.addUserProfile(user));
		assertEquals(1, SSOSQLHandler.addUserProfile(user)); // added again: the old profile and its applications go first
		assertEquals(1, SSOSQLHandler.addUserAp(vars("SEND-ID-NO", SID, "TXNTYPE", "IBANK")));
		assertEquals(1, SSOSQLHandler.addUserAp(vars("SEND-ID-NO", SID, "TXNTYPE", "FUND")));

		// The password is not returned as given: it comes back encoded, and only StringTool.decode
		// with the same SID as key yields the original; the e-mail value is expected back without
		// its apostrophe.
		CVarList simple = profile(SID, SSOSQLHandler.MODE_SIMPLE);
		assertEquals("0000", simple.get("SEND-RETN-CODE"));
		assertEquals("王小明", simple.get("SEND-CNAME"));
		assertEquals("oneil@mail.example", simple.get("SEND-EMAIL-ADDR"));
		assertEquals("pw1", StringTool.decode(simple.get("SEND-PWD"), SID));

		// Join mode is queried with the lowercase ibank of the profile helper, and two
		// SEND-AP-NAME values are expected because IBANK and FUND were both linked above.
		CVarList u = profile(SID, SSOSQLHandler.MODE_JOINCMAP);
		assertEquals(2, u.size("SEND-AP-NAME"));
		assertEquals("IBANK", u.get("REVE-TXNTYPE-NAME")); // the application asked for
		assertEquals("FUND", u.get("SEND-START-AP")); // the one with the lowest RIORITY starts

		// The password update reads the new value from REVE-NEW-PWD in the list returned by the
		// lookup, which already carries the user's identifying fields.
		u.add("REVE-NEW-PWD", "pw2");
		assertEquals(1, SSOSQLHandler.updUserPassword(u));
		assertEquals("pw2", StringTool.decode(profile(SID, SSOSQLHandler.MODE_SIMPLE).get("SEND-PWD"), SID));

		// Retry counters move by the given step in both the list and the row: 0 + 1 + 1 = 2 for
		// logins and 1 for passwords, and a step of -2 then brings the login count back to 0.
		SSOSQLHandler.updUserRetried(u, 1);
		SSOSQLHandler.updUserRetried(u, 1);
		SSOSQLHandler.updUserRetriedPwd(u, 1);
		assertEquals("2", u.get("SEND-RETRIED"));
		assertEquals("1", u.get("SEND-RETRIED-PWD"));
		CVarList db = profile(SID, SSOSQLHandler.MODE_SIMPLE);
		assertEquals("2", db.get("SEND-RETRIED"));
		assertEquals("1", db.get("SEND-RETRIED-PWD"));
		SSOSQLHandler.updUserRetried(u, -2);
		assertEquals("0", u.get("SEND-RETRIED"));
		assertEquals("0", profile(SID, SSOSQLHandler.MODE_SIMPLE).get("SEND-RETRIED"));

		// An unknown SID is reported by return code PS004, and SEND-ID-NO is present but empty
		// rather than absent.
		CVarList nobody = profile("T900000009", SSOSQLHandler.MODE_SIMPLE);
		assertEquals("PS004", nobody.get("SEND-RETN-CODE"));
		assertEquals("", nobody.get("SEND-ID-NO"));
	}

	/**
	 * A profile is added first so the session has a user behind it; the id given to addSession is
	 * expected back in the input list as SEND-SESSION-ID.
	 */
	@Test
	public void sessionIsAddedTimedAndRemovedWithItsAccounts() throws Exception {
		SSOSQLHandler.addUserProfile(vars("REVE-ID-NO", SID, "REVE-PWD", "pw"));
		CVarList in = vars("SEND-ID-NO", SID, "REVE-COME-FROM", "127.0.0.1");
		assertEquals(1, SSOSQLHandler.addSession(in, "SESS-T9-1"));
		assertEquals("SESS-T9-1", in.get("SEND-SESSION-ID"));

		CVarList bySess = vars("REVE-SESSION-ID", "SESS-T9-1", "REVE-TXNTYPE-NAME", "IBANK");
		assertEquals(1, SSOSQLHandler.updSessValidFrom(bySess)); // duration of "ibank" in SessDuartion.xml
		// An application name with no configured duration makes the update return -1.
		assertEquals(-1, SSOSQLHandler.updSessValidFrom(vars("REVE-SESSION-ID", "SESS-T9-1", "REVE-TXNTYPE-NAME", "NOSUCHAP")));
		// Looking up by session id instead of SID finds the user through the session row just
		// added.
		assertEquals(1, SSOSQLHandler.buildUserProfileVar(bySess, SSOSQLHandler.BY_SESSID, SSOSQLHandler.MODE_SIMPLE));
		assertEquals(SID, bySess.get("SEND-ID-NO"));
		assertEquals("20", bySess.get("SEND-SESSION-DURATION"));

		// Both account rows belong to SID but only SESS-T9-1 is a real session; the by-SID lookup
		// and delete still see both, giving 2 each time, with 0002 second in the returned list.
		exec("INSERT INTO SSOACCT (SESSID, SID, ACCTNO) VALUES ('SESS-T9-1', '" + SID + "', '0001')",
				"INSERT INTO SSOACCT (SESSID, SID, ACCTNO) VALUES ('SESS-T9-2', '" + SID + "', '0002')");
		CVarList acct = vars("REVE-ID-NO", SID);
		assertEquals(2, SSOSQLHandler.getUserAccount(acct, SSOSQLHandler.BY_SID));
		assertEquals("0002", acct.get("SEND-ACCT-NO", 1));
		assertEquals(2, SSOSQLHandler.delAcount(acct, SSOSQLHandler.BY_SID));

		// After the delete, every remaining session id is checked, so the removed one cannot still
		// be listed.
		assertEquals(1, SSOSQLHandler.delSession(bySess, SSOSQLHandler.BY_SESSID));
		CVarList all = new CVarList();
		SSOSQLHandler.getSessions(all);
		for (int i = 0; i < all.size("SEND-SESSION-ID"); i++)
			assertTrue(!all.get("SEND-SESSION-ID", i).equals("SESS-T9-1"));
	}

	@Test
	public void logsAndAddressesAreRead() throws Exception {
		// Begin and end rows join on LOGID; the query passes only leading parts of the stored
		// start time and message code plus empty system code and SID, and expects exactly this one
		// row, so empty values must not narrow the search.
		exec("DELETE FROM SSOEND WHERE LOGID = 'T9LOG1'", "DELETE FROM SSOBEGIN WHERE LOGID = 'T9LOG1'",
				"INSERT INTO SSOBEGIN (LOGID, SID, STARTTIME, TXNID) VALUES ('T9LOG1', '" + SID + "', '20300101000000', 'SSOT9')",
				"INSERT INTO SSOEND (LOGID, ENDTIME, SYSMSGCODE, TXNMSGCODE) VALUES ('T9LOG1', '20300101000001', '0000', 'PS004')",
				"DELETE FROM IPTABLE WHERE POWER = 'T9'", "INSERT INTO IPTABLE (IPADDR, POWER) VALUES ('127.0.0.1', 'T9')");
		CVarList q = vars("REVE-TXNID", "SSOT9", "REVE-STARTTIME", "2030", "REVE-RTNMSGCODE", "PS", "REVE-SYSMSGCODE", "", "REVE-SID", "");
		assertEquals(1, SSOSQLHandler.getLogs(q));
		assertEquals("PS004", q.get("SEND-LOG-RTNMSGCODE"));
		CVarList count = new CVarList();
		// Other tests and earlier runs can leave log rows, so only a lower bound on the count is
		// checked.
		assertEquals(1, SSOSQLHandler.getLogsCount(count, true));
		assertTrue(Integer.parseInt(count.get("SEND-LOG-COUNT")) >= 1);
		// getIPTable returns a list holding the address for a known power value, and null when no
		// row has that power.
		assertEquals("127.0.0.1", SSOSQLHandler.getIPTable("T9").get("SEND-IP-ADDR"));
		assertNull(SSOSQLHandler.getIPTable("NOSUCHPOWER"));
	}

	@Test
	public void managementQueriesReturnRowsOnEachConnection() throws Exception {
		exec("DELETE FROM SVCINFO WHERE SVCNAME = 'MNGT9'", "INSERT INTO SVCINFO (SVCNAME, SVCDESC) VALUES ('MNGT9', 'old')",
				"DELETE FROM SCHEDULE WHERE SID = 'MNGT9'", "INSERT INTO SCHEDULE (SID, NAME) VALUES ('MNGT9', 'mng')");
		// Named statements such as mngapsvcdesc take their values from the list; the raw-SQL
		// overloads further down run their text as given.
		assertEquals(1, MNGSQLHandler.exeUpdate("mngapsvcdesc", vars("SVCDESC", "new", "SVCNAME", "MNGT9"), MNGSQLHandler.CONN_AP));
		ResultSet rs = MNGSQLHandler.exeQuery("mngapsvc", vars("SVCNAME", "MNGT9"), MNGSQLHandler.CONN_AP);
		assertTrue(rs.next());
		assertEquals("new", rs.getString("SVCDESC"));
		assertEquals(1, MNGSQLHandler.exeUpdate("mngeaischremark", vars("REMARK", "r", "SID", "MNGT9"), MNGSQLHandler.CONN_EAI));
		rs = MNGSQLHandler.exeQuery("mngeaisch", vars("SID", "MNGT9"), MNGSQLHandler.CONN_EAI);
		assertTrue(rs.next());
		assertEquals("mng", rs.getString("NAME"));
		// The SCHEDULE row was written over conn_aptxn and both log tags are expected to read it,
		// so all these tags reach one database in the test configuration.
		for (String tag : new String[] { MNGSQLHandler.CONN_APLOG, MNGSQLHandler.CONN_EAILOG }) {
			rs = MNGSQLHandler.exeQuery("SELECT COUNT(*) AS N FROM SCHEDULE WHERE SID = 'MNGT9'", tag);
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("N"));
		}
		// A failing query is reported as null rather than as an exception.
		assertNull(MNGSQLHandler.exeQuery("SELECT * FROM NOSUCHTABLE", MNGSQLHandler.CONN_AP));
		assertEquals(1, MNGSQLHandler.exeUpdate("UPDATE SVCINFO SET SVCDESC = 'x' WHERE SVCNAME = 'MNGT9'", MNGSQLHandler.CONN_AP));
		// A raw update closes its statement before returning; the static field is read directly to
		// check this.
		assertTrue(MNGSQLHandler.stmt_ap.isClosed());
		// Copied to a local first because after a failed update the handler no longer holds the
		// connection, yet the test must still reach it.
		Connection ap = MNGSQLHandler.conn_ap;
		assertEquals(-1, MNGSQLHandler.exeUpdate("UPDATE NOSUCHTABLE SET A = 1", MNGSQLHandler.CONN_AP));
		assertTrue(ap.isClosed()); // dropped after the failed update, and closed
		Connection eai = MNGSQLHandler.conn_eai;
		// closeConnection must close the EAI connection that is still open at this point.
		MNGSQLHandler.closeConnection();
		assertTrue(eai.isClosed());
	}

	@Test
	public void apHandlerRunsOnTheConnectionOfTheTagAsked() throws Exception {
		// The old path is kept for finally, and unloadXML makes the next call load the test config
		// from the new path; restoring the path afterwards lets later tests use the usual config.
		String path = APSQLHandler.CON_PATH;
		APSQLHandler.CON_PATH = "/com/ralnerel/common/sql/Dbinfo-t9.xml";
		APSQLHandler.unloadXML();
		try {
			APSQLHandler ap = new APSQLHandler();
			// No TXNLMT row matches account T9, so the named update reports 0 rows and still
			// closes its statement.
			assertEquals(0, ap.exeUpdate("updtxnlmt", vars("REVE-TXN-TOTAL", "0", "REVE-ACCT-NO", "T9", "SYSDATE", "", "REVE-TXN-TYPE", "")));
			assertTrue(APSQLHandler.stmt.isClosed());
			assertEquals(0, APSQLHandler.exeUpdate("UPDATE TXNLMT SET AMT = 0 WHERE ACCTNO = 'T9'"));
			assertTrue(APSQLHandler.stmt.isClosed());
			// The same named query runs on whichever connection tag is passed: on conn_aptxn it
			// yields an empty result set, and on the other tag its failure yields null.
			assertFalse(ap.exeQuery("getvar", vars("REVE-VNAME", "T9"), "conn_aptxn").next());
			assertNull(ap.exeQuery("getvar", vars("REVE-VNAME", "T9"), "conn_t9empty")); // no GVAR there
		} finally {
			APSQLHandler.closeConnection();
			APSQLHandler.CON_PATH = path;
		}
	}
}
