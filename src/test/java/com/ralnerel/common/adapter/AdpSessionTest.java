/*
 * Setup writes every ACTINFO row once, through act, plus one SVCINFO row, ADP2SVC, that runs the
 * sort adapter inside a service. Tests build a session with vars, run an action with run, and join
 * multi-valued results with all. Each test checks the variables left in the session. For bad input
 * it checks the code left in SEND-RETN-CODE or MSG-ID.
 */
package com.ralnerel.common.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SvcInfo;
import com.ralnerel.common.utilities.SysInfo;

/** The adapters that transform the session, each run as a USER action from its ACTINFO row. */
public class AdpSessionTest {

	/**
	 * Every row is written, reloaded and run through this one connection tag.
	 */
	private static final String CONN = ActionInfo.TAG_CONN_EAITXN;
	/**
	 * One SOF schema is shared by every action and by ADP2SVC.
	 */
	private static final String SOF = "<SEND><TxnID>[[%%REVE-CODE%%]]<SEND-RETN-CODE>[[%%SEND-RETN-CODE%%]]</SEND-RETN-CODE></TxnID>"
			+ "<SYSMSG><MSG-ID>[[%%MSG-ID%%]]</MSG-ID></SYSMSG></SEND>";

	@BeforeAll
	static void actions() throws Exception {
		// Encodes REVE-PWD and the constant "memo 1" with REVE-ID-NO as the key. It then decodes
		// both encodings back into SEND-PWD and SEND-MEMO.
		act("ADP2CODECVT", "AdpCodeCvt", "<encode vname=\"SEND-PWD-ENC\" value=\"REVE-PWD\" type=\"var\" argv=\"REVE-ID-NO\"/>"
				+ "<encode vname=\"SEND-MEMO-ENC\" value=\"memo 1\" argv=\"REVE-ID-NO\"/>"
				+ "<decode vname=\"SEND-PWD\" value=\"SEND-PWD-ENC\" type=\"var\" argv=\"REVE-ID-NO\"/>"
				+ "<decode vname=\"SEND-MEMO\" value=\"SEND-MEMO-ENC\" type=\"var\" argv=\"REVE-ID-NO\"/>");
		// Empty bodies leave these adapters to read only the session variables each test supplies.
		act("ADP2CONVDATE", "AdpConvertDate", "");
		act("ADP2FILTER", "AdpFilter", "");
		// The vname sid feeds the [[%%SID%%]] placeholder. The LOOP_SEC block repeats once per
		// SEND-ACCT value, with G_INDEX counting from 1.
		act("ADP2HTMLCVT", "AdpHtmlCvt", "<pst type=\"const\" vname=\"REVE-IS-PATH\" value=\"0\"/>"
				+ "<pst type=\"var\" vname=\"sid\" value=\"REVE-ID-NO\"/>"
				+ "<pst type=\"const\" vname=\"SEND-HTML-CONTENT\">\n<![CDATA[<p>[[%%SID%%]]</p>\n[[%%LOOP_SEC SEND-ACCT%%]]\n"
				+ "<li>[[%%G_INDEX%%]] [[%%SEND-ACCT%%]] [[%%SEND-AMT%%]]</li>\n[[%%ELOOP_SEC%%]]\n]]>\n</pst>");
		// Renders the template first, then queries ACTINFO for the row named by REVE-ACT and puts
		// its ACTDESC in SEND-ACT-DESC.
		act("ADP2HTMLSQL", "AdpHtmlCvt", "<pst type=\"const\" vname=\"REVE-IS-PATH\" value=\"0\"/>"
				+ "<pst type=\"const\" vname=\"SEND-HTML-CONTENT\">\n<![CDATA[<b>[[%%REVE-ACT%%]]</b>]]>\n</pst>"
				+ "<conn ver=\"2\" dsn=\"conn_eaitxn\"/>"
				+ "<sql type=\"query\"><![CDATA[SELECT ACTDESC FROM ACTINFO WHERE ACTNAME = '[[%%NAME%%]]']]></sql>"
				+ "<argv type=\"VAR\" vname=\"NAME\" value=\"REVE-ACT\"/><result vname=\"SEND-ACT-DESC\" value=\"ACTDESC\"/>");
		// Runs ADP2ENCODE once per REVE-PWD value. The current value is exposed as LOOP-PWD, and
		// REVE-PWD and REVE-ID-NO are passed by position to the nested action. Each SEND-PWD-ENC
		// is gathered into LOOP-ENC.
		act("ADP2LOOP", "AdpLoopAction", "<condition type=\"VAR\" value=\"REVE-PWD\" rename=\"LOOP-PWD\"/>"
				+ "<argv type=\"VAR\" tomname=\"REVE-PWD\" value=\"REVE-PWD\"/>"
				+ "<argv type=\"VAR\" tomname=\"REVE-ID-NO\" value=\"REVE-ID-NO\"/>"
				+ "<action para=\"ADP2ENCODE\" conntag=\"conn_eaitxn\"/><result value=\"SEND-PWD-ENC\" vname=\"LOOP-ENC\"/>");
		act("ADP2ENCODE", "AdpCodeCvt", "<encode vname=\"SEND-PWD-ENC\" value=\"REVE-PWD\" type=\"var\" argv=\"REVE-ID-NO\"/>");
		act("ADP2DECODE", "AdpCodeCvt", "<decode vname=\"SEND-PWD\" value=\"SEND-PWD-ENC\" type=\"var\" argv=\"REVE-ID-NO\"/>");
		// Same loop, but each value is encoded by ADP2ENCODE and then decoded by ADP2DECODE,
		// gathering SEND-PWD into LOOP-DEC.
		act("ADP2LOOP2", "AdpLoopAction", "<condition type=\"VAR\" value=\"REVE-PWD\" rename=\"LOOP-PWD\"/>"
				+ "<argv type=\"VAR\" tomname=\"REVE-PWD\" value=\"REVE-PWD\"/><argv type=\"VAR\" tomname=\"REVE-ID-NO\" value=\"REVE-ID-NO\"/>"
				+ "<action para=\"ADP2ENCODE\" conntag=\"conn_eaitxn\"/><action para=\"ADP2DECODE\" conntag=\"conn_eaitxn\"/>"
				+ "<result value=\"SEND-PWD\" vname=\"LOOP-DEC\"/>");
		act("ADP2PARSEXML", "AdpParseXML", "");
		act("ADP2SECU", "AdpSecuField", "");
		// CONST sets REVE-COMMAND, and the two VAR entries copy every value of their source. MULTI
		// joins its subargv parts into one value.
		act("ADP2SNOOP", "AdpSnoop", "<argv type=\"CONST\" vname=\"REVE-COMMAND\" value=\"0\"/>"
				+ "<argv type=\"VAR\" vname=\"REVE-ACCT\" value=\"SEND-ACCT-NO\"/>"
				+ "<argv type=\"VAR\" vname=\"REVE-ID\" value=\"SEND-ID-NO\"/>"
				+ "<argv type=\"MULTI\" vname=\"REVE-ID-INFO\" value=\"\"><subargv type=\"CONST\" value=\"ID:\"/>"
				+ "<subargv type=\"VAR\" value=\"SEND-ID-NO\"/></argv>");
		// An argv with no vname, which the snoop test expects to fail.
		act("ADP2SNOOPBAD", "AdpSnoop", "<argv type=\"CONST\" value=\"0\"/>");
		act("ADP2SORT", "AdpSort", "");
		act("ADP2SQLCONS", "AdpSqlCons", "");
		// to="RC" turns the AD date into ROC form, and the entry without to turns SEND-BIRTH-RC
		// back. The constant containing a letter is not a valid date.
		act("ADP2YEAR", "AdpYearCvt", "<argv type=\"var\" vname=\"SEND-BIRTH-RC\" value=\"SEND-BIRTH-DATE\" to=\"RC\"/>"
				+ "<argv type=\"var\" vname=\"SEND-BIRTH-AD\" value=\"SEND-BIRTH-RC\"/>"
				+ "<argv type=\"const\" vname=\"SEND-BAD-DATE\" value=\"94A330\" to=\"RC\"/>");
		try (Connection cn = DBToolKit.newConnection(CONN)) {
			cn.createStatement().executeUpdate("DELETE FROM SVCINFO WHERE SVCNAME = 'ADP2SVC'");
			PreparedStatement ps = cn.prepareStatement("INSERT INTO SVCINFO (SVCNAME, ACTSCHEMA, SOFSCHEMA, SVCDESC) VALUES ('ADP2SVC', ?, ?, '')");
			// ADP2SORT sorts SEND-ACCT by its own values. The result element then copies every
			// sorted value into OUT-ACCT.
			ps.setString(1, "<service><action para=\"ADP2SORT\"><![CDATA[<p><argv type=\"CONST\" vname=\"REVE-SORT-PARA\" value=\"SEND-ACCT\"/>"
					+ "<argv type=\"CONST\" vname=\"REVE-SORT-CODE\" value=\"SEND-ACCT\"/><result vname=\"OUT-ACCT\" value=\"SEND-ACCT\"/></p>]]></action></service>");
			ps.setString(2, SOF);
			ps.executeUpdate();
			// Committed when the connection is not in auto-commit mode, so the rows persist after
			// close.
			if (!cn.getAutoCommit())
				cn.commit();
		}
		// Reloaded once after all rows are written; act itself never reloads.
		SysInfo.reloadDOM(CONN);
	}

