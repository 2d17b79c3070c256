package com.ralnerel.common;

import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simplify database operate
 * to use DBConnector,CVarList,UITCXmlDoc,
 * need to parse XML file and create connection
 */
public class DBToolKit {
    public UITCXmlDoc xmlDoc;
	public SQLStatement sqlStmt = new SQLStatement();
	private DBConnector dbconn = new DBConnector();
    /**
     * Stays null until the first addSqlPool call. The keyed methods and exeBatchUpdate() read it
     * without a check, so addSqlPool must come first. Items are only ever added, never removed.
     */
    private ArrayList sqlStmtPool=null;
	
	/**
	 * Pairs a lookup key with its own SQL statement in the pool.
	 */
	private class sqlPoolItem
	{
		public String sKey; 
		public SQLStatement sqlStmt = new SQLStatement();
	}
	
	public boolean addSqlPool(String skey,String xmlFile,boolean pathMode,String tagName)
	{
		try
		{
			sqlPoolItem sqlitem=new sqlPoolItem();
			sqlitem.sKey=skey;
			sqlitem.sqlStmt=new SQLStatement();
			if(sqlStmtPool==null)
			{
				sqlStmtPool=new ArrayList();
			}
			// The item is pooled before its SQL is loaded, so it stays in the pool and runs in
			// exeBatchUpdate() even when this returns false.
			sqlStmtPool.add(sqlitem);
			return sqlitem.sqlStmt.reloadSQLStatement(xmlFile, pathMode, tagName);
		}
		catch (Exception e) 
		{
			return false;
		}
	}
	
	public void clearParameter(String skey)
	{
		sqlPoolItem sqlitem=null;
		// Keys match case-insensitively and the first match wins, so a repeated key only reaches
		// its earliest entry. An unknown key does nothing.
		for(int i=0;i<sqlStmtPool.size();i++)
		{
			sqlitem=(sqlPoolItem)sqlStmtPool.get(i);
			if(sqlitem.sKey.equalsIgnoreCase(skey)) break;
			sqlitem=null;
		}
		if(sqlitem!=null)
		{
			sqlitem.sqlStmt.clearParameter();
			
		}
	}

	public void setParameter(String skey,String varName,String value)
	{
		sqlPoolItem sqlitem=null;
		for(int i=0;i<sqlStmtPool.size();i++)
		{
			sqlitem=(sqlPoolItem)sqlStmtPool.get(i);
			if(sqlitem.sKey.equalsIgnoreCase(skey)) break;
			sqlitem=null;
		}
		if(sqlitem!=null)
		{
			sqlitem.sqlStmt.setParameter(varName,value);
			
		}
	}
	
    /**
     * None of these codes equals 0, the value getPreparedType returns for an unknown name.
     */
    public final static int DB_Null=1000;
    public final static int DB_BigDecimal=1001;
    public final static int DB_BinaryStream=1002;
    public final static int DB_Boolean=1003;
    public final static int DB_Byte=1004;
    public final static int DB_Bytes=1005;
    public final static int DB_Char=1006;
    public final static int DB_Date=1007;
    public final static int DB_Date2=1008;
    public final static int DB_Double=1009;
    public final static int DB_Short=1010;
    public final static int DB_String=1011;
    public final static int DB_Time=1012;
    public final static int DB_Timestamp=1013;
    public final static int DB_Float=1014;
    public final static int DB_Int=1015;
    public final static int DB_Long=1016;
    public final static int DB_Object=1017;
    public final static int DB_Ref=1018;
    
    public static int getPreparedType(String typename)
    {
    	if(typename.equalsIgnoreCase("Null")) return DB_String;
    	if(typename.equalsIgnoreCase("BigDecimal")) return DB_BigDecimal;
    	if(typename.equalsIgnoreCase("BinaryStream")) return DB_BinaryStream;
    	if(typename.equalsIgnoreCase("Boolean")) return DB_Boolean;
    	if(typename.equalsIgnoreCase("Byte")) return DB_Byte;
    	if(typename.equalsIgnoreCase("Bytes")) return DB_Bytes;
    	if(typename.equalsIgnoreCase("Char")) return DB_Char;
    	if(typename.equalsIgnoreCase("Date")) return DB_Date;
    	if(typename.equalsIgnoreCase("Date2")) return DB_Date2;
    	if(typename.equalsIgnoreCase("Double")) return DB_Double;
    	if(typename.equalsIgnoreCase("Short")) return DB_Short;
    	if(typename.equalsIgnoreCase("String")) return DB_String;
    	if(typename.equalsIgnoreCase("Time")) return DB_Time;
    	if(typename.equalsIgnoreCase("Timestamp")) return DB_Timestamp;
    	if(typename.equalsIgnoreCase("Float")) return DB_Float;
    	if(typename.equalsIgnoreCase("Int")) return DB_Int;
    	if(typename.equalsIgnoreCase("Long")) return DB_Long;
    	if(typename.equalsIgnoreCase("Object")) return DB_Object;
    	if(typename.equalsIgnoreCase("Ref")) return DB_Ref;
    	return 0;
    }
    
