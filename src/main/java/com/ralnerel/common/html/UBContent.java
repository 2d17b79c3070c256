/*
 * Builds a page response from a page definition row that is loaded from the database by page id.
 * Each constructor loads that definition, fills the variable list with request, session and
 * constant values, and records the session id. doContent must be called next: it calls the Tom
 * service with the variables and runs the configured action classes in order. It then copies
 * values back into the HTTP session and renders the html and script templates into SEND-HTML and
 * SEND-HTML-SCRIPT. getHTML returns the final output, and dispose releases Tom and the variable
 * list.
 */
package com.ralnerel.common.html;

import com.ralnerel.common.ContentAdaptive;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.SofToolkit;
import com.ralnerel.tom.utilities.TomToolkit;
import com.ralnerel.common.utilities.UserTools;
import com.ralnerel.common.var.VarList;
import com.ralnerel.tom.Tom;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UBContent {

	private static final int PAGEVAR = 0;

	private static final int SESSIONVAR = 1;

	private static final int CONSTANTVAR = 2;

	private String cpageid;

	/**
	 * Name of the single group in sessionVar that holds every variable of this page; also the HTTP
	 * session attribute name that carries the session id between requests.
	 */
	private static final String SESSION_ID = "SESSIONID";

	private int m_Exception = 0;

	private String paraValue = "";

	private String sessionValue = "";

	private String tomValue = "";

	private int isCheck;

	private String nextPage = "";

	private String html = "";

	private String script = "";

	private String action = "";

	private String sof = "";

	private VarList sessionVar = new VarList();

	private String sessionid = "";

	/**
	 * Document shared by every action's runAction call, then used as argvdoc by the converter and
	 * as a source by SofToolkit.
	 */
	private UITCXmlDoc actdoc = new UITCXmlDoc();

	private String rethtml = "";

	private Tom tom = null;

	/**
	 * If no definition row is found, cpageid becomes "", so doContent returns false and getHTML
	 * returns "".
	 */
	public UBContent(String pageid, HttpServletRequest req) {
		cpageid = pageid;
		sessionVar.replace(SESSION_ID, "REVE-CODE", pageid);
		if (initPage(cpageid)) {
			this.buildSessionVar(req);
			m_Exception = -1;
			sessionid = req.getParameter("sessid");
			// A "sessid" request parameter wins and is stored in the session; otherwise the id
			// saved by an earlier request is reused. When neither exists, the SESSIONID variable
			// is not set.
			if (sessionid != null)
				req.getSession().setAttribute(SESSION_ID, sessionid);
			else
				sessionid = (String) req.getSession()
						.getAttribute(SESSION_ID);
			FileLog.dump("sessionid =" + sessionid, "trace_", "stdtrace", true);
			if (sessionid != null) {
				sessionVar.replace(SESSION_ID, SESSION_ID, sessionid);
			}

		} else
			cpageid = "";
	}

	/**
	 * TxnData holds an XML document whose REVE-CODE node gives the page id and whose RECORD
	 * children become variables. Without TxnData, cpageid stays null or empty, and later calls
	 * return false or "".
	 */
	public UBContent(HttpServletRequest req) {

		cpageid = req.getParameter("TxnData");
		if (cpageid == null || cpageid.equals(""))
			return;
		UITCXmlDoc ses = new UITCXmlDoc();
		ses.loadxml(cpageid);
		cpageid = ses.getNodeValue("REVE-CODE");
		sessionVar.replace(SESSION_ID, "REVE-CODE", cpageid);
		if (this.initPage(cpageid)) {
			this.buildSessionVar(ses, req);
			m_Exception = -1;
			sessionid = req.getParameter("sessid");
			if (sessionid != null)
				req.getSession().setAttribute(SESSION_ID, sessionid);
			else
				sessionid = (String) req.getSession()
						.getAttribute(SESSION_ID);
			FileLog.dump("sessionid =" + sessionid, "trace_", "stdtrace", true);
			if (sessionid != null) {
				sessionVar.replace(SESSION_ID, SESSION_ID, sessionid);
			}

		} else
			cpageid = "";
	}

	public boolean doContent(HttpServletRequest req) {
		boolean ret = false;
		if (cpageid == null || cpageid.equalsIgnoreCase(""))
			return ret;						//页面没有读到时直接返回

		// The Tom result is kept in the tom field so that getHTML can read its sof and dispose can
		// release it.
		tom = TomToolkit.callTom(this.sessionVar.Item(SESSION_ID),
				tomValue, false);
		// The codes are read from the variable group after the call; any value other than "0000"
		// leaves ret false and skips both actions and rendering.
		if (sessionVar.Item(SESSION_ID).Item("SEND-RETN-CODE").value.equals("0000") 
				&& sessionVar.Item(SESSION_ID).Item("MSG-ID").value.equals("0000")) {	//tom返回值为0000才认为正确
			if (this.doAction(tom)) {
				if (restoreSession(req)) {
					// One converter parses html and then script, with actdoc and sessionVar as
					// sources; the html result is stored before the script is parsed.
					CHtmlConvert hc = new CHtmlConvert();
					hc.parserSource(html);
					hc.argvdoc = actdoc;
					hc.argvlist = sessionVar;
					String result = hc.startParser();

					sessionVar.add(SESSION_ID, "SEND-HTML",result);

					hc.parserSource(script);
					result = hc.startParser();
					this.sessionVar.add(SESSION_ID, "SEND-HTML-SCRIPT", result);
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Copies variables into the HTTP session as listed by argv elements (type, sessname, value).
	 * SESSION, VAR and unknown types store the first item of the group named by value; CONST
	 * stores value literally; PAGE is ignored. Example: type="const" sessname="LANG" value="en"
	 * sets attribute LANG to "en". An empty definition copies nothing and succeeds.
	 */
	private boolean restoreSession(HttpServletRequest req) {
		if (sessionValue.equals(""))
			return true;
		UITCXmlDoc sessiondoc = new UITCXmlDoc();
		if (sessiondoc.loadxml(sessionValue) < 0){
			sessiondoc.close();
			sessiondoc = null;
			return false;
		}
		NodeList seslist = sessiondoc.getNodeList("argv");
		int i = 0;
		Node ses;
		String type;
		String sesname;
		String sesvalue;
		HttpSession hs = req.getSession();
		// getNextElement gives the index of the next element node from i, or a negative value when
		// none remain; i++ steps past the handled node.
		while (i >= 0) {
			i = sessiondoc.getNextElement(seslist, i);
			if (i >= 0) {
				ses = seslist.item(i);
				type = sessiondoc.getAttr(ses, "type");
				sesname = sessiondoc.getAttr(ses, "sessname");
				sesvalue = sessiondoc.getAttr(ses, "value");
				switch (this.getVarType(type)) {
				case SESSIONVAR:
					hs.setAttribute(sesname, sessionVar.Item(sesvalue).Item(0).value);
					break;
				case CONSTANTVAR:
					hs.setAttribute(sesname, sesvalue);
					break;
				}
				i++;
			}
		}
		return true;
	}

	/**
	 * An empty or unparsable action definition returns false, so doContent renders nothing. Each
	 * action names a class with a no-argument constructor that implements ContentAdaptive. Actions
	 * run in document order on the shared sessionVar, tom and actdoc. The first negative result or
	 * exception returns false, and later actions are not run.
	 */
	private boolean doAction(Tom tom) {

		UITCXmlDoc actiondoc = new UITCXmlDoc();
		if (action.equals("") || actiondoc.loadxml(action) < 0){
			actiondoc.close();
			actiondoc = null;
			return false;
		}
		NodeList actlist = actiondoc.getNodeList("action");
		int i = 0;
		Node act;
		while (i >= 0) {
			i = actiondoc.getNextElement(actlist, i);
			if (i >= 0) {
				act = actlist.item(i);
				try {
					ContentAdaptive ca = (ContentAdaptive) Class.forName(
							actiondoc.getAttr(act, "class")).newInstance();
					if (ca.runAction(sessionVar, tom, actdoc) < 0)
						return false;
				} catch (Exception ex) {

					return false;
				}
				i++;
			}
		}
		return true;
	}
	/**
	 * Tom is released only when doContent created it; sessionVar is set to null afterwards.
	 */
	public void dispose(){
		if(tom != null){
			tom.dispose();
			tom = null;
		}
		sessionVar.dispose();
		sessionVar = null;
	}
	
	
	/**
	 * Runs the configured "loadpage" statement with PAGEID and today's date, formatted by the
	 * configured formatter, and keeps only the first row. It returns false when there is no row or
	 * when any step throws.
	 */
	private boolean initPage(String pageid) {

		DBToolKit dbtk = new DBToolKit();

		dbtk.clearParameter();

		Connection cn = dbtk.createConnection(SystemConfig.getDBConfig(),
				"conn_pottxn");

		dbtk.setSQLStatement(SystemConfig.getDBConfig(), "loadpage");

		dbtk.setParameter("PAGEID", pageid);
		dbtk.setParameter("DATE", SystemConfig.getDataFormatter()
				.format(new Date()));

		String sql = dbtk.getSQLStatement();
		FileLog.dump("sql===" + sql, "trace_", "stdtrace", true);
		Statement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		try {
			FileLog
					.dump("connection ==" + cn, "trace_", "stdtrace",
							true);
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			try {
				if (rs.next()) {
					paraValue = rs.getString("para");
					sessionValue = rs.getString("session");
					tomValue = rs.getString("tom");
					// A non-numeric isCheck throws inside the inner try, leaving ret false even
					// though the earlier fields are already set; resources are still closed.
					isCheck = Integer.parseInt(rs.getString("isCheck"));
					nextPage = rs.getString("pst");
					html = rs.getString("html");
					script = rs.getString("script");
					action = rs.getString("action");
					sof = rs.getString("sof");
					ret = true;
				} else {
					FileLog.dump("no rs!!!", "trace_", "stdtrace",
							true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			rs.close();
			stmt.close();
			rs = null;
			stmt = null;
			dbtk.close(cn, stmt, true);
			cn = null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return ret;
	}

	/**
	 * Comparison ignores case; PAGE and CONST have their own codes, while SESSION, VAR and any
	 * other text map to SESSIONVAR.
	 */
	private int getVarType(String type) {
		type = type.toUpperCase();
		if (type.equals("PAGE"))
			return PAGEVAR;

		else if (type.equals("SESSION"))
			return SESSIONVAR;

		else if (type.equals("CONST"))
			return CONSTANTVAR;

		else if (type.equals("VAR"))
			return SESSIONVAR;
		return SESSIONVAR;
	}

	/**
	 * First copies each child element of the first RECORD node into the group as name and text.
	 * Then each argv mapping (type, value, varname) is applied: PAGE reads the TxnData node named
	 * by value, SESSION reads that session attribute, and CONST uses value itself. Missing values
	 * become "". Example: type="page" value="ACCT" varname="ACCOUNT" stores the ACCT text as
	 * ACCOUNT.
	 */
	private void buildSessionVar(UITCXmlDoc ses, HttpServletRequest req) {
		if (this.sessionVar == null)
			return;
		if (ses == null) {
			return;
		}
		NodeList nodelist = ses.getNodeList("RECORD"); 
		Node root = ses.getFirstNode(nodelist);
		nodelist = ses.getChildNodes(root);
		Node item;
		String paraName = "";
		String value = "";
		int ns = 0;
		while (ns >= 0) {
			ns = ses.getNextElement(nodelist, ns);
			if (ns >= 0) {
				item = nodelist.item(ns);
				paraName = ses.getNodeName(item);
				value = ses.getNodeValue(item);
				sessionVar.replace(SESSION_ID, paraName, value);
				ns++;
			}
		}

		// Mappings run after the RECORD copy, so a varname equal to a RECORD field name replaces
		// that field's value.
		if (paraValue != null && !paraValue.trim().equals("")) {
			UITCXmlDoc xmlDoc = new UITCXmlDoc();
			NodeList nl = null;
			xmlDoc.loadxml(paraValue);
			nl = xmlDoc.getNodeList("argv");
			String typeValue = "";
			String varName = "";

			// Returning here also skips adding SYSDATE and SYSTIME.
			if (nl == null)
				return;
			for (int i = 0; i < nl.getLength(); i++) {
				String temp = "";
				typeValue = nl.item(i).getAttributes().getNamedItem("type")
						.getNodeValue();
				paraName = nl.item(i).getAttributes().getNamedItem("value")
						.getNodeValue();
				varName = nl.item(i).getAttributes().getNamedItem("varname")
						.getNodeValue();
				switch (getVarType(typeValue)) {
				case PAGEVAR:
					temp = ses.getNodeValue(paraName);
					if (temp == null)
						temp = "";
					break;
				case SESSIONVAR:
					temp = (String) req.getSession()
							.getAttribute(paraName);

					FileLog
							.dump("buildSessionVar GET SESSION--------SESSIONNAME=="
									+ varName, "trace_",
									"stdtrace", true);
					FileLog
							.dump("buildSessionVar GET SESSION--------VALUE=="
									+ temp, "trace_", "stdtrace", true);
					if (temp == null)
						temp = "";

					break;
				case CONSTANTVAR:
					temp = paraName;
					break;
				}
				sessionVar.replace(SESSION_ID, varName, temp);
			}
			xmlDoc = null;
		}

		sessionVar.add(SESSION_ID, "SYSDATE", UserTools.getSYSDate(0));
		sessionVar.add(SESSION_ID, "SYSTIME", UserTools.getSYSTime(0));
	}

	/**
	 * Same mapping rules as the TxnData variant, except that PAGE values come from request
	 * parameters and there is no RECORD copy.
	 */
	private void buildSessionVar(HttpServletRequest req) {
		if (this.sessionVar == null) {
			return;
		}
		if (paraValue != null && !paraValue.trim().equals("")) {
			UITCXmlDoc xmlDoc = new UITCXmlDoc();
			NodeList nl = null;
			xmlDoc.loadxml(paraValue);
			nl = xmlDoc.getNodeList("argv");
			String typeValue = "";
			String paraName = "";
			String varName = "";

			if (nl == null)
				return;
			for (int i = 0; i < nl.getLength(); i++) {
				String temp = "";
				typeValue = nl.item(i).getAttributes().getNamedItem("type")
						.getNodeValue();
				paraName = nl.item(i).getAttributes().getNamedItem("value")
						.getNodeValue();
				varName = nl.item(i).getAttributes().getNamedItem("varname")
						.getNodeValue();
				switch (getVarType(typeValue)) {
				case PAGEVAR:
					temp = req.getParameter(paraName);
					if (temp == null)
						temp = "";
					break;
				case SESSIONVAR:
					temp = (String) req.getSession().getAttribute(paraName);

					FileLog
							.dump("buildSessionVar GET SESSION--------SESSIONNAME=="
									+ varName, "trace_",
									"stdtrace", true);
					FileLog
							.dump("buildSessionVar GET SESSION--------VALUE=="
									+ temp, "trace_", "stdtrace", true);
					if (temp == null)
						temp = "";

					break;
				case CONSTANTVAR:
					temp = paraName;
					break;
				}
				sessionVar.replace(SESSION_ID, varName, temp);
			}
			xmlDoc = null;
		}
		sessionVar.add(SESSION_ID, "SYSDATE", UserTools.getSYSDate(0));
		sessionVar.add(SESSION_ID, "SYSTIME", UserTools.getSYSTime(0));
	}

	/**
	 * With no sof definition, Tom's sof takes priority over the rendered SEND-HTML. Any exception
	 * while reading SEND-HTML, for example after a failed doContent, yields "". Otherwise
	 * SofToolkit builds the output from sof, actdoc and the variables.
	 */
	public String getHTML() {
		if (cpageid == null || cpageid.equalsIgnoreCase(""))		//页面没有读到时直接返回空串
			return "";

		if (this.sof.equals("")) {
			if (tom != null)
				return tom.get_Sof();
			try {
				return this.sessionVar.Item(SESSION_ID).Item("SEND-HTML").value;
			} catch (Exception e) {
				return "";
			}
		}
		return SofToolkit.buildSof(this.sof, actdoc, this.sessionVar);
	}
}
