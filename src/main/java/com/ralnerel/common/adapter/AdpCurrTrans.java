/*
 * Converts REVE-FROM-AMT between currencies using buy and sell prices fetched on each call.
 * runAction(CVarList) validates the input and answers target code 08 at once. It then runs
 * UCPM9523 over APTXN and ADPFILTER over EAITXN on the same cvl, so the second action works on the
 * price rows the first one left there. countAmt turns the amount into a string by multiplying by
 * the source's SEND-BUY and dividing by the target's SEND-SELL. With REVE-QRY-ND2US set to 1, the
 * SEND-SELL of USD_CODE is also copied to SEND-ND2US-RATE.
 */
package com.ralnerel.common.adapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.UserTools;

/**
 * 台幣轉外幣參數
 * <li>REVE-FROM-CURRENCY:當前轉出幣別</li>
 * <li>REVE-TO-CURRENCY:當前轉入幣別</li>
 * <li>REVE-FROM-AMT:當前轉出金額</li>
 * <li>REVE-IS-ROUND:是否無條件捨去</li>
 * <li>REVE-QRY-ND2US:是否需要美金折算率</li>
 *  
 * <li>SEND-TO-CURRENCY:轉換後轉入幣別</li>
 * <li>SEND-TO-AMT:轉換後轉入金額</li>
 * <li>SEND-ND2US-RATE:美金折算率</li>
 */
public class AdpCurrTrans implements Adaptive {

	/**
	 * This is the currency code whose SEND-SELL price is reported as SEND-ND2US-RATE.
	 */
	private static final String USD_CODE = "01";

	@Override
	public int prepareAction() {
		
		return TRAN_FINISH;
	}

	@Override
	public int finishAction() {
		
		return TRAN_FINISH;
	}
	
	@Override
	public int runAction(UITCXmlDoc argv) {
		return TRAN_FINISH;
	}

