/*
 * A sample Eventual job that runs 100 passes, each updating the message getMessage returns with
 * the pass number and status and then calling Synchronoscope.waitforSynch(1000L), before finishing
 * as EventFinish.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.Synchronoscope;
import com.ralnerel.schedule.Eventual;

public class eventSample implements Eventual {
	
	int status = Eventual.NOEvent ;
	private String retstr = "";
	public int getStatus() {
		return status ;
	}

	public String getMessage() {
		return this.retstr;
	}

	public int doEvent(String argv) {
		this.status = Eventual.EventRunning ;
		Synchronoscope syn = new Synchronoscope();
		for(int i=0 ; i<100 ; i++) {
			this.retstr ="This Event Test : " + i + "Status : " +this.status;
			syn.waitforSynch(1000L);
		}	
		this.status = Eventual.EventFinish ;
		return this.status ;
	}

}
