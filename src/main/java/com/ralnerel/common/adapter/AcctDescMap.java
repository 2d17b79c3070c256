/*
 * Looks up a description for each account number in the session's SEND-ACCT-NO list and appends
 * one SEND-ACCT-DESC per account, in the same order. runAction(CVarList) first loads a table of
 * title codes, titles and card types through ActionInfo's QRYACTDESC action. It then derives a
 * title code from each account number and takes the title of the first matching row, also matching
 * SEND-CARD-TYPE when the account has one. The other Adaptive methods return TRAN_FINISH at once,
 * and the two-argument runAction ignores the XML document and delegates.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.UserTools;

public class AcctDescMap implements Adaptive{
    /**
     * Return code written to SEND-RETN-CODE when no account number is supplied; MSG-ID is set to
     * 0000 alongside it.
     */
    private final static String ARGV_NOT_FOUND = "PA005";
    
    /* (non-Javadoc)
     * @see com.ralnerel.common.Adaptive#prepareAction()
     */
    public int prepareAction() {
        return TRAN_FINISH;
    }

    /* (non-Javadoc)
     * @see com.ralnerel.common.Adaptive#finishAction()
     */
    public int finishAction() {
        return TRAN_FINISH;
    }

    /* (non-Javadoc)
     * @see com.ralnerel.common.Adaptive#runAction(com.ralnerel.common.UITCXmlDoc)
     */
    public int runAction(UITCXmlDoc argv) {
        return TRAN_FINISH;
    }

    /* (non-Javadoc)
     * @see com.ralnerel.common.Adaptive#runAction(com.ralnerel.common.CVarList)
     */
    public int runAction(CVarList sessionVar) {
        // Only the value returned by get without an index is tested, so an empty first
        // SEND-ACCT-NO fails the call before the lookup table is loaded.
        int inputCount = sessionVar.get("SEND-ACCT-NO").equals("") ? 0 : 1;
        if(inputCount == 0) {
            sessionVar.replace("MSG-ID", "0000");
            sessionVar.replace("SEND-RETN-CODE", ARGV_NOT_FOUND);
            return TRAN_FAIL;
        }
        ActionInfo actinfo = new ActionInfo();
        CVarList cvl = new CVarList();
        String acctNo = "";
        String titleCode = "";
        //交易參數檔資料
        if(actinfo.doAction(ActionInfo.TAG_CONN_EAITXN,"QRYACTDESC",cvl) == false) {
            // A failed table load copies the action's own MSG-ID and SEND-RETN-CODE into the
            // session, and no descriptions are added.
            sessionVar.replace("MSG-ID", cvl.get("MSG-ID"));
            sessionVar.replace("SEND-RETN-CODE", cvl.get("SEND-RETN-CODE"));
            return TRAN_FAIL;
        }
        for(int i=0;i<sessionVar.size("SEND-ACCT-NO");i++) {
            acctNo = sessionVar.get("SEND-ACCT-NO", i);
            int descCount = sessionVar.size("SEND-ACCT-DESC");
            //前三碼為分行代碼，四到六碼為綜合存款下科目代碼之前兩碼
            titleCode = acctNo.length() < 6 ? "" : acctNo.substring(3, 6);
            //若還沒有轉換成功就只取四到五碼
            if(!titleCode.equals("508") && !titleCode.equals("775")) {
            	// Fallback two-digit title code. For 002508870218 the three-digit code 508 is
            	// kept. For 002510870228 the code is 510, which is neither 508 nor 775, so it
            	// becomes 51. Accounts under five characters get an empty code.
            	titleCode = acctNo.length() < 5 ? "" : acctNo.substring(3, 5);
            }
            // Each account adds exactly one SEND-ACCT-DESC; an account too short for a title code or
            // with no matching row adds an empty one, so descriptions stay in step with accounts.
            for(int j=0;j<cvl.size("SEND-TITLEID");j++) {
                //存本金 ex. 006508870789789  519-60項下支存  或不為活存的
                if(cvl.get("SEND-TITLEID",j).equals(titleCode)) {
                    // Without a card type at this index, the first row with the same title code
                    // wins. With a card type, the row's SEND-CARD-TYPE must also be equal, so rows
                    // for other card types are skipped.
                    if(sessionVar.get("SEND-CARD-TYPE", i).equals("")) {
                        sessionVar.add("SEND-ACCT-DESC", cvl.get("SEND-TITLE",j));
                        break;
                    }
                    else {
                        //分為有限額卡帳戶或無限額卡帳戶,當兩個相同才為該帳戶種類
                        if(sessionVar.get("SEND-CARD-TYPE", i).equals(cvl.get("SEND-CARD-TYPE",j))) {
                            sessionVar.add("SEND-ACCT-DESC", cvl.get("SEND-TITLE",j));
                            break;
                        }
                    }
                }

            }
            if(sessionVar.size("SEND-ACCT-DESC") == descCount)
                sessionVar.add("SEND-ACCT-DESC", "");
        }
        // Reached once every account is handled, even when some descriptions are empty.
        sessionVar.replace("MSG-ID", "0000");
        sessionVar.replace("SEND-RETN-CODE", "0000");
        return TRAN_FINISH;
    }

    /* (non-Javadoc)
     * @see com.ralnerel.common.Adaptive#runAction(com.ralnerel.common.UITCXmlDoc, com.ralnerel.common.CVarList)
     */
    public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
        // The XML document is ignored; all inputs come from the session.
        return runAction(sessionVar);
    }
    
    public static void main(String []args) {
        AcctDescMap adm = new AcctDescMap();
        CVarList cvl = new CVarList();
        cvl.add("SEND-ACCT-NO","002200870218");
        cvl.add("SEND-ACCT-NO","002508870218");
        cvl.add("SEND-ACCT-NO","002400870219");
        cvl.add("SEND-ACCT-NO","002510870228");
        cvl.add("SEND-ACCT-NO","002775870228");
        cvl.add("SEND-ACCT-NO","002510870238");
        
        adm.runAction(cvl);
        System.out.println(UserTools.VarListToString(cvl));
    }
}