	/**
	 * 外幣試算換算<br>
	 * 依UCPM9523取得該時段幣別--買賣價格（台幣為基準）<br>
	 * 取得幣別後,依EAITXN ADPFILTER(輸入:TXN-CODE="000",TXN-INDEX="0",TXN-PARA="SEND-PERIOD,SEND-CURRENCY,SEND-BUY,SEND-SELL")
	 * 篩選為SEND-PERIOD="000"的內容<br>
	 *
	 * @see com.ralnerel.common.Adaptive#runAction(com.ralnerel.common.CVarList)
	 */
	public int runAction(CVarList sessionVar) {
				
		CVarList cvl = new CVarList();
		//Exception
		if(sessionVar.get("REVE-FROM-CURRENCY").equals("") || sessionVar.get("REVE-TO-CURRENCY").equals("")
				|| sessionVar.get("REVE-FROM-AMT").equals("")){
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		
		double from_amt = 0.0;
		String to_amt = ""; 
		try{
			// A non-numeric amount fails with the same MSG-ID 0000 and PA005 pair as missing
			// input.
			from_amt= Double.parseDouble(sessionVar.get("REVE-FROM-AMT"));
		}catch(Exception e){
			FileLog.stdErr("ADPCURRTRANS ERROR : ", e);
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		FileLog.dump("ADPCURRTRANS START from_amt : "+from_amt, "trace_", "stdtrace", true);
		
		String cur = sessionVar.get("REVE-TO-CURRENCY");
		if(cur.equals("08")){//幣別08直接回傳固定金額6000
			sessionVar.add("SEND-TO-AMT", "6000");
			sessionVar.add("SEND-TO-CURRENCY", "08");
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "0000");
			return TRAN_FINISH;
		}
		
		ActionInfo actInfo = new ActionInfo();		
	
		// UCPM9523 fills cvl. The three keys added next go into that same list as the parameters
		// ADPFILTER reads.
		if(!actInfo.doAction(ActionInfo.TAG_CONN_APTXN, "UCPM9523", cvl)){
			sessionVar.replace("MSG-ID", cvl.get("MSG-ID"));
			sessionVar.replace("SEND-RETN-CODE",cvl.get("SEND-RETN-CODE"));
			cvl = null;
			return TRAN_FAIL;
		}		
		
		// These are the lists AdpFilter keeps aligned, with SEND-PERIOD as its key list, matched
		// against code 000 starting at offset 0.
		cvl.add("TXN-PARA", "SEND-PERIOD,SEND-CURRENCY,SEND-BUY,SEND-SELL");
		cvl.add("TXN-CODE", "000");
		cvl.add("TXN-INDEX", "0");
		if(!actInfo.doAction(ActionInfo.TAG_CONN_EAITXN, "ADPFILTER", cvl)){
			sessionVar.replace("MSG-ID", cvl.get("MSG-ID"));
			sessionVar.replace("SEND-RETN-CODE", cvl.get("SEND-RETN-CODE"));
			cvl = null;
			return TRAN_FAIL;
		}
		
		if(!sessionVar.get("REVE-TO-CURRENCY").equals("")){ 
			double buy_rate = 1;
			double sell_rate = 1;
			// Every row is scanned. If a code occurs more than once, the last row's price wins,
			// and a code that is never found leaves its rate at 1.
			for(int i=0; i< cvl.size("SEND-CURRENCY"); i++){
				if(sessionVar.get("REVE-FROM-CURRENCY").equals(cvl.get("SEND-CURRENCY", i))){
					buy_rate = Double.parseDouble(cvl.get("SEND-BUY", i));
				}
				if(sessionVar.get("REVE-TO-CURRENCY").equals(cvl.get("SEND-CURRENCY", i))){					
					sell_rate = Double.parseDouble(cvl.get("SEND-SELL", i));
					sessionVar.add("SEND-TO-CURRENCY", sessionVar.get("REVE-TO-CURRENCY"));
				}
			}
			FileLog.dump("ADPCURRTRANS buy_rate : "+buy_rate, "trace_", "stdtrace", true);
			FileLog.dump("ADPCURRTRANS sell_rate : "+sell_rate, "trace_", "stdtrace", true);
			FileLog.dump("ADPCURRTRANS from_amt : "+from_amt, "trace_", "stdtrace", true);
			// The names cross over: SEND-BUY-RATE receives the target's sell price, and
			// SEND-SELL-RATE receives the source's buy price.
			sessionVar.add("SEND-BUY-RATE", String.valueOf(sell_rate));
			sessionVar.add("SEND-SELL-RATE", String.valueOf(buy_rate));			
			to_amt = countAmt(from_amt , buy_rate , sell_rate , sessionVar.get("REVE-IS-ROUND"));
			// countAmt returns null when its arithmetic or string handling throws; this is
			// reported as return code 9990.
			if(to_amt == null){
				sessionVar.replace("MSG-ID", "0000");
				sessionVar.replace("SEND-RETN-CODE", "9990");
				return TRAN_FAIL;
			}else{
				sessionVar.replace("SEND-TO-AMT", to_amt);
			}
		}else{
			// 未指定轉入幣別時,計算轉換為各幣別的金額
			double buy_rate = 1;
			double sell_rate[] = new double[cvl.size("SEND-CURRENCY")];
			for(int i=0; i< cvl.size("SEND-CURRENCY"); i++){
				if(sessionVar.get("REVE-FROM-CURRENCY").equals(cvl.get("SEND-CURRENCY", i))){
					buy_rate = Double.parseDouble(cvl.get("SEND-BUY", i));
				}
				sell_rate[i] = Double.parseDouble(cvl.get("SEND-SELL", i));
				// Each row appends its amount together with its own code, so SEND-TO-AMT and
				// SEND-TO-CURRENCY stay index-aligned.
				to_amt = countAmt(from_amt , buy_rate , sell_rate[i] , sessionVar.get("REVE-IS-ROUND"));
				if(to_amt == null){
					sessionVar.replace("MSG-ID", "0000");
					sessionVar.replace("SEND-RETN-CODE", "9990");
					return TRAN_FAIL;
				}else{
					sessionVar.add("SEND-TO-AMT", to_amt);	
					sessionVar.add("SEND-TO-CURRENCY", cvl.get("SEND-CURRENCY", i));
				}			
			}			
		}		

		if(sessionVar.get("REVE-QRY-ND2US").equals("1")){
			String sell_rate = "0.00";
			// If no row carries USD_CODE, the reported rate stays 0.00.
			for(int i=0; i< cvl.size("SEND-CURRENCY"); i++){
				if(cvl.get("SEND-CURRENCY", i).equals(USD_CODE)){
					sell_rate = cvl.get("SEND-SELL", i);
					break;
				}
			}
			sessionVar.replace("SEND-ND2US-RATE", sell_rate);
		}
		
		FileLog.dump("ADPCURRTRANS to_amt : "+to_amt, "trace_", "stdtrace", true);
		
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		
		return TRAN_FINISH;
	}
	
	/**
	 * Returns fromAmt converted to the target currency as a string. Type 0 floors the intermediate
	 * amount and truncates the quotient to two decimals, while any other type rounds both steps.
	 * When sellRate is 1 or less, the fractional part is dropped. Any exception, including one
	 * caused by a null type, makes it return null.
	 */
	public String countAmt(double fromAmt, double buyRate , double sellRate , String type){
		String amt = null;
		try{
			// 無條件捨去小數第二位
			if(type.equals("0")){
				double tempAmt = Math.floor(fromAmt*buyRate);
				FileLog.dump("ADPCURRTRANS tempAmt : "+tempAmt, "trace_", "stdtrace", true);
				// Two decimals cut off in plain notation, e.g. 96.7741... gives "96.77".
				amt = BigDecimal.valueOf(tempAmt / sellRate).setScale(2, RoundingMode.DOWN).toPlainString();
			}else{
				// For example, amount 100 with buyRate 30.5 gives tempAmt 3050.
				double tempAmt = Math.round(fromAmt*buyRate);
				FileLog.dump("ADPCURRTRANS tempAmt : "+tempAmt, "trace_", "stdtrace", true);
				if(sellRate > 1){
					// BigDecimal.valueOf(unscaled, 2) restores the rounded hundredths: 3050 / 31 =
					// 98.387, times 100 is 9838.7, which rounds to 9839 and becomes "98.39".
					amt = BigDecimal.valueOf(Math.round((tempAmt / sellRate) * 100), 2).toPlainString();
				}else {
					// For example, tempAmt 3000 with sellRate 0.5 gives "6000".
					amt = String.valueOf(Math.round(tempAmt / sellRate));
				}
			}
			// 取小數第二位
			int point = amt.indexOf(".");
			// Keeps two decimals only when sellRate > 1, otherwise the whole part.
			if(sellRate > 1){
				// point+3 keeps exactly two digits after the point. The scale-2 strings built
				// above already have two, so they pass through unchanged.
				amt = amt.substring(0, point+3);
			}else if(point > 0){
				//小數點後直接捨去
				amt = amt.substring(0, point);
			}
		}catch(Exception e){}
		return amt;
	}

	@Override
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		
		return runAction(sessionVar);
	}

	/**
	 * Sample conversion of 100 from code 01 to code 99 with rounding, run through the live actions
	 * and printed.
	 */
	public static void main(String[] args) {
		AdpCurrTrans currtran = new AdpCurrTrans();
		CVarList cvl =new CVarList();
		cvl.add("REVE-FROM-CURRENCY", "01");
		cvl.add("REVE-TO-CURRENCY", "99");
		cvl.add("REVE-FROM-AMT", "100");
		cvl.add("REVE-QRY-ND2US","0");
		cvl.add("REVE-IS-ROUND", "1");
		currtran.runAction(cvl);
		System.out.println(UserTools.VarListToString(cvl));
	}
}
