/*
 * Sends an SMS by requesting a URL whose query carries channel, account, phone number and
 * Big5-encoded text, optionally through an HTTP proxy, and records the message id found in the
 * reply. Every constructor routes through Init. sendSMS returns 0 after reading the reply and -1
 * on a blank channel or any exception.
 */
package com.ralnerel.common;

import com.ralnerel.common.tom.CUrlEncoder;
import com.ralnerel.common.utilities.FileLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * MSGSender.java<br>
 * <p>sms簡訊發送，可調整proxy
 *
 */
public class MSGSender {
	private String proxyhost = "";
	private String proxyport = "";	
	private String smsurl = "";
	private String username = "";
	private String password = "";
	public String msgid = "";

	//constructor
	public MSGSender(String uid, String pwd, String sendaddr){
		this.Init(uid, pwd, sendaddr,"",0);
	}
	public MSGSender(String uid, String pwd, String sendaddr, String proxy, int port) {
		this.Init(uid, pwd, sendaddr,proxy,port);
	}
	public MSGSender(String uid, String pwd, String sendaddr, String proxy,	String port) {
		this.Init(uid, pwd, sendaddr,proxy,Integer.parseInt(port));
	}
	public void Init(String uid, String pwd, String sendaddr, String proxy,	int port) {
		this.username = uid;
		password = pwd;
		smsurl = sendaddr;//URL
		// A null or blank proxy leaves any earlier proxy settings unchanged.
		if (proxy != null && !proxy.equalsIgnoreCase("")) {
			proxyhost = proxy;
			proxyport = String.valueOf(port);								
		}
	}
	public int sendSMS(String type, String mobile, String message) {
		String ch = "001";//general type
		return sendSMS(ch, type, mobile, message);
	}
	public int sendSMS(String channel, String type, String mobile, String message) {
		if (channel == null || channel.equals("")) return -1;
		try {			
			this.msgid = "";
			String msg = "";
			String MSGData = "";
			String GetData = "";
			String MsgID = "";
			int Num = 0;
			CUrlEncoder encoder = new CUrlEncoder();
			
			// The query is appended straight to smsurl with no separator, so the configured
			// address must already end where the query string begins.
			msg = "CH="+channel+"&ID="+this.username+"&PWD="+this.password
						+"&TEL="+mobile+"&MSG="+encoder.encode(message, "Big5");
			
			Num = msg.length();

			if (!proxyhost.equals("")) {//proxy
                // These system properties apply to every URL connection in the JVM and stay set
                // after this call.
                System.setProperty("http.proxyHost", this.proxyhost);
                System.setProperty("http.proxyPort", this.proxyport);            
			}
            URL verisign = new URL(this.smsurl+msg);
            // the password is masked in the log line
            FileLog.stdOut(this.smsurl+msg.replace("&PWD="+this.password, "&PWD=****"));
            BufferedReader in = new BufferedReader(new InputStreamReader(verisign.openStream()));

            String inputLine;
            while((inputLine=in.readLine()) != null){
                // For a reply line such as "msgid=12345", substring(6) yields "12345"; when
                // several lines match, the last one wins.
                if(inputLine.indexOf("msgid")>=0)
                    this.msgid = inputLine.substring(6);// return MsgID
            }
            in.close();
            return 0;
        } catch (Exception e) {
        	FileLog.stdOut("Cannot contact SMS Server!");
        	FileLog.stdErr(e);
        }
		return -1;
	}	
}
