/*
 * Runs the service named by the REVE-CODE session variable and returns its reply XML (SOF).
 * doService loads the service's action schema and keeps its SOF schema in a field. doAction then
 * runs each action node through ActionInfo, copying argv data into the session before the action
 * and result data after it, and on failure runs exception actions and follows the node's
 * condition. Schema state lives in fields between calls, so overlapping doService calls on one
 * instance would share it.
 */
package com.ralnerel.common;

import com.ralnerel.common.adapter.AdpSnoop;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SofToolkit;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.common.utilities.UserTools;

import org.w3c.dom.NodeList;

/**
 * SvcInfo.java
 *
 * Desc: runs the actions of a service and builds its SOF
 */
public class SvcInfo {
	
	/**service info error log*/
	private static final String TxnNotFound = "3100";
	private static final String SOFError = "PX002";
	private static final int SERVICE_NOT_FOUND = -1;
	
	/**
	 * Connection tags passed through as TAG_CONN to SysInfo.getSVC and ActionInfo.
	 */
	public static String TAG_CONN_APTXN = "conn_aptxn";	//SQLXML TAG
	public static String TAG_CONN_EAITXN = "conn_eaitxn";//SQLEXML TAG
	
	private UITCXmlDoc xmlconfig=null;
	
	private String xmlSof = "";
	
	public String doService(CVarList sessionVar,String TAG_CONN) {
		UITCXmlDoc xmlAction = new UITCXmlDoc();
		NodeList nlaction=null;
		String sof = "";		
		String txnID = sessionVar.get("REVE-CODE");		
		sessionVar.replace("REVE-SVC-NAME",txnID);	
		int retcode = this.getPageInit(sessionVar,xmlAction,TAG_CONN);	
		FileLog.dump("【 SERVICE 】 START : "+txnID,"trace_", "stdtrace",true);
		FileLog.dump("\n START Content : \n"+UserTools.VarListToString(sessionVar,"SEND-PWD")+"\n","trace_", "stdtrace",true);		//Show Svc Info on log file.
		// An unknown service gets an error SOF with code 3100; if the service exists but getDoc is
		// null, sof stays empty.
		if ( retcode == this.SERVICE_NOT_FOUND){
			sof = SofToolkit.buildErrMsg(txnID,TxnNotFound,"0000");
			xmlAction = null;
			xmlSof = null;
		}else if (xmlAction.getDoc() != null) {
			nlaction = xmlAction.getNodeList("action");
			sof = doAction(txnID,nlaction,sessionVar,TAG_CONN);
		}	
		FileLog.dump("【 SERVICE 】 END : "+txnID,"trace_", "stdtrace",true);
		FileLog.dump("\n END : \n"+UserTools.VarListToString(sessionVar,"SEND-PWD")+"\n","trace_", "stdtrace",true);	
		xmlAction = null;
		xmlSof = null;
		return sof;
	}
	/**
	 * Parses the action's XML into xmlconfig and, if it has nodes of the given type, copies them
	 * into the session: "argv" before the action, and any other type under the "result" name. An
	 * empty node list or a false result from AdpSnoop is only logged.
	 */
	private void builddata(String xml, CVarList sessionVar, String type) {
		AdpSnoop snoop = new AdpSnoop();
		if (xml != null && !xml.equals("")) {
			xmlconfig = new UITCXmlDoc();
			int rt = xmlconfig.loadxml(xml);
			if (rt == 0) {
				boolean result = false;
				NodeList nl = xmlconfig.getNodeList(type);
				
				if(type.equals("argv")) {
					if (nl != null && nl.getLength() > 0)
						result = snoop.buildSessionVar("argv",xmlconfig,sessionVar,false);
				} else if (nl != null && nl.getLength() > 0) 
						result = snoop.buildSessionVar("result",xmlconfig,sessionVar,false);
				if (!result) 
					FileLog.stdOut(this.getClass().getName(),"AdpSnoop buildSessionVar nothing!\nXML");
			}else {
				FileLog.stdOut(this.getClass().getName(),"AdpSnoop : UITCXmlDoc loadxml() Error!\nXML="+xml);
			}
		}
		
	}
	private int getPageInit(CVarList sessionVar,UITCXmlDoc xmlAction, String TAG_CONN) {	
		// A return of 1 is treated as found, and the schemas are then read back from sessionVar.
		int rt = SysInfo.getSVC(TAG_CONN,sessionVar.get("REVE-CODE"),sessionVar);   //static			

		if (rt == 1) {
			String action = sessionVar.get("ACTSCHEMA");
			if (action != null && !action.equals("")){
				rt = xmlAction.loadxml(action);
				// A parse failure of the action schema is reported as service not found.
				if (rt < 0) {
					FileLog.dump("【 SERVICE 】 ACTSCHEMA parser error!!  rt = "+rt, "trace_", "stdtrace",true);
					rt = this.SERVICE_NOT_FOUND;
				}
			}
			xmlSof = sessionVar.get("SOFSCHEMA");
			action = null;
		} else {
			rt = this.SERVICE_NOT_FOUND;
		}
		return rt;
	}
	
