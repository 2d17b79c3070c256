/*
 * Answers bank and branch queries against the BANK and BRANCH tables and writes the results into
 * the session's SEND- lists. The constructor reads the database settings file and opens one
 * connection, conn_eaitxn, which the instance keeps. runAction splits REVE-FUNC-CODE on commas and
 * handles each code in turn by building SQL text and calling doSelect. doSelect runs the query
 * through getBankRS and copies rows into the session in a shape chosen by sql_type. getBankRS
 * keeps the latest Statement in the field st, and every return from runAction hands conn and st to
 * DBToolKit.close, either directly or inside doSelect.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AdpBankMap implements Adaptive {
	/**
	 * Prefix for log and trace lines.
	 */
	private String ClassName = "AdpBankMap";
        private final static String DB_ERROR = "PD500";
	private final static String DATA_NOT_FOUND = "PD501";
	private final static String ERROR = "PA000";
	/**
	 * Default bank code: it stands in for blank SEND-BANK-CODE entries and limits the branch query
	 * for codes 2 and 3 to this bank.
	 */
	private final static String UBOT_CODE = "803";
	private final static String UBOT = "範例金庫";
	private DBToolKit dbkt = new DBToolKit();
	private Connection conn = null;
	/**
	 * Statement from the latest getBankRS call, kept so the close calls can release it together
	 * with conn.
	 */
	private Statement st ;
	private String xmlConfig = "/com/ralnerel/common/config/Dbinfo.xml";

	/**
	 * Because the connection is opened here, a null conn from createConnection only surfaces
	 * later: getBankRS returns null and doSelect reports DB_ERROR.
	 */
	public AdpBankMap() {
		dbkt.setConfigFile(xmlConfig, true);
		conn = dbkt.createConnection("conn_eaitxn");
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
		String sql = "";
		// Selects the row layout that doSelect copies into the session; each function code sets it
		// before its query.
		int sql_type = 1;
		// 檢核上行輸入資料內容是否正確
		String[] func_code = StringTool.split(sessionVar
				.get("REVE-FUNC-CODE"), ",");
		if (func_code.length <= 0) {
			sessionVar.replace("MSG-ID", "PA005");
			sessionVar.replace("SEND-RETN-CODE", "0000");
		}
		String bankId = sessionVar.get("SEND-BANK-CODE");
		// bid starts as the first SEND-BID value. Code 3 may overwrite it with the branch prefix
		// of the last account, and codes 2 and 3 query only when it is non-blank.
		String bid = sessionVar.get("SEND-BID");
                // Only this first account number decides whether code 3 derives branch ids from
                // the accounts.
                String acctNo = sessionVar.get("SEND-ACCT-NO");

		// Codes run in the order given and all append to the same session lists, so a later code
		// sees values an earlier one added.
		for (int j = 0; j < func_code.length; j++) {
			// 傳回中心內所有銀行的代碼及簡名
			if (func_code[j].equals("0")) {
				sql = "SELECT * FROM BANK ORDER BY BANK_ID ";
				sql_type = 1;
				// For code 0 with REVE-BANK-CODE 803, the default bank is appended before the
				// query rows, so it leads the SEND-BANK-CODE list. The table's own 803 row, if
				// present, is appended again.
				if(sessionVar.get("REVE-BANK-CODE").equals(UBOT_CODE)){
					sessionVar.add("SEND-BANK-CODE", UBOT_CODE);
					sessionVar.add("SEND-BANK-NAME", UBOT);
				}
				if (doSelect(conn, sql, sql_type, sessionVar) == -1)
					return TRAN_FAIL;
			}
			// 傳回使用者所指定的銀行代碼及簡名
			if (func_code[j].equals("1")) {
				// Code 1 needs at least one SEND-BANK-CODE to filter on; otherwise it ends with
				// PA005 in SEND-RETN-CODE.
				if (sessionVar.size("SEND-BANK-CODE") < 1) {
					DBToolKit.close(conn, st);
					sessionVar.replace("MSG-ID", "0000");
					sessionVar.replace("SEND-RETN-CODE", "PA005");
					return TRAN_FAIL;
				}
				sql = "SELECT * FROM BANK ";
				for (int i = 0; i < sessionVar.size("SEND-BANK-CODE"); i++) {
                                    	// 空白的銀行代碼以預設銀行代碼代替
					if(sessionVar.get("SEND-BANK-CODE", i).trim().equals("")){
						// The blank is overwritten in the session itself, so the name lookup in
						// doSelect later matches this entry as 803.
						sessionVar.replace("SEND-BANK-CODE",i,UBOT_CODE);
					}
                                        // Builds one parenthesised OR list. A blank code followed
                                        // by 006 gives WHERE ( BANK_ID = '803' OR BANK_ID = '006'
                                        // ).
                                        if (i == 0) 
						sql += " WHERE ( BANK_ID = '"+ sqlValue(sessionVar.get("SEND-BANK-CODE", i).trim()) + "' ";
                                        else 
                                                sql += " OR BANK_ID = '"+ sqlValue(sessionVar.get("SEND-BANK-CODE", i).trim()) + "' ";
				}
                                sql+=")  ORDER BY BANK_ID";
				sql_type = 2;
				if (doSelect(conn, sql, sql_type, sessionVar) == -1)
					return TRAN_FAIL;
			}
			// 傳回使用者所指定的總行分支名稱、地址、電話號碼
			if (func_code[j].equals("3")) { //若有傳入帳號則將分行代碼置入bid內
                            if(!acctNo.equals(""))
                                    for(int i=0;i<sessionVar.size("SEND-ACCT-NO");i++){
                                        // The first three characters of each account are taken as
                                        // its branch id, so 002200870218 adds 002 to SEND-BID. bid
                                        // ends up holding the last one.
                                        bid = sessionVar.get("SEND-ACCT-NO",i).substring(0, 3);
                                        sessionVar.add("SEND-BID", bid);
                                    }                       
			}             
                        // Code 3 falls through to the code 2 query, which now also covers the
                        // branch ids just added.
                        if (func_code[j].equals("2")|| func_code[j].equals("3")) {    
				if(!bid.equals("")){
                                    // Only branches of bank 803 are searched, matched on the first
                                    // three characters of the BRANCH column.
                                    sql = "SELECT * FROM BRANCH WHERE BANK_ID = '" + UBOT_CODE + "' ";
                                    for (int i = 0; i < sessionVar.size("SEND-BID"); i++){
                                            // Same OR pattern as code 1. With SEND-BID 002 and 010
                                            // the clause is AND ( substr(branch,1,3) = '002' OR
                                            // substr(branch,1,3) = '010' ).
                                            if (i == 0) 
                                                    sql += " AND ( substr(branch,1,3) = '"+ sqlValue(sessionVar.get("SEND-BID", i)) + "' ";
                                            else 
                                                    sql += " OR substr(branch,1,3) = '"+ sqlValue(sessionVar.get("SEND-BID", i)) + "' ";
                                    }
                                    sql+=")";
                                    sql_type = 3;
                                    FileLog.stdOut(ClassName+" SQL : "+sql);
                                    if (doSelect(conn, sql, sql_type, sessionVar) == -1)
                                            return TRAN_FAIL;
				}
                            
			}
			// 傳回指定的總行下之所有分支名稱
			if (func_code[j].equals("4")) {
				if (sessionVar.size("REVE-BANK-CODE") < 1) {
					DBToolKit.close(conn, st);
					sessionVar.replace("MSG-ID", "0000");
					sessionVar.replace("SEND-RETN-CODE", "PA005");
					return TRAN_FAIL;
				}
				// A blank code and 803 both query the default bank. The LIKE pattern has only a
				// leading %, so it matches any bank_id ending in the given code.
				if(sessionVar.get("REVE-BANK-CODE").equals(UBOT_CODE)||sessionVar.get("REVE-BANK-CODE").equals("")){
					sql = "SELECT branch.branch as branch , branch.branch_name FROM db2ibank.bank INNER JOIN db2ibank.branch ON bank.bank_id = branch.bank_id WHERE bank.bank_id LIKE '%"+ UBOT_CODE + "' ORDER BY branch.branch";
				}else{
					sql = "SELECT branch.branch , branch.branch_name FROM db2ibank.bank INNER JOIN db2ibank.branch ON bank.bank_id = branch.bank_id WHERE bank.bank_id like '%"+ sqlValue(sessionVar.get("REVE-BANK-CODE")) + "' ORDER BY branch.branch";					
				}
				
				sql_type = 4;
				if (doSelect(conn, sql, sql_type, sessionVar) == -1)
					return TRAN_FAIL;

			}
			// 查詢指定的特定附屬單位的分行資料
			if (func_code[j].equals("5")) {
				// Code 5 reads SEND-BANK-CODE and SEND-BID by the same index, so entry i of each
				// forms one bank/branch pair.
				if (sessionVar.size("SEND-BANK-CODE") < 1) {
					DBToolKit.close(conn, st);
					sessionVar.replace("MSG-ID", "0000");
					sessionVar.replace("SEND-RETN-CODE", "PA005");
					return TRAN_FAIL;
				}
                                for(int i=0 ; i < sessionVar.size("SEND-BANK-CODE");i++){
                                    if(sessionVar.get("SEND-BANK-CODE", i).trim().equals("")){
						sessionVar.replace("SEND-BANK-CODE", i, UBOT_CODE);
				    }
                                    // Queries the pair at index i. In the sample main, the first
                                    // pair becomes bank 803 with an empty branch id.
                                    sql =  " select bank.bank_name , branch.branch_name " +
						   "from bank left outer join branch on bank.bank_id = branch.bank_id " +
					     	   "where bank.bank_id = '"+sqlValue(sessionVar.get("SEND-BANK-CODE", i))+"' and" +
						   " branch.branch = '"+sqlValue(sessionVar.get("SEND-BID", i))+"'";
                                    sql_type = 5;
                                    if (doSelect(conn, sql, sql_type, sessionVar) == -1)
                                            return TRAN_FAIL;
                                    // A blank name at position i is taken to mean the pair query
                                    // added no row. The bank is then looked up alone and paired
                                    // with an empty branch name, or both names are empty if the
                                    // bank is unknown.
                                    if(sessionVar.get("SEND-BANK-NAME", i).trim().equals("")){
                                        sql =  " select bank.bank_name from bank where "+
                                               "bank.bank_id = '"+sqlValue(sessionVar.get("SEND-BANK-CODE", i))+"'";
                                        ResultSet rs  = getBankRS(conn, sql);
					boolean isFound = false;
                                        try{
                                            while (rs.next()) {
						
						sessionVar.add("SEND-BANK-NAME", rs.getString("BANK_NAME"));
                                                sessionVar.add("SEND-BR-NAME","");
                                                isFound = true;
                                            }
					    if(!isFound){
						sessionVar.add("SEND-BANK-NAME", "");
                                         	sessionVar.add("SEND-BR-NAME","");
					    }
                                        }catch (SQLException e) {
                                            DBToolKit.close(conn, st, rs);
                                            FileLog.stdErr(ClassName + " SQLException  : ", e);
                                            sessionVar.replace("MSG-ID", "0000");
                                            sessionVar.replace("SEND-RETN-CODE", DB_ERROR);
                                            return TRAN_FAIL;
                                        }
                                    }
                                }
			}
		}
		// Reached only after every code succeeds; the success codes overwrite any MSG-ID or
		// SEND-RETN-CODE set earlier in this call.
		DBToolKit.close(conn, st);
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}

	// 將字串中的單引號轉義後再放入 SQL 字串常值中
	private static String sqlValue(String value) {
		// For example, O'Neil becomes O''Neil; a null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns 0 after copying rows. It returns -1 after closing conn and st, with SEND-RETN-CODE
	 * set to DB_ERROR for a null result set or SQLException, or to ERROR for any other exception.
	 * runAction turns -1 into TRAN_FAIL.
	 */
	public int doSelect(Connection conn, String sql, int sql_type,
			CVarList sessionVar) {

		// 查詢結果
		ResultSet rs = null;
		CVarList cvl = new CVarList();
		FileLog.dump(ClassName + " sql : " + sql, "trace_", "stdtrace",true);
		rs = getBankRS(conn, sql);
		// A null result set covers both a null connection and a query that threw inside getBankRS.
		if (rs == null) {
			DBToolKit.close(conn, st, rs);
			FileLog.dump(ClassName + " SQLException  : 查無資料",
					"trace_", "stdtrace", true);
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", DB_ERROR);
			return -1;
		}
		try {
			switch (sql_type) {
			case 1: //回傳所有的銀行代碼及名稱
				while (rs.next()) {
					sessionVar.add("SEND-BANK-CODE", rs.getString("BANK_ID").trim());
					sessionVar.add("SEND-BANK-NAME", rs.getString("BANK_NAME").trim());
				}
				break;
			case 2: //回傳指定的銀行代碼及名稱，查無者名稱為空字串
				// Rows are staged in cvl so that names can be written in the order of the
				// requested codes rather than in table order.
				while (rs.next()) {
					cvl.add("SEND-BANK-CODE", rs.getString("BANK_ID"));
					cvl.add("SEND-BANK-NAME", rs.getString("BANK_NAME"));
				}
				for (int i = 0; i < sessionVar.size("SEND-BANK-CODE"); i++) {
					boolean isAlreadyAdd = false;
					for (int j = 0; j < cvl.size("SEND-BANK-CODE"); j++) {
						if (sessionVar.get("SEND-BANK-CODE", i).equals(
								cvl.get("SEND-BANK-CODE", j))) {
							sessionVar.add("SEND-BANK-NAME", cvl.get(
									"SEND-BANK-NAME", j));
							isAlreadyAdd = true;
							break;
						}
					}
					// An unmatched code gets an empty name, so each SEND-BANK-CODE adds exactly
					// one SEND-BANK-NAME.
					if(!isAlreadyAdd)
						sessionVar.add("SEND-BANK-NAME", "");
				}
				break;
			case 3: //回傳指定的總行分支名稱、地址、電話號碼
				while (rs.next()) {
					cvl.add("BRANCH_NAME", rs.getString("BRANCH_NAME").trim());
					// Branch ids are cut to three characters so they compare with the
					// three-character SEND-BID values.
					cvl.add("BRANCH", rs.getString("BRANCH").substring(0, 3));

					cvl.add("BRANCH_ADDR", rs.getString("BRANCH_ADDR").trim());
					cvl.add("BRANCH_TEL", rs.getString("BRANCH_TEL").trim());
				}
				for (int i = 0; i < sessionVar.size("SEND-BID"); i++) {
					boolean isAlreadyAdd = false;
					for (int j = 0; j < cvl.size("BRANCH"); j++) {
						if (sessionVar.get("SEND-BID", i).equals(
								cvl.get("BRANCH", j))) {
							sessionVar.add("SEND-BR-NAME", cvl.get(
									"BRANCH_NAME", j));
							sessionVar.add("SEND-BR-ADDR", cvl.get(
									"BRANCH_ADDR", j));
							sessionVar.add("SEND-BR-TEL", cvl.get("BRANCH_TEL",
									j));
							isAlreadyAdd = true;
							break;
						}
					}
					// A missing branch adds three empty values, keeping name, address and phone
					// aligned with SEND-BID.
					if(!isAlreadyAdd){
						sessionVar.add("SEND-BR-NAME", "");
						sessionVar.add("SEND-BR-ADDR", "");
						sessionVar.add("SEND-BR-TEL", "");
					}
				}
				break;
			case 4:
				while (rs.next()) {
					// U+3000 ideographic spaces are stripped before trim, because trim removes
					// only characters up to U+0020.
					sessionVar.add("SEND-BR-NAME", UserTools.replaceString(rs.getString("BRANCH_NAME"),"\u3000","").trim());
					sessionVar.add("SEND-BID", UserTools.replaceString(rs
							.getString("BRANCH"),"\u3000","").trim());
				}
				break;
                        case 5:
				while (rs.next()) {	  				
                                    sessionVar.add("SEND-BANK-NAME", rs.getString("BANK_NAME").trim());
				    sessionVar.add("SEND-BR-NAME", UserTools.replaceString(rs.getString("BRANCH_NAME").trim(),"\u3000",""));
				}
                                break;
			// An unknown sql_type copies nothing and still returns 0.
			default:
				break;
			}
		} catch (SQLException sqle) {
			DBToolKit.close(conn, st, rs);
			FileLog.dump(ClassName + " SQLException  : " + sqle.toString(),
					"trace_", "stdtrace", true);
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", DB_ERROR);
			return -1;
		} catch (Exception e) {
			DBToolKit.close(conn, st, rs);
			FileLog.stdErr(ClassName, e);
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", ERROR);
			return -1;
		}
		return 0;
	}

	public ResultSet getBankRS(Connection conn, String sql) {
		if (conn == null)
			return null;
		ResultSet rs = null;
		try {
			// Each call stores its new Statement in st, replacing the previous one.
			st = conn.createStatement();
			rs = st.executeQuery(sql);
		}catch (SQLException e) {
			// A failed query is only logged here; doSelect turns the null result into DB_ERROR.
			FileLog.stdErr(ClassName, e);
		}
		return rs;
	}

	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		return runAction(sessionVar);
	}

	/**
	 * Sample run of code 5 with four bank/branch pairs, printing the resulting session.
	 */
	public static void main(String[] args) {
		AdpBankMap adp = new AdpBankMap();
		CVarList cvl = new CVarList();

		cvl.add("SEND-BANK-CODE","");
		cvl.add("SEND-BANK-CODE","803");
		cvl.add("SEND-BANK-CODE","700");
		cvl.add("SEND-BANK-CODE","006");
		
		cvl.add("SEND-BID","");
		cvl.add("SEND-BID","0010");
		cvl.add("SEND-BID","0021");
		cvl.add("SEND-BID","0246");
		
		cvl.add("REVE-FUNC-CODE", "5");
		

		adp.runAction(cvl);
		System.out.println(UserTools.VarListToString(cvl));

	}

}
