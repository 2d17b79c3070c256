package com.ralnerel.common;

import com.ralnerel.common.var.VarList;
import com.ralnerel.tom.Tom;

/**
 * Action contract working on a VarList and Tom instance instead of CVarList.
 */
public interface ContentAdaptive {

	public static final int TRAN_FINISH = 0;

	public static final int TRAN_FAIL = -1;

	public static final String ARGV_NOT_FOUND = "PA005";

	public static final String OUT_OF_SERVICE = "9990";

	public static final String ERR_CFG = "PX001";

	public static final String ERR_SIF = "PX003";

	public static final String ERR_SOF = "PX002";

	public abstract int prepareAction();

	public abstract int finishAction();

	public abstract int runAction(VarList varList, Tom tom, UITCXmlDoc RecvSIFSchema);
}
