/*
 * Formats a CVarList as text and checks strings against a set of allowed characters. The email
 * check uses containChar to test the characters before it looks at the '@'.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;

public class Utility {

    //將varlist 的內容轉成String
    public static String VarListToString(CVarList sessionVar) {
        String varSIF = "";
        String varName = null;
        String varValue = null;
        String tempVarName = "";

        int vlSize = sessionVar.size();
        for (int i = 0; i < vlSize; i++) {
            varName = sessionVar.getName(i);
            // This skips a name equal to the one just handled, because the inner loop already
            // printed all of that name's values. Only repeats in a row are merged.
            if (varName.equals(tempVarName)) {
                continue;
            }
            varSIF += varName + " = ";
            // Values are joined with " , ". For example, name A with values 1 and 2 gives "A = 1 ,
            // 2" followed by CRLF.
            for (int j = 0; j < sessionVar.size(varName); j++) {
                varValue = sessionVar.get(varName, j);
                if (j != 0) {
                    varSIF += " , " + varValue;
                } else {
                    varSIF += varValue;
                }
            }
            varSIF += "\r\n";
            tempVarName = varName;
        }

        System.out.println("varSIF==" + varSIF);

        return varSIF;

    }

    //確認email格式
    public static boolean checkEmail(String email) {
        final String RefStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890._@";

        if ((email == null) || email.trim().equals("")) {
            return false;
        }
        // Only letters, digits, '.', '_' and '@' pass, and where the dots occur is not checked.
        if (!containChar(RefStr, email)) {
            return false;
        }

        int pt = email.indexOf("@");
        if (pt < 0) {
            return false;
        }

        // 只能有一個 @
        System.out.println("email.substring(pt)=" + email.substring(pt + 1));
        // A second '@' after the first fails, so "a@b@c" is rejected. An '@' at the start or end
        // still passes.
        if (email.substring(pt + 1).indexOf("@") >= 0) {
            return false;
        }

        return true;
    }

    //確認字串的每個字元都在允許的字元內
    public static boolean containChar(String refStr, String checkStr) {
        char[] chkChar = checkStr.toCharArray();

        for (int i = 0; i < chkChar.length; i++) {
            // Each character is looked up in refStr. An empty checkStr returns true.
            if (refStr.indexOf(String.valueOf(chkChar[i])) < 0) {
                return false;
            }
        }
        return true;
    }


    public static void main(String[] args) {

        // This prints false, because the space is not an allowed character.
        System.out.println(checkEmail("aaa @."));
    }
}
