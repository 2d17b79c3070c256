/*
 * A bare monitor: waitforSynch blocks until notifyforSynch or the timeout, which is 50 seconds
 * when none is given. It keeps no flag, so a notify sent before a thread starts waiting is lost.
 */
package com.ralnerel.common;

public class Synchronoscope {
	public Synchronoscope(){}
	public synchronized void waitforSynch(long timeout){
		try {
			if(timeout <= 0) this.wait();//wait untill any notifyall
			else this.wait(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public synchronized void waitforSynch(){
		try {
			this.wait(50000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void notifyforSynch(){
		try {
			this.notifyAll();				
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
