/*
 * Holds SQL text with [[%%NAME%%]] placeholders and returns it with values filled in. A
 * reloadSQLStatement call takes the SQL from a string or an XML node and scans it into an ordered
 * list of placeholder entries. setParameter sets values by position, index or name, and
 * getSQLString substitutes them into a copy of the text, inserting each value as given. A reload
 * must come before either call, since the list starts as null.
 */
package com.ralnerel.common;

import java.io.InputStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class SQLStatement {
	private String sqlStr;
	private String sSepStr = "[[%%";
	private String eSepStr = "%%]]";	
	private Vector varVec = null;
	/**
	 * Document reused by the stream and file reloads and closed by destroy.
	 */
	UITCXmlDoc XmlDoc = new UITCXmlDoc();
	
	public SQLStatement() {}
	public SQLStatement(String sql) {this.reloadSQLStatement(sql);}
	public boolean reloadSQLStatement(String sql) {
		varVec = new Vector();	
		sqlStr = sql;			
		tokenziner();
		return true;
	}
	public boolean reloadSQLStatement(UITCXmlDoc xml, String tagName) {
		varVec = new Vector();
		
		if (xml != null) {
			sqlStr = SQLMapper(xml, tagName);
			tokenziner();
			return true;
		}	
		return false;
	}	
	public boolean reloadSQLStatement(InputStream isFile, String tagName) {
		varVec = new Vector();
		// loadxml returns 0 on success; on failure the previous SQL text stays while the
		// placeholder list has already been emptied.
		if ((XmlDoc.loadxml(isFile)) == 0) {
			sqlStr = this.SQLMapper(XmlDoc, tagName);
			tokenziner();
			return true;
		}
		return false;	
	}	
	public boolean reloadSQLStatement(String xmlFile, boolean pathMode, String tagName) {
		varVec = new Vector();
		if ((XmlDoc.load(xmlFile, pathMode)) == 0) {
			sqlStr = this.SQLMapper(XmlDoc, tagName);
			tokenziner();
			return true;
		}
		return false;	
	}
	/**
	 * Values pair with placeholders in scan order; extra values are ignored and missing ones leave
	 * later entries unchanged.
	 */
	public void setParameter(String[] parameters) {
		VariableObj vo;
		Iterator it = varVec.iterator();

		for(int i = 0; i < parameters.length; i++) {
			if (it.hasNext()) {
				vo = (VariableObj) it.next();
				vo.varValue = parameters[i];
			}
		}
	}
	/**
	 * index counts from 1: index 2 advances the iterator twice and sets the second placeholder.
	 */
	public void setParameter(int index, String value) {
		VariableObj vo = null;
		Iterator it = varVec.iterator();
		int i = 0;
		while(i < index) {
			vo = (VariableObj) it.next();
			i++;
		}
		vo.varValue = value;
	}
	
	/**
	 * Sets every entry with that name, so a placeholder used twice gets the value in both places.
	 */
	public void setParameter(String varName, String value) {
		Iterator it = varVec.iterator();
		while (it.hasNext()) {
			VariableObj vo = (VariableObj) it.next();
			String str = vo.varName;
			if (str.equals(varName)) vo.varValue = value;
		}
	}	
	public void clearParameter() {
		if (varVec != null) {
			Iterator it =varVec.iterator();
			while (it.hasNext()) {
				VariableObj vo = (VariableObj) it.next();
				vo.varValue = "";
			}
		}else return;
	}
	private String SQLMapper(InputStream isFile, String sqlID) {
		String returnValue = null;
		UITCXmlDoc XmlDoc = new UITCXmlDoc();
		if ((XmlDoc.loadxml(isFile)) == 0) {
			returnValue = XmlDoc.getNodeValue(sqlID);
		}
		return returnValue;
	}
	private String SQLMapper(UITCXmlDoc xml, String sqlID) {
		return xml.getNodeValue(sqlID);
    }
    public void tokenziner() {
    	VariableObj vo;
    	int i, mm, kk;
    	String toke;
    	// Splitting is on whitespace, so a placeholder must sit inside one token, and only the
    	// first placeholder in a token is recorded.
    	StringTokenizer st = new StringTokenizer(sqlStr);

    	i = 0;    	
    	while (st.hasMoreTokens()) {
    		vo = new VariableObj();
    		toke = st.nextToken().trim();
    		mm = toke.indexOf(this.sSepStr);
    		String varName = "";
    		if (mm >= 0) {
    			kk = toke.indexOf(this.eSepStr);		
    			// For the token "id=[[%%ID%%]]", mm is 3 and kk is 9, so the name is substring(7,
    			// 9), "ID"; 4 is the length of the opening marker.
    			varName = toke.substring((mm + 4), kk);
    			vo.varName = varName;
    			varVec.add(vo);
    		}
    	i++;
    	}
    	
	}
    public String getSQLString() {
    	String tempStr;
    	int  sPoint, ePoint, i;

    	tempStr = sqlStr;
    	sPoint = 0;
    	ePoint = 0;

    	i = 0;
    	Iterator it = varVec.iterator();
    	while (it.hasNext()) {
    		VariableObj vo = (VariableObj)it.next();
    		// The search uses the upper-cased name, so only placeholders written in upper case in
    		// the SQL are replaced, and each entry replaces just the first remaining occurrence.
    		String str = vo.varName.toUpperCase();
    		sPoint = tempStr.indexOf("[[%%" + str + "%%]]");
    		
    		if (sPoint >= 0) {
    			// For name "ID" found at sPoint 3, ePoint is 13, just past the closing marker.
    			ePoint = sPoint + str.length() + 8;  //8 => [[%% & %%]]
    			tempStr = tempStr.substring(0,sPoint) 
	    		          + vo.varValue + tempStr.substring(ePoint);
	    	}
	    i++;
	    }
		
    	return tempStr;
    }
    public class VariableObj {
    	public String varName = "";
    	public String varValue = "";
    }
    public void destroy() {this.destroy(true);}
    public void destroy(boolean closeXMLDoc) {
    	if (this.XmlDoc != null && closeXMLDoc) {
    		this.XmlDoc.close();
    		this.XmlDoc = null; 		
    	}		
    	this.varVec = null;
    }
}
