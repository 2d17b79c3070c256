/*
 * Runs SQL over one JDBC connection kept in static fields that all callers and instances share.
 * newConnection loads the connection and SQL XML documents once and caches them. It then reuses
 * conn while conn is open and was made for the requested tag, and reopens it otherwise. Static
 * methods run SQL text as given; instance methods take the SQL named by a tag in the SQL document
 * and set parameters from a CVarList through DBToolKit. Query methods return the ResultSet still
 * open, and failures are logged and give -1 or null.
 */
package com.ralnerel.common.sql;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class APSQLHandler {

	/**
	 * Shared builder: setSQLStatement, then one setParameter per variable, then getSQLStatement
	 * must run in that order for each statement.
	 */
	private static DBToolKit dbTK = new DBToolKit();
	public static String CON_PATH = "/com/ralnerel/common/config/Dbinfo.xml";
	public static String SQL_PATH = "/com/ralnerel/common/config/apSqlConfig.xml";
	public static final String ClassName = "APSQLHandler";
	/**
	 * Reused by every call while it is open; stmt is replaced by each call and is closed only
	 * after updates.
	 */
	public static Connection conn = null;
	public static Statement stmt = null;
	/**
	 * Tag that conn was opened with, compared in newConnection to decide whether to reopen.
	 */
	private static String connTag = null;
	
	public static int exeUpdate(String sqlString){
		doDump(sqlString); 
		stmt = null;
		int updCount = -1; 
		try{
			// 取得外部XML
			newConnection();
			stmt = conn.createStatement();
			doDump("APSQLHandlerexeUpdate  sql = "+sqlString);
            // 執行 SQL
            updCount = stmt.executeUpdate(sqlString);
            stmt.close();
 
		}catch(SQLException e){
			FileLog.stdErr(ClassName, e);
			// closeConnection also unloads both XML documents, so the next call reads them again.
			closeConnection();
			return -1;
		}catch(Exception e){
			doDump(e.getMessage());
			closeConnection();
			return -1;
		}
		return updCount;
	}
	
	/**
	 * Returns the ResultSet with its statement and connection still open for the caller; null on
	 * any failure.
	 */
	public static ResultSet exeQuery(String sqlString){
		doDump("sqlString: "+sqlString); 
		ResultSet rs = null;
		try{
			// 取得外部XML
			if(newConnection() != true){
				return rs;
			}
			stmt = conn.createStatement();
			doDump("APSQLHandlerexeQuery  sql = "+sqlString);
            // 執行 SQL
            rs = stmt.executeQuery(sqlString);
 
		}catch(SQLException e){
			if(conn==null){
				doDump("********** 無法建立 Connection ");
			}
			FileLog.stdErr(ClassName, e);
			close(conn, stmt, rs);
			return null;
		}
		return rs;
	}

	public int exeUpdate(String tagName, CVarList cvr){
		int updCount = -1; 
		try{
			// 取得外部XML
			if(newConnection() == true){
		        dbTK.setSQLStatement(loadedSQLXML, tagName);
		        // One setParameter call per CVarList entry, using the name and value at index i.
		        for(int i=0; i<cvr.size(); i++){
		        	dbTK.setParameter(cvr.getName(i), cvr.get(i));
		        }
				stmt = conn.createStatement();
	            //可以使用 setSQLStatement() 方法來取得
	            String sql = dbTK.getSQLStatement();
	            doDump(ClassName+" exeUpdate  sql = "+sql);
	            // 執行 SQL
	            updCount = stmt.executeUpdate(sql);
	            stmt.close();
	            doDump(ClassName+"upd"+"Count = "+updCount);
			}else{
				// -1 when no connection could be made.
				return updCount;
			}
		}catch(SQLException e){
			if(conn==null){
				FileLog.stdDump("stdErr_", ClassName+"********** 無法建立 Connection ");
			}
			FileLog.stdErr(ClassName, e);
			// Unlike the static exeUpdate, this keeps the loaded XML documents after an error.
			close(conn, stmt);
			return -1;
		}
		
		
		return updCount;
	}
	
	public ResultSet exeQuery(String tagName, CVarList cvr){
		ResultSet rs = null;
		try{
			// 取得外部XML
			if(newConnection() == true){
		        dbTK.setSQLStatement(loadedSQLXML, tagName);
		        for(int i=0; i<cvr.size(); i++){
		        	dbTK.setParameter(cvr.getName(i), cvr.get(i));
		        }
				stmt = conn.createStatement();
	            //可以使用 setSQLStatement() 方法來取得
	            String sql = dbTK.getSQLStatement();
	            doDump(ClassName+"  exeQuery  sql = "+sql);
	            // 執行 SQL
	            rs = stmt.executeQuery(sql);
			}else{
				return rs;
			}
		}catch(SQLException e){
			if(conn==null){
				doDump("********** 無法建立 Connection ");  	
	        }
			FileLog.stdErr(ClassName, e);
	        close(conn, stmt, rs);  	
	        return null;
		}
		
		
		return rs;
	}
	
	/**
	 * Same as the two-argument query, but over the connection configuration named by conntag.
	 */
	public ResultSet exeQuery(String tagName, CVarList cvr, String conntag){
		ResultSet rs = null;
		try{
			// 取得外部XML
			if(newConnection(conntag) == true){
		        dbTK.setSQLStatement(loadedSQLXML, tagName);
		        for(int i=0; i<cvr.size(); i++){
		        	dbTK.setParameter(cvr.getName(i), cvr.get(i));
		        }
				stmt = conn.createStatement();
	            //可以使用 setSQLStatement() 方法來取得
	            String sql = dbTK.getSQLStatement();
	            doDump(ClassName+"  exeQuery  sql = "+sql);
	            // 執行 SQL
	            rs = stmt.executeQuery(sql);
			}else{
				return rs;
			}
		}catch(SQLException e){
			if(conn==null){
				doDump("********** 無法建立 Connection ");  	
	        }
			FileLog.stdErr(ClassName, e);
	        close(conn, stmt, rs);  	
	        return null;
		}
		
		
		return rs;
	}
	
	private static boolean newConnection() {
		// Tag used by every method that takes no conntag.
		return newConnection("conn_aptxn");
	}
	
	private static boolean newConnection(String conntag) {
		// loadXML(false) keeps cached documents and loads only the missing ones.
		if(loadXML(false)==true){
            DBConnector dbCon = new DBConnector();
            try {
				// 已開啟的連線若屬於其他連線設定，先關閉再依 conntag 重新建立
				if(conn==null||conn.isClosed()||!conntag.equals(connTag)){
					if(conn!=null&&!conn.isClosed()) close(conn, stmt);
					conn = dbCon.createConnection(getCONXML(),conntag);
					connTag = conntag;
				}
			} catch (SQLException e) {
				doDump("********** 建立 Connection時發生問題 ：");
				FileLog.stdErr(ClassName, e);
				dbCon.destroy(true);
				return false;
			}
            dbCon.destroy(false);
            return true;
		}else{
			return false;
		}

	}
	
	public static void closeConnection(){
		dbTK.close(conn, stmt, true);
		unloadXML();
	}
	
	private static void close(Connection conn, Statement stmt){
        dbTK.close(conn, stmt, true);
	}
	
	private static void close(Connection conn, Statement stmt, ResultSet rs){
		try {
			if(rs!=null){
				rs.close();
				rs = null;
			}
			dbTK.close(conn, stmt, true);
		} catch (SQLException e) {
			FileLog.stdErr(ClassName, e);
			e.printStackTrace();
		}

	}
	
	private static UITCXmlDoc loadedCONXML = null;
	private static UITCXmlDoc loadedSQLXML = null;

	/**
	 * isReload forces both documents to be reread; if either fails, both are dropped so the next
	 * call tries again.
	 */
	public static boolean loadXML(boolean isReload){
		if(isReload) unloadXML();
		if (getSQLXML()!=null&&getCONXML()!=null){
			doDump("載入設定檔成功");
			return true;
		}else{
			unloadXML();
			doDump("載入設定檔失敗");
			return false;
		}
	}
	
	public static void unloadXML(){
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
			// A nonzero result from load means failure; the field goes back to null so the next
			// call retries.
			if (loadedSQLXML.load(SQL_PATH, true) != 0)
				loadedSQLXML = null;
		}
		return loadedSQLXML;
	}


	private static UITCXmlDoc getCONXML(){
		if (loadedCONXML == null) {
			loadedCONXML = new UITCXmlDoc();
			if (loadedCONXML.load(CON_PATH, true) != 0)
				loadedCONXML = null;
		}
		return loadedCONXML;
	}

	
	
	private static void doDump(String msg){
		String nodeName = "stdtrace";
		// Every trace message goes to FileLog.dump under the prefix APSQLHandler_ and the node
		// stdtrace.
		FileLog.dump(msg,"APSQLHandler_",nodeName, true);
	}
	
	public String doTxn(CVarList sifCVL, String argv) {
		return "";
	}
	
	public static void main(String[] args) {

	}
}
