/*
 * Copies customer rows from the EAI transaction database into the AP-side eaicustomer table. For
 * each customer returned by "selcust", "selapcust" looks it up; a match gets its name, UMA and VIP
 * updated through "updcust", and a miss is inserted through "inscust". For matched rows whose
 * ISEAI is 1, a Tom transaction then suspends the service when UMA is 0, or adds the user and
 * resumes it when the user already exists. Each DBToolKit instance holds one SQL text. rmsg is
 * overwritten per customer, so getMessage shows the last one reached.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.tom.Tom;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class EAICustomer implements Eventual {

	private static final String EAIConn_Tag = SysInfo.TAG_CONN_EAITXN;
	private static final String APConn_Tag = SysInfo.TAG_CONN_APTXN;
	public String CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";
	
	private int status = Eventual.NOEvent;
	private String rmsg = "";
	
	public EAICustomer() {
	}
	public int getStatus() {return status;}

	public String getMessage() {return rmsg;}

	public int doEvent(String argv) {

		DBToolKit dbtk = new DBToolKit();
		DBToolKit apseldbtk = new DBToolKit();
		DBToolKit apinsdbtk = new DBToolKit();
		DBToolKit apupddbtk = new DBToolKit();		
		// Both connections are opened through dbtk and closed through it at the end, whatever the
		// outcome.
		Connection eaicn = dbtk.createConnection(SysInfo.CFG_CONN, true, EAIConn_Tag);
		Connection apcn = dbtk.createConnection(SysInfo.CFG_CONN, true ,APConn_Tag);
		
		apseldbtk.setSQLStatement(CFG_SQL, true, "selapcust"); // 查詢 eaicustomer 語法
		apinsdbtk.setSQLStatement(CFG_SQL, true, "inscust");   // 新增 eaicustomer 語法
		apupddbtk.setSQLStatement(CFG_SQL, true, "updcust");   // 更新 eaicustomer 語法
		// 取出所有客戶 
		dbtk.setSQLStatement(CFG_SQL, true, "selcust");   // 查詢 customer 語法
		dbtk.clearParameter();
		dbtk.setParameter("REVE-CUSTOMER-ID","");
		Statement cust_stmt = null;
		ResultSet cust_rs = null;
		int rt = Eventual.EventFinish;
		
		try {
			Statement apcust_stmt = null;
			ResultSet apcust_rs = null;
			Statement apupdcust_stmt = null;
				
			// The lookup result set and the writes use separate Statements, because JDBC closes a
			// Statement's open ResultSet when that Statement executes again.
			apupdcust_stmt = apcn.createStatement();
			apcust_stmt = apcn.createStatement();
			cust_stmt = eaicn.createStatement();
			
			cust_rs = cust_stmt.executeQuery(dbtk.getSQLStatement());
			while (cust_rs.next())
			{
				try
				{
					String cust_id = cust_rs.getString("CUSTOMER_ID");
					String name = cust_rs.getString("NAME");
					int uma = cust_rs.getInt("UMA");
					int vip = cust_rs.getInt("VIP");
					int status = cust_rs.getInt("STATUS");
					
					rmsg = "   "+cust_id+"  "+name;
					
					// Rows with a null CUSTOMER_ID are skipped entirely.
					if (cust_id != null) {// 起用及停用要另外處理
						// 更新 eaicustomer 的 uma 及 vip
						apseldbtk.clearParameter();
						apseldbtk.setParameter("REVE-CUSTOMER-ID",cust_id);
						apcust_rs = apcust_stmt.executeQuery(apseldbtk.getSQLStatement());
						//如果有資料-更新
						if (apcust_rs.next()) {
							int iseai = apcust_rs.getInt("ISEAI"); 
							
							// update eaicustomer's field
							apupddbtk.clearParameter();
							apupddbtk.setParameter("REVE-CUSTOMER-ID", cust_id);
							apupddbtk.setParameter("REVE-NAME", name);
							apupddbtk.setParameter("REVE-UMA", String.valueOf(uma));
							apupddbtk.setParameter("REVE-VIP", String.valueOf(vip));
							apupdcust_stmt.executeUpdate(apupddbtk.getSQLStatement());
							// 呼叫 AP 起用或停用服務
							if (iseai == 1) {
								Tom tObj = new Tom();
								int rc = -1;								
								// UMA 0 sends SSOSPDSVC. Any other UMA sends SSOADDUSR, and only
								// when that call returns rc >= 0 with system message "0000" and
								// transaction message PS005 is SSORSMSVC sent as well.
								if (uma == 0) {	// 停用
									tObj.setTxnID("SSOSPDSVC");
									tObj.setTA("REVE-ID-NO", cust_id);
									tObj.setTA("TXNTYPE" , "UMA");
									rc = tObj.doTxn();
								} else {		// 起用，再停用後再起用需呼叫兩次
									tObj.setTxnID("SSOADDUSR");
									tObj.setTA("REVE-ID-NO", cust_id); 
									tObj.setTA("TXNTYPE" , "UMA");
									rc = tObj.doTxn();
									
									if (rc >= 0 ) {
										if (tObj.Message.getSYSMsgID().equals("0000")) {
											// 如果已經有了，執行停啟用功能
											if (tObj.Message.getTXNMsgID().equalsIgnoreCase("PS005")) {
												tObj.setTxnID("SSORSMSVC");
												tObj.setTA("REVE-ID-NO", cust_id); 
												tObj.setTA("TXNTYPE" , "UMA");
												rc = tObj.doTxn();
											}											
										}
									}
								}
							
							}
						} else {	//沒有資料-新增
							apinsdbtk.clearParameter();
							apinsdbtk.setParameter("REVE-CUSTOMER-ID", cust_id);
							apinsdbtk.setParameter("REVE-NAME", name);
							apinsdbtk.setParameter("REVE-UMA", String.valueOf(uma));
							apinsdbtk.setParameter("REVE-VIP", String.valueOf(vip));
							apupdcust_stmt.executeUpdate(apinsdbtk.getSQLStatement());
						}
						apcust_rs.close();
					}
				}				
				catch (Exception e)
				{						
                    FileLog.stdDump("EAICustomer",apupddbtk.getSQLStatement());
                    FileLog.stdDump("EAICustomer",apinsdbtk.getSQLStatement());
                    e.printStackTrace();
				}
			}		
			cust_rs.close();
			cust_rs = null;		
			cust_stmt.close();
			cust_stmt = null;
		}
		catch (SQLException e)
		{
            FileLog.stdDump("EAICustomer",dbtk.getSQLStatement());
            e.printStackTrace();
            rt = Eventual.EventFail;
		}
		dbtk.close(eaicn);
		dbtk.close(apcn);
		
		return rt;
	}
	
	/**
	 * Runs one synchronisation pass; the argument is not read by doEvent.
	 */
	public static void main(String args[]) {
		EAICustomer ss = new EAICustomer();
		ss.doEvent("1");
	}
}
