/*
 * Tests two TOM clients against local HTTP hosts: com.ralnerel.tom.Tom with each istom encoding
 * over GET and POST, and the schema-driven com.ralnerel.common.tom.Tom. A good reply comes back as
 * SYSMSG 0000 with the echoed fields. A reply that won't parse, or a SIF that can't be built,
 * shows as 9990, and the schema client's doTxn returns -1 when it sends nothing.
 */
package com.ralnerel.tom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.tom.InputField;
import com.sun.net.httpserver.HttpServer;

public class TomTest {

	@Test
	public void eachEncodingReachesTheDefaultHostWithChineseTextIntact() throws Exception {
		// Chinese text plus characters that XML and URL encoding must escape; the host echoes each
		// REVE- field as SEND-, so the assertions check the round trip.
		String acct = "\u6e2c\u8a66 <&> +%";
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			for (int istom = 1; istom <= 4; istom++) {
				for (String conn : new String[] { "GET", "POST" }) {
					Tom t = new Tom();
					t.set_istom(istom);
					t.setConnType(conn);
					t.set_TxnID("EUM1030");
					t.setTA("REVE-ACCT-NO", acct);
					// The +, / and = characters test the value that istom 3 sends separately as
					// P7.
					t.setTA("REVE-VP7", "P7+sig/=");
					t.doTxn();
					String mode = "istom " + istom + " " + conn;
					assertEquals("0000", t.get_SysMsg(), mode);
					assertEquals("0000", t.get_TxnMsg(), mode);
					assertEquals(acct, t.getSofData("SEND-DETAIL-REC", 0, "SEND-ACCT-NO"), mode);
					// The record name is given in lower case here and is still expected to find
					// the record.
					assertEquals("P7+sig/=", t.getSofData("send-detail-rec", 0, "SEND-VP7"), mode);
				}
			}
			// the schema client (configtom.xml) sends a tab as %09, and the host gives it back
			com.ralnerel.common.tom.Tom s = new com.ralnerel.common.tom.Tom("VAC");
			s.setTA("REVE-ACCT-NO", "A\tB");
			assertEquals(0, s.doTxn());
			assertEquals("0000", s.Message.getSYSMsgID());
			assertTrue(s.getResultXML().contains("<SEND-ACCT-NO>A\tB</SEND-ACCT-NO>"), s.getResultXML());
		}
	}

	@Test
	public void replyWithByte0xFFIsReadWholeAndAFailedBuildLeavesNoEarlierResult() throws Exception {
		// ISO-8859-1 maps U+00FF to the single byte 0xFF, so the reply really holds that byte.
		byte[] sof = ("<?xml version='1.0' encoding='Big5'?><SEND><TxnID><SEND-RETN-CODE>0000</SEND-RETN-CODE>"
				+ "<RECORD TYPENAME='SEND-DETAIL-REC' RECNO='0'><SEND-DATA>\u00ff</SEND-DATA></RECORD></TxnID>"
				+ "<SYSMSG><MSG-ID>0000</MSG-ID></SYSMSG></SEND>").getBytes(StandardCharsets.ISO_8859_1);
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", ex -> {
			ex.sendResponseHeaders(200, sof.length);
			ex.getResponseBody().write(sof);
			ex.close();
		});
		host.start();
		try {
			Tom t = new Tom("EUM1030");
			t.set_TxnUrl("http://127.0.0.1:" + host.getAddress().getPort() + "/EAIService/EaiService");
			t.doTxn();
			assertEquals("0000", t.get_SysMsg());
			t.setTA("REVE-ACCT NO", "1"); // a field name XML does not take: the SIF can't be built
			t.doTxn();
			assertEquals("9990", t.get_SysMsg());
			// The failed build also leaves getResultXML empty rather than holding the first call's
			// reply.
			assertEquals("", t.getResultXML());
		} finally {
			host.stop(0);
		}
	}

	@Test
	public void schemaClientReportsAReplyThatDoesNotParseAfterAGoodOne() throws Exception {
		byte[][] replies = { "<SEND><SYSMSG><MSG-ID>0000</MSG-ID></SYSMSG></SEND>".getBytes(StandardCharsets.US_ASCII), "busy".getBytes() };
		int[] n = { 0 };
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0); // configtom.xml's TOMHOST
		host.createContext("/", ex -> {
			// The first request gets the parsable reply and every later one gets "busy", because
			// min(n, 1) caps the index at 1; the counter lives in an array so the lambda can
			// change it.
			byte[] b = replies[Math.min(n[0]++, 1)];
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		host.start();
		try {
			com.ralnerel.common.tom.Tom t = new com.ralnerel.common.tom.Tom("VAC");
			t.doTxn();
			assertEquals("0000", t.Message.getSYSMsgID());
			t.setTxnID("VAC"); // the same object for the next transaction, as EAICustomer does
			t.doTxn();
			// 9990 shows that the reused object reports the bad reply instead of keeping the
			// earlier 0000.
			assertEquals("9990", t.Message.getSYSMsgID());
		} finally {
			host.stop(0);
		}
	}

	@Test
	public void schemaClientBuildsEmptyTagsAndReportsWhatItCannotSend() {
		com.ralnerel.common.tom.Tom e = new com.ralnerel.common.tom.Tom("EMPTYSEC"); // fields with an empty security tag
		e.setTA("REVE-ACCT-NO", "1");
		// REVE-CODE is expected to hold the transaction id even though only another field was set.
		assertEquals("EMPTYSEC", ((InputField) e.iFields.get("REVE-CODE")).getFldValue());
		assertEquals(-1, new com.ralnerel.common.tom.Tom("NOSUCH").doTxn()); // no schema SIFNOSUCH.xml: nothing is sent
		com.ralnerel.common.tom.Tom v = new com.ralnerel.common.tom.Tom("VAC");
		v.setTA("REVE-PIN", null);
		assertEquals(-1, v.doTxn());
		// the common copy's version 2 call: doTom2 finds no argv, and no result of an unrun transaction is returned
		UITCXmlDoc sif = new UITCXmlDoc();
		sif.loadxml("<sif><txnid>VAC</txnid></sif>");
		assertNull(com.ralnerel.common.utilities.TomToolkit.callTom2(new CVarList(), sif));
	}
}
