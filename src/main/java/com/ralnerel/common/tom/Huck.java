/*
 * Reads an incoming XML string, takes its REVE-CODE as the transaction code, and builds a Tom for
 * that code. It then copies each of that Tom's input fields from the same-named element of the
 * string. getTA reads a field back through InputField.getFldValue, so setXML must succeed with a
 * REVE-CODE present before getTA is used.
 */
package com.ralnerel.common.tom;

import com.ralnerel.common.UITCXmlDoc;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;

public class Huck {
    
    public UITCXmlDoc xmlDoc = new UITCXmlDoc();
    public Hashtable iFields;               // 存放input值的 Hashtable
    public Document portaldoc;

    
    private Tom tObj;
     
    public int setXML(String xmlString){
        //丟入TOM XML字串
        int rc = xmlDoc.loadxml(xmlString);
        // Zero from loadxml is taken as success; any other code is returned unchanged and nothing
        // else is set.
        if (rc ==0) {
            
            portaldoc=xmlDoc.getDoc();              //取出完整的 portaldoc
            String tID=UITCXmlDoc.getValue(portaldoc, "REVE-CODE");
            if (tID!="") tObj = new Tom(tID);
            else         tObj = null;
            
            fillInputData();                        //為每個input field 塞入值
        }     
        return rc;
    }
    
    
    private void fillInputData(){
       //塞入TOM的input field值
       
       
       if ((portaldoc != null) && (tObj != null)){
           // The field list comes from the Tom's schema, not from the incoming XML, so elements
           // the schema lacks are ignored.
           Enumeration e=tObj.iFields.keys();
           while(e.hasMoreElements()){
               String nodeName=(String)e.nextElement();
               String nodeValue=UITCXmlDoc.getValue(portaldoc, nodeName);
               setTA(nodeName,nodeValue);
           } 
       }
       
   }

    private void setTA(String name,String value){
        //setTA TAObject
        
        if (name!="" && value!="") {
          ((InputField) tObj.iFields.get(name)).setFldValue(value);
        }
           
    }   
    
    public String getTA(String name){
        
        // The stored value comes back converted when the field's security is DESYSDES.
        return ((InputField) tObj.iFields.get(name)).getFldValue();

    }
    
    
    //---------------------------
    public static void main(String[] args) {
        //---
        String filename = "c:\\eai\\SSOIN.xml";

        UITCXmlDoc u =new UITCXmlDoc();
        u.create();
        u.load(filename);
        String pXML = u.getXML();
        
        System.out.println(pXML);
        Huck stObj = new Huck();
        stObj.setXML(pXML);
        
    }    
}
