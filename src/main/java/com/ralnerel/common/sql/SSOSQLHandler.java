/*
 * Builds SQL text from named templates in a loaded XML document, fills their placeholders from
 * CVarList fields, and runs it over JDBC to read and change user profile, AP-map, session,
 * account, IP-table and log data. Three static documents are shared by every call: the connection
 * document, the SQL template document and the session-duration document. loadXML (or loadCONXML
 * then loadSQLXML) must succeed before any data method, or no connection or template is available.
 * Each write goes through exeUpdate and each read goes through exeQuery or exeQuery2 and then
 * buildVarList. buildVarList copies result columns back into the caller's CVarList, and many
 * methods also write return codes or derived fields into that same list.
 */
package com.ralnerel.common.sql;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBConnector;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SQLStatement;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.NodeList;

/**
 *
 * <p>Title: SSOSQLHandler</p>
 * <p>Description: SSO DB GET/SET</p>
 *
 */
public class SSOSQLHandler {


    /**
     * One toolkit instance is shared by both close overloads to release every connection and
     * statement this class opens.
     */
    private static DBToolKit dbTK = new DBToolKit();
    /**
     * All data methods are static; an instance is only needed to call doTxn.
     */
    public SSOSQLHandler() {
    }

    // Join modes
    public static final int MODE_EMPTY = 0;
    /**
     * Mode values are read only by getSQLNode to pick the user-profile template that
     * buildUserProfileVar loads; when searching by SID, MODE_EMPTY, MODE_SIMPLE and any unknown
     * mode all map to "up901".
     */
    public static final int MODE_SIMPLE = 1;
    public static final int MODE_JOINCMAP = 2;
    public static final int MODE_JOINSESSION = 3;
    public static final int MODE_FULL = 4;
    public static final int MODE_JOINCMAP_NORMAL = 5;

    // Find by
    public static final int BY_SID = 0;
    /**
     * delSession and delAcount test for BY_SESSID and send every other value down the SID branch,
     * while getUserAccount tests for BY_SID and sends every other value down the session branch.
     */
    public static final int BY_SESSID = 1;

    /** Load DB connection XML doc */
    public static UITCXmlDoc loadedCONXML = null;
    /** Load SQL Statement XML doc */
    public static UITCXmlDoc loadedSQLXML = null;
    /** The path of the DB connection XML file */
    public static String CON_PATH = "/com/ralnerel/common/config/Dbinfo.xml";
    /** The path of the SQL Statement XML file */
    public static String SQL_PATH = "/com/ralnerel/common/config/ssoSqlConfig.xml";
    /** The path of the Session Duration XML file */
    public static String SESSDURATION_PATH = "/com/ralnerel/common/config/SessDuartion.xml";

    /** Load Session Duration Doc*/
    private static UITCXmlDoc loadedSDXML = null;

    ////////////////////////////////////////////////////////////////////////////

    // ********************* USER MANAGER SERVICE **************************************** //
    private static final String NODE_DEL_USER_PROFILE = "up000";
    /**
     * Each NODE_ constant is a key passed to SQLStatement.reloadSQLStatement to select one
     * template in loadedSQLXML.
     */
    private static final String NODE_ADD_USER_PROFILE = "up100";
    /**
     * Holds the same key as NODE_DEL_USER_PROFILE, so both constants resolve to one template.
     */
    private static final String NODE_CHECK_USER_PROFILE_EXIST = "up000";

    private static final String NODE_DEL_USERAP = "mp000";
    private static final String NODE_ADD_USERAP = "mp100";

    private static final String NODE_ADD_SESSSION = "ss100";

    private static final String NODE_ADD_ACCT = "mw000";


    private static final String NODE_DEL_SESSSION = "ss000";
    /**
     * delSession uses this template when looking up by session id and NODE_DEL_SESSSION2 in every
     * other case.
     */
    private static final String NODE_DEL_SESSSION1 = "ss001";
    private static final String NODE_DEL_SESSSION2 = "ss002";

    private static final String NODE_DEL_ACCT1 = "mw001";
    private static final String NODE_DEL_ACCT2 = "mw002";


    /**
     * Used by updUserRetriedZero, which is also the fallback of both retry-counter methods when
     * the new total would be zero or less.
     */
    private static final String NODE_UPD_RETRIED_ZERO = "up201";
    private static final String NODE_UPD_RETRIED_INC = "up202";

    private static final String NODE_UPD_USER_STATUS = "up203";

    private static final String NODE_UPD_USER_HISTORY = "up204";
    private static final String NODE_UPD_USER_NICKNAME = "up205";
    private static final String NODE_UPD_USER_PASSWORD = "up206";
    private static final String NODE_UPD_RETRIED_PWD_INC = "up207";

    private static final String NODE_UPD_USERAP_STATUS = "mp201";
    /**
     * updSessDuration binds SESSID and DURATION into this template.
     */
    private static final String NODE_UPD_SESS_DURATION1 = "ss201";
    private static final String NODE_UPD_SESS_DURATION2 = "ss202";
    private static final String NODE_UPD_SESS_VALIDFROM = "ss203";

    private static final String NODE_GET_USERAP = "mp901";

    private static final String NODE_GET_SESSSION = "ss900";
    private static final String NODE_GET_SESSSION1 = "ss901";
    private static final String NODE_GET_SESSSION2 = "ss902";

    private static final String NODE_GET_SESSS_COUNT1 = "ss903";
    private static final String NODE_GET_SESSS_COUNT2 = "ss904";

