/*
 * Renders an HTML template with session variables and optionally runs configured SQL afterwards.
 * Only the two-argument runAction does work. loadXML first copies each pst node's setting into the
 * session, and those settings can supply REVE-IS-PATH, REVE-HTML-PATH or the template itself.
 * CHtmlConvert then loads the template from a file or from SEND-HTML-CONTENT, substitutes session
 * variables, and writes the result back into SEND-HTML-CONTENT.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.html.CHtmlConvert;
import com.ralnerel.common.utilities.DBTxnTool;

import org.w3c.dom.NodeList;

public class AdpHtmlCvt implements Adaptive{
  public AdpHtmlCvt() {
  }
  public int prepareAction(){
    return TRAN_FINISH;
  }
  public int finishAction(){
    return TRAN_FINISH;
  }
  public int runAction(UITCXmlDoc argv){
    return TRAN_FINISH;
  }
  public int runAction(CVarList sessionVar){
    return TRAN_FINISH;
  }
  public int runAction(UITCXmlDoc argv, CVarList sessionVar){
    // This must run before REVE-IS-PATH and SEND-HTML-CONTENT are read, since pst nodes may set
    // them.
    loadXML(argv,sessionVar);
    CHtmlConvert html = new CHtmlConvert();
    if(sessionVar.get("REVE-IS-PATH").equals("1")){//若利用檔案方式，請將REVE-IS-PATH值設為 1
      html.convertFile(sessionVar.get("REVE-HTML-PATH"));
    }else{
      html.convertSrc(sessionVar.get("SEND-HTML-CONTENT"));
    }
    html.setVar(sessionVar);
    // The rendered text replaces the template source in the same variable, so a second run would
    // start from the converted HTML.
    sessionVar.replace("SEND-HTML-CONTENT", html.doConvert());
    //若有指定SQL則以ACTNAME呼叫DBTxnTool的callDBTxn
    if(argv.getNodeList("sql").getLength() > 0){
      // Only a -1 result fails the action; any other return from callDBTxn falls through to
      // success.
      if(DBTxnTool.callDBTxn(sessionVar.get("ACTNAME"), sessionVar, argv)==-1){
        return TRAN_FAIL;
      }
    }else{
      sessionVar.replace("MSG-ID", "0000");
      sessionVar.replace("SEND-RETN-CODE", "0000");
    }
    // The single-argument overload just returns TRAN_FINISH, so this is the success return.
    return runAction(sessionVar);
  }
  /**
   *  從xml檔案讀入設定值至sessionVar中
   */
  private void loadXML(UITCXmlDoc argv, CVarList sessionVar){
    // A node missing vname or type is skipped, and a missing value becomes "". For type var the
    // value names another session variable whose trimmed content is copied. For example,
    // vname="amt" value="REVE-TXN-AMT" sets AMT. Any other type stores the value as a constant,
    // and target names are always uppercased.
    NodeList nl = argv.getNodeList("pst");
    String vname=null, value=null, type=null;
    for(int i=0; i<nl.getLength(); i++){
      type = UITCXmlDoc.getAttr(nl.item(i),"type");
      vname = UITCXmlDoc.getAttr(nl.item(i),"vname");
      value = UITCXmlDoc.getAttr(nl.item(i),"value");

      if(value==null)
        value="";
      if(vname!=null&&type!=null){
        if(vname.trim().equalsIgnoreCase("SEND-HTML-CONTENT"))//取pst節點第二個子節點的內容
          sessionVar.replace("SEND-HTML-CONTENT",nl.item(i).getChildNodes().item(1).getNodeValue());
        else if(type.trim().equalsIgnoreCase("var"))
          sessionVar.replace(vname.toUpperCase(),sessionVar.get(value).trim());
        else//固定值
          sessionVar.replace(vname.toUpperCase(),value.trim());
      }
    }
  }

  /**
   * Runs the configured action ADPHTMLCVT01 through ActionInfo with sample inline-template values
   * and prints every resulting variable.
   */
  public static void main(String args[]){
    ActionInfo actInfo = new ActionInfo();
    CVarList cvl = new CVarList();
    cvl.replace("REVE-IS-PATH","0");
    cvl.replace("START","1000000000000000");
    cvl.replace("TXNSERNO","0000001");
    cvl.replace("SYSDATE","20050407");
    cvl.replace("SYSTIME","150200");
    cvl.replace("ENDDATE","20050407");
    cvl.replace("SID","Y120084815A");
    if(actInfo.doAction(ActionInfo.TAG_CONN_EAITXN,"ADPHTMLCVT01",cvl))
      ;
    else
      System.out.println("預約交易執行失敗");
    for(int i = 0; i < cvl.size(); i++){
      String vname = cvl.getName(i);
      String value = cvl.get(vname);
      System.out.println(vname + " --> " + value);
    }
  }
}
