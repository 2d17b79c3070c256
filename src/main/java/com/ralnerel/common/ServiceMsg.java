/*
 * Holds a service request and its reply as XML documents, together with timing, status flags and a
 * monitor for waiting on completion. setsif loads the request and stamps the start time. setsof
 * loads the reply, sets isfinish and wakes threads blocked in waitForMsg. setSofSch reads the
 * runat attribute of the first txninfo node.
 */
package com.ralnerel.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceMsg {
	protected static final SimpleDateFormat logTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");//For log Msg Time format
	public UITCXmlDoc sif = null;
	public UITCXmlDoc sof = null;
	public UITCXmlDoc docsifsch = null;	
	public String tid = "";
	public String sifsch = "";		//sif.sch xml doc
	public String sofsch = "";
	public String softmp = "";
	public String qname = "";
	public  String starttime = "",endtime = "";	//for log
	/**
	 * Milliseconds set by setsif; MsgQueue compares it with the current time to expire queued
	 * messages.
	 */
	public long startTime = 0;
	public boolean isalive = false;
	public boolean isfinish = false;
	public String comfrom = "";
	public String LogID = "";
	public int runat = 0;
	public void setsif(String src) {
		if (src!=null && !src.equals("")) {
			this.sif = new UITCXmlDoc();
			this.sif.loadxml(src);
			this.starttime = SystemConfig.logTimeFormatter.format(new java.util.Date());
			this.startTime = new java.util.Date().getTime();
			this.isalive = true;
		}
		else this.isalive = false;	
	}
	public void setsof(String src) {
		if (src!=null && !src.equals("")) {
			endtime = SystemConfig.logTimeFormatter.format(new java.util.Date());
			this.sof = new UITCXmlDoc();
			this.sof.loadxml(src);
			this.isfinish = true;
			this.notifyMsg();	
		}
		else this.isalive = false;
	}
	
	public void setSofSch(String src) {
		if (src!=null && !src.equalsIgnoreCase("")) {
			// The text is kept in sifsch and parsed into a local document; the docsifsch field is
			// not set.
			sifsch = src;
			UITCXmlDoc docsifsch = new UITCXmlDoc();
			docsifsch.loadxml(sifsch);
			NodeList nl = UITCXmlDoc.getNodeList(docsifsch.getDoc(),"txninfo");
			if (nl == null) {
				runat = 0;
			} else {
				Node nd = UITCXmlDoc.getFirstNode(nl);
				String runat_s = UITCXmlDoc.getAttr(nd, "runat");
				// A missing attribute leaves runat as it was, while an unparsable one resets it to
				// 0.
				if (runat_s != null) {
					try {
						runat = Integer.parseInt(runat_s);
					} catch (Exception e) {
						runat = 0;
					}
				}
			}
		} else {
			runat = 0;
		}
	}
	
	public  synchronized void waitForMsg(long timeout){
		// Returns at once if setsof has already run; otherwise waits for its notifyAll or the
		// timeout.
		if(!this.isfinish) {
			try {
				if(timeout==0) this.wait();//wait untill any notifyall
				else this.wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}	
	}
	public synchronized void notifyMsg(){
		this.notifyAll();
	}
	public static void main(String[] args) {
	}
}
