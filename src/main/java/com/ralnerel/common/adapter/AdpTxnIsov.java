/*
 * Checks a requested amount against per-transaction, daily and monthly limits. When REVE-SEARCH-NO
 * is "1" it instead reports the limits still available. Each return path writes MSG-ID and
 * SEND-RETN-CODE into the session list. runAction(CVarList) validates the request, reads
 * configured limits through getTxnLimit and amounts already used through getTxnAmt. For types 3
 * and 4, and for type 2 without a customer limit, it hands the three checks to getIsOverLimit. All
 * queries share the connection, toolkit and SQL document set up in the constructor; runAction
 * closes the connection before returning, getTxnLimit reopens it when it is null or closed, and
 * getTxnAmt reopens it only when the field is null.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AdpTxnIsov implements Adaptive
{
	/**
	 * Classpath resources read by the constructor: the SQL document supplies the templates
	 * "getvar", "getacctlmt_day" and "getacctlmt_mon", and the other file is given to the toolkit
	 * before it creates "conn_aptxn".
	 */
	private String sqlConfig = "/com/ralnerel/common/config/apSqlConfig.xml";
	private String Dbconfig = "/com/ralnerel/common/config/Dbinfo.xml";
	private UITCXmlDoc xmlDoc =null;
	public DBToolKit dbkt =null;
	public Connection conn =null;
	/**
	 * statement holds the last statement created by getTxnLimit, and it is what DBToolKit.close
	 * receives together with conn.
	 */
	public Statement statement;
	
	
	/**
	 * Opens the connection at construction, so each instance holds a live connection until
	 * runAction closes it.
	 */
	public AdpTxnIsov()
	{
			dbkt= new DBToolKit();
			xmlDoc = new UITCXmlDoc();
 	        xmlDoc.load(sqlConfig, true);
			dbkt.setConfigFile(Dbconfig,true);
			conn = dbkt.createConnection("conn_aptxn");
	}
	
	/**
	 * The lifecycle hooks and the XML-only run do no work and report TRAN_FINISH.
	 */
	public int prepareAction()
	{
		return TRAN_FINISH;
	}

	public int finishAction()
	{
		return TRAN_FINISH;
	}

	public int runAction(UITCXmlDoc argv)
	{
		return TRAN_FINISH;
	}
	
	public int runAction(CVarList sessionVar)
	{
		// An empty customer id is rejected with PA005 before any query runs.
		if (sessionVar.get("SEND-ID-NO").equals("")) 
		{
				DBToolKit.close(conn,statement);
				sessionVar.replace("MSG-ID", "0000");
				sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		
		// A request that is not a search (REVE-SEARCH-NO empty or "0") must carry both an amount
		// and a type, otherwise it gets PA005.
		if ((sessionVar.get("REVE-SEARCH-NO").equals("")||sessionVar.get("REVE-SEARCH-NO").equals("0"))
		&&(sessionVar.get("REVE-TXN-AMT").equals("")||sessionVar.get("REVE-TXN-TYPE").equals(""))) 
		{
				DBToolKit.close(conn,statement);
				sessionVar.replace("MSG-ID", "0000");
				sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		
		int func_code=0;
		long reclimit=0;
		long daylimit=0;
		long monlimit=0;
		long txn_amt=0;
		long pre_txnday=0;
		long pre_txnmon=0;
		
		String TXNTYPE_DESC1 = "REGLIMIT";			//交易类型(VNAME)
		String TXNTYPE_DESC2 = "SMSLIMIT";			//交易类型(VNAME)
		String TXNTYPE_DESC3 = "CERTLIMIT";			//交易类型(VNAME)
		String TXNTYPE_DESC4 = "FCCVLIMIT";			//交易类型(VNAME)
		
		int rt=0;
		
	    	// Search mode: GETUSRSSLINFO puts the customer-set limits into the session, then the
	    	// remaining day and month headroom is written back.
	    	if (sessionVar.get("REVE-SEARCH-NO").equals("1"))
	    	{
	    		//查询客户设定的额度
	    		ActionInfo actinfo = new ActionInfo();
    	   		actinfo.doAction(ActionInfo.TAG_CONN_APTXN, "GETUSRSSLINFO", sessionVar);

	    		try
	    		{
	    			reclimit=Integer.parseInt(sessionVar.get("SEND-RECLIMIT").trim());
	    			daylimit=Integer.parseInt(sessionVar.get("SEND-DAYLIMIT").trim());
	    			monlimit=Integer.parseInt(sessionVar.get("SEND-MONLIMIT").trim());
	    		}catch(Exception e)
	    		{
	    			// Failures are only logged; a failure before SEND-RECLIMIT is parsed leaves
	    			// reclimit at 0, which sends the code into the configured-limit branch below.
	    			FileLog.stdErr(getClass().getName(),e);
	    		}
	    		//查询客户已用的额度
	    		pre_txnday = getTxnAmt(sessionVar.get("SEND-ID-NO"), sessionVar.get("SYSDATE"), "2","getacctlmt_day");
	    		// Month totals use the first six characters of SYSDATE, e.g. "20050524" gives
	    		// "200505"; function code "2" is passed for both sums.
	    		pre_txnmon = getTxnAmt(sessionVar.get("SEND-ID-NO"), sessionVar.get("SYSDATE").substring(0, 6),"2","getacctlmt_mon");
	    		// getTxnAmt returns -1 only when its query fails, and that is reported as PD500.
	    		if (pre_txnday==-1||pre_txnmon==-1)
	    		{
	    			DBToolKit.close(conn,statement);
	    			sessionVar.replace("MSG-ID", "0000");
	    			sessionVar.replace("SEND-RETN-CODE", "PD500");
	    			return TRAN_FAIL;
	    		}
	    	
	    		//查询额度限制
	    		if(reclimit<10000)
	    		{
	    			reclimit=getTxnLimit(TXNTYPE_DESC2+"REC");
	    			daylimit=getTxnLimit(TXNTYPE_DESC2+"DAILY");
	    			monlimit=getTxnLimit(TXNTYPE_DESC2+"MON");
	    			sessionVar.replace("SEND-TXN-RECLMT", String.valueOf(reclimit));
			  		sessionVar.replace("SEND-TXN-DAYLMT", String.valueOf(daylimit-pre_txnday));
			  		sessionVar.replace("SEND-TXN-MONLMT", String.valueOf(monlimit-pre_txnmon));
	    		}
	    		else
	    		{
	    			sessionVar.replace("SEND-TXN-RECLMT", String.valueOf(reclimit));//本次交易对限额
			  		sessionVar.replace("SEND-TXN-DAYLMT", String.valueOf(daylimit-pre_txnday));//日累计
			  		sessionVar.replace("SEND-TXN-MONLMT", String.valueOf(monlimit-pre_txnmon));//月累计
	    		}
			}

	    	// Check mode; any REVE-SEARCH-NO other than "", "0" or "1" skips both blocks and falls
	    	// through to the success codes.
	    	if (sessionVar.get("REVE-SEARCH-NO").equals("")||sessionVar.get("REVE-SEARCH-NO").equals("0"))
	    	{
	    	try
	    	{
	    		// Type and amount parse errors return 9990 from inside the outer try, so the
	    		// finally block below still runs.
	    		try
		    	{
		    		func_code=Integer.parseInt(sessionVar.get("REVE-TXN-TYPE"));
		    		txn_amt=Long.parseLong(sessionVar.get("REVE-TXN-AMT"));
		    	}catch(Exception e)
		    	{
		    		FileLog.stdDump("stdErr_",e);
		    		sessionVar.replace("MSG-ID", "9990");
					sessionVar.replace("SEND-RETN-CODE", "0000");
		    		return TRAN_FAIL;  
		    	}
		    	
		    	int rt1=0;
		    	
		    	// Only types 2, 3 and 4 are checked; any other type, such as "1" in main, passes
		    	// with no limit check.
		    	switch(func_code)
		    	{
		    		case 2:
		    			ActionInfo actinfo = new ActionInfo();
		    	   		actinfo.doAction(ActionInfo.TAG_CONN_APTXN, "UCPM9396", sessionVar);
		    	   		// Customer limits are scaled by appending four zeros to the text, so "5"
		    	   		// becomes 50000 and an empty value becomes "0000", which is 0; a value
		    	   		// above 214748 no longer fits an int and ends in the outer catch with
		    	   		// 9990.
		    	   		reclimit=Integer.parseInt(sessionVar.get("SEND-RECLIMIT").trim()+"0000");
				    	daylimit=Integer.parseInt(sessionVar.get("SEND-DAYLIMIT").trim()+"0000");
				    	monlimit=Integer.parseInt(sessionVar.get("SEND-MONLIMIT").trim()+"0000");
				    	// With no customer limit the configured SMSLIMIT checks apply; otherwise
				    	// the record, day and month limits are checked in that order, stopping at
				    	// the first breach with PA006, PA003 or PA004.
				    	if (reclimit<1)
				    	{
				    		rt1 = getIsOverLimit(sessionVar,txn_amt, sessionVar.get("SEND-ID-NO"), sessionVar.get("SYSDATE"),"2",TXNTYPE_DESC2);
				    		
				    	}
				    	else
				    	{
				    		if (txn_amt>reclimit)
				    		{
				    			sessionVar.replace("MSG-ID", "0000");
								sessionVar.replace("SEND-RETN-CODE", "PA006");
				    			return TRAN_FAIL;
				    		}
				    		pre_txnday = getTxnAmt(sessionVar.get("SEND-ID-NO"), sessionVar.get("SYSDATE"), "2","getacctlmt_day");
				    		// Example: 3000 requested with 48000 already used today against a
				    		// limit of 50000 gives 51000 > 50000 and PA003; a sum equal to the
				    		// limit passes.
				    		if (pre_txnday==-1||txn_amt+pre_txnday>daylimit)
				    		{
				    			sessionVar.replace("MSG-ID", "0000");
								sessionVar.replace("SEND-RETN-CODE", pre_txnday==-1 ? "PD500" : "PA003");
				    			return TRAN_FAIL;
				    		}
				    		pre_txnmon = getTxnAmt(sessionVar.get("SEND-ID-NO"), sessionVar.get("SYSDATE").substring(0, 6),"2","getacctlmt_mon");
				    		System.out.println("AdpTxnIsov 1: txn_amt = "+txn_amt+"pre_txn = "+pre_txnmon+"monlimit = "+monlimit);
				    		if (pre_txnmon==-1||txn_amt+pre_txnmon>monlimit)
				    		{
				    			 
				    			sessionVar.replace("MSG-ID", "0000");
								sessionVar.replace("SEND-RETN-CODE", pre_txnmon==-1 ? "PD500" : "PA004");
				    			return TRAN_FAIL;
				    		}
				    	}
				    	// rt1 changes only in the no-customer-limit branch, because the other
				    	// branch returns directly on a breach.
				    	if (rt1==-1) return TRAN_FAIL;
		    		  	break;
		    		case 3:
		    			rt = getIsOverLimit(sessionVar,txn_amt, sessionVar.get("SEND-ID-NO"), sessionVar.get("SYSDATE"),"3",TXNTYPE_DESC3);
		    			if (rt==-1) return TRAN_FAIL;
		    			break;
		    		case 4:
		    			rt = getIsOverLimit(sessionVar,txn_amt, sessionVar.get("SEND-ID-NO"), sessionVar.get("SYSDATE"),"4",TXNTYPE_DESC4);
		    			if (rt==-1) return TRAN_FAIL;
		    			break;
		    			
		    		
		    	}//switch
	    	
	    	}//try
	    	
		  catch(Exception e)
		  {
		  FileLog.stdDump("stdErr_",e);
		  
		  sessionVar.replace("MSG-ID", "9990");
		  sessionVar.replace("SEND-RETN-CODE", "0000");
		  return TRAN_FAIL;
		  }
		  finally
		  {
		  	// Runs on every exit from the check block, including the early returns inside the
		  	// switch, and leaves the instance with no SQL document loaded.
		  	DBToolKit.close(conn,statement);
		  	dbkt.destroyDBToolKit();
		  	
		  	xmlDoc=null;
		  }
	    	}//if
	    	// Reached in search mode and after a passing check; it closes the connection again
	    	// before reporting success.
	    	DBToolKit.close(conn,statement);
	    	
	    	sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "0000");
	    		
		
	    return TRAN_FINISH;
	}
	
	public int runAction(UITCXmlDoc argv,CVarList sessionVar)
	{
	  	return runAction(sessionVar);
	}
	
	/**
	 * Returns -1 after writing PA006, PA003, PA004 or PD500 into the session, otherwise 0. Each
	 * limit is looked up by txnTypeDesc plus "REC", "DAILY" or "MON". A stored value of -1 skips
	 * that check, while a missing row reads as 0, so any positive amount fails it.
	 */
	private int getIsOverLimit(CVarList sessionVar,long txn_amt,String sid,String date,String type,String txnTypeDesc)
  {
   	  long txn_limit_rec=0;
   	  long txn_limit_day=0;
   	  long txn_limit_mon=0;
   	  long pre_txn=0;
   	  long total_amt=0;
   	 
   	  txn_limit_rec=getTxnLimit(txnTypeDesc+"REC");
  	  if (txn_limit_rec!=-1)
  	  {
    	  if (txn_amt>txn_limit_rec)
    	  {	
    	  	sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "PA006");
   	  		return -1;
    	  }
  	  }

  	  txn_limit_day=getTxnLimit(txnTypeDesc+"DAILY");
 	  if (txn_limit_day!=-1)
  	  {
    	 
    	  pre_txn=getTxnAmt(sid,sessionVar.get("SYSDATE"),type,"getacctlmt_day");
    	  if (pre_txn==-1||txn_amt+pre_txn>txn_limit_day)
     	  {
     		sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", pre_txn==-1 ? "PD500" : "PA003");
   	  		return -1;
    	  }
    	 }  	  
  	  
  	  txn_limit_mon=getTxnLimit(txnTypeDesc+"MON");
  	   if (txn_limit_mon!=-1)
  	  {
    	  pre_txn=getTxnAmt(sid,sessionVar.get("SYSDATE").substring(0,6),type,"getacctlmt_mon");
      	  System.out.println("AdpTxnIsov 2: txn_amt = "+txn_amt+"pre_txn = "+pre_txn+"txn_limit_mon = "+txn_limit_mon);
          if (pre_txn==-1||txn_amt+pre_txn>txn_limit_mon)
     	  {
     		sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", pre_txn==-1 ? "PD500" : "PA004");
   	  		return -1;
    	  }
  	   }
  	
  	   return 0;
  }
  
   /**
    * Runs "getvar" with REVE-VNAME bound to the given name and returns VALUE from the first row;
    * no row, or a logged SQLException, yields 0.
    */
   public long getTxnLimit(String func_code)
   {
   		 long TxnLimit =0;
	     try
	     { 
	       dbkt.clearParameter();
	       if(conn ==null||conn.isClosed())
	       	conn = dbkt.createConnection("conn_aptxn");
	       dbkt.setSQLStatement(xmlDoc, "getvar");
	       dbkt.setParameter("REVE-VNAME", func_code);
	       statement = conn.createStatement();
	       ResultSet rs = statement.executeQuery(dbkt.getSQLStatement());
	       if(rs.next())
	            TxnLimit = rs.getLong("VALUE");
	       
	     	rs = null;
	     }
	        catch(SQLException e)
	    {
	        FileLog.stdErr(getClass().getName(),e);
	    }
	        return TxnLimit;
     }
   
   /**
    * Binds id, function code and date into the named template, logs the SQL and returns AMT from
    * the first row. It returns 0 when no row matches and -1 on SQLException, which callers turn
    * into PD500.
    */
   public long getTxnAmt(String sid,String date,String type,String tagName)
   {
   		  long TxnAmt=0;
   		  if(conn ==null)
      	  conn = dbkt.createConnection("conn_aptxn");
          dbkt.setSQLStatement(xmlDoc,tagName );
          dbkt.setParameter("SEND-ID-NO", sid);
          dbkt.setParameter("FUNC-CODE",type);
          dbkt.setParameter("SYSDATE", date);
          try
          {
          Statement statement = conn.createStatement();
          String sql = dbkt.getSQLStatement();
            FileLog.stdOut("AdpTXNLMT  sql : "+sql);
          ResultSet rs = statement.executeQuery(sql);
          if(rs.next())
              TxnAmt = rs.getLong("AMT");
          }catch(SQLException e)
          {
          	FileLog.dump("ERROR : "+e.toString(),"trace_","stdtrace",true);
          	return -1;
          }
          
          return TxnAmt;
   }
   
  /**
   * Manual run: type "1" with an empty search number passes validation, matches no switch case and
   * prints the session with success codes; it needs the configured database.
   */
  public static void main(String[] args) {
    CVarList cvl = new CVarList();
    cvl.add("SEND-ID-NO","Z100000000A");
    cvl.add("REVE-TXN-AMT","5000000000");
    cvl.add("REVE-TXN-TYPE","1");
    cvl.add("SYSDATE","20050524");
    cvl.add("REVE-SEARCH-NO","");
    
    AdpTxnIsov txnl = new AdpTxnIsov();
    txnl.runAction(cvl);
    System.out.println(UserTools.VarListToString(cvl));
  }
	
}