    /**
     * getUserAccount picks NODE_GET_ACCT2 for BY_SID and NODE_GET_ACCT1 for any other value.
     */
    private static final String NODE_GET_ACCT1 = "mw901";
    private static final String NODE_GET_ACCT2 = "mw902";

    // ************************* TABLE SEARCH SERVICE IO TABLE ******************************** //
    private static final String NODE_GET_IPTABLE = "ip900";

    // ************************* TABLE SEARCH SERVICE LOG ******************************** //
    private static final String NODE_GET_LOGINFO = "lg900";
    /**
     * getLogsCount picks the lg901 template when isBegin is true and lg902 otherwise, and runs
     * both on the log connection.
     */
    private static final String NODE_GET_LOG_BCOUNT = "lg901";
    private static final String NODE_GET_LOG_ECOUNT = "lg902";


    // ********************************************************** //

    /** for .ctrl body
     * @param upCVL cvl for AP service (User Profile)
     * @return row count
     */
    public static int delUserProfile(CVarList upCVL) {
        // A null list is skipped before any statement is built, and 0 is returned.
        if (upCVL == null)
            return 0;

        // One SQLStatement is reused for both templates; each reloadSQLStatement replaces the
        // template before its parameters are set.
        SQLStatement stmt = new SQLStatement();
        String sql = "";

        //************User Profile****** ********//
        stmt.reloadSQLStatement(loadedSQLXML, NODE_DEL_USER_PROFILE);
        // Unlike most methods here, the SID is read from REVE-ID-NO rather than SEND-ID-NO.
        stmt.setParameter("SID", upCVL.get("REVE-ID-NO"));
        sql = stmt.getSQLString();
        // The counts from both exeUpdate calls are not kept, so this method returns 0 on every
        // path, including SQL errors.
        exeUpdate(sql);

        //************User Map****** ********//
        stmt.reloadSQLStatement(loadedSQLXML, NODE_DEL_USERAP);
        stmt.setParameter("SID", upCVL.get("REVE-ID-NO"));
        sql = stmt.getSQLString();
        exeUpdate(sql);

        stmt.destroy(false);
        return 0;
    }

    /** service interface .ctrl body
     * @param upCVL cvl for AP service (User Profile)
     * @return row count
     */
    public static int addUserProfile(CVarList upCVL) {
        if (upCVL == null)
            return 0;

        String sql = "";
        // Eight digits (year, month, day) that are bound to CRTDATE, MDFDATE and LASTCHANGE alike.
        String nowDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

        SQLStatement stmt = new SQLStatement();

        //del first.
        delUserProfile(upCVL);

        //************User Profile****** ********//
        stmt.reloadSQLStatement(loadedSQLXML, NODE_ADD_USER_PROFILE);
        // The delUserProfile call above runs first, against the same REVE-ID-NO, before this
        // template is filled. When SEND-NAME has any value, it overwrites SEND-CNAME in the
        // caller's list, so the CNAME parameter below takes that name.
        if (upCVL.size("SEND-NAME") > 0)
            upCVL.replace("SEND-CNAME", upCVL.get("SEND-NAME"));

        stmt.setParameter("SID", upCVL.get("REVE-ID-NO"));
        stmt.setParameter("NICKNAME", upCVL.get("REVE-NICK-NAME"));
        // The stored PWD is StringTool.encode of REVE-PWD with the id as second argument;
        // updUserPassword pairs the new password with SEND-ID-NO the same way.
        stmt.setParameter("PWD", StringTool.encode(upCVL.get("REVE-PWD"), upCVL.get("REVE-ID-NO")));
        stmt.setParameter("CNAME", upCVL.get("SEND-CNAME"));
        stmt.setParameter("ENAME", upCVL.get("REVE-ENAME"));
        stmt.setParameter("CRTDATE", nowDate);
        stmt.setParameter("MDFDATE", nowDate);
        stmt.setParameter("LASTCHANGE", nowDate);
        // The start page is always the fixed literal shown, never read from the input list.
        stmt.setParameter("STARTPAGE", "IBANK");
        stmt.setParameter("DT_BIRTH", upCVL.get("SEND-BIRTH-DATE"));
        // Single quotes are removed from the e-mail before it enters the SQL text, so
        // "o'neil@host" becomes "oneil@host".
        stmt.setParameter("EMAIL", UserTools.replaceString(upCVL.get("SEND-EMAIL-ADDR"), "'", ""));
        stmt.setParameter("MARRIAGE", upCVL.get("SEND-MARRIAGE"));
        stmt.setParameter("VOCATION_TYPE", upCVL.get("SEND-OCCUPATION"));
        // The three contact-address parts are joined with no separator between them; the native
        // address below joins four parts the same way.
        stmt.setParameter("LIVE_ADDR", upCVL.get("SEND-CONTACT-ADDR1") + upCVL.get("SEND-CONTACT-ADDR2") + upCVL.get("SEND-CONTACT-ADDR3"));
        stmt.setParameter("RESI_ADDR", upCVL.get("SEND-NATIVE-ADDR1") + upCVL.get("SEND-NATIVE-ADDR2") + upCVL.get("SEND-NATIVE-ADDR3") + upCVL.get("SEND-NATIVE-ADDR4"));

        sql = stmt.getSQLString();
        stmt.destroy(false);
        // Returns exeUpdate's result: -1 on SQLException, 0 on other failures or no rows,
        // otherwise the affected row count.
        return exeUpdate(sql);
    }

