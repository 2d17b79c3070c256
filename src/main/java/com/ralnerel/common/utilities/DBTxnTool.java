/*
 * Runs SQL described by an SIF XML document against a database, reading bind values from a
 * CVarList session cache and writing status codes and query results back into it. The public
 * callDBTxn overloads all reach the Connection/CVarList/UITCXmlDoc worker, either with a caller's
 * connection or with one opened from the SIF "conn" node. The worker loads the SQL from the "sql"
 * node, sets the auto-commit mode, then runs one pass per loop value: it fills parameters from the
 * "argv" nodes, prepares and executes the statement, and maps rows through the "result" nodes. The
 * worker returns 1 for success and -1 for failure, and the String overloads turn that into a SOF
 * string or an error message.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SQLStatement;
import com.ralnerel.common.SystemConfig;
import com.ralnerel.common.UITCXmlDoc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.NodeList;

/**
 * 插入或更新數據庫數據或查詢數據時利用的Action
 * com.ralnerel.common.utilities.DBTxnTool
 */
public class DBTxnTool {

    /**
     * An argv node whose type attribute equals this, ignoring case, uses its value attribute as a
     * literal instead of as a session variable name.
     */
    public static final String VARTYPE_CONST = "CONST";
    /**
     * Update and query codes chosen by getSQLType; any other value makes exeDBTxn fail the pass.
     */
    public static final int SQLTYPE_UPDATE = 1;
    public static final int SQLTYPE_QUERY = 2;

    /**
     * 數據庫交易
     */
    public static String callDBTxn(String txnid, CVarList sessionVar, String sifString, String sofString) {
        UITCXmlDoc sif = new UITCXmlDoc();
        sif.loadxml(sifString);
        return callDBTxn(txnid, sessionVar, sif, sofString);
    }

    /**
     * 数据库交易，依 SIF 中的連接配置連接数据库
     */
    public static String callDBTxn(String txnid, CVarList sessionVar, UITCXmlDoc sif, String sofschema) {
        // 空值判断
        if (sessionVar == null) {
            doDump("Error: Fail to execute " + txnid + "  for Null SessionVar.");
            return SofToolkit.buildErrMsg("", "", "");
        }
        if (txnid == null || sessionVar == null || sif == null || sofschema == null) {
            return SofToolkit.buildErrMsg(txnid, sessionVar.get("SEND-RETN-CODE"), sessionVar.get("MSG-ID"));
        }
        // Opens the connection configured in the SIF; on success the SOF is built from the values
        // the transaction left in sessionVar.
        int rtn = callDBTxn(txnid, sessionVar, sif);
        if (rtn == 1)/* 执行操作成功 */ {
            return SofToolkit.buildSof(sofschema, sessionVar);
        } else/* 执行失败 */
        {
            return SofToolkit.buildErrMsg(txnid, sessionVar.get("SEND-RETN-CODE"), sessionVar.get("MSG-ID"));
        }
    }

    /**
     * 執行數據庫交易,之前需要連接数据库
     * @param conn        資料庫連接
     * @param sessionVar  CVarList 對象
     * @param sif         SIF 配置信息
     * @param sofschema   SOF 格式
     * @return 成功時為 SOF 字串，失敗時為錯誤訊息
     */
    public static String callDBTxn(Connection conn, CVarList sessionVar, UITCXmlDoc sif, String sofschema) {
        // SessionVar 為空，直接退出
        if (sessionVar == null) {
            doDump("Error: Fail for Null SessionVar.");
            return SofToolkit.buildErrMsg("", "", "");
        }
        doDump("ON CALLED");
        // REVE-CODE acts as the transaction id in error messages and is passed on as the id when a
        // new connection has to be opened.
        String revecode = sessionVar.get("REVE-CODE");
        if (revecode == null || sif == null || sofschema == null) {
            return SofToolkit.buildErrMsg(sessionVar.get("REVE-CODE"), sessionVar.get("SEND-RETN-CODE"), sessionVar.get("MSG-ID"));
        }

        int rtn = -1;
        try {
            // 傳入的Connection 不為空，使用傳入
            if (conn != null && !conn.isClosed()) {
                rtn = callDBTxn(conn, sessionVar, sif);
            } else {
                rtn = callDBTxn(revecode, sessionVar, sif);
            }
        } catch (SQLException econn) {
            // isClosed can throw here; rtn then stays -1 and the error message is returned.
            doDump("err:" + econn.getMessage());
        }

        if (rtn == 1)/* 执行操作成功 */ {
            return SofToolkit.buildSof(sofschema, sessionVar);
        } else/* 执行失败 */ {
            return SofToolkit.buildErrMsg(revecode, sessionVar.get("SEND-RETN-CODE"), sessionVar.get("MSG-ID"));
        }
    }

