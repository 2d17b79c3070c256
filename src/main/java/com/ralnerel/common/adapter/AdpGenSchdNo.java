/*
 * Builds a scheduled-transaction serial number into REVE-SCHD-SNO: two month digits followed by a
 * four-digit zero-padded counter. Only the CVarList overloads do the work; the XML-only overload
 * logs and fails. The flow first checks REVE-ACCT-NO and REVE-DATE-PATTERN, then calls
 * EAISQLHandler.getPreTxnMaxNo. It then reads SCHDNO from the session, increments its counter part
 * and prefixes the month taken from the date pattern.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.sql.EAISQLHandler;
import com.ralnerel.common.utilities.FileLog;

/**
 * <p>Title: AdpGenSchdNo</p>
 * <p>Description: Adaptive Class for TOM Framework，產生預約序號 REVE-SCHD-SNO</p>
 */

public class AdpGenSchdNo implements Adaptive{
  private static final int TRAN_FINISH =  0;
  private static final int TRAN_FAIL   = -1;
  private static final String ARGU_NOT_FOUND = "3000";  //必要參數不存在
  
  /**
   * 處理交易前的動作
   **/
  public int prepareAction(){
    return TRAN_FINISH;
  }
  /**
   *  交易結束後的動作
   **/
  public int finishAction(){
    return TRAN_FINISH;
  }
  /**
   * 執行交易
   * @param argv: 以XML關聯檔案為參數
   **/
  public int runAction(UITCXmlDoc argv) {
    // With no variable list there is nowhere to store a number, so this overload only logs and
    // reports failure.
    doDump("此介面不提供服務 ");
    return TRAN_FAIL;
  }
  /**
   * 執行交易
   * @param sessionVar: 傳入變數列
   * 回傳設定至受託平台設定之return code
   **/
  public int runAction(CVarList sessionVar) {
    // Success codes are set first so every later path only overwrites what differs; the validation
    // failures keep MSG-ID 0000 and report through SEND-RETN-CODE PRE001.
    sessionVar.replace("MSG-ID", "0000");
    sessionVar.replace("SEND-RETN-CODE", "0000");
    if(sessionVar.size("REVE-ACCT-NO") < 1 ||
       sessionVar.get("REVE-ACCT-NO").trim().length() < 1 ){
      sessionVar.replace("SEND-RETN-CODE", "PRE001");
      sessionVar.replace("SEND-RETN-CODE-DESC", "無法辨誤轉出帳號 REVE-ACCT-NO，預約序號無法產生");
      return TRAN_FAIL;
    }
    // At least 8 characters are required because the month is later cut from positions 4 to 6;
    // "20050407" yields "04".
    if(sessionVar.size("REVE-DATE-PATTERN") < 1 ||
       sessionVar.get("REVE-DATE-PATTERN").trim().length() < 8 ){
      sessionVar.replace("SEND-RETN-CODE", "PRE001");
      sessionVar.replace("SEND-RETN-CODE-DESC", "無法辨誤目前月份，預約序號無法產生");
      return TRAN_FAIL;
    }
    
    // A negative result is mapped to a description (-2 parameter error, -1 database error,
    // anything else unknown) and always ends with MSG-ID PD500.
    int rtn = EAISQLHandler.getPreTxnMaxNo(sessionVar,1);
    if( rtn < 0 ){
      switch(rtn){
        case -2 :
          sessionVar.replace("MSG-DESC","預約序號無法產生，參數發生錯誤");
          break;
        case -1 :
          sessionVar.replace("MSG-DESC","預約序號無法產生，資料庫發生問題");
          break;
        default :
          sessionVar.replace("MSG-DESC","預約序號無法產生，原因無法辨別");
          break;
      }
      sessionVar.replace("MSG-ID","PD500");
      return TRAN_FAIL;
    }
    
    String schdNo = sessionVar.get("SCHDNO");
    if(schdNo!=null && schdNo.trim().length()>=2){//取回預約序號長度必為月份兩碼至少
      //取月份兩碼之後的序號加一
      schdNo = Long.parseLong(schdNo.substring(2))+1+"";
      // Example: SCHDNO "040012" drops "04", and 12+1 gives 13, padded to "0013"; with date
      // pattern "20050407" the stored number is "040013".
      schdNo = toSequenceNo(Long.parseLong(schdNo),4);
    }else{
      //第一筆則成給定值
      schdNo = "0001";
    }
    sessionVar.replace("REVE-SCHD-SNO", sessionVar.get("REVE-DATE-PATTERN").substring(4,6) + schdNo);
    doDump("預約序號已產生： "+sessionVar.get("REVE-SCHD-MONTH")+schdNo);
    return TRAN_FINISH;
  }
  /**
   * 執行交易
   * @param argv: XML交易關聯檔, sessionVar: 傳入變數列
   * 回傳設定至受託平台設定之return code
   **/
  public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
    return runAction(sessionVar);
  }
  //////////////////////////////////////////////////////////////////////////////////////////////
  public static void doDump(String msg) {
    String nodeName = "stdtrace";
    FileLog.dump("【ADPGENSCHDNO】："+msg,"PreTxnService_", nodeName,true);
  }
  /**
   * 以給定的長度產生前補零的號碼字串資料
   * @param num: 數字, length: 要轉化的長度
   * @return 序號字串
   **/
  private static String toSequenceNo(long num,int length){
    // num must have no more digits than length, otherwise the char array size is negative and
    // NegativeArraySizeException is thrown; 13 with length 4 gives "0013".
    String seq = num+"";
    seq = seq.trim();
    char[] ochar = new char[length - seq.length()];
    for(int i=0;i<ochar.length;i++)
      ochar[i] = '0';
    return new String(ochar)+seq;
  }

  public static void main(String[] args) {
  }

}
