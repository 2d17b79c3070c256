/*
 * Runs a configured chain of actions once per value of a loop variable, with the iterations in
 * parallel threads, and merges their results back into the session as parallel columns. With
 * condition type VAR, comma-joined argv variables are first split into multi-valued entries.
 * buildArgv then builds a separate input list per iteration. Each iteration's action nodes are
 * linked into a TxnThread chain stored under the loop index in a Hashtable. All chains are
 * started, then all joined, and only after that are results read by index from each thread's isOk
 * flag and CV list.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.NodeList;

public class AdpLoopAction implements Adaptive {
	private static final int TRAN_FINISH = 0;
	private static final int TRAN_FAIL = -1;
	/**
	 * MSG-ID used when the loop variable has no entries.
	 */
	private static final String ArgvError = "3000";
	private static final String SOFError = "6200";

	public AdpLoopAction() {
	}

	public int prepareAction() {
		return TRAN_FINISH;
	}

	public int finishAction() {
		return TRAN_FINISH;
	}

	public int runAction(UITCXmlDoc argv) {
		return TRAN_FINISH;
	}

	public int runAction(CVarList sessionVar) {
		return TRAN_FINISH;
	}

	/**
	 * 迴圈交易
	 * condition 節點: type="VAR", value:sessionVar中要loop的變數名稱, rename:結果集要重命名產生的變數名稱
	 */
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {

		// 一些變量的定義
		UITCXmlDoc SIFxmlDoc = new UITCXmlDoc();// SIF的xml檔
		String sof = "";

		// A type other than VAR skips all work but still ends with success codes.
		String type = argv.getAttr("condition", "type");// loop類型
		NodeList result = argv.getNodeList("result");// 結果集設定

		if (type.equals("VAR")) {
			String LoopArgv = argv.getAttr("condition", "value");// loop的變量
			String RenameArgv = argv.getAttr("condition", "rename");// 結果重命名的變量
			// 判断loop设定的变量是否是多笔(只处理迴圈变量与argv设定的一致的情况)
			if (sessionVar.get(LoopArgv).indexOf(",") >= 0) {
				// Every argv node's variable is split, not only the loop variable; "A,B,C" becomes
				// three separate entries so buildArgv can pick one per index.
				NodeList nl = argv.getNodeList("argv");
				for (int j = 0; j < nl.getLength(); j++) {
					String valuename = UITCXmlDoc.getAttr(nl.item(j), "value");// 取該node的value屬性

					String[] temp = StringTool.split(sessionVar.get(valuename),
							",");
					// The joined entry is removed first so the split values replace it instead of
					// following it.
					sessionVar.remove(valuename);
					for (int i = 0; i < temp.length; i++) {// 将同一个变量的值 parse成单独的
						sessionVar.add(valuename, temp[i]);
					}
				}
			}

			int loopNum = sessionVar.size(LoopArgv);
			// An absent or empty loop variable fails with MSG-ID 3000 and starts no threads.
			if (loopNum <= 0) {
				sessionVar.replace("MSG-ID", ArgvError);
				sessionVar.replace("SEND-RETN-CODE", "0000");
				return TRAN_FAIL;
			}

			Hashtable ht = new Hashtable();

			for (int i = 0; i < loopNum; i++) {
				CVarList vl = new CVarList();
				// Each iteration gets its own list, and every action in that iteration's chain is
				// built with that same list.
				buildArgv(i, argv, vl, sessionVar);
				String excpID = null;
				String excpActID = null;
				String condID = "0";
				TxnThread last = null;
				NodeList nlaction = argv.getNodeList("action");
				for (int j = 0; j < nlaction.getLength(); j++) {
					String actID = UITCXmlDoc.getAttr(nlaction.item(j), "para");
					String conntag = UITCXmlDoc.getAttr(nlaction.item(j),
							"conntag");
					if (conntag == null || conntag.equals(""))
						conntag = ActionInfo.TAG_CONN_APTXN;

					ActionInfo ai = null;
					ai = new ActionInfo();
					// Threads are keyed by the loop index. The first action node of an iteration
					// is its thread; each later one runs in that thread after the one before it
					// succeeded.
					TxnThread tr = new TxnThread(conntag, actID, vl);
					if (last == null)
						ht.put(i, tr);
					else
						last.next = tr;
					last = tr;

				}
			}

			System.out.println("time1=" +Calendar.getInstance().getTime());
			Enumeration e = ht.elements();

			while (e.hasMoreElements()) {
				TxnThread tr = (TxnThread) e.nextElement();
				// Every chain is started before any join, so all iterations run concurrently.
				tr.start();
			}

			Enumeration e1 = ht.elements();
			while (e1.hasMoreElements()) {
				try {
					TxnThread tr = (TxnThread) e1.nextElement();
					// Join failures are only printed; the loop still waits on the remaining
					// threads.
					tr.join();
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
				}
			}
			// Results are read by index rather than by Hashtable order, so output rows follow the
			// loop variable's order; empty loop values are skipped.
			for (int i = 0; i < sessionVar.size(LoopArgv); i++) {
				if (!sessionVar.get(LoopArgv, i).equals("")) {
					String loopname = "";
					if (RenameArgv != null && !RenameArgv.equals(""))
						loopname = RenameArgv;
					else {// 如果不rename時，自動生成"LOOP"
						// Default column name: SEND-ACCT becomes LOOP-ACCT, REVE-ACCT becomes
						// LOOP-ACCT, and ACCT becomes LOOPACCT.
						loopname = LoopArgv;
						if (LoopArgv.indexOf("SEND") >= 0)
							loopname = UserTools.replaceString(LoopArgv,
									"SEND", "LOOP");
						else if (LoopArgv.indexOf("REVE") >= 0)
							loopname = UserTools.replaceString(LoopArgv,
									"REVE", "LOOP");
						else
							loopname = "LOOP" + loopname;
					}

					TxnThread tr = (TxnThread) ht
							.get(i);
					
					// The loop value is added once per non-empty value of the first result node,
					// keeping the loopname column row-aligned with it. For example, loop value "A"
					// whose thread returns two values of the first result adds "A" twice.
					if(tr.isOk){
						for (int m = 0; m < result.getLength(); m++) {
							String value = UITCXmlDoc.getAttr(result.item(m), "value");
							String vname = UITCXmlDoc
									.getAttr(result.item(m), "vname");

							for (int j = 0; j < tr.CV.size(value); j++) {
								if (!tr.CV.get(value, j).equals("")) {
									if (m == 0) // 设定loopname
										sessionVar.add(loopname, sessionVar.get(
												LoopArgv, i));
									sessionVar.add(vname, tr.CV.get(value, j));
								}
							}

						}
					}else{//交易失敗時,沒有任何回傳值,使用""填滿
						// A failed iteration adds one row: the loop value plus "" for each result
						// node, so the columns stay aligned.
						for (int m = 0; m < result.getLength(); m++) {
							if (m == 0) // 设定loopname
								sessionVar.add(loopname, sessionVar.get(LoopArgv, i));
							String vname = UITCXmlDoc.getAttr(result.item(m), "vname");
							sessionVar.add(vname,"");
						}
					}

				}

			}

		}
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}

	/**
	 * Fills Cvl for one iteration from the argv nodes. A VAR node takes entry loopNum of the named
	 * session variable, or entry 0 when isloop is "N", and may be formatted to len. A CONST node
	 * copies its literal value. On any exception it logs, sets MSG-ID 6100 on Cvl and stops, so
	 * later nodes are not added.
	 */
	public int buildArgv(int loopNum, UITCXmlDoc SIFxmlDoc, CVarList Cvl, CVarList sessionVar) {
		String typeValue = "";
		String tomName = "";
		String varValue = "";
		String lenValue = "";
		NodeList nl = SIFxmlDoc.getNodeList("argv");
		for (int j = 0; j < nl.getLength(); j++) {
			try {
				typeValue = UITCXmlDoc.getAttr(nl.item(j), "type");
				if (typeValue.equals("VAR")) {
					tomName = UITCXmlDoc.getAttr(nl.item(j), "tomname");
					String islooop = UITCXmlDoc.getAttr(nl.item(j), "isloop"); // 非loop变量值为N
					if (islooop != null && islooop.equals("N")) {
						varValue = sessionVar.get(UITCXmlDoc.getAttr(nl.item(j), "value"),0);
					} else {
						varValue = sessionVar.get(UITCXmlDoc.getAttr(
								nl.item(j), "value"), loopNum);
					}
					lenValue = UITCXmlDoc.getAttr(nl.item(j), "len");
					if (lenValue != null) {
						if (!lenValue.equals("")) {
							try {
								// A non-numeric len throws here and ends the build with MSG-ID
								// 6100.
								int len = Integer.parseInt(lenValue);
								varValue = UserTools.StringFmt(varValue, len);
							} catch (Exception e) {
								FileLog.dump("AdpLoopAction error ::method[ buildArgv ] :: "+ e.toString(),"TomTK_", "txndb", true);
								Cvl.replace("MSG-ID", "6100");
								Cvl.replace("SEND-RETN-CODE", "0000");
								return TRAN_FAIL;
							}

						}
					}
					Cvl.add(tomName, varValue);
				}
				if (typeValue.equals("CONST")) {
					tomName = UITCXmlDoc.getAttr(nl.item(j), "tomname");

					varValue = UITCXmlDoc.getAttr(nl.item(j), "value");

					Cvl.add(tomName, varValue);
				}

			} catch (Exception e) {
				FileLog.dump("AdpLoopAction error ::method[ buildArgv ] :: "+ e.toString(),"TomTK_", "txndb", true);
				Cvl.replace("MSG-ID", "6100");
				Cvl.replace("SEND-RETN-CODE", "0000");
				return TRAN_FAIL;
			}

		}

		return TRAN_FINISH;
	}

	/**
	 * Loads a demo definition file from a local path, runs the loop on an empty list and prints
	 * the result.
	 */
	public static void main(String args[]) {
		CVarList cvl = new CVarList();
		UITCXmlDoc xmldoc = new UITCXmlDoc();
		xmldoc.load("D:\\Project\\EAI\\Doc\\ActionLoop6100Demo.xml", false);
		AdpLoopAction adp = new AdpLoopAction();
		adp.runAction(xmldoc, cvl);
		System.out.println(UserTools.VarListToString(cvl));
	}

}
