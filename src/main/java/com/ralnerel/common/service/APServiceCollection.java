/*
 * Treats each "service" element of an XML config as an indexed service. Its name, descript, type
 * and argv attributes describe it, and its element text gives the class name. APService wrappers
 * are created lazily on first lookup and cached by name in a static list shared by every
 * collection instance. setService maps 0 to stop, 1 to start and 2 to reload. run blocks in a
 * synchronized wait loop while command is STARTRUN.
 */
package com.ralnerel.common.service;

import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;

import java.util.Vector;

import org.w3c.dom.NodeList;

public class APServiceCollection implements Runnable
{
	/**
	 * Being static, a service built through one collection is reused by any other collection that
	 * looks up the same name.
	 */
	private static final Vector servicelst = new Vector();

	private static final int FIRST_RUN = 0;
	private static final int NONFIRST_RUN = 1;


	private static final int STOPRUN = 0;
	private static final int STARTRUN = 1;

	private static Thread service = null;

	private static int currentStatus = FIRST_RUN;

	private static int command = STOPRUN;

	private UITCXmlDoc serviceinfo = null ;

	private NodeList nl = null;

	public APServiceCollection(String svcCfgFile, boolean isPathRelative)
	{
		this.serviceinfo = new UITCXmlDoc();
		if(isPathRelative)
			this.serviceinfo.load(svcCfgFile,true);
		else
			this.serviceinfo.load(svcCfgFile,false);
		this.nl = this.serviceinfo.getNodeList("service");
		startMonitor();
	}

	public APServiceCollection(UITCXmlDoc loadedXMLDoc)
	{
		this.serviceinfo = loadedXMLDoc;
		this.nl = this.serviceinfo.getNodeList("service");
		startMonitor();
	}


	/**
	 * Only the first caller sees true; the flag is static, so later calls return false across all
	 * instances.
	 */
	private synchronized boolean check_status()
	{
		if(currentStatus == FIRST_RUN)
		{
			currentStatus = NONFIRST_RUN;
			return true;
		}
		else
			return false;
	}

	private void startMonitor()
	{
		// Only consumes the first-run flag; nothing further happens on either result.
		if( !this.check_status())
			return ;
	}


	public int getServiceNum()
	{
		return nl.getLength();
	}

	private String getAttrName(int index,String vname)
	{
		if( index >= getServiceNum() )
			return "";
		else
			return UITCXmlDoc.getAttr(this.nl.item(index),vname);
	}


	public String getServiceName(int index)
	{
		return getAttrName(index,"name");
	}


	public String getServiceDescript(int index)
	{
		return getAttrName(index,"descript");
	}


	public String getServiceClass(int index)
	{
		if( index >= getServiceNum() )
			return "";
		else
			return UITCXmlDoc.getValue(this.nl.item(index));
	}



	/**
	 * For example, status 1 starts the service and returns its getStatus, such as STARTCOMMAND
	 * (101). Status 2 returns the reload result, such as RELOADSUCCESSFUL (201). Any other status
	 * leaves rt at -1.
	 */
	public int setService(int index, int status )
	{
		APService ap = findByIndex(index);
		int rt=-1;
		switch (status)
		{
		case 0:
			ap.stopService();
			rt = ap.getStatus();
		break;
		case 1:
			ap.startService();
			rt = ap.getStatus();
		break;
		case 2:
			rt = ap.reloadConfig();
		break;
		default: break;
		}

		return rt;

	}

	/**
	 * The returned position is in this collection's XML node list, the index setService takes.
	 */
	public int getServiceIndex(String name)
	{
		if ( getServiceNum() <= 0 )
			return -1;
		APService service_tmp = null;
		for ( int i = 0 ; i < getServiceNum() ; i++)
		{
			service_tmp = findByIndex(i);
			// The comparison ignores case, unlike the exact match in findByIndex, and each index
			// checked before a match creates and caches its service.
			if ( service_tmp.vName.equalsIgnoreCase(name) )
			{
				return i;
			}
			else
				service_tmp = null;

		}
		return -1;
	}

	private APService findByIndex(int index)
	{
		if( index >= getServiceNum() )
			return null;

		String vname = getServiceName(index);

		APService service_tmp = null;
		// A linear search with an exact name match; service_tmp is reset to null on each miss, so
		// it is non-null after the loop only on a hit.
		for ( int i = 0 ; i < servicelst.size() ; i++)
		{
			service_tmp = (APService)servicelst.get(i);
			if ( service_tmp.vName.equals(vname) )
			{
				break;
			}
			else
				service_tmp = null;

		}

		if ( service_tmp == null )
		{
			// The type attribute must be an integer string; otherwise parseInt throws and nothing
			// is cached for this index.
			service_tmp = new APService(this.getServiceClass(index),Integer.parseInt(getAttrName(index,"type")));
			service_tmp.vName = vname;
			service_tmp.argv  = getAttrName(index,"argv");
			servicelst.add(service_tmp);
		}

		return service_tmp;

	}

	public int getServiceStatus(int index)
	{
		APService service_tmp = null;
		service_tmp = findByIndex(index);
		return service_tmp.getStatus();
	}

	public void run()
	{
		serviceloop();
	}

	private synchronized void serviceloop()
	{
 		// wait releases the monitor; the loop ends only once command leaves STARTRUN and this
 		// thread is woken, and an interrupt is logged before waiting again.
 		command = STARTRUN;
		while( command == STARTRUN)
		{
			try {
				wait();

			} catch (InterruptedException e) {
				doDump(e);
			}
		}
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
