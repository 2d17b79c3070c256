/*
 * Runs SQL that is looked up by tag in the DB config XML. Each entry loads the statement text for
 * the tag into an SQLStatement. The tag's "argv" children set named statement parameters from a
 * CVarList session. Its "prepare" children bind JDBC parameters by position. Tag-based queries
 * open and close their own connection and return rows flattened into a CVarList, while the
 * ResultSet variants return a live cursor whose statement and connection the caller must release.
 * Updates, batch updates and stored procedure calls run on a caller's connection and report
 * success as a boolean; results can also be written into an XML document as TxnID, RECORD and
 * SYSMSG nodes.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.SQLStatement;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.UITCXmlDoc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *	封裝DB操作類，外部應用軟件須通過本類對數據庫進行各類操作，外部應用軟件不能直接使用connection進行DB操作。
 */
public class DBTools
{

	//修改資料庫
	public static boolean executeUpdate(Connection cn, String sqlTag, CVarList session)
	{
		// Delegates with isAutoCommit true, so the connection is put in auto-commit mode before
		// the update runs.
		return executeUpdate(cn, sqlTag, session, true);
	}

	//修改資料庫
	//isAutoCommit = true, execute updae and commit
	//isAutoCommit = false, only execute update and you have to commit yourself
	public static boolean executeUpdate(Connection cn, String sqlTag, CVarList session, boolean isAutoCommit)
	{
		String sql_cmd;

		SQLStatement sqlstmnt;

		sqlstmnt=new SQLStatement();
		// The same sqlTag selects both the statement text and, below, the XML node that holds its
		// parameter definitions.
		sqlstmnt.reloadSQLStatement(SystemConfig.getDBConfig(), sqlTag);
		if (sqlstmnt==null){
			return true;
		}
		sql_cmd=sqlstmnt.getSQLString();
		// A tag whose statement text is null or empty counts as success without touching the
		// database.
		if (sql_cmd==null || sql_cmd.equals("")){
			return true;
		}

		Node n=UITCXmlDoc.getFirstNode(SystemConfig.getDBConfig().getNodeList(sqlTag));

		NodeList argv=null,prepare=null;

		// Each "argv" child maps a vname to a session key. Each "prepare" child maps a JDBC index
		// and type to a session key.
		argv=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "argv")));
		prepare=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "prepare")));

		return executeUpdate(cn, sqlstmnt, session, argv, prepare, isAutoCommit);
	}

	//查詢語句， 此方法外部不能直接使用connection
	public static CVarList executeQuery(String connTag, String sqlTag, CVarList argvs)
		throws SQLException, Exception
	{
		return executeQuery(SystemConfig.getDBConfig(), connTag, sqlTag, argvs);
	}

	//查詢語句， 此方法外部不能直接使用connection
	public static CVarList executeQuery(UITCXmlDoc dbConfig, String connTag, String sqlTag, CVarList argvs)
		throws SQLException, Exception
	{
		DBConnector dbcn=null;
		Connection cn=null;

		dbcn=new DBConnector();
		// The connection is owned by this method and closed in finally, so the caller gets only
		// data, never a live cursor.
		cn=dbcn.createConnection(dbConfig, connTag);

		try
		{
			if (cn==null){
				throw new SQLException("Connection Create Error.");
			}

			// The CVarList is fully built before finally closes the connection.
			return executeQuery(cn, dbConfig, sqlTag, argvs);
		}
		catch(SQLException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if (cn!=null)
			{
				cn.close();
			}

			dbcn.destroy();
			dbcn=null;
		}
	}

	//內部方法
	public static CVarList executeQuery(Connection cn, UITCXmlDoc dbConfig, String sqlTag, CVarList session)
		throws SQLException, Exception
	{
		SQLStatement sqlstmnt=new SQLStatement();

		ResultSet rs=null;

		try
		{
			sqlstmnt.reloadSQLStatement(dbConfig, sqlTag);
			// Unlike the update path, an empty or missing statement is an error here rather than a
			// silent success.
			if (sqlstmnt==null || sqlstmnt.getSQLString()==null || sqlstmnt.getSQLString().equals("")){
				throw new SQLException("SQLStment initial Fail.");
			}

			Node n=UITCXmlDoc.getFirstNode(dbConfig.getNodeList(sqlTag));

			NodeList argv=null,prepare=null;

			argv=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "argv")));
			prepare=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "prepare")));

			// The five-argument executeQuery returns null for any failure, so null is turned into
			// an exception here.
			rs=executeQuery(cn, sqlstmnt, session, argv, prepare);

			if (rs==null){
				throw new SQLException("SQL execute query fail.");
			}

			return buildCVarListFromResultset(rs);
		}
		catch(SQLException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if (rs!=null)
			{
				// The ResultSet came from a PreparedStatement made in buildDBToolsArgv, so closing
				// that statement releases the cursor as well.
				try{rs.getStatement().close();} catch(Exception ee){}
			}
			sqlstmnt.destroy();
			sqlstmnt=null;
		}
	}
	
	//用資料庫的結果集ResultSet來建置出一個CVarList
	public static CVarList buildCVarListFromResultset(ResultSet rs)
		throws SQLException, Exception
	{
		if (rs==null){
			throw new SQLException("Resultset is null.");
		}
		// Rows are flattened by column name; the values for each name are kept in row order.
		ResultSetMetaData rsm=rs.getMetaData();
		
		CVarList result=new CVarList();

		try
		{
			String fname,value;
			
			while(rs.next())
			{
				for (int i=1; i<=rsm.getColumnCount(); i++)
				{
					fname=rsm.getColumnName(i);
					// Column names are upper-cased, so callers look up e.g. "ACCT_NO" even if the
					// driver reports "acct_no".
					fname=fname.toUpperCase();
					value="";
					try
					{
						// A SQL NULL becomes "". A column whose read throws also becomes "", so
						// one bad column does not abort the result. Example: rows (1,'a') and
						// (2,NULL) give ID values "1","2" and NAME values "a","".
						value=Objects.toString(rs.getObject(i), "");
					}
					catch(Exception e)
					{
						value="";
					}
					result.add(fname, value);
				}
			}
			
			return result;
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	//查詢語句， 此方法外部不能直接使用connection
	//使用到resultset對象時，如果是用同一個connection，請勿使用本接口，請使用由connection直接執行的接口
	//在使用后請手動將resultset中的connection釋放掉。
	public static ResultSet executeQueryForRS(String connTag, String sqlTag, CVarList argvs)
		throws SQLException, Exception
	{
		return executeQueryForRS(SystemConfig.getDBConfig(), connTag, sqlTag, argvs);
	}

	//查詢語句， 此方法外部不能直接使用connection
	//使用到resultset對象時，如果是用同一個connection，請勿使用本接口，請使用由connection直接執行的接口
	//在使用后請手動將resultset中的connection釋放掉。
	public static ResultSet executeQueryForRS(UITCXmlDoc dbConfig, String connTag, String sqlTag, CVarList argvs)
		throws SQLException, Exception
	{
		DBConnector dbcn=null;
		Connection cn=null;

		dbcn=new DBConnector();
		// The DBConnector is destroyed in finally either way, but cn is closed only on the failure
		// paths; on success it stays open behind the returned ResultSet.
		cn=dbcn.createConnection(dbConfig, connTag);

		try
		{
			if (cn==null){
				throw new SQLException("Connection Create Error.");
			}

			return executeQueryForRS(cn, dbConfig, sqlTag, argvs);
		}
		catch(SQLException e)
		{
			if (cn!=null) cn.close();
			throw e;
		}
		catch(Exception e)
		{
			if (cn!=null) cn.close();
			throw e;
		}
		finally
		{
			dbcn.destroy();
			dbcn=null;
		}
	}

	//內部方法
	public static ResultSet executeQueryForRS(Connection cn, UITCXmlDoc dbConfig, String sqlTag, CVarList session)
		throws SQLException, Exception
	{
		//select * from table where aaa=#1#
		SQLStatement sqlstmnt=new SQLStatement();

		ResultSet rs=null;

		try
		{
			try
			{
				sqlstmnt.reloadSQLStatement(dbConfig, sqlTag);
				if (sqlstmnt==null || sqlstmnt.getSQLString()==null || sqlstmnt.getSQLString().equals("")){
					throw new SQLException("SQLStment initial Fail.");
				}

				Node n=UITCXmlDoc.getFirstNode(dbConfig.getNodeList(sqlTag));

				NodeList argv=null,prepare=null;

				argv=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "argv")));
				prepare=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "prepare")));

				// The statement behind rs is not closed here, because the returned ResultSet
				// belongs to it.
				rs=executeQuery(cn, sqlstmnt, session, argv, prepare);

				if (rs==null){
					throw new SQLException("SQL execute query fail.");
				}

				return rs;
			}
			catch (SQLException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		finally
		{
			sqlstmnt.destroy();
			sqlstmnt=null;
		}
	}

	//查詢語句，使用傳入的connection，回傳ResultSet
	public static ResultSet executeQuery(Connection cn, String sqlTag, CVarList session)
		throws SQLException, Exception
	{
		// Reads the global DB config and returns a live ResultSet on the caller's connection; the
		// caller must close rs.getStatement().
		return executeQueryForRS(cn, SystemConfig.getDBConfig(), sqlTag, session);
	}

	//內部方法
	public static boolean executeUpdate(Connection cn, SQLStatement sqlstmnt, CVarList session, NodeList argv, NodeList prepare)
	{
		// Delegates with isAutoCommit true.
		return executeUpdate(cn, sqlstmnt, session, argv, prepare, true);
	}

	//內部方法
	//isAutoCommit = true, execute updae and commit
	//isAutoCommit = false, only execute update and you have to commit yourself
	public static boolean executeUpdate(Connection cn, SQLStatement sqlstmnt, CVarList session, NodeList argv, NodeList prepare, boolean isAutoCommit)
	{
		//update table set bbb=#1# where aaa=#1#
		int ret;
		PreparedStatement stmt=null;

		if (sqlstmnt==null || sqlstmnt.getSQLString()==null || sqlstmnt.getSQLString().equals("")){
			return true;
		}

		try
		{
			// The chosen auto-commit mode stays set on the caller's connection after this method
			// returns.
			if (isAutoCommit)
			{
				cn.setAutoCommit(true);
			}
			else
			{
				cn.setAutoCommit(false);
			}

			stmt=buildDBToolsArgv(cn, sqlstmnt, session, argv, prepare);

			if (stmt!=null)
			{
				// The update count decides the result. An UPDATE or DELETE that matches no rows
				// returns false, the same as an error.
				ret=stmt.executeUpdate();
				if (ret==0)
					return false;
				else
				{
					// Commits only if auto-commit is still off after being set above.
					if (isAutoCommit && !cn.getAutoCommit())
					{
						cn.commit();
					}
				}
			}

			stmt.close();
			stmt=null;
		}
		catch(Exception e)
		{
			 if (stmt!=null)
			 {
			 	try{stmt.close();} catch(Exception ee){}
			 	stmt=null;
			 }

			// Every exception, SQLException or otherwise, ends as false, so callers cannot tell a
			// failed statement from one that changed no rows.
			return false;
		}
		return true;
	}

	//內部方法
	public static ResultSet executeQuery(Connection cn, SQLStatement sqlstmnt, CVarList session, NodeList argv, NodeList prepare)
	{
		if (sqlstmnt==null || sqlstmnt.getSQLString()==null || sqlstmnt.getSQLString().equals("")){
			return null;
		}

		try
		{
			// If buildDBToolsArgv returns null, calling executeQuery on it throws, and the catch
			// below turns that into null as well.
			return buildDBToolsArgv(cn, sqlstmnt, session, argv, prepare).executeQuery();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	//內部方法
	private static void buildSQLArgv(SQLStatement sqlstmnt, CVarList session, NodeList argv)
	{
		int i=0;

		//////////////////////////////////////////////////////////////////////////
		// build SQL Params
		//////////////////////////////////////////////////////////////////////////

		sqlstmnt.clearParameter();
		// With a null session the parameters are only cleared, and no argv entries are read.
		if (session!=null)
		{
			FileLog.dump("Build Argvs...", "DBTools_", "txnrec", true);
			int nextIterator;
			String logstr;

			while(i>=0)
			{
				// getNextElement gives the index of the next child to use, and a negative result
				// ends the while loop. i is then advanced past the node just read.
				nextIterator=UITCXmlDoc.getNextElement(argv, i);
				i=nextIterator;
				if (i<0) continue;
				Node n=argv.item(i);
				i++;

				String vname=UITCXmlDoc.getAttr(n, "vname").trim();
				String value=UITCXmlDoc.getAttr(n, "value").trim();
				// Example: a child with vname="1" and value="ACCT-NO" sets statement parameter "1"
				// to the session value stored under ACCT-NO.
				sqlstmnt.setParameter(vname, session.get(value));

				logstr = "   vname=" + vname + "   ==> value=" + value + "   ==> Session=" + session.get(value);
				// Each binding, including its session value, is written to the "txnrec" log.
				FileLog.dump(logstr, "DBTools_", "txnrec", true);
			}
		}
	}

	//內部方法
	public static PreparedStatement buildDBToolsArgv(Connection cn, SQLStatement sqlstmnt, CVarList session, NodeList argv, NodeList prepare)
	{
		int i=0;

		////////////////////////////////////////////////////////////////////////
		// build SQL Params
		////////////////////////////////////////////////////////////////////////

		buildSQLArgv(sqlstmnt, session, argv);

		////////////////////////////////////////////////////////////////////////
		// prepare parameter
		////////////////////////////////////////////////////////////////////////
		PreparedStatement stmt=null;
		try
		{
			stmt=cn.prepareStatement(sqlstmnt.getSQLString());

			if (session!=null)
			{
				i=0;
				int nextIterator;
				while(i>=0)
				{
					nextIterator=UITCXmlDoc.getNextElement(prepare, i);
					i=nextIterator;
					if (i<0) continue;
					Node n=prepare.item(i);
					i++;

					// Both branches call setString, so every prepare entry is bound as a string
					// whatever its type attribute. The index attribute is the 1-based JDBC
					// parameter position.
					switch(SystemConfig.getTypeDefine(UITCXmlDoc.getAttr(n, "type")))
					{
						case SystemConfig.SYS_TYPE_STRING:				//String  SQLDefine.CHARFIELD
							stmt.setString(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), session.get(UITCXmlDoc.getAttr(n, "value")));
							break;
						default:
							stmt.setString(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), session.get(UITCXmlDoc.getAttr(n, "value")));
							break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			// A non-numeric index or any JDBC error closes the statement and returns null instead
			// of throwing.
			if (stmt!=null)
			{
				try{stmt.close();} catch(Exception ee){}
				stmt=null;
			}

			return null;
		}

		return stmt;
	}

	//內部方法
	private static void prepareStoreArgv(CallableStatement cs, CVarList session, NodeList prepare, CVarList outs)
	{
		try
		{
			int i=0;

			//////////////////////////////////////////////////////////////////////////
			// prepare parameter
			//////////////////////////////////////////////////////////////////////////
			if (session!=null)
			{
				int nextIterator;
				while(i>=0)
				{
					nextIterator=UITCXmlDoc.getNextElement(prepare, i);
					i=nextIterator;
					if (i<0) continue;
					Node n=prepare.item(i);
					i++;

					// The style attribute is matched with indexOf, so "inout" satisfies both this
					// check and the "out" check below. It is then bound as input and also
					// registered as output.
					if (UITCXmlDoc.getAttr(n, "style").indexOf("in")>=0){
						switch(SystemConfig.getTypeDefine(UITCXmlDoc.getAttr(n, "type")))
						{
							case SystemConfig.SYS_TYPE_STRING:		//SQLDefine.CHARFIELD
								cs.setString(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), session.get(UITCXmlDoc.getAttr(n, "value")));
								break;
							case 3:		//Date
								cs.setString(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), session.get(UITCXmlDoc.getAttr(n, "value")));
								break;
							default:
								cs.setString(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), session.get(UITCXmlDoc.getAttr(n, "value")));
								break;
						}
					}
					if (UITCXmlDoc.getAttr(n, "style").indexOf("out")>=0){
						// The output name, type and index are added together, so entry i under
						// PREVAR, PRETYPE and PREINDEX describes the same parameter when read back
						// after execution.
						outs.add("PREVAR", UITCXmlDoc.getAttr(n, "value"));
						outs.add("PRETYPE", UITCXmlDoc.getAttr(n, "type"));
						outs.add("PREINDEX", UITCXmlDoc.getAttr(n, "index"));
						switch(SystemConfig.getTypeDefine(UITCXmlDoc.getAttr(n, "type")))
						{
							case SystemConfig.SYS_TYPE_STRING:		//SQLDefine.CHARFIELD
								// Every output parameter is registered as VARCHAR, whatever its
								// type attribute.
								cs.registerOutParameter(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), Types.VARCHAR);
								break;
							case 3:		//Date
								cs.registerOutParameter(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), Types.VARCHAR);
								break;
							default:
								cs.registerOutParameter(Integer.parseInt(UITCXmlDoc.getAttr(n, "index")), Types.VARCHAR);
								break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	//執行時，參數中的type不支援”Date”，只支援DBConfig.xml中其他定義
	public static boolean execuStoreProcedure(Connection cn, String sqlTag, CVarList session)
	{
		//{call procedureString(?,?)}
		CallableStatement cs=null;
		try
		{
			String sql_cmd;

			SQLStatement sqlstmnt;

			sqlstmnt=new SQLStatement();
			sqlstmnt.reloadSQLStatement(SystemConfig.getDBConfig(), sqlTag);
			if (sqlstmnt==null)
			{
				return true;
			}
			else
			{
				sql_cmd=sqlstmnt.getSQLString();
				if (sql_cmd==null || sql_cmd.equals("")){
					return true;
				}

				Node n=UITCXmlDoc.getFirstNode(SystemConfig.getDBConfig().getNodeList(sqlTag));

				NodeList argv=null,prepare=null;

				argv=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "argv")));
				prepare=UITCXmlDoc.getChildNodes(UITCXmlDoc.getFirstNode(UITCXmlDoc.getNodeList(n, "prepare")));

				String outParam;

				//////////////////////////////////////////////////////////////////////////
				// build SQL Params
				//////////////////////////////////////////////////////////////////////////
				buildSQLArgv(sqlstmnt, session, argv);

				// The configured text is wrapped in the JDBC escape syntax, so the config holds
				// only e.g. "proc_name(?,?)".
				cs=cn.prepareCall("{call "+sqlstmnt.getSQLString()+"}");
				CVarList argOut=new CVarList();
				// Output parameters must be registered before execute; argOut records which
				// positions to read afterwards.
				prepareStoreArgv(cs, session, prepare, argOut);

				cs.execute();

				//////////////////////////////////////////////////////////////////////////
				// get parameter with OUT
				//////////////////////////////////////////////////////////////////////////
				outParam="";
				for (int i=0; i<argOut.size("PREVAR"); i++)
				{
					switch(SystemConfig.getTypeDefine(argOut.get("PRETYPE", i)))
					{
						case SystemConfig.SYS_TYPE_STRING:				//String  SQLDefine.CHARFIELD
							// Every output is read back as a string; the three branches are
							// identical.
							outParam=cs.getString(Integer.parseInt(argOut.get("PREINDEX", i)));
							break;
						case 3:				//Date
							outParam=cs.getString(Integer.parseInt(argOut.get("PREINDEX", i)));
							break;
						default:
							outParam=cs.getString(Integer.parseInt(argOut.get("PREINDEX", i)));
							break;
					}
					// Example: a prepare entry with style="out", index="2" and value="RESULT"
					// leaves the session holding RESULT with the value of cs.getString(2).
					session.add(argOut.get("PREVAR", i), outParam);
				}

				argOut.destoryCVarList();
				argOut=null;

				// No commit is issued here; the call follows the connection's current auto-commit
				// mode.
				return true;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if (cs!=null)
			{
				try{cs.close();} catch(Exception ee){}
			}
		}
	}
	
	//把select語句ResultSet組裝成SOF
	public static boolean buildSOFfromResultset(UITCXmlDoc sofdoc, ResultSet rs, String tid)
	{
		Node n, n1, n2;
		int recno;
		String fname, value;
		
		try
		{
			if (rs==null)
			{
				// A null ResultSet replaces the document with a SofToolkit error message built
				// from code "0000" and still returns true.
				sofdoc.loadxml(SofToolkit.buildErrMsg(tid, "0000", "0000"));
				return true;
			}
			
			// TxnID holds the transaction id and gets SEND-CODE and SEND-RETN-CODE children. Each
			// row is then added beneath TxnID as a RECORD.
			n=sofdoc.addChild(sofdoc.getRoot(), "TxnID");
			sofdoc.setNodeValue(n, tid);
			n1=sofdoc.addChild(n, "SEND-CODE");
			sofdoc.setNodeValue(n1, tid);
			n1=sofdoc.addChild(n, "SEND-RETN-CODE");
			sofdoc.setNodeValue(n1, "0000");

			recno=1;
			try
			{
				ResultSetMetaData rsm=rs.getMetaData();
				while(rs.next())
				{
					n1=sofdoc.addChild(n, "RECORD");
					sofdoc.addAttribute(n1, "TYPENAME", "SEND-DETAIL-REC");
					// RECNO counts rows from 1 in ResultSet order.
					sofdoc.addAttribute(n1, "RECNO", String.valueOf(recno++));
					for (int i=1; i<=rsm.getColumnCount(); i++)
					{
						fname=rsm.getColumnName(i);
						fname=fname.toUpperCase();
						n2=sofdoc.addChild(n1, fname);
						value="";
						try
						{
							switch(rsm.getColumnType(i))
							{
								// BLOB columns still get an element, but its value is left empty.
								case java.sql.Types.BLOB:
									break;
								default:
									value=Objects.toString(rs.getObject(i), "");
							}
						}
						catch(Exception e)
						{
							value="";
						}
						sofdoc.setNodeValue(n2, value);
					}
				}
			}
			catch(SQLException e)
			{
				// A read error is printed, and records added before it are kept. The SYSMSG
				// success block is still appended after it.
				e.printStackTrace();
			}

			n=sofdoc.addChild(sofdoc.getRoot(), "SYSMSG");
			n1=sofdoc.addChild(n, "MSG-ID");
			sofdoc.setNodeValue(n1, "0000");
			n1=sofdoc.addChild(n, "MSG-DESC");
			sofdoc.setNodeValue(n1, "Transaction done successfully."); 

			return true;
		}
		catch(Exception ex)
		{	
			return false;
		}
	}
	
	/*
	 * 更新批次資料
	 */
	public static boolean updateBatchRec(Connection cn, CVarList sessionVar, String sqlTag, boolean isAutoCommit )
	{
		CVarList session = new CVarList();
		// The DB-KEY value names the session variable whose number of values sets how many updates
		// run.
		String DBKey = sessionVar.get("DB-KEY");
		/*
		 * 
		 * 更新db資料，將session內容轉換成cVarList格式，供DBTools.java使用
		 * 所有session內容都存成陣列，因此有幾筆資料，就要執行幾次updateSQL
		 */
		for(int i = 0 ; i < sessionVar.size(DBKey) ; i++)
		{
			// For row i, each variable's i-th value is copied into a one-value session, using ""
			// when that variable has fewer values. Example: DB-KEY="ID", ID=[A,B], AMT=[10] runs
			// with ID=A, AMT=10 and then ID=B, AMT="".
			for(int j = 0 ; j < sessionVar.size() ; j++)
			{
				String vname = sessionVar.getName(j);
				String value = "";
				if(i<sessionVar.size(vname))
				    value = sessionVar.get(vname,i);
				// replace is used so that each name keeps exactly one value, the one for the
				// current row.
				session.replace(vname,value);
			}
			// The first failing row stops the batch. Rows already updated keep their effect
			// according to the commit mode.
			if (!executeUpdate(cn, sqlTag, session, isAutoCommit))
				return false;
		}
		
		try
		{
			// executeUpdate already set the connection's auto-commit to isAutoCommit; this commits
			// only if it is still off.
			if(isAutoCommit && !cn.getAutoCommit())
				cn.commit();
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
			try
			{
				// If the commit fails, a rollback is tried and false is returned.
				cn.rollback();
			} 
			catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			return false;
		}

		return true;
	}
}
