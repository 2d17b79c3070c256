/*
 * Fills CVarList name/value lists from XML documents and from JDBC result sets. The generic
 * conversion walks an element tree depth first. The SIF and buildVarList paths read the children
 * of each RECORD element and decrypt any child whose SECURITY attribute is non-empty through
 * NcrSecurity.SysDesFun. buildVarList also copies fixed header fields, reports failure through
 * MSG-ID and the BUILD_ codes, and stamps the system date and time on success. buildDBData stores
 * each column under its name prefixed with DB_.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CVarListTool
{
	/**
	 * Record-handling modes for buildVarList: only TYPE_RECORD reads RECORD children, and the
	 * other modes copy the header fields alone.
	 */
	public static final int TYPE_RECORD       = 1 ;
	public static final int TYPE_CHG_SOF_TAG  = 2 ;
	public static final int TYPE_CONTENT      = 3 ;
		
	/**
	 * Return codes of buildVarList.
	 */
	public static final int BUILD_FINISH 	= 0 ;
	public static final int BUILD_FAIL    = -1 ;
	
	/**
	 * Written to MSG-ID when the document has no TxnID or when reading the records throws.
	 */
	public static final String ARGV_NOT_FOUND = "PA005" ;
	
	/**
	 ************************************************************************ 
	 * <P><B>將XML轉換成CVarList物件輸出</B></p>
	 * @param root 欲轉換的Node物件
	 * @param var 欲輸出的CVarList物件
	 */
	public static void convertXmlToVarList(Node root, CVarList var)
	{
		// Adds the node before its child elements, so <A><B/><C/></A> yields A, B, C in that
		// order.
		String vname = UITCXmlDoc.getNodeName(root);
		String value = UITCXmlDoc.getNodeValue(root);
		var.add(vname,value);
		
		NodeList nl = UITCXmlDoc.getChildNodes(root);
		for (int i = 0; i >= 0;) 
		{
			i = UITCXmlDoc.getNextElement(nl, i);
			if (i >= 0) 
			{       	
				Node n = nl.item(i);
				i++;
				convertXmlToVarList(n,var);
			}
		}
	}
	
	/**
	 ************************************************************************ 
	 * <P><B>將XML轉換成CVarList物件輸出</B></p>
	 * @param doc 欲轉換的UITCXmlDoc物件
	 * @param var 欲輸出的CVarList物件
	 */
	public static void convertXmlToVarList(UITCXmlDoc doc,CVarList var)
	{
		Node root = doc.getRoot();
		convertXmlToVarList(root, var);
	}
	
	/**
	 ************************************************************************ 
	 * <P><B>將動態的XML輸出一個CVarList物件</B></p>
	 * @param doc 欲轉換的UITCXmlDoc
	 * @return CVarList 欲輸出的CVarList物件
	 */
	public static CVarList convertXmlToVarList(UITCXmlDoc doc)
	{
		CVarList var = new CVarList();
		convertXmlToVarList(doc, var);
		return var;
	}
	
	/**
	 ************************************************************************ 
	 * <P><B>將SIF(UITCXmlDoc)轉換成CVarList物件輸出</B></p>
	 * @param sif 欲轉換的UITCXmlDoc物件
	 * @return CVarList 輸出的CVarList物件
	 */
	public static CVarList convertSIFToVarList(UITCXmlDoc sif)
	{
		CVarList session = new CVarList();
		// A null document gives an empty list rather than an error.
		if (sif == null)
			return session;
		
		NodeList nl = sif.getNodeList("RECORD") ;
		int i=0, j=0 ;
		FileLog.dump("Convert SIF(UITCXmlDoc) To CVarList..." ,"CVarListTool_", "txnrec",true) ;
		for( i=0;i>=0; )
		{
			i = UITCXmlDoc.getNextElement(nl, i) ;
			if( i >= 0 )
			{
				// Only the direct child elements of each RECORD are read, and each becomes one
				// entry, so a name repeated across records accumulates values.
				NodeList cnl = UITCXmlDoc.getChildNodes(nl.item(i)) ;
				i++;
				for( j=0;j>=0; )
				{
					j = UITCXmlDoc.getNextElement(cnl, j) ;
					if( j >= 0 )
					{
						Node n = cnl.item(j) ;
						j++;
						String vname = UITCXmlDoc.getNodeName(n) ;
						String value = UITCXmlDoc.getNodeValue(n)  ;
						String nodeSecurity;
						nodeSecurity = UITCXmlDoc.getAttr(n, "SECURITY");
						// Any non-empty SECURITY attribute marks the value as encrypted; it is
						// decrypted before storing and masked in the log.
						boolean isSecurityField = nodeSecurity != null && !nodeSecurity.equalsIgnoreCase("");
						if(isSecurityField)
						{
							value = NcrSecurity.SysDesFun(value,0);
						}
						session.add(vname, value) ;
						FileLog.dump("  vname="+vname+"  ===>  value="+(isSecurityField ? "********" : value),"CVarListTool_", "txnrec", true) ;
					}
				}
			}
		}						
		return session ;
	}
	
	 /**
	 ************************************************************************ 
	 * <P><B>組成CVarList資料陣列。</B></p>
	 * @param xmlStr XML字串
	 * @param varList CVarList
	 * @param type RECORD 標記種類 : 參照class static TYPE_RECORD....
	 * @return BUILD_FAIL(-1) or BUILD_FINISH(0)
	 */
	 public static int buildVarList(int type , String xmlStr , CVarList varList )
	 {
	 	// Blank input fails without touching varList.
	 	if(xmlStr == null || xmlStr.trim().equals(""))
	 	{
			FileLog.stdOut("CVarListTools：XML IS NULL") ;
	 		return BUILD_FAIL ;
	 	}
	 	
	 	UITCXmlDoc xmlDoc = new UITCXmlDoc() ;
	  	// An unparsable string sets MSG-ID to 9990 before failing, unlike the missing-TxnID case,
	  	// which uses ARGV_NOT_FOUND.
	  	if( xmlDoc.loadxml(xmlStr) != 0 )	// XML格式錯誤
		{
			FileLog.stdOut("CVarListTools：XML 格式錯誤 ： \n "+xmlStr) ;
			varList.replace("MSG-ID","9990");
			xmlDoc = null;
			return BUILD_FAIL ;
		}		

		return buildVarList(type , xmlDoc , varList ) ;

	 }
	 
	/**
	 ************************************************************************ 
	 * <p>
	 * <h4>組成CVarList資料陣列</h4>
	 * </p>
	 * 
	 * @param xmlDoc  parse之後的XML物件
	 * @param varList CVarList物件
	 * @param type RECORD 標記 標記種類有 三種 參照class static TYPE_RECORD....
	 * @return 是BUILD_FAIL(-1) 或BUILD_FINISH(0)
	 */
	 public static int buildVarList(int type , UITCXmlDoc xmlDoc , CVarList varList )
	 {
		// TxnID must be present; otherwise MSG-ID is the only entry written.
		if( xmlDoc == null || xmlDoc.getNodeValue("TxnID") == null )
		{
			varList.replace("MSG-ID",ARGV_NOT_FOUND);
			return BUILD_FAIL ;
		}
		
		
		// Header fields use replace, while record fields below use add, so in main the four RECORD
		// elements leave four SEND-DATE entries.
		varList.replace("TxnID",xmlDoc.getNodeValue("TxnID")) ;
		varList.replace("SEND-RETN-CODE",xmlDoc.getNodeValue("SEND-RETN-CODE")) ;
		varList.replace("SEND-RETN-CODE-DESC",xmlDoc.getNodeValue("SEND-RETN-CODE-DESC")) ;
		varList.replace("SEND-ERROR-TXNID",xmlDoc.getNodeValue("SEND-ERROR-TXNID")) ;
		varList.replace("SEND-TXN-DESC",xmlDoc.getNodeValue("SEND-TXN-DESC")) ;
		varList.replace("MSG-DESC",xmlDoc.getNodeValue("MSG-DESC")) ;	
		varList.replace("MSG-ID",xmlDoc.getNodeValue("MSG-ID")) ;	

		NodeList record = xmlDoc.getNodeList("RECORD") ;
		NodeList recordChild = null ;
		String nodeName = "";
		String nodeValue = "";
		
		// Any type other than TYPE_RECORD skips the record loop and goes straight to the
		// timestamps.
		switch(type)
		{
			case TYPE_RECORD :
			{
				try{
					int i=0 , j=0 ;
					for( i=0;i>=0; )
					{
						i = UITCXmlDoc.getNextElement(record, i) ;
						if( i >= 0 )
						{
							recordChild = record.item( i ).getChildNodes() ;
							i++;
							for( j=0;j>=0; )
							{
								j = UITCXmlDoc.getNextElement(recordChild, j) ;
								nodeName = "";
								nodeValue = "";
								if( j >= 0 )
								{
									Node node = recordChild.item(j) ;
									j++;
									nodeName = UITCXmlDoc.getNodeName(node) ;
									// SECURITY 屬性有值時，節點值需解密
									String nodeSecurity;
									nodeSecurity = UITCXmlDoc.getAttr(node, "SECURITY");                             
									nodeValue = UITCXmlDoc.getNodeValue(node) ;

                                    // Values are decrypted with mode 0 only when the attribute is
                                    // non-empty; otherwise the raw text is kept.
                                    if(nodeSecurity != null && !nodeSecurity.equalsIgnoreCase(""))
									{
										nodeValue = NcrSecurity.SysDesFun(nodeValue,0);
									}
									
									varList.add(nodeName, nodeValue) ;
								}
							}
						}
					}					
				} catch (Exception e) {
					// On any exception, the header fields and records already added stay in
					// varList; MSG-ID is reset and BUILD_FAIL is returned.
					FileLog.dump("CVarListTool ERROR  : "+e.toString(),"trace_","stdtrace",true);
					xmlDoc = null;
					recordChild = null;
					record = null;
					varList.replace("MSG-ID",ARGV_NOT_FOUND);
					return BUILD_FAIL ;
				}
			}
				break;
			case TYPE_CHG_SOF_TAG :
				break;
			default:
		}
		record = null;
		recordChild = null;
		xmlDoc = null;
		
		// Timestamps are set only on success, after all records are read.
		varList.replace("SYSDATE",UserTools.getSYSDate(0));
		varList.replace("SYSTIME",UserTools.getSYSTime(0)) ;
		varList.replace("CURRENTTICK",UserTools.getSYSTime(1)) ;
		varList.replace("CURRTIME",UserTools.getSYSTime(2)) ;
		
		return BUILD_FINISH ;
	}

	/**
	 ************************************************************************ 
	 * <p>
	 * <h4>從ResultSet寫入資料到SessionVar</h4>
	 * </p>
	 * 
	 * @param rs  ResultSet物件
	 * @param sessionVar CVarList物件
	 * @return 是否成功  (true、false)
	 */
	public static boolean buildDBData(ResultSet rs, CVarList sessionVar)
	{
		// A null ResultSet reports failure without touching sessionVar.
		if (rs == null)
		{
			return false;
		}

		try
		{
			String fieldName = "";
			String fieldType = "";

			// Every row adds one entry per column, so with three rows each DB_ name gets three
			// values.
			while (rs.next())
			{
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					fieldName = rs.getMetaData().getColumnName(i);
					fieldType = rs.getMetaData().getColumnTypeName(i)
							.toUpperCase();
					// DATE and DECIMAL columns are stored as text, with an empty string for SQL
					// NULL; other types keep the result of getString, which may be null.
					if (fieldType.equals("DATE"))
					{
						sessionVar.add("DB_" + fieldName, Objects.toString(rs.getDate(fieldName), ""));
					}
					else if (fieldType.equals("DECIMAL"))
					{
						sessionVar.add("DB_" + fieldName,
								Objects.toString(rs.getBigDecimal(fieldName), ""));
					}
					else
					{
						sessionVar.add("DB_" + fieldName,rs.getString(fieldName));
					}
				}
			}
		}
		catch (SQLException e)
		{
			// A SQL error stops reading, but entries from earlier rows remain, and false is
			// returned.
			e.printStackTrace();
			return false;
		}

		return true;
	}
	 
	/**
	 * Sample run that parses a fixed Big5 reply with four RECORD elements and prints the resulting
	 * list.
	 */
	public static void main(String args[])
	{
		String str = "<?xml version='1.0' encoding='Big5'?>"+
					  "<SEND>"+
					         "<TxnID>IBKUPDNICX        "+
					         "<SEND-CODE>IBKUPDNICX</SEND-CODE>"+
					        "        <SEND-RETN-CODE>PD501</SEND-RETN-CODE>"+
					        "        <SEND-RETN-CODE-DESC>交易失敗；查無此資料</SEND-RETN-CODE-DESC>"+
					        "        <SEND-ERROR-TXNID>DBISEAICUST</SEND-ERROR-TXNID>"+
					        "        <SEND-TXN-DESC>null</SEND-TXN-DESC>"+
					        "        <RECORD type='SEND-REC' recno='1'>"+
					        "               <SEND-DATE>95/06/20</SEND-DATE>"+
					        "        </RECORD>"+
					        "        <RECORD type='SEND-REC' recno='2'>"+
					        "               <SEND-DATE>95/06/21</SEND-DATE>"+
					        "        </RECORD>"+
					        "        <RECORD type='SEND-REC' recno='3'>"+
					        "               <SEND-DATE>95/06/19</SEND-DATE>"+
					        "        </RECORD>"+
					        "        <RECORD type='SEND-REC' recno='4'>"+
					        "               <SEND-DATE>95/05/04</SEND-DATE>"+
					        "        </RECORD></TxnID>"+
					        "<SYSMSG>"+
					        "        <MSG-ID>0000</MSG-ID>"+
					        "        <MSG-DESC>Transaction done successfully.</MSG-DESC>"+
					        "</SYSMSG>"+
					        "</SEND>";
		CVarList cvl = new CVarList();
		System.out.println("str="+str);
		// a is BUILD_FINISH when TxnID is found and the records are read, and BUILD_FAIL
		// otherwise.
		int a = buildVarList(TYPE_RECORD,str,cvl);
		
		int sz = cvl.size("SEND-DATE");
		// index is sized to the number of SEND-DATE entries and passed to sortByVname.
		int[] index = new int[sz];
		cvl.sortByVname("SEND-DATE",index);
		System.out.println("a="+a);
		System.out.println(com.ralnerel.common.utilities.UserTools.VarListToString(cvl));
		
	}
}