	private static void act(String name, String cls, String body) throws Exception {
		// Wraps the body in a root element that names the adapter class in
		// com.ralnerel.common.adapter.
		String sif = "<root><classname ref=\"com.ralnerel.common.adapter." + cls + "\"/>" + body + "</root>";
		try (Connection cn = DBToolKit.newConnection(CONN)) {
			PreparedStatement ps = cn.prepareStatement("DELETE FROM ACTINFO WHERE ACTNAME = ?");
			ps.setString(1, name);
			ps.executeUpdate();
			ps = cn.prepareStatement("INSERT INTO ACTINFO (ACTNAME, ACTTYPE, SIFSCHEMA, SOFSCHEMA, ACTDESC) VALUES (?, 'USER', ?, ?, ?)");
			ps.setString(1, name);
			ps.setString(2, sif);
			ps.setString(3, SOF);
			// ACTDESC is the class name plus " test", which htmlCvtRunsItsSqlStepAfterRendering
			// reads back as "AdpSort test".
			ps.setString(4, cls + " test");
			ps.executeUpdate();
			if (!cn.getAutoCommit())
				cn.commit();
		}
	}

	/** Session from name/value pairs; a name given twice gets two values. */
	private static CVarList vars(String... nv) {
		CVarList cvl = new CVarList();
		// nv must hold an even count; otherwise the last name has no value and the index goes out
		// of bounds.
		for (int i = 0; i < nv.length; i += 2)
			cvl.add(nv[i], nv[i + 1]);
		return cvl;
	}

