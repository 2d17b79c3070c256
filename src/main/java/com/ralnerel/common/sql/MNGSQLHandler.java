/*
 * Runs SQL over up to four named database connections, keeping each open connection and statement
 * in public static fields so later calls with the same tag reuse them. Callers choose the
 * connection with one of the CONN_ tags. newConnection opens the AP, APLOG and EAILOG connections
 * and newConnection1 opens EAI, each only when its field is null or closed. SQL arrives either as
 * text or as a template node from the cached SQL document, filled from a CVarList's name/value
 * pairs through one shared SQLStatement. Queries return the live ResultSet, so the connection must
 * stay open until the caller reads it; closeConnection and close release connections and clear the
 * fields.
 */
package com.ralnerel.common.sql;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SQLStatement;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MNGSQLHandler {

	/**
	 * Shared by every template call; each one reloads it with reloadSQLStatement before binding
	 * parameters.
	 */
	private static SQLStatement sqlStmt = new SQLStatement() ;
	
	public static String CON_PATH="/com/ralnerel/common/config/Dbinfo.xml" ;
	public static String SQL_PATH="/com/ralnerel/common/config/mngSqlConfig.xml" ;
	
	public static final String ClassName = "MNGSQLHandler";
	/**
	 * Tags passed as connTag; the same strings name the connection entries looked up in the
	 * connection XML.
	 */
	public static final String CONN_AP = "conn_aptxn";
	public static final String CONN_EAI = "conn_eaitxn";
	public static final String CONN_APLOG = "conn_aplog";
	public static final String CONN_EAILOG = "conn_eailog";
	
	/**
	 * Open connections kept between calls, one per tag; null means none has been opened yet, or it
	 * was closed.
	 */
	public static Connection conn_ap = null;
	public static Connection conn_eai = null;
	public static Connection conn_aplog = null;
	public static Connection conn_eailog = null;
	public static Statement stmt_ap = null;
	public static Statement stmt_eai = null;
	/**
	 * Statement field shared by the APLOG and EAILOG connections.
	 */
	public static Statement stmt = null;
	
	public static int exeUpdate(String sqlString, String connTag) {
		doDump(sqlString);
		// Only the AP and EAI tags execute anything; any other tag returns -1 without running the
		// SQL.
		int updCount = -1;
		try {
			if(connTag.equals(CONN_AP)) {
				newConnection(connTag);
				stmt_ap = conn_ap.createStatement();
				doDump(ClassName + "exeUpdate  sql = " + sqlString);
				updCount = stmt_ap.executeUpdate(sqlString);
				// The statement is closed, but the connection stays in conn_ap for the next call
				// to reuse.
				stmt_ap.close();
			} else if(connTag.equals(CONN_EAI)) {
					newConnection1(connTag);
					stmt_eai = conn_eai.createStatement();
					doDump(ClassName + "exeUpdate  sql = " + sqlString);
					updCount = stmt_eai.executeUpdate(sqlString);
					stmt_eai.close();
			}

			return updCount;
		} catch (SQLException e) {
			FileLog.stdErr(ClassName , e);
			// On failure, the tag's connection and statement are closed and cleared while the XML
			// stays loaded, so the next call reconnects.
			closeConnection(false,connTag);
			return -1;
		} catch (Exception e) {
			doDump(e.getMessage());
			closeConnection(false,connTag);
			return -1;
		}
	}
	
	public static int exeUpdate(String tagName, CVarList cvr, String connTag) {
		int updCount = -1;
		boolean isconn = false;
		try {
			if(connTag.equals(CONN_AP)){
				newConnection(connTag);
				stmt_ap = conn_ap.createStatement();
			}
			else if(connTag.equals(CONN_EAI)){
				newConnection1(connTag);
				stmt_eai = conn_eai.createStatement();
			}
			
			// Reads loadedSQLXML directly, which relies on newConnection or newConnection1 above
			// having run loadXML; node tagName is filled with every name/value pair of cvr, in
			// order.
			sqlStmt.reloadSQLStatement(loadedSQLXML, tagName);
			for(int i=0; i < cvr.size(); i++){
				sqlStmt.setParameter(cvr.getName(i), cvr.get(i));
			}
			String sql = sqlStmt.getSQLString();	
			doDump(ClassName + " exeUpdate  sql = " + sql);
			if(connTag.equals(CONN_AP)) {
				updCount = stmt_ap.executeUpdate(sql);
				stmt_ap.close();
				doDump(ClassName + "updCount = " + updCount);
				return updCount;
			} 
			else if(connTag.equals(CONN_EAI)){
				updCount = stmt_eai.executeUpdate(sql);
				stmt_eai.close();
				doDump(ClassName + "updCount = " + updCount);				
			}
			return updCount;
		} catch (SQLException e) {
			FileLog.stdDump("stdErr_",ClassName + "********** 無法建立 Connection ");
			FileLog.stdErr(ClassName , e);
			// close releases only this tag's connection and clears its fields.
			close(connTag);
			return -1;
		}
	}
	

/**
 * Builds SQL from template tagName and cvr and returns the open ResultSet. The result set is tied
 * to the statement kept in stmt_ap or stmt_eai and to the shared connection, so it must be read
 * before close or closeConnection runs for that tag. Returns null for any other tag or on
 * SQLException.
 */
public static ResultSet exeQuery(String tagName, CVarList cvr, String connTag) {
	ResultSet rs = null;
	try {		
		if(connTag.equals(CONN_AP)) {	
			newConnection(connTag);
			stmt_ap = conn_ap.createStatement();
		}
		else if(connTag.equals(CONN_EAI)) {
			newConnection1(connTag);
			stmt_eai = conn_eai.createStatement();
		}
		
		sqlStmt.reloadSQLStatement(loadedSQLXML, tagName);
		for(int i=0; i < cvr.size(); i++){
			sqlStmt.setParameter(cvr.getName(i), cvr.get(i));
		}
		if(connTag.equals(CONN_AP)) {
			stmt_ap.close();
			stmt_ap = conn_ap.createStatement();
			String sql = sqlStmt.getSQLString();
			doDump(ClassName + "exeQuery  sql = " + sql);
			rs = stmt_ap.executeQuery(sql);
			return rs;
		} else if(connTag.equals(CONN_EAI)) {	
			stmt_eai.close();
			stmt_eai = conn_eai.createStatement();
			String sql = sqlStmt.getSQLString();
			doDump(ClassName + "exeQuery  sql = " + sql);
			rs = stmt_eai.executeQuery(sql);
		}
		return rs;
	} catch (SQLException e) {
		doDump("********** 無法建立 Connection ");
		FileLog.stdErr(ClassName,e);
		close(connTag);
		return null;
	}
}
	
	public static ResultSet exeQuery(String sqlString, String connTag) {
		doDump("sqlString: " + sqlString);
		// Unlike the template overload, this one also serves the two log tags; they share the stmt
		// field, so a query on one log tag replaces the field holding the other's statement.
		ResultSet rs = null;
		try {
			if(connTag.equals(CONN_AP)) {
				newConnection(connTag);
				stmt_ap = conn_ap.createStatement();
				doDump(ClassName + "exeQuery  sql = " + sqlString);	
				rs = stmt_ap.executeQuery(sqlString);
			}
			else if (connTag.equals(CONN_EAI)){
				newConnection1(connTag);
				stmt_eai = conn_eai.createStatement();
			doDump(ClassName + "exeQuery  sql = " + sqlString);	
			rs =  stmt_eai.executeQuery(sqlString);
		}
			else if (connTag.equals(CONN_APLOG)){
				// APLOG and EAILOG are both opened through newConnection, which has a branch for
				// each.
				newConnection(connTag);
				stmt = conn_aplog.createStatement();
			doDump(ClassName + "exeQuery  sql = " + sqlString);	
			rs =  stmt.executeQuery(sqlString);
		}
			else if (connTag.equals(CONN_EAILOG)){
				newConnection(connTag);
				stmt = conn_eailog.createStatement();
			doDump(ClassName + "exeQuery  sql = " + sqlString);	
			rs = stmt.executeQuery(sqlString);
		}
			
			return rs;
	}
	catch (SQLException e) {
		doDump("********** 無法建立 Connection ");
		FileLog.stdErr(ClassName,e);
		// close clears fields only for the AP, EAI and APLOG tags.
		close(connTag);
		return null;
	}

}

	/**
	 * 建立Connection
	 * 
	 * @return boolean
	 */
	private static boolean newConnection() {	
		return newConnection(CONN_EAI);
	}

	private static Connection newConnection(String conntag,Connection conn) {
		// Returns the given connection when it is open, otherwise a new one from the conntag
		// entry; if the XML fails to load or connecting throws, the argument comes back unchanged.
		if (loadXML(false)) {
			DBConnector dbCon = new DBConnector();
			try {
			if (conn == null || conn.isClosed()){
			conn = dbCon.createConnection(getCONXML(),
					conntag);
			}}
			catch(SQLException e){
			doDump("********** 建立 Connection時發生問題 ：");
			FileLog.stdErr(ClassName,e);
			dbCon.destroy(true); 
			return conn;  
			}
			dbCon.destroy(false); 
			return conn;
		}
		return conn;
	}

	
	/**
	 * 建立Connection
	 * 
	 * @return boolean
	 */
	private static boolean newConnection(String conntag) {
		// Each field is reconnected only when its tag matches and it is null or closed, so
		// repeated calls reuse an open connection; a tag matching none of these still returns
		// true.
		if (loadXML(false)) {
			DBConnector dbCon = new DBConnector();
			try {
			if (conntag.equals(CONN_AP) && (conn_ap == null || conn_ap.isClosed())){

				conn_ap = dbCon.createConnection(getCONXML(),
				conntag);
			}
			if (conntag.equals(CONN_APLOG) && (conn_aplog == null || conn_aplog.isClosed())){
				conn_aplog = dbCon.createConnection(getCONXML(),
				conntag);
			}
			if (conntag.equals(CONN_EAILOG) && (conn_eailog == null || conn_eailog.isClosed())){
				conn_eailog = dbCon.createConnection(getCONXML(),
				conntag);
			}
			
			}
			catch(SQLException e){
			doDump("********** 建立 Connection時發生問題 ：");
			FileLog.stdErr(ClassName,e);
			dbCon.destroy(true); 
			return false;  
			}
			dbCon.destroy(false); 
			return true;
		}else {
			return false;
		}
	}
	

	/**
	 * 建立Connection
	 * 
	 * @return boolean
	 */
	private static boolean newConnection1(String conntag) {
		// Opens conn_eai whatever tag is given, though the tag still picks the connection entry in
		// the XML; returns false if the XML fails to load or connecting throws.
		if (loadXML(false)) {
			DBConnector dbCon = new DBConnector();
			try {
			if (conn_eai == null || conn_eai.isClosed()){

			conn_eai = dbCon.createConnection(getCONXML(),
					conntag);
			}}
			catch(SQLException e){
			doDump("********** 建立 Connection時發生問題 ：");
			FileLog.stdErr(ClassName,e);
			dbCon.destroy(true); 
			return false;  
			}
			dbCon.destroy(false); 
			return true;
		} else {
			return false;
		}

	}


	public static void  closeConnection()
	{	
		// Closes every tag's connection through DBToolKit, clears the connection and statement
		// fields, and also drops the cached XML.
		close(conn_ap, stmt_ap);
		close(conn_eai, stmt_eai);
		close(conn_aplog, stmt);
		close(conn_eailog, stmt);
		conn_ap = null;
		conn_eai = null;
		conn_aplog = null;
		conn_eailog = null;
		stmt_ap=null;
		stmt_eai=null;
		unloadXML();
	}
	
	public static void  closeConnection(boolean isunloadxml,String conntag)
	{	
			// Only the AP, EAI and EAILOG tags close anything here; isunloadxml additionally drops
			// the cached XML documents.
			if(conntag.equals(CONN_AP)){
			close(conn_ap, stmt_ap);
			conn_ap = null;
			stmt_ap=null;
			}
			else if(conntag.equals(CONN_EAI)){
			close(conn_eai, stmt_eai);
			conn_eai = null;
			stmt_eai=null;
			}
			else if(conntag.equals(CONN_EAILOG)){
				close(conn_eailog, stmt);
				conn_eailog = null;
				stmt=null;
				}
			if(isunloadxml)
			unloadXML();
	}
	
	private static void close(Connection conn, Statement stmt) {
		// Setting the parameters to null below does not clear the static fields; the callers clear
		// those themselves.
		DBToolKit.close(conn, stmt);
		conn=null;
		stmt=null;
	}

	/**
	 * Closes only the tag's connection, then clears its connection and statement fields even if
	 * close throws. Tags other than AP, EAI and APLOG do nothing.
	 */
	public static void close(String conntag){
		if(conntag.equals(CONN_AP)){
			
			if(conn_ap != null){
				try {
					conn_ap.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			conn_ap = null;
			stmt_ap = null;
		}
		else if(conntag.equals(CONN_EAI)){
			
			if(conn_eai != null){
				try {
					conn_eai.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			conn_eai = null;
			stmt_eai = null;
		}else if(conntag.equals(CONN_APLOG))
		{
			if(conn_aplog != null){
				try {
					conn_aplog.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			conn_aplog = null;
			stmt = null;
		}
	}
	
	/**
	 * Closes only the result set; the connection and statement are left to the other close
	 * methods.
	 */
	private static void close(Connection conn, Statement stmt, ResultSet rs) {
		try {
			if (rs != null){
				rs.close();
				rs = null ;
			}

			conn=null;
			stmt=null;
			
			
		} catch (SQLException e) {
			FileLog.stdErr(ClassName,e);
			e.printStackTrace();
		}
	}
	/**
	 * Lazily loaded documents; exeUpdate and exeQuery read loadedSQLXML directly after a connect
	 * call has loaded it.
	 */
	private static UITCXmlDoc loadedCONXML = null;

	private static UITCXmlDoc loadedSQLXML = null;

	/**
	 * 載入XML設定檔
	 * 
	 * @param isReload :
	 * 			true 直接移除已存在記憶體之設定檔Instance, 並重新載入。
	 * 			false 僅繼續使用目前存在記憶體之設定檔Instance。
	 * @return boolean
	 */
	public static boolean loadXML(boolean isReload) {
		if (isReload)
			unloadXML();
		// If either document fails to load, both are dropped, so the next call retries each one.
		if (getSQLXML() == null || getCONXML() == null) {
			unloadXML();
			doDump("載入設定檔失敗");
			return false;
		}
		return true;

	}

	/**
	 * 將儲存於記憶體待用之XML設定檔Instance移除
	 */
	public static void unloadXML() {
		// Each cached document is closed before its field is cleared; the getters reload it on
		// next use.
		if (loadedSQLXML != null)
			loadedSQLXML.close();
		if (loadedCONXML != null)
			loadedCONXML.close();

		loadedSQLXML = null;
		loadedCONXML = null;
		doDump("載入之設定檔已移除");
	}

	private static UITCXmlDoc getSQLXML() {
		if (loadedSQLXML == null) {
			loadedSQLXML = new UITCXmlDoc();
			// load returns 0 on success; otherwise the instance is discarded and loading is
			// retried on next use.
			if (loadedSQLXML.load(SQL_PATH, true) != 0)
				loadedSQLXML = null;
		}

		return loadedSQLXML;
	}

	private static UITCXmlDoc getCONXML() {
		if (loadedCONXML == null) {
			loadedCONXML = new UITCXmlDoc();
			if (loadedCONXML.load(CON_PATH, true) != 0)
				loadedCONXML = null;
		}
		return loadedCONXML;
	}

	private static void doDump(String msg) {
		String nodeName = "stdtrace";
		// Messages go to FileLog.stdOut under the MNGSQLHandler_ prefix.
		FileLog.stdOut(
				ClassName + "_", msg);
	}
	
	public static void main (String args[]) 
	{
	
	}
}
