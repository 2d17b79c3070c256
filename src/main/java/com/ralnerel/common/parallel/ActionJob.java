/*
 * Runs one action on its own thread: callers fill connect, tid and session before start, and read
 * result, msg and retcode after join. On failure, msg and retcode are copied from the session's
 * MSG-ID and SEND-RETN-CODE.
 */
package com.ralnerel.common.parallel;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.CVarList;

public class ActionJob extends Thread
{
	public int result = 0;
	public String msg = "0000";
	public String retcode = "0000";
	public String connect = "";
 	public String tid = "";
  	public CVarList session = null;
	public ActionJob()
	{
		super();
	}

	//执行JOB
	public void run()
	{
		super.run();

		ActionInfo actInfo = new ActionInfo();
		if ( !actInfo.doAction(connect,tid,session))
		{
			this.msg = session.get("MSG-ID");
			this.retcode = session.get("SEND-RETN-CODE");
			result=-1;
		}
	}
}
