package com.ralnerel.schedule.events;

import com.ralnerel.common.Synchronoscope;
import com.ralnerel.schedule.Eventual;

public class eventSample implements Eventual {
	
	int status = 0 ;
	private String retstr = "";
	public int getStatus() {
		return status ;
	}

	public String getMessage() {
		return this.retstr;
	}

	/**
	 * Runs 100 one-second waits, refreshing the message each pass, so it stays at status 2 for
	 * about 100 seconds before returning 1.
	 */
	public int doEvent(String argv) {
		this.status = 2 ;
		Synchronoscope syn = new Synchronoscope();
		for(int i=0 ; i<100 ; i++) {
			this.retstr ="This Event Test : " + i + "Status : " +this.status;
			syn.waitforSynch(1000L);
		}	
		this.status = 1 ;
		return this.status ;
	}

}
