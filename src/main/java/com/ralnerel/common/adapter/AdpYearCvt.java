/*
 * Converts dates between Republic of China years and Western years as directed by the "argv" nodes
 * of the action document. Each result is written into the session, and the method then reports
 * success codes.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.SvcInfo;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.CVarListTool;
import com.ralnerel.common.utilities.DateInfo;
import com.ralnerel.common.utilities.StringTool;

import org.w3c.dom.NodeList;

/** 
 * <p>Description: 民国与西元年转换</p> 
 * <p>返回代码 0000</p>
 */
public class AdpYearCvt  implements Adaptive {
  public AdpYearCvt() {
  }
  /**
   * 初始化
   * @return int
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
  	return TRAN_FINISH;
  }
  
  /**
   * 按参数转换民国/西元日期
   * @return int
   */
  public int runAction(UITCXmlDoc argv,CVarList sessionVar)
  {
  	//初始化变量
  	CVarListTool.buildVarList(CVarListTool.TYPE_RECORD, argv, sessionVar);
  	// Each node names a target variable, a source (literal text, or a session variable name when
  	// type is "var") and a direction in its "to" attribute.
  	NodeList nl = argv.getNodeList("argv");
  	for(int i = 0;i < nl.getLength();i++)
  	{
  		String type = UITCXmlDoc.getAttr(nl.item(i), "type");
  		String vname = UITCXmlDoc.getAttr(nl.item(i), "vname");
  		String value = UITCXmlDoc.getAttr(nl.item(i), "value");
  		String cvtTo = UITCXmlDoc.getAttr(nl.item(i), "to");
  		if(type.trim().equalsIgnoreCase("var"))
  			value =sessionVar.get(value);
			// Conversion and replace run for every node, not only "var" ones, despite the
			// indentation.
			value = doConvert(cvtTo, value);
  			sessionVar.replace(vname,value);
  	}
  	sessionVar.replace("MSG-ID","0000");
  	sessionVar.replace("SEND-RETN-CODE","0000");
  	return runAction(sessionVar);
  }
  /**
   * Non-numeric input becomes an empty string. "RC" converts a yyyymmdd Western date to the ROC
   * form. Any other or missing direction converts a yymmdd ROC date to Western and passes it
   * through getFixStr with length 6 and fill "0".
   */
  private String doConvert(String cvtTo,String srcVal)
  {
  	if(!StringTool.IsNumeric(srcVal))
  		return "";
  	if(cvtTo!=null&&cvtTo.trim().equals("RC"))
  	{ 
  			return DateInfo.convertADtoRC(srcVal, "yyyymmdd");
  	}
  	else
  			return  StringTool.getFixStr(DateInfo.convertRCtoAD(srcVal, "yymmdd"),6,"0",3);
	}
  public static void main(String[] args) {
  	CVarList cvl = new CVarList();
  	SvcInfo svcInfo = new SvcInfo();
  	cvl.add("SEND-BIRTH-DATE","19791221");
  	cvl.add("REVE-CODE","ZZZ");
  	System.out.println(svcInfo.doService(cvl,"conn_eaitxn"));
  	
  }
  
  
}
