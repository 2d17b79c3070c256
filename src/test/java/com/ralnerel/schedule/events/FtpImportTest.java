/*
 * Runs the two fund-file import events end to end against an in-process MockFtpServer, whose port
 * and login come from the ftpinfo element of the FNDOFIL config, then checks the rows they leave
 * in the database. startFtp builds one static server and one static JDBC connection that every
 * test shares. Each test clears and seeds its rows with sql, runs an event by class name through
 * runEvent, and reads single rows back with row as pipe-joined strings. Tests that change the
 * served file or the account password put them back in finally blocks, so later tests see the
 * original setup.
 */
package com.ralnerel.schedule.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

/**
 * ImpFNDOFIL and ImpNETOFIL as the scheduler runs them, against an FTP server on the host, port and
 * account of their ftpinfo, serving the files of src/test/resources/ftp.
 */
public class FtpImportTest {
	/**
	 * Shared by all tests; one test reaches into its file system to replace a served file's
	 * contents in place.
	 */
	private static FakeFtpServer ftp;
	/**
	 * Kept so a test can change the password the server accepts and restore it afterwards.
	 */
	private static UserAccount account;
	/**
	 * Opened once in startFtp and closed in stopFtp; both sql and row run on it.
	 */
	private static Connection cn;

	@BeforeAll
	public static void startFtp() throws Exception {
		UITCXmlDoc cfg = new UITCXmlDoc();
		cfg.load("/com/ralnerel/common/config/FNDOFIL.xml", true);
		ftp = new FakeFtpServer();
		ftp.setServerControlPort(Integer.parseInt(cfg.getAttr("ftpinfo", "portno")));
		// The home directory is the root, so the files added at "/" below are what a client sees
		// right after login.
		account = new UserAccount(cfg.getAttr("ftpinfo", "id"), cfg.getAttr("ftpinfo", "pass"), "/");
		ftp.addUserAccount(account);
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		// Each file is served at the root under its own name, with bytes copied unchanged from the
		// classpath resource /ftp/<name>.
		for (String name : new String[] { "FNDOFIL", "NETOFIL" }) {
			FileEntry f = new FileEntry("/" + name);
			try (InputStream in = FtpImportTest.class.getResourceAsStream("/ftp/" + name)) {
				f.setContents(in.readAllBytes());
			}
			fs.add(f);
		}
		ftp.setFileSystem(fs);
		ftp.start();
		// Checking right after start turns a server that did not start into one error that names
		// the port, rather than a login failure in every test.
		if (!ftp.isStarted())
			throw new IllegalStateException("port " + cfg.getAttr("ftpinfo", "portno")
					+ " on 127.0.0.1 is taken: stop the FTP server started by hand before running the tests");
		cn = new DBToolKit().createConnection(SysInfo.CFG_CONN, true, SysInfo.TAG_CONN_EAITXN);
	}

	@AfterAll
	public static void stopFtp() throws Exception {
		ftp.stop();
		cn.close();
	}

	private static int runEvent(String cls) throws Exception {
		// The simple name is resolved inside the events package; the class needs a public
		// no-argument constructor, and the cast fails if it is not an Eventual.
		Eventual ev = (Eventual) Class.forName("com.ralnerel.schedule.events." + cls).getDeclaredConstructor().newInstance();
		return ev.doEvent("");
	}

	/**
	 * All statements run in order on one Statement; the first one that throws stops the rest.
	 */
	private static void sql(String... sqls) throws Exception {
		try (Statement st = cn.createStatement()) {
			for (String s : sqls)
				st.executeUpdate(s);
		}
	}

