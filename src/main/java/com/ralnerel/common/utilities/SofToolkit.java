package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.html.CHtmlConvert;
import com.ralnerel.common.var.VarItem;
import com.ralnerel.common.var.VarList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: sof toolkit</p>
 * <p>Description: this package implement two functions:<br>
 * 1. buildSof: to build the SOF by the session variables and the schema definition.<br>
 * 2. buildErrMsg: to build the error msg SOF and return String.<br></p>
 */

public class SofToolkit {

  public static String CONNECTION_TAG = "conn_aptxn";
  public static String CONN_FILE  = "/com/ralnerel/common/config/Dbinfo.xml";
  public static String SQL_FILE = "/com/ralnerel/common/config/sysSqlConfig.xml";
  public static 	UITCXmlDoc loadedSQLDoc = null;
  public static 	UITCXmlDoc loadedCONNDoc = null;

  /**
   * to build sof by the node,xmlDoc,NodeList,actdoc,VarList,to the root node
   */
  private static void buildSof(Node root,UITCXmlDoc sof,NodeList schemaList,
                       UITCXmlDoc actdoc,VarList sessionVar){
    Node node=null;
    String value=null;
    int i=0;
    VarItem item=null;
    int j=0;
    String object = "";
    // getNextElement gives the index of the next element at or after i, and a negative index ends
    // the loop.
    while (i>=0) {
      i=UITCXmlDoc.getNextElement(schemaList,i);
      if(i>=0){
        node=schemaList.item(i);
        Node n_node=sof.addChild(root,UITCXmlDoc.getNodeName(node));
        value=UITCXmlDoc.getNodeValue(node);//name of the session item
        // The schema node's text names an item in the "SESSIONID" list; when that item is missing
        // the output node stays empty.
        item=sessionVar.Item("SESSIONID").Item(value);
        if(item == null) {
          sof.setNodeValue(n_node,"");
        }
        else {
          sof.setNodeValue(n_node,item.value);
        }

        // RECORD nodes are not descended into. They get TYPENAME and an "index" that counts
        // records at this level from 0.
        if(UITCXmlDoc.getNodeName(node).equalsIgnoreCase("RECORD")){
          sof.addAttribute(n_node,"TYPENAME",UITCXmlDoc.getAttr(node,"TYPENAME"));
          sof.addAttribute(n_node,"index",StringTool.format(j,"#0"));
          j++;

          object = UITCXmlDoc.getAttr(node,"index");
        }
        else{
          NodeList childList=UITCXmlDoc.getChildNodes(node);
          // Other nodes are filled recursively from their own children, using the same session
          // list.
          buildSof(n_node,sof,childList,actdoc,sessionVar);
        }
        i++;
      }//end of if(i>=0)
    }//end of while(i>=0)
  }

  /**
   * to build sof by the text of sofschema
   */
  public static String buildSof(String sofschema,UITCXmlDoc actdoc,VarList sessionVar){
    UITCXmlDoc sof=new UITCXmlDoc();
    // The output root is always SEND.
    sof.createDoc("SEND");
    UITCXmlDoc sofsch=new UITCXmlDoc();
    sofsch.loadxml(sofschema);
    NodeList nl=UITCXmlDoc.getChildNodes(sofsch.getRoot());
    buildSof(sof.getRoot(),sof,nl,actdoc,sessionVar);
    String ret=sof.getXML();
    sof.close();
    sof=null;
    return ret;
  }

  /**
   * to build sof by the schema of UITCXmlDoc
   */
  public static String buildSof(UITCXmlDoc xmlSof, CVarList sessionVar){
    return buildSof(xmlSof.getXML(),sessionVar);
  }

  /**
   * to build sof by the text of sofschema
   */
  public static String buildSof(String sofschema, CVarList sessionVar){
    // These descriptions must be set before conversion so the template sees them. This also
    // changes the caller's sessionVar.
    sessionVar.replace("MSG-DESC",SysInfo.getSysMsg(sessionVar.get("MSG-ID")));
    sessionVar.replace("SEND-RETN-CODE-DESC",SysInfo.getRtnMsg(sessionVar.get("SEND-RETN-CODE")));
    CHtmlConvert hc=new CHtmlConvert();
    hc.convertSrc(sofschema);
    hc.setVar(sessionVar);
    String sofresult=hc.doConvert();
    hc=null;
    return sofresult;
  }

