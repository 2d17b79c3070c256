/*
 * Wraps one RECORD element of a reply. It reads the TYPENAME and RECNO attributes into a lookup
 * key and stores the text of each child element as an OutputField under that element's name. A
 * null node leaves both the key and the field table empty.
 */
package com.ralnerel.common.tom;

import com.ralnerel.common.UITCXmlDoc;

import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//代表傳回對應到輸出結構的資料內容(<RECORD TYPENAME="..." RECNO="...">節點)

public class OutputRecord {

    public  Hashtable oFields = new Hashtable(); // 存放傳回欄位值的 Hashtable
    private String indexKey = "";                 // TYPENAME(RECORD)+'-'+RECNO  "SEND-HEADER-REC-0"
    
    public OutputRecord(Node n){
        //建構子
        if (n!=null) buildFields(n);
    }
    
    private void buildFields(Node n){
        //建立欄位列表
        //取得TYPENAME與RECNO
        String typeName = UITCXmlDoc.getAttr(n,"TYPENAME");
        String recNo    = UITCXmlDoc.getAttr(n,"RECNO");
        // TYPENAME SEND-HEADER-REC with RECNO 0 gives the key SEND-HEADER-REC-0, which Tom uses to
        // file the record.
        indexKey        = typeName+"-"+recNo;
        
        //取出所有欄位清單
        NodeList nList = n.getChildNodes();
        OutputField oFld;

        for (int i = 0; i < nList.getLength(); i++){
            switch (nList.item(i).getNodeType()){
                case Node.ELEMENT_NODE:
                    String name=nList.item(i).getNodeName();

                    String value;
                    // Only the first child's value is taken, so an element whose first child is
                    // another element yields null. A later element with the same name replaces the
                    // earlier one.
                    if (nList.item(i).hasChildNodes())  value=nList.item(i).getFirstChild().getNodeValue();
                    else                                value="";

                    oFld=new OutputField(name,value);
                    oFields.put(name,oFld);
                    break;

                default:

                    break;
            }//end switch
        } //end for
    } //end Function buildFields
    
    public String getKey(){
        return indexKey;
    }
}
