/*
 * Encodes and decodes session values with StringTool, driven by encode and decode elements in the
 * action's XML. Only the two-argument runAction does work. It handles every encode node and then
 * every decode node, writing each result into the variable named by vname, so a decode node can
 * read a value an encode node wrote. The first node with a blank value or key stops the call with
 * PA015 in SEND-RETN-CODE, and results from earlier nodes stay in place.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.StringTool;

import org.w3c.dom.NodeList;

/**
 * service 編碼/解碼，node 加 type="var" 時 value 為 session 中的變數名稱
 * argv 為 session 中存放編碼參數的變數名稱
 *( <encode vname="SEND-ID-NO" value="123" argv="REVE-ID-NO"/> )
 *( <encode vname="SEND-ID-NO" value="SEND-ID-NO" type="var" argv="REVE-ID-NO"/> )
 */
public class AdpCodeCvt implements Adaptive {

	public int prepareAction() {
		return TRAN_FINISH;
	}

	public int finishAction() {
		return TRAN_FINISH;
	}

	public int runAction(UITCXmlDoc argv) {
		return TRAN_FINISH;
	}

	/**
	 * Without the XML there are no nodes to process, so this overload does nothing and reports
	 * TRAN_FINISH.
	 */
	public int runAction(CVarList sessionVar) {
		return TRAN_FINISH;
	}

	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		NodeList nl = null;
		nl = argv.getNodeList("encode");
		if (!doEncode(nl, sessionVar)) {
            return TRAN_FAIL;
        }
        nl = argv.getNodeList("decode");
        if (!doDecode(nl, sessionVar)) {
            return TRAN_FAIL;
        }
		sessionVar.replace("MSG-ID", "0000");
        sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}
        private boolean doEncode(NodeList nl, CVarList sessionVar) {
            String vname = null;
            String value = null;
            String type = null;
            String encodeArgv = null;
            for (int i = 0; i < nl.getLength(); i++) {
                type = UITCXmlDoc.getAttr(nl.item(i), "type");
                vname = UITCXmlDoc.getAttr(nl.item(i), "vname");
                value = UITCXmlDoc.getAttr(nl.item(i), "value");
                encodeArgv = UITCXmlDoc.getAttr(nl.item(i), "argv");
                // With type="var", value names a session variable, so value="SEND-ID-NO" is
                // replaced by that variable's current content.
                if (type != null && type.trim().equalsIgnoreCase("var")) {
                	value = sessionVar.get(value);
                }
                // The argv attribute always names a variable; its session value is the key passed
                // to StringTool.encode.
                encodeArgv = sessionVar.get(encodeArgv);
                
                // Both the text and the key must be non-blank after trimming. The check runs per
                // node, after earlier nodes have already been written.
                if (value.trim().equals("") || encodeArgv.trim().equals("")) {
                    sessionVar.replace("MSG-ID", "0000");
                    sessionVar.replace("SEND-RETN-CODE", "PA015");
                    return false;
                }
                // replace writes the result back, so a node whose value and vname name the same
                // variable encodes it in place.
                sessionVar.replace(vname,StringTool.encode(value, encodeArgv));
            }
            return true;
        }
        /**
         * Mirror of doEncode, calling StringTool.decode with the key held in the variable named by
         * argv.
         */
        private boolean doDecode(NodeList nl, CVarList sessionVar) {
            String vname = null;
            String value = null;
            String type = null;
            String decodeArgv = null;
            for (int i = 0; i < nl.getLength(); i++) {
            	type = UITCXmlDoc.getAttr(nl.item(i), "type");
                vname = UITCXmlDoc.getAttr(nl.item(i), "vname");
                value = UITCXmlDoc.getAttr(nl.item(i), "value");
                decodeArgv = UITCXmlDoc.getAttr(nl.item(i), "argv");
                if (type != null && type.trim().equalsIgnoreCase("var")) {
                	value = sessionVar.get(value);
                }
                decodeArgv = sessionVar.get(decodeArgv);
                if (value.trim().equals("") || decodeArgv.trim().equals("")) {
                    sessionVar.replace("MSG-ID", "0000");
                    sessionVar.replace("SEND-RETN-CODE", "PA015");
                    return false;
                }
                sessionVar.replace(vname,StringTool.decode(value, decodeArgv));
            }
            return true;
        }
        /**
         * Runs the ADPPWDENCODE action on the conn_aptxn connection with a sample ID and password,
         * then prints the outcome and REVE-PWD afterwards.
         */
        public static void main(String[] args){
            CVarList cvl = new CVarList();
            cvl.add("REVE-ID-NO","Z100000000A");
            cvl.add("REVE-PWD","CHANGE_ME");

            ActionInfo actInfo = new ActionInfo();
            System.out.println(actInfo.doAction("conn_aptxn","ADPPWDENCODE",cvl));
            System.out.println(cvl.get("REVE-PWD"));

        }
}
