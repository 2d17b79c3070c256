/*
 * Keeps a running transaction total per account and type. runAction reads the stored amount with
 * the getacctamt query, then has updAmt either update the row with old plus new amount or insert a
 * row holding the new amount. updAmt reports the write through SEND-UPD-SATAUS. A failed write is
 * only logged, and the caller still gets TRAN_FINISH with return code 0000.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.sql.APSQLHandler;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UpdTxnAmt implements Adaptive {
    private String ClassName="UpdTxnAmt";
    public UpdTxnAmt() {
    }

    public int prepareAction() {
        return TRAN_FINISH;
    };
    public int finishAction() {
        return TRAN_FINISH;
    };
    public int runAction(UITCXmlDoc argv) {
        return TRAN_FINISH;
    };
    public int runAction(CVarList sessionVar){
        long amt=0;  //目前累積金額
        // All four inputs must be non-empty, or the call fails with PA005 before any query runs.
        if (sessionVar.get("REVE-ACCT-NO").equals("")||sessionVar.get("REVE-TXN-AMT").equals("")||sessionVar.get("SEND-ID-NO").equals("")||sessionVar.get("REVE-TXN-TYPE").equals("") )
        {
            sessionVar.replace("MSG-ID", "0000");
            sessionVar.replace("SEND-RETN-CODE", "PA005");
            return TRAN_FAIL;
        }

        APSQLHandler apsql=new APSQLHandler();
        // getacctamt takes its parameters from sessionVar itself. A null ResultSet is reported as
        // PD503.
        ResultSet rs=apsql.exeQuery("getacctamt",sessionVar);

        if ( rs!=null)
        {
            try
            {
                // Only the first row is read. Its AMT is stored as REVE-PRE-AMT so updAmt can
                // build the new total.
                if ( rs.next()) //如果有查到 執行更新
                {
                    amt=rs.getLong("AMT");
                    sessionVar.add("REVE-PRE-AMT",String.valueOf(amt));
                    if (!updAmt(0,apsql,sessionVar))
                    {
                        // Logs the four inputs and a fixed message; the method still continues to
                        // the success codes below.
                        doDump(ClassName+"REVE-ACCT-NO = "+sessionVar.get("REVE-ACCT-NO")+","+
                               "REVE-TXN-AMT = "+sessionVar.get("REVE-TXN-AMT")+","+
                               "SEND-ID-NO = "+sessionVar.get("SEND-ID-NO")+","+
                               "REVE-TXN-TYPE = "+sessionVar.get("REVE-TXN-TYPE")+","+
                               "\u6b64\u7b46\u4ea4\u6613 \u66f4\u65b0\u5931\u6557"
                            );
                    }
                }
                else //如果沒有查到 執行新增
                {
                    if (!updAmt(1,apsql,sessionVar))
                    {
                        doDump(ClassName+"REVE-ACCT-NO = "+sessionVar.get("REVE-ACCT-NO")+","+
                               "REVE-TXN-AMT = "+sessionVar.get("REVE-TXN-AMT")+","+
                               "SEND-ID-NO = "+sessionVar.get("SEND-ID-NO")+","+
                               "REVE-TXN-TYPE = "+sessionVar.get("REVE-TXN-TYPE")+","+
                               "\u6b64\u7b46\u4ea4\u6613 \u66f4\u65b0\u5931\u6557"
                            );
                    }
                }
            } catch (SQLException e) {
                // An SQLException from next or getLong ends the call with PD503.
                sessionVar.replace("MSG-ID", "0000");
                sessionVar.replace("SEND-RETN-CODE", "PD503");
                FileLog.stdErr(ClassName,e);
                return TRAN_FAIL;
            }
            sessionVar.replace("MSG-ID", "0000");
            sessionVar.replace("SEND-RETN-CODE", "0000");
            APSQLHandler.closeConnection();
            return TRAN_FINISH;
        }
        else
        {
            sessionVar.replace("MSG-ID", "0000");
            sessionVar.replace("SEND-RETN-CODE", "PD503");
            APSQLHandler.closeConnection();
            return TRAN_FAIL;
        }
    }

    /**
     * Type 0 updates the stored total, type 1 inserts a new row, and any other type writes nothing
     * and returns false. The method returns true only when the chosen statement reports at least
     * one affected row.
     */
    public boolean updAmt(int type,APSQLHandler apsql,CVarList sessionVar)
    {
        long txn_amt=0; //此筆交易金額
        try
        {
         // Non-numeric text or an amount beyond int range throws here, so the method returns false
         // before any write.
         txn_amt=Integer.parseInt(sessionVar.get("REVE-TXN-AMT"));
        }
        catch (Exception e)
        {
            txn_amt=0;
            FileLog.stdErr(this.ClassName+" ERROR : ",e);
            return false;
        }
        CVarList cvl=new CVarList();
        int rt=-1;
        switch ( type )
        {
            case 0:
                //update 使用的crvlist
                long amt=0;  //累積金額
                // New total is the stored amount plus this amount, e.g. REVE-PRE-AMT 50000 and
                // REVE-TXN-AMT 100000 give REVE-TXN-TOTAL 150000.
                amt=Long.parseLong(sessionVar.get("REVE-PRE-AMT"))+Long.parseLong(sessionVar.get("REVE-TXN-AMT"));
                System.out.println("amt = "+amt);
                cvl.add("REVE-ACCT-NO",sessionVar.get("REVE-ACCT-NO"));
                cvl.add("SYSDATE",sessionVar.get("SYSDATE"));
                cvl.add("REVE-TXN-TYPE",sessionVar.get("REVE-TXN-TYPE"));
                cvl.add("REVE-TXN-TOTAL",String.valueOf(amt));
                rt=apsql.exeUpdate("updtxnlmt",cvl);
                // One retry when the first call affects no rows; rt keeps the second result. The
                // insert branch below does the same.
                if (rt<1)
                {
                    rt=apsql.exeUpdate("updtxnlmt",cvl);
                }
                this.doDump(ClassName+"rt = "+rt);
                break;
            case 1:
                // The insert carries the customer ID from SEND-ID-NO under the key REVE-ID-NO, and
                // the total starts at this transaction's amount.
                cvl.add("REVE-ID-NO",sessionVar.get("SEND-ID-NO"));
                cvl.add("REVE-ACCT-NO",sessionVar.get("REVE-ACCT-NO"));
                cvl.add("SYSDATE",sessionVar.get("SYSDATE"));
                cvl.add("REVE-TXN-TYPE",sessionVar.get("REVE-TXN-TYPE"));
                cvl.add("REVE-TXN-TOTAL",String.valueOf(txn_amt));
                rt=apsql.exeUpdate("instxnlmt",cvl);
                if (rt<1)
                {
                    rt=apsql.exeUpdate("instxnlmt",cvl);
                }
                this.doDump(ClassName+"rt = "+rt);
                break;
            default:
                break;
        }
        if(rt >0)
        {
            // Y when a row was written, N otherwise; runAction itself goes by the boolean return.
            sessionVar.replace("SEND-UPD-SATAUS","Y");
            return true;
        }
        else
        {
            sessionVar.replace("SEND-UPD-SATAUS","N");
            return false;
        }
    }

    /**
     * Delegates to the single-argument form; argv is not used.
     */
    public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
       return runAction(sessionVar);
    };

    public void doDump(String str) {
        FileLog.dump(str,"ADP","action",true,true);
    }

    /**
     * Runs one update for a sample account and prints every session variable afterwards, including
     * the status and return codes set above.
     */
    public static void main(String[] args) {
        UpdTxnAmt uta=new UpdTxnAmt();
        CVarList cvl=new CVarList();
        cvl.add("REVE-ACCT-NO","001200000001");
        cvl.add("REVE-TXN-AMT","100000");
        cvl.add("REVE-TXN-TYPE","2");
        cvl.add("SYSDATE","20040910");
        cvl.add("SEND-ID-NO","A100000000B");
        uta.runAction(cvl);
        System.out.println(UserTools.VarListToString(cvl));
    }
}