	/**
	 * Gives null when there is no row; otherwise only the first row, with its columns joined by
	 * '|'; a later NULL column appends as the text null, e.g. "a|null".
	 */
	private static String row(String sql) throws Exception {
		try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if (!rs.next())
				return null;
			StringBuilder sb = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
				sb.append('|').append(rs.getString(i));
			return sb.toString();
		}
	}

	@Test
	public void fndofilInsertsNewFundsAndUpdatesExistingOnesFromTheEbcdicFile() throws Exception {
		// JF0001 and company JF exist beforehand with old values, so the run must update them;
		// JF0002 and TW0001 are absent, so it must insert them.
		sql("DELETE FROM FNDOFIL WHERE FNDID IN ('JF0001', 'JF0002', 'TW0001')", "DELETE FROM FNDOCOMP WHERE COMPID IN ('JF', 'TW')",
				"INSERT INTO FNDOFIL (FNDID, CNNAME, INITPRICE) VALUES ('JF0001', '舊名', 1)",
				"INSERT INTO FNDOCOMP (COMPID, COMPANYNAME) VALUES ('JF', '舊投信')");
		assertEquals(Eventual.EventFinish, runEvent("ImpFNDOFIL"));
		String cols = "SELECT CNNAME, ENNAME, CURRENCY, COMPID, FDCOUNTRY, SINGLEBUY, INITPRICE, UNITFRAC, MGMTFEERATE FROM FNDOFIL WHERE FNDID = ";
		assertEquals("亞洲成長基金|ASIA GROWTH FUND|USD|JF|2|0.0150|10.00|4|1.500", row(cols + "'JF0001'"));
		assertEquals("全球債券基金|GLOBAL BOND FUND|TWD|JF|1|0.0100|10.00|2|0.800", row(cols + "'JF0002'"));
		assertEquals("台灣科技基金|TAIWAN TECH FUND|TWD|TW|1|0.0200|15.50|3|1.250", row(cols + "'TW0001'"));
		// JF's old company name is replaced, and TW is added.
		assertEquals("範例投信", row("SELECT COMPANYNAME FROM FNDOCOMP WHERE COMPID = 'JF'"));
		assertEquals("示範投信", row("SELECT COMPANYNAME FROM FNDOCOMP WHERE COMPID = 'TW'"));
		// a field wider than this file's keeps all its digits too
		assertEquals("12345.6789", new ImpFNDOFIL().format("0123456789", ".9999"));
	}

	@Test
	public void netofilInsertsNewNetValuesAndUpdatesExistingOnesFromTheTextFile() throws Exception {
		// JF0001 is seeded with value 1, TWD and closed flag 1, so each of those columns must be
		// overwritten by the file's values.
		sql("DELETE FROM NETOFIL WHERE FNDID IN ('JF0001', 'JF0002', 'TW0001')",
				"INSERT INTO NETOFIL (FNDID, NETDATE, NETVALUE, CURRENCY, ISCLOSED) VALUES ('JF0001', '20240520', 1, 'TWD', 1)");
		assertEquals(Eventual.EventFinish, runEvent("ImpNETOFIL"));
		String cols = "SELECT NETDATE, NETVALUE, CURRENCY, ISCLOSED FROM NETOFIL WHERE FNDID = ";
		// 0123456789 with .9999 keeps all its digits
		assertEquals("20240520|12345.6789|USD|0", row(cols + "'JF0001'"));
		assertEquals("20240520|10.2500|TWD|1", row(cols + "'JF0002'"));
		// a line without the last two columns takes their defaults
		assertEquals("20240520|156.7800|TWD|0", row(cols + "'TW0001'"));
	}

	@Test
	public void netofilWithNoLinesFinishesAndCommaSeparatedFieldsMayBeShorterThanTheirLength() throws Exception {
		// The entry is changed in place on the running server, so the event's next download gets
		// the new content.
		FileEntry f = (FileEntry) ftp.getFileSystem().getEntry("/NETOFIL");
		// A file holding only a blank line must still let the event finish.
		f.setContents(" \r\n");
		try {
			assertEquals(Eventual.EventFinish, runEvent("ImpNETOFIL"));
		} finally {
			// Restored in finally so later tests read the original file even if the assertion
			// above fails.
			try (InputStream in = getClass().getResourceAsStream("/ftp/NETOFIL")) {
				f.setContents(in.readAllBytes());
			}
		}
		sql("DELETE FROM NETOFIL WHERE FNDID = 'JF0009'");
		// The field 10.5 is shorter than its column width, and the assertion shows it stored as
		// 10.5000.
		Files.writeString(Paths.get("target/NETOFIL-comma"), "JF0009,20240521,10.5,USD,1\n");
		ImpNETOFIL imp = new ImpNETOFIL();
		// The config and the schema are loaded before doaction, which reads the local file without
		// any FTP download and returns 0 here on success.
		imp.openCFG(ImpNETOFIL.CFG_SQL);
		imp.openSchema("/NETOFIL-comma.xml");
		assertEquals(0, imp.doaction());
		assertEquals("20240521|10.5000|USD|1", row("SELECT NETDATE, NETVALUE, CURRENCY, ISCLOSED FROM NETOFIL WHERE FNDID = 'JF0009'"));
		sql("DELETE FROM NETOFIL WHERE FNDID = 'JF0009'");
	}

	@Test
	public void aRefusedLoginFailsTheEventAndLeavesNoFileFromAnEarlierRunToImport() throws Exception {
		// Saved so the finally block can restore it; a wrong password makes the server refuse the
		// event's login.
		String pass = account.getPassword();
		account.setPassword("changed-on-the-host");
		try {
			for (String name : new String[] { "FNDOFIL", "NETOFIL" }) {
				// TW0001 is removed first, so if it shows up again the planted file was imported.
				sql("DELETE FROM " + name + " WHERE FNDID = 'TW0001'");
				try (InputStream in = getClass().getResourceAsStream("/ftp/" + name)) {
					// Plants a copy of the file in the working directory, as an earlier run might
					// leave it; the failed run must delete it and import nothing from it.
					Files.write(Paths.get(name), in.readAllBytes());
				}
				assertEquals(Eventual.EventFail, runEvent("Imp" + name));
				assertFalse(Files.exists(Paths.get(name)));
				assertEquals(null, row("SELECT FNDID FROM " + name + " WHERE FNDID = 'TW0001'"));
			}
		} finally {
			account.setPassword(pass);
		}
	}
}
