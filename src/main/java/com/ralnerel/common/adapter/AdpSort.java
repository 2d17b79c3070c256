/*
 * Reorders several parallel multi-valued session variables together. REVE-SORT-CODE names the
 * variables whose values, joined per row, form the sort keys. mutiSort turns those keys into a
 * permutation of row indexes, and every variable in REVE-SORT-PARA is read out, removed and added
 * back in that order. REVE-SORT-TYPE chooses "0" or empty for ascending and "1" for descending.
 * sort is a standalone variant that orders the strings themselves in place.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;

import java.util.ArrayList;

public class AdpSort implements Adaptive {
	private static final String SCEND = "0";
	private static final String DESCEND = "1";

	public AdpSort() {
	}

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

	@Override
	public int runAction(CVarList sessionVar) {
		// Either list missing fails with SEND-RETN-CODE PA005 and MSG-ID 0000.
		if ((sessionVar.get("REVE-SORT-PARA").equals("")) || (sessionVar.get("REVE-SORT-CODE").equals(""))) {
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "PA005");
			return TRAN_FAIL;
		}
		else {
			String[] para = StringTool.split(sessionVar.get("REVE-SORT-PARA"), ",");
			String[] code = StringTool.split(sessionVar.get("REVE-SORT-CODE"), ",");

			// build one sort key per row by concatenating the values of all sort-code variables
			String[] temp = new String[sessionVar.size(code[0])];
			for (int j = 0; j < temp.length; j++) {
				temp[j] = "";
			}

			// The row count comes from the first code variable; with codes "A,B" and row 0 holding
			// "01" and "x", key 0 is "01x".
			for (int i = 0; i < code.length; i++) {
				for (int j = 0; j < temp.length; j++) {
					temp[j] += sessionVar.get(code[i], j);
				}
			}

			int[] idxArray = mutiSort(temp, sessionVar.get("REVE-SORT-TYPE"));
			ArrayList alt = new ArrayList();

			// Each list is copied out before removal because the loop below rebuilds the variable
			// from nothing.
			for (int i = 0; i < para.length; i++) {
				String[] paraArray = new String[sessionVar.size(para[i])];
				for (int j = 0; j < sessionVar.size(para[i]); j++) {
					paraArray[j] = sessionVar.get(para[i], j);
				}
				alt.add(paraArray);
				sessionVar.remove(para[i]);
			}

			for (int j = 0; j < alt.size(); j++) {
				String[] data = (String[]) alt.get(j);
				System.out.println("data.length=" + data.length);
				for (int i = 0; i < data.length; i++) {
					try {
						// Row i of the result takes original row idxArray[i]; an index past a
						// list's length is logged and that value left out, so the re-added list
						// can be shorter.
						sessionVar.add(para[j], data[idxArray[i]]);
					}
					catch (Exception e) {
						FileLog.stdErr("AdpSort ", e);
					}
				}
			}

		}
		sessionVar.replace("MSG-ID", "0000");
		sessionVar.replace("SEND-RETN-CODE", "0000");
		return TRAN_FINISH;
	}

	@Override
	public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
		return runAction(sessionVar);
	}

	/**
	 * Bubble sort in place by String.compareTo, so order follows character codes: ascending puts
	 * "10" before "9". A type other than "", "0" or "1" leaves the array unchanged, and the
	 * returned array is the argument itself.
	 */
	public static String[] sort(String[] strArray, String type) {
		String temp1 = "";
		for (int m = 0; m < strArray.length; m++) {
			for (int n = 0; n < strArray.length - 1; n++) {
				if (type.equals("") || type.equals(SCEND)) {
					if (strArray[n].compareTo(strArray[n + 1]) > 0) {
						temp1 = strArray[n];
						strArray[n] = strArray[n + 1];
						strArray[n + 1] = temp1;
					}
				}
				else if (type.equals(DESCEND)) {
					if (strArray[n].compareTo(strArray[n + 1]) < 0) {
						temp1 = strArray[n];
						strArray[n] = strArray[n + 1];
						strArray[n + 1] = temp1;
					}
				}
			}
		}
		return strArray;
	}

	/** Sorts a copy of the array and returns the original indexes in sorted order. */
	public static int[] mutiSort(String[] strArray, String type) {
		int[] indexArray = new int[strArray.length];
		String[] tempArray = new String[strArray.length];
		for (int i = 0; i < strArray.length; i++) {
			indexArray[i] = i;
			tempArray[i] = strArray[i];
		}
		String temp1 = "";
		int temp2 = 0;
		// Swaps happen only on strict inequality, so equal keys keep their original order:
		// ascending ["b","a","b"] gives [1,0,2]. A type other than "", "0" or "1" returns the
		// identity order.
		for (int m = 0; m < tempArray.length; m++) {
			for (int n = 0; n < tempArray.length - 1; n++) {
				if (type.equals("") || type.equals(SCEND)) {
					if (tempArray[n].compareTo(tempArray[n + 1]) > 0) {
						temp1 = tempArray[n];
						temp2 = indexArray[n];
						tempArray[n] = tempArray[n + 1];
						indexArray[n] = indexArray[n + 1];
						tempArray[n + 1] = temp1;
						indexArray[n + 1] = temp2;
					}
				}
				else if (type.equals(DESCEND)) {
					if (tempArray[n].compareTo(tempArray[n + 1]) < 0) {
						temp1 = tempArray[n];
						temp2 = indexArray[n];
						tempArray[n] = tempArray[n + 1];
						indexArray[n] = indexArray[n + 1];
						tempArray[n + 1] = temp1;
						indexArray[n + 1] = temp2;
					}
				}
			}
		}
		return indexArray;
	}

	public static void main(String[] args) {
	}
}
