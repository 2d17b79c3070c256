/*
 * Filters parallel session lists in place by looking for codes at a fixed offset of a key list.
 * TXN-PARA names the lists, the first being the key; TXN-CODE holds comma-separated codes, and
 * TXN-INDEX holds the start offset. A row matches when its key value has one of the codes at that
 * offset. With REVE-COMMAND 1 the matching rows are removed, otherwise the non-matching ones are.
 * Removing index i from every listed key keeps the lists row-aligned.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.UserTools;

public class AdpFilter implements Adaptive{
	
	/**
     * Default constructor
     */
    public AdpFilter() {
        super();
    }

	/**
	 * @see com.ralnerel.common.Adaptive#prepareAction()
	 */
	public int prepareAction() {		
		return TRAN_FINISH;
	}
	
	/**
	 * @see com.ralnerel.common.Adaptive#finishAction()
	 */
	public int finishAction() {		
		return TRAN_FINISH;
	}
	
	/**
	 * @see com.ralnerel.common.Adaptive#runAction(com.ralnerel.common.CVarList)
	 */
	public int runAction(CVarList sessionVar) {

		// An empty offset or list-name setting fails with MSG-ID PA005 before any row is touched.
		if(sessionVar.get("TXN-INDEX").equals("") || sessionVar.get("TXN-PARA").equals("") ){
			sessionVar.replace("MSG-ID", "PA005");
			sessionVar.replace("SEND-RETN-CODE", "0000");
			return TRAN_FAIL;
		}else{
			String para[] = StringTool.split(sessionVar.get("TXN-PARA"), ",");
			String code[] = StringTool.split(sessionVar.get("TXN-CODE"), ",");
			boolean flag;
			int index = 0;
			try{
				index = Integer.parseInt(sessionVar.get("TXN-INDEX"));
			}catch(Exception e){
				FileLog.dump("AdpFilter Error  : "+e.toString(), "trace_", "stdtrace", true);
				sessionVar.replace("MSG-ID", "0000");
				sessionVar.replace("SEND-RETN-CODE", "PA005");
				return TRAN_FAIL;
			}
			
			// The bound is re-read on each pass. After a removal, stepping i back makes the next
			// pass look at the row that moved into slot i.
			for(int i=0; i<sessionVar.size( para[0] ); i++){ 
				flag = false;
				String tempStr = sessionVar.get( para[0] , i );				
				for(int j=0; j<code.length; j++){
					if(code[j].equals("") && tempStr.equals("")){
						flag = true;
						break;
					}
					// An empty key value counts as a match as soon as one code is tried, so in
					// either mode it ends up removed.
					if(tempStr.equals("")){
						flag = true;
						break;
					}
					try{
						// With TXN-INDEX 3, code 50 matches 00450111 and 775 matches 00477511,
						// while 00451111 reads 51 or 511 and matches nothing. A value too short
						// for offset plus code length throws here and fails the whole call, but
						// rows already removed stay removed.
						if(tempStr.substring(index, index+code[j].length() ).equals(code[j])){
							flag = true;
							break;
						}
					}catch(Exception e){
						FileLog.dump("AdpFilter Error  : "+e.toString(), "trace_", "stdtrace", true);
						sessionVar.replace("MSG-ID", "0000");
						sessionVar.replace("SEND-RETN-CODE", "PA005");
						return TRAN_FAIL;
					}
				}
				
				if( sessionVar.get("REVE-COMMAND").equals("1")){
					if(flag){
						sessionVar.remove(para[0], i);	
						for(int j=1; j<para.length; j++){							
							sessionVar.remove(para[j], i);
						}	
						// Stepping back compensates for the shift caused by the removal, so no row
						// is skipped.
						i--;
					}
				}else{
					if(!flag || tempStr.equals("")){
						sessionVar.remove(para[0], i);
						for(int j=1; j<para.length; j++){							
							sessionVar.remove(para[j], i);
						}
						i--;
					}
				}
			}
			
			FileLog.dump("AdpFilter Dump Data :\n"+UserTools.VarListToString(sessionVar), 
					"trace_", "stdtrace", true);
			
			sessionVar.replace("MSG-ID", "0000");
			sessionVar.replace("SEND-RETN-CODE", "0000");
			return TRAN_FINISH;
		}		
	}

	/**
	 * @see com.ralnerel.common.Adaptive#runAction(com.ralnerel.common.UITCXmlDoc)
	 */
	public int runAction(UITCXmlDoc argv) {
		
		return TRAN_FINISH;
	}
	
	public int runAction(UITCXmlDoc argv , CVarList sessionVar){
		return runAction(sessionVar);
	}
	
	
	/**
	 * With REVE-COMMAND 1 the sample drops the rows for 00450111, 00477511 and the empty account,
	 * leaving 00451111/51 and 00430111/30.
	 */
	public static void main(String[] args) {
		 
		CVarList sessionVar =new CVarList();
		AdpFilter aft = new AdpFilter();
		
		sessionVar.add("TXN-INDEX", "3");
		sessionVar.add("TXN-PARA", "SEND-ACCT-NO,SEND-TITLE");
		sessionVar.add("TXN-CODE", "50,775,66");
		sessionVar.add("REVE-COMMAND", "1");
		
		sessionVar.add("SEND-ACCT-NO","00450111");
		sessionVar.add("SEND-ACCT-NO","00451111");
		sessionVar.add("SEND-ACCT-NO","00430111");
		sessionVar.add("SEND-ACCT-NO","00477511");
		sessionVar.add("SEND-ACCT-NO","");
		
		sessionVar.add("SEND-TITLE","50");
		sessionVar.add("SEND-TITLE","51");
		sessionVar.add("SEND-TITLE","30");
		sessionVar.add("SEND-TITLE","775");
		sessionVar.add("SEND-TITLE","");
		
		int rt = aft.runAction(sessionVar);
		
		System.out.println("rt="+rt);
		System.out.println(UserTools.VarListToString(sessionVar));
	}
}
