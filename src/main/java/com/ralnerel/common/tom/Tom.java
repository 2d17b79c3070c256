/*
 * Runs one transaction against a remote server through TomSkt. setTxnID loads the schema
 * SIF<code>.xml from the classpath and creates an empty InputField for each field the schema
 * lists. setTA fills those fields. doTxn serialises them into a catalog/RECORD XML body, sends it,
 * and parses the reply into Message and oRecords. Because the schema document, the reply document
 * and both tables are shared state, setTxnID must come before setTA and doTxn, and doTxn must come
 * before the results are read.
 */
package com.ralnerel.common.tom;

import com.ralnerel.common.UITCXmlDoc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class Tom {

    /**
     * Keyed by field name; calling setTA with a name missing from here throws
     * NullPointerException.
     */
    public Hashtable iFields;            // 存放input值的 Hashtable
    /**
     * Keyed by TYPENAME-RECNO, such as SEND-HEADER-REC-0. It is cleared only by setTxnID, so a
     * repeated doTxn adds to or overwrites earlier entries.
     */
    public Hashtable oRecords;           // 存放output值的 Hashtable

    public String TxnID;
    public String TxnType;               //T:交易型態
    public boolean NetConnected;         //若網路連線正常值為true;
    public String TermID;             //設定TAC-US 連結的TermID
    public String IPAddress;          //設定TAC-US 連結的IP Address
    public TomResult Message;


    private Document sifdoc = null;         //輸入文件 xml doc object
    private Document sofdoc = null;         //回傳文件 xml doc object
    /**
     * Passed to TomSkt.doSend with every request.
     */
    private String strConnType = "GET";

    private TomSkt sktObj;                  //執行SOCKET連結TAC-SERVER的物件

    /**
     * An absolute classpath folder; for code VAC the schema resource is this folder plus
     * SIFVAC.xml.
     */
    private String xmlFilePath = "/com/ralnerel/common/tom/config/";


    //建構子
    public Tom() {
        create();
    }
    
    public Tom(String tID) {
        //相對於setTxnID;
        create();
        if (tID != "") setTxnID(tID);
        
    }
     
    public void create() {
        //這支method是用來初始化各元件的
        sktObj = new TomSkt();   //socket 物件實體
        sktObj.create();         //socket 物件初始化
        iFields = new Hashtable();
        oRecords = new Hashtable();
        Message = new TomResult();
    }

    public int connect() {
        return(0);
    }

    public void disconnect() {
    }


    /**
     * Returns 0, or -1 when no schema was loaded by setTxnID (nothing is sent) or building, sending
     * or parsing throws. A send failure shows up only as a null sofdoc and the default message in
     * Message.
     */
    public int doTxn() {
        //送出iFields組成的XML並解譯回傳結果

        try {

            if (sifdoc == null) return(-1);
            String TOTA = buildXMLFromiFields();
            // A nonzero rc leaves sofdoc null, so the reply is treated as missing rather than
            // raising an exception.
            int rc=sktObj.doSend(TOTA,TxnID,strConnType);
            if (rc==0) sofdoc = sktObj.xmlResult.getDoc();
            else sofdoc=null;

            // A new TomResult each time stops messages from an earlier call carrying over,
            // including TXNMsgDesc, which clear leaves alone.
            Message = new TomResult();
            Message.parseMsg(sofdoc);
            
            //解譯TAC回來的訊息資料
            buildOutputData();

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println( e.getMessage() );
            return(-1);
        }
        return(0);
    }

    
    public int doTxn(String url) {
        return(0);
    } 
    
    private String buildXMLFromiFields() {
        //送往TAC的XML輸入資料結構
        
        String strXML = "";
        Document TomDOM=null;
        
        try {
          DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
          DocumentBuilder db=dbf.newDocumentBuilder();
          TomDOM=db.newDocument();
        } catch (ParserConfigurationException e) {
          // A parser setup failure yields an empty string, and doTxn still sends it.
          return(strXML);
        }

        
        // The root carries the catalog namespace and the single RECORD resets it to none, so the
        // field elements are unqualified.
        Element root=TomDOM.createElement("catalog");
        root.setAttribute("xmlns","http://www.vendor.example/catalog/TOM/EAI");
        TomDOM.appendChild(root);
        
        Element elem=TomDOM.createElement("RECORD");
        elem.setAttribute("xmlns","");
        elem.setAttribute("TYPENAME","BODY");
        
        // Hashtable keys come out in no set order, so the field elements need not follow the
        // schema's order.
        Enumeration e = iFields.keys();
        while( e.hasMoreElements() ){
           String nodeName = (String)e.nextElement();
           // getFldValue applies the DESYSDES conversion before trimming, so the converted value
           // is what gets sent. A null value or security here throws, which doTxn catches and
           // reports as -1.
           String nodeValue = ((InputField)iFields.get(nodeName)).getFldValue().trim();
           String nodeSecurity= ((InputField)iFields.get(nodeName)).getSecurity().trim();
           
           if (nodeSecurity!=null && !nodeSecurity.equalsIgnoreCase("") ){
            
            Element elem2 = TomDOM.createElement(nodeName); 
            elem2.setAttribute("SECURITY",nodeSecurity);
            Text texttNode = TomDOM.createTextNode("Text");
            texttNode.setNodeValue(nodeValue);
            elem2.appendChild(texttNode);
            elem.appendChild(elem2);
           }
           else{
           
            Element elem2 = TomDOM.createElement(nodeName);
            Text texttNode = TomDOM.createTextNode("Text");
            texttNode.setNodeValue(nodeValue);
            elem2.appendChild(texttNode);
            elem.appendChild(elem2);
            
           }
        }
        root.appendChild(elem);
        
        strXML = UITCXmlDoc.getXML(TomDOM);
        
        return strXML;
    }

    
    public void setTxnID(String id) {
        /* 說明：
         * 設定交易代碼,並依SIF設定檔建立所需的input object
         */
        if (id == "") return;
        
        if (!iFields.isEmpty()){
            iFields.clear(); //每次setTxnID時,將之前的清除掉
        }
        
        if (!oRecords.isEmpty()){
            oRecords.clear();
        }
        
        // Resets the system and transaction codes but not TXNMsgDesc.
        Message.clear();
        TxnID = id;
        
        try{
            DOMParser parser = new DOMParser();
            String filename="SIF"+TxnID+".xml";
            filename=xmlFilePath+filename;

            // A missing resource gives an InputSource with no stream, so parse throws, the catch
            // leaves sifdoc null, and doTxn then returns -1.
            parser.parse(this.getXMLInputStream(filename));
            sifdoc = parser.getDocument();
            // A schema without a REVE-CODE field makes the next statement throw into the same
            // catch, while the fields already built stay in iFields.
            buildInputSchema();

            //REVE-CODE等於TxnID
            ((InputField)iFields.get("REVE-CODE")).setFldValue(id);

        }
        catch ( Exception e ){
            System.out.println( e.getMessage() );
            sifdoc = null;
        }
    }

    public void setConnType(String strConnType){
       // For " post " the stored type is POST.
       this.strConnType=strConnType.trim().toUpperCase();
    }

    private void buildInputSchema(){
        //建立輸入欄位列表
        if (sifdoc == null) return;
        
        NodeList fieldList = sifdoc.getElementsByTagName( "field" );
        int count = fieldList.getLength();

        for( int i = 0; i < count; i++ ){
            Node n = fieldList.item( i );

            // Field nodes with no children are skipped. A missing name or security child gives "",
            // and of several fields sharing a name only the last is kept.
            if (n.hasChildNodes()){
                String fldName          = selectSingleNode(n.getChildNodes(),"name");
                String fldSecurity      = selectSingleNode(n.getChildNodes(),"security");
                
                InputField iFld         = new InputField(fldName,fldSecurity,"");
                iFields.put(fldName,iFld);
            }
        }
    }

    private void buildOutputData() {
        //建立輸出欄位列表 
        if ( sofdoc == null) return;
        UITCXmlDoc.getValue(sofdoc, "SEND-RETN-CODE");
        // Every RECORD in the reply, at any depth, becomes an OutputRecord, and records with equal
        // keys overwrite one another.
        NodeList recList = sofdoc.getElementsByTagName("RECORD");

        int count = recList.getLength();
        for (int i = 0; i < count; i++) {
            OutputRecord oRec = new OutputRecord(recList.item(i));
            oRecords.put(oRec.getKey(),oRec);
        }
    }

    /**
     * Returns the text of the last matching child, or "" if there is none or it is empty.
     */
    private String selectSingleNode(NodeList nList,String elem){
        //取出指定名稱欄位值,多筆時取最後一筆
        int count = nList.getLength();
        String nValue="";

        // Both branches return nValue, so the loop alone decides the result: for children name A
        // then name B it is B.
        if (count>0 || !elem.equals("")){
            for (int i = 0; i < count; i++){
                Node n = nList.item(i);

                if (n.getNodeType()==Node.ELEMENT_NODE && n.getNodeName().equals(elem)){
                    nValue=(n.getFirstChild()==null) ? "" : n.getFirstChild().getNodeValue();
                }
            }
            return nValue;
        }
        else return nValue;

    }

    public void setTA(String name,String value){
        //設定輸入資料值

        if (name!="" && value!="") {
          //由Hashtable中取回InputField物件
          //再設定輸入值
          ((InputField)iFields.get(name)).setFldValue(value);
        }
    }


    public String getResultXML(){
        String xml="";
        // The raw reply text is given only when doTxn got a parsed reply; otherwise the result is
        // "".
        if (sofdoc!=null){
           xml=sktObj.strResult;
        }
        return xml;
    }
    
    private InputSource getXMLInputStream(String xmlFile){
        
        // A leading slash makes Class.getResource look the path up from the classpath root rather
        // than from this package.
        URL xmlURL = this.getClass().getResource(xmlFile);
        
        if (xmlURL == null){
            System.err.println(xmlFile + " Not Found!");
            return (new InputSource());
            
        }else{
            InputStream returnIS = null;
            try{
                try{
                    // If opening fails, the InputSource wraps a null stream and the later parse
                    // fails.
                    returnIS = xmlURL.openStream();
                } catch (IOException ioEx){
                    ioEx.printStackTrace();
                    System.err.println("Can't open file inputstream:" + xmlFile);
                }
            } catch (Throwable e) { }
            return (new InputSource(returnIS) );
        }
    }

    
    //================================================
    //        以下為測試段落
    //================================================
    public static void main(String[] args) {
        //---
        Tom tObj = new Tom();
        tObj.setTxnID("VAC");
        tObj.setTA("REVE-ACCT-NO","中文字(*)&)(*&<>$&");
        tObj.setTA("REVE-PIN","1111");
        System.out.println(((InputField) tObj.iFields.get("REVE-ACCT-NO")).getFldValue());
        tObj.doTxn();
        System.out.println(tObj.getResultXML());
        System.out.println(tObj.Message.getSYSMsgID());
        System.out.println(tObj.Message.getSYSMsgDesc());
        System.out.println(tObj.Message.getTXNMsgID());

        for (int i=1;i<=tObj.oRecords.size();i++){

           Integer idx= new Integer(i);

           // Keys follow TYPENAME-RECNO, so this loop looks up records typed SEND-REC numbered
           // from 1 up to the table size.
           OutputRecord oRec= (OutputRecord) tObj.oRecords.get("SEND-REC-"+idx.toString());

           for (int j=0;j<oRec.oFields.size();j++){

              // Each pass reads the same SEND-MEMO field, once for every field in the record.
              OutputField oFld= (OutputField) oRec.oFields.get("SEND-MEMO");

              System.out.println(oFld.getFldName()+":"+oFld.getFldValue());

           }
        }

    }
}
