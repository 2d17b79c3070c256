/*
 * Runs remote transactions through Tom objects built from an XML input schema (SIF) and feeds
 * their results back into a session variable list. Each callTom overload first parses any schema
 * string and then picks a path: a document whose version value reads "2" goes through callTom2 or
 * doTom2 with a com.ralnerel.tom.Tom, and any other goes through doTom with the imported Tom. Both
 * builders walk the schema's nodes, copy session values (VAR) or literals (CONST) into the
 * transaction with setTA, run doTxn and hand back the result XML. That XML is merged into the
 * session either whole or through an output schema (SOF), and a failure is reported by writing
 * MSG-ID and returning null.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.tom.Tom;
import com.ralnerel.common.var.Vars;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TomToolkit extends Tom
{   
  private static final String SIF_ERROR = "" ;   
  private static final String SOF_ERROR = "" ;     
  /**
   * These are the codes that getTOMVarType returns for the schema's type attribute, and
   * callTom(Vars, String, boolean) switches on them.
   */
  private static final int PAGEVAR = 0 ;     
  private static final int SESSIONVAR = 1 ;     
  private static final int CONSTANTVAR = 2 ;    
     
  public TomToolkit()    
  {
  }      
  public TomToolkit(String tID)    
  {
    super(tID) ;    
  }       
  /**
   * PAGE, VAR and CONST match in any letter case. Any other text falls back to SESSIONVAR, so an
   * untyped field is read from the session. A null type throws at toUpperCase.
   */
  public static int getTOMVarType(String type)    
  {       
    type = type.toUpperCase() ;       
    if ( type.equals("PAGE") )  return (PAGEVAR) ;       
    if ( type.equals("VAR") )  return ( SESSIONVAR );       
    if ( type.equals("CONST") ) return ( CONSTANTVAR ) ;       
    return ( SESSIONVAR ) ;     
  }     
  
  /**
   * Works on a Vars session. It loads the schema and configures a com.ralnerel.tom.Tom from the
   * connection element's url, urltype and conntype attributes. It then sets one field per schema
   * element, runs the transaction and stores its message codes in the session.
   */
  public static com.ralnerel.tom.Tom callTom( Vars sessionVar, String sifsch, boolean isRelease ) 
  {       
    int i;       
    String typeValue , tomName , varName ;       
    NodeList nl; Node n;       
    UITCXmlDoc sif = new UITCXmlDoc();       
    // Only a negative load result counts as failure here, while the CVarList overloads reject any
    // nonzero result.
    if ( sif.loadxml(sifsch) < 0) 
    {         
      sif.close(); sif = null;         
      return ( null );       
    }       
    com.ralnerel.tom.Tom tom = new com.ralnerel.tom.Tom();     
       
    String txnid = sif.getNodeValue("") ; 
    tom.set_TxnID(txnid);       

    tom.set_TxnUrl(sif.getAttr("connection", "url"));       
    // A urltype of REF in any letter case selects URL type 1, and anything else selects 0.
    if ( sif.getAttr("connection", "urltype").equalsIgnoreCase("REF") )
      tom.set_UrlType(1);
    else 
      tom.set_UrlType(0);

    tom.setConnType(sif.getAttr("connection", "conntype").toUpperCase());          
       
    nl = sif.getNodeList("");       
       
    i = 0;       
    // getNextElement gives the index of an element to read, or a negative value that ends the
    // loop. i++ makes the next search start after the element just read.
    while ( i >= 0 ) 
    {         
      i = UITCXmlDoc.getNextElement(nl, i); 
      if ( i >= 0) 
      { 
        n = nl.item(i); 
        i++;          
        typeValue = UITCXmlDoc.getAttr(n, "type");
        tomName = UITCXmlDoc.getAttr(n, "tomname");          
        varName = UITCXmlDoc.getAttr(n, "value");          
        switch (getTOMVarType(typeValue)) 
        {           
          // PAGE fields are read but set nothing on the transaction.
          case PAGEVAR:             
                         break;    
          
          case SESSIONVAR:             
                         // The value attribute names the session variable whose value is sent
                         // under tomName.
                         tom.setTA(tomName, sessionVar.Item(varName).value);             
                         break;            
          
          case CONSTANTVAR:   
                         // For CONST, the value attribute itself is the literal that is sent.
                         tom.setTA(tomName, varName);             
                         break;         
        }//END SWITHC         
      }       
    }//END WHILE                
    // The return code of doTxn is not checked here; the outcome is reported only through the two
    // session entries below.
    tom.doTxn();
          
    // tom run result message code into session variable       
                
    sessionVar.add("SEND-RETN-CODE", tom.get_TxnMsg());       
    sessionVar.add("MSG-ID", tom.get_SysMsg());  
                
    // With isRelease true, the Tom is disposed and null is returned. A caller that needs
    // getResultXML must therefore pass false and dispose of the Tom itself, as the two-argument
    // overload does.
    if (isRelease) { tom.dispose(); tom = null; }       
    return ( tom );             
  } // End callTom ()     
   
  /**
   * Takes the result XML from the unreleased Tom and then disposes of it. When the schema fails to
   * load, this returns an empty string, not null.
   */
  public static String callTom( Vars sessionVar, String sifsch) 
  {       
    com.ralnerel.tom.Tom tom = callTom(sessionVar, sifsch, false) ;       
    if ( tom != null ) 
    { 
      String sof = tom.getResultXML(); 
      tom.dispose(); tom = null;         
      return (sof); 
    }       
    return ( "" ) ;     
  } // End callTom ();     
     

  /**
   * With isAdd true, the result is also merged into the session through callTom(CVarList,
   * UITCXmlDoc). With false, the schema always runs through doTom whatever its version value, and
   * only the result XML is returned.
   */
  public static String callTom(CVarList sessionVar, UITCXmlDoc xmlDoc, boolean isAdd)
  {   
    if ( isAdd )
    {
      return callTom( sessionVar, xmlDoc);
    }
    else
    {
      Tom tObj = new Tom() ;
      tObj = doTom(tObj , sessionVar, xmlDoc) ;
      if(tObj!=null)
      {
        return tObj.getResultXML();
      }
      else
      {
        return null;
      }
    }
  } // End callTom ()

  /**
   * Fills a com.ralnerel.tom.Tom from the input schema and runs it, returning false after writing
   * MSG-ID on any setup error. VAR nodes send the session value named by their value attribute,
   * formatted to the len attribute by UserTools.StringFmt when len is given. CONST nodes send
   * their literal, except TOM-CONN-TYPE, which sets the connection type instead, and nodes of
   * other types are skipped. True means only that the transaction was run, since a negative doTxn
   * result is logged and still returns true.
   */
  public static boolean doTom2(com.ralnerel.tom.Tom tObj , CVarList sessionVar, UITCXmlDoc SIFxmlDoc ) 
  {      
    
        
    NodeList nl = null;     
    
    String txnid = SIFxmlDoc.getNodeValue("") ;   
    nl = SIFxmlDoc.getNodeList("") ;     
    
    // A null node list stops the run before the transaction id is set.
    if ( nl == null ) 
    { 
      sessionVar.replace("MSG-ID" , "") ;    
      return ( false ) ; 
    }     
    tObj.set_TxnID(txnid);
    
    String typeValue = "" , lenValue = "";
    String tomName = "" , varValue = "";    
    int len = 0;
    int j;     
    for ( j = 0; j < nl.getLength(); j++) 
    {        
      try 
      {  
        typeValue = UITCXmlDoc.getAttr(nl.item(j), "type");              
        
        if ( typeValue.equals("VAR") )      
        {          
          tomName = UITCXmlDoc.getAttr(nl.item(j), "tomname");       
          varValue = sessionVar.get(UITCXmlDoc.getAttr(nl.item(j), "value"));       
          lenValue = UITCXmlDoc.getAttr(nl.item(j), "len");       
          // A non-numeric len makes parseInt throw. The exception is caught here and aborts the
          // whole request instead of skipping the field.
          if ( lenValue != null && !lenValue.equals("") ) 
          {             
            try 
            {              
              len = Integer.parseInt(lenValue);        
              varValue = UserTools.StringFmt(varValue, len);    
            }                       
            catch (Exception e ) 
            {  
               
              logDump(""+txnid+"" + ""+""+")");              
              logDump(e) ;             
              sessionVar.replace("MSG-ID" , "") ;  
              return ( false ) ;   
            }           
          }                   
          tObj.setTA(tomName, varValue);                
        }                
        
        if ( typeValue.equals("CONST") ) 
        {           
          tomName = UITCXmlDoc.getAttr(nl.item(j), "tomname");          
          varValue = UITCXmlDoc.getAttr(nl.item(j), "value");          
          // TOM-CONN-TYPE never becomes a field. Instead it overrides the connection type that the
          // caller set, such as the POST chosen in callTom2.
          if ( !tomName.equals("TOM-CONN-TYPE") )      
          {             
            tObj.setTA(tomName, varValue);     
          }     
          else 
          {             
            // Only GET or POST in any letter case is accepted, and it is passed on as written, not
            // uppercased. Any other value aborts the request with MSG-ID and MSG-DESC replaced.
            if ( varValue.toUpperCase().equals("GET") || varValue.toUpperCase().equals("POST") ) 
            { 
              tObj.setConnType(varValue);              
            }       
            else 
            {   
               
                logDump("TomToolKit setTA error ::【"+txnid+""+""+") ");          
                sessionVar.replace("MSG-ID" , "") ; 
                sessionVar.replace("MSG-DESC" , "") ;    
                return ( false ) ;   
            }                    
              
          }        
        }     
      }                     
      catch (Exception e) 
      { 
        // Any other exception while reading a node, such as a null type value making equals throw,
        // aborts the whole request.
        logDump("TomToolKit setTA error ::【"+txnid+""+""+") "); 
        logDump(e) ; 
        sessionVar.replace("MSG-ID" , "") ; 
        return ( false ) ;      
      }     
    }     
    //run tom begin!    
    int rt = tObj.doTxn(); 
    
    // A failure of the transaction itself is only logged. Callers see it through the Tom's
    // messages, not through this return value.
    if( rt < 0 )
    {
      logDump(""+txnid+""+rt);
    }
    return true ;                            
  } 
    
  /**
   * Builds a com.ralnerel.tom.Tom that posts to the document's url attribute and fills and runs it
   * with doTom2. It then merges every record field of the result XML into the session.
   */
  public static String callTom2( CVarList sessionVar, UITCXmlDoc xmlDoc ) 
  {   
    String svcurl = xmlDoc.getAttr("", "url") ;
        
        com.ralnerel.tom.Tom tObj = new com.ralnerel.tom.Tom() ;          
        tObj.set_TxnUrl(svcurl) ;
        tObj.set_UrlType(1);

        tObj.setConnType("POST");
        
    try 
    {          
            // A false from doTom2 has already written MSG-ID, so only null is returned here; the
            // finally block still disposes of the Tom.
            if (!doTom2( tObj, sessionVar , xmlDoc )) return ( null ) ;       
          
            String SOFXml = tObj.getResultXML() ;                   
      CVarListTool.buildVarList( CVarListTool.TYPE_RECORD, SOFXml, sessionVar);                   
      return ( SOFXml ) ;  

    }                 
    catch (Exception e) 
    {  
      e.printStackTrace();            
      sessionVar.replace("MSG-ID" , "9990") ;     
      return ( null ) ;                 
    }       
    finally 
    { 
      // The finally block runs after the return value is computed, so the result string has
      // already been taken when the Tom is disposed, on both success and failure.
      tObj.dispose(); 
      tObj = null; 
    } 
     
  }
  
  /**
   * When doTom returns null, this method writes MSG-ID 9990, replacing whatever doTom itself
   * wrote.
   */
  public static String callTom(CVarList sessionVar, UITCXmlDoc xmlDoc)
  {
    String ver = xmlDoc.getAttr("","") ;
    if (ver.equalsIgnoreCase("2"))
      return callTom2(sessionVar,xmlDoc) ;

    Tom tObj = new Tom() ;
    
    tObj = doTom(tObj , sessionVar,xmlDoc) ;
    
    if(tObj==null)
    {
      sessionVar.replace("MSG-ID" , "9990") ;
        return null;
    }
    String SOFXml = tObj.getResultXML() ;
    // buildVarList with TYPE_RECORD copies the result's record fields into the session, and the
    // same XML string is also returned.
    CVarListTool.buildVarList( CVarListTool.TYPE_RECORD, SOFXml, sessionVar);     
       
    return SOFXml;        

  } // End callTom()   

  /**
   * Runs the transaction like callTom(CVarList, UITCXmlDoc) and also copies the transaction and
   * system message codes and descriptions into the session. It then maps the result into session
   * variables. With no output schema, or one with no nodes, every result field is merged;
   * otherwise only result fields named by a schema entry are stored.
   */
  public static String callTom(CVarList sessionVar, UITCXmlDoc SIFxmlDoc, UITCXmlDoc SOFxmlDoc) 
  {    
    String typeValue = "" , tomName = "" , varName = "", SOFXml = "" , txnid="" ;
    
    NodeList nl;    
    String ver = SIFxmlDoc.getAttr("","") ;
    UITCXmlDoc xmlDoc = new UITCXmlDoc(); 

    if (ver.equalsIgnoreCase("2"))
    {
      String svcurl = SIFxmlDoc.getAttr("", "url") ;

      com.ralnerel.tom.Tom tObj = new com.ralnerel.tom.Tom() ;
      tObj.set_TxnUrl(svcurl) ;
      tObj.set_UrlType(1);

      tObj.setConnType("POST");
      try
      {
        if (!doTom2(tObj, sessionVar , SIFxmlDoc )) return null;
        SOFXml = tObj.getResultXML() ;   
        txnid = tObj.get_TxnID();
        SOFXml = tObj.getResultXML(); 
                 
            // These codes are copied only after a successful doTom2, because a false return exits
            // before them.
            sessionVar.replace("SEND-RETN-CODE", tObj.get_TxnMsg());
            sessionVar.replace("SEND-RETN-CODE-DESC", tObj.get_TxnMsgDesc());
            sessionVar.replace("MSG-ID" , tObj.get_SysMsg() ) ;
            sessionVar.replace("MSG-DESC" , tObj.get_SysMsgDesc()) ;
        }
      catch (Exception e)
      {
        e.printStackTrace();
        sessionVar.replace("MSG-ID" , "9990") ;
        return null;
      }
      finally 
      { 
        tObj.dispose(); 
        tObj = null; 
      } 
    }
    else
    {
    Tom tObj = new Tom() ;
    
    tObj = doTom(tObj , sessionVar,SIFxmlDoc) ;
    
    if(tObj==null)
    {
      sessionVar.replace("MSG-ID" , "9990") ;
      return null;
    }
    txnid = tObj.TxnID ;
    SOFXml = tObj.getResultXML() ;    
        
        sessionVar.replace("SEND-RETN-CODE", tObj.Message.getTXNMsgID());   
        sessionVar.replace("SEND-RETN-CODE-DESC",tObj.Message.getTxnMsgDesc());
    sessionVar.replace("MSG-ID" , tObj.Message.getSYSMsgID() ) ;
    sessionVar.replace("MSG-DESC" ,tObj.Message.getSYSMsgDesc());      
    tObj = null;
    }
       
    // A result that fails to parse returns null without changing MSG-ID.
    if ( xmlDoc.loadxml(SOFXml) != 0 ) 
    { 
      xmlDoc.close(); 
      xmlDoc = null; 
      
      return (null ) ;  
    }          
    nl = xmlDoc.getNodeList("RECORD");    
    
    NodeList recordChild = null ;     
    String nodeName = "";    
    String nodeValue = "";    
    NodeList argv = null;     
    if ( SOFxmlDoc != null ) 
      argv = SOFxmlDoc.getNodeList("") ;    
    int i =0, j, m = 0;    
    if( SOFxmlDoc == null || argv == null || argv.getLength() == 0 ) 
    {       
      CVarListTool.buildVarList( CVarListTool.TYPE_RECORD, SOFXml, sessionVar);            
    }      
    else
    {    
    
    try 
    { 
           
    // For each child of each RECORD element, the output schema entries are scanned in order, and
    // the first entry whose tomname equals the child's node name decides what is stored. Children
    // that match no entry are dropped. DOM names text nodes #text, so a text node matches only an
    // entry with that tomname.
    for ( i = 0; i < nl.getLength(); i++) 
    {       
      recordChild = nl.item(i).getChildNodes();       
      for ( j = 0; j < recordChild.getLength(); j++) 
      {                 
        nodeName="";nodeValue="";                   
        if ( recordChild.item(j) != null) 
        {     
          nodeName = recordChild.item(j).getNodeName();            
          // An element with no child gets an empty value. Otherwise the value is its first child's
          // node value, so <AMT>100</AMT> gives 100.
          if ( recordChild.item(j).getFirstChild() != null ) 
            nodeValue = recordChild.item(j).getFirstChild().getNodeValue();                      
          for ( m = 0; m < argv.getLength(); m++) 
          {                                     
            typeValue = UITCXmlDoc.getAttr(argv.item(m), "type");   
            if ( typeValue.equals("VAR"))           
            {                          
                tomName = UITCXmlDoc.getAttr(argv.item(m), "tomname"); 
                varName = UITCXmlDoc.getAttr(argv.item(m), "value");   
                if ( tomName.equals(nodeName ) ) 
                { 
                  // For example, an entry with tomname AMT and value TXN-AMT turns <AMT>100</AMT>
                  // into the session entry TXN-AMT = 100.
                  sessionVar.add(varName ,nodeValue); 
                  break;                
                }                         
            }                                     
            
            if ( typeValue.equals("CONST")) 
            { 
                tomName = UITCXmlDoc.getAttr(argv.item(m), "tomname");                  
                varName = UITCXmlDoc.getAttr(argv.item(m), "value");  
                if ( tomName.equals(nodeName) ) 
                { 
                  // A CONST entry stores the tomname itself, not the field's text, under the
                  // session name given in its value attribute.
                  sessionVar.add(varName, tomName); break;                 
                } 
            }                                
          }                   
        }              
      }  
          
    } 
    
    // This log line is written only on the mapping path, after all records are processed.
    logDump("Session Var List : \n" + UserTools.VarListToString(sessionVar,"")) ;            
      
    nl        = null;             
    recordChild    = null;             
    SOFxmlDoc    = null;          
    }         
        catch (Exception e)
        {
            // Any exception during mapping returns null, but the variables added before the
            // failure stay in the session.
            sessionVar.replace("MSG-ID", "");
            logDump(""+txnid+""+""+") "+nodeName) ;
            logDump(e) ;
            return ( null ) ;  
        }  
    }     
    // This clears only the local reference; the caller's document is not affected.
    SOFxmlDoc    = null;             
    return ( SOFXml ) ;     

  } // End callTom()      
  


   
  /**
   * Any nonzero load result counts as failure here.
   */
  public static String callTom( CVarList sessionVar, String sifschema )
  {       
    int rt = 0;
       
    UITCXmlDoc xmlDoc = new UITCXmlDoc();
    rt = xmlDoc.loadxml(sifschema) ;
    if(rt!=0){sessionVar.replace("MSG-ID" , "") ; return null;}

    return callTom( sessionVar, xmlDoc ) ;

  } // End callTom()

  public static String callTom( CVarList sessionVar, String sifschema, boolean isAdd)
  {
    int rt = 0;
      
    UITCXmlDoc xmlDoc = new UITCXmlDoc();
    rt = xmlDoc.loadxml(sifschema) ;
    if(rt!=0){sessionVar.replace("MSG-ID" , "") ; return null;}

    return callTom( sessionVar, xmlDoc, isAdd ) ;    
  } // End callTom()
  /**
   * Only the input schema's load result is checked. The output document is passed on as it loaded,
   * and the three-argument overload merges every result field when that document yields no nodes.
   */
  public static String callTom( CVarList sessionVar, String sifschema, String sofschema)
  {
    int rt = 0;
    UITCXmlDoc xmlDoc      = new UITCXmlDoc();
    UITCXmlDoc xmlDoc1    = new UITCXmlDoc();

    rt = xmlDoc.loadxml(sifschema) ;
    if(rt!=0){sessionVar.replace("MSG-ID" , "") ; return null;}

    rt= xmlDoc1.loadxml(sofschema) ;

    return callTom( sessionVar, xmlDoc, xmlDoc1 ) ;
  } // End callTom()

  /**
   * Uses the same node walk as doTom2, but on the imported Tom, whose id is set with setTxnID. It
   * returns the Tom after running it, or null with MSG-ID written on a setup error. A negative
   * doTxn result is only logged, so a non-null return does not mean the transaction succeeded.
   */
  public static Tom doTom(Tom tObj , CVarList sessionVar, UITCXmlDoc SIFxmlDoc ) 
  {      
    
        
    NodeList nl = null;     
    
    String txnid = SIFxmlDoc.getNodeValue("") ;   
    nl = SIFxmlDoc.getNodeList("") ;     
    
    if ( nl == null ) 
    { 
      sessionVar.replace("MSG-ID" , "") ;    
      return ( null ) ; 
    }     
    tObj.setTxnID(txnid);
    
    String typeValue = "" , lenValue = "";
    String tomName = "" , varValue = "";    
    int len = 0;
    int j;     
    for ( j = 0; j < nl.getLength(); j++) 
    {        
      try 
      {  
        typeValue = UITCXmlDoc.getAttr(nl.item(j), "type");              
        
        if ( typeValue.equals("VAR") )      
        {          
          tomName = UITCXmlDoc.getAttr(nl.item(j), "tomname");       
          varValue = sessionVar.get(UITCXmlDoc.getAttr(nl.item(j), "value"));       
          lenValue = UITCXmlDoc.getAttr(nl.item(j), "len");       
          if ( lenValue != null && !lenValue.equals("") ) 
          {             
            try 
            {              
              len = Integer.parseInt(lenValue);        
              varValue = UserTools.StringFmt(varValue, len);    
            }                       
            catch (Exception e ) 
            {  
               
              logDump(""+txnid+"" + ""+""+")");              
              logDump(e) ;             
              sessionVar.replace("MSG-ID" , "") ;  
              return ( null ) ;   
            }           
          }                   
          tObj.setTA(tomName, varValue);                
        }                
        
        if ( typeValue.equals("CONST") ) 
        {           
          tomName = UITCXmlDoc.getAttr(nl.item(j), "tomname");          
          varValue = UITCXmlDoc.getAttr(nl.item(j), "value");          
          if ( !tomName.equals("TOM-CONN-TYPE") )      
          {             
            tObj.setTA(tomName, varValue);     
          }     
          else 
          {             
            if ( varValue.toUpperCase().equals("GET") || varValue.toUpperCase().equals("POST") ) 
            { 
              tObj.setConnType(varValue);              
            }       
            else 
            {   
               
                logDump("TomToolKit setTA error ::【"+txnid+""+""+") ");          
                sessionVar.replace("MSG-ID" , "") ; 
                sessionVar.replace("MSG-DESC" , "") ;    
                return ( null ) ;   
            }                    
              
          }        
        }     
      }                     
      catch (Exception e) 
      { 
        logDump("TomToolKit setTA error ::【"+txnid+""+""+") "); 
        logDump(e) ; 
        sessionVar.replace("MSG-ID" , "") ; 
        return ( null ) ;      
      }     
    }     
    //run tom begin!    
    int rt = tObj.doTxn(); 
    
    if( rt < 0 )
    {
      logDump(""+txnid+""+rt);
    }

    // These assignments clear only local references; the caller's document and list are not
    // affected.
    SIFxmlDoc = null; 
    nl = null;     


    
    return ( tObj ) ;        
                
  }      
  /**
   * Every log line goes to FileLog under the node name txntom.
   */
  protected static void logDump(String msg)
  {
    String nodeName = "txntom";
    FileLog.dump(msg, "", nodeName, true) ;
  }
  /**
   * Logs the message and then the full stack trace, captured as text through a StringWriter. If
   * that fails, a fixed line is logged instead.
   */
  protected static void logDump(Exception e)
  {
    try
    {
      logDump(e.getMessage());
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      logDump(sw.toString());
    }
    catch(Exception e2)
    {
      logDump("Fail to printStackTrace.");
    }
  }
  
  /*
   * Copies the fields of every RECORD element in the SOF XML into the session variables.
  */
  
  public static void buildTomSoftoVar(String sof, CVarList sessionVar)
  {
      // A result that fails to load adds nothing and reports no error. Each element child is added
      // under its own name, unlike the schema-driven mapping in callTom.
      UITCXmlDoc doc = new UITCXmlDoc();
      if(doc.loadxml(sof)==0)
      {
          NodeList nl = doc.getNodeList("RECORD");
          
          int i = 0 ;
            while ( i >= 0 )
            {
                i = UITCXmlDoc.getNextElement(nl, i) ;
                if ( i >= 0)
                {
                    NodeList nl2 = UITCXmlDoc.getChildNodes(nl.item(i)) ;
                    // The index is incremented before the inner loop, so the next record search
                    // starts after this record.
                    i ++ ;
                    int j = 0 ;
                    while ( j >= 0 )
                    {
                        j = UITCXmlDoc.getNextElement(nl2, j) ;
                        if ( j >= 0 )
                        {
                            Node n = nl2.item(j) ; j ++ ;
                            String vname = UITCXmlDoc.getNodeName(n) ;
                            String value = UITCXmlDoc.getNodeValue(n) ;
                            sessionVar.add(vname, value);
                        }
                    }
                }
            }
      }
  }
  
  public static void main(String[] args)   
  {            
    
    
  } 
}