    public boolean preparedStmtExeBatchUpdate(String sqlstmt,CVarList sessionVar,NodeList argvTypes)
    {
    	PreparedStatement stmt;
    	String vname=UITCXmlDoc.getFirstNodeValue(argvTypes,"argv");
    	
    	if(dbconn==null) return false;
    	Connection cn = dbconn.createConnection();
    	if(cn==null) return false;
		setAutoCommit(cn,false);
		
    	try
		{
			stmt=cn.prepareStatement(sqlstmt);
		}
		catch(SQLException e)
		{
			try	{cn.close();} catch(SQLException e3) {}
			return false;
		}
    	
    	// The row count comes from the session variable named by the first argv node, and row i of
    	// every bound variable is read with the same index. Each row executes on its own, but all
    	// rows share one transaction committed after the loop. With zero rows nothing executes and
    	// true is returned.
    	for(int i=0;i<sessionVar.size(vname);i++)
    	{
		try
			{
				stmt.clearParameters();
				int j=0;
				int k=1;
				while(j<argvTypes.getLength())
				{
					j=UITCXmlDoc.getNextElement(argvTypes,j);
					// A negative or past-the-end index from getNextElement ends binding for this
					// row.
					if(j<0 || j>=argvTypes.getLength()) break;
					
					Node n=argvTypes.item(j);
					String fname=UITCXmlDoc.getNodeValue(n);
					try
					{
						// Type names match case-insensitively. An unknown name gives 0, which no
						// case matches, so no value is bound at that position.
						switch(getPreparedType(UITCXmlDoc.getAttr(n,"type")))
						{
							case DB_Null:{stmt.setNull(k,0);break;}
							case DB_Boolean:
							{
								// Only the value "1" binds true; "0", "true" or any other text
								// binds false.
								if(sessionVar.get(fname,i).equalsIgnoreCase("1")) stmt.setBoolean(k,true);
								else 											  stmt.setBoolean(k,false);
								break;
							}
							case DB_Byte:{stmt.setByte(k,Byte.parseByte(sessionVar.get(fname,i)));break;}
							case DB_Bytes:{stmt.setBytes(k,StringTool.hexStrToByte(sessionVar.get(fname,i)));break;}
							case DB_Double:{stmt.setDouble(k,Double.parseDouble(sessionVar.get(fname,i)));break;}
							case DB_Short:{stmt.setShort(k,Short.parseShort(sessionVar.get(fname,i)));break;}
							case DB_String:{stmt.setString(k,sessionVar.get(fname,i));break;}
							case DB_Float:{stmt.setFloat(k,Float.parseFloat(sessionVar.get(fname,i)));break;}
							case DB_Int:{stmt.setInt(k,Integer.parseInt(sessionVar.get(fname,i)));break;}
							case DB_Long:{stmt.setLong(k,Long.parseLong(sessionVar.get(fname,i)));break;}
						
						}
					}
					catch(Exception err){}
					
					j++;
					// k advances even when binding throws inside the inner catch, so every element
					// node keeps its own 1-based placeholder position and later parameters never
					// shift.
					k++;
				}
				stmt.execute();
				stmt.clearParameters();
			}
			catch (SQLException e2){
				e2.printStackTrace();
				// A failure on any row rolls back the rows already executed in this call and
				// returns false.
				rollback(cn);
				try	{cn.close();} catch(SQLException e1) {}
				return false;
			}
    	}
    	
		
		try
		{
			stmt.close();
			stmt=null;
			// Commit happens only after every row succeeded; a commit failure rolls back, and the
			// finally block closes the connection on every path.
			cn.commit();
		}
		catch (SQLException e)
		{
			rollback(cn);
			return false;
		}
		finally
		{
			try	{cn.close();} catch(SQLException e) {}
		}
		
		return true;
    }
    
