/*
 * Holds one name/value pair for CRecord; both start as empty strings, and destoryCTag sets both to
 * null.
 */
package com.ralnerel.common.tom;

public class CTag {

    /**
     * While the name stays empty, CRecord.getResult skips the tag.
     */
    private String elementName="";                 //欄位名稱
    private String elementValue="";                //欄位內容

    //建構子
    public CTag() {
    }

    public void setName(final String sname){
        //設定欄位名稱
        elementName=sname;
    }

    public void setValue(final String svalue){
        //設定欄位內容
        elementValue=svalue;

    }

    public String getName(){
        //取得欄位名稱
        return elementName;
    }

    public String getValue(){
        //取得欄位內容
        return elementValue;
    }

    public void destoryCTag(){
        elementName =null;
        elementValue=null;
    }
}