    /**
     * 執行數據庫交易
     * @param cn         資料庫連接
     * @param sessionVar CVarList 對象
     * @param sif        SIF 配置信息
     * @return -1 表示失敗. 1 表示成功
     */
    public static int callDBTxn(Connection cn, CVarList sessionVar, UITCXmlDoc sif) {
        // With no usable connection this worker opens one from the SIF through the String
        // overload, which calls back here with that connection and closes it afterwards.
        doDump("ON CALLED");
        int rtnCallDBTxn = -1;
        PreparedStatement preStmt = null;

        if (sessionVar == null || sif == null) {
            doDump("Input Parameters Error.");
            return rtnCallDBTxn;
        }

        if (cn == null) {
            doDump("Null Connection ");
            return callDBTxn(sessionVar.get("REVE-CODE"), sessionVar, sif);
        }

        SQLStatement sqlstmnt = null;

        try {
            // Auto-commit is set before any statement runs, so every pass follows the mode in the
            // SIF.
            cn = setAutoCommit(cn, sif);

            sqlstmnt = new SQLStatement();
            sqlstmnt.reloadSQLStatement(sif, "sql");

            // 轉換對象
            NodeList nlArgv = sif.getNodeList("argv");
            NodeList nlResult = sif.getNodeList("result");

            // Prepared Parameters
            HashSet preArgu = null;
            // type query or update
            int sqlType = getSQLType(sif);

            // Passes are numbered from 1; sqlLoop - 1 is the value index used in setParameters.
            int sqlLoop = 1;
            // The bound is evaluated again before every pass; if it is 0, no pass runs and the
            // result stays -1.
            while (sqlLoop <= loopSize(sessionVar, sif)) {
                preArgu = setParameters(sqlstmnt, sessionVar, nlArgv, nlResult, sqlLoop);

                String sqlS = sqlstmnt.getSQLString();
                // Closes the statement of the previous pass before a new one is prepared from the
                // SQL text rebuilt for this pass.
                new DBToolKit().close(preStmt); // the statement of the previous pass
                preStmt = cn.prepareStatement(sqlS);

                setPreparedParameters(preStmt, preArgu);

                // 執行數據庫操作
                if (!exeDBTxn(sqlType, preStmt, sessionVar, nlResult)) {
                    // A failed pass rolls back on this connection and stops the loop, so later
                    // loop values never run.
                    cn.rollback();
                    rtnCallDBTxn = -1;
                    break;
                }

                sqlLoop++;
                // Success is recorded after each pass, so 1 is returned only when the last pass
                // ran and no pass failed.
                rtnCallDBTxn = 1;
            }

        } catch (SQLException sqlEx) {
            // Any exception, including a non-numeric preIdx from setPreparedParameters, ends with
            // -1 and the PD500 message id in sessionVar.
            rtnCallDBTxn = -1;
            sessionVar.replace("SEND-RETN-CODE", "0000");
            sessionVar.replace("MSG-ID", "PD500");
            doDump("err -- " + sqlEx.getMessage());
        } catch (Exception e) {
            rtnCallDBTxn = -1;
            sessionVar.replace("SEND-RETN-CODE", "0000");
            sessionVar.replace("MSG-ID", "PD500");
            doDump("err -- " + e.getMessage());
        } finally {
            DBToolKit tk = new DBToolKit();
            // Runs on every path, including early breaks, so the last prepared statement is
            // closed.
            tk.close(preStmt);
        }
        return rtnCallDBTxn;
    }

    /**
     * 使用配置的連接方式，連接資料庫，
     * 示例：连接配置在服务器端数据库时，Ver=2，
     * 其他配置仍在SIF中设置
     */
    public static int callDBTxn(String txnid, CVarList sessionVar, UITCXmlDoc sif) {
        int rtnValue = -1;

        NodeList connList = sif.getNodeList("conn");
        // The ver attribute of the first "conn" node picks the connection source: "2" means a DSN
        // in the server configuration, and anything else means settings in the SIF itself.
        String ver = UITCXmlDoc.getAttr(UITCXmlDoc.getFirstNode(connList), "ver").trim();
        DBToolKit dbtk = new DBToolKit();
        Connection conn = null;
        if (ver.equalsIgnoreCase("2")) {
            String dsn = UITCXmlDoc.getAttr(UITCXmlDoc.getFirstNode(connList), "dsn").trim();
            conn = dbtk.createConnection(SystemConfig.getDBConfig(), dsn);
        } else {
            conn = dbtk.createConnection(sif, "conn");
        }
        if (conn != null) {
            rtnValue = callDBTxn(conn, sessionVar, sif);
            // Only a connection opened here is closed here; a null connection returns -1 without
            // running the transaction.
            dbtk.close(conn, null, true);
        }
        return rtnValue;
    }