	public boolean exeBatchUpdate(){
				
		sqlPoolItem sqlitem=null;
		Statement stmt;
		
		if(dbconn==null) return false;
    	Connection cn = dbconn.createConnection();
    	if(cn==null) return false;
		setAutoCommit(cn,false);
		
		// Pool items run in insertion order on one connection. The first failure rolls back all
		// earlier items and returns false.
		for(int i=0;i<sqlStmtPool.size();i++)
		{

			sqlitem=(sqlPoolItem)sqlStmtPool.get(i);
			
			try{
				stmt=cn.createStatement();
				stmt.executeUpdate(sqlitem.sqlStmt.getSQLString());
				stmt.close();
				stmt=null;
			}
			catch (SQLException e){
				rollback(cn);
				try	{cn.close();} catch(SQLException e1) {}
				return false;
			}
		}
		
		try{
			cn.commit();
		}
		catch (SQLException e){
			rollback(cn);
			try	{cn.close();} catch(SQLException e1) {}
			return false;
		}
		try	{cn.close();} catch(SQLException e) {}
		return true;
	}



	/**
	 * The statement created here stays open until the returned result set is passed to
	 * closeResultSet. Any failure, including a null connection, returns null.
	 */
	public ResultSet exeQuery(Connection cn){
		
        ResultSet rs = null;
	
		try{
			Statement stmt = cn.createStatement();
			rs = stmt.executeQuery(getSQLStatement());
		}
		catch (Exception e){
			rs = null;
		}
		
		return rs;
	}
	
