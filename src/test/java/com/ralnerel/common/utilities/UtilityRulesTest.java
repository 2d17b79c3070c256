/*
 * Pins the behaviour of the date, number-picture, security, var-list, virtual-account and keyboard
 * helpers with fixed inputs and expected outputs. It also checks that the database helpers close
 * every statement and connection they open, using an in-memory H2 database behind a proxy
 * connection that records statements. The log test swaps FileLog's private static config by
 * reflection and restores it in finally, so no other test sees logging switched off. The keyboard
 * test stores its boards through KeyBoardTool, apart from the H2 database of the tool test.
 */
package com.ralnerel.common.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules of DateInfo, DataInfoTool, NcrSecurity, CVarListTool, VirtualAccount and KeyBoardTool. */
public class UtilityRulesTest {

	@Test
	public void datesConvertBetweenCalendarsAndAddDays() {
		// The expected outputs trace a year shift of 1911 with month and day kept: 20050330
		// becomes 940330, and 0940330 becomes 20050330 again.
		assertEquals("940330", DateInfo.convertADtoRC("20050330", "yyyymmdd"));
		assertEquals("99999999", DateInfo.convertADtoRC("99999999", "yyyymmdd")); // sentinel kept
		// Input too short for its format yields eight zeros, in either direction, even where the
		// target format is shorter than eight digits.
		assertEquals("00000000", DateInfo.convertADtoRC("2005", "yyyymmdd"));
		assertEquals("20050330", DateInfo.convertRCtoAD("0940330", "yyymmdd"));
		assertEquals("20050402", DateInfo.addDays("20050330", 3));
		// Day arithmetic crosses months and leap days: one day before the first of March 2004 is
		// the 29th of February.
		assertEquals("20040229", DateInfo.addDays("20040301", -1));
		// Unlike the conversions, addDays hands back input it cannot use unchanged.
		assertEquals("2005", DateInfo.addDays("2005", 3));
		assertEquals("940330", DateInfo.convertADtoRC("050330", "yymmdd")); // two-digit year from 2000 on
		assertEquals("20050402", DateInfo.addDays(" 20050330 ", 3)); // fixed-width field
		assertEquals("00000000", DateInfo.convertRCtoAD("", "yyymmdd"));
		assertEquals("00000000", DateInfo.convertRCtoAD("094", "yyymmdd"));
		assertEquals("00000000", DateInfo.convertADtoRC("200", "yyyymmdd"));
		Calendar c = Calendar.getInstance();
		c.set(2005, Calendar.MARCH, 5);
		assertEquals("2005/03/05", DateInfo.convertDate(c.getTime(), DateInfo.getMappingType("YYYY/MM/DD")));
		// Type 3 writes month and day without leading zeros.
		assertEquals("2005/3/5", DateInfo.convertDate(c.getTime(), 3));
		// cdate applies the same year shift as convertRCtoAD, and a TIME in hhmm is padded with 00
		// seconds to six digits.
		assertEquals("20050330", DataInfoTool.DataTypeConvert("0940330", "cdate", "yyymmdd", 1));
		assertEquals("123000", DataInfoTool.DataTypeConvert("1230", "TIME", "hhmm"));
	}

	@Test
	public void numbersFollowTheirPictures() {
		// In S9(10)V9(2) the twelve digits after the sign split into ten integer and two decimal
		// digits: 0005280539 and 00 give -5280539.00.
		assertEquals("-5280539.00", DataInfoTool.FloatConvert("-000528053900", "S9(10)V9(2)", 0));
		assertEquals("-00005280539", DataInfoTool.ConvertFloat("-52805.39", "R9(10)(2)", DataInfoTool.NUMFORMAT_R));
		// The unsigned picture writes twelve digits with the point implied: 12.5 becomes 1250,
		// padded to 000000001250.
		assertEquals("000000001250", DataInfoTool.ConvertFloat("12.5", "9(10)(2)", DataInfoTool.NUMFORMAT));
		// The 99.99 picture puts the point after the first two digits of 1250, giving 12.50.
		assertEquals("12.50", DataInfoTool.StrConvertFloat("1250", "99.99", DataInfoTool.NUMFORMAT_9));
		// A non-digit in the value, or a picture with an unclosed bracket, yields 0.0 instead of
		// an exception.
		assertEquals("0.0", DataInfoTool.FloatConvert("12x", "S9(10)V9(2)", 0));
		assertEquals("0.0", DataInfoTool.FloatConvert("12", "S9(10", 0));
	}