	public String doAction(String txnID,NodeList nlaction,CVarList sessionVar, String TAG_CONN) {
		String sof ="";
		if (nlaction != null) {
			String excpID = null;
			String excpActID = null;
			String condID = "0";
			for(int i=0;i < nlaction.getLength();i++) {
				// Whitespace between elements appears as #text nodes, which are skipped.
				if(!nlaction.item(i).getNodeName().equals("#text")) {
					String actID = "";
					String xml = "";
					actID = UITCXmlDoc.getAttr(nlaction.item(i),"para");
					xml = null;
					try {
						xml = UITCXmlDoc.getValue(nlaction.item(i)); 	// Return Define String (String in Doc)
					} catch (Exception e) {
						xml = "";
					}
					if (xml!=null && !xml.equals(""))	{
						this.builddata(xml,sessionVar,"argv");
					}
	
					ActionInfo actInfo = new ActionInfo();
					if (!actInfo.doAction(TAG_CONN,actID,sessionVar))  {	//Action para error!!
						//catch error action
						String excpid = UITCXmlDoc.getAttr(nlaction.item(i),"exception");

						// With an exception child named, the error attribute is a comma list of
						// SEND-RETN-CODE values. For error="E01,E02" and code "E02", the exception
						// actions run; an empty list runs them on any failure. Their SOF is
						// discarded, and only their effect on sessionVar counts.
						if(!excpid.equals("")) {
							boolean flag=false;
							if (!UITCXmlDoc.getAttr(nlaction.item(i),"error").trim().equals(""))
							{
								String[] error=StringTool.split(UITCXmlDoc.getAttr(nlaction.item(i),"error"),",");
								for (int m=0;m< error.length;m++)
								{
									if (sessionVar.get("SEND-RETN-CODE").equals(error[m]))
									{
										flag=true;
										break;
									}
								}	
							}else{
								flag=true;
							}
							if (flag){
								//there is an exception...process it
								NodeList exceptionAct = UITCXmlDoc.getNodeList(nlaction.item(i),excpid); 
								doAction(txnID,exceptionAct,sessionVar, TAG_CONN);
							}	
						}
						
						condID = UITCXmlDoc.getAttr(nlaction.item(i),"condition");
						if(condID==null||condID.trim().equals(""))
							condID = "0";							//default,xml format error
						
						// condition decides what follows a failure. A value of 0, blank or unknown
						// returns an error SOF built from sessionVar. A value of 1 resets
						// SEND-RETN-CODE and MSG-ID to 0000 and continues with the next action. A
						// value of 2 stops and returns the SOF schema filled from the session.
						switch (Integer.parseInt(condID)) {
							case 0:
									sof = SofToolkit.buildErrMsg(sessionVar);
									return sof;
							case 1:
									sessionVar.replace("SEND-RETN-CODE","0000");
									sessionVar.replace("MSG-ID","0000");
									break;
							case 2:
									if (xmlSof == null || xmlSof.equals("")) {
										sof = SofToolkit.buildErrMsg(txnID,"0000",SOFError);
									} else {
										sof = SofToolkit.buildSof(xmlSof,sessionVar);	
									}
									return sof;
							default:
									sof = SofToolkit.buildErrMsg(sessionVar);					
									return sof;
						}
					}								
					if (xml != null && !xml.equals("")) {
						this.builddata(xml,sessionVar,"result");		//get para result						
					}
				}
			}
	
			// Reached when every action succeeded or was continued past; a missing SOF schema
			// yields a PX002 error carrying ACTNAME and TXNDESC.
			if (xmlSof == null || xmlSof.equals("")) {
				sof = SofToolkit.buildErrMsg(txnID,"0000",SOFError,sessionVar.get("ACTNAME"),sessionVar.get("TXNDESC"));
			} else {
				sof = SofToolkit.buildSof(xmlSof,sessionVar);
			}
		}
		return sof;		
	}
	public static void main(String[] args) {

	}
}