	public void closeResultSet(ResultSet rs)
	{
		if(rs==null) return;
		
		try
		{
			// The statement is fetched before the result set is closed because JDBC's getStatement
			// throws on a closed result set. Closing both here is what releases the statement
			// created in exeQuery(Connection).
			Statement stmt = rs.getStatement();
			rs.close();
			stmt.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 *  constructor
	 */
	public DBToolKit() { }
	
	/**
	 *  constructor with DB info file
	 * @param cfgFile String : DB Info XML file path and filename
	 * @param pathMode boolean : The file path name mode
	 */
	public DBToolKit(String cfgFile, boolean pathMode) {
		setConfigFile(cfgFile, pathMode);
	}
	
	public DBToolKit(UITCXmlDoc loadedXMLDoc) {
		setConfigFile(loadedXMLDoc);
	}
	
	/**
	 * Creates a default connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in <Database>.
	 * @return Connection : If success return the connection; Fail return NULL.
	 */
	public Connection createConnection() {
		if (xmlDoc != null)
			return dbconn.createConnection(xmlDoc);
		else
			return null;
	}
	
	/**
	 * Creates a connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in DataBase tag name.
	 * @param tagName String : Specify to use connection tag name.
	 * @return Connection : If success return the connection; Fail return NULL.
	 **/	
	public Connection createConnection(String tagName) {
		if (xmlDoc != null)
			return dbconn.createConnection(xmlDoc, tagName);
		else
			return null;
	}
	
	/**
	 * Creates a default connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in <Database>.
	 * @param xml UITCXmlDoc : loaded configuration document.
	 * @return Connection : If success return the connection; Fail return NULL.
	 */
	public Connection createConnection(UITCXmlDoc xml) {
		if (xml != null)
			return dbconn.createConnection(xml);
		else
			return null;
	}
	
	/**
	 * Creates a connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in DataBase tag name.
	 * @param xml UITCXmlDoc : loaded configuration document.
	 * @param tagName String : Specify to use connection tag name.
	 * @return Connection : If success return the connection; Fail return NULL.
	 **/
	public Connection createConnection(UITCXmlDoc xml, String tagName) {
		// Unlike createConnection(String), a null or blank tag here returns null instead of
		// reaching the connector.
		if (xml != null && tagName != null && !tagName.trim().equals(""))
			return dbconn.createConnection(xml, tagName);
		else
			return null;
	}
	
	/**
	 * Creates a default connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in <Database>.
	 * @param cfgFile String : configuration file path and filename
	 * @param pathMode boolean : The file path name mode
	 * @return Connection : If success return the connection; Fail return NULL.
	 **/
	public Connection createConnection(String cfgFile, boolean pathMode) {
		// Loads cfgFile into the shared xmlDoc, replacing what was loaded before, and returns null
		// if loading fails.
		if (!setConfigFile(cfgFile, pathMode))
			return null;
		else
			return dbconn.createConnection(xmlDoc);
	}
	
	/**
	 * Creates a connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in DataBase tag name.
	 * @param cfgFile String : configuration file path and filename
	 * @param pathMode boolean : The file path name mode
	 * @param tagName String : Specify to use connection tag name.
	 * @return Connection : If success return the connection; Fail return NULL.
	 **/
	public Connection createConnection(String cfgFile, boolean pathMode, String tagName) {
		if (!setConfigFile(cfgFile, pathMode))
			return null;
		else
			return dbconn.createConnection(xmlDoc, tagName);
	}
	
	/**
	 * Creates a connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in DataBase tag name.
	 * @param isFile InputStream : configuration inputStream
	 * @return Connection : If success return the connection; Fail return NULL.
	 **/
	public Connection createConnection(InputStream isFile) {
		if (isFile == null)
			return null;
		else
			return dbconn.createConnection(isFile);
	}
	
	/**
	 * Creates a connection, using the <UserName>,
	 * <Password>,<DriverName>,<ConnectionString> in DataBase tag name.
	 * @param isFile InputStream : configuration inputStream
	 * @param tagName String : Specify to use connection tag name.
	 * @return Connection : If success return the connection; Fail return NULL.
	 **/
	public Connection createConnection(InputStream isFile, String tagName) {
		if (isFile == null || tagName == null || tagName.trim().equals(""))
			return null;
		else
			return dbconn.createConnection(isFile, tagName);
	}
	
	/**
	 * Close the connection and commit or rollback the connection.
	 * @param conn Connection : connection
	 * @param stmt Statement: Statement
	 * @param isCommit boolean : Commit or rollback the connection.
	 * 			true = Commit;false = Rollback;
	 **/
	public void close(Connection conn, Statement stmt, boolean isCommit) {
		if (conn == null && stmt != null) {
			close(stmt);
			stmt = null;
			return;
		}
		if (conn != null && stmt == null) {
			if (isCommit)
				commit(conn);
			else
				rollback(conn);
			close(conn);
			conn = null;
			return;
		}
		// With both present, the transaction ends before the statement and connection close. With
		// both null nothing happens.
		if (conn != null && stmt != null) {
			if (isCommit)
				commit(conn);
			else
				rollback(conn);
			close(stmt);
			close(conn);
			stmt = null;
			conn = null;
			return;
		}
		stmt = null;
		conn = null;
	}

	/**
	 * Close the connection and commit or rollback the connection.
	 * @param conn Connection : connection
	 * @param stmt PrepareStatement: Statement
	 * @param isCommit boolean : Commit or rollback the connection.
	 * 			true = Commit;false = Rollback;
	 **/
	public void close(Connection conn, PreparedStatement stmt, boolean isCommit) {
		if (conn == null && stmt != null) {
			close(stmt);
			stmt = null;
			return;
		}
		if (conn != null && stmt == null) {
			if (isCommit)
				commit(conn);
			else
				rollback(conn);
			close(conn);
			conn = null;
			return;
		}
		if (conn != null && stmt != null) {
			if (isCommit)
				commit(conn);
			else
				rollback(conn);
			close(stmt);
			close(conn);
			stmt = null;
			conn = null;
			return;
		}
		stmt = null;
		conn = null;
	}
	
	public void close(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn = null;
		}
	}

	public void close(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			stmt = null;
		}
	}
	
