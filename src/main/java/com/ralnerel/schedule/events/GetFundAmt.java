/*
 * Runs the FUNTNNET host transaction through Tom. When both the system and transaction message IDs
 * are "0000", it writes each RECORD in the returned XML to the database using the "updfdamt" SQL
 * from CFG_SQL, passing the fund ID, amount and amount date. The status moves from EventRunning to
 * EventFinish or EventFail, and getMessage reports the last record handled.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.tom.Tom;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.NodeList;

/* 
 * 取回基金金額資料並更新
 */
public class GetFundAmt implements Eventual{
	
	public String CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";
	/**
	 * Starts as NOEvent, and doEvent sets EventRunning on entry before ending with EventFinish or
	 * EventFail.
	 */
	private int status=Eventual.NOEvent;
	private String rmsg="";
	
	public GetFundAmt() {
	}
	
	public int getStatus(){
		return status;
	}
	
	public String getMessage(){
		return rmsg;
	}

	public int doEvent(String argv) {
		status = Eventual.EventRunning;
		
		Tom tObj = new Tom();
		
		tObj.setTxnID("FUNTNNET");
		tObj.setTA("REVE-CODE","FUNTNNET");
		
		tObj.doTxn();
		
		// Both codes must be "0000", and any other reply skips all database work and returns
		// EventFail.
		if(tObj.Message.getSYSMsgID().equals("0000") && tObj.Message.getTXNMsgID().equals("0000")){
			
			//取回電文XML
			String SOFXml = tObj.getResultXML();
			
			//釋放Tom物件
			tObj = null;
			
			//解析電文資料
			UITCXmlDoc xmlDoc = new UITCXmlDoc();
			xmlDoc.loadxml(SOFXml);
		    
			//取xml Data
			NodeList record = xmlDoc.getNodeList("RECORD");
		    NodeList recordChild = null;
		    
		    // When no RECORD node list comes back, nothing is written but the event still ends as
		    // EventFinish.
		    if(record!=null){
		    	
		    	try{
			    	Statement stmt = null;
			    	ResultSet rs = null;
			    	
			    	DBToolKit dbtk = new DBToolKit();
			    	
			    	//建立collection連線
					Connection cn=dbtk.createConnection(SysInfo.CFG_CONN,true,SysInfo.TAG_CONN_EAITXN);
					dbtk.setSQLStatement(CFG_SQL,true,"updfdamt");
					
					String fundid = "";
					String fdamt = "0";
					String fddate = "00000000";
					for(int i=0;i<record.getLength();i++){
						
						// The loop index is replaced by what getNextElement returns, so item(i)
						// reads the node at that index and the next pass starts one past it.
						i = UITCXmlDoc.getNextElement(record,i);
						
						recordChild = record.item(i).getChildNodes();
						
						fundid = UITCXmlDoc.getFirstNodeValue(recordChild,"SEND-FUND-ID");
						fdamt = UITCXmlDoc.getFirstNodeValue(recordChild,"SEND-FUND-AMT");
						fddate = UITCXmlDoc.getFirstNodeValue(recordChild,"SEND-FUND-AMT-DATE");
						
						// Overwritten on every record, so after the loop getMessage holds only the
						// last fund's tab-separated ID, amount and date.
						rmsg = fundid+"\t"+fdamt+"\t"+fddate;
						
						// Cleared before each record so the previous fund's values do not carry
						// into the SQL text built by getSQLStatement.
						dbtk.clearParameter();
						dbtk.setParameter("SEND-FUND-ID",fundid);
						dbtk.setParameter("SEND-FUND-AMT",fdamt);
						dbtk.setParameter("SEND-FUND-AMT-DATE",fddate);
						
						// One Statement is created on the first record and reused for every later
						// update.
						if(stmt==null)stmt = cn.createStatement();
						
						stmt.executeUpdate(dbtk.getSQLStatement());
					}
				
					//回收資源
					if(stmt!=null)
						stmt.close();
					stmt = null;
			    	cn.close();
			    	cn = null;
		    	}catch(Exception e){
		    		e.printStackTrace();
		    		// Any exception while reading records or running SQL prints its stack trace
		    		// and ends the event as EventFail.
		    		status = Eventual.EventFail;
		    		return status;
		    	}
		    }
		}else{
			//主機回覆失敗
			status = Eventual.EventFail;
			return status;
		}
		status = Eventual.EventFinish;
		return status;
	}
}
