/*
 * Assembles the SEND reply document from a transaction code, a transaction return code and text,
 * any number of header, detail and footer records, and a system message. newRecord only creates a
 * CRecord and makes it current, so callers fill it and add it to head, detail or foot themselves.
 * getResult writes the three lists in that order inside the TxnID element, each one numbered from
 * zero. destoryCSof tears every record down and nulls the lists, so the object cannot be used
 * after it.
 */
package com.ralnerel.common.tom;

import java.util.ArrayList;

//代表XML中的<SEND>...</SEND>節點
public class CSof {
    
    public static final int HEADREC   =0;
    public static final int DETAILREC =1;
    public static final int FOOTREC   =2;
    
    public static final String HEADTYPENAME   ="SEND-HEADER-REC";
    public static final String DETAILTYPENAME ="SEND-DETAIL-REC";
    public static final String FOOTTYPENAME   ="SEND-FOOT-REC";

    /**
     * These are raw lists; getResult casts each entry to CRecord, so anything else stored here
     * makes it throw ClassCastException.
     */
    public ArrayList head   = new ArrayList(); // 存放多筆HEAD-REC記錄
    public ArrayList detail = new ArrayList(); // 存放多筆DETAIL-REC記錄
    public ArrayList foot   = new ArrayList(); // 存放多筆FOOT-REC記錄
    
    /**
     * Set only by newRecord and cleared by destoryCSof.
     */
    public CRecord currentRecord;
    public String txnID;                        //交易代碼
    private String tranMsgCode;                 //交易訊息代碼
    private String systemMsgCode;               //系統訊息代碼
    private String tranMsgDesc;
    private String systemMsgDesc;
    
    //建構子    
    public CSof() {
        currentRecord = null;
    }
    
    public CSof(String tid) {
        txnID = tid;
    }
    
    public void setTxnID(String tid){
        txnID=tid;
    }
    
    public void setTxnMsg(String mid,String desc){
        //設定交易訊息代碼
        tranMsgCode = mid;
        tranMsgDesc = desc;
    }
    
    public void setTxnMsg(String mid){
        //設定交易訊息代碼
        tranMsgCode = mid;
    }
    
    public void setSysMsg(String mid,String desc){
        //設定系統訊息代碼
        systemMsgCode = mid;
        systemMsgDesc = desc;
    }
    
    public void setSysMsg(String mid){
        //設定系統訊息代碼
        systemMsgCode = mid;
    }
    
    //回傳目前的紀錄物件
    public CRecord getRecord(final String key){
        // The key argument plays no part; the record last built by newRecord comes back, or null
        // before any has been built.
        return currentRecord;
    }
    
    //建立新的紀錄
    public CRecord newRecord(int recordType,String key){
        // An unknown record type matches no case, so currentRecord stays as it was and the
        // previous record is returned.
        switch (recordType){
            case HEADREC:
                 currentRecord=new CRecord(HEADTYPENAME,key);
                 break;
            case DETAILREC:
                currentRecord=new CRecord(DETAILTYPENAME,key);
                break;
            case FOOTREC:
                currentRecord=new CRecord(FOOTTYPENAME,key);
                break;
        }
        return currentRecord;
    }
    
    public String getResult(){
        String result;
        // TxnID is opened here but closed only after all records, so the records sit inside it,
        // while SEND-CODE repeats the same code. A null field passes through escapeXml as null,
        // and string concatenation writes it as the text null. The prolog declares Big5, so the
        // string must be written out in that encoding for the declaration to hold.
        result = "<?xml version='1.0' encoding='Big5'?>\n"+
                 "<!-- Vendor (http://www.vendor.example) by R&D -->\n"+
                 "<SEND>\n"+
                 "<TxnID>"+escapeXml(txnID)+"\n"+
                 "<SEND-CODE>"+escapeXml(txnID)+"</SEND-CODE>\n"+
                 "<SEND-RETN-CODE>"+escapeXml(tranMsgCode)+"</SEND-RETN-CODE>\n"+
                 "<SEND-RETN-CODE-DESC>"+escapeXml(tranMsgDesc)+"</SEND-RETN-CODE-DESC>\n";

        //存入回覆字串
        for (int i = 0; i < head.size(); i++) {
            // Numbering restarts at zero in each list, so the first header, detail and footer
            // records all carry RECNO 0.
            CRecord dtrec = (CRecord) head.get(i);
            result += dtrec.getResult(i); 
        }
          
        for (int i = 0; i < detail.size(); i++) { 
            CRecord dtrec = (CRecord) detail.get(i);
            result += dtrec.getResult(i); //存入回覆字串
        }
        
        for (int i = 0; i < foot.size(); i++) {
            CRecord dtrec = (CRecord) foot.get(i);
            result += dtrec.getResult(i); //存入回覆字串
        }        
        
        result += "</TxnID>\n"+
                  "<SYSMSG>\n"+
                  "<MSG-ID>"+escapeXml(systemMsgCode)+"</MSG-ID>\n"+
                  "<MSG-DESC>"+escapeXml(systemMsgDesc)+"</MSG-DESC>\n"+
                  "</SYSMSG>\n"+
                  "</SEND>\n";
          
        return result;
    }
    
    /**
     * Uses the same five-entity escaping as CRecord; null stays null.
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Each record is destroyed before its list is cleared. After this, getResult and any use of
     * the lists throw NullPointerException.
     */
    public void destoryCSof(){
         //釋放之前記錄
        for (int i = 0; i < head.size(); i++) {
            CRecord rec = (CRecord) head.get(i);
            rec.destoryCRecord();
        }
        head.clear();
        head=null;
        
        for (int i = 0; i < detail.size(); i++) {
            CRecord rec = (CRecord) detail.get(i);
            rec.destoryCRecord();
        }
        detail.clear();
        detail=null;
        
        for (int i = 0; i < foot.size(); i++) {
            CRecord rec = (CRecord) foot.get(i);
            rec.destoryCRecord();
        }
        foot.clear();
        foot=null;
        
        currentRecord = null;
        txnID=null; //交易代碼
        tranMsgCode=null; //交易訊息代碼
        systemMsgCode=null; //系統訊息代碼
        tranMsgDesc=null;
        systemMsgDesc=null;
    }
}
