/*
 * A synchronized FIFO of request objects. putRequest appends and wakes waiters, waitForMsg blocks
 * while the queue is empty, and getRequest removes the head, dropping an expired ServiceMsg.
 */
package com.ralnerel.common;

import com.ralnerel.common.service.IFQueue;

import java.util.Date;
import java.util.Vector;

/**
 * MsgQueue.java
 * 
 * <p>Message 寄存器(Queue)
 */
public class MsgQueue implements IFQueue{
	private final Vector queue = new Vector();
	
	public Vector getQueue() {
		return queue;
	}
	private int MsgExpire = 50000;//milliseconds, -1: never expire
	
	public synchronized Object getRequest() {
		if(!queue.isEmpty()){
			Object obj = queue.firstElement();
			queue.remove(0);
			
			if ( this.MsgExpire == -1 ) {
				return obj;
			}
			else{
				// Expiry applies only when the class is exactly ServiceMsg, so subclasses such as
				// LoggerMsg never expire here. With MsgExpire 50000, a message whose startTime is
				// 60000 ms old is removed and null is returned, so a null result does not mean the
				// queue is empty.
				if( obj.getClass().getName().equalsIgnoreCase("com.ralnerel.common.ServiceMsg")){
					long endtime = new java.util.Date().getTime();			//timestamp for check.
					if((endtime-((ServiceMsg)obj).startTime) < this.MsgExpire){
						return obj;
					}else {
						return null;
					}	
				}else {
					return obj;
				}
			}
		}else return null;
	}
	public void setMsgExpire(int timeout) {this.MsgExpire = timeout;}
	public synchronized void putRequest(Object obj) {
		queue.add(obj);
		notifyAll();
	}
	public synchronized void waitForMsg(long timeout){
		// 檢查 isEmpty 之後才放入的訊息不必等到逾時
		if(!queue.isEmpty()) return;
		try {
			if(timeout <= 0) this.wait();//wait untill any notifyall
			else this.wait(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public synchronized void notifyForMsg(){notifyAll();}
	public boolean isEmpty() {
		return queue.isEmpty();	
	}
	public static void main(String[] args) { }
}