    /**
     * add user ap
     * @param sifCVL AP
     * @return row count
     */
    public static int addUserAp(CVarList sifCVL) {
        if (sifCVL == null)
            return 0;

        String sqlStr = "";
        SQLStatement stmt = new SQLStatement();

        //************add UserMap****** ********//
        stmt.reloadSQLStatement(loadedSQLXML, NODE_ADD_USERAP);
        // The SID comes from SEND-ID-NO and APNAME from TXNTYPE.
        stmt.setParameter("SID", sifCVL.get("SEND-ID-NO"));
        stmt.setParameter("APNAME", sifCVL.get("TXNTYPE"));

        sqlStr = stmt.getSQLString();
        stmt.destroy(false);
        return exeUpdate(sqlStr);

    }

    /**
     * Runs the ss100 template with the SID, the given session id, the current timestamp and
     * REVE-COME-FROM. On success, these values are copied into SEND-SESSION-* fields, so callers
     * see the new session without querying again.
     */
    public static int addSession(CVarList sifCVL, String sessid) {
        // If either argument is null, 0 is returned before any database work.
        if ((sifCVL == null) || (sessid == null))
            return 0;

        //***************ADD SESSION************//
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        String timeStr = "";
        // A fourteen-digit timestamp down to seconds; the same string is both bound and written
        // back, so the list and the stored VALIDFROM match exactly.
        timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_ADD_SESSSION);
        sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO"));
        sqlStmt.setParameter("SESSID", sessid);
        sqlStmt.setParameter("VALIDFROM", timeStr);
        sqlStmt.setParameter("COMEFROM", sifCVL.get("REVE-COME-FROM"));
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);

        int rtn = exeUpdate(sqlStr);
        // The SEND-SESSION-* fields are written only when at least one row was affected; on 0 or
        // -1 the list is left unchanged.
        if (rtn >= 1) {
            sifCVL.replace("SEND-SESSION-ID", sessid);
            sifCVL.replace("SEND-SESSION-VALID-FROM", timeStr);
            sifCVL.replace("SEND-SESSION-COME-FROM", sifCVL.get("REVE-COME-FROM"));
        }
        return rtn;
    }

    /**
     * There is no null guard, so inCVL must be non-null. The session-id branch reads
     * REVE-SESSION-ID and the other branch reads SEND-ID-NO.
     */
    public static int delSession(CVarList inCVL, int byWhom) {
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        switch (byWhom) {
            case BY_SESSID:
                sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_DEL_SESSSION1);
                sqlStmt.setParameter("SESSID", inCVL.get("REVE-SESSION-ID"));
                break;
            default:
                sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_DEL_SESSSION2);
                sqlStmt.setParameter("SID", inCVL.get("SEND-ID-NO"));
                break;
        }
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);
    }

    /**
     * This follows delSession, but the SID branch reads REVE-ID-NO instead of SEND-ID-NO.
     */
    public static int delAcount(CVarList inCVL, int byWhom) {
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        switch (byWhom) {
            case BY_SESSID:
                sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_DEL_ACCT1);
                sqlStmt.setParameter("SESSID", inCVL.get("REVE-SESSION-ID"));
                break;
            default:
                sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_DEL_ACCT2);
                sqlStmt.setParameter("SID", inCVL.get("REVE-ID-NO"));
                break;
        }
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);
    }

    public static int updUserStatus(CVarList sifCVL, String userStatus) {
        if (sifCVL == null)
            return 0;
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_USER_STATUS);
        sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO"));
        // The status is bound exactly as passed in, without trimming.
        sqlStmt.setParameter("STATUS", userStatus);
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);
    }

    public static int updUserRetriedZero(CVarList sifCVL) {
        if (sifCVL == null)
            return 0;
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_RETRIED_ZERO);
        // The id and status are trimmed before binding, unlike in updUserStatus.
        sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO").trim());
        sqlStmt.setParameter("STATUS", sifCVL.get("SEND-USER-STATUS").trim());
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        // After a successful reset, SEND-RETRIED is mirrored as "0", so a following updUserRetried
        // starts counting from zero.
        int rtn = exeUpdate(sqlStr);
        if (rtn > 0) {
            sifCVL.replace("SEND-RETRIED", "0");
        }
        return rtn;
    }

    /**
     * The current count is taken from SEND-RETRIED in the list, not from the database, and the
     * template is then chosen from the new total.
     */
    public static int updUserRetried(CVarList sifCVL, int increment) {
        if (sifCVL == null)
            return 0;

        int retried = 0;
        try {
            // An empty, non-numeric or null value (Integer.parseInt throws NumberFormatException
            // for null) counts as 0.
            retried = Integer.parseInt(sifCVL.get("SEND-RETRIED"));
        } catch (NumberFormatException ex) {
            retried = 0;
        }
        // Example: with SEND-RETRIED "2" and increment -3, the total is -1, so the counter is
        // reset through updUserRetriedZero. With "2" and increment 1, the total is 3, so up202
        // runs and SEND-RETRIED becomes "3" after success.
        if ((retried + increment) <= 0) {
            return updUserRetriedZero(sifCVL);
        } else { // + one
            SQLStatement sqlStmt = new SQLStatement();
            String sqlStr = "";
            sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_RETRIED_INC);
            sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO"));
            sqlStmt.setParameter("STATUS", sifCVL.get("SEND-USER-STATUS").trim());
            // The increment itself, not the computed total, is bound as INC.
            sqlStmt.setParameter("INC", String.valueOf(increment));
            sqlStr = sqlStmt.getSQLString();
            sqlStmt.destroy(false);
            int rtn = exeUpdate(sqlStr);
            if (rtn > 0) {
                sifCVL.replace("SEND-RETRIED", String.valueOf(retried + increment));
            }
            return rtn;
        }
    }

    /**
     * Mirrors updUserRetried, but reads and writes SEND-RETRIED-PWD and runs the up207 template;
     * its reset branch also goes through updUserRetriedZero.
     */
    public static int updUserRetriedPwd(CVarList sifCVL, int increment) {
       if (sifCVL == null)
            return 0;

        int retried = 0;
        try {
            retried = Integer.parseInt(sifCVL.get("SEND-RETRIED-PWD"));
        } catch (NumberFormatException ex) {
            retried = 0;
        }
        // Example: SEND-RETRIED-PWD "0" with increment 1 gives 1, so up207 runs with INC "1" and
        // the field becomes "1" on success.
        if ((retried + increment) <= 0) {
            return updUserRetriedZero(sifCVL);
        } else { // + one
            SQLStatement sqlStmt = new SQLStatement();
            String sqlStr = "";
            sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_RETRIED_PWD_INC);
            sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO"));
            sqlStmt.setParameter("STATUS", sifCVL.get("SEND-USER-STATUS").trim());
            sqlStmt.setParameter("INC", String.valueOf(increment));
            sqlStr = sqlStmt.getSQLString();
            sqlStmt.destroy(false);
            int rtn = exeUpdate(sqlStr);
            if (rtn > 0) {
                sifCVL.replace("SEND-RETRIED-PWD", String.valueOf(retried + increment));
            }
            return rtn;
        }
    }

    public static int updUserNickname(CVarList sifCVL) {
        if (sifCVL == null)
            return 0;
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_USER_NICKNAME);
        // The new nickname comes from REVE-NICK-NAME and the row key from SEND-ID-NO.
        sqlStmt.setParameter("NICKNAME", sifCVL.get("REVE-NICK-NAME"));
        sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO"));
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);
    }

    public static int updUserPassword(CVarList sifCVL) {
        if (sifCVL == null)
            return 0;
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_USER_PASSWORD);
        sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO").trim());
        // The trimmed new password is encoded with the trimmed SEND-ID-NO, the same pairing
        // addUserProfile uses, so both produce values in the same form for the same id.
        sqlStmt.setParameter("PWD", StringTool.encode(sifCVL.get("REVE-NEW-PWD").trim(), sifCVL.get("SEND-ID-NO").trim()));
        // MDFDATE uses the same eight-digit day format as addUserProfile.
        sqlStmt.setParameter("MDFDATE", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);
    }

    public static int updUserHistory(CVarList sifCVL) {
        if (sifCVL == null)
            return 0;
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        // Twelve digits, down to minutes only, unlike the fourteen-digit session timestamps.
        String timeStr = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_USER_HISTORY);
        sqlStmt.setParameter("LASTLOGINTIME", timeStr);
        sqlStmt.setParameter("LASTCOMEFROM", sifCVL.get("REVE-COME-FROM"));
        sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO").trim());
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);

        int rtn = exeUpdate(sqlStr);
        // On success, the list's SEND-RETRIED is also set to "0"; nothing is changed when no row
        // was affected or on error.
        if (rtn >= 1) {
            sifCVL.replace("SEND-RETRIED", "0");
        }

        return rtn;
    }

    public static int updUserApStatus(CVarList sifCVL) {
        // Needs at least one REVE-TXNTYPE-STATUS value, which setTxnType fills when an AP entry
        // matches TXNTYPE; otherwise 0 is returned with no query.
        if ((sifCVL == null) || (sifCVL.size("REVE-TXNTYPE-STATUS") < 1))
            return 0;

        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";

        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_USERAP_STATUS);
        sqlStmt.setParameter("SID", sifCVL.get("SEND-ID-NO"));
        sqlStmt.setParameter("STATUS", sifCVL.get("REVE-TXNTYPE-STATUS"));
        sqlStmt.setParameter("APNAME", sifCVL.get("REVE-TXNTYPE-NAME"));

        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);

    }

    public static int updSessValidFrom(CVarList sifCVL) {

        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        String SDuration = "";

        // The duration is looked up by REVE-TXNTYPE-NAME in the session-duration document; there
        // is no null check on sifCVL.
        SDuration = getSessDuration(sifCVL.get("REVE-TXNTYPE-NAME"));

        // An empty duration means the document failed to load, had no aptype nodes, or had no
        // matching TypeName. The method then returns -1, the same value exeUpdate gives for an SQL
        // error.
        if (SDuration.equals(""))
            return -1;

        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_SESS_VALIDFROM);
        sqlStmt.setParameter("SESSID", sifCVL.get("REVE-SESSION-ID").trim());
        // VALIDFROM is reset to the current fourteen-digit timestamp, together with the looked-up
        // DURATION.
        sqlStmt.setParameter("VALIDFROM", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        sqlStmt.setParameter("DURATION", SDuration);
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);

    }

    //單一設定
    public static int updSessDuration(CVarList sifCVL) {

        // Sets the duration of one session from REVE-TIME-OUT, keyed by SEND-SESSION-ID rather
        // than the REVE-SESSION-ID used by updSessValidFrom.
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";


        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_UPD_SESS_DURATION1);
        sqlStmt.setParameter("SESSID", sifCVL.get("SEND-SESSION-ID"));
        sqlStmt.setParameter("DURATION", sifCVL.get("REVE-TIME-OUT"));

        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeUpdate(sqlStr);

    }

    public static int getUserAccount(CVarList inCVL, int byWhom) {
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        switch (byWhom) {
            case BY_SID:
                sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_GET_ACCT2);
                sqlStmt.setParameter("SID", inCVL.get("REVE-ID-NO"));
                break;
            default:
                sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_GET_ACCT1);
                sqlStmt.setParameter("SESSID", inCVL.get("REVE-SESSION-ID"));
                break;
        }
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        // Loop mode adds every column of every row, so repeated columns pile up as multiple values
        // under one key.
        return exeQuery(sqlStr, inCVL, true);
    }

    //取得Session
    public static int getSessions(CVarList rsCVL) {
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        // No parameters are bound; all returned rows are appended to rsCVL.
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_GET_SESSSION);
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeQuery(sqlStr, rsCVL, true);
    }

    public static int getLogs(CVarList rsCVL) {
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_GET_LOGINFO);
        // Five filter values come from REVE- fields of the same list that later receives the
        // result rows.
        sqlStmt.setParameter("TXNID", rsCVL.get("REVE-TXNID"));
        sqlStmt.setParameter("STARTTIME", rsCVL.get("REVE-STARTTIME"));
        sqlStmt.setParameter("RTNMSGCODE", rsCVL.get("REVE-RTNMSGCODE"));
        sqlStmt.setParameter("SYSMSGCODE", rsCVL.get("REVE-SYSMSGCODE"));
        sqlStmt.setParameter("SID", rsCVL.get("REVE-SID"));
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        // Runs through exeQuery2, so the query uses the conn_aplog connection instead of
        // conn_aptxn.
        return exeQuery2(sqlStr, rsCVL, true);
    }

    public static int getLogsCount(CVarList rsCVL, boolean isBegin) {
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        if (isBegin) {
            sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_GET_LOG_BCOUNT);
        } else {
            sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_GET_LOG_ECOUNT);
        }
        // No parameters are bound for either count template.
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        return exeQuery2(sqlStr, rsCVL, true);
    }

    /**
     * get IPTABLE
     * @param powerUsage IPTABLE
     * @return result list, or null if no row was found
     */
    public static CVarList getIPTable(String powerUsage) {
        // A fresh list ensures the result holds only the query's columns.
        CVarList apCVL = new CVarList();
        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";
        sqlStmt.reloadSQLStatement(loadedSQLXML, NODE_GET_IPTABLE);
        sqlStmt.setParameter("POWER", powerUsage);
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        int rtn = exeQuery(sqlStr, apCVL, true);

        // Both no rows (0) and an error (-1) return null, so callers cannot tell them apart.
        if (rtn < 1)
            return null;

        return apCVL;
    }
    //Get Session Duration

    private static String getSessDuration(String TXNType) {
        // The duration document is loaded once; later calls reuse it, because loadSessDurationXML
        // only loads when the field is null.
        if (!loadSessDurationXML(SESSDURATION_PATH)) {
            return "";
        }

        // If the document has no aptype nodes, an empty string is returned.
        NodeList nl = loadedSDXML.getNodeList("aptype");
        if (nl == null)
            return "";
        String APValue = "";
        String DurationValue = "";

        // The first aptype node whose TypeName equals TXNType ignoring case wins; for example,
        // "ibank" matches TypeName "IBANK" and returns that node's text.
        for (int j = 0; j < nl.getLength(); j++) {
            APValue = UITCXmlDoc.getAttr(nl.item(j), "TypeName");
            if (APValue.equalsIgnoreCase(TXNType)) {
                DurationValue = UITCXmlDoc.getNodeValue(nl.item(j));
                break;
            }
        }

        // Stays "" when no node matches, which updSessValidFrom treats as failure.
        return DurationValue;
    }


    public static int buildUserProfileVar(CVarList inCVL, int findByWhom, int mode) {
        if (inCVL == null)
            return 0;

        SQLStatement sqlStmt = new SQLStatement();
        String sqlStr = "";

        // The template key is chosen before findByWhom is checked; an unknown value gives "" from
        // getSQLNode, and the switch below then returns 0 without running a query.
        sqlStmt.reloadSQLStatement(loadedSQLXML, getSQLNode(findByWhom, mode));

        switch (findByWhom) {
            case BY_SID: // find by SID
                sqlStmt.setParameter("SID", inCVL.get("REVE-ID-NO"));
                break;
            case BY_SESSID:
                sqlStmt.setParameter("SESSID", inCVL.get("REVE-SESSION-ID"));
                break;
            default:
                sqlStmt.destroy(false);
                return 0;
        }
        sqlStr = sqlStmt.getSQLString();
        sqlStmt.destroy(false);
        // Non-loop mode replaces single-valued columns but adds SEND-AP* columns. A multi-row
        // result therefore collects the full AP list while other fields keep the last row's
        // values.
        int rtn = exeQuery(sqlStr, inCVL, false);
        // rtn is mapped to return codes: more than 0 derives the transaction-type fields and sets
        // "0000", 0 sets "PS004", and a negative value sets "PD500"; MSG-ID is "0000" in every
        // case.
        if (rtn > 0) {
            setTxnType(inCVL);
            inCVL.replace("SEND-RETN-CODE", "0000");
            inCVL.replace("MSG-ID", "0000");
        }
        else if(rtn==0){
             inCVL.replace("SEND-RETN-CODE", "PS004");
             inCVL.replace("MSG-ID", "0000");
        }
        else {  // < 0 : error
            inCVL.replace("SEND-RETN-CODE", "PD500");
            inCVL.replace("MSG-ID", "0000");
        }
        return rtn;
    }
    /** Set User TXN with VarList by txntype.<br>
     * set the txntype field if new or update information
     * @param sifCVL CVarList
     */
    private static void setTxnType(CVarList sifCVL) {

        if (sifCVL == null)
            return;

        // The derived fields are cleared first, so values from an earlier call cannot survive. The
        // later check that REVE-TXNTYPE-NAME is empty also depends on this removal.
        sifCVL.remove("REVE-TXNTYPE-NAME");
        sifCVL.remove("REVE-TXNTYPE-STATUS");
        sifCVL.remove("REVE-TXNTYPE-RIORITY");
        sifCVL.remove("REVE-TXNTYPE-CHECK-SID");
        sifCVL.remove("REVE-TXNTYPE-CHECK-NICKNAME");
        sifCVL.remove("REVE-TXNTYPE-CHECK-PWD");
        sifCVL.remove("REVE-TXNTYPE-MANAGER");
        sifCVL.remove("REVE-TXNTYPE-AP2AP");

        sifCVL.remove("SEND-START-AP");

        // TXNTYPE is trimmed here and compared ignoring case against each AP name.
        String txnType = sifCVL.get("TXNTYPE").trim();

        // With no AP entries, the method returns with the derived fields already removed and no
        // start AP set.
        if (sifCVL.size("SEND-AP-NAME") < 1)
            return;

        // The start value 999 is also given to entries with non-numeric priorities, so any numeric
        // priority below 999 can replace them.
        int intPriority = 999;
        for (int i = 0; i < sifCVL.size("SEND-AP-NAME"); i++) {
            String tmpName = sifCVL.get("SEND-AP-NAME", i);
            String tmpStatus = sifCVL.get("SEND-AP-STATUS", i);
            String tmpPriority = sifCVL.get("SEND-AP-RIORITY", i);
            String tmpChkSid = sifCVL.get("SEND-AP-CHECK-SID", i);
            String tmpChkNick = sifCVL.get("SEND-AP-CHECK-NICKNAME", i);
            String tmpChkPwd = sifCVL.get("SEND-AP-CHECK-PWD", i);
            String tmpManager = sifCVL.get("SEND-AP-MANAGER", i);
            String tmpAp2Ap = sifCVL.get("SEND-AP-AP2AP", i);
            if ((tmpName != null) && !tmpName.trim().equals("")) {
                // Only the first AP entry matching TXNTYPE fills the REVE-TXNTYPE-* fields; later
                // matches are skipped because the name is then already set.
                if ((sifCVL.size("REVE-TXNTYPE-NAME") < 1) && (tmpName.trim().equalsIgnoreCase(txnType))) { //main txntype
                    sifCVL.replace("REVE-TXNTYPE-NAME", tmpName);
                    sifCVL.replace("REVE-TXNTYPE-STATUS", tmpStatus);
                    sifCVL.replace("REVE-TXNTYPE-RIORITY", tmpPriority);
                    sifCVL.replace("REVE-TXNTYPE-CHECK-SID", tmpChkSid);
                    sifCVL.replace("REVE-TXNTYPE-CHECK-NICKNAME", tmpChkNick);
                    sifCVL.replace("REVE-TXNTYPE-CHECK-PWD", tmpChkPwd);
                    sifCVL.replace("REVE-TXNTYPE-MANAGER", tmpManager);
                    sifCVL.replace("REVE-TXNTYPE-AP2AP", tmpAp2Ap);

                    // When the matching entry has AP2AP "1", it becomes the start AP and the
                    // method returns at once, overriding any start AP picked from earlier entries.
                    if ((tmpAp2Ap != null) && tmpAp2Ap.trim().equals("1")) { // first start ap
                        sifCVL.replace("SEND-START-AP", tmpName);
                        return;
                    }
                }

                // Otherwise, the first non-blank entry seeds SEND-START-AP, and a later entry
                // replaces it only with a strictly lower numeric priority. Example: A(5), B(x),
                // C(2) gives A, then B is skipped, then C is chosen; a tie keeps the earlier
                // entry.
                if (sifCVL.size("SEND-START-AP") < 1) {
                    if (StringTool.IsNumeric(tmpPriority)) {
                        intPriority = Integer.parseInt(tmpPriority);
                    }
                    else {
                        intPriority = 999;
                    }
                    sifCVL.replace("SEND-START-AP", tmpName);
                }
                else {
                    if (StringTool.IsNumeric(tmpPriority) && (Integer.parseInt(tmpPriority) < intPriority)) {
                        sifCVL.replace("SEND-START-AP", tmpName);
                        intPriority = Integer.parseInt(tmpPriority);
                    }
                }
            }
        }

    }

    /** Generate different nodes depending on searching scope.
     * @param findByWhom Searching By
     * @param mode how much information
     * @return SQL statement node
     */
    private static String getSQLNode(int findByWhom, int mode) {
        // For BY_SESSID, only MODE_FULL and MODE_JOINCMAP use "up914"; every other mode uses
        // "up911".
        switch (findByWhom) {
            case BY_SID:
                switch (mode) {
                    case MODE_EMPTY:
                        return "up901";
                    case MODE_SIMPLE:
                        return "up901";
                    case MODE_JOINCMAP:
                        return "up902";
                    case MODE_JOINSESSION:
                        return "up903";
                    case MODE_FULL:
                        return "up904";
                    case MODE_JOINCMAP_NORMAL:
                        return "up905";
                    default:
                        return "up901";
                }
            case BY_SESSID:
                switch (mode) {
                    case MODE_FULL:
                    case MODE_JOINCMAP:
                        return "up914";
                    default:
                        return "up911";
                }
        }
        // Any findByWhom other than BY_SID or BY_SESSID yields an empty key.
        return "";
    }


    /** Excutive user level SQL string with XML(Oracle) JDBC
     * @param sqlString SQL string
     * @return -1 : error<br>0: can't find<br>other:row count
     */
    public static int exeUpdate(String sqlString) {
        // Every execution method logs the full SQL text through doDump before running it.
        doDump(sqlString);

        Connection conn = null;
        Statement stmt = null;

        int updCount = -1;
        try {


            conn = newConnection();
            stmt = conn.createStatement();
            updCount = stmt.executeUpdate(sqlString);

            // The connection and statement are closed on each path before returning.
            close(conn, stmt);
            return updCount;
        } catch (SQLException e) {
            doDump(e);
            close(conn, stmt);
            // An SQLException returns -1.
            return -1;
        } catch (Exception e) {
            doDump(e);
            close(conn, stmt);
            // Any other exception, such as the NullPointerException raised when newConnection
            // returns null, returns 0, the same value as an update that matched no rows.
            return 0;
        }
    }

    /** Excutive user level SQL string with XML(Oracle) JDBC
     * @param sqlString SQL string
     * @param rsCVL CVarList (user level)
     * @param isLoop Is it a looper?
     * @return -1 : error<br>0:No Result<br>other:row count
     */
    private static int exeQuery(String sqlString, CVarList rsCVL, boolean isLoop) {

        // Only SQLException is handled here; other exceptions reach the caller without closing
        // anything.
        doDump(sqlString);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn = newConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlString);

            //build result into user level CVarList (OK,No Data or error?)
            int rtn = buildVarList(rs, rsCVL, isLoop);
            //close connection
            close(conn, stmt, rs);
            return rtn;
        } catch (SQLException e) {
            // The exception is also printed to standard output, in addition to the doDump log.
            System.out.println("e = "+e);
            doDump(e);
            close(conn, stmt, rs);
            // On error, the return codes are written into rsCVL, so rsCVL must be non-null on this
            // path.
            rsCVL.replace("SEND-RETN-CODE", "PD500");
            rsCVL.replace("MSG-ID", "0000");
            return -1;
        }
    }

    /** Excutive user level SQL string with XML(Oracle) JDBC (獨立AP的LOG)
     * @param sqlString SQL string
     * @param rsCVL CVarList (user level)
     * @param isLoop Is it a looper?
     * @return -1 : error<br>0:No Result<br>other:row count
     */
    private static int exeQuery2(String sqlString, CVarList rsCVL, boolean isLoop) {


        // Same flow as exeQuery, except the connection comes from newConnection2 and nothing is
        // printed to standard output.
        doDump(sqlString);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn = newConnection2(); //獨立AP的LOG
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlString);

            //build result into user level CVarList (OK,No Data or error?)
            int rtn = buildVarList(rs, rsCVL, isLoop);
            //close connection
            close(conn, stmt, rs);
            return rtn;
        } catch (SQLException e) {
            doDump(e);
            close(conn, stmt, rs);
            rsCVL.replace("SEND-RETN-CODE", "PD500");
            rsCVL.replace("MSG-ID", "0000");
            return -1;
        }
    }


    /** Excutive user level SQL string with XML(Oracle)JDBC
     * @param sqlString SQL string
     * @param columnName column name
     * @return result ArrayList, return null on error or no result
     */
    private static ArrayList exeQuery(String sqlString, String columnName) {
        // Collects one named column from every row into a list.
        doDump(sqlString);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        // The list is created only when the first row arrives, so an empty result returns null
        // rather than an empty list.
        ArrayList rsList = null;

        try {

            conn = newConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlString);

            while (rs.next()) {
                if (rsList == null)
                    rsList = new ArrayList();
                rsList.add(rs.getString(columnName));
            }


            close(conn, stmt, rs);
            return rsList;
        } catch (SQLException e) {
            doDump(e);
            close(conn, stmt, rs);
            // On error, any partial results are dropped and null is returned.
            if ((rsList != null) && !rsList.isEmpty()) {
                rsList.clear();
                rsList = null;
            }
            return null;
        }
    }

    public static int buildVarList(ResultSet rs, CVarList cvl, boolean isLoop) {
        // A null list or result set returns -1 without touching either argument.
        if ((cvl == null) || (rs == null))
            return -1;
        try {
          //從 ResultSet rs中逐項取值
            int rsCount = 0;
            while (rs.next()) {
                // JDBC column indexes start at 1, so the loop runs from 1 through the column count
                // inclusive.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String colName = rs.getMetaData().getColumnName(i); //或取欄位名稱
                    String colValue = "";                               //Bean中的值

                    // Columns with a blank name are skipped.
                    if ((colName == null) || colName.trim().equals("")) {
                        continue;
                    }
                    colValue = rs.getString(colName);

                    // Underscores become dashes, so a column named SEND_AP_NAME is stored as
                    // SEND-AP-NAME, the key setTxnType reads.
                    colName = colName.replace('_', '-');
                    if (isLoop) {
                        cvl.add(colName, colValue);
                    }
                    else if (colName.trim().startsWith("SEND-AP")) {
                        cvl.add(colName, colValue);
                    }
                    else {
                        cvl.replace(colName, colValue);
                    }
                }
                // One count is added per row after all its columns are copied, so an empty result
                // returns 0.
                rsCount++;
            }
            return rsCount;
        } catch (SQLException sqlEx) {
            doDump(sqlEx);
            // An SQLException also sets "PD500" and "0000" in the list; other exceptions only
            // return -1.
            cvl.replace("SEND-RETN-CODE", "PD500");
            cvl.replace("MSG-ID", "0000");
            return -1;
        } catch (Exception ex) {
            doDump(ex);
            return -1;
        }
    }

    /** Return a new DB connection
     * @return Connection
     */
    private static Connection newConnection() {
        // Returns null when the connection document is not loaded. Callers then fail when they
        // create a statement on the null connection.
        if (loadedCONXML != null) {
            DBConnector dbCon = new DBConnector();
            // Uses the "conn_aptxn" entry of the connection document; newConnection2 differs only
            // in using "conn_aplog".
            Connection conn = dbCon.createConnection(loadedCONXML, "conn_aptxn");
            dbCon.destroy(false);
            return conn;
        }

        return null;
    }

    /** Return a new DB connection
    * @return Connection
    */
    private static Connection newConnection2() {
        if (loadedCONXML != null) {
            DBConnector dbCon = new DBConnector();
            Connection conn = dbCon.createConnection(loadedCONXML, "conn_aplog"); //獨立AP的LOG
            dbCon.destroy(false);
            return conn;
        }

        return null;
    }

    /** Close the connection and statement
     * @param conn Connection
     * @param stmt Statement
     */
    private static void close(Connection conn, Statement stmt) {
        // Delegates to the shared toolkit with true as the third argument.
        dbTK.close(conn, stmt, true);
    }

    /** Close the connection and statement
     * @param conn Connection
     * @param stmt Statement
     * @param rs ResultSet
     */
    private static void close(Connection conn, Statement stmt, ResultSet rs) {
        // The result set is closed before the statement and connection are released.
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            dbTK.close(conn, stmt, true);
        } catch (SQLException e) {
            doDump(e);
        }
    }

    /** Load DB connection and SQL statement XML doc to memory.
     *  @param isReload If true, reload this document anyway; or else load it only when it is loaded.
     * @return boolean
     */
    public static boolean loadXML(boolean isReload){
        // The SQL document is loaded only after the connection document succeeds; false is
        // returned if either step fails.
        boolean isLoaded = loadCONXML(isReload);
        if ( isLoaded ) return loadSQLXML(isReload);
        return isLoaded;
    }

    /**
     * Load SQL statement XML doc to memory.
     * @param isReload boolean
     * @return boolean
     */
    public static boolean loadSQLXML(boolean isReload){
        return loadSQLXML(SQL_PATH,isReload);
    }

    /**
     * Load SQL statement XML doc to memory.
     * @param relativePath String
     * @param isReload boolean
     * @return boolean
     */
    public static boolean loadSQLXML(String relativePath, boolean isReload) {
        // The first call loads the document whatever isReload says; later calls reload only when
        // isReload is true. A load result other than 0 clears the field, so later template lookups
        // see null.
        if (loadedSQLXML == null) {
            loadedSQLXML = new UITCXmlDoc();
            if (loadedSQLXML.load(relativePath, true) != 0)
                loadedSQLXML = null;
        } else if (isReload && loadedSQLXML.load(relativePath, true) != 0) {
            loadedSQLXML = null;
        }

        if (loadedSQLXML == null)
            return false;
        else
            return true;

    }

    /**
     * Load DB connection XML doc to memory.
     * @param isReload boolean
     * @return boolean
     */
    public static boolean loadCONXML(boolean isReload){
        return loadCONXML(CON_PATH,isReload);
    }

    /**
     * Load DB connection XML doc to memory.
     * @param relativePath String
     * @param isReload boolean
     * @return boolean
     */
    public static boolean loadCONXML(String relativePath, boolean isReload){
        // Same load and reload rule as loadSQLXML, applied to the connection document.
        if ( loadedCONXML == null ){
            loadedCONXML = new UITCXmlDoc();
            if ( loadedCONXML.load(relativePath,true) != 0 )
                loadedCONXML = null;
        } else if ( isReload ){
            if ( loadedCONXML.load(relativePath,true) != 0 )
                loadedCONXML = null;
        }

        if ( loadedCONXML == null ) return false;
        else return true;
    }

    /**
     * Load Session Duration XML doc to memory.
     * @param relativePath String
     * @return boolean
     */
    public static boolean loadSessDurationXML(String relativePath){
        // There is no reload option: once this document is loaded, it stays as is for the life of
        // the class.
        if ( loadedSDXML == null ){
            loadedSDXML = new UITCXmlDoc();
            if ( loadedSDXML.load(relativePath,true) != 0 )
                loadedSDXML = null;
        }

        if ( loadedSDXML == null ) return false;
        else return true;
    }


    /**
     * After release, newConnection and newConnection2 return null until loadCONXML runs again.
     */
    public static void releaseCONXML() {
        if (loadedCONXML != null) {
            loadedCONXML.close();
            loadedCONXML = null;
        }

    }

    /**
     * After release, reloadSQLStatement calls receive a null document until loadSQLXML runs again.
     */
    public static void releaseSQLXML() {
        if (loadedSQLXML != null) {
            loadedSQLXML.close();
            loadedSQLXML = null;
        }

    }

    /**
     * doDump
     * @param msg String
     */
    public static void doDump(String msg) {
        // Writes to the standard-output log, tagged with this class's name.
        FileLog.stdOut(SSOSQLHandler.class.getName(), msg);
    }

    /**
     * doDump
     * @param e Exception
     */
    public static void doDump(Exception e) {
        // Writes the exception to the error log, tagged with this class's name.
        FileLog.stdErr(SSOSQLHandler.class.getName(), e);
    }

    /**
     * Ignores both arguments and always returns an empty string.
     */
    public String doTxn(CVarList sifCVL, String argv) {
        return "";
    }

    /**
     * Prints the duration for "ibank". It needs only the session-duration document at its default
     * path, since getSessDuration loads that document itself.
     */
    public static void main(String[] args) {
        String str = SSOSQLHandler.getSessDuration("ibank");


        System.out.print("APType:" + str);

    }
}
