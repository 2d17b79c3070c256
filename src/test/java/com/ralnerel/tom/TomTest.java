package com.ralnerel.tom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;

public class TomTest {

	@Test
	public void eachEncodingReachesTheDefaultHostWithChineseTextIntact() throws Exception {
		String acct = "\u6e2c\u8a66 <&> +%";
		try (StubProcess host = new StubProcess("TomHost.java", 18090)) {
			for (int istom = 1; istom <= 4; istom++) {
				for (String conn : new String[] { "GET", "POST" }) {
					Tom t = new Tom();
					t.set_istom(istom);
					t.setConnType(conn);
					t.set_TxnID("EUM1030");
					t.setTA("REVE-ACCT-NO", acct);
					t.setTA("REVE-VP7", "P7+sig/=");
					t.doTxn();
					String mode = "istom " + istom + " " + conn;
					assertEquals("0000", t.get_SysMsg(), mode);
					assertEquals("0000", t.get_TxnMsg(), mode);
					assertEquals(acct, t.getSofData("SEND-DETAIL-REC", 0, "SEND-ACCT-NO"), mode);
					assertEquals("P7+sig/=", t.getSofData("send-detail-rec", 0, "SEND-VP7"), mode);
				}
			}
		}
	}
}
