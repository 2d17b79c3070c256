/*
 * Runs the SQL text held in the job's tid on a connection opened from the system DB config and the
 * connect name, binding a copy of the session variables, then appends every returned column of
 * every row to the session. The outcome is left in msg, retcode and result: "0000" and 0 on
 * success, or "PA005" and -1 when no connection is obtained, the query throws, or reading the rows
 * fails. The copy, result set, connection and connector are released in the finally block whether
 * or not the query succeeds.
 */
package com.ralnerel.common.parallel;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.utilities.DBTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ActionDB extends ActionJob{

	
	public ActionDB()
	{
		super();
	}

	//执行JOB
	public void run()
	{
		
		this.msg = "0000";
		this.retcode = "0000"; // Assume result is success.

		// The query binds against this copy, which the finally block destroys; the session itself
		// stays free to receive the result columns.
		CVarList SesVar = new CVarList();
		// copy variables
		if (this.session != null){
			try {
				for (int i=0 ; i<this.session.size() ; i++)
				{
					String vname = this.session.getName(i);
					for (int j=0 ;j< this.session.size(vname) ;j++)
					{
						SesVar.add(vname, this.session.get(vname, j));
					}
				}

			}catch(Exception e)
			{}


		}


		DBConnector dbcn =null;
		Connection cn = null;
		dbcn = new com.ralnerel.common.DBConnector();
		//Get a JDBC connection
		cn = dbcn.createConnection(SystemConfig.getDBConfig(), connect) ;
		if ( cn != null )
		{
			java.sql.ResultSet rs = null ;

			try{

				// The transaction id holds the SQL statement
				String sqlStmt = this.tid;

				rs = DBTools.executeQuery(cn, sqlStmt, SesVar);

				//Build string query form;
				if (buildSQF(rs) == false)
				{
					this.msg = "PA005";
					this.retcode = "PA005";
					this.result=-1;
					return;
				}

				this.msg = "0000";
				this.retcode = "0000";
				this.result=0;


			}

			catch (Exception e)
			{

				this.msg = "PA005";
				this.retcode = "PA005";
				this.result=-1;

			} finally {
				SesVar.destoryCVarList();
				SesVar = null;

				// The connection and result set are closed before the connector that created them
				// is destroyed.
				DBToolKit.close(cn, null, rs);
				dbcn.destroy();
				cn = null;
				dbcn = null;
			}
		}
		else
		{
			this.msg = "PA005";
			this.retcode = "PA005";
			this.result=-1;
		}

	}


	/**
	 * Each column is added under its uppercased name, so a name repeated over rows becomes
	 * multi-valued: two rows with column ID give ID entries at indexes 0 and 1, the same shape run
	 * reads with get(name, j). A null ResultSet adds nothing and counts as success.
	 */
	private boolean  buildSQF(ResultSet rs )
	{
		if(rs == null)
			return true;
		else
		{
			try{

				ResultSetMetaData rsm = rs.getMetaData();

				while(rs.next())
				{
					for( int i = 1 ; i <= rsm.getColumnCount() ; i++ )
					{
						String fname = rsm.getColumnName(i);
						// Make everything uppercase
						fname = fname.toUpperCase();
						// A null column value is stored as an empty string.
						String value = "";
						// Handle different datatypes ...
						try{ value = java.util.Objects.toString(rs.getObject(i), "");}
						catch(Exception e) { value = ""; }

						session.add(fname, value);
					}
				}

				return true;
			}catch(java.sql.SQLException e)
			{
				// Returning false makes run report PA005 and skip the success codes.
				e.printStackTrace();
				return false;
			}
			catch(Exception e)
			{
								return false;
			}
		}
	}

	public static void main(String[] args) {

	}

}