	private static boolean run(String act, CVarList cvl) {
		return new ActionInfo().doAction(CONN, act, cvl);
	}

	private static String all(CVarList cvl, String name) {
		StringBuilder sb = new StringBuilder();
		// Values are joined by commas in stored order, and a missing name gives "".
		for (int i = 0; i < cvl.size(name); i++)
			sb.append(i == 0 ? "" : ",").append(cvl.get(name, i));
		return sb.toString();
	}

	@Test
	public void codeCvtDecodesWhatItEncodedAndWantsAKey() {
		// The key comes from REVE-ID-NO. The encoded password must differ from the plain one yet
		// still decode to it.
		CVarList cvl = vars("REVE-ID-NO", "Z100000000A", "REVE-PWD", "secret1");
		assertTrue(run("ADP2CODECVT", cvl));
		assertNotEquals("secret1", cvl.get("SEND-PWD-ENC"));
		assertEquals("secret1", cvl.get("SEND-PWD"));
		assertEquals("memo 1", cvl.get("SEND-MEMO"));

		// Without REVE-ID-NO the action fails with PA015.
		cvl = vars("REVE-PWD", "secret1");
		assertFalse(run("ADP2CODECVT", cvl));
		assertEquals("PA015", cvl.get("SEND-RETN-CODE"));
	}

