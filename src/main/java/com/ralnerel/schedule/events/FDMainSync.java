/*
 * Each doEvent call runs one fund synchronisation. It looks up the host's IP address, opens a
 * source and a target connection, and binds five named statements from CFG_SQL to separate
 * DBToolKit objects. It then reads the source result row by row and writes each fund to the
 * target. Every written row is stamped with udate and ipaddress, which the instance holds in
 * fields. The outcome comes only from doEvent's return value: getMessage shows the last fund
 * reached, while status keeps its initial value. main drives a single run from the command line.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Scheduled job that copies fund data from the EAI connection into the UMA fund table. It empties
 * the target first, then updates or inserts each fund by FNDID, in one transaction. Per-fund
 * failures are only logged; any other failure rolls the target back and doEvent returns 3.
 */
public class FDMainSync implements Eventual {
	
	 /**
	  * Static and shared by all instances; formats as eight digits, year then month then day, and
	  * feeds udate.
	  */
	 protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	 /**
	  * Computed once when the instance is built, so every row written by any doEvent call on this
	  * instance carries the construction day, not the day of the run.
	  */
	 String  udate =  dateFormatter.format(new Date());
	 /**
	  * Filled by doEvent from the local host lookup. If that lookup fails it keeps its earlier
	  * value, or null on a first run, and is passed as D-IPADDR either way.
	  */
	 String  ipaddress = null;
	 
	 /**
	  * Key that selects the source connection entry in SysInfo.CFG_CONN; the result is queried
	  * with selfdinfo.
	  */
	 private static final String EAIConn_Tag = SysInfo.TAG_CONN_EAITXN;
	 /**
	  * Key that selects the target connection entry, the one that is written and committed.
	  */
	 private static final String UMAConn_Tag  = SysInfo.TAG_CONN_UMA;
	 /**
	  * Public and non-final, so a caller can point an instance at another statement file before
	  * calling doEvent; every setSQLStatement call below reads it.
	  */
	 public  String  CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";
	
	 /**
	  * doEvent never assigns this, so getStatus keeps returning Eventual.NOEvent whatever the run
	  * did.
	  */
	 private  int      status = Eventual.NOEvent;
	 /**
	  * Overwritten with each fund ID as rows are read, so after a run getMessage names the last
	  * source row whose fields were read.
	  */
	 private  String   rmsg = "";
	 
	 public int getStatus()
	  {
	   return status;
	  }
	 
	 public String getMessage()
	  {
	   return rmsg;
	  }

