/*
 * Wraps one DOM Document and the JAXP builder that produces it, plus static helpers that read
 * element text, attributes and element lists from any DOM. Every load path (file, classpath
 * resource, string, stream) ends in loadxml(byte[]), which stores the decoded source text in
 * docsource and parses the bytes into xmlDoc. getXML returns docsource while it is non-empty and
 * otherwise serializes xmlDoc, so each mutator clears docsource first to keep the output current.
 * Loaders return 0 on success and a negative code otherwise: -1 parse error or empty input, -2
 * I/O, -3 illegal argument, -4 null input or missing file, -5 security refusal, -6 close failure.
 */
package com.ralnerel.common;

import com.ralnerel.common.utilities.StringTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * UITCXmlDoc
 * 
 *  XMLDoc Object
 *
 */
public class UITCXmlDoc {

    private DocumentBuilderFactory dbf;
    private DocumentBuilder db;
    private Document xmlDoc;
    /**
     * Cache of the text last loaded; empty means getXML must serialize xmlDoc instead.
     */
    private String docsource = "";
    /**
     * Encoding name written into the declaration by the instance getXML; setXmlEnc changes only
     * that label.
     */
    private String xmlEncode = StringTool.getSystemEnc();
    
    /**
     * create leaves xmlDoc null, so getNodeValue and getXML give empty strings until a load or
     * createDoc succeeds.
     */
    public UITCXmlDoc()
    {
        create();
    }
    
    public void setXmlEnc(String enc) {
     xmlEncode = enc;
    }
    
    /**
     * parse
     *
     * @param sXml
     *            sXml
     *
     * @return ErrorCode
     */
    public int parse(String sXml) {
        return 0;
    }

    // value
    /**
     * getValue
     *
     * @param node
     *            Node
     *
     * @return Node Value
     */
    public static String getValue(Node node) {
        return getNodeValue(node);
    }
    
    /**
     * getValue
     *
     * @param doc
     *            Document
     * @param elem
     *            elem name
     *
     * @return Elem Value
     */
    public static String getValue(Document doc, String elem) {
        String value ="";

        try {

            if ((doc != null) && !elem.equals("")) {
                NodeList nl = doc.getElementsByTagName(elem);

                if (nl != null) {
                    // getElementsByTagName returns a list even when nothing matches, so a missing
                    // tag shows up here: item(0) is null, the call throws, and the catch returns
                    // an empty string.
                    NodeList n = nl.item(0).getChildNodes();

                    if (n != null) {
                        String result ="";

                        // Only direct text and CDATA children count: for
                        // <a>x<![CDATA[y]]><b>z</b></a> the result is "xy".
                        for (int i = 0; i < n.getLength(); i++) {
                            if (n.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                                result += n.item(i).getNodeValue();
                            }
                            if (n.item(i).getNodeType() == Node.TEXT_NODE) {
                                result += n.item(i).getNodeValue();
                            }
                        }

                        return result;
                    }
                }

                return value;
            }

            value ="";

            return value;
        }catch (Exception e)
        {
            value ="";
            return value;
        }
    }
    
