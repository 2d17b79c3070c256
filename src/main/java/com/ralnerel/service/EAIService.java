/*
 * Runs a queue-driven worker. startService splits its comma-separated argument, calls initService,
 * then reloadConfig, which fetches the queue and calls prepareService. Only when both succeed does
 * it loop: it takes each ServiceMsg off the queue, runs executeService on it and notifies it.
 * Callers hand work in through doTxn, which queues the message and, depending on getServiceType,
 * either waits for the reply or fills in a default one. stopService changes the status and wakes
 * the queue so the loop can end, after which dispose releases the subclass's resources.
 */
package com.ralnerel.service;

import com.ralnerel.common.MsgQueue;
import com.ralnerel.common.ServiceMsg;
import com.ralnerel.common.service.IFService;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SofToolkit;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.eai.EaiServiceable;

public abstract class EAIService implements IFService ,
	EaiServiceable {
	
	private MsgQueue mq = null;
	private String[] pat = null;
	/* 100: stopped, 101: prepared, 200: reload failed, 201: normal */
	private int status = STOPCOMMAND;
	/**
	 * Static, so setTimeout on any instance changes the wait that every service passes to
	 * waitForMsg, both in the worker loop and in doTxn.
	 */
	private static long timeout = 50000L;
	
	private ServiceMsg msg = null;
	
	public static final int ExecuteWaitForResponse = 0;
	public static final int ExecuteNoWait = 1;
	
	public abstract void destory();
	
	public abstract boolean initService(String[] arg);

	public abstract int prepareService();
	
	public abstract boolean executeService(ServiceMsg msg);
	
	public abstract MsgQueue getMessageQueue();
	
	public abstract int getServiceType();
	
	public void setTimeout(long t){
		this.timeout = t;
	}

	public void dispose(){
		try {
			destory();
			pat = null;
		}
		catch (Exception e) {}
	}

	
	public int getStatus() {
		return status;
	}
	
	public int reloadConfig() {
		mq = getMessageQueue();
		return prepareService();
	}
	
	public void startService(String argv){
		try{
			pat = StringTool.split(argv,",");
			if(!initService(pat)){
				status = STOPCOMMAND;
				dispose();
				return;
			}
			if(reloadConfig() != RELOADSUCCESSFUL) {
				status = STOPCOMMAND;
				dispose();
				return;
			}
			status = STARTCOMMAND;
		}
		catch(Exception e){
			FileLog.dump("Service Start Fail","txnrec",true);
			dispose();
			return;
		}
		// stopService sets STOPCOMMAND from another thread; this condition is checked again after
		// each message or wait, so the loop ends at that point.
		while (getStatus() == STARTCOMMAND ||
			       getStatus() == RELOADSUCCESSFUL) {
			try {
				if(!mq.isEmpty()){
					msg = (ServiceMsg)mq.getRequest();
					if(msg != null){
						executeService(msg);
						// Wakes a doTxn caller blocked in msg.waitForMsg once executeService has
						// set the reply.
						msg.notifyMsg();					
					}
				}
				else{
					switch (getStatus()) {
					case STOPCOMMAND:
						System.out.println("STOPCOMMAND");
						break;
					case RELOADFAILED:
						System.out.println("RELOADFAILED");
						break;
					case STARTCOMMAND:
					case RELOADSUCCESSFUL:
						mq.waitForMsg(timeout);
						break;
					default:
						System.out.println("default");
						mq.waitForMsg(timeout);
						break;
					}
				}				
			} catch (Exception ex) {
				FileLog.dump(ex.getMessage(), "txnrec", true);
			}
		}
		status = STOPCOMMAND;
		dispose();
	}
	
	public void stopService() {
		status = STOPCOMMAND;
		mq = getMessageQueue();
		try{
			if(mq != null)
				mq.notifyForMsg();
		}
		catch(Exception e){}
	}

	public void doTxn(ServiceMsg msg) {
		
		msg.runat = getServiceType();
		mq = getMessageQueue();
		if(mq != null)
			mq.putRequest(msg);
		try{
			switch(getServiceType()){
			case ExecuteWaitForResponse:				
				// The worker thread may already have answered by now, in which case the wait is
				// skipped; otherwise the caller waits up to timeout, and a reply still missing is
				// replaced by a T011 error reply.
				if(msg.sof !=null && msg.sof.getDoc() != null){					
					break;
				}
				msg.waitForMsg(timeout);
				if(msg.sof ==null || msg.sof.getDoc() == null){	
					msg.setsof(SofToolkit.buildErrMsg(msg.tid,"T011","0000"));
				}
				break;							
			case ExecuteNoWait:				
				// A reply the message already carries (the SOF an end log writes) is kept.
				if(msg.sof == null)
					msg.setsof(SofToolkit.buildErrMsg(msg.tid,"0000","0000"));
				break;
			}
		}
		catch(Exception e){
			msg.setsof(SofToolkit.buildErrMsg(msg.tid,"S9999","0000"));
		}
		
	}	
}