	public void close(PreparedStatement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			stmt = null;
		}
	}
	
	public static void setAutoCommit(Connection conn, boolean isAutoCommit) {
		try {
			conn.setAutoCommit(isAutoCommit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void commit(Connection conn) {
		try {
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void rollback(Connection conn) {
		try {
			if (conn != null)
				conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean setSQLStatement(String tagName) {
		return sqlStmt.reloadSQLStatement(xmlDoc, tagName);
	}
	
	public boolean setSQLStatement(String sql, boolean isTagName) {
		// When isTagName is true the string names a tag in xmlDoc; otherwise it is the SQL text
		// itself.
		if (isTagName)
			return sqlStmt.reloadSQLStatement(xmlDoc, sql);
		else
			return sqlStmt.reloadSQLStatement(sql);
	}
	
	public boolean setSQLStatement(UITCXmlDoc xml, String tagName) {
		return sqlStmt.reloadSQLStatement(xml, tagName);
	}
	
	public boolean setSQLStatement(InputStream isFile, String tagName) {
		return sqlStmt.reloadSQLStatement(isFile, tagName);
	}
	
	public boolean setSQLStatement(String xmlFile, boolean pathMode, String tagName) {
		return sqlStmt.reloadSQLStatement(xmlFile, pathMode, tagName);
	}
	
	public String getSQLStatement() {
		if(sqlStmt != null)
			return sqlStmt.getSQLString();
		else
			return null;
	}
	
	public void setParameter(String varName, String value) {
		if(sqlStmt != null)
			sqlStmt.setParameter(varName, value);
	}
	public void setParameter(String[] parameters) {
		if(sqlStmt != null)
			sqlStmt.setParameter(parameters);
	}
	public void setParameter(int index, String value) {
		if(sqlStmt != null)
			sqlStmt.setParameter(index, value);
	}
	
	public boolean setConfigFile(String cfgFile, boolean pathMode) {
		if (xmlDoc == null)
			xmlDoc = new UITCXmlDoc();
		
		// The existing document object is reused and reloaded, so every method using xmlDoc then
		// sees the new file. load returns 0 on success; anything else gives false.
		if (xmlDoc.load(cfgFile, pathMode) == 0)
			return true;
		else
			return false;
	}
	
	public boolean setConfigFile(InputStream isFile) {
		if (xmlDoc == null)
			xmlDoc = new UITCXmlDoc();
		
		if (xmlDoc.loadxml(isFile) == 0)
			return true;
		else
			return false;
	}
	
	public boolean setConfigFile(UITCXmlDoc loadedXMLDoc) {
		// The caller's document is shared, not copied, so destroyDBToolKit() will close it;
		// destroyDBToolKit(false) keeps it open.
		xmlDoc = loadedXMLDoc;
		return true;
	}
	
	/**
	 * Afterwards sqlStmt and dbconn are null. getSQLStatement and setParameter tolerate that, but
	 * clearParameter() and a second destroy call do not.
	 */
	public void destroyDBToolKit() {
		if (xmlDoc != null) {
			xmlDoc.close();
			xmlDoc = null;
		}
		sqlStmt.destroy();
		dbconn.destroy();
		sqlStmt = null;
		dbconn = null;
	}
	
	public void destroyDBToolKit(boolean closeXMLDoc) {
		if (closeXMLDoc && xmlDoc != null) {
			xmlDoc.close();
			xmlDoc = null;
		}
		
		sqlStmt.destroy(closeXMLDoc);
		dbconn.destroy(closeXMLDoc);
		sqlStmt = null;
		dbconn = null;
	}
	
	public void clearParameter() {
		sqlStmt.clearParameter();
	}
	
	public static Connection newConnection(String cfgNode)
	{
		Connection conn;
		DBConnector dbCon = new DBConnector();
		// Always reads this fixed classpath config with pathMode true. Each call opens a new
		// connection that the caller must close.
		conn = dbCon.createConnection("/com/ralnerel/common/config/Dbinfo.xml", true, cfgNode);
		// The connector is destroyed here, yet the connection it created is returned to the
		// caller.
		dbCon.destroy(false);
		return conn;
	}
	
	
	/*****************************************************************************
	 * Close database connection and its related objects
	 * @param conn		  Connection to be closed
	 * @param stmt		  Statement related to the connection
	 */
	public static void close(Connection conn, Statement stmt)
	{
		try
		{
			// The statement closes before its connection.
			if ( stmt != null ) {
				stmt.close(); 
			}
			if ( conn != null ) {
				conn.close(); 
			}
			
			stmt = null;
			conn = null;
		} catch (SQLException e) {
			logDump(e);
		} catch (NullPointerException e) {
			logDump(e);
		}
	}
	
	/*****************************************************************************
	 * Close database connection and its related objects
	 * @param conn		  Connection to be closed
	 * @param stmt		  Statement related to the connection
	 * @param rs		   Result set related to the connection
	 */
	public static void close(Connection conn, Statement stmt, ResultSet rs)
	{
		try
		{
			// The result set closes first, then the statement and the connection, in that order.
			if ( rs != null ) {
				rs.close(); 
			}
			
			rs = null;
			close(conn,stmt);
		} catch (SQLException e) {
			logDump(e);
		} catch (NullPointerException e) {
			logDump(e);
		}
	}
	
	/*****************************************************************************
	 * Execute DML statements
	 * @param dbNode		database node defined in Dbinfo.xml
	 * @param sqlString	 SQL statement to be executed
	 * @return			  >=0: number of database records affected
	 *				-1: database error
	 */
	public static int exeUpdate(String dbNode, String sqlString)
	{
		// The SQL is logged before it runs, so it appears in the log even when execution fails.
		logDump(sqlString);
		
		Connection conn = null;
		Statement stmt = null;
		int updCount = -1;
		
		try
		{
			conn = newConnection(dbNode);
			stmt = conn.createStatement();
			updCount = stmt.executeUpdate(sqlString);
			close(conn,stmt);
		} catch (SQLException e) {
			logDump(e);
			close(conn,stmt);
			
			// Any failure, including a null connection from newConnection, maps to -1, which
			// cannot clash with an update count.
			return -1;
		} catch (Exception e) {
			logDump(e);
			close(conn,stmt);
			
			return -1;
		}
		
		return updCount;
	}
	
	

	
	/*****************************************************************************
	 * Execute batch DML statements
	 * @param dbNode			 database node defined in Dbinfo.xml
	 * @param sqlCommands		 SQL statements to be executed
	 * @return					   true: everything is OK
	 *						false: something goes wrong
	 */
	public static boolean exeBatchUpdate(String dbNode, String[] sqlCommands)
	{
		Connection conn = null;
		Statement stmt = null;
		int[] rtn;
	
		int maxSize = 0;
	
		try
		{
			// get connection
			conn = newConnection(dbNode);
			// Auto-commit is off so that every command is committed together at the end or rolled
			// back together on any failure.
			conn.setAutoCommit(false);
			
			// get statement
			stmt = conn.createStatement();
			
			// add batch sql 
			for(int i=0; i < sqlCommands.length; ++i)
			{
				stmt.addBatch(sqlCommands[i]);
				// The limit counts bytes in the platform default charset, summed over all
				// commands, and crossing it discards the whole batch before anything runs.
				// Example: three 30000-byte statements total 90000, which is over 65536, so the
				// call returns false with nothing executed; a total of exactly 65536 still passes.
				maxSize += sqlCommands[i].getBytes().length;
				if(maxSize > 65536)
				{
					stmt.clearBatch();
					rollback(conn);
					close(conn,stmt);
					return false;
				}
			}
			// execute batch update
			rtn = stmt.executeBatch();
			
			// An empty command array yields an empty result array, so it ends here with a rollback
			// and false rather than an empty commit.
			if (rtn == null || rtn.length < 1) {
					rollback(conn);
					close(conn,stmt);
					return false;	
			}
			
			// Any negative count fails the whole batch. That includes Statement.SUCCESS_NO_INFO
			// (-2) as well as Statement.EXECUTE_FAILED (-3), so a driver that reports no counts
			// gets a rollback.
			for (int i = 0; i < rtn.length; i++) {
				if (rtn[i] < 0) {
					rollback(conn);
					close(conn,stmt);
					return false;
				}
			}
			
			conn.commit();
			stmt.clearBatch();
			close(conn,stmt);
	
			return true;
		} catch (BatchUpdateException e) {
			logDump("BatchUpdateException ErrorCode: " + String.valueOf(e.getErrorCode()));
			logDump("BatchUpdateException SQLState : " + e.getSQLState());
			logDump(e);
			rollback(conn);
			close(conn,stmt);
			return false;
		} catch (SQLException e) {
			logDump(e);
			rollback(conn);
			close(conn,stmt);
			return false;
		} catch (Exception e) {
			logDump(e);
			rollback(conn);
			close(conn,stmt);
			return false;
		}
	}
	
	/*****************************************************************************
	 * Execute queries 
	 * @param dbNode		database node defined in Dbinfo.xml
	 * @param sqlString	 SQL statement to be executed
	 * @param rsCVL		 var list containing execution results
	 * @param isLoop		true: the method is invoked from a loop
	 *					false: the method is directly invoked
	 * @return			  >=0: number of records fetched
	 *				-1: database error
	 */
	public static int exeQuery(String dbNode, String sqlString, CVarList rsCVL, boolean isLoop)
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		
		int rtn;
		
		try
		{
			conn = newConnection(dbNode);
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery(sqlString);
			rtn = buildVarList(rs,rsCVL,isLoop);
			close(conn,stmt,rs);
			
			return rtn;
		} catch (SQLException | NullPointerException e) {
			logDump(sqlString);
			logDump(e);
			
			close(conn,stmt,rs);
			
			// These codes are written for SQL or null-pointer failures caught here, such as
			// newConnection returning null. Failures inside buildVarList set the same codes there.
			rsCVL.replace("SEND-RETN-CODE", "PD500");
			rsCVL.replace("MSG-ID", "0000");
			
			return -1;
		}
	}
	
	/*****************************************************************************
	 * Execute queries, return ArrayList 
	 * @param dbNode		database node defined in Dbinfo.xml
	 * @param sqlString	 SQL statement to be executed, the statement should be right
	 *					in order to retrieve one column data
	 * @param columnName	The name of the column to be retrieved
	 * @return			  ArrayList: qualified data
	 *				null: database error or no qualified data
	 */
	public static ArrayList exeQuery(String dbNode, String sqlString, String columnName)
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList rsList = null;
		
		try
		{
			conn = newConnection(dbNode);
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery(sqlString);
			
			while(rs.next())
			{
				// The list is created on the first row, so a query with no rows returns null, the
				// same value returned on error.
				if ( rsList == null ) {
					rsList = new ArrayList();
				}
				rsList.add(rs.getString(columnName));
			}
			
			close(conn,stmt,rs);
			
			return rsList;
			
		} catch (SQLException | NullPointerException e) {
			logDump(sqlString);
			logDump(e);
			close(conn,stmt,rs);
			
			if ( rsList !=null && !rsList.isEmpty() ) {
				rsList.clear();
				rsList = null;
			}
			return null;
		}
	}
	
	/*****************************************************************************
	 * Fetch result set info into var list 
	 *	When isLoop is false, the buildVarList method replaces the variable
	 * value in the cvl with the new data. The SEND-AP* variables are exceptions:
	 * the method adds them without checking, which means duplicate SEND-AP*
	 * variables may appear in the variable list. When isLoop is true, every
	 * column is added.
	 * @param rs		  ResultSet
	 * @param cvl		  CVarList
	 * @param isLoop		true: the method is invoked from a loop
	 *					false: the method is directly invoked
	 * @return			  >=0: number of records fetched
	 *				-1: database error
	 */
	public static int buildVarList(ResultSet rs, CVarList cvl, boolean isLoop)
	{
		// A null list or result set returns -1 without touching any variable.
		if(cvl == null || rs==null){ return -1; }
		
		try
		{
			int rsCount = 0;
			
			while(rs.next())
			{
				for(int i = 1; i<= rs.getMetaData().getColumnCount(); i++)
				{
					String colName = rs.getMetaData().getColumnName(i);
					String colValue = "";
					
					// Columns with no usable name are skipped and never reach the list.
					if(colName == null || colName.trim().equals("")){ continue;}
					
					// The value is read with the raw column name before underscores become
					// hyphens. For example, column SEND_AP_CODE is stored as SEND-AP-CODE, and the
					// SEND-AP test below sees the converted name.
					colValue = rs.getString(colName);
					colName = colName.replace('_','-');
					
					// In loop mode every row appends, so N rows give N entries per column.
					// Otherwise each row replaces the one before and only the last row's values
					// remain, except SEND-AP* columns, which always append.
					if ( isLoop ) {
						cvl.add(colName, colValue);
					} else {
						if(colName.trim().startsWith("SEND-AP"))
							cvl.add(colName,colValue);
						else
							cvl.replace(colName, colValue);
					}
				}
				rsCount++;
			}
			
			return rsCount;
		} catch (SQLException e) {
			logDump(e);
			
			// Only an SQL failure while fetching sets the return-code variables; other exceptions
			// return -1 and leave them unchanged. Rows added before the failure stay in the list.
			cvl.replace("SEND-RETN-CODE", "PD500");
			cvl.replace("MSG-ID", "0000");
			
			return -1;
		} catch (Exception e) {
			
			logDump(e);
			return -1;
		}
	}
	
	/*****************************************************************************
	 * Log normal message to log file and stdout
	 * @param msg		message to be logged
	 */
	public static void logDump(String msg) {
		FileLog.dump(msg, "DBToolKit_", "stdtrace", true);
	}
    /*****************************************************************************
	 * log exception info to main log file
	 * @param e exception to be logged
	 */
	public static void logDump(Exception e) {
	    
		try {
		    // The message is logged first, then the full stack trace. Any failure while formatting
		    // falls back to a fixed line.
		    logDump(e.getMessage());
		    
			StringWriter sw    = new StringWriter();
			PrintWriter  pw    = new PrintWriter(sw);
			e.printStackTrace(pw);
			logDump(sw.toString());
			
		}
		catch(Exception e2) {
		    logDump("Fail to printStackTrace.");
		}
		
	}
	
	public void TestBatch()
	{
		
		String CFG_SQL="/com/ralnerel/common/config/eaiSqlConfig.xml";
		
		Calendar.getInstance();
		
		createConnection(SysInfo.CFG_CONN,true,SysInfo.TAG_CONN_APTXN); 
		
		// Six entries load the same tag and get identical parameters, then run as one transaction.
		// Every call adds six more pool entries.
		addSqlPool("test1",CFG_SQL,true,"inscalendar");
		addSqlPool("test2",CFG_SQL,true,"inscalendar");
		addSqlPool("test3",CFG_SQL,true,"inscalendar");
		addSqlPool("test4",CFG_SQL,true,"inscalendar");
		addSqlPool("test5",CFG_SQL,true,"inscalendar");
		addSqlPool("test6",CFG_SQL,true,"inscalendar");
		
		clearParameter("test1");
		clearParameter("test2");
		clearParameter("test3");
		clearParameter("test4");
		clearParameter("test5");
		clearParameter("test6");
		
		setParameter("test1","REVE-YEAR","2006");
		setParameter("test1","REVE-MONTH","01");
		setParameter("test1","REVE-WORK-START","090000");
		setParameter("test1","REVE-WORK-END","180000");
		setParameter("test1","REVE-IS-WORK","0");
		setParameter("test1","REVE-DAY","01");
		setParameter("test1","REVE-WEEK","1");
		
		setParameter("test2","REVE-YEAR","2006");
		setParameter("test2","REVE-MONTH","01");
		setParameter("test2","REVE-WORK-START","090000");
		setParameter("test2","REVE-WORK-END","180000");
		setParameter("test2","REVE-IS-WORK","0");
		setParameter("test2","REVE-DAY","01");
		setParameter("test2","REVE-WEEK","1");
		
		setParameter("test3","REVE-YEAR","2006");
		setParameter("test3","REVE-MONTH","01");
		setParameter("test3","REVE-WORK-START","090000");
		setParameter("test3","REVE-WORK-END","180000");
		setParameter("test3","REVE-IS-WORK","0");
		setParameter("test3","REVE-DAY","01");
		setParameter("test3","REVE-WEEK","1");
		
		setParameter("test4","REVE-YEAR","2006");
		setParameter("test4","REVE-MONTH","01");
		setParameter("test4","REVE-WORK-START","090000");
		setParameter("test4","REVE-WORK-END","180000");
		setParameter("test4","REVE-IS-WORK","0");
		setParameter("test4","REVE-DAY","01");
		setParameter("test4","REVE-WEEK","1");
		
		setParameter("test5","REVE-YEAR","2006");
		setParameter("test5","REVE-MONTH","01");
		setParameter("test5","REVE-WORK-START","090000");
		setParameter("test5","REVE-WORK-END","180000");
		setParameter("test5","REVE-IS-WORK","0");
		setParameter("test5","REVE-DAY","01");
		setParameter("test5","REVE-WEEK","1");
		
		setParameter("test6","REVE-YEAR","2006");
		setParameter("test6","REVE-MONTH","01");
		setParameter("test6","REVE-WORK-START","090000");
		setParameter("test6","REVE-WORK-END","180000");
		setParameter("test6","REVE-IS-WORK","0");
		setParameter("test6","REVE-DAY","01");
		setParameter("test6","REVE-WEEK","1");
		
		exeBatchUpdate();
	}

    
}
