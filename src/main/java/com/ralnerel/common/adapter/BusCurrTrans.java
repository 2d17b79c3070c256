/*
 * Converts an amount between two currencies using the centre's rate table. runAction validates the
 * currency codes and amounts, fetches rates with UCPM9523 and passes them through ADPFILTER in the
 * same list. It then takes the buy rate of the source currency and the sell rate of the target
 * currency, and TrailAmt derives the counterpart amount. Results and return codes go back into the
 * session list.
 */
package com.ralnerel.common.adapter;

import java.math.BigDecimal;

import com.ralnerel.common.ActionInfo;
import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.UserTools;

public class BusCurrTrans implements Adaptive {
  public BusCurrTrans() {
  }
  /**
   * 初始化
   * @return int
   */
  public int prepareAction()
  {
    return TRAN_FINISH;
  }
  public int finishAction()
  {
    return TRAN_FINISH;
  }
  public int runAction(UITCXmlDoc argv)
  {
    return TRAN_FINISH;
  }

  /***  外币兑换(币种利率)
    	REVE-FROM-CURRENCY 兑换币种
	    REVE-TO-CURRENCY   兑换币种
	    REVE-FROM-AMT      兑换币种金额
	    REVE-TO-AMT        兑换币种金额
    */
  public int runAction(CVarList sessionVar)
  {
    if (sessionVar.get("REVE-FROM-CURRENCY").equals(""))
    {
      sessionVar.replace("MSG-ID", "0000");
      sessionVar.replace("SEND-RETN-CODE", "PA005");
      return TRAN_FAIL;
    }

    if (sessionVar.get("REVE-TO-CURRENCY").equals(""))
    {
      sessionVar.replace("MSG-ID", "0000");
      sessionVar.replace("SEND-RETN-CODE", "PA005");
      return TRAN_FAIL;
    }

    // This only catches both amounts being exactly "0"; empty or non-numeric text fails parsing
    // below with the same PA005.
    if ( sessionVar.get("REVE-FROM-AMT").equals("0") && sessionVar.get("REVE-TO-AMT").equals("0"))
    {
      sessionVar.replace("MSG-ID", "0000");
      sessionVar.replace("SEND-RETN-CODE", "PA005");
      return TRAN_FAIL;
    }
    
    //目前币种
    double fromAmt = 0;
    //目标币种
    double toAmt = 0;
    
    try
    {
    	fromAmt = Double.parseDouble(sessionVar.get("REVE-FROM-AMT"));
   		toAmt = Double.parseDouble(sessionVar.get("REVE-TO-AMT"));
   	}
   	catch (Exception e)
   	{
   		sessionVar.replace("MSG-ID", "0000");
      sessionVar.replace("SEND-RETN-CODE", "PA005");
      return TRAN_FAIL;
    }
    
    //调用UCPM9523取中心外汇牌价数据
    CVarList cvl = new CVarList();
    ActionInfo actInfo = new ActionInfo();
    // On failure, the step's own MSG-ID and SEND-RETN-CODE are copied to the caller.
    if( !actInfo.doAction(ActionInfo.TAG_CONN_APTXN, "UCPM9523", cvl) )
    {
    	sessionVar.replace("MSG-ID", cvl.get("MSG-ID"));
      sessionVar.replace("SEND-RETN-CODE", cvl.get("SEND-RETN-CODE"));
      cvl = null;
    	return TRAN_FAIL;
    }
    
    // ADPFILTER runs on the rate list already in cvl, with these parameters.
    cvl.add("TXN-PARA","SEND-PERIOD,SEND-CURRENCY,SEND-BUY,SEND-SELL");
    cvl.add("TXN-CODE","000");
    cvl.add("TXN-INDEX","0");
    if( !actInfo.doAction(ActionInfo.TAG_CONN_EAITXN, "ADPFILTER", cvl) )
    {
    	sessionVar.replace("MSG-ID", cvl.get("MSG-ID"));
      sessionVar.replace("SEND-RETN-CODE", cvl.get("SEND-RETN-CODE"));
      cvl = null;
    	return TRAN_FAIL;
    }
    //定义目前币种对应外汇买卖价
    float buy_rate = 1;
    //定义目标币种对应外汇买卖价
    float sell_rate = 1;
        
    // A currency missing from the table keeps a rate of 1. When a currency appears in several rows
    // the last one wins, and SEND-TO-CURRENCY gains one entry per matching row.
    for (int i=0;i < cvl.size("SEND-CURRENCY");i++)
    {
      if (sessionVar.get("REVE-FROM-CURRENCY").equals(cvl.get("SEND-CURRENCY",i)))
	    {
	      buy_rate = Float.parseFloat(cvl.get("SEND-BUY",i));
	    }

      if (sessionVar.get("REVE-TO-CURRENCY").equals(cvl.get("SEND-CURRENCY",i)))
      {
        sell_rate = Float.parseFloat(cvl.get("SEND-SELL",i));
        sessionVar.add("SEND-TO-CURRENCY", sessionVar.get("REVE-TO-CURRENCY"));
      }
    }
    
    // The rates are stored crosswise: the target's sell rate goes to SEND-BUY-RATE and the
    // source's buy rate to SEND-SELL-RATE.
    sessionVar.replace("SEND-BUY-RATE", String.valueOf(sell_rate));
    sessionVar.replace("SEND-SELL-RATE", String.valueOf(buy_rate));

    String FromAmt = "0";
    String ToAmt = "0";

    // flag 0 converts from the source amount, 1 from the target amount.
    int flag = 1;

    if ( fromAmt > 0 )
    	flag = 0;
    
    if (fromAmt > 0)
    {
      FromAmt = Double.toString(fromAmt);
      ToAmt = TrailAmt(buy_rate, sell_rate, fromAmt, flag);
    }

    // When both amounts are positive this block runs last, so its results win while flag stays 0.
    if (toAmt > 0)
    {
      ToAmt = Double.toString(toAmt);
      FromAmt = TrailAmt(buy_rate, sell_rate, toAmt, flag);
    }

    sessionVar.replace("REVE-FROM-AMT", FromAmt);
    sessionVar.replace("SEND-TO-AMT", ToAmt);
    sessionVar.replace("MSG-ID", "0000");
    sessionVar.replace("SEND-RETN-CODE", "0000");
    return TRAN_FINISH;
  }
  