	/**
	 * argv is not read. Returns Eventual.EventFinish even when some funds failed inside the loop;
	 * only an exception outside the per-row handler gives Eventual.EventFail.
	 */
	@Override
	public int doEvent(String argv) 
	{
		try {
			// A failed lookup is only printed, and the sync continues with whatever ipaddress
			// already held.
			InetAddress inetAddress = InetAddress.getLocalHost();
			 ipaddress = inetAddress.getHostAddress();
			
		} catch (UnknownHostException e1) {
			
			e1.printStackTrace();
		}
		
		// dbtk carries the source select and also opens and closes both connections; each of the
		// other four carries one target statement, so their parameter sets stay apart.
		DBToolKit	dbtk = new DBToolKit();
		DBToolKit	umaseldbtk = new DBToolKit(); 
		DBToolKit	umainsdbtk = new DBToolKit();
		DBToolKit	umaupddbtk = new DBToolKit();
	 	DBToolKit	umadeldbtk = new DBToolKit();
		
		// A null connection here leads to a NullPointerException at its first use inside the try,
		// so the run ends as EventFail.
		Connection		eaicn=dbtk.createConnection(SysInfo.CFG_CONN, true, EAIConn_Tag);
		Connection 		umacn = dbtk.createConnection(SysInfo.CFG_CONN, true, UMAConn_Tag);
		
		umaseldbtk.setSQLStatement( CFG_SQL, true, "selumafunds");
		umainsdbtk.setSQLStatement( CFG_SQL, true, "insumafunds");
		umaupddbtk.setSQLStatement( CFG_SQL, true, "updumafunds");
		umadeldbtk.setSQLStatement( CFG_SQL, true, "delumafunds");
		dbtk.setSQLStatement( CFG_SQL, true, "selfdinfo");
		// selfdinfo is run with no parameters set.
		dbtk.clearParameter();
		
		Statement		fdinfo_stmt = null;
		ResultSet		fdinfo_rs= null;
		// Only the outer catch changes this.
		int			rt = Eventual.EventFinish;
		
		try {
			
			Statement 		umafunds_stmt = null;
			Statement		umaupdfunds_stmt = null;
			Statement		umadelfunds_stmt = null;
			ResultSet		umafunds_rs = null;
			// Each target Statement is reused for every fund; under JDBC rules, running a new
			// query on umafunds_stmt also closes its previous ResultSet.
			umaupdfunds_stmt = umacn.createStatement();
			umadelfunds_stmt = umacn.createStatement();
			umafunds_stmt = umacn.createStatement();
			// The delete is committed only with the copied rows, so a failed copy keeps the old ones.
			umacn.setAutoCommit(false);
           //刪除原資料
            umadelfunds_stmt.executeUpdate(umadeldbtk.getSQLStatement());
		
			fdinfo_stmt = eaicn.createStatement();
			fdinfo_rs = fdinfo_stmt.executeQuery(dbtk.getSQLStatement());
			
			while(fdinfo_rs.next())
			{
				// Each source row is handled in its own try, so a failure on one fund is logged
				// and the loop moves on to the next.
				try {
				
					String FNDID      = fdinfo_rs.getString("FNDID");
					String CNNAME     = fdinfo_rs.getString("CNNAME");
					String ENNAME     = fdinfo_rs.getString("ENNAME");
					String CURRENCY   = fdinfo_rs.getString("CURRENCY");
					String FNDAREA  =  fdinfo_rs.getString("FNDAREA");
					String ALLOWSMAILL =  fdinfo_rs.getString("ALLOWSMAILL");
					String ISCLOSED =  fdinfo_rs.getString("ISCLOSED");
					String ISNONRPT =  fdinfo_rs.getString("ISNONRPT");
					String FDTYPE =  fdinfo_rs.getString("FDTYPE");
					String SINGLEBUY =  fdinfo_rs.getString("SINGLEBUY");
					String SMALLBUY =  fdinfo_rs.getString("SMALLBUY");
					String INETSINBUY =  fdinfo_rs.getString("INETSINBUY");
					String INETSMALBUY =  fdinfo_rs.getString("INETSMALBUY");
					String UNITFRAC =  fdinfo_rs.getString("UNITFRAC");
					// Only UNITFRAC, DUEDATE and STARTDATE get a default: null or "" becomes "0",
					// for example a null DUEDATE is sent as "0". All other columns pass on as
					// read, null included.
					if( UNITFRAC == null ||UNITFRAC.equals("")) UNITFRAC = "0"  ;
					String DUEDATE =  fdinfo_rs.getString("DUEDATE");
					if( DUEDATE == null ||DUEDATE.equals("")) DUEDATE = "0"  ;
					String COMPANYID =  fdinfo_rs.getString("COMPANYID");
					String COMPANYNAME =  fdinfo_rs.getString("COMPANYNAME");
					String INVSUBJECT =  fdinfo_rs.getString("INVSUBJECT");
					String STARTDATE =  fdinfo_rs.getString("STARTDATE");
					if( STARTDATE == null ||STARTDATE.equals("")) STARTDATE = "0"  ;
					String INITPRICE =  fdinfo_rs.getString("INITPRICE");
					String REGLOCATE =  fdinfo_rs.getString("REGLOCATE");
					String FDMAG =  fdinfo_rs.getString("FDMAG");
					String MAGFREERATE =  fdinfo_rs.getString("MAGFREERATE");
					String FDINTRO =  fdinfo_rs.getString("FDINTRO");
					String FDNEWS =  fdinfo_rs.getString("FDNEWS");
					String EMPLSINBUY =  fdinfo_rs.getString("EMPLSINBUY");
					String EMPLSMLBUY =  fdinfo_rs.getString("EMPLSMLBUY");
					String CORPSINBUY =  fdinfo_rs.getString("CORPSINBUY");
					String CORPSMLBUY =  fdinfo_rs.getString("CORPSMLBUY");
					String TWDMINSINBUY =  fdinfo_rs.getString("TWDMINSINBUY");
					String USDMINSINBUY =  fdinfo_rs.getString("USDMINSINBUY");
					String TWDMINSMLBUY =  fdinfo_rs.getString("TWDMINSMLBUY");
					String USDMINSMLBUY =  fdinfo_rs.getString("USDMINSMLBUY");
					String FDCOUNTRY =  fdinfo_rs.getString("FDCOUNTRY");
					String FDAMT =  fdinfo_rs.getString("FDAMT");
					String AMTDATE =  fdinfo_rs.getString("AMTDATE");
					
					rmsg = "   Processing "+FNDID+"... ";
					
	                // Rows without a fund ID are skipped and leave no log entry.
	                if( FNDID != null && !FNDID.equals(""))
	                {
	                	 
	                 	umaseldbtk.clearParameter();
	                	umaseldbtk.setParameter("D-FUNDID",FNDID);
	                	// The existence check in the target picks the branch: a row found means
	                	// update, no row means insert.
	                	umafunds_rs = umafunds_stmt.executeQuery(umaseldbtk.getSQLStatement());
	                	
	                	if(umafunds_rs.next()){
	                		umaupddbtk.clearParameter();
							umaupddbtk.setParameter("D-FUNDID",FNDID);
							umaupddbtk.setParameter("D-CNNAME",CNNAME);
							umaupddbtk.setParameter("D-ENNAME",ENNAME );
							umaupddbtk.setParameter("D-CURRENCY",CURRENCY );
							umaupddbtk.setParameter("D-FUNDAREA",FNDAREA);
							umaupddbtk.setParameter("D-ALLOWSMALLINV",ALLOWSMAILL );
							umaupddbtk.setParameter("D-ISCLOSED",ISCLOSED );
							umaupddbtk.setParameter("D-ISNONRPT",ISNONRPT );
							umaupddbtk.setParameter("D-FUNDTYPE",FDTYPE );
							umaupddbtk.setParameter("D-SINGLEBUYFEE",SINGLEBUY );
							umaupddbtk.setParameter("D-SMALLBUYFEE",SMALLBUY );
							umaupddbtk.setParameter("D-INTERNETSINBUYFEE",INETSINBUY );
							umaupddbtk.setParameter("D-INTERNETSMLBUYFEE",INETSMALBUY );
							umaupddbtk.setParameter("D-UNITFRAC",UNITFRAC );
							umaupddbtk.setParameter("D-DUEDATE",DUEDATE );
							umaupddbtk.setParameter("D-COMPANYID",COMPANYID );
							umaupddbtk.setParameter("D-COMPANYNAME",COMPANYNAME );
							umaupddbtk.setParameter("D-INVSUBJECT",INVSUBJECT );
							umaupddbtk.setParameter("D-STARTEDDATE",STARTDATE );
							umaupddbtk.setParameter("D-INITPRICE",INITPRICE );
							umaupddbtk.setParameter("D-REGPLACE",REGLOCATE );
							umaupddbtk.setParameter("D-FUNDMGR",FDMAG );
							umaupddbtk.setParameter("D-MGMTFEERATE",MAGFREERATE );
							umaupddbtk.setParameter("D-FUNDINTRO",FDINTRO );
							umaupddbtk.setParameter("D-FUNDNEWS",FDNEWS );
							umaupddbtk.setParameter("D-EMPLSINBUYFEE",EMPLSINBUY );
							umaupddbtk.setParameter("D-EMPLSMLBUYFEE",EMPLSMLBUY );
							umaupddbtk.setParameter("D-CORPSINBUYFEE",CORPSINBUY );
							umaupddbtk.setParameter("D-CORPSMLBUYFEE",CORPSMLBUY );
							umaupddbtk.setParameter("D-TWDMINSINBUYAMT",TWDMINSINBUY );
							umaupddbtk.setParameter("D-USDMINSINBUYAMT",USDMINSINBUY );
							umaupddbtk.setParameter("D-TWDMINSMLBUYAMT",TWDMINSMLBUY );
							umaupddbtk.setParameter("D-USDMINSMLBUYAMT",USDMINSMLBUY );
							umaupddbtk.setParameter("D-FUNDCOUNTRY",FDCOUNTRY );
							umaupddbtk.setParameter("D-FUNDAMT",FDAMT );
							umaupddbtk.setParameter("D-FUNDAMTDATE",AMTDATE );
							// Both branches stamp the row with this instance's udate and
							// ipaddress.
							umaupddbtk.setParameter("D-DTUPDATE",udate );
							umaupddbtk.setParameter("D-IPADDR",ipaddress );
							
							umaupdfunds_stmt.executeUpdate(umaupddbtk.getSQLStatement());
	                		
	                	}else{
	                		umainsdbtk.clearParameter();
	                		umainsdbtk.setParameter("D-FUNDID",FNDID);
							umainsdbtk.setParameter("D-CNNAME",CNNAME);
							umainsdbtk.setParameter("D-ENNAME",ENNAME );
							umainsdbtk.setParameter("D-CURRENCY",CURRENCY );
							umainsdbtk.setParameter("D-FUNDAREA",FNDAREA);
							umainsdbtk.setParameter("D-ALLOWSMALLINV",ALLOWSMAILL );
							umainsdbtk.setParameter("D-ISCLOSED",ISCLOSED );
							umainsdbtk.setParameter("D-ISNONRPT",ISNONRPT );
							umainsdbtk.setParameter("D-FUNDTYPE",FDTYPE );
							umainsdbtk.setParameter("D-SINGLEBUYFEE",SINGLEBUY );
							umainsdbtk.setParameter("D-SMALLBUYFEE",SMALLBUY );
							umainsdbtk.setParameter("D-INTERNETSINBUYFEE",INETSINBUY );
							umainsdbtk.setParameter("D-INTERNETSMLBUYFEE",INETSMALBUY );
							umainsdbtk.setParameter("D-UNITFRAC",UNITFRAC );
							umainsdbtk.setParameter("D-DUEDATE",DUEDATE );
							umainsdbtk.setParameter("D-COMPANYID",COMPANYID );
							umainsdbtk.setParameter("D-COMPANYNAME",COMPANYNAME );
							umainsdbtk.setParameter("D-INVSUBJECT",INVSUBJECT );
							umainsdbtk.setParameter("D-STARTEDDATE",STARTDATE );
							umainsdbtk.setParameter("D-INITPRICE",INITPRICE );
							umainsdbtk.setParameter("D-REGPLACE",REGLOCATE );
							umainsdbtk.setParameter("D-FUNDMGR",FDMAG );
							umainsdbtk.setParameter("D-MGMTFEERATE",MAGFREERATE );
							umainsdbtk.setParameter("D-FUNDINTRO",FDINTRO );
							umainsdbtk.setParameter("D-FUNDNEWS",FDNEWS );
							umainsdbtk.setParameter("D-EMPLSINBUYFEE",EMPLSINBUY );
							umainsdbtk.setParameter("D-EMPLSMLBUYFEE",EMPLSMLBUY );
							umainsdbtk.setParameter("D-CORPSINBUYFEE",CORPSINBUY );
							umainsdbtk.setParameter("D-CORPSMLBUYFEE",CORPSMLBUY );
							umainsdbtk.setParameter("D-TWDMINSINBUYAMT",TWDMINSINBUY );
							umainsdbtk.setParameter("D-USDMINSINBUYAMT",USDMINSINBUY );
							umainsdbtk.setParameter("D-TWDMINSMLBUYAMT",TWDMINSMLBUY );
							umainsdbtk.setParameter("D-USDMINSMLBUYAMT",USDMINSMLBUY );
							umainsdbtk.setParameter("D-FUNDCOUNTRY",FDCOUNTRY );
							umainsdbtk.setParameter("D-FUNDAMT",FDAMT );
							umainsdbtk.setParameter("D-FUNDAMTDATE",AMTDATE );
							umainsdbtk.setParameter("D-DTUPDATE",udate );
							umainsdbtk.setParameter("D-IPADDR",ipaddress );
						    // executeUpdate on umaupdfunds_stmt runs whatever SQL text it is
						    // given, here the filled insert statement.
						    umaupdfunds_stmt.executeUpdate(umainsdbtk.getSQLStatement());
	                		
	                	}
	                	
	                	// Reached only when the row succeeds. If a step above throws, this result
	                	// stays open until the next executeQuery on umafunds_stmt closes it.
	                	umafunds_rs.close();
						
	                }
				}catch(Exception e)
				{
				
					 // Both statement texts are logged because the handler does not track which
					 // branch ran; the one not used for this row still holds its last filled text.
					 FileLog.stdDump("FDMainSync", umaupddbtk.getSQLStatement());
					 FileLog.stdDump("FDMainSync",umainsdbtk.getSQLStatement());
					 e.printStackTrace();
				}
			}
			// The UMA statements are closed with their connection below.
			fdinfo_rs.close();
			fdinfo_rs = null;
			fdinfo_stmt.close();
			fdinfo_stmt = null;
			// A single commit covers the delete and every write, and runs only if no exception
			// escapes the row loop.
			umacn.commit();
			
			
		} catch (Exception e) {
			
			// Logs the source query text, whichever step actually failed.
			FileLog.stdDump("FDMainSync", dbtk.getSQLStatement());
			e.printStackTrace();
			if (umacn != null) DBToolKit.rollback(umacn);
			rt = Eventual.EventFail;
		}
		// Both connections are closed after success and after failure, because these calls follow
		// the try-catch.
		dbtk.close(eaicn);
		dbtk.close(umacn);
		
		
		return rt;
	}
	
	/**
	 * Runs one sync. The "1" argument is ignored by doEvent, and the return code is not printed.
	 */
	public static void main(String[] args) {
		FDMainSync ss = new FDMainSync() ;
		ss.doEvent("1");
		System.out.println("Completed!!");

	}

}
