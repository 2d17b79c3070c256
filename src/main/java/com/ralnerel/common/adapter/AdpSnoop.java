/*
 * Copies values between session variables as directed by XML nodes. buildSessionVar fetches the
 * nodes named by tagName. For "argv", each node's type attribute picks the action: VAR copies the
 * variable named in value to the one named in vname, CONST stores value itself, and MULTI joins
 * its subargv children. Any other tag copies every occurrence position by position.
 * runAction(UITCXmlDoc, CVarList) runs the argv form and turns a false result into MSG-ID PA005;
 * the other entry points do nothing.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;

import org.w3c.dom.NodeList;

public class AdpSnoop implements Adaptive {
	private final String ClassName = "AdpSnoop";
	public static final String ARGV_TAG = "argv";
	public static final String SUBARGV_TAG = "subargv";
	public static final String RS_TAG = "result";

	public AdpSnoop() {
	}

	@Override
	public int prepareAction() {
		return TRAN_FINISH;
	}

	@Override
	public int finishAction() {
		return TRAN_FINISH;
	}

	@Override
	public int runAction(UITCXmlDoc argv) {
		return TRAN_FINISH;
	}

	@Override
	public int runAction(CVarList sessionVar) {
		return TRAN_FINISH;
	}

	@Override
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		// false comes from a null document or session, a null node list, or any exception while
		// reading the nodes.
		if (!buildSessionVar(ARGV_TAG, argv, sessionVar, false)) {
			sessionVar.replace("MSG-ID", "PA005");
			sessionVar.replace("SEND-RETN-CODE", "0000");
			argv = null;
			return TRAN_FAIL;
		}
		else {
			argv = null;
			return TRAN_FINISH;
		}
	}

	public boolean buildSessionVar(String tagName, UITCXmlDoc xmlDoc, CVarList sessionVar, boolean del) {
		if (sessionVar == null || xmlDoc == null) {
			return false;
		}
		NodeList nl = null;
		nl = xmlDoc.getNodeList(tagName);

		if (nl == null) {
			FileLog.stdOut(ClassName, "buildSessionVar no set  " + tagName);
			return false;
		}
		else {
			String typeValue = "";
			String paraName = "";
			String varName = "";
			try {
				if (tagName.equals(ARGV_TAG)) {
					for (int i = 0; i < nl.getLength(); i++) {
						// A node without a type, value or vname attribute makes getNamedItem
						// return null, and the NullPointerException ends the whole pass through
						// the catch below, leaving earlier nodes' writes in place.
						typeValue = (nl.item(i)).getAttributes().getNamedItem("type").getNodeValue();
						if (typeValue.equals("VAR")) {
							paraName = (nl.item(i)).getAttributes().getNamedItem("value").getNodeValue();
							varName = (nl.item(i)).getAttributes().getNamedItem("vname").getNodeValue();
							FileLog.stdOut(this.getClass().getName(), "paraName=" + paraName + " ; varName=" + varName);
							// A multi-valued source is copied occurrence by occurrence with add,
							// while a single value goes through replace.
							if (sessionVar.size(paraName) > 1) {
								for (int s = 0; s < sessionVar.size(paraName); s++) {
									sessionVar.add(varName, sessionVar.get(paraName, s));
									FileLog.stdOut(this.getClass().getName(), "value[" + s + "]=" + sessionVar.get(paraName, s));
								}
							}
							else {
								sessionVar.replace(varName, sessionVar.get(paraName));
								FileLog.stdOut(this.getClass().getName(), sessionVar.get(paraName));
							}
						}

						if (typeValue.equals("CONST")) {
							paraName = (nl.item(i)).getAttributes().getNamedItem("value").getNodeValue();
							varName = (nl.item(i)).getAttributes().getNamedItem("vname").getNodeValue();
							sessionVar.replace(varName, paraName);
						}
						if (typeValue.equals("MULTI")) {
							varName = (nl.item(i)).getAttributes().getNamedItem("vname").getNodeValue();
							paraName = "";
							NodeList nl1 = null;
							nl1 = (nl.item(i)).getChildNodes();
							if (nl1 != null) {
								// concatenate the subargv values (session variables or constants) in order
								for (int s = 0; s < nl1.getLength(); s++) {
									// Child nodes include the whitespace text between elements, so
									// only subargv elements are read; a subargv type other than
									// VAR or CONST adds nothing.
									if (nl1.item(s).getNodeName().equals(SUBARGV_TAG)) {
										String type = (nl1.item(s)).getAttributes().getNamedItem("type").getNodeValue();
										if (type.equals("VAR")) {
											paraName += sessionVar.get((nl1.item(s)).getAttributes().getNamedItem("value").getNodeValue());
										}
										if (type.equals("CONST")) {
											paraName += (nl1.item(s)).getAttributes().getNamedItem("value").getNodeValue();
										}
									}
								}
								sessionVar.replace(varName, paraName);
								FileLog.stdOut(this.getClass().getName(), "MULTI varName=" + paraName);
							}
							nl1 = null;
						}
						// paraName holds what the branch above left in it: the source name for
						// VAR, the literal for CONST, the joined string for MULTI.
						if (del) {
							sessionVar.remove(paraName);
						}
					}
				}
				else {
					for (int s = 0; s < nl.getLength(); s++) {
						paraName = (nl.item(s)).getAttributes().getNamedItem("value").getNodeValue();
						varName = (nl.item(s)).getAttributes().getNamedItem("vname").getNodeValue();
						// Targets are overwritten by index and extended past their end: three
						// source values onto a one-value target replace index 0 and add indexes 1
						// and 2, while target entries beyond the source count stay.
						for (int k = 0; k < sessionVar.size(paraName); k++) {
							if (k < sessionVar.size(varName))
								sessionVar.replace(varName, k, sessionVar.get(paraName, k));
							else
								sessionVar.add(varName, sessionVar.get(paraName, k));
						}
						// With del the source is removed after copying, turning the copy into a
						// move.
						if (del) {
							sessionVar.remove(paraName);
						}
					}
				}
			}
			catch (Exception e) {
				// On failure the result codes are left untouched, so the caller decides what to
				// report.
				nl = null;
				FileLog.stdErr(ClassName, e);
				return false;
			}

			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "0000");
			return true;
		}
	}

	/**
	 * Same as buildSessionVar under another name.
	 */
	public boolean buildActValue(String tagName, UITCXmlDoc xmlDoc, CVarList sessionVar, boolean del) {
		return buildSessionVar(tagName, xmlDoc, sessionVar, del);
	}

	public static void main(String[] args) {
		// The CONST node sets REVE-COMMAND to "0", and the MULTI node joins "12345" with
		// REVE-ID-NO into "12345A12345678" for REVE-ID-INFO.
		String str = "<root>"
				+"\t<classname ref=\"com.ralnerel.common.adapter.AdpSnoop\" />"
				+"\t<argv type=\"CONST\" vname=\"REVE-COMMAND\" value=\"0\" index=\"1\"/>"
				+"\t<argv type=\"MULTI\" vname=\"REVE-ID-INFO\" value=\"\" index=\"\">"
				+"\t\t<subargv type=\"CONST\" value=\"12345\" />"
				+"\t\t<subargv type=\"VAR\" value=\"REVE-ID-NO\" />"
				+"\t</argv></root>";
		UITCXmlDoc xml = new UITCXmlDoc();
		xml.loadxml(str);
		CVarList cvl = new CVarList();
		cvl.add("REVE-ID-NO", "A12345678");
		AdpSnoop snp = new AdpSnoop();
		snp.buildSessionVar("argv", xml, cvl, false);
		System.out.println(UserTools.VarListToString(cvl));
	}
}
