/*
 * Tests SQLStatement filling [[%%NAME%%]] placeholders from an XML document or a stream. It also
 * tests DBAccess and DBConnector opening, switching and closing connections by configuration
 * section. Further tests cover DBToolKit's static calls against a node that cannot connect, and
 * edits made through UITCXmlDoc.
 */
package com.ralnerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

public class SQLStatementTest {

	/**
	 * selone repeats REVE-A, so one setParameter fills both places. nospace packs two placeholders
	 * into one quoted list with no spaces.
	 */
	private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sql>"
			+ "<selone><![CDATA[SELECT * FROM T WHERE A = '[[%%REVE-A%%]]' AND B = '[[%%REVE-B%%]]', '[[%%REVE-A%%]]']]></selone>"
			+ "<nospace><![CDATA[VALUES ('[[%%P1%%]]','[[%%P2%%]]')]]></nospace></sql>";

	@Test
	public void fillsEveryPlaceholderByNameFromTheConfigDocument() {
		UITCXmlDoc doc = new UITCXmlDoc();
		assertEquals(0, doc.loadxml(CONFIG));
		SQLStatement stmt = new SQLStatement();
		stmt.reloadSQLStatement(doc, "selone");
		stmt.setParameter("REVE-A", "1");
		stmt.setParameter("REVE-B", "x");
		// Compared after trim, so whitespace around the stored statement does not affect the
		// check.
		assertEquals("SELECT * FROM T WHERE A = '1' AND B = 'x', '1'", stmt.getSQLString().trim());
	}

	@Test
	public void onlyThePlaceholderStartingATokenIsFilled() {
		UITCXmlDoc doc = new UITCXmlDoc();
		doc.loadxml(CONFIG);
		SQLStatement stmt = new SQLStatement();
		stmt.reloadSQLStatement(doc, "nospace");
		stmt.setParameter("P1", "a");
		stmt.setParameter("P2", "b");
		// Only P1 is replaced; P2, in the same run of text with no space, stays as written.
		assertEquals("VALUES ('a','[[%%P2%%]]')", stmt.getSQLString().trim());
	}

	@Test
	public void dbAccessConnectsThroughItsDbinfoSection() throws Exception {
		DBAccess db = new DBAccess();
		// createConnection with no section name must give a working connection that has a SCHEDULE
		// table.
		Connection cn = db.createConnection();
		try (ResultSet rs = cn.createStatement().executeQuery("SELECT COUNT(*) FROM SCHEDULE")) {
			assertEquals(true, rs.next());
		}
		db.closeConnection();
		// the same section connects again after a close, and a close with no connection is quiet
		Connection again = db.createConnection();
		try (ResultSet rs = again.createStatement().executeQuery("SELECT COUNT(*) FROM SCHEDULE")) {
			assertEquals(true, rs.next());
		}
		// The first connection was closed by closeConnection, even though a new one is open now.
		assertTrue(cn.isClosed());
		DBAccess none = new DBAccess();
		// An unknown section gives null, and closeConnection on an instance that never connected
		// must not throw.
		assertNull(none.createConnection("no_such_section"));
		none.closeConnection();
		// another Dsn closes the connection it replaces
		assertNull(db.createConnection("no_such_section"));
		assertTrue(again.isClosed());
	}

	@Test
	public void dbAccessConnectsThroughTheConfigurationItIsGiven() throws Exception {
		DBAccess db = new DBAccess();
		// xmlConfigIS supplies two in-memory H2 databases in DB2 mode. URLs are compared up to the
		// first ';', so the options after it do not matter.
		db.xmlConfigIS = new java.io.ByteArrayInputStream(("<dbinfo><mine dbdriver=\"org.h2.Driver\" Dsn=\"jdbc:h2:mem:one;MODE=DB2\" User=\"sa\" Pass=\"\"/>"
				+ "<default_conn dbdriver=\"org.h2.Driver\" Dsn=\"jdbc:h2:mem:two;MODE=DB2\" User=\"sa\" Pass=\"\"/></dbinfo>").getBytes());
		Connection one = db.createConnection("mine");
		assertEquals("jdbc:h2:mem:one", one.getMetaData().getURL().split(";")[0]);
		// switching to the other section of the same configuration closes the first connection
		Connection two = db.createConnection("default_conn");
		assertEquals("jdbc:h2:mem:two", two.getMetaData().getURL().split(";")[0]);
		assertTrue(one.isClosed());
		db.closeConnection();
	}

	@Test
	public void aFailedReconnectReturnsNoConnection() {
		DBConnector dbc = new DBConnector();
		// A failed second call returns null rather than the earlier connection.
		assertNotNull(dbc.createConnection("conn_aptxn"));
		assertNull(dbc.createConnection("no_such_section"));
	}

	@Test
	public void theStaticCallsReportANodeThatCannotConnect() {
		CVarList cvl = new CVarList();
		// An unreachable node gives -1 from updates and list queries, null from a single-column
		// query, and false from a batch. The list query also leaves SEND-RETN-CODE PD500.
		assertEquals(-1, DBToolKit.exeUpdate("no_such_node", "DELETE FROM SCHEDULE WHERE 1 = 0"));
		assertEquals(-1, DBToolKit.exeQuery("no_such_node", "SELECT SID FROM SCHEDULE", cvl, false));
		assertEquals("PD500", cvl.get("SEND-RETN-CODE"));
		assertNull(DBToolKit.exeQuery("no_such_node", "SELECT SID FROM SCHEDULE", "SID"));
		assertFalse(DBToolKit.exeBatchUpdate("no_such_node", new String[] { "DELETE FROM SCHEDULE WHERE 1 = 0" }));
	}

	@Test
	public void aStatementLoadsFromAStream() {
		SQLStatement stmt = new SQLStatement();
		// Loading from a stream returns true and fills placeholders the same as loading from a
		// parsed document.
		assertTrue(stmt.reloadSQLStatement(new java.io.ByteArrayInputStream(CONFIG.getBytes()), "selone"));
		stmt.setParameter("REVE-A", "1");
		stmt.setParameter("REVE-B", "x");
		assertEquals("SELECT * FROM T WHERE A = '1' AND B = 'x', '1'", stmt.getSQLString().trim());
	}

	@Test
	public void editsOfALoadedDocumentShowInItsXml() {
		UITCXmlDoc doc = new UITCXmlDoc();
		doc.loadxml("<r><a k=\"old\">1</a></r>");
		// Each edit must show in getXML. loadxml replaces the whole document, so the attribute
		// check starts again from the original text.
		assertTrue(doc.setNodeValue("a", "2"));
		assertTrue(doc.getXML().contains(">2</a>"), doc.getXML());
		doc.loadxml("<r><a k=\"old\">1</a></r>");
		assertTrue(doc.setAttribute(doc.getNodeList("a").item(0), "k", "new"));
		assertTrue(doc.getXML().contains("k=\"new\""), doc.getXML());
		doc.loadxml("<r></r>");
		assertEquals("r", doc.getRoot().getTagName());
	}
}
