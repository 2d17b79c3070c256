/*
 * Looks up a business-hours window for one of three transaction kinds, chosen by REVE-SEARCH-NO,
 * and writes it to SEND-BUSI-STIME and SEND-BUSI-ETIME. It then derives SEND-OP-MODE and
 * SEND-TXN-DATE-TYPE from the current clock. Each window comes from a global variable read through
 * DBTxnTool's GETGVAR call, whose value is a comma-separated pair. The fund kind first tries the
 * F206 action for a per-fund cut-off, and the FC kind also checks a stop switch that it may reopen
 * through UPDGVAR. Each failure returns TRAN_FAIL with SEND-RETN-CODE and MSG-ID set, and success
 * sets both to 0000.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.DBTxnTool;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GetTxnTime implements Adaptive {
    /**
     * Values of REVE-SEARCH-NO that select the switch case below. Any other number matches no
     * case, so the start and end times already in sessionVar are used.
     */
    private static final int NTTXN=1;
    private static final int FCTXN=2;
    private static final int FUNDTXN=3;

    public GetTxnTime() {
    }

    public int prepareAction() {
        return TRAN_FINISH;
    };

    public int finishAction() {
        return TRAN_FINISH;
    };

    /**
     * Only the two-argument form does any work; this overload and the CVarList one return
     * TRAN_FINISH without touching their input.
     */
    public int runAction(UITCXmlDoc argv) {
        return TRAN_FINISH;
    }

    public int runAction(CVarList sessionVar) {
        return TRAN_FINISH;
    }

    /**
     * argv is handed to DBTxnTool.callDBTxn for every GETGVAR lookup. sessionVar is both input
     * (REVE-SEARCH-NO, REVE-FUND-ID) and output. One CVarList, cvl, carries each lookup's request
     * and reply, so it is cleared with removeAll before reuse.
     */
    public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
        int type=0;

        try
        {
            // A missing or non-numeric REVE-SEARCH-NO makes parseInt throw. The catch then reports
            // MSG-ID 9990 with return code 0000 rather than a PD code.
            type=Integer.parseInt(sessionVar.get("REVE-SEARCH-NO"));
        }
        catch (Exception e)
        {
            sessionVar.replace("SEND-RETN-CODE", "0000");
            sessionVar.replace("MSG-ID", "9990");
            FileLog.stdErr(this.getClass().getName(),e);
            return TRAN_FAIL;
        }

        CVarList cvl=new CVarList();

        // Captured once, so the same instant drives the stop-switch date checks, the open-hours
        // test and the cross-day test.
        Calendar rightNow=Calendar.getInstance();  //現在時間
        // yyMMddHHmmss puts the date in characters 0-5 and the hour and minute in 6-9, which is
        // why substring(0,6) and substring(6,10) are used below.
        SimpleDateFormat sd=new SimpleDateFormat("yyMMddHHmmss");  //時間Formate

        switch (type)
        {
            case NTTXN:
                //組下SQL的變數
                cvl.replace("REVE-GVAR-VNAME","NTTXNTIME");
                //call callDBTxn
                DBTxnTool.callDBTxn("GETGVAR",cvl,argv);

                //check 是否取到值
                if ( cvl.get("SEND-GVAR-VNAME")==null || cvl.get("SEND-GVAR-VALUE").equals(""))
                {
                    // PD500 marks a global variable that was not found or was empty; every GETGVAR
                    // check in this method reports it the same way.
                    sessionVar.replace("SEND-RETN-CODE", "PD500");
                    sessionVar.replace("MSG-ID","0000");
                    return TRAN_FAIL;
                }
                else
                {
                    // The value is start,end, each later read as HHmm, e.g. 0830,1530; only the
                    // first two pieces are used.
                    String[] value=StringTool.split(cvl.get("SEND-GVAR-VALUE"),",");
                    sessionVar.replace("SEND-BUSI-STIME",value[0]);
                    sessionVar.replace("SEND-BUSI-ETIME",value[1]);
                    cvl=null;
                }
                break;
            case FCTXN:
                /*組下SQL的變數*/
                //先取FCTXNSTOP看ON/OFF,再取FCTXNTIME的時間
                cvl.replace("REVE-GVAR-VNAME","FCTXNSTOP");
                //call callDBTxn
                DBTxnTool.callDBTxn("GETGVAR",cvl,argv);
                //check 是否取到值
                if ( cvl.get("SEND-GVAR-VNAME")==null || cvl.get("SEND-GVAR-VALUE").equals(""))
                {
                    sessionVar.replace("SEND-RETN-CODE", "PD500");
                    sessionVar.replace("MSG-ID","0000");
                    return TRAN_FAIL;
                }
                else
                {
                    String[] value=StringTool.split(cvl.get("SEND-GVAR-VALUE"),",");
                    // FCTXNSTOP is flag,timestamp. Flag 0 means stopped, and the timestamp uses
                    // the same yyMMddHHmmss form that is written back further down.
                    String isStart=value[0];
                    String modtime=value[1];
                    String currtime=sd.format(rightNow.getTime());
                    //現在OFF判斷時間，ON 取時間
                    if ( isStart.equals("0"))
                    {
                        // A stop recorded today or later fails with PA017/3305. Automatic restart
                        // is only considered when the stop's yyMMdd is earlier than today's, since
                        // both are fixed-width digit strings compared as text.
                        if (modtime.substring(0,6).compareTo(currtime.substring(0,6))>=0) {
                            sessionVar.replace("SEND-RETN-CODE","PA017");
                            sessionVar.replace("MSG-ID","3305");
                            return TRAN_FAIL;
                        }
                        else {
                            cvl.removeAll();
                            //如果 isStart=="0",再取自動恢復的設定出來
                            cvl.replace("REVE-GVAR-VNAME","FCTXNAUTOSTART");
                            //call callDBTxn
                            DBTxnTool.callDBTxn("GETGVAR",cvl,argv);
                            //check 是否取到值
                            if ( cvl.get("SEND-GVAR-VNAME")==null || cvl.get("SEND-GVAR-VALUE").equals(""))
                            {
                                sessionVar.replace("SEND-RETN-CODE", "PD500");
                                sessionVar.replace("MSG-ID","0000");
                                return TRAN_FAIL;
                            }
                            else
                            {
                                // FCTXNAUTOSTART is flag,HHmm, and flag 1 enables restart. For a
                                // current HHmm of 0930, a setting of 0900 is already past and
                                // reopens, while 1000 still fails.
                                String[] value1=StringTool.split(cvl.get("SEND-GVAR-VALUE"),",");
                                String autoStarttime=value1[1];
                                cvl.removeAll();
                                if ( value1[0].equals("1")) {
                                    //自動恢復時間 與 當天時間(HHmm)比較
                                    if ( autoStarttime.compareTo(currtime.substring(6,10))<0) {
                                        //當前時間 後 一個復原時間
                                        ActionInfo actinfo=new ActionInfo();
                                        cvl.replace("REVE-GVAR-VNAME","FCTXNSTOP");
                                        //已過自動恢復時間，將狀態更新為1並記錄現在時間
                                        cvl.replace("REVE-GVAR-VALUE","1,"+currtime);
                                        // FCTXNSTOP is written back as 1 plus the current
                                        // timestamp through the APTXN connection. The flow then
                                        // goes on to read FCTXNTIME whatever doAction returns.
                                        actinfo.doAction(ActionInfo.TAG_CONN_APTXN,"UPDGVAR",cvl);
                                    }
                                    else {
                                        //未到自動恢復時間，仍為停止
                                        sessionVar.replace("SEND-RETN-CODE","PA017");
                                        sessionVar.replace("MSG-ID","3305");
                                        return TRAN_FAIL;
                                    }
                                }
                                else {
                                    sessionVar.replace("SEND-RETN-CODE","PA017");
                                    sessionVar.replace("MSG-ID","3305");
                                    return TRAN_FAIL;
                                }
                            }
                        }
                    }
                    //上面沒有被返回，代表可以取FCTXNTIME的時間了
                    cvl.removeAll();
                    // Reached when the switch flag is not 0, or when it was just reopened above.
                    cvl.replace("REVE-GVAR-VNAME","FCTXNTIME");
                    DBTxnTool.callDBTxn("GETGVAR",cvl,argv);

                    //check 是否取到值
                    if ( cvl.get("SEND-GVAR-VNAME")==null || cvl.get("SEND-GVAR-VALUE").equals(""))
                    {
                        sessionVar.replace("SEND-RETN-CODE", "PD500");
                        sessionVar.replace("MSG-ID","0000");
                        return TRAN_FAIL;
                    }
                    else
                    {
                        String[] value1=StringTool.split(cvl.get("SEND-GVAR-VALUE"),",");
                        sessionVar.replace("SEND-BUSI-STIME",value1[0]);
                        sessionVar.replace("SEND-BUSI-ETIME",value1[1]);
                        cvl=null;
                    }
                }
                break;
            case FUNDTXN:
                // Stays true unless F206 supplies a usable end time, in which case the FUNDTXNTIME
                // lookup is skipped.
                boolean flag=true;
                ActionInfo actinfo=new ActionInfo();
                if ( sessionVar.get("REVE-FUND-ID")!=null) {
                    //有基金代號時先透過F206取交易截止時間
                    cvl.replace("REVE-FUND-ID",sessionVar.get("REVE-FUND-ID"));
                    // F206 must both succeed and return a non-empty SEND-END-TIME. The window then
                    // runs from 0000 to that end time.
                    if ( actinfo.doAction(ActionInfo.TAG_CONN_APTXN,"F206",cvl) && !cvl.get("SEND-END-TIME").equals(""))
                    {
                        sessionVar.replace("SEND-BUSI-STIME","0000");
                        sessionVar.replace("SEND-BUSI-ETIME",cvl.get("SEND-END-TIME"));
                        flag=false;
                    }
                }
                if ( flag)
                {
                    // cvl is not cleared here, so on fallback it still carries REVE-FUND-ID and
                    // any F206 replies alongside the GETGVAR request.
                    cvl.replace("REVE-GVAR-VNAME","FUNDTXNTIME");
                    DBTxnTool.callDBTxn("GETGVAR",cvl,argv);
                    //check 是否取到值
                    if ( cvl.get("SEND-GVAR-VNAME")==null || cvl.get("SEND-GVAR-VALUE").equals(""))
                    {
                        sessionVar.replace("SEND-RETN-CODE", "PD500");
                        sessionVar.replace("MSG-ID","0000");
                        return TRAN_FAIL;
                    }
                    else
                    {
                        String[] value=StringTool.split(cvl.get("SEND-GVAR-VALUE"),",");
                        sessionVar.replace("SEND-BUSI-STIME",value[0]);
                        sessionVar.replace("SEND-BUSI-ETIME",value[1]);
                    }
                }
                cvl=null;
                break;
        }//end switch


        String busiStime=sessionVar.get("SEND-BUSI-STIME");
        FileLog.dump("\u4e3b\u6a5f\u71df\u696d\u958b\u59cb\u6642\u9593   : "+busiStime+"\n","trace_","stdtrace",true);
        String busiEtime=sessionVar.get("SEND-BUSI-ETIME");
        FileLog.dump("\u4e3b\u6a5f\u71df\u696d\u7d50\u675f\u6642\u9593   : "+busiEtime+"\n","trace_","stdtrace",true);


        // Both calendars start as now, and only hour and minute are replaced. They keep today's
        // date and the current seconds and milliseconds; e.g. 0830 becomes 08:30 today.
        Calendar sTime=Calendar.getInstance(); //營業開始時間
        Calendar eTime=Calendar.getInstance();  //營業結束時間

        // Both times must start with four digit characters, or substring or parseInt throws out of
        // runAction.
        sTime.set(Calendar.HOUR_OF_DAY,Integer.parseInt(busiStime.substring(0,2)));
        sTime.set(Calendar.MINUTE,Integer.parseInt(busiStime.substring(2,4)));

        eTime.set(Calendar.HOUR_OF_DAY,Integer.parseInt(busiEtime.substring(0,2)));
        eTime.set(Calendar.MINUTE,Integer.parseInt(busiEtime.substring(2,4)));


        //判斷現在是否在營業時間內
        if (rightNow.after(sTime) && rightNow.before(eTime))
        {
            // Mode 1 only when now is strictly after the start and strictly before the end; any
            // other instant gives mode 2.
            sessionVar.replace("SEND-OP-MODE","1");
        }
        else
        {
            sessionVar.replace("SEND-OP-MODE","2");
        }


        //判斷是否有跨日
        if ( sd.format(rightNow.getTime()).substring(6,10).compareTo(busiEtime)>0)
        {
            //現在時間已超過營業結束時間
            sessionVar.add("SEND-TXN-DATE-TYPE","Y");
        }
        else
        {
            // The Y/N choice compares the current HHmm text with busiEtime as strings, e.g. 1545
            // against 1530 gives Y and 1500 gives N. Unlike the other outputs, this key is set
            // with add.
            sessionVar.add("SEND-TXN-DATE-TYPE","N");
        }


        // Reached only when no branch returned TRAN_FAIL.
        sessionVar.replace("MSG-ID","0000");
        sessionVar.replace("SEND-RETN-CODE","0000");

        return TRAN_FINISH;
    }

     /**
      * Runs the fund case for one fund ID. The inline XML maps REVE-GVAR-VNAME into the GVAR query
      * and the VName, Value and DESC columns into SEND-GVAR-VNAME, SEND-GVAR-VALUE and
      * SEND-GVAR-DESC.
      */
     public static void main(String[] args) {

        GetTxnTime gt=new GetTxnTime();
        CVarList cvl=new CVarList();
        cvl.add("REVE-SEARCH-NO","3");
        cvl.add("REVE-FUND-ID","5503");
        String sql = "<?xml version=\"1.0\" encoding=\"Big5\"?>"+
                "<root>" +
                "  \t<conn type=\"driver\" dbdriver=\"COM.ibm.db2.jdbc.app.DB2Driver\" "+
                "\t\t\t  dsn=\"jdbc:db2:aptxn\"               "+
                "user=\"db2ibank\" pass=\"YOUR_DB_PASSWORD\" /> "    +
                "    \t<sql  type=\"\" reletion=\"\"><![CDATA[ "  +
                "\t\tSELECT VName, Value , DESC FROM DB2IBANK.GVAR"+
                "\t\tWHERE VName = '[[%%REVE-GVAR-VNAME%%]]'" +
                "\t]]></sql>" +
                "\t\t<argv type=\"VAR\" vname=\"REVE-GVAR-VNAME\" value=\"REVE-GVAR-VNAME\" index=\"1\"></argv>" +
                "\t\t<result vname=\"SEND-GVAR-VNAME\"\t\tvalue=\"VNAME\"\tindex=\"1\"></result>" +
                "\t<result vname=\"SEND-GVAR-VALUE\"\t\tvalue=\"VALUE\"\tindex=\"2\"></result>" +
                "\t<result vname=\"SEND-GVAR-DESC\"\t\tvalue=\"DESC\"\tindex=\"3\"></result>" +
                "</root>";
        UITCXmlDoc xmldoc=new UITCXmlDoc();
        xmldoc.loadxml(sql);
        gt.runAction(xmldoc,cvl);
        System.out.println( UserTools.VarListToString(cvl));
    }
}
