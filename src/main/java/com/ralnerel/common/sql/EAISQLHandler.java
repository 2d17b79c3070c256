/*
 * Runs SQL against the connection configured under the conn_eaitxn entry, using two XML documents
 * cached in static fields: one describes connections and one holds named SQL templates.
 * getPreTxnMaxNo fills a template from values in a CVarList, then runs it through exeQuery and
 * buildVarList, which copy each result column back into the same CVarList. Every query or update
 * opens its own connection and closes it, with its statement and result set, before returning.
 * Failures are written to the trace log and reported as negative return codes, and query failures
 * also set SEND-RETN-CODE and MSG-ID in the list.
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
import java.util.ArrayList;

public class EAISQLHandler {

	/**
	 * Shared helper that both close overloads use to release a connection and its statement.
	 */
	private static DBToolKit dbTK=new DBToolKit() ;
	public static final int MODE_EMPTY=0 ;
	public static final int MODE_SIMPLE=1 ;
	public static final int MODE_JOINCMAP=2 ;
	public static final int MODE_JOINSESSION=3 ;
	public static final int MODE_FULL=4 ;
	
	/**
	 * Selectors for getPreTxnMaxNo; any other value makes it return -2.
	 */
	public static final int MAX_TXNSERNO = 0 ;
	public static final int MAX_TXNSCHDNO = 1 ;


	public static String CON_PATH="/com/ralnerel/common/config/Dbinfo.xml" ;
	public static String SQL_PATH="/com/ralnerel/common/config/eaiSqlConfig.xml" ;
	
	
	
    /**
     * Names of template nodes in the SQL document, one for each MAX_ selector.
     */
    private static final String NODE_GET_PRETXN_MAX_TXNSERNO="pre901";
    private static final String NODE_GET_PRETXN_MAX_SCHDNO="pre902";

    
    public static int getPreTxnMaxNo(CVarList inCVL, int field) {
    	loadXML(false);
    	SQLStatement sqlStmt = new SQLStatement() ;
        String sqlStr = "";
        switch(field) {
        case MAX_TXNSERNO: 
        	sqlStmt.reloadSQLStatement(getSQLXML(), NODE_GET_PRETXN_MAX_TXNSERNO);
        	// The date pattern is trimmed before binding, so padding in the list value does not
        	// reach the SQL.
        	sqlStmt.setParameter("DATEPATTERN", inCVL.get("REVE-DATE-PATTERN").trim());
        	break;  
          
         case MAX_TXNSCHDNO: 
         	sqlStmt.reloadSQLStatement(getSQLXML(), NODE_GET_PRETXN_MAX_SCHDNO);
         	sqlStmt.setParameter("ACCTNO_FROM", inCVL.get("REVE-ACCT-NO"));
         	// MONTH is characters 4 and 5 of the trimmed pattern, e.g. 12345678 gives 56; a
         	// pattern shorter than six characters throws StringIndexOutOfBoundsException here.
         	sqlStmt.setParameter("MONTH", inCVL.get("REVE-DATE-PATTERN").trim().substring(4, 6));
         	break;  
          
         default:  
            // An unknown selector returns before any SQL is built or run.
            return -2;
        }
        	// The SQL text is copied out before destroy is called on the statement object.
        	sqlStr = sqlStmt.getSQLString();
            sqlStmt.destroy(false);
            
    	// With isLoop true, every column of every row is added to inCVL; the result is the row
    	// count, or -1 if the query fails.
    	return exeQuery(sqlStr, inCVL, true);
    }
    
	public static int exeUpdate(String sqlString) {
		doDump(sqlString) ;
		Connection conn = null;
		Statement stmt = null;
		// Returns the affected row count, -1 on SQLException, and 0 on any other exception, such
		// as a NullPointerException when newConnection returns null because the configuration did
		// not load.
		int updCount = -1;
		try {
			conn = newConnection();
			stmt = conn.createStatement();
			updCount = stmt.executeUpdate(sqlString);
			// Each call opens its own connection, so it is closed on every path before returning.
			close(conn, stmt);
			return updCount;
		} catch (SQLException e) {
			doDump(e.getMessage());
			close(conn, stmt);
			return -1;
		} catch (Exception e) {
			doDump(e.getMessage());
			close(conn, stmt);
			return 0;
		}
	}
    
	private static int exeQuery(String sqlString, CVarList rsCVL,
	boolean isLoop) {
		doDump("sqlString: " + sqlString);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = newConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlString);
			int rtn = buildVarList(rs, rsCVL, isLoop);
			close(conn, stmt, rs);
			return rtn;
		} catch (SQLException e) {
			// A null connection here means newConnection or the driver failed before any statement
			// existed.
			if (conn == null)
				doDump("********** 無法建立 Connection ");
			doDump(e.getMessage());
			close(conn, stmt, rs);
			// The failure is also reported in the list itself: callers see return code PD500 and
			// message id 0000.
			rsCVL.replace("SEND-RETN-CODE", "PD500");
			rsCVL.replace("MSG-ID", "0000");
			return -1;
		}
	}
	
	/**
	 * Collects one named column from every row; the list is created on the first row, so a query
	 * with no rows returns null, just as a failure does.
	 */
	private static ArrayList exeQuery(String sqlString, String columnName) {
		doDump(sqlString);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList rsList = null ;
		try {
			conn = newConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlString);
			while( rs.next() ) {
				if (rsList == null)
					rsList = new java.util.ArrayList();
				rsList.add(rs.getString(columnName));
			}
			close(conn, stmt, rs);
			return rsList;
		} catch (SQLException e) {
			if (conn == null)
				doDump("********** 無法建立 Connection ");
			doDump(e.getMessage());
			close(conn, stmt, rs);
			if (rsList != null && !rsList.isEmpty()) {
				rsList.clear();
				rsList = null;
			}
			return null;
		}
	}
	
	public static int buildVarList(ResultSet rs, CVarList cvl, boolean isLoop) {
		// Returns -1 without touching the list when either argument is null; otherwise it returns
		// the number of rows read.
		if (cvl == null || rs == null)
			return -1;
		try {
			int rsCount = 0;
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					String colName = rs.getMetaData().getColumnName(i);
					String colValue = "";
					if (colName == null || colName.trim().equals(""))
						continue;
					colValue = rs.getString(colName);
					// Underscores become hyphens, so a column SEND_AP_CODE is stored as
					// SEND-AP-CODE.
					colName = colName.replace('_', '-');
					
					// In loop mode every value is appended, so two rows give two entries per
					// column. Otherwise only SEND-AP columns are appended, and the rest are
					// replaced, leaving the last row's value.
					if (isLoop)
						cvl.add(colName, colValue);
					else if (colName.trim().startsWith("SEND-AP"))
						cvl.add(colName, colValue);
					else
						cvl.replace(colName, colValue);
				}
				rsCount++;
			}
			return rsCount;
		} catch (SQLException sqlEx) {
			doDump(sqlEx.getMessage());
			// Only SQL errors set the PD500 codes; other exceptions just log and return -1.
			cvl.replace("SEND-RETN-CODE", "PD500");
			cvl.replace("MSG-ID", "0000");
			return -1;
		} catch (Exception ex) {
			doDump(ex.getMessage());
			return -1;
		}
	}

	/**
	 * 建立Connection
	 * 
	 * @return Connection
	 */
	private static Connection newConnection() {
		// Opens a new connection from the conn_eaitxn entry on each call, and returns null when
		// the XML documents cannot be loaded.
		if (loadXML(false)) {
			DBConnector dbCon = new DBConnector();
			Connection conn = dbCon.createConnection(getCONXML(),
					"conn_eaitxn");
			dbCon.destroy(false);
			return conn;
		} else {
			doDump("********** 資料庫 設定檔載入失敗");
			return null;
		}
	}

	private static void close(Connection conn, Statement stmt) {
		dbTK.close(conn, stmt, true);
	}

	/**
	 * The result set is closed before the statement and connection; an SQLException from rs.close
	 * skips the dbTK call.
	 */
	private static void close(Connection conn, Statement stmt, ResultSet rs) {
		try {
			if (rs != null){
				rs.close();
				rs = null ;
			}
			dbTK.close(conn, stmt, true);
		} catch (SQLException e) {
			doDump(e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Lazily loaded documents shared by every static method; null means not yet loaded or the last
	 * load failed.
	 */
	private static UITCXmlDoc loadedCONXML = null;

	private static UITCXmlDoc loadedSQLXML = null;
	
	public static boolean loadXML(boolean isReload) {
		// A reload discards both cached documents, so the getters read them again from their
		// paths.
		if (isReload)
			unloadXML();
		if (getSQLXML() == null || getCONXML() == null) {
			// If either document fails to load, both are dropped, so the next call retries each
			// one.
			unloadXML();
			doDump("載入設定檔失敗");
			return false;
		} else {
			doDump("載入設定檔成功");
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
			// load returns 0 on success; any other value discards the new instance, so a later
			// call tries again.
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
		// Messages go to FileLog under the EAISQLHandler_ prefix and the stdtrace node.
		FileLog.dump(msg, "EAISQLHandler_",
				nodeName, true);
	}
	
	public String doTxn (CVarList sifCVL,String argv)
	{
		
		String resp = "";
		
		
		return resp;
		
	}
	public static void main (String args[]) 
	{



		
	}
}