	@Test
	public void convertDateWritesTheSystemDateAndTimeInWords() {
		// SYSDATE 20051215 with SYSTIME 201112 gives 2005年12月15日20時11分, dropping the seconds.
		// Without SYSTIME the action fails with MSG-ID PA005.
		CVarList cvl = vars("REVE-CONV-TYPE", "1", "SYSDATE", "20051215", "SYSTIME", "201112");
		assertTrue(run("ADP2CONVDATE", cvl));
		assertEquals("2005年12月15日20時11分", cvl.get("SEND-DATE-TIME"));

		cvl = vars("REVE-CONV-TYPE", "1", "SYSDATE", "20051215");
		assertFalse(run("ADP2CONVDATE", cvl));
		assertEquals("PA005", cvl.get("MSG-ID"));
	}

	@Test
	public void filterKeepsTheMatchingRowsOfEveryListedColumn() {
		// Codes 50 and 775 are checked at TXN-INDEX 3. They begin at the fourth character of
		// 00450111 and 00477511, but not of 00451111 or the empty value. So rows 1 and 3 stay, and
		// SEND-TITLE keeps the same rows, t1 and t3.
		CVarList cvl = vars("TXN-PARA", "SEND-ACCT-NO,SEND-TITLE", "TXN-CODE", "50,775", "TXN-INDEX", "3",
				"SEND-ACCT-NO", "00450111", "SEND-ACCT-NO", "00451111", "SEND-ACCT-NO", "00477511", "SEND-ACCT-NO", "",
				"SEND-TITLE", "t1", "SEND-TITLE", "t2", "SEND-TITLE", "t3", "SEND-TITLE", "t4");
		assertTrue(run("ADP2FILTER", cvl));
		assertEquals("00450111,00477511", all(cvl, "SEND-ACCT-NO"));
		assertEquals("t1,t3", all(cvl, "SEND-TITLE"));

		// A non-numeric TXN-INDEX fails with PA005.
		cvl = vars("TXN-PARA", "SEND-ACCT-NO", "TXN-CODE", "50", "TXN-INDEX", "x", "SEND-ACCT-NO", "00450111");
		assertFalse(run("ADP2FILTER", cvl));
		assertEquals("PA005", cvl.get("SEND-RETN-CODE"));
	}

	@Test
	public void htmlCvtRendersItsTemplateWithALoop() {
		// SEND-ACCT and SEND-AMT are read in parallel by position. Line breaks are stripped before
		// comparing.
		CVarList cvl = vars("REVE-ID-NO", "Y120084815A", "SEND-ACCT", "A1", "SEND-ACCT", "A2", "SEND-AMT", "10", "SEND-AMT", "20");
		assertTrue(run("ADP2HTMLCVT", cvl));
		assertEquals("<p>Y120084815A</p><li>1 A1 10</li><li>2 A2 20</li>", cvl.get("SEND-HTML-CONTENT").replaceAll("[\r\n]", ""));
	}