  /**
    * Build the Error Message SOF, to deliver the error message to client.
    * @param sessionVar CVarList The data map to send to Client.
    * @return String   The XML format SOF contains error message generated.
    */
  public static String buildErrMsg(CVarList sessionVar){
    if (sessionVar == null)
      return buildErrMsg(null,null,null);
    // A description that is already set is kept. Otherwise the five-argument form looks it up from
    // SEND-RETN-CODE.
    if (!sessionVar.get("SEND-RETN-CODE-DESC").equals(""))
      return buildErrMsg(sessionVar.get("REVE-CODE"),
                         sessionVar.get("MSG-ID"),
                         sessionVar.get("SEND-RETN-CODE"),
                         sessionVar.get("ACTNAME"),
                         sessionVar.get("TXNDESC"),
                         sessionVar.get("SEND-RETN-CODE-DESC"),
                         SysInfo.getSysMsg(sessionVar.get("MSG-ID")));
    else
      return buildErrMsg(sessionVar.get("REVE-CODE"),
                         sessionVar.get("MSG-ID"),
                         sessionVar.get("SEND-RETN-CODE"),
                         sessionVar.get("ACTNAME"),
                         sessionVar.get("TXNDESC"));
  }

  /**
   * Build the Error Message SOF, to deliver the error message to client.
   * @param txnID    String The transaction ID to show the source of the target.
   * @param sysmsg   String The sysmsg to send to the client
   * @param txnmsg   String The return code
   * @return String   The XML format SOF contains error message generated.
   */
	public static String buildErrMsg(String txnID, String sysmsg, String txnmsg) {
	  return buildErrMsg(txnID, sysmsg, txnmsg, "", "");
  }

  /**
   * Build the Error Message SOF, to deliver the error message to client.
   * @param txnID    String The transaction ID to show the source of the target.
   * @param sysmsg   String The sysmsg to send to the client
   * @param txnmsg   String The return code
   * @return String   The XML format SOF contains error message generated.
   */
	public static String buildErrMsg(String txnID, String sysmsg, String txnmsg,
	                                 String actTXnID, String actTxnMsg) {
	  // Both descriptions are looked up from their codes.
	  return buildErrMsg(txnID, sysmsg, txnmsg, actTXnID, actTxnMsg,
	                     SysInfo.getRtnMsg(txnmsg),
	                     SysInfo.getSysMsg(sysmsg));
  }

  /**
   * Build the Error Message SOF, to deliver the error message to client.
   * @param txnID      String The transaction ID to show the source of the target.
   * @param sysmsg     String The sysmsg to send to the client
   * @param txnmsg     String The return code
   * @param txnmsgdesc String The description of the return code.
   * @param sysmsgdesc String The description of system error.
   * @return String   The XML format SOF contains error message generated.
   */
	public static String buildErrMsg(String txnID, String sysmsg, String txnmsg,
	                                 String actTXnID, String actTxnMsg,
	                                 String txnmsgdesc, String sysmsgdesc) {
  if (txnID == null)
    txnID = "undefined";
  StringBuffer sof = new StringBuffer("");
	// The declared Big5 holds only if the caller encodes this string as Big5.
	sof = sof.append("<?xml version='1.0' encoding='Big5'?>\r\n");
	sof = sof.append("<SEND>\r\n");
	// Values go in without XML escaping, so they must not contain markup characters; null
	// arguments appear as "null".
	sof = sof.append("<TxnID>" + txnID + "\r\n");
	// SEND-CODE repeats txnID.
	sof = sof.append("        <SEND-CODE>" + txnID + "</SEND-CODE>" + "\r\n");
	sof = sof.append("        <SEND-RETN-CODE>" + txnmsg + "</SEND-RETN-CODE>" + "\r\n");
	sof = sof.append("        <SEND-RETN-CODE-DESC>" + txnmsgdesc + "</SEND-RETN-CODE-DESC>" + "\r\n");
	sof = sof.append("        <SEND-ERROR-TXNID>" + actTXnID + "</SEND-ERROR-TXNID>" + "\r\n");
	sof = sof.append("        <SEND-TXN-DESC>" + actTxnMsg + "</SEND-TXN-DESC>" + "\r\n");
	sof = sof.append("</TxnID>\r\n");
	sof = sof.append("<SYSMSG>\r\n");
	sof = sof.append("        <MSG-ID>" + sysmsg + "</MSG-ID>" + "\r\n");
	sof = sof.append("        <MSG-DESC>" + sysmsgdesc + "</MSG-DESC>" + "\r\n");
	sof = sof.append("</SYSMSG>\r\n");
  sof = sof.append("</SEND>\r\n");
  // Every SOF built here is also written to stderr.
  System.err.println("[com.ralnerel.common.utilities.SofToolkit] SOF = \n" + sof.toString());

  return sof.toString();
  }

  public SofToolkit() {
  }

  public static void main(String[] args) {
  }
}
