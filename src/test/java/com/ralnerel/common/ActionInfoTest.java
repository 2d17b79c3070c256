/*
 * Exercises ActionInfo.doAction on DB, TOM and USER actions whose definitions the tests first
 * write into ACTINFO. Each test checks the variables and return codes left in the session.
 * SvcInfoTest imports the static helpers and the two sif strings, so changing their shape affects
 * both classes. The TOM test needs stubs/TomHost.java and port 18090 free on 127.0.0.1.
 */
package com.ralnerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;
import com.ralnerel.common.utilities.SysInfo;

public class ActionInfoTest {

	/** Writes one ACTINFO row (delete then insert) and makes SysInfo see it. */
	public static void action(String name, String type, String sif, String sof) throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_aptxn")) {
			// Deleting before inserting lets a rerun redefine an action under the same name.
			PreparedStatement del = cn.prepareStatement("DELETE FROM ACTINFO WHERE ACTNAME = ?");
			del.setString(1, name);
			del.executeUpdate();
			PreparedStatement ins = cn.prepareStatement(
					"INSERT INTO ACTINFO (ACTNAME, ACTTYPE, SIFSCHEMA, SOFSCHEMA, ACTDESC) VALUES (?, ?, ?, ?, ?)");
			ins.setString(1, name);
			ins.setString(2, type);
			ins.setString(3, sif);
			ins.setString(4, sof);
			// ACTDESC repeats the action name.
			ins.setString(5, name);
			ins.executeUpdate();
		}
		// Both connection names are reloaded, so the row is seen whichever of them a caller passes
		// to doAction.
		SysInfo.reloadDOM("conn_aptxn");
		SysInfo.reloadDOM("conn_eaitxn");
	}

	/** Writes one SVCINFO row (delete then insert) and makes SysInfo see it. */
	public static void service(String name, String actschema, String sofschema) throws Exception {
		sql("DELETE FROM SVCINFO WHERE SVCNAME = ?", name);
		sql("INSERT INTO SVCINFO (SVCNAME, ACTSCHEMA, SOFSCHEMA) VALUES (?, ?, ?)", name, actschema, sofschema);
		SysInfo.reloadDOM("conn_aptxn");
		SysInfo.reloadDOM("conn_eaitxn");
	}

	/** The first column of the first row of a query on conn_aptxn. */
	public static String value(String sql, String... args) throws Exception {
		// Every argument binds as a string in order. No row gives null.
		try (Connection cn = DBToolKit.newConnection("conn_aptxn"); PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			java.sql.ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Runs one statement with string parameters on conn_aptxn. */
	public static void sql(String sql, String... args) throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_aptxn"); PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			ps.executeUpdate();
		}
	}

	/**
	 * The update's ? is bound from session variable REVE-VALUE, and the NAME placeholder is the
	 * constant TSTVAR. Running it with REVE-VALUE "new" stores "new" in that GVAR row.
	 */
	public static final String WRITE_GVAR = "<sif><conn ver=\"2\" dsn=\"conn_aptxn\"/>"
			+ "<sql type=\"update\"><![CDATA[ UPDATE DB2IBANK.GVAR SET VALUE = ? WHERE VNAME = '[[%%NAME%%]]' ]]></sql>"
			+ "<argv type=\"VAR\" vname=\"?\" preIdx=\"1\" value=\"REVE-VALUE\"/>"
			+ "<argv type=\"CONST\" vname=\"NAME\" value=\"TSTVAR\"/></sif>";

	/**
	 * The VALUE column of the query lands in session variable SEND-VALUE.
	 */
	public static final String READ_GVAR = "<sif><conn ver=\"2\" dsn=\"conn_aptxn\"/>"
			+ "<sql type=\"query\"><![CDATA[ SELECT VALUE FROM DB2IBANK.GVAR WHERE VNAME = 'TSTVAR' ]]></sql>"
			+ "<result vname=\"SEND-VALUE\" value=\"VALUE\"/></sif>";

	@Test
	public void dbActionsWriteAndReadRows() throws Exception {
		// The row is reset to 'old' first, so reading 'new' later proves that the write ran.
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME = 'TSTVAR'");
		sql("INSERT INTO DB2IBANK.GVAR (VNAME, VALUE) VALUES ('TSTVAR', 'old')");
		action("TSTDBWRITE", "DB", WRITE_GVAR, "");
		action("TSTDBREAD", "DB", READ_GVAR, "<SEND><V>[[%%SEND-VALUE%%]]</V></SEND>");
		CVarList cvl = new CVarList();
		cvl.add("REVE-VALUE", "new");
		assertTrue(new ActionInfo().doAction("conn_aptxn", "TSTDBWRITE", cvl));
		assertTrue(new ActionInfo().doAction("conn_aptxn", "TSTDBREAD", cvl));
		assertEquals("new", cvl.get("SEND-VALUE"));
		// With the row gone, the read finds nothing and doAction fails with SEND-RETN-CODE PD501.
		sql("DELETE FROM DB2IBANK.GVAR WHERE VNAME = 'TSTVAR'");
		assertFalse(new ActionInfo().doAction("conn_aptxn", "TSTDBREAD", cvl));
		assertEquals("PD501", cvl.get("SEND-RETN-CODE"));
	}

	@Test
	public void tomActionReachesTheHostAndMapsItsReplyIntoTheSession() throws Exception {
		action("TSTTOMVAC", "TOM", "<sif><txnid>VAC</txnid>"
				+ "<argv type=\"CONST\" tomname=\"TOM-CONN-TYPE\" value=\"POST\"/>"
				+ "<argv type=\"VAR\" tomname=\"REVE-ACCT-NO\" value=\"ACCT\"/></sif>",
				"<sof><argv type=\"VAR\" tomname=\"SEND-ACCT-NO\" value=\"ACCT-BACK\"/></sof>");
		// try-with-resources starts TomHost.java and stops it when the block ends. The non-ASCII
		// value with '&' must come back unchanged through REVE-ACCT-NO and SEND-ACCT-NO into
		// ACCT-BACK.
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			CVarList cvl = new CVarList();
			cvl.add("ACCT", "測試 & 1");
			assertTrue(new ActionInfo().doAction("conn_aptxn", "TSTTOMVAC", cvl));
			assertEquals("測試 & 1", cvl.get("ACCT-BACK"));
		}
	}

	@Test
	public void userActionRunsTheAdapterNamedInItsSif() throws Exception {
		action("TSTSNOOP", "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.AdpSnoop\"/>"
				+ "<argv type=\"CONST\" vname=\"REVE-COMMAND\" value=\"7\"/>"
				+ "<argv type=\"VAR\" vname=\"REVE-COPY\" value=\"REVE-ID-NO\"/></sif>",
				"<SEND><CMD>[[%%REVE-COMMAND%%]]</CMD></SEND>");
		CVarList cvl = new CVarList();
		cvl.add("REVE-ID-NO", "A123456789");
		// The CONST argv sets REVE-COMMAND to 7, and the VAR argv copies REVE-ID-NO into
		// REVE-COPY. The session also gets ACTTYPE USER.
		assertTrue(new ActionInfo().doAction("conn_aptxn", "TSTSNOOP", cvl));
		assertEquals("7", cvl.get("REVE-COMMAND"));
		assertEquals("A123456789", cvl.get("REVE-COPY"));
		assertEquals("USER", cvl.get("ACTTYPE"));
	}

	@Test
	public void unknownActionGives3100EvenAfterAnEarlierMessageCode() {
		CVarList cvl = new CVarList();
		cvl.add("MSG-ID", "0000");
		// A MSG-ID already set to 0000 is overwritten with 3100 when no ACTINFO row matches.
		assertFalse(new ActionInfo().doAction("conn_aptxn", "NOSUCHACTION", cvl));
		assertEquals("3100", cvl.get("MSG-ID"));
	}
}