    private static Connection setAutoCommit(Connection cn, UITCXmlDoc sif) {
        String attrValue = sif.getAttr("conn", "isautocommit");
        // Only "1" after trimming turns auto-commit on; a missing or any other value turns it off.
        if (attrValue != null && attrValue.trim().equals("1"))/* is auto commit */ {
            DBToolKit.setAutoCommit(cn, true);
        } else {
            DBToolKit.setAutoCommit(cn, false);
        }
        doDump("setAutoCommit()");
        return cn;
    }

    /**
     * loop SQL action or single SQL action
     */
    private static int loopSize(CVarList sessionVar, UITCXmlDoc sif) {
        String attrValue = sif.getAttr("sql", "isloop");
        // With isloop="1", the pass count is the number of values stored under the variable named
        // by loopargv; for example, three stored values give three passes.
        if (attrValue != null && attrValue.trim().equals("1"))/* is loop */ {
            doDump("loopargv = " + sif.getAttr("sql", "loopargv"));
            doDump("loopSize = " + sessionVar.size(sif.getAttr("sql", "loopargv")));
            return sessionVar.size(sif.getAttr("sql", "loopargv"));
        } else {
            doDump("loopSize = 1");
            return 1;/* is not loop ,loop once */
        }
    }

    private static int getSQLType(UITCXmlDoc sif) {
        doDump("getSQLType()");
        String attrValue = sif.getAttr("sql", "type");
        // A missing type and any value other than "update" (case ignored) both mean a query.
        if (attrValue == null) {
            return SQLTYPE_QUERY;
        } else if (attrValue.trim().equalsIgnoreCase("update")) {
            return SQLTYPE_UPDATE;
        } else {
            return SQLTYPE_QUERY;
        }
    }

    private static void setPreparedParameters(PreparedStatement preStmnt, HashSet preArgu) {
        doDump("setPreparedParameters()");
        try {
            // Named parameters are already written into the SQL text, so a null or empty set
            // leaves the statement without bound values.
            if (preArgu == null || preArgu.isEmpty()) {
                doDump("No Prepared Parameters");
                return;
            }
            doDump("Prepared Parameters :");
            Iterator arguments = preArgu.iterator();

            while (arguments.hasNext()) {
                String[] argObj = (String[]) arguments.next();
                // Element 0 holds the 1-based placeholder index and element 1 holds the value;
                // each entry carries its own index, so the set's unordered iteration does not
                // affect binding.
                preStmnt.setString(Integer.valueOf(argObj[0]), argObj[1]);
                doDump("? " + Integer.valueOf(argObj[0]) + ":" + argObj[1]);
            }

        } catch (SQLException sqlEx) {
            doDump(sqlEx.getMessage());
        }
    }

