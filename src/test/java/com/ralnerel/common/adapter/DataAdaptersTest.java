/*
 * Exercises the data adapters end to end against the databases behind conn_aptxn and conn_eaitxn.
 * Each test seeds tables with sql, registers the actions it needs with act, then calls run, which
 * builds a CVarList session, hands it to ActionInfo.doAction and checks the variables the adapter
 * leaves behind. Failures are forced in three ways: by empty input, by renaming a column for one
 * run and restoring it in a finally block, or with host stubs started by StubProcess. one and
 * openSessions count H2 sessions, so a test can show that an adapter closed its connection even
 * when it failed.
 */
package com.ralnerel.common.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;
import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.ActionInfoTest;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;

/** The adapters that read or write data, each run by ActionInfo.doAction from its USER ACTINFO row. */
public class DataAdaptersTest {

	/**
	 * Connection element spliced into each DB action's SIF; tests that read through conn_eaitxn
	 * swap only the DSN name with replace, keeping the version and autocommit attributes.
	 */
	static final String DB = "<conn ver=\"2\" dsn=\"conn_aptxn\" isautocommit=\"1\"/>";

	/** Writes one ACTINFO row (delete then insert) and makes SysInfo see it; a bare class name is a USER SIF. */
	static void act(String name, String type, String sif) throws Exception {
		// A SIF is recognised by its leading '<'; anything else is taken as a class name in this
		// package, so act(..., "AdpCurMap") registers com.ralnerel.common.adapter.AdpCurMap.
		if (!sif.startsWith("<"))
			sif = "<sif><classname ref=\"com.ralnerel.common.adapter." + sif + "\"/></sif>";
		ActionInfoTest.action(name, type, sif, "");
	}