  /**
   * Multiplies by one rate, rounds to a whole number, divides by the other rate and rounds again.
   * Type 0 uses buyRate then sellRate, type 1 the reverse, and any other type returns "0". A
   * divisor of at most 1 gives a whole number, otherwise two decimals, e.g. 655.52 × 28.12 rounds
   * to 18433, and 18433 / 20.09 gives "917.52".
   */
  public String TrailAmt(float buyRate,float sellRate,double amt,int type)
	{
		String trailamt = "0";
		double temp = 0;
		if (type == 0)
		{
			if (sellRate <= 1)
			{
				temp = Math.round(amt * buyRate);
				trailamt = String.valueOf(Math.round(temp / sellRate));
			}
			else
			{
				temp = Math.round(amt * buyRate);
				trailamt = BigDecimal.valueOf(Math.round(temp / sellRate * 100), 2).toPlainString();
			}
		}
		if (type == 1)
		{
			if (buyRate <= 1)
			{
				temp = Math.round(amt * sellRate);
				trailamt = String.valueOf(Math.round(temp / buyRate));
			}
			else
			{
				temp = Math.round(amt * sellRate);
				trailamt = BigDecimal.valueOf(Math.round(temp / buyRate * 100), 2).toPlainString();
			}
		}
    	System.out.println("trailamt="+trailamt);
	  	// BigDecimal.valueOf(x, 2) strings already have a point and two digits, so appending "00"
	  	// and cutting at point+3 keeps "917.52" unchanged; whole-number results never enter these
	  	// branches.
	  	int point = trailamt.indexOf(".");
	  	  	
	  	if(type==0&&sellRate>1)
	  	{
	  		trailamt = trailamt+"00";
	  		trailamt = trailamt.substring(0,point+3);
	  	}

	  	if(type==1&&buyRate>1)
	  	{
	  		trailamt = trailamt+"00";
	  		trailamt = trailamt.substring(0,point+3);
	  	}
	  	
		return trailamt;
	
	}
  public int runAction(UITCXmlDoc argv,CVarList sessionVar)
  {
    return runAction(sessionVar);
  }
  public static void main(String[] args) {
    BusCurrTrans bus = new BusCurrTrans();
    //货币值计算演示
    String a = bus.TrailAmt(Float.parseFloat("28.12"),Float.parseFloat("20.09"),Double.parseDouble("655.52"),0);
    // Type 1 with buyRate 1: 20.13 × 28.3 = 569.68 rounds to 570, and dividing by 1 prints "570".
    String b = bus.TrailAmt(Float.parseFloat("1"),Float.parseFloat("28.30000"),Double.parseDouble("20.13"),1);
    System.out.println("a="+a);
    System.out.println("b="+b);
    
    CVarList cvl = new CVarList();
    cvl.add("REVE-FROM-CURRENCY","99");
    cvl.add("REVE-TO-CURRENCY","15");
    cvl.add("REVE-FROM-AMT","1234");
    cvl.add("REVE-TO-AMT","0");
    bus.runAction(cvl);
    System.out.println(UserTools.VarListToString(cvl));
  }


}
