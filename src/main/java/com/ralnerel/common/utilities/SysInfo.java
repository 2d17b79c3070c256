/*
 * Looks up reference data (actions, services, transactions, page content, web services, AP types,
 * message texts and stored variables) from databases chosen by a connection tag, and copies each
 * result row's columns into CVarList key/value lists. Action and service lookups first try static
 * per-tag DOM caches built from the ACTINFO and SVCINFO tables, and otherwise run named SQL from
 * CFG_SQL. Each query method opens a DBToolKit connection from CFG_CONN, loads a named statement,
 * binds parameters, executes it and closes in finally. buildVarList turns result sets into lists
 * and status codes (1 found, 0 no rows, -1 error) that most methods pass straight back;
 * getNextSTAN keeps a rolling counter in TGVar.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.TGVar;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//系統參照資料表
public class SysInfo {

    /**
     * Resource path of the connection settings; every createConnection call in this class passes
     * it together with one of the TAG_CONN_* keys, which picks the database.
     */
    public static String CFG_CONN = "/com/ralnerel/common/config/Dbinfo.xml";
    /**
     * Resource path of the named SQL statements, such as "getActByName" or "getSysMsg", which
     * setSQLStatement loads by name before parameters are bound.
     */
    public static String CFG_SQL = "/com/ralnerel/common/config/sysSqlConfig.xml";
    /**
     * Tag for the AP transaction database; the default for getACT, getSVC, getAP, the message
     * lookups and the stored variables, and one of only two tags whose built DOMs are kept in the
     * static caches.
     */
    public static String TAG_CONN_APTXN = "conn_aptxn";
    /**
     * Tag for the database read by the content, web service and page-authority methods; DOMs built
     * with this tag are not stored in any cache.
     */
    public static String TAG_CONN_POTTXN = "conn_pottxn";
    /**
     * Tag that selects the EAI cache DOMs in getACT and getSVC and is the default database for
     * getTXN.
     */
    public static String TAG_CONN_EAITXN = "conn_eaitxn";
    public static String TAG_CONN_UMA = "conn_uma_ams";
    /**
     * Status codes returned by the two-argument buildVarList: FINISH when at least one row was
     * read, FAIL when the query returned no rows, ERROR_DB when reading threw.
     */
    public final static int BUILD_FINISH = 1;
    public final static int BUILD_FAIL = 0;
    public final static int BUILD_ERROR_DB = -1;

    /** svcinfo DOM */
    private static Document svcinfoApDOM = null;

    /** actinfo DOM */
    private static Document actinfoApDOM = null;

    /** svcinfo DOM */
    private static Document svcinfoEaiDOM = null;

    /** actinfo DOM */
    private static Document actinfoEaiDOM = null;

    /**
     * getACT
     *
     * @param actName String
     * @return CVarList
     */
    //以 actname 取得電文頭－－－－－ACTINFO---TMRC用電文
    public static CVarList getACT(String actName) {
        // Uses the AP tag; the result rules are those of the two-argument overload.
        return getACT(TAG_CONN_APTXN, actName);
    }

    /**
     * getACT
     *
     * @param CONN_TAG String
     * @param actName String
     * @return CVarList
     */
    public static CVarList getACT(String CONN_TAG, String actName) {
        // The int overload fills this list in place; any result other than 1 (blank name 0, no
        // cached entry -1, no rows 0, read error -1) destroys the list and returns null, so a
        // non-null return always means the action was found.
        CVarList newCVL = new CVarList();
        //getACT return 1 for success.
        if (getACT(CONN_TAG, actName, newCVL) != 1) {
            newCVL.destoryCVarList();
            newCVL = null;
        }
        return newCVL;
    }

    /**
     *
     * @param CONN_TAG String
     * @param actName String
     * @param sessionVar CVarList
     * @return int
     */
    public static int getACT(String CONN_TAG, String actName,
                             CVarList sessionVar) {
        // A null or blank name returns 0 before any cache or database access, and sessionVar is
        // left unchanged.
        if (actName == null || actName.trim().equals("")) {
            return 0;
        }

        int rt = 0;
        // The EAI tag reads the EAI cache; every other tag, including the POTTXN tag, reads the AP
        // cache.
        Document actinfoDOM = actinfoApDOM;
        if (CONN_TAG.equals(TAG_CONN_EAITXN)) {
            actinfoDOM = actinfoEaiDOM;
        }

        // When the chosen cache is empty, the table is loaded into the static field, but the local
        // copy was taken before the build and stays null. This call therefore still goes to the
        // database branch, and later calls with the same tag find the cache. If the build fails,
        // rt becomes -1, which also leads to the database branch.
        if (actinfoDOM == null) {
            rt = buildActinfoDOM(CONN_TAG);
        }
        // The DOM branch is taken only when the cache already existed before this call.
        if (rt >= 0 && actinfoDOM != null) {
            // buildActinfoDOM adds the same T_ prefix to each element name, so the lookup key must
            // be built the same way here.
            String db_actname = "T_" + actName; //DOM 中的元素名稱帶有 T_ 前綴
            String sifschema = UITCXmlDoc.getAttr(actinfoDOM, db_actname,
                    "sifschema");
            // An absent or empty sifschema counts as no such action: the method returns -1 and
            // writes nothing to sessionVar.
            if (sifschema == null || sifschema.equals("")) {
                return -1;
            } else {
                // replace overwrites any existing keys, so a reused session list ends up with only
                // the latest action's five values.
                sessionVar.replace("ACTNAME", actName);
                sessionVar.replace("ACTTYPE",UITCXmlDoc.getAttr(actinfoDOM,db_actname,"acttype"));
                sessionVar.replace("SIFSCHEMA", UITCXmlDoc.getAttr(
                        actinfoDOM, db_actname, "sifschema"));
                sessionVar.replace("SOFSCHEMA", UITCXmlDoc.getAttr(
                        actinfoDOM, db_actname, "sofschema"));
                sessionVar.replace("ACTDESC", UITCXmlDoc.getAttr(
                        actinfoDOM, db_actname, "actdesc"));
                return 1;
            }
        }
        else{
          // Database branch: the "getActByName" statement is run with ACTNAME bound, and the
          // buildVarList code is returned (1 row found, 0 no rows with MSG-ID "3100", -1 read
          // error).
          DBToolKit dbtk = new DBToolKit();
          Connection cn = null;
          Statement stmt = null;
          ResultSet rs = null;
          cn = dbtk.createConnection(CFG_CONN, true, CONN_TAG);
          dbtk.setSQLStatement(CFG_SQL, true, "getActByName");
          dbtk.setParameter("ACTNAME", actName);
          try {
              stmt = cn.createStatement();
              rs = stmt.executeQuery(dbtk.getSQLStatement());
              return buildVarList(rs, sessionVar);
          }
          catch (SQLException e) {
              System.out.println(e.getMessage());
              e.printStackTrace();
              return -1;
          }
          catch (Exception e) {
              System.out.println(e.getMessage());
              e.printStackTrace();
              return -1;
          } finally {
              // Runs after every return, including those from the catch blocks, and closes the
              // statement and the connection.
              dbtk.close(cn, stmt, true);
          }
        }
    }

    /**
     * getACT
     *
     * @param CONN_TAG String
     * @param sessionVar CVarList
     * @return int
     */
    public static int getACT(String CONN_TAG, CVarList sessionVar) {
        // Loads every action through "getAct". The first row replaces keys in sessionVar; each
        // later row is passed to add. The method returns the buildVarList code, or -1 when
        // creating or executing the statement throws.
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        cn = dbtk.createConnection(CFG_CONN, true, CONN_TAG);
        dbtk.setSQLStatement(CFG_SQL, true, "getAct");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, sessionVar);
        }
        catch (SQLException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return -1;
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * getSVC
     *
     * @param svcName String
     * @return CVarList
     */
    //TMRC--SVCINFO
    public static CVarList getSVC(String svcName) {
        // Uses the AP tag; the result rules are those of the two-argument overload.
        return getSVC(TAG_CONN_APTXN, svcName);
    }

    /**
     * getSVC
     *
     * @param CONN_TAG String
     * @param svcName String
     * @return CVarList
     */
    public static CVarList getSVC(String CONN_TAG, String svcName) {
        // Same wrapper pattern as getACT: the list is returned only when the int overload reports
        // 1, and is destroyed and replaced by null otherwise.
        CVarList newCVL = new CVarList();
        //getSVC return 1 for success.
        if (getSVC(CONN_TAG, svcName, newCVL) != 1) {
            newCVL.destoryCVarList();
            newCVL = null;
        }
        return newCVL;
    }

    /**
     * getSVC
     *
     * @param CONN_TAG String
     * @param svcName String
     * @param sessionVar CVarList
     * @return int
     */
    public static int getSVC(String CONN_TAG, String svcName,
                             CVarList sessionVar) {
        // A null or blank name returns 0 before any cache or database access.
        if (svcName == null || svcName.trim().equals("")) {
            return 0;
        }

        int rt = 0;
        // Cache selection matches getACT: the EAI tag reads the EAI cache, and every other tag
        // reads the AP cache.
        Document svcinfoDOM = svcinfoApDOM;
        if (CONN_TAG.equals(TAG_CONN_EAITXN)) {
            svcinfoDOM = svcinfoEaiDOM;
        }

        // As in getACT, the build updates only the static field, so the local stays null and this
        // first call uses the database branch.
        if(svcinfoDOM==null){
          rt = buildSvcinfoDOM(CONN_TAG);
        }
        if (rt >= 0 && svcinfoDOM != null) {
            // Service elements are named by the trimmed SVCNAME with no prefix, so svcName must
            // match that name exactly for a hit.
            String actschema = UITCXmlDoc.getAttr(svcinfoDOM, svcName,
                    "actschema");
            // An absent or empty actschema returns -1 without writing to sessionVar.
            if (actschema == null || actschema.equals("")) {
                return -1;
            } else {
                sessionVar.replace("SVCNAME", svcName);
                sessionVar.replace("ACTSCHEMA", UITCXmlDoc.getAttr(
                        svcinfoDOM, svcName, "actschema"));
                sessionVar.replace("SOFSCHEMA", UITCXmlDoc.getAttr(
                        svcinfoDOM, svcName, "sofschema"));
                sessionVar.replace("SVCDESC", UITCXmlDoc.getAttr(
                        svcinfoDOM, svcName, "svcdesc"));
                return 1;
            }
        }
        else {
            // Database branch: "getSvcByName" with SVCNAME bound; any exception returns -1, and
            // the connection is closed in finally.
            DBToolKit dbtk = new DBToolKit();
            Connection cn = null;
            Statement stmt = null;
            ResultSet rs = null;
            cn = dbtk.createConnection(CFG_CONN, true, CONN_TAG);
            dbtk.setSQLStatement(CFG_SQL, true, "getSvcByName");
            dbtk.setParameter("SVCNAME", svcName);
            try {
                stmt = cn.createStatement();
                rs = stmt.executeQuery(dbtk.getSQLStatement());
                return buildVarList(rs, sessionVar);
            }
            catch (Exception e) {
                e.printStackTrace();
                return -1;
            } finally {
                dbtk.close(cn, stmt, true);
            }
        }
    }

    /**
     * getSVC
     *
     * @param CONN_TAG String
     * @param sessionVar CVarList
     * @return int
     */
    public static int getSVC(String CONN_TAG, CVarList sessionVar) {
        // Loads every service through "getSvc" into sessionVar: the first row is written with
        // replace, later rows with add. Returns the buildVarList code, or -1 on an exception.
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        cn = dbtk.createConnection(CFG_CONN, true, CONN_TAG);
        dbtk.setSQLStatement(CFG_SQL, true, "getSvc");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, sessionVar);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * getTXN
     *
     * @param txnName String
     * @return CVarList
     */
    public static CVarList getTXN(String txnName) {
        // Transactions default to the EAI tag and have no DOM cache; every lookup queries the
        // database.
        return getTXN(TAG_CONN_EAITXN, txnName);
    }

    /**
     * getTXN
     *
     * @param CONN_TAG String
     * @param txnName String
     * @return CVarList
     */
    public static CVarList getTXN(String CONN_TAG, String txnName) {
        // Returns the filled list only when the int overload reports 1; otherwise the list is
        // destroyed and null is returned.
        CVarList newCVL = new CVarList();
        //getTXN return 1 for success.
        if (getTXN(CONN_TAG, txnName, newCVL) != 1) {
            newCVL.destoryCVarList();
            newCVL = null;
        }
        return newCVL;
    }

    /**
     * getTXN
     *
     * @param CONN_TAG String
     * @param txnName String
     * @param sessionVar CVarList
     * @return int
     */
    public static int getTXN(String CONN_TAG, String txnName,
                             CVarList sessionVar) {
        // A blank or null name returns 0; otherwise "getTxnByName" is run with the name bound as
        // TID.
        if (txnName == null || txnName.trim().equals("")) {
            return 0;
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        cn = dbtk.createConnection(CFG_CONN, true, CONN_TAG);
        dbtk.setSQLStatement(CFG_SQL, true, "getTxnByName");
        dbtk.setParameter("TID", txnName);
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, sessionVar);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * getTXN
     *
     * @param sessionVar CVarList
     * @return int
     */
    public static int getTXN(CVarList sessionVar) {
        // Always uses the EAI tag, whatever the caller's context, and loads all transactions
        // through "getTxn".
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_EAITXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getTxn");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, sessionVar);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * getContent
     *
     * @param pageid String
     * @return CVarList
     */
    public static CVarList getContent(String pageid) {
        // A blank id returns null. Otherwise the one-argument buildVarList gives null on a read
        // error, or a list holding only MSG-ID "3100" when no page matches.
        if (pageid == null || pageid.trim().equals("")) {
            return null;
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        CVarList cvl = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_POTTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getContByName");
        dbtk.setParameter("PAGEID", pageid);
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            cvl = buildVarList(rs);
        }
        catch (Exception e) {
            e.printStackTrace();
            // If the exception comes before the assignment, cvl is still null, so null is
            // returned.
            return cvl;
        }
        finally {dbtk.close(cn, stmt, true);}
        return cvl;
    }

    /**
     * getContent
     *
     * @param rsCVL CVarList
     * @return int
     */
    public static int getContent(CVarList rsCVL) {
        // Loads all content rows through "getCont" into rsCVL and returns the buildVarList code,
        // or -1 when the statement throws.
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        CVarList cvl = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_POTTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getCont");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, rsCVL);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * getWebsvc
     *
     * @param svcid String
     * @return CVarList
     */
    public static CVarList getWebsvc(String svcid) {
        // Same result rules as getContent(String), for the "getWsvcByName" statement with SVCID
        // bound.
        if (svcid == null || svcid.trim().equals("")) {
            return null;
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        CVarList cvl = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_POTTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getWsvcByName");
        dbtk.setParameter("SVCID", svcid);
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            cvl = buildVarList(rs);
        }
        catch (Exception e) {
            e.printStackTrace();
            return cvl;
        }
        finally {dbtk.close(cn, stmt, true);}
        return cvl;
    }

    /**
     * getWebsvc
     *
     * @param rsCVL CVarList
     * @return int
     */
    public static int getWebsvc(CVarList rsCVL) {
        // Loads all web service rows through "getWsvc" into rsCVL; returns 1, 0 or -1 as
        // buildVarList reports, or -1 on an exception.
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        CVarList cvl = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_POTTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getWsvc");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, rsCVL);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * 展業功能畫面權限查詢
     * @param rsCVL CVarList
     * @return int
     */
    public static int getBusPageAuth(CVarList rsCVL) {
        // Loads page authority rows through "getPageAuth" into rsCVL; first row replaced, later
        // rows added, with the same return codes as the other list loaders.
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        CVarList cvl = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_POTTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getPageAuth");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, rsCVL);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * 解析頁面權限 XML，取出 QRY、KEYIN、APRV、SELFAPRV、SIGN 節點
     *
     * @param xmlRights String
     *
     * @return HashMap
     */
    public static HashMap parseBusPageRights(String xmlRights) {
        // Result map of the five flags QRY, KEYIN, APRV, SELFAPRV and SIGN, each "1" or "0".
        Map HMap = new HashMap();
        UITCXmlDoc parseXml = new UITCXmlDoc();
        HMap.clear();
        // xmlRights must not be null, because trim would throw a NullPointerException before
        // parsing starts.
        xmlRights = xmlRights.trim();

        // A loadxml result of 0 is treated as a successful parse; any other value takes the error
        // branch.
        if (parseXml.loadxml(xmlRights) == 0) {
            // Each flag is normalised: it is "1" only when the node text equals "1" exactly, and
            // "0" for anything else, such as "Y" or "2". Example: for <QRY>1</QRY><APRV>0</APRV>,
            // QRY becomes "1" and APRV becomes "0".
            HMap.put("QRY",parseXml.getNodeValue("QRY").equals("1") ? "1" : "0");
            HMap.put("KEYIN",parseXml.getNodeValue("KEYIN").equals("1") ? "1" : "0");
            HMap.put("APRV", parseXml.getNodeValue("APRV").equals("1") ? "1" : "0");
            HMap.put("SELFAPRV",parseXml.getNodeValue("SELFAPRV").equals("1") ? "1" : "0");
            HMap.put("SIGN", parseXml.getNodeValue("SIGN").equals("1") ? "1" : "0");
        } else {
            // On a parse failure the map is returned empty, not filled with "0" flags, so callers
            // must treat an absent key as no right.
            System.out.println(
                    "parseBusPageRights：UITCXmlDoc：XML 格式錯誤 ： \n ");
            FileLog.stdOut("parseBusPageRights：UITCXmlDoc：XML 格式錯誤");
        }
        return (HashMap)HMap;
    }

    /**
     * 取得 AP TYPE
     *
     * @param apName String
     * @return CVarList
     */
    public static CVarList getAP(String apName) {
        if (apName == null || apName.trim().equals("")) {
            return null;
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        // This empty list is replaced by whatever buildVarList returns: null on a read error, or a
        // list with MSG-ID "3100" when no row matches. It is returned as is only when an exception
        // is thrown before buildVarList returns.
        CVarList cvl = new CVarList();

        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getApByName");
        dbtk.setParameter("APNAME", apName);
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            cvl = buildVarList(rs);
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbtk.close(cn, stmt, true);
        }
        return cvl;
    }

    /**
     * 取得所有 AP TYPE
     *
     * @param rsCVL CVarList
     * @return int
     */
    public static int getAP(CVarList rsCVL) {
        // Loads every AP type row through "getAp" into rsCVL; returns the buildVarList code, or -1
        // on an exception.
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        CVarList cvl = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getAp");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, rsCVL);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * 取得所有 AP TYPE
     *
     * @return CVarList
     */
    public static CVarList getAP() {
        // Same "getAp" query as the int overload. Returns a new list, or null when statement
        // creation or execution throws (cvl starts as null) or when reading the rows fails.
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;
        CVarList cvl = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getAp");
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
             System.out.println("rs =  "+rs);
            cvl = buildVarList(rs);
        }
        catch (Exception e) {
            System.out.println("e =  "+e);
            e.printStackTrace();
        } finally {
            dbtk.close(cn, stmt, true);
        }
        return cvl;
    }

    /**
     *
     * @param sysCode String
     * @return String
     */
    public static String getSysMsg(String sysCode) {
        // Null gives "", and "0000" (after trim) gives a fixed success text without opening a
        // connection.
        if (sysCode == null) {
            return "";
        }
        if (sysCode.trim().equals("0000")) {
            return "Transaction done successfully.";
        }
        DBToolKit dbtk = new DBToolKit();
        // The connection is opened before the try block, so it is created even though
        // setSQLStatement runs inside the try.
        Connection cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        Statement stmt = null;
        ResultSet rs = null;
        String sysMsg = "";

        try {
            dbtk.setSQLStatement(CFG_SQL, true, "getSysMsg");
            dbtk.setParameter("SYSMSGCODE", sysCode);
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            // Only the first matching row is read; with no row the method returns "".
            if (rs.next()) {
                sysMsg = rs.getString("SYSMSGDESC");
            }
            // On the success path the result set is closed here, and the statement and connection
            // right after; the catch blocks close them again on failure.
            rs.close();
            dbtk.close(cn, stmt, true);
            return sysMsg;
        }
        catch (SQLException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            dbtk.close(cn, stmt, true);
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            dbtk.close(cn, stmt, true);
            return "";
        }
    }

    /**
     *
     * @param rtnCode String
     * @return String
     */
    public static String getRtnMsg(String rtnCode) {
        // Null gives "", and "0000" gives a fixed success text without database access; any other
        // code is looked up with "getRtnMsg".
        if (rtnCode == null) {
            return "";
        }
        if (rtnCode.trim().equals("0000")) {
            return "交易成功";
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        Statement stmt = null;
        ResultSet rs = null;
        String rtnMsg = "";

        try {
            dbtk.setSQLStatement(CFG_SQL, true, "getRtnMsg");
            dbtk.setParameter("RTNMSGCODE", rtnCode);
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            // Only the RTNMSGDESC column of the first row is used; with no row the method returns
            // "".
            if (rs.next()) {
                rtnMsg = rs.getString("RTNMSGDESC");
            }
            rs.close();
            dbtk.close(cn, stmt, true);
            return rtnMsg;
        }
        catch (SQLException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            dbtk.close(cn, stmt, true);
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            dbtk.close(cn, stmt, true);
            return "";
        }
    }

    /**
     *
     * @param rtnCode String
     * @return String
     */
    public static String getWebMsg(String rtnCode) {
        if (rtnCode == null) {
            return "";
        }
        // Same short cuts as getRtnMsg: null gives "", and "0000" gives the fixed success text.
        if (rtnCode.trim().equals("0000")) {
            return "交易成功";
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        Statement stmt = null;
        ResultSet rs = null;
        String rtnMsg = "";

        try {
            // Runs the same "getRtnMsg" statement with the same parameter as getRtnMsg, but reads
            // the WEBMSGDESC column of that row.
            dbtk.setSQLStatement(CFG_SQL, true, "getRtnMsg");
            dbtk.setParameter("RTNMSGCODE", rtnCode);
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            if (rs.next()) {
                rtnMsg = rs.getString("WEBMSGDESC");
            }
            rs.close();
            dbtk.close(cn, stmt, true);
            return rtnMsg;
        }
        catch (SQLException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            dbtk.close(cn, stmt, true);
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            dbtk.close(cn, stmt, true);
            return "";
        }
    }

    /**
     * 取出 table save 的變數
     * @param varName String
     * @param sessionVar CVarList
     * @return int -1:fail. 0:don't do. 1:OK
     */
    public static int getDBGVar(String varName, CVarList sessionVar) {
        // A blank name returns 0. Otherwise "getvar" is run with the name bound as REVE-VNAME, and
        // the buildVarList code is returned (1 found, 0 no rows, -1 error).
        if (varName == null || varName.trim().equals("")) {
            return 0;
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        ResultSet rs = null;

        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "getvar");
        dbtk.setParameter("REVE-VNAME", varName);
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(dbtk.getSQLStatement());
            return buildVarList(rs, sessionVar);
        }
        catch (SQLException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return -1;
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return -1;
        } finally {
            dbtk.close(cn, stmt, true);
        }
    }

    /**
     * 更新 table save 的變數
     * @param varName String
     * @param value String
     * @return int -1:fail. 0:don't do. 1:OK
     */
    public static int updDBGVar(String varName, String value) {
        // A blank name returns 0 without touching the database; value is bound as given, null
        // included.
        if (varName == null || varName.trim().equals("")) {
            return 0;
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "updvar");
        dbtk.setParameter("REVE-VNAME", varName);
        dbtk.setParameter("REVE-VALUE", value);
        // Returns the row count reported by executeUpdate, so 0 means the statement ran but
        // matched nothing. The value stays -1 when creating or executing the statement throws.
        int updCnt = -1;
        try {
            stmt = cn.createStatement();
            updCnt = stmt.executeUpdate(dbtk.getSQLStatement());
        }
        catch (SQLException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            dbtk.close(cn, stmt, true);
        }
        return updCnt;
    }

    /**
     * 更新 database sequences
     * @param sequenceName String
     * @return int -1:fail. 0:don't do. 1:OK
     */
    public static int altSequences(String sequenceName) {
        // A blank name returns 0; otherwise "altseq" is run with SEQUENCENAME bound.
        if (sequenceName == null || sequenceName.trim().equals("")) {
            return 0;
        }
        DBToolKit dbtk = new DBToolKit();
        Connection cn = null;
        Statement stmt = null;
        cn = dbtk.createConnection(CFG_CONN, true, TAG_CONN_APTXN);
        dbtk.setSQLStatement(CFG_SQL, true, "altseq");
        dbtk.setParameter("SEQUENCENAME", sequenceName);
        // Stays -1 if the statement throws; otherwise holds the count that executeUpdate returns
        // for the "altseq" statement.
        int updCnt = -1;
        try {
            stmt = cn.createStatement();
            updCnt = stmt.executeUpdate(dbtk.getSQLStatement());
        }
        catch (SQLException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            dbtk.close(cn, stmt, true);
        }
        return updCnt;
    }

    /**
     * build cvl by execute statement
     *
     * @param rs ResultSet
     * @return CVarList
     */
    private static CVarList buildVarList(ResultSet rs) {
        // Wraps the int overload and returns null only on BUILD_ERROR_DB. When there are no rows
        // it still returns a list holding MSG-ID "3100", so a non-null result alone does not prove
        // a row was found.
        CVarList inCVar = new CVarList();
        if (buildVarList(rs, inCVar) == BUILD_ERROR_DB) {
            inCVar = null;
        }
        return inCVar;
    }

    /**
     *
     * @param rs ResultSet
     * @param inCVar CVarList
     * @return int 1:ok 0:no rows -1:error
     */
    private static int buildVarList(ResultSet rs, CVarList inCVar) {
        // A null inCVar is replaced by a local list that the caller never sees, so the only result
        // the caller gets is the return code.
        if (inCVar == null) {
            inCVar = new CVarList();
        }
        try {
            // The first rs.next() both tests for an empty result and moves onto the first row, so
            // the while loop below starts from the second row.
            if (rs != null && rs.next()) {
                ResultSetMetaData rsMeta = rs.getMetaData();
                // JDBC column indexes start at 1 and run up to and including getColumnCount.
                for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                    String colName = rsMeta.getColumnName(i);
                    String colValue = "";
                    // A column with a null or blank name is stored under the key "" with value "".
                    if (colName != null && !colName.trim().equals("")) {
                        colValue = rs.getString(colName);
                    }
                    else {
                        colValue = "";
                        colName = "";
                    }
                    // The first row is written with replace, overwriting keys already in the
                    // caller's list, such as an earlier MSG-ID.
                    inCVar.replace(colName, colValue);
                }
                //for multiple rows
                while (rs.next()) {
                    for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                        String colName = rsMeta.getColumnName(i);
                        String colValue = "";
                        if (colName != null && !colName.trim().equals("")) {
                            colValue = rs.getString(colName);
                        }
                        else {
                            colValue = "";
                            colName = "";
                        }
                        inCVar.add(colName, colValue);
                    }
                }
                return BUILD_FINISH;
            }
            else {
                // No rows: the list gets MSG-ID "3100" and the method returns 0; other keys are
                // left as they were.
                inCVar.replace("MSG-ID", "3100");
                return BUILD_FAIL;
            }

        }
        catch (SQLException sqlEx) {
            // A read error also sets MSG-ID "3100" but returns -1. Keys already written from
            // earlier rows stay in the list.
            System.out.println(sqlEx.getMessage());
            inCVar.replace("MSG-ID", "3100");
            return BUILD_ERROR_DB;
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            inCVar.replace("MSG-ID", "3100");
            return BUILD_ERROR_DB;
        }
    }

    /**
     * Synchronized on the class, so the read, increment and store of the TGVar "STAN" value cannot
     * interleave between threads of this JVM. The counter wraps modulo the mask, so values run
     * from 0 up to mask minus 1 and then start again at 0.
     */
    public static synchronized String getNextSTAN(int length) {
        // mask is "1" followed by the fixed string built from length and "0". It must parse as an
        // int, so with a zero pad, length above 9 gives a number beyond the int range and parseInt
        // throws NumberFormatException.
        String mask = 1 + StringTool.getFixStr("", length, "0");
        int imask = Integer.parseInt(mask);
        String stan = TGVar.getTGVar("STAN");
        if (stan == null) {
          stan = "0";
        }
        // A missing STAN counts as "0", so the first value is 1. A stored value that is not an
        // integer makes parseInt throw to the caller.
        int istan = Integer.parseInt(stan);
        istan++;
        // Example with length 6 and a six-zero pad: imask is 1000000; a stored "999999" becomes
        // 1000000, then 1000000 % 1000000 = 0.
        istan = istan % imask;
        // substring(1) drops the leading "1" and leaves the format pattern; the formatted id is
        // both stored and returned.
        String id = StringTool.format(istan, mask.substring(1));
        TGVar.setTGVar("STAN", id);
        return id;
    }

    //建立 Svcinfo DOM
    /**
     *
     * @param CONN_TAG String
     * @return int 0:success -1:fail
     */
    private static int buildSvcinfoDOM(String CONN_TAG) {
        DBToolKit dbtk = null;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Element elem;
        // The local starts from the current cache but is replaced by a new empty document below.
        // The cached DOM is never changed in place; it is only swapped after a full successful
        // load.
        Document svcinfoDOM = svcinfoApDOM;
        if (CONN_TAG.equals(TAG_CONN_EAITXN)) {
            svcinfoDOM = svcinfoEaiDOM;
        }
        try {
            // Create a builder factory
            dbf = DocumentBuilderFactory.newInstance();
            // Create the builder and a new empty document
            db = dbf.newDocumentBuilder();
            svcinfoDOM = db.newDocument();
        }
        catch (ParserConfigurationException e) {
            return -1;
        }
        // 處理 DB connection
        dbtk = new DBToolKit();
        // The connection is opened outside the try block; on the success path it is closed
        // directly, and the DBToolKit close used elsewhere is not called.
        Connection cn = dbtk.createConnection(CFG_CONN, true, CONN_TAG);
        String svcname = "";
        String actschema = "";
        String sofschema = "";
        String svcdesc = "";

        try {
            Statement stmt = cn.createStatement();
            // This query is written inline rather than taken from CFG_SQL, and it loads every
            // SVCINFO row ordered by SVCNAME.
            ResultSet rs = stmt.executeQuery(
                    "SELECT * FROM SVCINFO ORDER BY SVCNAME");

            // The document has a single "root" element with one child per service, and each child
            // carries the service attributes.
            Element root = svcinfoDOM.createElement("root");
            svcinfoDOM.appendChild(root);

            while (rs.next()) {
                //SvcName
                svcname = rs.getString("svcname").trim();
                // createElement throws a DOMException when the trimmed name is not a legal XML
                // element name. The catch below then returns -1 and leaves the cache as it was.
                elem = svcinfoDOM.createElement(svcname);
                //Attributes
                actschema = rs.getString("actschema");
                elem.setAttribute("actschema", actschema);
                sofschema = rs.getString("sofschema");
                elem.setAttribute("sofschema", sofschema);
                svcdesc = rs.getString("svcdesc");
                // A null description is stored as "" so the svcdesc attribute is always present.
                if (svcdesc == null) {
                    svcdesc = "";
                }
                elem.setAttribute("svcdesc", svcdesc);
                root.appendChild(elem);
            }
            rs.close();
            stmt.close();
            cn.close();
            // Only the EAI and AP tags store the new DOM. Any other tag builds the document,
            // discards it and still returns 0.
            if (CONN_TAG.equals(TAG_CONN_EAITXN)) {
                svcinfoEaiDOM = svcinfoDOM;
            }
            if (CONN_TAG.equals(TAG_CONN_APTXN)) {
                svcinfoApDOM = svcinfoDOM;
            }
            System.out.println(
                    "=================buildSvcinfoDOM(" +
                    CONN_TAG + ")===================");

        }
        catch (Exception e) {
            // On any failure the method logs the last service name read and returns -1, and the
            // previous static cache stays in use.
            System.out.println("excp svcname=" + svcname);
            e.printStackTrace();
            svcinfoDOM = null;
            return -1;
        } finally {
            svcname = null;
            actschema = null;
            sofschema = null;
            svcdesc = null;
            ResultSet rs = null;
            Statement stmt = null;
            cn = null;
        }

        return 0;
    }

    //建立 Actinfo DOM
    /**
     *
     * @param CONN_TAG String
     * @return int 0:success -1:fail
     */
    private static int buildActinfoDOM(String CONN_TAG) {
        DBToolKit dbtk = null;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Element elem;
        Document actinfoDOM = actinfoApDOM;
        if (CONN_TAG.equals(TAG_CONN_EAITXN)) {
            actinfoDOM = actinfoEaiDOM;
        }
        try {
            // Create a builder factory
            dbf = DocumentBuilderFactory.newInstance();
            // Create the builder and a new empty document
            db = dbf.newDocumentBuilder();
            // A new empty document is built for every call, so a reload replaces the cache rather
            // than adding to it.
            actinfoDOM = db.newDocument();
        }
        catch (ParserConfigurationException e) {
            return -1;
        }
        // 處理 DB connection
        dbtk = new DBToolKit();
        // Opened outside the try block like the service build; closed directly only on the success
        // path.
        Connection cn = dbtk.createConnection(CFG_CONN, true, CONN_TAG);
        String actname = "";
        String acttype = "";
        String sifschema = "";
        String sofschema = "";
        String actdesc = "";

        try {
            Statement stmt = cn.createStatement();
            // Inline query over every ACTINFO row ordered by ACTNAME.
            ResultSet rs = stmt.executeQuery(
                    "SELECT * FROM ACTINFO ORDER BY ACTNAME");

            Element root = actinfoDOM.createElement("root");
            actinfoDOM.appendChild(root);

            while (rs.next()) {
                //ActName
                actname = "T_" + rs.getString("actname").trim();
                elem = actinfoDOM.createElement(actname);
                //Attributes
                acttype= rs.getString("acttype");
                elem.setAttribute("acttype",acttype);
                sifschema = rs.getString("sifschema");
                // A row whose sifschema is empty gives an element that getACT reports as not found
                // (-1).
                elem.setAttribute("sifschema", sifschema);
                sofschema = rs.getString("sofschema");
                elem.setAttribute("sofschema", sofschema);
                actdesc = rs.getString("actdesc");
                if (actdesc == null) {
                    actdesc = "";
                }
                elem.setAttribute("actdesc", actdesc);
                root.appendChild(elem);
            }
            rs.close();
            stmt.close();
            cn.close();
            // As for services, only the EAI and AP tags keep the built DOM.
            if (CONN_TAG.equals(TAG_CONN_EAITXN)) {
                actinfoEaiDOM = actinfoDOM;
            }
            if (CONN_TAG.equals(TAG_CONN_APTXN)) {
                actinfoApDOM = actinfoDOM;
            }
            System.out.println(
                    "=================buildactinfoDOM(" +
                    CONN_TAG +")===================");
        }
        catch (Exception e) {
            e.printStackTrace();
            actinfoDOM = null;
            return -1;
        } finally {
            actname = null;
            acttype = null;
            sifschema = null;
            sofschema = null;
            actdesc = null;
            ResultSet rs = null;
            Statement stmt = null;
            cn = null;
        }

        return 0;
    }

    /**
     * 重建服務功能的 DOM
     * @param CONN_TAG 資料庫別
     * @return int 0:重建成功
     *             -1:重建失敗
     */
    public static int reloadDOM(String CONN_TAG) {
        // Both tables are rebuilt even if the first build fails; 0 is returned only when both
        // succeed. Each successful build replaces its cache on its own, so after a partial failure
        // one cache can be new and the other old.
        int rt = buildSvcinfoDOM(CONN_TAG);
        int rt1 = buildActinfoDOM(CONN_TAG);
        if (rt >= 0 && rt1 >= 0) {
            return 0;
        }
        else {
            FileLog.stdOut("reloadDOM error!!");
            return -1;
        }
    }

    public static void main(String[] args) {
      // Rebuilds only the AP service and action caches.
      reloadDOM(TAG_CONN_APTXN);
    }

}
