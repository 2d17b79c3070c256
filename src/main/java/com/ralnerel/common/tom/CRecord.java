/*
 * Builds one RECORD element of the reply XML from an ordered list of name/value tags. Callers set
 * the type name, add or change tags, then call getResult with the record number, and CSof calls it
 * once for each stored record. destoryCRecord empties and drops the tag list, so no other method
 * may be called on the record afterwards.
 */
package com.ralnerel.common.tom;

import java.util.ArrayList;

//代表XML中的<RECORD>...</RECORD>節點,每個欄位輸出為<欄位名稱>欄位內容</欄位名稱>
public class CRecord {
    private String headTag;
    private String key;
    
    /**
     * Insertion order is output order; names may repeat, and each copy is written.
     */
    private ArrayList<CTag> elements = new ArrayList<CTag>(); //用來存放 CTag 實體
    
    //建構子
    public CRecord(String typeString,String key) {
        headTag = typeString;
        this.key = key;
    }
    
    public CRecord(String typeString) {
        headTag = typeString;
    }
    
    public CRecord(){
        
    }

    public void setRecordType(String stype) {
        headTag = stype;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public void addElement(final String name, final String value) {
        //增加欄位
        CTag ctag = new CTag();
        ctag.setName(name);
        ctag.setValue(value);
        elements.add(ctag);
    }
    
    /**
     * Every tag with a matching name gets the new value, and the result is true whether or not any
     * tag matched.
     */
    public boolean changeElement(final String name,final String value){
        //異動欄位內容
        for (int i = 0; i < elements.size(); i++) {
            CTag tag = elements.get(i);
            if(tag.getName().equals(name))  tag.setValue(value);
        }
        
        return(true);
    }
    
    public boolean deleteElement(final String name){
        return(true);
    }
    
    /**
     * The index becomes RECNO: for type SEND-DETAIL-REC, index 2 and tag AMT holding 1<2, the
     * output is <RECORD TYPENAME='SEND-DETAIL-REC' RECNO='2'>, then <AMT>1&lt;2</AMT>, then
     * </RECORD>, one per line. Only the values and the type name are escaped, not the tag names.
     */
    public String getResult(int index) {
        //回覆字串
        String result = "<RECORD TYPENAME='" + escapeXml(headTag) + "' RECNO='" + index + "'>\n";
        
        for (int i = 0; i < elements.size(); i++) {
            CTag tag = elements.get(i);
            // Tags that still hold the default empty name are left out.
            if(!tag.getName().equals("")){
                result+="<"+tag.getName()+">"+escapeXml(tag.getValue())+"</"+tag.getName()+">\n";
            }
        }
        result+="</RECORD>\n";
        return result;
    }
    
    /**
     * Turns the five XML special characters into entities; the apostrophe matters because TYPENAME
     * is quoted with single quotes. Null comes back as null.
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
    
    public void destoryCRecord(){
        //釋放之前記錄
        for (int i = 0; i < elements.size(); i++) {
            CTag tag = elements.get(i);
            tag.destoryCTag();      
        }
        elements.clear();
        elements=null;
       

    }
}
