/*
 * Runs the three mail events, each given one comma-separated argument string that includes the
 * address of a GreenMail SMTP server, and checks the messages that server receives. Data files are
 * written in Big5 with CRLF between lines into a temporary directory for each test. The two file
 * events are expected to move the file to its name plus today's date plus .bak. Registration rows
 * that the fund notices read are seeded in YESFUND through conn_aptxn before the event runs.
 */
package com.ralnerel.schedule.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.schedule.Eventual;

import jakarta.mail.internet.MimeMessage;

/** J17: the mail events, run as the scheduler runs them, send to GreenMail on 127.0.0.1. */
public class MailEventsTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	@TempDir
	Path dir;

	/**
	 * Computed once when the class loads, in local time; the .bak names and NOTIFYDATE checks
	 * compare against it.
	 */
	private static String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	private String smtp() {
		return "127.0.0.1:" + mail.getSmtp().getPort();
	}

	/**
	 * The argument order in the tests is user, password, host:port, sender, file for the file
	 * events, and host:port, subject, sender, recipient for YFTransNotice.
	 */
	private static int run(String cls, String argv) throws Exception {
		Eventual ev = (Eventual) Class.forName("com.ralnerel.schedule.events." + cls).getDeclaredConstructor().newInstance();
		return ev.doEvent(argv);
	}

	private File dataFile(String name, String... lines) throws Exception {
		File f = dir.resolve(name).toFile();
		// Lines are joined with CRLF and have no trailing line end, then encoded as Big5 as the
		// events expect to read them.
		Files.write(f.toPath(), String.join("\r\n", lines).getBytes("Big5"));
		return f;
	}

	/**
	 * Plain-text bodies come back as a String; checked exceptions are wrapped so this can be
	 * called inside assert messages.
	 */
	private static String decode(MimeMessage m) {
		try {
			return (String) m.getContent();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void feeServiceMsgMailsEachNoticeWithItsTemplateAndKeepsTheFile() throws Exception {
		// A registration notice, a payment notice for 1250, one line with an empty mail address,
		// and one malformed line.
		File f = dataFile("pk.txt",
				"A123456789, 王小明, 1, wang@example.com, 0, X, 1, 20240315, 00000000, 01",
				"B223456789, 李小華, 2, lee@example.com, 1250, X, 2, 00000000, 20240401, 02",
				"C123456789, 張三, 1, , 300, X, 2, 00000000, 20240402, 01",
				"bad line, 3 fields, only");
		assertEquals(1, run("FeeServiceMsg", "user,pass," + smtp() + ",notice@bank.example," + f.getPath()));

		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length); // the line without a mail address sends nothing
		// Arrival order is not relied on; the messages are told apart by recipient.
		MimeMessage reg = got[0].getAllRecipients()[0].toString().startsWith("wang") ? got[0] : got[1];
		MimeMessage pay = reg == got[0] ? got[1] : got[0];
		assertEquals("聯邦銀行停車費代繳異動失敗通知", reg.getSubject());
		assertTrue(decode(reg).contains("王小明 您好"), decode(reg));
		// The date 20240315 is expected with year 113, that is 2024 minus 1911.
		assertTrue(decode(reg).contains("113年03月15日 申請之台南市停車費"), decode(reg));
		assertEquals("聯邦銀行停車費代繳扣帳失敗通知", pay.getSubject());
		// The amount 1250 is expected with a thousands separator, as 1,250.
		assertTrue(decode(pay).contains("台北縣停車費 1,250 元於 113年04月01日"), decode(pay));
		// The file is moved rather than copied, e.g. pk.txt becomes pk.txt plus the date plus
		// .bak.
		assertFalse(f.exists());
		assertTrue(new File(f.getPath() + today + ".bak").exists());
	}

	@Test
	public void sslServiceMsgMailsTheLatestLineOfEachCustomerAndFundRegistrations() throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_aptxn"); Statement st = cn.createStatement()) {
			st.executeUpdate("DELETE FROM YESFUND WHERE SID IN ('E123456789', 'J123456789')");
			// IDs here have nine characters, while the file lines below carry ten-character IDs.
			st.executeUpdate("INSERT INTO YESFUND (SID, NAME, REGPWD, REGDATE, NOTIFYDATE) VALUES "
					+ "('E123456789', 'x', 'PW7788', '20240105', '20240105'), ('J123456789', 'y', 'PW9900', '20240105', '20240105')");
		}
		// D123456789 appears twice; only the later line, NO002 at 101500, is expected in its mail.
		File f = dataFile("ssl.txt",
				"D123456789, 陳大文, 2, chen@example.com, NO001, 2, 20240105, 093000",
				"D123456789, 陳大文, 2, chen@example.com, NO002, 2, 20240105, 101500",
				"E1234567890, 林志明, 1, lin@example.com, NO003, A, 20240105, 110000",
				"J1234567890, 許文, 1, hsu@example.com, NO005, A, 20240105, 120000",
				"F123456789, 黃美, 3, huang@example.com, NO004, 9, 20240105, 110000");
		assertEquals(1, run("SSLServiceMsg", "user,pass," + smtp() + ",notice@bank.example," + f.getPath()));

		Map<String, MimeMessage> got = new HashMap<String, MimeMessage>();
		for (MimeMessage m : mail.getReceivedMessages())
			got.put(m.getAllRecipients()[0].toString(), m);
		assertEquals(3, got.size()); // status 9 sends nothing; the two lines of D123456789 give one mail
		MimeMessage reg = got.get("chen@example.com");
		assertTrue(reg.getSubject().contains("非約定帳戶交易服務"));
		assertTrue(decode(reg).contains("陳大文 小姐 您好"), decode(reg));
		// The time 101500 is expected as 10:15:00 and the date as 2024年01月05日.
		assertTrue(decode(reg).contains("NO002）已於 2024年01月05日 10:15:00"), decode(reg));
		MimeMessage fund = got.get("lin@example.com");
		assertTrue(fund.getSubject().contains("基金交易服務"));
		assertTrue(decode(fund).contains("林志明 先生 您好"), decode(fund));
		assertTrue(decode(fund).contains("啟用碼：PW7788<"), decode(fund)); // YESFUNDSEL with the ID less its last character
		assertTrue(decode(got.get("hsu@example.com")).contains("啟用碼：PW9900<"), decode(got.get("hsu@example.com")));
		assertTrue(new File(f.getPath() + today + ".bak").exists());
	}

	@Test
	public void yfTransNoticeMailsTheUnreportedRegistrationsThenMarksThem() throws Exception {
		try (Connection cn = DBToolKit.newConnection("conn_aptxn"); Statement st = cn.createStatement()) {
			st.executeUpdate("DELETE FROM YESFUND WHERE SID IN ('G123456789', 'H223456789')");
			// NOTIFYDATE is left unset, so both rows count as unreported.
			st.executeUpdate("INSERT INTO YESFUND (SID, NAME, PHONE1, PHONE2, SNO, REGPWD, REGDATE) VALUES "
					+ "('G123456789', '吳一', '02-1111', '02-2222', 'S0001', 'K1', '20240110'), "
					+ "('H223456789', '周二', '03-1111', '', 'S0002', 'K2', '20240111')");
		}
		// an empty recipient: nothing is sent and the rows stay unreported
		assertEquals(3, run("YFTransNotice", smtp() + ",yesfund list,notice@bank.example,"));
		// The run returned 3 above and sent nothing.
		assertEquals(0, mail.getReceivedMessages().length);

		assertEquals(1, run("YFTransNotice", smtp() + ",yesfund list,notice@bank.example,ops@bank.example"));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("yesfund list", got[0].getSubject());
		String html = decode(got[0]);
		// The second phone is expected with &nbsp; in front of it.
		assertTrue(html.contains("<td>G123456789</td><td>吳一</td><td>02-1111</td><td>&nbsp;02-2222</td><td>S0001</td><td>K1</td><td>20240110</td>"), html);
		assertTrue(html.contains("<td>H223456789</td><td>周二</td>"), html);
		// Both rows must now carry today's NOTIFYDATE, so a later run would not report them again.
		try (Connection cn = DBToolKit.newConnection("conn_aptxn"); Statement st = cn.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM YESFUND WHERE SID IN ('G123456789', 'H223456789') AND NOTIFYDATE = '" + today + "'")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}
}
