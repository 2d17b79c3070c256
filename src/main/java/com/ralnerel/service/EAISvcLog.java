/*
 * Writes begin and end transaction records to a database through the base class's queue;
 * getServiceType is ExecuteNoWait, so callers do not wait for the insert. initService takes up to
 * four comma-separated arguments: connection tag, begin SQL tag, log-ID SQL tag and end SQL tag.
 * It loads both SQL statements and their argv and prepare node lists from the DB config and
 * prepares log IDs. writeBeginLog assigns a log ID and stamps start times on the caller's message,
 * and writeEndLog must later get that same message so its LogID and startTime tie the end record
 * to the begin record. On the worker thread, executeService turns each LoggerMsg into a name/value
 * session and runs the matching statement over a connection it opens and closes for that message.
 */
package com.ralnerel.service;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.LoggerMsg;
import com.ralnerel.common.MsgQueue;
import com.ralnerel.common.SQLStatement;
import com.ralnerel.common.ServiceMsg;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.CVarListTool;
import com.ralnerel.common.utilities.DBTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class EAISvcLog extends EAIService {
	
	/* 交易記錄保存的database connection */
	protected String DBConnectTag = "conn_aptxn";
	/* 交易記錄寫入的sql */
	protected String SQLStmntTag = "INSBEGLOG";
	/* 取得最大交易記錄編號的sql */
	protected String InitLOGSQLTag = "QRYLOGMAXID";
	/* 交易記錄更新的sql */
	protected String ESQLStmntTag = "INSENDLOG";
	
	/* database connection */
	private DBConnector dbcn = null;
	/* database Connection */
	private Connection cn = null;
	/* sql statement */
	private SQLStatement sqlstmnt = null;
	/* end sql statement */
	private SQLStatement esqlstmnt = null;
	/* sql argv */
	private NodeList argv = null;
	/* sql prepare call */
	private NodeList prepare = null;
	/* end sql argv */
	private NodeList eargv = null;
	/* end sql prepare call */
	private NodeList eprepare = null;
	
	public abstract String getNextLogID();
	
	public abstract boolean initLogID();
	
	public abstract MsgQueue getLogMessageQueue();

	/**
	 * Releases both prepared statements; initService calls this before reloading so a second start
	 * does not keep the old statements.
	 */
	public void destory(){
		if(sqlstmnt != null)
			sqlstmnt.destroy();
		sqlstmnt = null;
		argv = null;
		prepare = null;
		if(esqlstmnt != null)
			esqlstmnt.destroy();
		esqlstmnt = null;
		eargv = null;
		eprepare = null;
	}
	
	/**
	 * Builds the named values the SQL argv entries read: fields flattened from the SIF for a begin
	 * log or from the SOF for an end log, the whole XML under SIF or SOF, plus the common entries
	 * added below.
	 */
	public CVarList buildLogSession(LoggerMsg msg){
		CVarList session = null;
		try{
			switch(msg.logtype){
			case LoggerMsg.beginLog:
				session = CVarListTool.convertXmlToVarList(msg.sif);
				if(msg.sif != null)
					session.add("SIF",msg.sif.getXML());				
				break;
			case LoggerMsg.endLog:
				session = CVarListTool.convertXmlToVarList(msg.sof);
				if(msg.sof != null)
					session.add("SOF",msg.sof.getXML());
				break;
			default:
				break;
			}
		}
		catch(Exception e){
			// If conversion fails before a list exists, the record is still written with the
			// common fields only.
			if(session == null)
				session = new CVarList();
		}
		session.add("LOGID",msg.LogID);
		session.add("COMEFROM",msg.comfrom);
		session.add("STARTTIME",msg.starttime);
		session.add("ENDTIME",msg.endtime);
		session.add("TID",msg.tid);
		String tmp = "0";
		try{
			// For example, a runtime of 350 is stored as "350".
			tmp = String.valueOf(msg.runtime);
		}
		catch(Exception e){
			tmp = "1000";
		}
		session.add("RUNTIME",tmp);
		return session;
	}

	public boolean executeService(ServiceMsg msg) {
		
		LoggerMsg logmsg = (LoggerMsg)msg;
		CVarList session = buildLogSession(logmsg);
		dbcn = new DBConnector();
		// A new connection is opened for each message from the configured tag; it is closed and
		// the connector destroyed below, whatever the update returned.
		cn = dbcn.createConnection(SystemConfig.getDBConfig(),this.DBConnectTag);
		boolean rt = false;
		switch(logmsg.logtype){
		case LoggerMsg.beginLog:
			rt = DBTools.executeUpdate(cn,sqlstmnt,session,argv,prepare);
			break;
		case LoggerMsg.endLog:			
			rt = DBTools.executeUpdate(cn,esqlstmnt,session,eargv,eprepare);
			break;
		default:
			break;
		}	
		try {
			if(cn != null)
				cn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(dbcn != null)
			dbcn.destroy();
		cn = null;
		dbcn = null;
		session.destoryCVarList();
		session = null;
		return rt;
		
	}

	public MsgQueue getMessageQueue() {
		return getLogMessageQueue();
	}

	public boolean initService(String[] arg) {
		this.getLogMessageQueue().setMsgExpire(-1);
		try{
			// A missing argument throws and falls back to the default; for example, "conn_x, INS1"
			// sets the first two tags and keeps QRYLOGMAXID and INSENDLOG.
			this.DBConnectTag = arg[0].trim();
		}
		catch(Exception e){
			this.DBConnectTag = "conn_aptxn";
		}
		
		try{
			this.SQLStmntTag = arg[1].trim();
		}
		catch(Exception e){
			this.SQLStmntTag = "INSBEGLOG";
		}

		try{
			this.InitLOGSQLTag = arg[2].trim();
		}
		catch(Exception e){
			this.InitLOGSQLTag = "QRYLOGMAXID";
		}
		
		try{
			this.ESQLStmntTag = arg[3].trim();
		}
		catch(Exception e){
			this.ESQLStmntTag = "INSENDLOG";
		}
		
		this.destory();
		
		this.initLogID();
		
		// 取得交易記錄寫入的sql statement
		sqlstmnt = new SQLStatement();
		sqlstmnt.reloadSQLStatement(SystemConfig.getDBConfig(),this.SQLStmntTag);
		Node n = UITCXmlDoc.getFirstNode((SystemConfig.getDBConfig()).getNodeList(this.SQLStmntTag));
		// The statement's config node holds argv and prepare children; their child nodes are kept
		// so that session values can be mapped into the statement when it runs.
		argv = UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n,"argv")));
		prepare = UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n,"prepare")));
		
		// 取得交易記錄更新的sql statement
		 esqlstmnt = new SQLStatement();
		esqlstmnt.reloadSQLStatement(SystemConfig.getDBConfig(),this.ESQLStmntTag);
		n = UITCXmlDoc.getFirstNode((SystemConfig.getDBConfig()).getNodeList(this.ESQLStmntTag));
		eargv = UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n,"argv")));
		eprepare = UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n,"prepare")));
		n = null;
		return true;
	}

	public int getServiceType() {
		return EAIService.ExecuteNoWait;
	}
	
	public int prepareService(){
		return RELOADSUCCESSFUL;
	}
	
	public void doTxn(ServiceMsg msg){
		LoggerMsg lmsg = new LoggerMsg();
		// Stamps the new log ID on the caller's message so that a later end log can reuse it.
		msg.LogID = this.getNextLogID();
		lmsg.logtype = LoggerMsg.beginLog;
		lmsg.LogID = msg.LogID;
		lmsg.comfrom = msg.comfrom;
		lmsg.starttime = msg.starttime;
		lmsg.endtime = msg.endtime;
		lmsg.tid = msg.tid;
		super.doTxn(lmsg);
	}
	
	public void doTxn(int logtype,ServiceMsg msg){
		LoggerMsg lmsg = new LoggerMsg();
		switch(logtype){
		case LoggerMsg.beginLog:
			msg.LogID = this.getNextLogID();
			lmsg.logtype = LoggerMsg.beginLog;
			// A begin entry sent this way records the current clock value as its runtime, not an
			// elapsed time.
			lmsg.runtime = System.currentTimeMillis();
			break;
		case LoggerMsg.endLog:
			lmsg.logtype = LoggerMsg.endLog;
			// The runtime is counted from the caller's start time, as in writeEndLog.
			lmsg.runtime = System.currentTimeMillis()-msg.startTime;			
			break;
		default:
			break;
		}
		lmsg.LogID = msg.LogID;
		lmsg.comfrom = msg.comfrom;
		lmsg.starttime = msg.starttime;
		lmsg.endtime = msg.endtime;
		lmsg.tid = msg.tid;
		super.doTxn(lmsg);
	}
	
	public void writeBeginLog(ServiceMsg msg){
		LoggerMsg lmsg = new LoggerMsg();
		lmsg.sif = msg.sif;
		lmsg.comfrom = msg.comfrom;
		lmsg.docsifsch = msg.docsifsch;
		lmsg.LogID = this.getNextLogID();
		msg.LogID = lmsg.LogID;
		lmsg.qname = msg.qname;
		lmsg.sifsch = msg.sifsch;
		// Keeps both a formatted start time for the record and a millisecond clock value on the
		// caller's message; writeEndLog subtracts the latter to get the runtime.
		msg.starttime = SystemConfig.logTimeFormatter.format(new Date());
		msg.startTime = System.currentTimeMillis();
		lmsg.starttime = msg.starttime;
		lmsg.startTime = msg.startTime;
		lmsg.tid = msg.tid;
		lmsg.logtype = LoggerMsg.beginLog;
		lmsg.runtime = 0;
		super.doTxn(lmsg);
	}

	public void writeEndLog(ServiceMsg msg){
		LoggerMsg lmsg = new LoggerMsg();
		lmsg.tid = msg.tid;
		lmsg.LogID = msg.LogID;
		// The end record carries the reply, which buildLogSession both flattens into fields and
		// stores whole under SOF.
		lmsg.sof = msg.sof;
		lmsg.endtime = SystemConfig.logTimeFormatter.format(new Date());
		// For example, a startTime of 1000 and a current time of 1350 give a runtime of 350.
		lmsg.runtime = System.currentTimeMillis()-msg.startTime;
		lmsg.logtype = LoggerMsg.endLog;
		super.doTxn(lmsg);
	}

}
