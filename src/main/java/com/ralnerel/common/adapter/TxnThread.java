/*
 * Runs one named transaction through ActionInfo.doAction on its own thread, with the outcome in
 * isOk and replies in CV; an optional follow-up runs only after success.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.CVarList;

//執行交易的Thread
public class TxnThread extends Thread {
    //包送下行接及結果
    public CVarList CV=null;
    //交易是否成功
    public boolean isOk=false;
    private String conn="";
    private ActionInfo actInfo=null;
    private String TxnID=""; //交易ID
    //成功後接著在同一Thread執行的交易
    public TxnThread next=null;

    public TxnThread(String TAG_CONN,String TID,CVarList inCV) {
        conn=TAG_CONN;
        TxnID=TID;
        CV=inCV;
        actInfo=new ActionInfo();
    }
    public void run() {
        isOk=actInfo.doAction(conn, TxnID, CV);
        if (isOk && next!=null) {
            // next.run() is called directly, so the chained transaction runs on this same thread
            // and its isOk becomes the overall result.
            next.run();
            isOk=next.isOk;
        }
    }
}
