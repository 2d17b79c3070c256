package com.ralnerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.ralnerel.common.utilities.SysInfo;

public class ActionInfoTest {

	/** Writes one ACTINFO row (delete then insert) and makes SysInfo see it. */
	static void action(String name, String type, String sif, String sof) throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_aptxn")) {
			PreparedStatement del = cn.prepareStatement("DELETE FROM ACTINFO WHERE ACTNAME = ?");
			del.setString(1, name);
			del.executeUpdate();
			PreparedStatement ins = cn.prepareStatement(
					"INSERT INTO ACTINFO (ACTNAME, ACTTYPE, SIFSCHEMA, SOFSCHEMA, ACTDESC) VALUES (?, ?, ?, ?, ?)");
			ins.setString(1, name);
			ins.setString(2, type);
			ins.setString(3, sif);
			ins.setString(4, sof);
			ins.setString(5, name);
			ins.executeUpdate();
		}
		SysInfo.reloadDOM("conn_aptxn");
	}

	@Test
	public void userActionRunsTheAdapterNamedInItsSif() throws Exception {
		action("TSTSNOOP", "USER", "<sif><classname ref=\"com.ralnerel.common.adapter.AdpSnoop\"/>"
				+ "<argv type=\"CONST\" vname=\"REVE-COMMAND\" value=\"7\"/>"
				+ "<argv type=\"VAR\" vname=\"REVE-COPY\" value=\"REVE-ID-NO\"/></sif>",
				"<SEND><CMD>[[%%REVE-COMMAND%%]]</CMD></SEND>");
		CVarList cvl = new CVarList();
		cvl.add("REVE-ID-NO", "A123456789");
		assertTrue(new ActionInfo().doAction("conn_aptxn", "TSTSNOOP", cvl));
		assertEquals("7", cvl.get("REVE-COMMAND"));
		assertEquals("A123456789", cvl.get("REVE-COPY"));
		assertEquals("USER", cvl.get("ACTTYPE"));
	}

	@Test
	public void unknownActionGives3100EvenAfterAnEarlierMessageCode() {
		CVarList cvl = new CVarList();
		cvl.add("MSG-ID", "0000");
		assertFalse(new ActionInfo().doAction("conn_aptxn", "NOSUCHACTION", cvl));
		assertEquals("3100", cvl.get("MSG-ID"));
	}
}