    /**
     * getNodeValue
     *
     * @param node
     *            Node
     *
     * @return Node Value
     */
    public static String getNodeValue(Node node) {
        try {
            // A node that is not an Element fails this cast and yields an empty string.
            Element el = (Element)node;
            NodeList nl = getChildNodes(node);
            // A node with no children has no first child either, so this branch throws and the
            // catch returns an empty string.
            if (nl ==null)
                return el.getFirstChild().getNodeValue();
            
            String result ="";
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                    result += nl.item(i).getNodeValue();
                }
                if (nl.item(i).getNodeType() == Node.TEXT_NODE) {
                    result += nl.item(i).getNodeValue();
                }
            }
            return result;
          }catch (Exception e){
              return "";
          }
    }

    public static String getFirstNodeValue(NodeList nodelist,String nodename){
        for (int i = 0; i < nodelist.getLength(); i ++){
            // getNextElement moves i forward to the next element node and the loop's i++ then
            // steps past it, so text and comment nodes between elements are skipped.
            i = getNextElement(nodelist,i);
            if (i < 0)
                break;
            // Tag names compare ignoring case; the first match's value is returned, and no match
            // gives an empty string.
            if (getNodeName(nodelist.item(i)).equalsIgnoreCase(nodename)){
                return getNodeValue(nodelist.item(i));
            }
        }
        return "";
    }
    public static String getNodeName(Node node) {
    	  Element el = (Element)node;
    	  return el.getTagName();
    }
    /**
     * getNodeValue
     *
     * @param elem
     *            elem name
     *
     * @return Elem Value
     */
    public String getNodeValue(String elem) {
        return getValue(xmlDoc, elem);
    }
    
    /**
     * setValue
     *
     * @param doc
     *            Document
     * @param elemName
     *            elem name
     * @param elemValue
     *            elem value

     * @return true if success
     */
    public static boolean setValue(Document doc, String elemName, String elemValue) {
        try {
            if ((doc == null) || elemName.equals("") || (elemValue == null)) {
                return false;
            }

            NodeList n = doc.getElementsByTagName(elemName);

            if (n.getLength() <= 0) {
                return false;
            }

            // Overwrites the first child of the first matching element; an element with no child
            // makes this throw, which is printed and reported as false.
            n.item(0).getFirstChild().setNodeValue(elemValue);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * setNodeValue
     *
     * @param elemName
     *            elem name
     * @param elemValue
     *            elem value
     *
     * @return true if success
     */
    public boolean setNodeValue(String elemName, String elemValue) {
        // Cleared so that getXML re-serializes the changed tree instead of returning the text as
        // it was loaded.
        docsource = "";
        return setValue(xmlDoc, elemName, elemValue);
    }
    
    /**
     * getRoot
     *
     * @param doc
     *            Document
     *
     * @return root Element of specified Document
     */
    public static Element getRoot(Document doc) {
        Element el = doc.getDocumentElement();
        
        // normalize merges adjacent text nodes and drops empty ones throughout the subtree, so
        // later text reads see one node per run of text.
        el.normalize();
        
        Node n = el.getFirstChild();

        if (n != null)
            n.normalize();
        return el;
    }
    
    // attribute
    /** getAttr
     * @param n
     * @param name
     * @return
     */
    public static String getAttr (Node n,String name){
        String attr ="";
        if (n != null){
            if (!name.equals("") && (n != null)){
                try {
                    // getAttributes is null for non-element nodes, which throws here and returns
                    // an empty string.
                    Node result = n.getAttributes().getNamedItem(name);
                    if (result != null){
                        // The value is read from the attribute's first child text node; an
                        // attribute with an empty value has no child, so this throws and yields an
                        // empty string.
                        attr = result.getFirstChild().getNodeValue();
                    }
                }catch (Exception e){
                    return "";
                }
            }
        }
        return attr;
    }
    /**
     * getAttr
     * @param doc
     * @param nodeName
     * @param attrName
     * @return
     */
    public static String getAttr(Document doc, String nodeName, String attrName) {
        try {
            NodeList nl = doc.getElementsByTagName(nodeName);
            // Reads from the first element with that tag; a missing element makes item(0) null and
            // the result an empty string.
            return getAttr(nl.item(0) , attrName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
    
    /**
     * getAttr
     *
     * @param nodeName
     *            String (Element)
     * @param attrName
     *            Attribute
     *
     * @return attr Value of the specified Node
     */
    public String getAttr(String nodeName, String attrName) {
        return getAttr(xmlDoc, nodeName, attrName);
    }

    /**
     * getXML
     *
     * @param doc
     *            Document
     *
     * @return XML Content of the specified Document
     */
    public static String getXML(Document doc) {
       return getXML(doc,StringTool.getSystemEnc());
    }
    
    public static String getXML(Document doc,String enc){
      if (doc == null){
        return "";
      }
        TransformerFactory tfactory = TransformerFactory.newInstance();
      
        
        try {
            Transformer transformer = tfactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter result = new StringWriter();
            StreamResult result2 = new StreamResult(result);
            transformer.transform(source, result2);
            // The transformer writes characters; a new document is declared UTF-8 (a parsed one
            // keeps its own encoding), and the first line's "UTF-8" is renamed to enc.
            StringReader sin = new StringReader(result.toString());
            LineNumberReader ds = new LineNumberReader(sin);
            String linetmp = ds.readLine();
            linetmp = StringTool.replaceFirst(linetmp,"UTF-8",enc);
            String rt = linetmp;
            // readLine drops each line terminator; every later line is appended with "\n", while
            // the first line gets none and runs straight into the second.
            while ((linetmp = ds.readLine()) != null){
                rt += linetmp + "\n";
            }
            return rt;

        } catch (TransformerConfigurationException e) {
        } catch (TransformerException | UnsupportedEncodingException e) {
        }catch(IOException e){
        }
        // Any transformer or reader failure yields an empty string, the same as a null document.
        return "";
    }
    
    
    /**
     * getNodeList
     *
     * @param node
     *            node
     * @param elem
     *            elem
     *
     * @return NodeList
     */
    public static NodeList getNodeList(Node node, String elem) {
        if (node == null) {
            return null;
        }
        Element el = (Element)node;
        // el has the static type Element, so this picks the Element overload instead of recursing;
        // a non-element node fails the cast.
        return getNodeList(el,elem);
    }
    
    public static NodeList getNodeList(Element el , String elem){
      if (el==null) {
        return null;
      }
      // Matches descendants at any depth in document order, not only direct children.
      return el.getElementsByTagName(elem);
    }

    /**
     * getNodeList
     *
     * @param doc
     *            Document
     * @param elem
     *            elem
     *
     * @return Document NodeList
     */
    public static NodeList getNodeList(Document doc, String elem) {
        NodeList n = null;

        // A null document or an empty tag name gives null rather than an empty list, so callers
        // must check for null.
        if ((doc != null) && !elem.equals("")) {
            n = doc.getElementsByTagName(elem);
        }
        return n;
    }
    
    /**
     * getNodeList
     *
     * @param elem
     *            elem
     *
     * @return Document NodeList
     */
    public NodeList getNodeList(String elem) {
        return getNodeList(xmlDoc, elem);
    }
    /**
     * getFirstNode
     * @param list
     * @return
     */
    public static Node getFirstNode(NodeList list){
        Node n = null;
        if ((list != null) && ( list.getLength() > 0 )){
            // Skips leading text or comment nodes; a list with no element node gives null.
            int i=getNextElement(list,0);
            if (i>=0)
                return list.item(i);
        }
        return n;
    }
    
    /**
     * getNextElement
     * @param list
     * @param index
     * @return
     */
    public static int getNextElement(NodeList list, int index)
    {
        if (list == null)
            return -1;
        if (list.getLength() <= 0)
            return -1;
        // The scan includes index itself, so a caller that wants the element after position i must
        // pass i + 1.
        for (int i=index; i<list.getLength();i++) {
          if (list.item(i).getNodeType() == Node.ELEMENT_NODE){
               return i;
            }
        }
        return -1;
    }

    /**
     * getChildNodes
     * @param node
     * @return
     */
    public static NodeList getChildNodes(Node node){
        NodeList n = null;
        // Gives null rather than an empty list when there are no children, which getNodeValue
        // checks for.
        if ((node != null) && (node.hasChildNodes())) {
            n = node.getChildNodes();
        }
        return n;
    }
    
    /**
     * getXML
     *
     * @return XML Content
     */
    public  String getXML() {
      // After a load, the exact loaded text is returned with its original declaration and
      // formatting until a mutator clears the cache.
      if (!docsource.equalsIgnoreCase(""))
          return docsource;
        return  getXML(xmlDoc,xmlEncode);
    }
    
    /**
     * getRoot
     *
     * @return Root of xml Document
     */
    public  Element getRoot() {
        // Requires a loaded document, because the static getRoot dereferences xmlDoc.
        return getRoot(xmlDoc);
    }
    
    /**
     * getDoc
     *
     * @return xml Document
     */
    public  Document getDoc() {
        return xmlDoc;
    }
    
  public int create(){
    try{
      dbf = DocumentBuilderFactory.newInstance();
      // no external entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setExpandEntityReferences(false);
      // nodes built at parse time, not on first read: a document is read by several threads at once
      dbf.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      // If the parser rejects any of the features above, the exception skips creating the builder
      // and create returns -1.
      db = dbf.newDocumentBuilder();
      xmlDoc = null;
    }catch (ParserConfigurationException e){ 
        return -1;
    }     
    return 0;
  }
    
    
    public int load(String xmlFile) {
        if (xmlFile == null)
            return -4;
       
        FileInputStream fileIs;
        int intRt;

        try {
            fileIs = new FileInputStream(xmlFile);
           }
        catch (FileNotFoundException eFile) { return -4; }
        catch (SecurityException eSecurity) { return -5; }

        // The file stream is closed only after loadxml has read it fully; a failing close replaces
        // the parse result with -6.
        intRt = this.loadxml(fileIs);

        try {
            fileIs.close();
        }
        catch (IOException eio) {
            return -6;
        }

      

        fileIs = null;

        return intRt;
    }
    
    /*
    * @param xmlFile
    * @param isPathRelative 如果此參數為true時
    * xmlFile需為classpath資源路徑，
    * 如果此參數為false時
    * xmlFile需為檔案路徑
    * 
    */
   public int load(String xmlFile, boolean isPathRelative) {
      if (xmlFile == null)
         return -4;
      if (isPathRelative == true) {
         java.io.InputStream xmlInputStream = null;
         // A leading slash makes the path absolute from the classpath root; without one, it
         // resolves against this class's package.
         URL xmlURL = this.getClass().getResource(xmlFile);
         try {
            if (xmlURL == null) {
            	System.err.println(xmlFile + " Not Found!");
            } else {
               xmlInputStream = xmlURL.openStream();
            }
         } catch (IOException ioEx) {
            ioEx.printStackTrace();
            System.err.println("Can't open file inputstream:" + xmlFile);
         }
         // A missing or unopenable resource leaves the stream null, which loadxml reports as -4.
         return loadxml(xmlInputStream);
      } else {
         return load(xmlFile);
      }
   	}
    
    public int loadxml(String xml) {
        if (xml == null)
            return -4;

        try{
          // Trimming removes whitespace ahead of the XML declaration, which the parser would
          // otherwise reject; the text is then encoded with the system encoding.
          return loadxml(xml.trim().getBytes(StringTool.getSystemEnc()));
        }catch(UnsupportedEncodingException e){
          e.printStackTrace();
          return -4;
        }
    }
    
    public int loadxml(InputStream xml){
        if (xml == null)
            return -4;
        ArrayList<Byte> al = new ArrayList<>();
        int ib = 0;
        
        try{
            // Reads the whole stream one byte at a time into a list and then copies it into an
            // array; the stream is left open for the caller to close.
            while ((ib=xml.read())!=-1){
                java.lang.Byte b = new Byte( (byte) ib);
                al.add(b);
            }
            if (al.size()>0){
                byte[] bf;
                bf = new byte[al.size()];
                for (int i=0; i<al.size(); i++){
                    bf[i] = al.get(i).byteValue();
                }
                al.clear();
                al = null;
                return loadxml(bf);
            }else{
                // An empty stream returns -1, the same code as a parse error.
                return -1;
            }
        }catch (IOException e){
            return -2;
        }
    }
    
    public int loadxml(byte[] xml) {
        if (xml == null)
            return -4;
        try{
          // docsource is decoded with the system encoding, while the parser below reads the raw
          // bytes and follows the document's own declaration.
          docsource = new String(xml,StringTool.getSystemEnc());
        }
        catch(UnsupportedEncodingException e1){
          // An unsupported system encoding only empties the cache, so getXML falls back to
          // serializing.
          docsource = ""; 
        }
        ByteArrayInputStream bas = new ByteArrayInputStream(xml);
        
           try{
               xmlDoc = db.parse(bas);
        }catch(SAXException e){
               return -1;
        }catch(IOException e){
               return -2;
        }catch(IllegalArgumentException enull){
               return -3;
        }
        bas = null;
        return 0;
    }
    
    public void close(){ 
      // After close, db is null and no further load can parse; SystemConfig's static block closes
      // its bootstrap document this way once it has read it.
      db = null;
      dbf = null;
      xmlDoc = null;
    }
    
    public static void main(String[] args) {
      UITCXmlDoc u = new UITCXmlDoc();
      // Loads a classpath resource and ignores the result code.
      u.load("/com/ralnerel/common/config/D2binfo.xml",true);
    }

    public boolean createDoc() {
      return createDoc("catalog");
    }
      
    /**
     * Builds a document whose only element is an empty root with the given name, and loads it
     * through loadxml, so docsource then holds this text.
     */
    public boolean createDoc(String root) {
       String xmlstr = "<?xml version='1.0' encoding='Big5'?>\r\n";
       // Using SystemConfig here initializes that class if nothing has used it yet, which loads
       // its configuration files.
       xmlstr += "<!-- xmlns='http://www.vendor.example'  Build Date : "+SystemConfig.getDateFormatter().format(new Date())+"-->\r\n";
       xmlstr += "<"+root+">\r\n";
       xmlstr += "</"+root+">";
       if (loadxml(xmlstr) == 0){
          return true;
       }
       return false;
    }


    public Node addChild(Node root,String element) {
       if (xmlDoc != null){
          if (root != null){
           docsource = "";
           // The element is created by xmlDoc, so root must belong to the same document or
           // appendChild throws a DOM exception.
           Node newChild = xmlDoc.createElement(element);
           root.appendChild(newChild);
           return newChild;
          }
       }
       return null;
    }

    public Attr addAttribute(Node node, String attribute , String value ){
      if (xmlDoc != null){
         if (node != null){
            docsource = "";
            Attr attr = xmlDoc.createAttribute(attribute);
            attr.setValue(value);
            // setNamedItem replaces any existing attribute of the same name; node must be an
            // element, because other node types have no attribute map.
            node.getAttributes().setNamedItem(attr);
            return attr;
         }
      }
      return null;

    }

    public boolean setAttribute(Node node,String attribute,String value){
       if (xmlDoc != null){
          if (node != null){
             docsource = "";
             Node attr = node.getAttributes().getNamedItem(attribute);
             // An existing attribute has its text child rewritten; if it has none (an empty
             // value), control falls through and addAttribute replaces it with a new attribute.
             if (attr != null) {
               try{
                 attr = attr.getFirstChild();
                 if (attr != null){
                    attr.setNodeValue(value);
                    return true;
                 }
               }catch(Exception e){
                 return false;
               }
             }
             // Also reached when the attribute is absent, in which case it is added.
             addAttribute(node,attribute,value);
             return true;
          }
       }
       return false;
    }


    public boolean setNodeValue(Node node, String value ){
       if (xmlDoc != null){
          if (node != null){
            docsource = "";
            // Appends rather than replaces: an element holding "a" that is then set to "b" reads
            // back as "ab" through getNodeValue.
            Text e = xmlDoc.createTextNode(value);
            node.appendChild(e);
            return true;
          }
       }
       return false;
    }

}