	@Test
	public void htmlCvtRunsItsSqlStepAfterRendering() {
		// ADP2SORT exists, so the query finds the description written by act. An unknown name
		// makes the query step fail with PD501.
		CVarList cvl = vars("REVE-ACT", "ADP2SORT");
		assertTrue(run("ADP2HTMLSQL", cvl));
		assertEquals("<b>ADP2SORT</b>", cvl.get("SEND-HTML-CONTENT"));
		assertEquals("AdpSort test", cvl.get("SEND-ACT-DESC"));

		cvl = vars("REVE-ACT", "NOSUCHACTION");
		assertFalse(run("ADP2HTMLSQL", cvl));
		assertEquals("PD501", cvl.get("SEND-RETN-CODE"));
	}

	@Test
	public void loopActionRunsTheNestedActionOncePerValue() {
		// The third password pairs with an empty key. The loop still records an entry for it, so
		// LOOP-ENC keeps three entries aligned with the three passwords.
		CVarList cvl = vars("REVE-PWD", "pw1", "REVE-PWD", "pw2", "REVE-PWD", "pw3",
				"REVE-ID-NO", "K1", "REVE-ID-NO", "K2", "REVE-ID-NO", "");
		assertTrue(run("ADP2LOOP", cvl));
		// A direct run of ADP2ENCODE on pw2 with key K2 gives the value the loop must store at
		// index 1.
		CVarList one = vars("REVE-PWD", "pw2", "REVE-ID-NO", "K2");
		assertTrue(run("ADP2ENCODE", one));
		assertEquals("pw1,pw2,pw3", all(cvl, "LOOP-PWD"));
		assertEquals(3, cvl.size("LOOP-ENC"));
		assertEquals(one.get("SEND-PWD-ENC"), cvl.get("LOOP-ENC", 1));
		assertEquals("", cvl.get("LOOP-ENC", 2)); // no key: that run failed

		cvl = vars("REVE-ID-NO", "K1");
		// With no REVE-PWD value to loop over, the action fails with MSG-ID 3000.
		assertFalse(run("ADP2LOOP", cvl));
		assertEquals("3000", cvl.get("MSG-ID"));

		cvl = vars("REVE-PWD", "pw2", "REVE-PWD", "pw2", "REVE-ID-NO", "K1", "REVE-ID-NO", "K2");
		assertTrue(run("ADP2LOOP", cvl)); // a loop value given twice runs twice
		assertEquals(one.get("SEND-PWD-ENC"), cvl.get("LOOP-ENC", 1));
		// The same password is encoded once with key K1 and once with K2, so the two entries
		// differ.
		assertNotEquals(cvl.get("LOOP-ENC", 0), cvl.get("LOOP-ENC", 1));
		cvl = vars("REVE-PWD", "pw1", "REVE-PWD", "pw2", "REVE-ID-NO", "K1", "REVE-ID-NO", "K2");
		assertTrue(run("ADP2LOOP2", cvl)); // each value is encoded, then decoded
		assertEquals("pw1,pw2", all(cvl, "LOOP-DEC"));
	}

	@Test
	public void parseXmlAddsTheRecordFieldsOfEachListedVariable() {
		String sof = "<?xml version='1.0' encoding='Big5'?><SEND><TxnID>T1<SEND-RETN-CODE>0000</SEND-RETN-CODE></TxnID>"
				+ "<SYSMSG><MSG-ID>0000</MSG-ID></SYSMSG><RECORD><SEND-NAME>%s</SEND-NAME><SEND-AMT>%s</SEND-AMT></RECORD></SEND>";
		// Each name in REVE-P-FIELD holds a whole XML reply, and the RECORD fields of both replies
		// are added in list order. The leading space before the first reply is tolerated, and the
		// non-ASCII name comes through the Big5 declaration intact.
		CVarList cvl = vars("REVE-P-FIELD", "SEND-SOF1,SEND-SOF2",
				"SEND-SOF1", " " + String.format(sof, "王小明", "10"), "SEND-SOF2", String.format(sof, "B", "20"));
		assertTrue(run("ADP2PARSEXML", cvl));
		assertEquals("王小明,B", all(cvl, "SEND-NAME"));
		assertEquals("10,20", all(cvl, "SEND-AMT"));

		// Without REVE-P-FIELD the action fails with PA005.
		cvl = vars("SEND-SOF1", String.format(sof, "A", "10"));
		assertFalse(run("ADP2PARSEXML", cvl));
		assertEquals("PA005", cvl.get("SEND-RETN-CODE"));
	}

