/*
 * Wraps one IFService implementation created by reflection from a class name. For type 0,
 * startService calls the service on the caller's thread. For type 1, it starts a new Thread whose
 * run makes that call, and run returns at once for type 0. Stop, reload and status calls are
 * forwarded to the service. Reflection failures are logged through FileLog, and the service field
 * stays null.
 */
package com.ralnerel.common.service;

import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;

public class APService implements Runnable
{
	public String vName;

	private IFService service ;

	private int servicetype = 0; //0:内部线程 1:独立运行线程


	public Thread server = null;

	public String argv = "";
	private UITCXmlDoc serviceconfig = null ;

	public APService(String classname)
	{
		try {
			this.service = (IFService)Class.forName(classname).newInstance();
			this.servicetype = 0;
		} catch (InstantiationException e) {
			doDump(e);
		} catch (IllegalAccessException e) {
			doDump(e);
		} catch (ClassNotFoundException e) {
			doDump(e);
		}

	}

	public APService(String classname,int type)
	{
		try {
			this.service = (IFService)Class.forName(classname).newInstance();
			this.servicetype = type;
		} catch (InstantiationException e) {
			doDump(e);
		} catch (IllegalAccessException e) {
			doDump(e);
		} catch (ClassNotFoundException e) {
			doDump(e);
		}

	}

	public void startService()
	{
		// A service already reporting STARTCOMMAND is not started again, so repeated start
		// requests do nothing.
		if( getStatus() != IFService.STARTCOMMAND)
		{
			if( this.servicetype == 1)
			{
				this.server = new Thread(this);
				this.server.start();
			}
			else
			{
				service.startService(this.argv);
			}
		}
	}


	public void stopService()
	{
		// A stop is only forwarded while the service reports STARTCOMMAND.
		if( getStatus() == IFService.STARTCOMMAND)
		{
			service.stopService();
		}
	}

	public int reloadConfig()
	{
			return service.reloadConfig();
	}

	public int getStatus()
	{
		return service.getStatus();
	}

	public void run()
	{
		//如果servicetype 等于 0 则不执行本线程.
		if( this.servicetype == 0 )
			return ;
		service.startService(this.argv);

	}
	private void doDump(String msg)
	{
		FileLog.stdDump("ServiceInfo_",this.getClass().getName(),msg);
	}
	private void doDump(Exception e)
	{
		FileLog.stdDump("ServiceInfo_",this.getClass().getName(),e);
	}


	public static void main(String[] args) {

	}

}
