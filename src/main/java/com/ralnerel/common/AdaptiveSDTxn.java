/*
 * Same contract and constants as Adaptive, plus rtnTxnResult, which hands the transaction's
 * results back as a CVarList; implementing this does not make a class an Adaptive.
 */
package com.ralnerel.common;

public interface AdaptiveSDTxn {
	
	public static final int TRAN_FINISH = 0;
	
	public static final int TRAN_FAIL	= -1;
	
	public static final String ARGV_NOT_FOUND = "PA005";
	
	public static final String OUT_OF_SERVICE = "9990";

	public static final String ERR_CFG = "PX001";
	
	public static final String ERR_SIF = "PX003";
	
	public static final String ERR_SOF = "PX002";
	
	public abstract int prepareAction();
	
	public abstract int finishAction();
	
	public abstract int runAction(UITCXmlDoc RecvSIFSchema);
	
	public abstract int runAction(CVarList sessionVar);
	
	public abstract int runAction(UITCXmlDoc RecvSIFSchema, CVarList SessionVar);
	
	
	public abstract CVarList rtnTxnResult();
}