	@Test
	public void secuFieldMasksEachListedField() {
		// REVE-FEILD keeps that spelling, and positions are 0-based and inclusive. Positions 2 to
		// 8 with '#' turn X100000000A into X1#######0A. Start 5 with no end masks 000100000001
		// from the sixth character to the end. Empty entries mask the whole card number, using X
		// when no character is given.
		CVarList cvl = vars("SEND-ID-NO", "X100000000A", "SEND-ACCT-NO", "000100000001", "SEND-CARD-NO", "1234567812345678",
				"REVE-FEILD", "SEND-ID-NO,SEND-ACCT-NO,SEND-CARD-NO", "REVE-START-IDX", "2,5",
				"REVE-END-IDX", "8,,", "REVE-REPLACE-CHAR", "#,,");
		assertTrue(run("ADP2SECU", cvl));
		assertEquals("X1#######0A", cvl.get("SEND-ID-NO"));
		assertEquals("00010XXXXXXX", cvl.get("SEND-ACCT-NO"));
		assertEquals("XXXXXXXXXXXXXXXX", cvl.get("SEND-CARD-NO")); // no index or character given for it: all of it
	}

	@Test
	public void snoopCopiesSetsAndJoinsVariables() {
		// REVE-ACCT receives both values of SEND-ACCT-NO, and REVE-ID-INFO joins "ID:" with
		// SEND-ID-NO.
		CVarList cvl = vars("SEND-ACCT-NO", "A1", "SEND-ACCT-NO", "A2", "SEND-ID-NO", "A123456789");
		assertTrue(run("ADP2SNOOP", cvl));
		assertEquals("0", cvl.get("REVE-COMMAND"));
		assertEquals("A1,A2", all(cvl, "REVE-ACCT"));
		assertEquals("A123456789", cvl.get("REVE-ID"));
		assertEquals("ID:A123456789", cvl.get("REVE-ID-INFO"));

		cvl = vars("SEND-ID-NO", "A123456789");
		// ADP2SNOOPBAD fails with MSG-ID PA005.
		assertFalse(run("ADP2SNOOPBAD", cvl));
		assertEquals("PA005", cvl.get("MSG-ID"));
	}

	@Test
	public void serviceResultCopiesEveryValueOfTheActionOutput() {
		// The three SEND-ACCT values come back sorted as A,B,C, each copied into OUT-ACCT, and
		// MSG-ID is 0000.
		CVarList cvl = vars("REVE-CODE", "ADP2SVC", "SEND-ACCT", "B", "SEND-ACCT", "C", "SEND-ACCT", "A");
		new SvcInfo().doService(cvl, CONN);
		assertEquals("0000", cvl.get("MSG-ID"));
		assertEquals("A,B,C", all(cvl, "OUT-ACCT"));
	}

	@Test
	public void sortReordersTheRowsByTheirKey() {
		// The rows are (SEND-CUR, SEND-AMT) = (01,300), (02,100), (01,500). The expected A2,A3,A1
		// is that order from highest key to lowest, and SEND-AMT moves with its row.
		CVarList cvl = vars("REVE-SORT-PARA", "SEND-ACCT,SEND-AMT", "REVE-SORT-CODE", "SEND-CUR,SEND-AMT", "REVE-SORT-TYPE", "1",
				"SEND-ACCT", "A1", "SEND-ACCT", "A2", "SEND-ACCT", "A3",
				"SEND-CUR", "01", "SEND-CUR", "02", "SEND-CUR", "01",
				"SEND-AMT", "300", "SEND-AMT", "100", "SEND-AMT", "500");
		assertTrue(run("ADP2SORT", cvl));
		assertEquals("A2,A3,A1", all(cvl, "SEND-ACCT"));
		assertEquals("100,500,300", all(cvl, "SEND-AMT"));

		// Without REVE-SORT-CODE the action fails with PA005.
		cvl = vars("REVE-SORT-PARA", "SEND-ACCT", "SEND-ACCT", "A1");
		assertFalse(run("ADP2SORT", cvl));
		assertEquals("PA005", cvl.get("SEND-RETN-CODE"));
	}

