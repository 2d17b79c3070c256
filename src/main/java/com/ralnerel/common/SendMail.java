/*
 * Sends one HTML mail over SMTP. The setters store the subject, body, recipients, sender and
 * credentials. sendout builds a Jakarta Mail session from those fields when it is called and
 * reports the outcome as a boolean. A setter stores its value even when it returns false, so that
 * return is the only sign that a value was null or blank.
 */
package com.ralnerel.common;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * 以 SMTP 寄送 HTML 郵件; smtpHost 可寫成 host 或 host:port
 */
public class SendMail {
	private String smtpHost = "";
	private boolean needAuth = false;
	private String subject = "";
	private String body = "";
	private String to = "";
	private String from = "";
	private String user = "";
	private String pass = "";

	public SendMail(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	public boolean setSubject(String subject) {
		this.subject = subject;
		return subject != null;
	}

	public boolean setBody(String body) {
		this.body = body;
		return body != null;
	}

	/**
	 * Returns false for null or blank. A comma-separated list is kept as one string here and is
	 * split into addresses only in sendout, by InternetAddress.parse.
	 */
	public boolean setTo(String to) {
		this.to = to;
		return to != null && !to.trim().equals("");
	}

	public boolean setFrom(String from) {
		this.from = from;
		return from != null && !from.trim().equals("");
	}

	public void setNamePass(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}

	public boolean sendout() {
		try {
			Properties props = new Properties();
			// "host:25" gives host and port 25. With no colon only the host is set, and the
			// library's own default port applies.
			String[] hp = smtpHost.trim().split(":");
			props.put("mail.smtp.host", hp[0]);
			if (hp.length > 1)
				props.put("mail.smtp.port", hp[1]);
			// mail.smtp.auth becomes the string "true" or "false", matching whether the send below
			// passes the user and password.
			props.put("mail.smtp.auth", String.valueOf(needAuth));
			Session session = Session.getInstance(props);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from.trim()));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.trim()));
			msg.setSubject(subject, "UTF-8");
			msg.setContent(body, "text/html; charset=UTF-8");
			// Credentials are passed only when needAuth is set; otherwise user and pass are not
			// read.
			if (needAuth)
				Transport.send(msg, user, pass);
			else
				Transport.send(msg);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