	@Test
	public void aTracedVarListKeepsEveryValueAndMasksTheHiddenOne() {
		CVarList v = new CVarList();
		v.add("A", "1");
		v.add("PWD", "secret");
		v.add("A", "2");
		// Values of one name are joined with " , " on a single line, each name's line ends in
		// CRLF, and only the value of the named field is masked.
		assertEquals("A = 1 , 2\r\nPWD = ******\r\n", UserTools.VarListToString(v, "PWD"));
	}

	@Test
	public void aVarListItemIsReplacedWhateverTheCaseOfItsKey() {
		com.ralnerel.common.var.VarList vl = new com.ralnerel.common.var.VarList();
		// Replacing the same record and item twice leaves one item holding the last value, and
		// later lookups match record and item names whatever their case.
		vl.replace("rec", "acct", "1");
		vl.replace("rec", "acct", "2");
		assertEquals(1, vl.Item("rec").length());
		assertEquals("2", vl.Item("REC").Item("Acct").value);
	}

	@Test
	public void securedFieldsAreDecodedFromASof() {
		// Mode 1 encodes and mode 0 decodes, so the two calls round-trip the PIN.
		String hidden = NcrSecurity.SysDesFun("1234", 1);
		assertEquals("01030107", hidden);
		assertEquals("1234", NcrSecurity.SysDesFun(hidden, 0));
		assertEquals("4142", NcrSecurity.txnSecurity("AB", "none"));
		// The function name is matched after trimming and regardless of case.
		assertEquals(NcrSecurity.SECDESYSDES, NcrSecurity.getfunccode(" desysdes "));
		// data longer than 16 characters is shuffled in its first 16
		assertEquals(NcrSecurity.txnSecurity("0123456789ABCDEF", "shuffled"), NcrSecurity.txnSecurity("0123456789ABCDEF01", "shuffled"));

		CVarList cvl = new CVarList();
		// The message nests SEND-RETN-CODE inside TxnID and the secured field inside RECORD; the
		// SECURITY attribute has the builder decode the value, so the PIN arrives plain, and
		// SYSDATE is added as an eight-character date.
		assertEquals(CVarListTool.BUILD_FINISH, CVarListTool.buildVarList(CVarListTool.TYPE_RECORD,
				"<SEND><TxnID>T1<SEND-RETN-CODE>0000</SEND-RETN-CODE><RECORD><REVE-PIN SECURITY='DESYSDES'>" + hidden
						+ "</REVE-PIN><REVE-NAME>n</REVE-NAME></RECORD></TxnID><SYSMSG><MSG-ID>0000</MSG-ID></SYSMSG></SEND>", cvl));
		assertEquals("1234", cvl.get("REVE-PIN"));
		assertEquals("n", cvl.get("REVE-NAME"));
		assertEquals("0000", cvl.get("SEND-RETN-CODE"));
		assertEquals(8, cvl.get("SYSDATE").length());
		// The same list is reused: a blank message and an unclosed root both fail, and afterwards
		// MSG-ID holds 9990 in place of the 0000 parsed earlier.
		assertEquals(CVarListTool.BUILD_FAIL, CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, " ", cvl));
		assertEquals(CVarListTool.BUILD_FAIL, CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, "<SEND>", cvl));
		assertEquals("9990", cvl.get("MSG-ID"));
	}

	@Test
	public void virtualAccountsCarryTheirCheckDigit() {
		// The one-argument form appends a single check digit to the thirteen given digits.
		assertEquals("66600123456784", VirtualAccount.getVirtualAccount("6660012345678")); // digit sum 54
		assertTrue(VirtualAccount.checkVirtualAccount("66600123456784"));
		assertFalse(VirtualAccount.checkVirtualAccount("66600123456785"));
		// With an amount the digit differs, and checking against 131 instead of 130 fails, so the
		// amount enters the digit.
		assertEquals("99901890301017", VirtualAccount.getVirtualAccount("9990189030101", 130)); // weighted, with the amount
		assertTrue(VirtualAccount.checkVirtualAccount("99901890301017", 130));
		assertFalse(VirtualAccount.checkVirtualAccount("99901890301017", 131));
		// The leading digits decide the outcome: this account comes back unchanged and passes the
		// check, another prefix gives an empty string, and a number shorter than thirteen digits
		// gives null.
		assertEquals("2000012345678", VirtualAccount.getVirtualAccount("2000012345678")); // no check digit
		assertTrue(VirtualAccount.checkVirtualAccount("2000012345678"));
		assertEquals("", VirtualAccount.getVirtualAccount("0500012345678"));
		assertNull(VirtualAccount.getVirtualAccount("66600123"));
	}

	@Test
	public void stringsAndArgvsAreAdopted() {
		StringAdopt sa = new StringAdopt();
		sa.setNewString("0123456789", ""); // the system encoding
		// getSubstring takes a zero-based start and a length: start 3 and length 3 give 345.
		assertEquals(10, sa.getStrLength());
		assertEquals("345", sa.getSubstring(3, 3));
		CVarList session = new CVarList();
		session.add("SRC", "v");
		UITCXmlDoc argv = new UITCXmlDoc();
		argv.loadxml("<a><argv vname='DST' value='SRC' type='var'/></a>");
		// A var argv copies the session value named by value into vname; this call passes true,
		// and the copy is also expected in the session itself.
		assertEquals("v", AdapterTools.buildAdaptiveArgv(true, session, argv).get("DST"));
		assertEquals("v", session.get("DST"));
	}

	@Test
	public void logTypesSwitchedOffWriteNothing() throws Exception {
		// The names follow FileLog's pattern plus today's yyyyMMdd; deleting them first makes the
		// existence checks reflect only this test.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File out = new File("target/" + FileLog.FILEPAT_OUT + day + ".log"), err = new File("target/" + FileLog.FILEPAT_ERR + day + ".log");
		out.delete();
		err.delete();
		UITCXmlDoc off = new UITCXmlDoc();
		off.loadxml("<logconfig><stdtrace isdump='0' filepath='target/'/><stderr isdump='0' filepath='target/'/></logconfig>");
		Field config = FileLog.class.getDeclaredField("config");
		config.setAccessible(true);
		try {
			// The static field gets a config with isdump 0 for both log types; loadConfig in
			// finally brings the normal config back even if a log call throws.
			config.set(null, off);
			FileLog.stdOut("off");
			FileLog.stdErr(new Exception("off"));
		} finally {
			FileLog.loadConfig();
		}
		// Checked after the reload, so reloading the config must not create today's files either.
		assertFalse(out.exists());
		assertFalse(err.exists());
	}

	/** A connection that keeps the statements it hands out and, as strict drivers do, refuses commit under autocommit. */
	static Connection strict(Connection cn, List<Statement> made) {
		// Every call goes to the real connection; Statement results are recorded so they can be
		// checked later, and InvocationTargetException is unwrapped so callers see the driver's
		// own SQLException.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			if (m.getName().equals("commit") && cn.getAutoCommit())
				throw new SQLException("commit in autocommit mode");
			try {
				Object r = m.invoke(cn, a);
				if (r instanceof Statement)
					made.add((Statement) r);
				return r;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	static void assertAllClosed(List<Statement> made) throws SQLException {
		// An empty list fails, so a call that opened no statement cannot pass the closed check.
		assertFalse(made.isEmpty());
		for (Statement st : made)
			assertTrue(st.isClosed());
	}

	@Test
	public void dbToolsCloseWhatTheyOpenAndReadNullsAsEmpty() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; the XML maps
		// tag conn_t to it and names the queries the helpers run.
		String url = "jdbc:h2:mem:utility24;DB_CLOSE_DELAY=-1";
		UITCXmlDoc cfg = new UITCXmlDoc();
		cfg.loadxml("<c><conn_t type='driver' dbdriver='org.h2.Driver' dsn='" + url + "' user='sa' pass=''/>"
				+ "<nulls>SELECT CAST(NULL AS VARCHAR(5)) AS N, CAST(NULL AS DATE) AS D, CAST(NULL AS DECIMAL(5,2)) AS M, 'x' AS X</nulls>"
				+ "<bad>SELECT * FROM NOWHERE</bad></c>");
		try (Connection cn = DriverManager.getConnection(url, "sa", ""); Statement st = cn.createStatement()) {
			// The table exists because the INSBEGLOG and loop statements below write into it, as
			// the final id list shows.
			st.execute("CREATE TABLE EAISVCBEGIN (LOGID VARCHAR(20) NOT NULL PRIMARY KEY, TID VARCHAR(10), STARTTIME VARCHAR(14),"
					+ " COMEFROM VARCHAR(16), SIF CLOB)");
			List<Statement> made = new ArrayList<Statement>();
			Connection sc = strict(cn, made);
			// A NULL column reads as an empty string, and every statement the helper opened
			// through the proxy must be closed afterwards.
			CVarList row = DBTools.executeQuery(sc, cfg, "nulls", new CVarList());
			assertEquals("", row.get("N"));
			assertEquals("x", row.get("X"));
			assertAllClosed(made);
			CVarList data = new CVarList();
			// buildDBData names columns with a DB_ prefix, and a NULL DATE also becomes an empty
			// string.
			try (ResultSet rs = cn.createStatement().executeQuery(cfg.getNodeValue("nulls"))) {
				assertTrue(CVarListTool.buildDBData(rs, data));
			}
			assertEquals("", data.get("DB_D"));
			assertEquals("x", data.get("DB_X"));
			// Three failing calls each open their own conn_t connection; afterwards H2 must report
			// one session, this test's own, so each failed call closed what it opened.
			for (int i = 0; i < 3; i++)
				assertThrows(SQLException.class, () -> DBTools.executeQueryForRS(cfg, "conn_t", "bad", new CVarList()));
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
				rs.next();
				assertEquals(1, rs.getInt(1)); // only this one
			}

			CVarList log = new CVarList();
			log.add("LOGID", "L1");
			assertTrue(DBTools.executeUpdate(sc, "INSBEGLOG", log, true));
			CVarList rows = new CVarList();
			rows.add("DB-KEY", "LOGID");
			rows.add("LOGID", "L2");
			rows.add("LOGID", "L3");
			assertTrue(DBTools.updateBatchRec(sc, rows, "INSBEGLOG", true));
			rows.replace("LOGID", 1, "L2"); // a row that fails: the batch fails, and the caller rolls back
			rows.replace("LOGID", 0, "L4");
			// After the two replacements the batch is L4 then L2; L2 repeats a primary key, so the
			// batch fails and the rollback takes L4 with it.
			assertFalse(DBTools.updateBatchRec(sc, rows, "INSBEGLOG", false));
			cn.rollback();
			// Autocommit is switched back on so the loop transaction starts from the JDBC default.
			cn.setAutoCommit(true);

			// Clearing the record keeps only the loop call's statements, and two are expected for
			// the two LOGID values.
			made.clear();
			UITCXmlDoc sif = new UITCXmlDoc();
			sif.loadxml("<sif><conn isautocommit='1'/><sql type='update' isloop='1' loopargv='LOGID'>INSERT INTO EAISVCBEGIN (LOGID) VALUES (?)</sql>"
					+ "<argv type='VAR' vname='?' value='LOGID' preIdx='1'/></sif>");
			CVarList loop = new CVarList();
			loop.add("LOGID", "L5");
			loop.add("LOGID", "L6");
			assertEquals(1, DBTxnTool.callDBTxn(sc, loop, sif));
			assertEquals(2, made.size());
			assertAllClosed(made);
			// LISTAGG sorts the ids so the check does not depend on insert order; L4 is absent,
			// and L5 and L6 come from the loop.
			try (ResultSet rs = st.executeQuery("SELECT LISTAGG(LOGID, ',') WITHIN GROUP (ORDER BY LOGID) FROM EAISVCBEGIN")) {
				rs.next();
				assertEquals("L1,L2,L3,L5,L6", rs.getString(1));
			}
		}
	}

	@Test
	public void keyBoardsAreBuiltAndStored() {
		// Ranges expand in character order even when written backwards, so c-a adds abc; a key
		// repeated across parts, as 2 inside 1-3, gives null.
		assertEquals("1235abc", KeyBoardTool.toKeys("1-3,5,c-a"));
		assertNull(KeyBoardTool.toKeys("1-3,2"));
		// Seven keys of four characters each give 28 characters, checked below as seven distinct
		// codes.
		String codes = KeyBoardTool.newKeyBoard(7);
		assertEquals(28, codes.length());
		Set<String> distinct = new HashSet<String>();
		for (int i = 0; i < codes.length(); i += 4)
			distinct.add(codes.substring(i, i + 4));
		assertEquals(7, distinct.size());
		// XOR with the same key twice restores the codes, and a key that does not fit gives null.
		assertEquals(codes, KeyBoardTool.xorKeyCode(KeyBoardTool.xorKeyCode(codes, "1A2B"), "1A2B"));
		assertNull(KeyBoardTool.xorKeyCode(codes, "XYZ"));
		// Each letter maps to the code at its position: 2 is the second letter, so it gets
		// characters 4 to 8.
		CVarList board = KeyBoardTool.buildKeyBoardVar(codes, "1235abc", false);
		assertEquals(codes.substring(4, 8), board.get("2"));

		CVarList rows = new CVarList();
		for (String idx : new String[] { "1", "2" }) {
			rows.add("IDX", idx);
			rows.add("KEYCODE", codes);
			rows.add("KEYLETTER", "1235ab" + idx);
		}
		// Two boards whose letters differ only in the last character; exactly these two are stored
		// afterwards, so the reset replaces rather than adds.
		assertTrue(KeyBoardTool.dbResetKeyBoards(rows));
		CVarList one = new CVarList();
		assertEquals(1, KeyBoardTool.dbSelectKeyBoard("2", one));
		assertEquals("1235ab2", one.get("KEYLETTER"));
		assertEquals(2, KeyBoardTool.dbSelectKeyBoards(new CVarList()));
	}
}
