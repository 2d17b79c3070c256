/*
 * Builds a session variable list from an XML node. Default status entries are added first. Each
 * child node is then stored under its trimmed, uppercased name with its trimmed value, passed
 * through TxnSecurity when the child has a SECURITY attribute.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;

import java.text.SimpleDateFormat;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TxnSession
{
  static protected final SimpleDateFormat logTimeFormatter = new SimpleDateFormat("");
  public TxnSession()
  {
  }

  /**
   * ISWORKDAY starts at 0. MSGID is 0000 when there are child nodes, and 3000 when the list is
   * null or empty.
   */
  public static void createSessionVar ( CVarList sessionVar, NodeList nl )
  {
    sessionVar.add("ISWORKDAY" , "0" );
    if ( nl != null && nl.getLength() != 0 )
    {
      sessionVar.add("MSGID","0000");
      sessionVar.add("MSG-DESC","0000");
      sessionVar.add("","0000");
      sessionVar.add("TXN-MSG-DESC","0000");
    }
    else
    {
      sessionVar.add("MSGID","3000");
      sessionVar.add("MSG-DESC","3000");
      sessionVar.add("","0000");
      sessionVar.add("TXN-MSG-DESC","0000");
    }
  }

  public static CVarList createSessionVar ( Node node )
  {
    int i = 0 ;
    CVarList session = new CVarList() ;
    NodeList nl = UITCXmlDoc.getChildNodes(node) ;
    // The defaults go in before the loop, so the loop's replace calls act on entries that already
    // exist for those names.
    TxnSession.createSessionVar ( session , nl ) ;
    for ( i = 0 ; i < nl.getLength() ; i ++ )
    {
      System.out.print ( nl.item(i) ) ;
      // The SECURITY value is trimmed and uppercased before it selects the mode.
      String stmp = UITCXmlDoc.getAttr(nl.item(i),"SECURITY") ;
      if ( stmp != null && ! stmp.equals("") )
        session.replace ( UITCXmlDoc.getNodeName(nl.item(i)).trim().toUpperCase() ,
                          TxnSecurity.eTxnSecurity ( UITCXmlDoc.getValue(nl.item(i)).trim() , stmp.trim().toUpperCase() ) ) ;
      else
        session.replace ( UITCXmlDoc.getNodeName(nl.item(i)).trim().toUpperCase() ,
                          UITCXmlDoc.getValue(nl.item(i)).trim() ) ;
    }
    return session ;
  }
}
