/*
 * Seeds four EAI begin and end log pairs, half of them with system code T011, then runs the
 * SendServiceMsg event three times. The first run goes to a port with no listener, the second has
 * an argument missing its last field, and the third has a full argument; each run checks the
 * event's result and the gateway's log.
 */
package com.ralnerel.schedule.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.ralnerel.StubProcess;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.schedule.Eventual;

/** J18: SendServiceMsg finds the EAI timeout rate over its limit and sends the SMS to the gateway stand-in. */
public class SendServiceMsgTest {

	/**
	 * Reads the gateway process's whole log file as UTF-8, so the Chinese message text can be
	 * matched.
	 */
	private static String log() throws Exception {
		return new String(Files.readAllBytes(Paths.get("logs/SmsGateway.java.out")), StandardCharsets.UTF_8);
	}

	@Test
	public void sendsTheBig5MessageToEachMobileWhenTheTimeoutRateIsTooHigh() throws Exception {
		// Stamped a minute before now, so the rows count as recent log rows.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 60000));
		// Takes the digits from the sixth onward of the current millis, so each run uses its own
		// number and the final log check can't match a line from an earlier run.
		String tel = "09" + String.valueOf(System.currentTimeMillis()).substring(5);
		try (Connection cn = DBToolKit.newConnection("conn_eailog"); Statement st = cn.createStatement()) {
			st.executeUpdate("DELETE FROM EAISVCEND WHERE LOGID LIKE 'SMSTEST%'");
			st.executeUpdate("DELETE FROM EAISVCBEGIN WHERE LOGID LIKE 'SMSTEST%'");
			// Rows 1 and 2 end with T011 and rows 3 and 4 with 0000, so 2 of 4 gives the 50.0%
			// that the final message carries.
			for (int i = 1; i <= 4; i++) {
				st.executeUpdate("INSERT INTO EAISVCBEGIN (LOGID, TID, STARTTIME) VALUES ('SMSTEST" + i + "', 'T1', '" + now + "')");
				st.executeUpdate("INSERT INTO EAISVCEND (LOGID, ENDTIME, SYSMSGCODE, TXNMSGCODE) VALUES ('SMSTEST" + i + "', '" + now + "', '"
						+ (i <= 2 ? "T011" : "0000") + "', '0000')");
			}
		}
		Eventual ev = (Eventual) Class.forName("com.ralnerel.schedule.events.SendServiceMsg").getDeclaredConstructor().newInstance();
		// no gateway answers: the send fails and so does the event
		assertEquals(3, ev.doEvent("http://127.0.0.1:" + DbEventsTest.freePort() + "/SMSer?,TEST,PASSWORD," + tel + ",EAILOG逾時量通知,-10,0.02,240000:240000"));
		try (StubProcess sms = new StubProcess("SmsGateway.java", 18096)) {
			String url = "http://127.0.0.1:18096/SMSer?";
			// a wrong number of fields sends nothing
			assertEquals(3, ev.doEvent(url + ",TEST,PASSWORD," + tel + ",EAILOG逾時量通知,-10,0.02"));
			assertFalse(log().contains(tel));

			assertEquals(1, ev.doEvent(url + ",TEST,PASSWORD," + tel + ";,EAILOG逾時量通知,-10,0.02,240000:240000"));
			// orElse keeps a missing line from throwing, so the assertion below reports it along
			// with the whole log.
			String line = log().lines().filter(l -> l.contains("TEL=" + tel)).findFirst().orElse("");
			assertTrue(line.contains("ID=TEST TEL=" + tel + " MSG=EAILOG逾時量通知，目前Log逾時比率為：50.0% ("), log());
		}
	}
}
