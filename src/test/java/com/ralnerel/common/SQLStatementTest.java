package com.ralnerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

public class SQLStatementTest {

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
		assertEquals("VALUES ('a','[[%%P2%%]]')", stmt.getSQLString().trim());
	}

	@Test
	public void dbAccessConnectsThroughItsDbinfoSection() throws Exception {
		DBAccess db = new DBAccess();
		Connection cn = db.createConnection();
		try (ResultSet rs = cn.createStatement().executeQuery("SELECT COUNT(*) FROM SCHEDULE")) {
			assertEquals(true, rs.next());
		}
		db.closeConnection();
		assertNull(new DBAccess().createConnection("no_such_section"));
	}
}