	/**
	 * Runs each statement in order on one fresh conn_aptxn connection, which try-with-resources
	 * closes; a failing statement throws and the statements after it are not run.
	 */
	static void sql(String... stmts) throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_aptxn"); Statement st = cn.createStatement()) {
			for (String s : stmts)
				st.executeUpdate(s);
		}
	}

	/**
	 * Returns column 1 of the first row as a string, or null when the query yields no row; any
	 * later rows are ignored.
	 */
	static String one(String query) throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_aptxn"); Statement st = cn.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Runs the action on a session made of name/value pairs (a name given twice gets two values). */
	static CVarList run(boolean ok, String action, String... vars) {
		CVarList cvl = new CVarList();
		// Names and values alternate, so vars must have even length; an odd count throws
		// ArrayIndexOutOfBoundsException on vars[i + 1].
		for (int i = 0; i < vars.length; i += 2)
			cvl.add(vars[i], vars[i + 1]);
		// The failure message carries the MSG-ID and SEND-RETN-CODE the adapter left, so a
		// mismatch shows the codes it set.
		assertEquals(ok, new ActionInfo().doAction("conn_aptxn", action, cvl), action + " " + cvl.get("MSG-ID")
				+ "/" + cvl.get("SEND-RETN-CODE"));
		return cvl;
	}

	static final String SESSIONS = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";

	/**
	 * The open sessions before a run, once the connections that earlier tests dropped are gone: H2
	 * closes a collected connection only as the next one opens, which could fall inside the run.
	 */
	public static String openSessions() throws Exception {
		// A collection is only requested, and the pause gives dropped connections time to be
		// finalized before the count is taken.
		System.gc();
		Thread.sleep(200);
		return one(SESSIONS);
	}

	static String all(CVarList cvl, String name) {
		// Joins every value of name by index with commas, so an empty value still keeps its place:
		// the values "" and "x" give ",x".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cvl.size(name); i++)
			sb.append(i == 0 ? "" : ",").append(cvl.get(name, i));
		return sb.toString();
	}

	static void currencies() throws Exception {
		// Deleting first lets the insert run again on a database left over from an earlier run.
		sql("DELETE FROM CURRENCY WHERE CODE IN ('01', '03', '99')",
				"INSERT INTO CURRENCY (CODE, CNAME, ENAME, CNAME_EXG) VALUES ('01', '美元', 'USD', '美金'),"
						+ " ('03', '日圓', 'JPY', '日幣'), ('99', '新台幣', 'NTD', '新台幣')");
		// GETCURRINFO is a DB action whose whole WHERE clause is the SEND-SQL-CONDITON session
		// value substituted for the placeholder; each result element copies one column of every
		// row into the named session variable.
		act("GETCURRINFO", "DB", "<sif>" + DB + "<sql type=\"query\"><![CDATA[ SELECT CODE, CNAME, ENAME, CNAME_EXG"
				+ " FROM CURRENCY WHERE [[%%SEND-SQL-CONDITON%%]] ORDER BY CODE ]]></sql>"
				+ "<argv type=\"VAR\" vname=\"SEND-SQL-CONDITON\" value=\"SEND-SQL-CONDITON\"/>"
				+ "<result vname=\"SEND-CURRENCY\" value=\"CODE\"/><result vname=\"SEND-CURRENCY-CNAME\" value=\"CNAME\"/>"
				+ "<result vname=\"SEND-CURRENCY-ENAME\" value=\"ENAME\"/>"
				+ "<result vname=\"SEND-CURRENCY-CNAME-EXG\" value=\"CNAME_EXG\"/></sif>");
	}

	@Test
	public void currencyNamesAndCodesComeFromTheCurrencyTable() throws Exception {
		// Seeds CURRENCY and registers GETCURRINFO before ADPCURMAP is first run.
		currencies();
		act("ADPCURMAP", "USER", "AdpCurMap");
		// Four codes in one session give four positions: 03, 99, the unknown 21 and 01. The
		// assertions expect an empty name at the unknown code's position, so the lists stay
		// aligned, and 台幣 for 99 rather than the CNAME stored.
		CVarList cvl = run(true, "ADPCURMAP", "SEND-CURRENCY", "03", "SEND-CURRENCY", "99", "SEND-CURRENCY", "21",
				"SEND-CURRENCY", "01");
		assertEquals("日圓,台幣,,美元", all(cvl, "SEND-CURRENCY-CNAME"));
		assertEquals("JPY,NTD,,USD", all(cvl, "SEND-CURRENCY-ENAME"));
		// With TXN-ID 9523 the expected name comes from CNAME_EXG (美金) instead of CNAME (美元).
		cvl = run(true, "ADPCURMAP", "SEND-CURRENCY", "01", "TXN-ID", "9523");
		assertEquals("美金", cvl.get("SEND-CURRENCY-CNAME"));
		// With the unknown code first, position 0 stays empty and position 1 still gets the
		// CNAME_EXG name.
		cvl = run(true, "ADPCURMAP", "SEND-CURRENCY", "21", "SEND-CURRENCY", "01", "TXN-ID", "9523");
		assertEquals(",美金", all(cvl, "SEND-CURRENCY-CNAME"));
		// An empty code makes doAction return false with SEND-RETN-CODE PA005.
		assertEquals("PA005", run(false, "ADPCURMAP", "SEND-CURRENCY", "").get("SEND-RETN-CODE"));
		// Renaming the column makes the adapter's read fail; the finally block renames it back, so
		// later tests and later runs see the table unchanged.
		sql("ALTER TABLE CURRENCY ALTER COLUMN CNAME_EXG RENAME TO CNAME_T9");
		try { // the names cannot be read, after an action that ended well
			// MSG-ID and SEND-RETN-CODE start at 0000, so the test shows the failed read still
			// makes doAction return false instead of leaving the earlier success in place.
			run(false, "ADPCURMAP", "SEND-CURRENCY", "01", "MSG-ID", "0000", "SEND-RETN-CODE", "0000");
		} finally {
			sql("ALTER TABLE CURRENCY ALTER COLUMN CNAME_T9 RENAME TO CNAME_EXG");
		}

		act("ADPCURREAITOFG", "USER", "AdpCurrEaiToFG");
		// AdpCurrEaiToFG replaces both codes in place with their ENAME values: 03 becomes JPY and
		// 99 becomes NTD.
		cvl = run(true, "ADPCURREAITOFG", "REVE-FROM-CURRENCY", "03", "REVE-TO-CURRENCY", "99");
		assertEquals("JPY", cvl.get("REVE-FROM-CURRENCY"));
		assertEquals("NTD", cvl.get("REVE-TO-CURRENCY"));
		// Without REVE-TO-CURRENCY the action fails with PA005, reported here in MSG-ID.
		assertEquals("PA005", run(false, "ADPCURREAITOFG", "REVE-FROM-CURRENCY", "01").get("MSG-ID"));
	}

	@Test
	public void accountTitlesByTheDigitsAfterTheBranch() throws Exception {
		// The two rows for title 10 differ only by CARDTYPE, so the card type sent with an account
		// decides between them.
		sql("DELETE FROM ACCTTITLE WHERE TITLEID IN ('508', '20', '10')",
				"INSERT INTO ACCTTITLE (TITLEID, CARDTYPE, TITLE) VALUES ('508', '', '綜存定期')",
				"INSERT INTO ACCTTITLE (TITLEID, CARDTYPE, TITLE) VALUES ('20', '', '活期存款')",
				"INSERT INTO ACCTTITLE (TITLEID, CARDTYPE, TITLE) VALUES ('10', '1', '支票存款')",
				"INSERT INTO ACCTTITLE (TITLEID, CARDTYPE, TITLE) VALUES ('10', '2', '限額支票存款')");
		// QRYACTDESC reads through conn_eaitxn, not conn_aptxn, and returns every title ordered by
		// TITLEID and CARDTYPE, taking no argument.
		act("QRYACTDESC", "DB", "<sif>" + DB.replace("conn_aptxn", "conn_eaitxn")
				+ "<sql type=\"query\"><![CDATA[ SELECT TITLEID, TITLE, CARDTYPE FROM ACCTTITLE ORDER BY TITLEID, CARDTYPE ]]></sql>"
				+ "<result vname=\"SEND-TITLEID\" value=\"TITLEID\"/><result vname=\"SEND-TITLE\" value=\"TITLE\"/>"
				+ "<result vname=\"SEND-CARD-TYPE\" value=\"CARDTYPE\"/></sif>");
		act("ACCTDESCMAP", "USER", "AcctDescMap");
		// The digits after the leading 002 select the title: 508 for the first account, 20 for the
		// second, and 10 with card type 2 for the third, hence 限額支票存款 rather than 支票存款.
		CVarList cvl = run(true, "ACCTDESCMAP", "SEND-ACCT-NO", "002508870218", "SEND-ACCT-NO", "002200870218",
				"SEND-ACCT-NO", "002100870219", "SEND-CARD-TYPE", "", "SEND-CARD-TYPE", "", "SEND-CARD-TYPE", "2");
		assertEquals("綜存定期,活期存款,限額支票存款", all(cvl, "SEND-ACCT-DESC"));
		cvl = run(true, "ACCTDESCMAP", "SEND-ACCT-NO", "002990870218", "SEND-ACCT-NO", "0022", "SEND-ACCT-NO", "002200870218");
		assertEquals(",,活期存款", all(cvl, "SEND-ACCT-DESC")); // no such title, too short for one, a title
		// An empty account number yields PA005.
		assertEquals("PA005", run(false, "ACCTDESCMAP", "SEND-ACCT-NO", "").get("SEND-RETN-CODE"));
		sql("ALTER TABLE ACCTTITLE ALTER COLUMN TITLE RENAME TO TITLE_T9");
		try { // the titles cannot be read, after an action that ended well
			// As with currencies, success codes already in the session must not hide the failed
			// read.
			run(false, "ACCTDESCMAP", "SEND-ACCT-NO", "002200870218", "MSG-ID", "0000", "SEND-RETN-CODE", "0000");
		} finally {
			sql("ALTER TABLE ACCTTITLE ALTER COLUMN TITLE_T9 RENAME TO TITLE");
		}
	}

	@Test
	public void bankAndBranchNames() throws Exception {
		sql("DELETE FROM DB2IBANK.BRANCH WHERE BANK_ID IN ('803', '006')",
				"DELETE FROM DB2IBANK.BANK WHERE BANK_ID IN ('803', '006')",
				"INSERT INTO DB2IBANK.BANK (BANK_ID, BANK_NAME) VALUES ('803', '範例金庫'), ('006', '合作金庫')",
				"INSERT INTO DB2IBANK.BRANCH (BANK_ID, BRANCH, BRANCH_NAME, BRANCH_ADDR, BRANCH_TEL) VALUES"
						+ " ('803', '0021', '南京分行', '台北市南京東路', '02-2222'),"
						+ " ('803', '0035', '\u3000台中分行', '台中市', '04-3333')");
		act("ADPBANKMAP", "USER", "AdpBankMap");
		// REVE-FUNC-CODE 1,3 asks for two lookups in one run: a bank name for each SEND-BANK-CODE,
		// and a bank code plus branch details for each SEND-ACCT-NO. The expected names show 006
		// found, the empty code answered with bank 803's name, and the unknown 999 left empty.
		CVarList cvl = run(true, "ADPBANKMAP", "REVE-FUNC-CODE", "1,3", "SEND-BANK-CODE", "006",
				"SEND-BANK-CODE", "", "SEND-BANK-CODE", "999", "SEND-ACCT-NO", "003512345678", "SEND-ACCT-NO",
				"002112345678");
		assertEquals("合作金庫,範例金庫,", all(cvl, "SEND-BANK-NAME"));
		// SEND-BID holds the first three digits of each account: 003 and 002.
		assertEquals("003,002", all(cvl, "SEND-BID"));
		// Index 1 is the second account, 002112345678, whose leading digits 0021 match the 南京分行
		// branch row.
		assertEquals("南京分行", cvl.get("SEND-BR-NAME", 1));
		assertEquals("台北市南京東路", cvl.get("SEND-BR-ADDR", 1));
		// Function 4 lists every branch of REVE-BANK-CODE 803 in branch order, 0021 then 0035.
		cvl = run(true, "ADPBANKMAP", "REVE-FUNC-CODE", "4", "REVE-BANK-CODE", "803");
		assertEquals("0021,0035", all(cvl, "SEND-BID"));
		assertEquals("南京分行,台中分行", all(cvl, "SEND-BR-NAME"));
		// The count is taken after the collection pause, so the comparison below sees only what
		// the failing run leaves open.
		String open = openSessions();
		assertEquals("PA005", run(false, "ADPBANKMAP", "REVE-FUNC-CODE", "5").get("SEND-RETN-CODE"));
		assertEquals(open, one(SESSIONS)); // its connection is closed
	}

	@Test
	public void traceNumbersCountUp() throws Exception {
		act("ADPGETSNO", "USER", "AdpGetSno");
		// DB-TXD-REFNO is expected to have seven characters and to be one higher on the next run,
		// so 0001234 would be followed by 0001235.
		String first = run(true, "ADPGETSNO").get("DB-TXD-REFNO");
		assertEquals(7, first.length());
		assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(run(true, "ADPGETSNO").get("DB-TXD-REFNO")));
	}

	@Test
	public void limitsAreCheckedAgainstTheAmountsUsed() throws Exception {
		// The CERTLIMIT* values give the limits: 50000 per transaction, 100000 a day and 300000 a
		// month.
		sql("DELETE FROM TXNLMT WHERE IDNO = 'A100000001'",
				"DELETE FROM DB2IBANK.GVAR WHERE VNAME LIKE 'CERTLIMIT%'",
				"INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('CERTLIMITREC', '50000'),"
						+ " ('CERTLIMITDAILY', '100000'), ('CERTLIMITMON', '300000')");
		act("UPDTXNAMT", "USER", "UpdTxnAmt");
		// txn ends with the name REVE-TXN-AMT, so with(txn, amount) completes the last pair; index
		// 5 holds the REVE-TXN-TYPE value.
		String[] txn = { "REVE-ACCT-NO", "00112345678", "SEND-ID-NO", "A100000001", "REVE-TXN-TYPE", "3",
				"SYSDATE", "20250715", "REVE-TXN-AMT" };
		assertEquals("Y", run(true, "UPDTXNAMT", with(txn, "30000")).get("SEND-UPD-SATAUS"));
		// The second update reports the amount used before it, 30000, and the table then holds
		// 30000 + 40000 = 70000 for that account and day.
		assertEquals("30000", run(true, "UPDTXNAMT", with(txn, "40000")).get("REVE-PRE-AMT"));
		assertEquals("70000", one("SELECT AMT FROM TXNLMT WHERE ACCTNO = '00112345678' AND TXNDATE = '20250715'"));
		// Without the ID, type, date and amount the update fails with PA005.
		assertEquals("PA005", run(false, "UPDTXNAMT", "REVE-ACCT-NO", "00112345678").get("SEND-RETN-CODE"));

		act("ADPTXNISOV", "USER", "AdpTxnIsov");
		// With 70000 already used that day, 30000 reaches the 100000 daily limit exactly and
		// passes. 30001 goes over it (PA003), and 50001 goes over the 50000 per-transaction limit
		// (PA006).
		run(true, "ADPTXNISOV", with(txn, "30000"));
		assertEquals("PA003", run(false, "ADPTXNISOV", with(txn, "30001")).get("SEND-RETN-CODE"));
		assertEquals("PA006", run(false, "ADPTXNISOV", with(txn, "50001")).get("SEND-RETN-CODE"));
		assertEquals("PA005", run(false, "ADPTXNISOV", "SEND-ID-NO", "A100000001").get("SEND-RETN-CODE"));
		sql("ALTER TABLE TXNLMT ALTER COLUMN AMT RENAME TO AMT_T9");
		try { // the amounts used cannot be read
			// With AMT unreadable, both the check of an amount and the limit query (REVE-SEARCH-NO
			// 1) end with PD500.
			assertEquals("PD500", run(false, "ADPTXNISOV", with(txn, "1")).get("SEND-RETN-CODE"));
			assertEquals("PD500", run(false, "ADPTXNISOV", "SEND-ID-NO", "A100000001", "REVE-SEARCH-NO", "1",
					"SYSDATE", "20250715").get("SEND-RETN-CODE"));
		} finally {
			sql("ALTER TABLE TXNLMT ALTER COLUMN AMT_T9 RENAME TO AMT");
		}

		// SMS: the host keeps no limits of this customer's own (UCPM9396 gives none), so SMSLIMIT* apply
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME LIKE 'SMSLIMIT%'",
				"INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('SMSLIMITREC', '10000'),"
						+ " ('SMSLIMITDAILY', '50000'), ('SMSLIMITMON', '100000')");
		act("UCPM9396", "TOM", "<sif><txnid>UCPM9396</txnid><argv type=\"VAR\" tomname=\"REVE-ID-NO\" value=\"SEND-ID-NO\"/></sif>");
		// Type 2 switches to the SMS limits; with SMSLIMITREC at 10000, an amount of 10000 passes
		// and 10001 fails with PA006.
		txn[5] = "2";
		// The stub host answers UCPM9396 only while this block runs and is closed after it.
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			run(true, "ADPTXNISOV", with(txn, "10000"));
			assertEquals("PA006", run(false, "ADPTXNISOV", with(txn, "10001")).get("SEND-RETN-CODE"));
		}
	}

	@Test
	public void limitQueryGivesWhatIsLeftOfTheUsersLimits() throws Exception {
		// The user's own limits are 50000, 100000 and 200000; 30000 was used on SYSDATE's day and
		// 40000 on an earlier day of the same month.
		sql("DELETE FROM TXNLMT WHERE IDNO = 'A100000002'", "DELETE FROM USRSSLINFO WHERE SID = 'A100000002'",
				"INSERT INTO USRSSLINFO (SID, RECLIMIT, DAYLIMIT, MONLIMIT) VALUES ('A100000002', 50000, 100000, 200000)",
				"INSERT INTO TXNLMT (IDNO, ACCTNO, TXNDATE, TXNTYPE, AMT) VALUES ('A100000002', '1', '20250715', '2', 30000),"
						+ " ('A100000002', '2', '20250702', '2', 40000)");
		// GETUSRSSLINFO fills SEND-RECLIMIT, SEND-DAYLIMIT and SEND-MONLIMIT from the USRSSLINFO
		// row of the SEND-ID-NO given.
		act("GETUSRSSLINFO", "DB", "<sif>" + DB + "<sql type=\"query\"><![CDATA[ SELECT RECLIMIT, DAYLIMIT, MONLIMIT"
				+ " FROM USRSSLINFO WHERE SID = '[[%%SID%%]]' ]]></sql><argv type=\"VAR\" vname=\"SID\" value=\"SEND-ID-NO\"/>"
				+ "<result vname=\"SEND-RECLIMIT\" value=\"RECLIMIT\"/><result vname=\"SEND-DAYLIMIT\" value=\"DAYLIMIT\"/>"
				+ "<result vname=\"SEND-MONLIMIT\" value=\"MONLIMIT\"/></sif>");
		act("ADPTXNISOV", "USER", "AdpTxnIsov");
		String open = openSessions();
		CVarList cvl = run(true, "ADPTXNISOV", "SEND-ID-NO", "A100000002", "REVE-SEARCH-NO", "1", "SYSDATE", "20250715");
		assertEquals(open, one(SESSIONS)); // its connection is closed
		// Per transaction the full 50000 is left; for the day 100000 - 30000 = 70000; for the
		// month 200000 - 30000 - 40000 = 130000.
		assertEquals("50000", cvl.get("SEND-TXN-RECLMT"));
		assertEquals("70000", cvl.get("SEND-TXN-DAYLMT"));
		assertEquals("130000", cvl.get("SEND-TXN-MONLMT"));
	}

	@Test
	public void foreignCurrencyHoursRestartAutomaticallyOnceTheirTimeHasCome() throws Exception {
		// FCTXNTIME supplies the hours read back below; FCTXNSTOP and FCTXNAUTOSTART each hold a
		// flag and a time, and with these values the run is expected to rewrite FCTXNSTOP to start
		// with "1,".
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME LIKE 'FCTXN%'",
				"INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('FCTXNSTOP', '0,000101000000'),"
						+ " ('FCTXNAUTOSTART', '1,0000'), ('FCTXNTIME', '0900,1530')");
		// UPDGVAR writes one GVAR value by name, taking both the name and the value from the
		// session.
		act("UPDGVAR", "DB", "<sif>" + DB + "<sql type=\"update\"><![CDATA[ UPDATE DB2IBANK.GVAR SET VALUE ="
				+ " '[[%%REVE-GVAR-VALUE%%]]' WHERE VNAME = '[[%%REVE-GVAR-VNAME%%]]' ]]></sql>"
				+ "<argv type=\"VAR\" vname=\"REVE-GVAR-VALUE\" value=\"REVE-GVAR-VALUE\"/>"
				+ "<argv type=\"VAR\" vname=\"REVE-GVAR-VNAME\" value=\"REVE-GVAR-VNAME\"/></sif>");
		// GETTXNTIME is a USER action whose SIF carries both its class and a DB query that reads
		// the GVAR row named by REVE-GVAR-VNAME.
		act("GETTXNTIME", "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.GetTxnTime\"/>" + DB
				+ "<sql type=\"query\"><![CDATA[ SELECT VNAME, VALUE FROM DB2IBANK.GVAR WHERE VNAME = '[[%%REVE-GVAR-VNAME%%]]' ]]></sql>"
				+ "<argv type=\"VAR\" vname=\"REVE-GVAR-VNAME\" value=\"REVE-GVAR-VNAME\"/>"
				+ "<result vname=\"SEND-GVAR-VNAME\" value=\"VNAME\"/><result vname=\"SEND-GVAR-VALUE\" value=\"VALUE\"/></sif>");
		String now = new java.text.SimpleDateFormat("HHmm").format(new java.util.Date());
		CVarList cvl = run(true, "GETTXNTIME", "REVE-SEARCH-NO", "2");
		assertEquals("0900", cvl.get("SEND-BUSI-STIME"));
		assertEquals("1530", cvl.get("SEND-BUSI-ETIME"));
		// Mode 1 is expected when HHmm is strictly after 0900 and at or before 1530, compared as
		// strings, which works because both are zero-padded four digits; otherwise mode 2.
		assertEquals(now.compareTo("0900") > 0 && now.compareTo("1530") <= 0 ? "1" : "2", cvl.get("SEND-OP-MODE"));
		assertTrue(one("SELECT VALUE FROM DB2IBANK.GVAR WHERE VNAME = 'FCTXNSTOP'").startsWith("1,"));

		// A stop time far ahead keeps the hours closed: PA017 with MSG-ID 3305.
		sql("UPDATE DB2IBANK.GVAR SET VALUE = '0,991231235959' WHERE VNAME = 'FCTXNSTOP'");
		cvl = run(false, "GETTXNTIME", "REVE-SEARCH-NO", "2");
		assertEquals("PA017", cvl.get("SEND-RETN-CODE"));
		assertEquals("3305", cvl.get("MSG-ID"));
		// An empty REVE-SEARCH-NO fails with MSG-ID 9990.
		assertEquals("9990", run(false, "GETTXNTIME", "REVE-SEARCH-NO", "").get("MSG-ID"));
		// The stop flag is 0 again, but the restart time of 2359 has not come unless the test runs
		// in that minute.
		sql("UPDATE DB2IBANK.GVAR SET VALUE = '0,000101000000' WHERE VNAME = 'FCTXNSTOP'",
				"UPDATE DB2IBANK.GVAR SET VALUE = '1,2359' WHERE VNAME = 'FCTXNAUTOSTART'");
		assertEquals("PA017", run(false, "GETTXNTIME", "REVE-SEARCH-NO", "2").get("SEND-RETN-CODE")); // not yet restarted

		// funds: F206 gives no cut-off time for this fund, so FUNDTXNTIME applies
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME = 'FUNDTXNTIME'",
				"INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('FUNDTXNTIME', '0900,1500')");
		// F206 passes REVE-FUND-ID to the stub host; the assertions then expect the FUNDTXNTIME
		// hours, 0900 and 1500.
		act("F206", "TOM", "<sif><txnid>F206</txnid><argv type=\"VAR\" tomname=\"REVE-FUND-ID\" value=\"REVE-FUND-ID\"/></sif>");
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			cvl = run(true, "GETTXNTIME", "REVE-SEARCH-NO", "3", "REVE-FUND-ID", "5503");
		}
		assertEquals("0900", cvl.get("SEND-BUSI-STIME"));
		assertEquals("1500", cvl.get("SEND-BUSI-ETIME"));
	}

	@Test
	public void storedTransactionsGiveTheNextScheduleNumberAndTheirFields() throws Exception {
		// Clearing PRETXN for the account makes the first schedule number predictable.
		sql("DELETE FROM PRETXN WHERE ACCTNO_FROM = '00112345678'");
		act("ADPGENSCHDNO", "USER", "AdpGenSchdNo");
		String[] acct = { "REVE-ACCT-NO", "00112345678", "REVE-DATE-PATTERN", "20250715" };
		// With no stored transaction, the first schedule number is 070001.
		assertEquals("070001", run(true, "ADPGENSCHDNO", acct).get("REVE-SCHD-SNO"));
		// Two stored transfers, with SCHDNO 070001 and 070002 and amounts 500 and 1000, each with
		// its own REVE-ACCT-NO-TO (002991, 002992) in its XML.
		for (int i = 1; i <= 2; i++)
			sql("INSERT INTO PRETXN (TXNSERNO, SCHDNO, ACCTNO_FROM, TID, XML) VALUES ('T0011234567800" + i
					+ "', '07000" + i + "', '00112345678', 'TRF', '<SEND><TxnID>TRF<RECORD><REVE-ACCT-NO-TO>00299"
					+ i + "</REVE-ACCT-NO-TO><REVE-TXN-AMT>" + i * 500 + "</REVE-TXN-AMT></RECORD></TxnID></SEND>')");
		assertEquals("070003", run(true, "ADPGENSCHDNO", acct).get("REVE-SCHD-SNO"));
		// A six-character REVE-DATE-PATTERN fails with PRE001.
		assertEquals("PRE001", run(false, "ADPGENSCHDNO", "REVE-ACCT-NO", "00112345678", "REVE-DATE-PATTERN",
				"202507").get("SEND-RETN-CODE"));

		// The SIF root here is <root>, with sif entries beside the query: each var entry copies an
		// element from every row's XML into a session variable, and the const entry adds the same
		// value once per row.
		act("ADPXMLPARSER", "USER", "<root><classname ref=\"com.ralnerel.common.adapter.AdpXMLParser\"/>"
				+ DB.replace("conn_aptxn", "conn_eaitxn") + "<sql type=\"query\"><![CDATA[ SELECT XML FROM PRETXN"
				+ " WHERE ACCTNO_FROM = '[[%%ACCTNO%%]]' ORDER BY TXNSERNO ]]></sql>"
				+ "<argv type=\"VAR\" vname=\"ACCTNO\" value=\"REVE-ACCT-NO\"/><result vname=\"SEND-SIF\" value=\"XML\"/>"
				+ "<sif type=\"var\" vname=\"SEND-ACCT-NO-TO\" value=\"REVE-ACCT-NO-TO\"/>"
				+ "<sif type=\"var\" vname=\"SEND-TXN-AMT\" value=\"REVE-TXN-AMT\"/>"
				+ "<sif type=\"const\" vname=\"SEND-KIND\" value=\"PRE\"/></root>");
		CVarList cvl = run(true, "ADPXMLPARSER", acct);
		assertEquals("002991,002992", all(cvl, "SEND-ACCT-NO-TO"));
		assertEquals("500,1000", all(cvl, "SEND-TXN-AMT"));
		assertEquals("PRE,PRE", all(cvl, "SEND-KIND"));
		// SEND-SIF, which holds the raw XML column, is gone from the session after the run.
		assertEquals(0, cvl.size("SEND-SIF"));
		// An account with no stored XML fails with PD501.
		assertEquals("PD501", run(false, "ADPXMLPARSER", "REVE-ACCT-NO", "00000000000").get("SEND-RETN-CODE"));
	}

	@Test
	public void amountsAreConvertedAtTheHostsRatesInForce() throws Exception {
		// UCPM9523 asks the host for its rate board, ADPFILTER keeps the rates of period 000
		act("UCPM9523", "TOM", "<sif><txnid>UCPM9523</txnid></sif>");
		act("ADPFILTER", "USER", "AdpFilter");
		act("ADPCURRTRANS", "USER", "AdpCurrTrans");
		act("BUSCURRTRANS", "USER", "BusCurrTrans");
		// Every conversion runs while the stub host answers UCPM9523 with its rates.
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			CVarList cvl = run(true, "ADPCURRTRANS", "REVE-FROM-CURRENCY", "01", "REVE-TO-CURRENCY", "99",
					"REVE-FROM-AMT", "100", "REVE-IS-ROUND", "1", "REVE-QRY-ND2US", "1");
			assertEquals("3050", cvl.get("SEND-TO-AMT"));
			// REVE-QRY-ND2US 1 also returns the rate, 31.00.
			assertEquals("31.00", cvl.get("SEND-ND2US-RATE"));
			String[] toUsd = { "REVE-FROM-CURRENCY", "99", "REVE-TO-CURRENCY", "01", "REVE-IS-ROUND" };
			cvl = run(true, "ADPCURRTRANS", with(toUsd, "1", "REVE-FROM-AMT", "3100"));
			// 3100 / 31.00 = 100.00 with REVE-IS-ROUND 1.
			assertEquals("100.00", cvl.get("SEND-TO-AMT"));
			assertEquals("01", cvl.get("SEND-TO-CURRENCY"));
			cvl = run(true, "ADPCURRTRANS", with(toUsd, "0", "REVE-FROM-AMT", "400000000"));
			// 400000000 / 31 = 12903225.806..., and with REVE-IS-ROUND 0 the expected result is
			// 12903225.80, with the extra digits dropped.
			assertEquals("12903225.80", cvl.get("SEND-TO-AMT"));
			assertEquals("PA005", run(false, "ADPCURRTRANS", with(toUsd, "0", "REVE-FROM-AMT", "")).get("SEND-RETN-CODE"));

			String[] bus = { "REVE-FROM-CURRENCY", "99", "REVE-TO-CURRENCY", "01", "REVE-FROM-AMT" };
			// BUSCURRTRANS expects 12903225.81 for the same amount, with the last cent rounded up.
			// With REVE-FROM-AMT 0 it works back from REVE-TO-AMT: 1000 x 31 = 31000.
			assertEquals("12903225.81", run(true, "BUSCURRTRANS", with(bus, "400000000", "REVE-TO-AMT", "0"))
					.get("SEND-TO-AMT"));
			assertEquals("31000", run(true, "BUSCURRTRANS", with(bus, "0", "REVE-TO-AMT", "1000"))
					.get("REVE-FROM-AMT"));
			// With both amounts 0 it fails with PA005.
			assertEquals("PA005", run(false, "BUSCURRTRANS", with(bus, "0", "REVE-TO-AMT", "0"))
					.get("SEND-RETN-CODE"));
		}
	}

	static String[] with(String[] vars, String... more) {
		// Returns a new array holding vars followed by more; vars itself is left untouched, so txn
		// and the other arrays can be reused across runs.
		String[] v = java.util.Arrays.copyOf(vars, vars.length + more.length);
		System.arraycopy(more, 0, v, vars.length, more.length);
		return v;
	}
}
