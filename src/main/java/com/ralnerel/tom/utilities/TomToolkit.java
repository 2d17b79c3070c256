/*
 * Static helpers that run a transaction described by an SIF XML schema and copy the reply into
 * session variables. Each SIF argv element is read by its type: VAR takes its value from the
 * session variable named in "value", while CONST uses "value" literally. doTom applies these
 * entries to a Tom and calls doTxn. The CVarList callTom overloads load schema strings, call
 * doTom, and map the returned SOF XML's RECORD children into the CVarList, either every child or
 * only those named in a SOF schema. Outcomes are written to MSG-ID and related entries; one older
 * overload works with Vars and com.ralnerel.tom.Tom instead.
 */
package com.ralnerel.tom.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.tom.Tom;
import com.ralnerel.common.utilities.CVarListTool;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;
import com.ralnerel.common.var.Vars;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TomToolkit extends com.ralnerel.common.tom.Tom
{	
	/**
	 * Written to MSG-ID when an SIF schema fails to load or an argv entry cannot be applied;
	 * SOF_ERROR marks a failure while mapping the reply.
	 */
	private static final String SIF_ERROR = "PX003";
	private static final String SOF_ERROR = "PX002";
	
	private static final int PAGEVAR = 0;
	private static final int SESSIONVAR = 1;
	private static final int CONSTANTVAR = 2;
	
	public TomToolkit(){
		super();
	}

	
	public TomToolkit(String tID){
		super( tID );
	}
	
	
	/**
	 * Matching ignores case, and any unrecognised type falls back to SESSIONVAR. For example,
	 * "page" gives PAGEVAR and "Foo" gives SESSIONVAR.
	 */
	public static int getTOMVarType(String type)
	  {
      type = type.toUpperCase();		
      if (type.equals("PAGE"))
	  	return PAGEVAR;
	  else if (type.equals("VAR"))
	  	return SESSIONVAR;
	  else if (type.equals("CONST"))
	  	return CONSTANTVAR;
	  return SESSIONVAR;
	  }
	/**
	* <p>呼叫MT中心、回傳SOF</p>
	* <p>包含SIF產生作業</p>
	* <p>回傳本TOM物件</p>
	* <p>已包含回傳資料放至sessionvar作業</p>
	* <p>SEND-RETN-CODE、MSG-ID</p>
	**/
	public static com.ralnerel.tom.Tom callTom(Vars sessionVar, String sifsch, boolean isRelease)
	  {
		// Returns null if the schema does not load. The urltype "REF" (in any case) sets URL type
		// 1, and anything else sets 0.
		UITCXmlDoc sif = new UITCXmlDoc();
		com.ralnerel.tom.Tom tom;
		if (sif.loadxml(sifsch) < 0) {
			sif.close();
			sif = null;
			return null;
		}
		tom = new com.ralnerel.tom.Tom();
		String txnid = sif.getNodeValue("txnid");
			tom.set_TxnID(txnid);
			tom.set_TxnUrl(sif.getAttr("connection", "url"));
			if (sif.getAttr("connection", "urltype").equalsIgnoreCase("REF"))
				tom.set_UrlType(1);
			else tom.set_UrlType(0);
			tom.setConnType(sif.getAttr("connection", "conntype").toUpperCase());

			NodeList nl=sif.getNodeList("argv");
			int i=0;
			// The loop ends only when getNextElement returns a negative index; the i++ makes the
			// next search start after the node just handled.
			while (i>=0)
			{
				i=UITCXmlDoc.getNextElement(nl,i);
				if (i >=0)
				{
					Node n=nl.item(i);
					i++;
					String typeValue=UITCXmlDoc.getAttr(n,"type");
					String tomName=UITCXmlDoc.getAttr(n,"tomname");
					String varName=UITCXmlDoc.getAttr(n,"value");
					// PAGE entries have no case, so they are skipped and set no TA.
					switch(getTOMVarType(typeValue)){
						case SESSIONVAR:
							tom.setTA(tomName, sessionVar.Item(varName).value);
							break;
						case CONSTANTVAR:
							tom.setTA(tomName, varName);
							break;
					}
				}
			}
			tom.doTxn();
        // The two result codes are stored whatever doTxn returned.
        sessionVar.add("SEND-RETN-CODE",tom.get_TxnMsg());
        sessionVar.add("MSG-ID",tom.get_SysMsg());
        // With isRelease, the Tom is disposed and null is returned, so the caller sees only the
        // sessionVar entries.
        if (isRelease)
        {
        	tom.dispose();
        	tom=null;
       	}
		return tom;
	}
	/**
	* <p>呼叫MT中心、回傳SOF</p>
	* <p>包含SIF產生作業</p>
	* <p>已包含回傳資料放至sessionvar作業</p>
	* <p>SEND-RETN-CODE、MSG-ID</p>
	**/			  
	public static String callTom(Vars sessionVar, String sifsch)
	  {
		// Passes isRelease as false so the Tom is still alive for getResultXML, then disposes it
		// here. Returns "" when the schema fails to load.
		com.ralnerel.tom.Tom tom=callTom(sessionVar,sifsch,false);
		if (tom != null)
		{
			String sof=tom.getResultXML();

			tom.dispose();
			tom=null;
			return sof;
		}
		return "";
	}
	/**
	* <p>呼叫MT中心、回傳SOF</p>
	* <p>isAdd(true)：回傳變數值置於SessionVar，回傳SOF長字串</p>
	* <p>isAdd(false)：回傳變數值不置於SessionVar，回傳SOF長字串</p>
	**/
	public static String callTom(CVarList sessionVar, UITCXmlDoc xmlDoc, boolean isAdd)
	{
		// With isAdd, the call delegates to the overload that fills sessionVar from the SOF.
		// Without it, only the SOF string is returned, or null when doTom fails.
		if(isAdd) return callTom(sessionVar, xmlDoc);
		
		Tom tObj = new Tom();
		tObj = doTom(tObj, sessionVar, xmlDoc);
		if(tObj != null)
			return tObj.getResultXML();
		else
			return null;
	}	
	/**
	* <p>呼叫MT中心、回傳SOF</p>
	* <p>未包含SIF產生作業</p>
	* <p>SIF UITCXmlDoc物件的串值</p>
	* <p>已包含回傳資料放至sessionvar作業</p>
	**/
	public static String callTom(CVarList sessionVar, UITCXmlDoc xmlDoc)
	{
		Tom tObj = new Tom();
		tObj = doTom(tObj, sessionVar, xmlDoc);
		// doTom returns null only for SIF problems, since a failed doTxn still returns the object,
		// so the 9990 written here overwrites the PX003 that doTom set.
		if(tObj != null){
			String SOFXml = tObj.getResultXML();
			CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, SOFXml, sessionVar);
			return SOFXml;
		}else{
			sessionVar.replace("MSG-ID","9990");
			return null;
		}
	}
	  
	  /**
	  * <p>呼叫MT中心、回傳SOF</p>
	  * <p>未包含SIF產生作業</p>
	  * <p>不將全部SOF資料回傳，至是指定的回傳設定至SessionVar</p>
	  *  經由 sofschema 之設定，將之取出設定至 CVarList 中。
	  **/	  
	  public static String callTom(CVarList sessionVar, UITCXmlDoc SIFxmlDoc, UITCXmlDoc SOFxmlDoc)
	  {
		  Tom tObj = new Tom();
		  NodeList recordnodelist = null;
		   
		  String typeValue="";		//sessionVar
          String tomName    = "";	//tom-name
          String varName    = "";	//sessionVar
					   
		  // This overload maps only the reply fields named in the SOF schema's argv list; without
		  // that list, it maps every field like the two-argument overload.
		  tObj = doTom(tObj, sessionVar, SIFxmlDoc);
		  if(tObj==null) {
			sessionVar.replace("MSG-ID","9990");
			return null;
		  }
		  
		  String SOFXml=tObj.getResultXML();		//接收回來的sof
		  UITCXmlDoc sof=new UITCXmlDoc();
		  // When the reply is not parseable XML, only the Tom's message fields are copied into
		  // sessionVar.
		  if (sof.loadxml(SOFXml) != 0)
		  {
			sof=null;
		  	sessionVar.replace("SEND-RETN-CODE",tObj.Message.getTXNMsgID());
			sessionVar.replace("SEND-RETN-CODE-DESC",tObj.Message.getTxnMsgDesc());
			sessionVar.replace("MSG-ID",tObj.Message.getSYSMsgID());
			sessionVar.replace("MSG-DESC",tObj.Message.getSYSMsgDesc());
			return null;
		  }
		  
		  /* 依據 sofschema 取出資料並放至 CVarList 中
		   */
		 recordnodelist=sof.getNodeList("RECORD");
		 
		 Node recordNode 		= null;
			  
		 String  nodeName = "",
		  		 nodeValue = "";
		 
		 NodeList recordChild = null;
		 NodeList argv = null;
		 if (SOFxmlDoc != null)
			 argv = SOFxmlDoc.getNodeList("argv");
		 if ( SOFxmlDoc==null ||
			 argv == null || 
			 argv.getLength()==0) {
			 CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, SOFXml, sessionVar);
			 SOFxmlDoc = null;
			 return SOFXml;  
		 }
		 int i=0;
		 try {
			 // For each RECORD child, the first argv entry whose tomname equals the child's tag
			 // decides the mapping, and children with no match are ignored. For example, a VAR
			 // entry with tomname AMT and value TXN_AMT, applied to <AMT>100</AMT>, adds
			 // TXN_AMT=100. A CONST entry stores the tomname itself rather than the child text.
			 for(i=0;i<recordnodelist.getLength();i++) {
					 recordNode = recordnodelist.item(i);
					 recordChild = recordNode.getChildNodes();
					 for(int j=0;j<recordChild.getLength();j++) {
						nodeName="";nodeValue="";
						if (recordChild.item(j)!=null) {
							nodeName = recordChild.item(j).getNodeName();
							if (recordChild.item(j).getFirstChild() !=null)
								nodeValue = recordChild.item(j).getFirstChild().getNodeValue();
							/* 取的 SessionVar Name
						   	 */
								for(int m=0;m<argv.getLength();m++) {
									typeValue  = UITCXmlDoc.getAttr(argv.item(m),"type");
									// Unlike getTOMVarType, these comparisons are case-sensitive,
									// so "var" matches neither branch.
									if (typeValue.equals("VAR")){ 
										tomName = UITCXmlDoc.getAttr(argv.item(m),"tomname");
										varName = UITCXmlDoc.getAttr(argv.item(m),"value"  );
										if(tomName.equals(nodeName)) {
											sessionVar.add(varName,nodeValue); 
											break;
						           		}
									}
										
									if (typeValue.equals("CONST")){
											tomName = UITCXmlDoc.getAttr(argv.item(m),"tomname");
											varName = UITCXmlDoc.getAttr(argv.item(m),"value"  );
											if(tomName.equals(nodeName)) {
												sessionVar.add(varName,tomName);
												break;
											}
										}
                                    }
							}
					} // end for(int j..    
			} //end for

			// The status fields are copied only after every record has been mapped.
			sessionVar.replace("SEND-RETN-CODE",tObj.Message.getTXNMsgID());
			sessionVar.replace("SEND-RETN-CODE-DESC",tObj.Message.getTxnMsgDesc());
			sessionVar.replace("MSG-ID",tObj.Message.getSYSMsgID());
			sessionVar.replace("MSG-DESC",tObj.Message.getSYSMsgDesc());
			logDump("Session Var List : \n"+UserTools.VarListToString(sessionVar, "SEND-PWD"));
			recordnodelist = null;  
			recordChild	= null;
			SOFxmlDoc = null;
		} catch (Exception e) {
			// Any exception sets PX002 and returns null; variables already added before the error
			// remain in sessionVar.
			sessionVar.replace("MSG-ID",SOF_ERROR);
			// nodeName is the SOF field being mapped when the error came.
			logDump("TomToolKit doTom error ::【"+tObj.TxnID+"】 :: (" +	SOF_ERROR+") "+nodeName);
			logDump(e);
			return null;
		}
		SOFxmlDoc = null;
		return SOFXml;
	  }
	  public static String callTom(CVarList sessionVar, String sifschema)
	  {
		UITCXmlDoc xmlDoc = new UITCXmlDoc();
		int rt = xmlDoc.loadxml(sifschema);
	  	// A load failure stops the call before any transaction is attempted.
	  	if (rt != 0){
			sessionVar.replace("MSG-ID",SIF_ERROR);
			return null;
		}
		return callTom(sessionVar, xmlDoc);	  	
	  }
	  
	  public static String callTom(CVarList sessionVar, String sifschema, boolean isAdd)
	  {
		UITCXmlDoc xmlDoc = new UITCXmlDoc();
		int rt = xmlDoc.loadxml(sifschema);
	  	if (rt != 0){
			sessionVar.replace("MSG-ID",SIF_ERROR);
			return null;
		}
		return callTom(sessionVar, xmlDoc, isAdd);	  	
	  }

	  public static String callTom(CVarList sessionVar, String sifschema, String sofschema)
	  {
		UITCXmlDoc xmlDoc = new UITCXmlDoc();
		UITCXmlDoc xmlDoc1 = new UITCXmlDoc();
		int rt = xmlDoc.loadxml(sifschema);
	  	if (rt != 0){
			sessionVar.replace("MSG-ID",SIF_ERROR);
			return null;
		}
		rt = xmlDoc1.loadxml(sofschema);
		return callTom(sessionVar, xmlDoc,xmlDoc1);	  	
	  }
		  
	  /**
	  *		依 SIF UITCXmlDoc 物件設定 TA 並執行交易
	  * @return Tom 物件，設定錯誤時為 null
	  **/	  
	  public static Tom doTom(Tom tObj, CVarList sessionVar,UITCXmlDoc SIFxmlDoc)
	  {
		  NodeList nl = null;
		  String txnid = SIFxmlDoc.getNodeValue("txnid");
		  nl= SIFxmlDoc.getNodeList("argv");
		  if( nl ==null ){
			  sessionVar.replace("MSG-ID",SIF_ERROR);
			  return null;
		  }
		
		  tObj.setTxnID(txnid);
		  String typeValue = "",lenValue = "";
          String tomName     = "";
		  String varValue = "";
		  int len = 0;		
		  // An error in any entry returns null before doTxn, so TAs already set on tObj are never
		  // sent.
		  for (int j=0;j< nl.getLength();j++){
			try{
				typeValue = UITCXmlDoc.getAttr(nl.item(j),"type");
				if (typeValue.equals("VAR")) {
					tomName    = UITCXmlDoc.getAttr(nl.item(j),"tomname");
                    varValue = sessionVar.get(UITCXmlDoc.getAttr(nl.item(j),"value"));
					lenValue = UITCXmlDoc.getAttr(nl.item(j),"len");
					// A numeric len reformats the session value through StringFmt to that length;
					// a non-numeric len aborts with PX003.
					if (lenValue != null && !lenValue.equals("")){
						try{
							len = Integer.parseInt(lenValue);
							varValue = UserTools.StringFmt(varValue, len);
						}catch(Exception e){
							logDump("TomToolKit doTom error ::【"+txnid+"】 :: (" + SIF_ERROR+")");
						    logDump(e);
							sessionVar.replace("MSG-ID",SIF_ERROR);
							return null;
						}
					}
				    tObj.setTA(tomName,varValue);
				}
				if (typeValue.equals("CONST")) {
					tomName = UITCXmlDoc.getAttr(nl.item(j),"tomname");
					varValue = UITCXmlDoc.getAttr(nl.item(j),"value");
					// TOM-CONN-TYPE 只接受 GET 或 POST，其餘 CONST 直接設為 TA
					if (!tomName.equals("TOM-CONN-TYPE")) tObj.setTA(tomName, varValue);
					else if (varValue.toUpperCase().equals("GET") || varValue.toUpperCase().equals("POST")) tObj.setConnType(varValue);
					else{
						logDump("TomToolKit setTA error ::【"+txnid+"】 :: (" + SIF_ERROR+") ");
						sessionVar.replace("MSG-ID",SIF_ERROR);
						sessionVar.replace("MSG-DESC","TomConnType參數錯誤");
						return null;
					}
				}
			}catch(Exception e){
				logDump("TomToolKit setTA error ::【"+txnid+"】 :: (" + SIF_ERROR+") ");
			    logDump(e);
				sessionVar.replace("MSG-ID",SIF_ERROR);
				return null;
			}
		}

		// A negative result is only logged; the caller still receives tObj and reads its reply and
		// messages.
		int rt = tObj.doTxn();
		if (rt < 0)
			logDump("TomToolKit doTxn error!! 【 "+txnid+" 】== "+rt);
		SIFxmlDoc = null;
		nl = null;
		
		return tObj;
	  }

		
 	  /**
 	   * Every log line goes to FileLog with the prefix "TomTK_" and the node name "txntom".
 	   */
 	  protected static void logDump(String msg){
 	  		String nodeName = "txntom";
 	  		FileLog.dump( msg, "TomTK_" , nodeName , true);
	  }
 	  
	  /**
	   * The exception message and the full stack trace are written as two separate log entries.
	   */
	  protected static void logDump(Exception e){
	  	try{
	  		logDump(e.getMessage());
	  		StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logDump(sw.toString());
	  	}catch(Exception ex){
	  		logDump("Fail to printStackTrace.");
	  	}
	  }

	/**
	 * Adds every element child of every RECORD to sessionVar under its tag name. Text nodes are
	 * skipped by getNextElement, and nothing is added if the SOF does not parse.
	 */
	public static void buildTomSoftoVar(String sof, CVarList sessionVar) {
		UITCXmlDoc doc = new UITCXmlDoc();
		if (doc.loadxml(sof) == 0) {
			NodeList nl = doc.getNodeList("RECORD");
			int i = 0;
			while( i>=0 ) {
				i = UITCXmlDoc.getNextElement(nl, i);
				if(i>=0) {
					NodeList nl2 = UITCXmlDoc.getChildNodes(nl.item(i));
					i++;
					int j = 0;
					while(j>=0) {
						j = UITCXmlDoc.getNextElement(nl2, j);
						if (j >=0) {
							Node n = nl2.item(j);
							j++;
							String vname = UITCXmlDoc.getNodeName(n);
							String value = UITCXmlDoc.getNodeValue(n);
							sessionVar.add(vname, value);
						}
					}
				}
			}	
		}
	}

public static void main(String args[]) {	  }

}
