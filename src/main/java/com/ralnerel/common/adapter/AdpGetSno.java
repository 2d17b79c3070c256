/*
 * Assigns a fresh reference number to DB-TXD-REFNO and sets success codes. The number comes from
 * SysInfo.getNextSTAN with length 7. Every other action returns TRAN_FINISH, and the two-argument
 * runAction ignores the XML and delegates to the CVarList overload.
 */
package com.ralnerel.common.adapter;

import com.ralnerel.common.Adaptive;
import com.ralnerel.common.CVarList;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.common.utilities.UserTools;

public class AdpGetSno implements Adaptive{

    public AdpGetSno() {
    }

    public int prepareAction(){
        return TRAN_FINISH;
    }
    public int finishAction(){return TRAN_FINISH;}
    public int runAction(UITCXmlDoc argv){return TRAN_FINISH;}
    public int runAction(CVarList sessionVar) {

        // A new number is drawn on every call, so running the action twice overwrites the earlier
        // reference.
        String refno = SysInfo.getNextSTAN(7);
        sessionVar.replace("DB-TXD-REFNO",refno);
        sessionVar.replace("MSG-ID", "0000");
        sessionVar.replace("SEND-RETN-CODE", "0000");
        return TRAN_FINISH;
    }
    public int runAction(UITCXmlDoc argv, CVarList sessionVar) {
        return runAction(sessionVar);
    }
    
    /**
     * Runs the action once on an empty list and prints every variable, which shows only the three
     * values it sets.
     */
    public static void main(String[] args) {
        CVarList cvl = new CVarList();
        AdpGetSno sno = new AdpGetSno();
        sno.runAction(cvl);
        System.out.println(UserTools.VarListToString(cvl));
    }
}