    /**
     * 依 argv 設定 SQL 參數，回傳 PreparedStatement 用的參數
     */
    private static HashSet setParameters(SQLStatement sqlStmnt, CVarList sessionVar, NodeList nlArgv, NodeList nlResult, int sqlLoop) {
        doDump("setParameters():" + sqlStmnt.getSQLString());

        HashSet preArgu = null;

        // argv
        if (nlArgv != null) {
            // The same SQLStatement is reused for every pass, so the old substitutions are cleared
            // before this pass's values are applied.
            sqlStmnt.clearParameter();

            for (int i = 0; i < nlArgv.getLength(); i++) {

                // 變數類型
                String vType = UITCXmlDoc.getAttr(nlArgv.item(i), "type");

                // SQL 語句中的變數名字
                String vName = UITCXmlDoc.getAttr(nlArgv.item(i), "vname");
                // String 緩存池對應的名字
                String varName = UITCXmlDoc.getAttr(nlArgv.item(i), "value");
                // PreparedStatement,搭配 SQL語句中的變數,從１開始
                String preIdx = UITCXmlDoc.getAttr(nlArgv.item(i), "preIdx");
                // 參數最大長度
                String varLength = UITCXmlDoc.getAttr(nlArgv.item(i), "len");

                doDump(vName + ":" + varName + ":" + preIdx);

                /* 緩存池中的值 */
                String varValue = "";

                /* for 常量 */
                if (vType != null && vType.trim().equalsIgnoreCase(VARTYPE_CONST)) {
                    // A constant is taken from the value attribute unchanged, whatever the loop
                    // pass.
                    varValue = varName;
                } else {/* for 變量 */

                    // 緩存池中一定有值，如果沒有，後台報錯先
                    // sessionVar.size() 值，表示了*變量*加入緩存池中的值
                    int varSize = sessionVar.size(varName);
                    // A variable with fewer values than passes repeats its last value; for
                    // example, 2 stored values on pass 3 give index 1, while pass 1 uses index 0.
                    if (varSize > 0 && varSize < sqlLoop) {
                        varValue = sessionVar.get(varName, varSize - 1).trim();
                    } else {
                        varValue = sessionVar.get(varName, sqlLoop - 1).trim();
                    }
                }
                int varLen = -1;
                // A numeric len truncates the value; for example, len="5" turns "ABCDEFG" into
                // "ABCDE". A missing or non-numeric len leaves it whole.
                if (StringTool.IsNumeric(varLength)) {
                    varLen = Integer.valueOf(varLength);
                }
                if (varLen >= 0 && varValue.length() > varLen) {
                    varValue = varValue.substring(0, varLen);
                }
                // preparedStatement args
                if (vName.trim().equals("?")) {
                    // A vname of "?" marks a JDBC placeholder bound later by index; the arrays in
                    // the set compare by identity, so two entries with equal content both stay in
                    // the set.
                    if (preArgu == null) {
                        preArgu = new HashSet();
                    }
                    String[] argu = {preIdx, varValue};
                    preArgu.add(argu);
                } else {
                    // Any other vname is replaced in the SQL text itself by SQLStatement.
                    sqlStmnt.setParameter(vName, varValue);
                }
            }
        }

        doDump(sqlStmnt.getSQLString());
        return preArgu;
    }

    /**
     * 執行數據庫交易
     */
    private static boolean exeDBTxn(int sqlType, PreparedStatement preStmt, CVarList sessionVar, NodeList nlResult) throws SQLException, Exception {
        boolean isExecuted = true;
        switch (sqlType) {
            case SQLTYPE_UPDATE:
                // Zero affected rows sets PD501 but still returns true, so the loop goes on and
                // the transaction is not rolled back.
                if (preStmt.executeUpdate() < 1) {
                    sessionVar.replace("SEND-RETN-CODE", "PD501");
                } else {
                    sessionVar.replace("SEND-RETN-CODE", "0000");
                }
                sessionVar.replace("MSG-ID", "0000");
                break;
            case SQLTYPE_QUERY:
                // 執行查詢語句

                ResultSet rs = preStmt.executeQuery();

                // Each row adds one value to every result variable, so N rows leave N values per
                // name in sessionVar.
                if (rs.next()) {
                    sessionVar.replace("SEND-RETN-CODE", "0000");
                    sessionVar.replace("MSG-ID", "0000");
                    do {
                        for (int i = 0; i < nlResult.getLength(); i++) {
                            // get column info
                            String varName = UITCXmlDoc.getAttr(nlResult.item(i), "vname");
                            String varValue = UITCXmlDoc.getAttr(nlResult.item(i), "value");
                            // A result node with an empty value attribute adds an empty string
                            // instead of reading a column.
                            if (varValue.trim().equals("")) {
                                sessionVar.add(varName, ""); // if 空,则為空
                            } else {
                                sessionVar.add(varName, rs.getString(varValue));
                            }
                        }
                    } while (rs.next());
                } else {
                    // An empty result counts as a failure, so the caller rolls back and stops
                    // looping.
                    sessionVar.replace("SEND-RETN-CODE", "PD501");
                    sessionVar.replace("MSG-ID", "0000");
                    isExecuted = false;
                }
                rs.close();
                rs = null;
                break;
            default:
                // error
                doDump("Txn Failed For UNKNOWN SQLTYPE ");
                isExecuted = false;
                break;
        }
        return isExecuted;
    }

    private static void doDump(String msg) {
        // Every message from this class is written through FileLog with the same prefix and log
        // arguments.
        FileLog.dump("【DBTxnTool】:  " + msg, "DBTxn_", "txndb", true);
    }

    public static void main(String[] args) {
    }
}
