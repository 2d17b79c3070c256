/*
 * Holds the system and transaction codes and texts taken from a reply document. When a document is
 * given, parseMsg reads four elements by name. Otherwise it sets system code 9990 with a fixed
 * service-unavailable text and leaves the transaction fields as they were.
 */
package com.ralnerel.common.tom;

import com.ralnerel.common.UITCXmlDoc;

import org.w3c.dom.Document;

public class TomResult {

    private String SYSMsgDesc;              //系統返回的訊息說明
    private String SYSMsgID;                //系統返回的訊息編號
    private String TXNMsgID;                //交易返回的訊息編號
    private String TXNMsgDesc;              //交易返回的訊息說明
    
    public TomResult() {
        clear();
    }

    /**
     * TXNMsgDesc is not reset here; it stays null until a reply supplies it, and getTxnMsgDesc
     * reports null as "".
     */
    public void clear(){
        SYSMsgDesc="";
        SYSMsgID="";
        TXNMsgID="";
    }
    
    public void parseMsg(Document doc){
        if(doc!=null){
            SYSMsgID=UITCXmlDoc.getValue(doc, "MSG-ID");                //系統代碼
            SYSMsgDesc=UITCXmlDoc.getValue(doc, "MSG-DESC");            //系統訊息說明
            TXNMsgID=UITCXmlDoc.getValue(doc, "SEND-RETN-CODE");        //交易代碼
            TXNMsgDesc=UITCXmlDoc.getValue(doc, "SEND-RETN-CODE-DESC"); //交易回傳的訊息
            
        }else{
            
            SYSMsgID="9990";
            SYSMsgDesc="主機暫停服務";
            
        }
    }
    
    public String getTXNMsgID(){
        return TXNMsgID;
    }
    
    public String getTxnMsgDesc(){
        if (TXNMsgDesc==null)   return "";
        else                    return TXNMsgDesc;
    
   }
    public String getSYSMsgID(){
        return SYSMsgID;
    }
    
    public String getSYSMsgDesc(){
        return SYSMsgDesc;
    }
    
}
