/*
 * Turns the argv elements of a UITCXmlDoc into name/value entries of a CVarList. Each element
 * supplies vname, value and type. SystemConfig.getTypeDefine maps the type either to a constant,
 * where value is stored as given, or to a variable, where value names an existing session entry
 * whose content is copied; other types are skipped. The overloads differ in where the entries go
 * and whether the session list itself is extended.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.UITCXmlDoc;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdapterTools 
{

	/**
	 * Leaves sessionVar unchanged and returns only the built entries.
	 */
	public static CVarList buildAdaptiveAllArgv(UITCXmlDoc argv, CVarList sessionVar) 
	{
		CVarList session = new CVarList();
		buildAdaptiveAllArgv(sessionVar, session , argv);
		return session;
	}

	/**
	 * Appends the entries to sessionVar itself, so a later argv element can read what an earlier
	 * one added.
	 */
	public static void buildAdaptiveAllArgv(CVarList sessionVar, UITCXmlDoc argv) 
	{
		buildAdaptiveAllArgv(sessionVar, sessionVar , argv);
	}

	public static void buildAdaptiveAllArgv(CVarList sessionVar, CVarList resultVar, UITCXmlDoc argv)
	{
		//-----------------------------------------------------
		NodeList nl = argv.getNodeList("argv");
		Node n;
		int i, j;
		String vname;
		String value;
		String vtype;
		//-----------------------------------------------------		
		for (i = 0; i >= 0;) {
			// getNextElement gives the index of the next element to handle or a negative value,
			// which ends the loop; i++ then moves past the element just read.
			i = UITCXmlDoc.getNextElement(nl, i);
			if (i >= 0) {
				n = nl.item(i);
				i++;

				// get vname attribute and value attribute
				vname = UITCXmlDoc.getAttr(n, "vname");
				// get value attribute
				value = UITCXmlDoc.getAttr(n, "value");
				// get type attribute
				vtype = UITCXmlDoc.getAttr(n, "type");

				// according to different type , do different build
				switch (SystemConfig.getTypeDefine(vtype)) {

				case SystemConfig.SYS_TYPE_CONST: // Constant
					// When both lists are the same list, an element that maps a name to itself
					// (ignoring case) is skipped. For a variable, adding to the list whose
					// size(value) bounds the loop would grow it on every pass, and the loop would
					// not end.
					if (sessionVar == resultVar) {
						if (sessionVar == resultVar && vname.equalsIgnoreCase(value)) {
							continue;
						}
					}
					resultVar.add(vname, value);
					break;

				case SystemConfig.SYS_TYPE_VARIANT: // Variable
					if (sessionVar == resultVar) {
						if (sessionVar == resultVar && vname.equalsIgnoreCase(value)) {
							continue;
						}
					}
					// Copies every value stored under the named entry, so a name holding two
					// values gives vname two entries.
					for (j=0; j<sessionVar.size(value); j++)
						resultVar.add(vname, sessionVar.get(value, j));
					break;
				}
			}
		}

	}

	/**
	 * buildAdaptiveArgv
	 * 
	 * @param updSessionVar
	 *            boolean 
	 * @param sessionVar
	 *            CVarList
	 * @param argv
	 *            UITCXmlDoc
	 * @return CVarList
	 */
	public static CVarList buildAdaptiveArgv(boolean updSessionVar,
			CVarList sessionVar, UITCXmlDoc argv) 
	{
		//-----------------------------------------------------
		CVarList session = new CVarList();
		NodeList nl = argv.getNodeList("argv");
		Node n;
		int i;
		String vname;
		String value;
		String vtype;
		//-----------------------------------------------------		
		for (i = 0; i >= 0;) {
			i = UITCXmlDoc.getNextElement(nl, i);
			if (i >= 0) {
				n = nl.item(i);
				i++;

				// get vname attribute and value attribute
				vname = UITCXmlDoc.getAttr(n, "vname");
				// get value attribute
				value = UITCXmlDoc.getAttr(n, "value");
				// get type attribute
				vtype = UITCXmlDoc.getAttr(n, "type");

				// according to different type , do different build
				switch (SystemConfig.getTypeDefine(vtype)) {

				case SystemConfig.SYS_TYPE_CONST: // Constant
					// Constants always go into the result, and into sessionVar only when
					// updSessionVar is set.
					session.add(vname, value);
					if (updSessionVar) {
						sessionVar.add(vname, value);
					}
					break;

				case SystemConfig.SYS_TYPE_VARIANT: // Variable
					// Reads the entry with get(value) rather than looping over all its values; a
					// variable that names itself is not written back to sessionVar.
					session.add(vname, sessionVar.get(value));
					if (!vname.equalsIgnoreCase(value) && updSessionVar) {
						sessionVar.add(vname, sessionVar.get(value));
					}
					break;
				}
			}
		}
		return session;
	}

	public static void buildAdaptiveArgv(UITCXmlDoc argv, CVarList sessionVar) {

		//-----------------------------------------------------
		NodeList nl = argv.getNodeList("argv");
		Node n;
		int i;
		String vname;
		String value;
		String vtype;
		//-----------------------------------------------------		
		for (i = 0; i >= 0;) {
			i = UITCXmlDoc.getNextElement(nl, i);
			if (i >= 0) {
				n = nl.item(i);
				i++;

				// get vname attribute and value attribute
				vname = UITCXmlDoc.getAttr(n, "vname");
				// get value attribute
				value = UITCXmlDoc.getAttr(n, "value");
				// get type attribute
				vtype = UITCXmlDoc.getAttr(n, "type");

				// according to different type , do different build
				switch (SystemConfig.getTypeDefine(vtype)) {

				case SystemConfig.SYS_TYPE_CONST: // Constant
					// Constants go straight into sessionVar, and a variable that names itself is
					// skipped instead of being copied onto its own name.
					sessionVar.add(vname, value);
					break;

				case SystemConfig.SYS_TYPE_VARIANT: // Variable
					if (!vname.equalsIgnoreCase(value)) {
						sessionVar.add(vname, sessionVar.get(value));
					}
					break;
				}
			}
		}

	}

}
