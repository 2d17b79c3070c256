/*
 * Runs one remote transaction as a client. Input fields set with setTA, together with the
 * transaction ID, are written into an XML RECORD request that TomSkt sends to a resolved URL, and
 * the XML reply is parsed into status messages and result records. doTxn takes the URL from the
 * explicit address, a named system config node or the default_tom node, then calls
 * buildOutputData. That method fills _SysMsg and the other messages and groups every RECORD
 * element under its upper-cased TYPENAME in _oRecord, which length_sof, getSofDataSize and the
 * getSofData methods read by type name, index and field. reset clears inputs and outputs so one
 * instance can run another transaction.
 */
package com.ralnerel.tom;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.SocketTool;
import com.ralnerel.common.var.VarItem;
import com.ralnerel.common.var.VarList;
import com.ralnerel.common.var.Vars;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Tom {
	
	public final static int URLTYPEADDRESS = 0; /* URL TYPE = URL ADDRESS */
	public final static int URLTYPEREF = 1; /* URL TYPE = TOM SERVICE REFERENCE POINT */
	
	private String _TxnID = "";
	private String _TxnMsg = "";
	private String _SysMsg = "";
	private String _SysMsgDesc = "";
	private String _TxnMsgDesc = "";
	private String _TxnUrl = "";
	private String _TxnType = "";
	private int _UrlType = URLTYPEADDRESS;

	/**
	 * Raw reply XML; it stays empty when the send fails, which buildOutputData reports as 9990.
	 */
	private String _Sof = "";
	private String strConnType = "GET";
	
	/**
	 * Passed to TomSkt.doSend; a URLTYPEREF target overrides it from the istom attribute of its
	 * config node.
	 */
	private int _istom = 1;
	
	/**
	 * One VarList per upper-cased TYPENAME, each holding one Vars per RECORD element of that type.
	 */
	private ArrayList _oRecord = new ArrayList();
	
	/**
	 * Input fields in insertion order, written into the request after REVE-CODE.
	 */
	private CVarList _iField = new CVarList();

	public Tom() {

	}

	/**
	 * @param tID Transaction ID
	 */
	public Tom(String tID) {
		if (tID != "") {
			set_TxnID(tID);
		}
	}

	public String get_TxnID() {
		return _TxnID;
	}

	public void set_TxnID(String txnID) {
		_TxnID = txnID;
	}

	public String get_TxnUrl() {
		return _TxnUrl;
	}

	public void set_TxnUrl(String txnUrl) {
		_TxnUrl = txnUrl;
	}

	public String get_Sof() {
		return _Sof;
	}

	public String get_SysMsg() {
		return _SysMsg;
	}
	
	public int get_istom() {
		return _istom;
	}

	public void set_istom(int i) {
		_istom = i;
	}	
	
	/**
	 * 0: URL ADDRESS (DEFAULT) <br>
	 * 1: TOM SERVICE URL REFERENCE NODE NAME
	 * @return
	 */
	public int get_UrlType() {
		return _UrlType;
	}

	/**
	 * 0: URL ADDRESS (DEFAULT) <br>
	 * 1: TOM SERVICE URL REFERENCE NODE NAME
	 * @param urlType
	 */
	public void set_UrlType(int urlType) {
		_UrlType = urlType;
	}

	public void set_TxnType(String TxnType) {
		this._TxnType = TxnType;
	}

	public String getStrConnType() {
		return strConnType;
	}

	public void setStrConnType(String strConnType) {
		this.strConnType = strConnType;
	}

	public String get_SysMsgDesc() {
		return _SysMsgDesc;
	}

	public String get_TxnMsg() {
		return _TxnMsg;
	}

	public String get_TxnType() {
		return _TxnType;
	}

	public String get_TxnMsgDesc() {
		return _TxnMsgDesc;
	}
    
	/**
	 * Get Service Input Format by XML format
	 * @return
	 */
	public String getSIF(){
		return buildSIF();
	}
	
	/**
	 * build SIF
	 * @return
	 */
	private String buildSIF(){
		// REVE-CODE always comes first from _TxnID and is skipped among the fields, so it appears
		// once; for example, ID X1 with field A=1 gives REVE-CODE X1, A 1, then this host's IP
		// address, TXNTYPE and empty PBX-SID, TXN-SNO and MAIN-TXN-LOG-ID.
		int i = 0;
		String ret = "";
		UITCXmlDoc sifdoc = new UITCXmlDoc();
		sifdoc.createDoc();
		
		Node n = sifdoc.addChild(sifdoc.getRoot(), "RECORD");
		sifdoc.addAttribute(n, "xmlns", "");
		
		Node n2 = sifdoc.addChild(n, "REVE-CODE");
		sifdoc.setNodeValue(n2, _TxnID);
				
		for (i = 0; i < _iField.size(); i++) {
			if (!_iField.getName(i).equalsIgnoreCase("REVE-CODE")) {
				n2 = sifdoc.addChild(n, _iField.getName(i));
				sifdoc.setNodeValue(n2, _iField.get(i));
			}
		}
		
		n2 = sifdoc.addChild(n, "IPADDR");
		sifdoc.setNodeValue(n2, SocketTool.getHostIPAddress());
		
		n2 = sifdoc.addChild(n, "TXNTYPE");
		sifdoc.setNodeValue(n2, _TxnType);

		n2 = sifdoc.addChild(n, "PBX-SID");
		sifdoc.setNodeValue(n2, "");

		n2 = sifdoc.addChild(n, "TXN-SNO");
		sifdoc.setNodeValue(n2, "");

		n2 = sifdoc.addChild(n, "MAIN-TXN-LOG-ID");
		sifdoc.setNodeValue(n2, "");
		
		ret = sifdoc.getXML();
		sifdoc.close();
		sifdoc = null;
		return ret;
	}
	
	/**
	 * reset all input and output data.
	 */
	public void reset() {
		_TxnID = "";
		_TxnMsg = "";
		_SysMsg = "";
		_SysMsgDesc = "";
		_TxnMsgDesc = "";
		_TxnUrl = "";
		_UrlType = URLTYPEADDRESS;
		_Sof = "";
		strConnType = "GET";
		_istom = 1;
		// Each stored VarList is disposed before new collections replace both lists.
		for (int i = 0; i < _oRecord.size(); i++) {
			VarList vl = (VarList) _oRecord.get(i);
			vl.dispose();
		}
		_oRecord = null;
		_iField.destoryCVarList();
		_iField = null;
		_oRecord = new ArrayList();
		_iField = new CVarList();
	}

	/**
	 * dispose
	 */
	public void dispose() {
		for (int i = 0; i < _oRecord.size(); i++) {
			VarList vl = (VarList) _oRecord.get(i);
			vl.dispose();
		}
		_oRecord.clear();
		_oRecord = null;
		_iField.destoryCVarList();
	}

	public void setTxnID(String id) {
		_TxnID = id;
	}

	public void setConnType(String strConnType) {
		// Trims and upper-cases the value, so " post " becomes POST, whereas setStrConnType stores
		// its argument as given.
		this.strConnType = strConnType.trim().toUpperCase();
	}
	
	public void setTA(String name, String value) {
		// An empty name is ignored, REVE-CODE goes to the transaction ID, and replace keeps every
		// other name to a single entry.
		if ("".equals(name))
			return;
		if (name.equalsIgnoreCase("REVE-CODE")){
			setTxnID(value);
		}
		else{
			_iField.replace(name, value);
		}
	}

	/**
	 * do TOM transaction with URL address. <br>
	 * UrlType is set to URLTYPEADDRESS.
	 * @param url
	 * @return
	 */
	public int doTxn(String url) {		
		_TxnUrl = url;
		_UrlType = URLTYPEADDRESS;
		return doTxn();
	}

	/**
	 * do TOM transaction with set TOM URL.<br>
	 * if TOM URL is blank, then use default TOM SERVICE URL. <br>
	 * if UrlType is URLTYPEADDRESS the url is Address. <br>
	 *(Default)
	 * if UrlType is URLTYPEREF the url is reference node name in TOM service
	 * @return
	 */
	public int doTxn() {	    
			// Always returns 0; the outcome is read from get_SysMsg, which is 9990 when no usable
			// reply came back.
			try {									    
				String TOTA = buildSIF();
				Node n = null;	
				String url = "";
			    TomSkt sktObj = new TomSkt();	
			    
				if (_TxnUrl.equals("")) {
				    n = SystemConfig.getSystemConfigNode("default_tom");
					url = UITCXmlDoc.getAttr(n,"protocol") + "://" +
					      UITCXmlDoc.getAttr(n,"host") + ":" +
					      UITCXmlDoc.getAttr(n,"port") + "/" +
					      UITCXmlDoc.getAttr(n,"service");
					n = null;					
				} else {
					switch (_UrlType) {
					case URLTYPEADDRESS:
						url = _TxnUrl;
						break;
					case URLTYPEREF:
						n = SystemConfig.getSystemConfigNode(_TxnUrl);
						url = UITCXmlDoc.getAttr(n,"protocol") + "://" +
						      UITCXmlDoc.getAttr(n,"host") + ":" +
						      UITCXmlDoc.getAttr(n,"port") + "/" +
						      UITCXmlDoc.getAttr(n,"service");
						try{
							// A missing or non-numeric istom attribute falls back to 1.
							_istom = Integer.parseInt(UITCXmlDoc.getAttr(n,"istom"));
						}
						catch(Exception e){
							_istom = 1;
						}						
						n = null;
						break;
					}
				}	
				// call TOMSERVICE.doSend
				int rc = sktObj.doSend(TOTA,url,strConnType,_istom);						
				// Any nonzero code from doSend discards the result, so buildOutputData reports
				// 9990.
				if (rc == 0) {
					_Sof = sktObj.strResult;
				} else {					
					_Sof = "";
				}
				// build output data
			    buildOutputData();
			    
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
				// A failure before the reply is read is reported as 9990, as a failed send is.
				_Sof = "";
				buildOutputData();
			}
		return 0;
	}
	
	/**
	 * get output TOM data with XML format.
	 * @return
	 */
	public String getResultXML(){
		return _Sof;
	}

	/**
	 * build the output data
	 */
	private void buildOutputData(){
		// An empty reply and one that loadxml rejects with a negative result both set 9990 and add
		// no records.
		if (_Sof.equals("")) {
			_SysMsg = "9990";
			_SysMsgDesc = "主機暫停服務";
			return;
		} 
		UITCXmlDoc doc = new UITCXmlDoc();
		if (doc.loadxml(_Sof) < 0) {
			doc.close();
			doc = null;
			_SysMsg = "9990";
			_SysMsgDesc = "主機暫停服務";
			return;
		}		
        _SysMsg = doc.getNodeValue("MSG-ID");
	    _SysMsgDesc = doc.getNodeValue("MSG-DESC");
		_TxnMsg = doc.getNodeValue("SEND-RETN-CODE");
		_TxnMsgDesc = doc.getNodeValue("SEND-RETN-CODE-DESC");
        NodeList recList = doc.getNodeList("RECORD");
		int i = 0;
		// Steps through recList with getNextElement, moving past each index it returns until it
		// returns a negative value.
		while (i >= 0) {
			i = UITCXmlDoc.getNextElement(recList, i);
			if (i >= 0) {
				Node n = recList.item(i);
				buildFields(n);
				i++;
			}
		}
		doc.close();
		doc = null;		
    }
	
	private int indexof_sof(String typeName){
		VarList vl = null;		
		// Upper-cases the name because keys are stored upper-cased, so "acct" finds group ACCT;
		// returns -1 when no group matches.
		typeName = typeName.toUpperCase();
		for (int i = 0; i < _oRecord.size(); i++) {
			vl = (VarList) _oRecord.get(i);
			if (typeName.equals(vl.getKey()))
				return i;
		}
		return -1;
	}
    
	private void buildFields(Node n){
		VarList vl = null;
		Vars rec = null;
		String typeName = UITCXmlDoc.getAttr(n,"TYPENAME");
		typeName = typeName.toUpperCase();
		// A TYPENAME seen before reuses its group, so two RECORD elements of type A give one
		// VarList holding two Vars.
		int recindex = indexof_sof(typeName);
		if (recindex >= 0) {
			vl = (VarList) _oRecord.get(recindex);			
		} else {
			vl = new VarList();
			vl.setKey(typeName);
			_oRecord.add(vl);
		}	
		NodeList nList = n.getChildNodes();		
		if (rec == null) {
			rec = new Vars();
			rec.setKey(typeName);
			vl.add(rec);			
		}
		int i = 0;		
		while (i >= 0) {
			i = UITCXmlDoc.getNextElement(nList , i);
			if (i >= 0) {
				Node ns = nList.item(i);								
				// Each child element becomes a name/value pair, added in document order.
				VarItem var = new VarItem();
				var.key = UITCXmlDoc.getNodeName(ns);
			    var.value = UITCXmlDoc.getNodeValue(ns);
			    rec.add(var);
				i++;
			}			
		}
	}
	
	/**
	 * Number of records of the type, or 0 when that type never appeared in the reply.
	 */
	public int length_sof(String typeName) {
		int recindex = indexof_sof(typeName);
		if (recindex >= 0) {
			VarList vl = (VarList) _oRecord.get(recindex);			
			return vl.length();		
		} else {
			return 0;	
		}		
	}
    
	/**
	 * Field count of the record at index; an unknown type gives 0.
	 */
	public int getSofDataSize(String typeName, int index) {
		int recindex = indexof_sof(typeName);
		if (recindex >= 0) {
			VarList vl = (VarList) _oRecord.get(recindex);			
			return vl.Item(index).length();
		} else {
			return 0;
		}
	}
	
	/**
	 * Field value looked up by name in the record at index; an unknown type gives an empty string.
	 */
	public String getSofData(String typeName, int index, String field) {
		int recindex = indexof_sof(typeName);
		if (recindex >= 0) {
			VarList vl = (VarList) _oRecord.get(recindex);			
			return vl.Item(index).Item(field).value;	
		} else {
			return "";
		}

	}
	
	/**
	 * Same as the lookup by name, but selects the field by position.
	 */
	public String getSofData(String typeName, int index, int field) {
		int recindex = indexof_sof(typeName);
		if (recindex >= 0) {
			VarList vl = (VarList) _oRecord.get(recindex);			
			return vl.Item(index).Item(field).value;
		} else {
			return "";
		}
	}
	
	
	/**
	 * Sends one POST transaction with three input fields to a fixed address and prints the raw
	 * reply.
	 */
	public static void main(String[] args){
		Tom tObj = new Tom();
		tObj.set_TxnUrl("http://172.16.2.249/EAIService/EaiService");
		tObj.set_UrlType(Tom.URLTYPEADDRESS);
		tObj.setConnType("POST");
		tObj.set_TxnID("EUM1030");
		tObj.setTA("REVE-ACCT-NO","測試");
		tObj.setTA("REVE-START-DATE","20080705");
		tObj.setTA("REVE-END-DATE","20080801");
		tObj.doTxn();
		System.out.println(tObj.getResultXML());
	}
}
