/*
 * Holds one input field's name, value and security setting as read from a transaction schema. The
 * value is stored as given. getFldValue passes it through NcrSecurity.SysDesFun with mode 1 when
 * the security setting is DESYSDES in any letter case, and returns it untouched otherwise.
 */
package com.ralnerel.common.tom;

import com.ralnerel.common.utilities.NcrSecurity;

public class InputField {

    private String fldName;             //欄位名稱
    private String fldValue;            //欄位內容
    private String fldSecurity;         //安全機制DE-SYS-DES
    
    public InputField(String name,String security,String value){
        //建構子
        fldName         =name;         //欄位名稱
        // Must be non-null, since getFldValue calls equalsIgnoreCase on it; Tom passes an empty
        // string when the schema gives none.
        fldSecurity     =security;     //內容值是否需要encrypt
        fldValue        =value;        //內容值
    }
    
    public String getFldName(){
        //取得欄位名稱
        return fldName;
    }
    
    public String getFldValue(){
        //取得欄位內容值,安全機制為DESYSDES時經SysDesFun轉換
        
        if (this.fldSecurity.equalsIgnoreCase("DESYSDES")){
            
            return NcrSecurity.SysDesFun(this.fldValue,1);
        }
        else return fldValue;
    }
    
    
    public String getSecurity(){
        //get security value (DESYSDES)
        return fldSecurity;
    }
    
    public void setFldName(String name){
        fldName=name;
    }
    
    public void setFldValue(String value){   
        //設定欄位值        
        fldValue=value;
    }
    
    
    public void setFldSecurity(String opt){   
        //表單設定secuity值
        fldSecurity=opt;
    }       
}