	@Test
	public void sqlConsBuildsTheConditionFromFieldsAndCodes() {
		// REVE-FIELDS and REVE-VALUES are semicolon-separated lists paired by position. With these
		// two bitmaps the condition joins SID, the date range, and an OR group of STATUS and NAME.
		// The quote in O'Neil is doubled.
		CVarList cvl = vars("SEND-ID-NO", "X100000000A", "STATUS", "3", "REVE-NAME", "O'Neil",
				"REVE-START-DATE", "20040620", "REVE-END-DATE", "20040629",
				"REVE-FIELDS", "SID;substr(TXNSERNO,1,8);substr(TXNSERNO,1,8);STATUS;NAME",
				"REVE-VALUES", "SEND-ID-NO;REVE-START-DATE;REVE-END-DATE;STATUS;REVE-NAME",
				"REVE-CONDI-BMP", "8183850190", "REVE-OP-BMP", "0221(04)");
		assertTrue(run("ADP2SQLCONS", cvl));
		assertEquals("<![CDATA[ SID='X100000000A' and substr(TXNSERNO,1,8)>='20040620' and substr(TXNSERNO,1,8)<='20040629'"
				+ " and (STATUS=3 or NAME like 'O''Neil%') ]]>", cvl.get("SEND-SQL-CONDITION"));

		// Two fields with these bitmaps are rejected with PA005.
		cvl = vars("REVE-FIELDS", "SID;STATUS", "REVE-VALUES", "SEND-ID-NO;STATUS", "REVE-CONDI-BMP", "81", "REVE-OP-BMP", "02");
		assertFalse(run("ADP2SQLCONS", cvl));
		assertEquals("PA005", cvl.get("SEND-RETN-CODE"));

		// A STATUS value in parentheses gives a not in clause.
		cvl = vars("STATUS", "(1, 2)", "REVE-FIELDS", "STATUS", "REVE-VALUES", "STATUS", "REVE-CONDI-BMP", "08", "REVE-OP-BMP", "0");
		assertTrue(run("ADP2SQLCONS", cvl));
		assertEquals("<![CDATA[ STATUS not in (1, 2) ]]>", cvl.get("SEND-SQL-CONDITION"));
		cvl = vars("REVE-NAME", "O'Neil", "REVE-FIELDS", "NAME", "REVE-VALUES", "REVE-NAME", "REVE-CONDI-BMP", "01", "REVE-OP-BMP", "0");
		assertFalse(run("ADP2SQLCONS", cvl)); // a value without quotes must be a number
		assertEquals("PA005", cvl.get("SEND-RETN-CODE"));
	}

	@Test
	public void yearCvtConvertsBetweenRocAndAdYears() {
		// 2005 − 1911 gives ROC year 94, so 20050330 becomes 940330, and converting that back
		// gives 050330. The value 94A330 is not a date and gives an empty value.
		CVarList cvl = vars("SEND-BIRTH-DATE", "20050330");
		assertTrue(run("ADP2YEAR", cvl));
		assertEquals("940330", cvl.get("SEND-BIRTH-RC"));
		assertEquals("050330", cvl.get("SEND-BIRTH-AD"));
		assertEquals("", cvl.get("SEND-BAD-DATE"));
	}
}
