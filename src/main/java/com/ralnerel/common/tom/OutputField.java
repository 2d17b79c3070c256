/*
 * Holds one field name and its text from a returned record; OutputRecord creates one for each
 * child element and keys it by name.
 */
package com.ralnerel.common.tom;

//代表傳回的欄位名稱(FldName)與欄位內容(FldValue)
public class OutputField {

    private String fldName;
    private String fldValue;
    
    public OutputField(String name,String value){
        //建構子
        fldName   =name;
        fldValue  =value;
    }
    
    public String getFldName(){
        return fldName;
    }
    
    public String getFldValue(){
        return fldValue;
    }
    
    public void setFldName(String name){
        fldName=name;
    }
    
    public void setFldValue(String value){
        
        fldValue=value;
    }
}
