/*
 * Runs the FUNTNFNC host transaction to get the list of funds. For each RECORD it checks the fund
 * master table with "qryfdmain" and, if no row is found, inserts one with "instfdmain" using just
 * the fund ID. It then calls getFDInfo, which runs FUNTNFND for that single fund, updates the
 * master row with the returned detail through "updfdmain", and updates or inserts a company row
 * keyed by the first two characters of the fund ID. Both methods share the connection field cn,
 * which doEvent opens before the loop and closes after it, so getFDInfo can only run inside that
 * loop.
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
 * 取回基金主檔資料
 */
public class GetFundInfo implements Eventual{
	
	public String CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";
	private int status=Eventual.NOEvent;
	/**
	 * Opened by doEvent and also used by getFDInfo for all of its statements; it is set back to
	 * null once the loop has closed it.
	 */
	private Connection cn = null;
	private ResultSet rs = null;
	/**
	 * Set by getFDInfo to the SEND-FUND-ID and SEND-CN-NAME of the most recent fund whose detail
	 * was stored.
	 */
	private String rmsg= "";
	
	public GetFundInfo() {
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
		
		tObj.setTxnID("FUNTNFNC");
		tObj.setTA("REVE-CODE","FUNTNFNC");
		
		tObj.doTxn();
		
		// Funds are processed only when both codes are "0000"; any other reply returns EventFail
		// at once.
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
		    
		    // If no RECORD list is returned, nothing is written but the event still finishes as
		    // EventFinish.
		    if(record!=null){
		    	
		    	try{
			    	Statement stmt = null;
			    	ResultSet rs = null;
			    	
			    	DBToolKit dbtk = new DBToolKit();
			    	// Two toolkits let the query and insert templates each keep their own SQL and
			    	// parameters within one pass of the loop.
			    	DBToolKit dbtkins = new DBToolKit();
			    	
			    	//建立collection連線
					cn=dbtk.createConnection(SysInfo.CFG_CONN,true,SysInfo.TAG_CONN_EAITXN);
					dbtk.setSQLStatement(CFG_SQL,true,"qryfdmain");
					dbtkins.setSQLStatement(CFG_SQL,true,"instfdmain");
					
					String fundid = "";
					
					for(int i=0;i<record.getLength();i++){
						
						// The index comes from getNextElement, so item(i) reads that node and the
						// next pass starts one past it.
						i = UITCXmlDoc.getNextElement(record,i);
						
						recordChild = record.item(i).getChildNodes();
						
						fundid = UITCXmlDoc.getFirstNodeValue(recordChild,"SEND-FUND-ID");
						
						dbtk.clearParameter();
						dbtk.setParameter("SEND-FUND-ID",fundid);
						
						// A fresh Statement is made for each record and closed before getFDInfo,
						// which creates its own statements on cn.
						stmt = cn.createStatement();
						
						rs = stmt.executeQuery(dbtk.getSQLStatement());
						
						// No matching master row means a row is inserted from instfdmain with only
						// SEND-FUND-ID set, before getFDInfo runs for that fund.
						if(!rs.next()){
							
							dbtkins.clearParameter();
							dbtkins.setParameter("SEND-FUND-ID",fundid);
							
							stmt.executeUpdate(dbtkins.getSQLStatement());
						}
						
						//回收資源
						rs.close();
						rs = null;
						stmt.close();
						stmt = null;
						
						//取每個基金的明細
						getFDInfo(fundid);
					}
				
					//回收資源
			    	cn.close();
			    	cn = null;
		    	}catch(Exception e){
		    		e.printStackTrace();
		    		// Exceptions raised in the loop, including SQL errors on cn, print their stack
		    		// trace and end the event as EventFail.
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
	
	//取個別基金檔資料
	private void getFDInfo(String fundid){
		// Asks the host for one fund's detail. If either reply code is not "0000", nothing is
		// written and doEvent is not told.
		Tom tObj = new Tom();
		
		tObj.setTxnID("FUNTNFND");
		tObj.setTA("REVE-CODE","FUNTNFND");
		tObj.setTA("FUND-ID",fundid);
		
		tObj.doTxn();
		
		if(tObj.Message.getSYSMsgID().equals("0000") && tObj.Message.getTXNMsgID().equals("0000")){
			
			//取回電文XML
			String SOFXml = tObj.getResultXML();
			
			//釋放Tom物件
			tObj = null;
			
			try{
				//解析電文資料
				UITCXmlDoc xmlDoc = new UITCXmlDoc();
				xmlDoc.loadxml(SOFXml);
				
				String cid = xmlDoc.getNodeValue("SEND-FUND-ID");
				// The company ID is the first two characters of the returned fund ID, so "AB123"
				// gives "AB". A shorter ID throws, and the catch below swallows it.
				cid = cid.substring(0,2);
				
				String fdcountry = xmlDoc.getNodeValue("SEND-FUND-COUNTRY");
				
				// Maps the country flag so that "C" in any case becomes "1" and every other value,
				// including an empty one, becomes "2".
				if(fdcountry.equalsIgnoreCase("C"))
					fdcountry = "1";
				else
					fdcountry = "2";
				
				DBToolKit dbtkupd = new DBToolKit();
				dbtkupd.setSQLStatement(CFG_SQL,true,"updfdmain");
				
				// Overwritten for each fund, so doEvent's getMessage ends up showing the last fund
				// stored.
				rmsg = xmlDoc.getNodeValue("SEND-FUND-ID")+"\t"+xmlDoc.getNodeValue("SEND-CN-NAME");
				
				// Every detail field is copied straight from the reply, except SEND-COMP-ID and
				// SEND-FUND-COUNTRY, which take the derived cid and fdcountry.
				dbtkupd.setParameter("SEND-FUND-ID",xmlDoc.getNodeValue("SEND-FUND-ID"));
				dbtkupd.setParameter("SEND-CN-NAME",xmlDoc.getNodeValue("SEND-CN-NAME"));
				dbtkupd.setParameter("SEND-EN-NAME",xmlDoc.getNodeValue("SEND-EN-NAME"));
				dbtkupd.setParameter("SEND-CURRENCY",xmlDoc.getNodeValue("SEND-CURRENCY"));
				dbtkupd.setParameter("SEND-FUND-AREA",xmlDoc.getNodeValue("SEND-FUND-AREA"));
				dbtkupd.setParameter("SEND-ALLOW-SMALLINV",xmlDoc.getNodeValue("SEND-ALLOW-SMALLINV"));
				dbtkupd.setParameter("SEND-IS-CLOSED",xmlDoc.getNodeValue("SEND-IS-CLOSED"));
				dbtkupd.setParameter("SEND-IS-NONRPT",xmlDoc.getNodeValue("SEND-IS-NONRPT"));
				dbtkupd.setParameter("SEND-FUND-TYPE",xmlDoc.getNodeValue("SEND-FUND-TYPE"));
				dbtkupd.setParameter("SEND-COMP-ID",cid);
				dbtkupd.setParameter("SEND-SINGLE-BUYFEE",xmlDoc.getNodeValue("SEND-SINGLE-BUYFEE"));
				dbtkupd.setParameter("SEND-SMALL-BUYFEE",xmlDoc.getNodeValue("SEND-SMALL-BUYFEE"));
				dbtkupd.setParameter("SEND-INTERNET-SINBUYFEE",xmlDoc.getNodeValue("SEND-INTERNET-SINBUYFEE"));
				dbtkupd.setParameter("SEND-INTERNET-SMLBUYFEE",xmlDoc.getNodeValue("SEND-INTERNET-SMLBUYFEE"));
				dbtkupd.setParameter("SEND-UNIT-FRAC",xmlDoc.getNodeValue("SEND-UNIT-FRAC"));
				dbtkupd.setParameter("SEND-DUE-DATE",xmlDoc.getNodeValue("SEND-DUE-DATE"));
				dbtkupd.setParameter("SEND-COMPANY-ID",xmlDoc.getNodeValue("SEND-COMPANY-ID"));
				dbtkupd.setParameter("SEND-INV-SUBJECT",xmlDoc.getNodeValue("SEND-INV-SUBJECT"));
				dbtkupd.setParameter("SEND-STARTED-DATE",xmlDoc.getNodeValue("SEND-STARTED-DATE"));
				dbtkupd.setParameter("SEND-INIT-PRICE",xmlDoc.getNodeValue("SEND-INIT-PRICE"));
				dbtkupd.setParameter("SEND-REG-PLACE",xmlDoc.getNodeValue("SEND-REG-PLACE"));
				dbtkupd.setParameter("SEND-FUND-MGR",xmlDoc.getNodeValue("SEND-FUND-MGR"));
				dbtkupd.setParameter("SEND-MGMT-FEERATE",xmlDoc.getNodeValue("SEND-MGMT-FEERATE"));
				dbtkupd.setParameter("SEND-FUND-INTRO",xmlDoc.getNodeValue("SEND-FUND-INTRO"));
				dbtkupd.setParameter("SEND-FUND-NEWS",xmlDoc.getNodeValue("SEND-FUND-NEWS"));
				dbtkupd.setParameter("SEND-EMPL-SINBUYFEE",xmlDoc.getNodeValue("SEND-EMPL-SINBUYFEE"));
				dbtkupd.setParameter("SEND-EMPL-SMLBUYFEE",xmlDoc.getNodeValue("SEND-EMPL-SMLBUYFEE"));
				dbtkupd.setParameter("SEND-CORP-SINBUYFEE",xmlDoc.getNodeValue("SEND-CORP-SINBUYFEE"));
				dbtkupd.setParameter("SEND-CORP-SMLBUYFEE",xmlDoc.getNodeValue("SEND-CORP-SMLBUYFEE"));
				
				dbtkupd.setParameter("SEND-TWD-MINSINBUYAMT",xmlDoc.getNodeValue("SEND-TWD-MINSINBUYAMT"));
				dbtkupd.setParameter("SEND-USD-MINSINBUYAMT",xmlDoc.getNodeValue("SEND-USD-MINSINBUYAMT"));
				dbtkupd.setParameter("SEND-TWD-MINSMLBUYAMT",xmlDoc.getNodeValue("SEND-TWD-MINSMLBUYAMT"));
				dbtkupd.setParameter("SEND-USD-MINSMLBUYAMT",xmlDoc.getNodeValue("SEND-USD-MINSMLBUYAMT"));
				dbtkupd.setParameter("SEND-FUND-COUNTRY",fdcountry);
				dbtkupd.setParameter("SEND-NO-EBUY",xmlDoc.getNodeValue("SEND-NO-EBUY"));
				dbtkupd.setParameter("SEND-NO-FROM",xmlDoc.getNodeValue("SEND-NO-FROM"));
				dbtkupd.setParameter("SEND-NO-TO",xmlDoc.getNodeValue("SEND-NO-TO"));
				dbtkupd.setParameter("SEND-NO-RECOVER",xmlDoc.getNodeValue("SEND-NO-RECOVER"));
				dbtkupd.setParameter("SEND-EXP-DATE",xmlDoc.getNodeValue("SEND-EXP-DATE"));
				
				// Runs on the shared cn, so this only works while doEvent still holds it open.
				Statement updstmt = cn.createStatement();
				updstmt.executeUpdate(dbtkupd.getSQLStatement());
				
				updstmt.close();
				updstmt = null;
				
				DBToolKit dbtk = new DBToolKit();
		    	dbtk.setSQLStatement(CFG_SQL,true,"qryfdcomp");
		    	
		    	dbtk.setParameter("SEND-COMP-ID",cid);
				
				Statement stmt = cn.createStatement();
				
				ResultSet rs = stmt.executeQuery(dbtk.getSQLStatement());
				
				// If a company row is found for cid, it is updated with the reply's
				// SEND-COMPANY-NAME; otherwise a row is inserted with the same two parameters.
				if(rs.next()){
					dbtk.setSQLStatement(CFG_SQL,true,"updfdcomp");
					
					dbtk.setParameter("SEND-COMP-ID",cid);
					dbtk.setParameter("SEND-COMPANY-NAME",xmlDoc.getNodeValue("SEND-COMPANY-NAME"));
					
					stmt.executeUpdate(dbtk.getSQLStatement());
				}else{
					dbtk.setSQLStatement(CFG_SQL,true,"instfdcomp");
					
					dbtk.setParameter("SEND-COMP-ID",cid);
					dbtk.setParameter("SEND-COMPANY-NAME",xmlDoc.getNodeValue("SEND-COMPANY-NAME"));
					
					stmt.executeUpdate(dbtk.getSQLStatement());
				}
				
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
			}catch(Exception e){
				// Errors are only printed, status is left unchanged, and doEvent goes on to the
				// next fund.
				e.printStackTrace();
			}
		}
	}
}
