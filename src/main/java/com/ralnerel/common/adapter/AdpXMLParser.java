/*
 * Runs the database transaction named by ACTNAME, then unpacks the XML strings it leaves in
 * SEND-SIF and SEND-SOF into ordinary session variables. loadXML parses each string into a record
 * list and maps it through the matching "sif" or "sof" nodes of argv. The raw variables are
 * removed afterwards.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.CVarListTool;
import com.ralnerel.common.utilities.DBTxnTool;

import org.w3c.dom.NodeList;

public class AdpXMLParser implements Adaptive
{
	private static final int TRAN_FINISH	= 0;  // 交易正常完成
	private static final int TRAN_FAIL	= -1;  // 交易异常完成	

	// 变数未找到
	private static final String ARGU_NOT_FOUND = "3000";

	/**
	 * Node names in argv that hold the mapping rules for SEND-SIF and SEND-SOF strings
	 * respectively.
	 */
	private static String SIF = "sif";
	private static String SOF = "sof";

	

 	/**
 	 * prepareAction -- nothing to prepare
 	 * 
 	 * @return TRAN_FINISH
 	 */
 	public int prepareAction()
 	{
 		return TRAN_FINISH;
 	}
 
 	/**
 	 * finishAction -- nothing to release
 	 * 
 	 * @return TRAN_FINISH
 	 */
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
  		return TRAN_FINISH;
  	} 
 	
 	public int runAction(UITCXmlDoc argv,CVarList sessionVar )
 	{
		// 处理交易
		if ( DBTxnTool.callDBTxn(sessionVar.get("ACTNAME"), sessionVar, argv) == TRAN_FAIL )
 			return TRAN_FAIL;

		String sifStr = null, sofStr = null;
		//格式化XML
		for(int i =0;i<sessionVar.size("SEND-SIF");i++)
		{
			sifStr = sessionVar.get("SEND-SIF",i);
			sofStr = sessionVar.get("SEND-SOF",i);
			if(sifStr!=null)
 			loadXML(argv,sessionVar,sifStr,SIF);
			if(sofStr!=null)
			loadXML(argv,sessionVar,sofStr,SOF);
  		}
  		//移除原始XML变量
  		sessionVar.remove("SEND-SIF");
  		sessionVar.remove("SEND-SOF");
  		return TRAN_FINISH;
  	} 
  	/**
  	 * For each node, type "var" takes the value from the parsed record under the name in the value
  	 * attribute; any other type stores the attribute text itself. add appends, so repeated strings
  	 * leave several occurrences under one vname.
  	 */
  	private void  loadXML(UITCXmlDoc argv,CVarList sessionVar,String xmlStr,String xmlType)
  	{
  		//XML内容 放置此处
  		CVarList sifVar = new CVarList();
  		CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, xmlStr, sifVar);
  		NodeList nl = argv.getNodeList(xmlType);
  		String vname=null,value = null,type = null;
  		//格式化： sifVar=>sessionVar
  		for(int i = 0;i < nl.getLength();i++)
  		{	type = UITCXmlDoc.getAttr(nl.item(i), "type");
  			vname = UITCXmlDoc.getAttr(nl.item(i), "vname");
  			value = UITCXmlDoc.getAttr(nl.item(i), "value");
  			if((type!=null)&&(type.trim().equalsIgnoreCase("var")))
  					sessionVar.add(vname,sifVar.get(value));
  			else
  					sessionVar.add(vname,value);
  			
  		}
  	}
  	public static void main(String args[])
  	{
  		
  	}
}
