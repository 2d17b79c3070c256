/*
 * Builds 14-digit virtual transfer accounts by appending a check digit to a 13-character base of
 * department, branch and account number, and verifies an account by rebuilding it. The department
 * number picks the scheme through getVirtualAcctType: no check digit, a digit sum, or a weighted
 * sum of the base XORed digit by digit with the transfer amount. Both checksum methods return null
 * when the base is not exactly 13 characters long.
 */
package com.ralnerel.common.utilities;

/**
 * 轉帳虛擬帳號產生
 */

public class VirtualAccount {
	public static final int NO_DEFINE 		= -1;
	public static final int NO_CHECKSUM 	= 0;
	public static final int DEFAULT_CHECKSUM= 1;
	public static final int AMOUNT_CHECKSUM = 2;
	public static final int VIRTUAL_ACCOUNT_LEN = 14;
	/**
	 * These are the weights for the 13 positions of the amount-based checksum.
	 */
	private static final int POWER_NUM[] 	= new int[]{9,8,7,6,5,4,3,2,2,3,4,5,6};	
	
	/**
	 * 透過傳入的轉帳帳號取得虛擬帳號
	 * @param department 科目
	 * @param branch 分行
	 * @param account 轉帳帳號
	 * @param amount 轉帳金額
	 * @return 虛擬帳號
	 */
	public static String getVirtualAccount( String department,String branch,String account,long amount) {
        String preAcct = department + branch + account;
        // Departments outside 100–999 give an empty string. A department that is not numeric
        // throws NumberFormatException from parseInt.
        switch( getVirtualAcctType(department) ) {
            case DEFAULT_CHECKSUM:
                return caculDefaultChecksum(preAcct);
            case AMOUNT_CHECKSUM:
                return caculAmountChecksum(preAcct, amount);
            case NO_CHECKSUM:
                return preAcct;
            default:
                return "";      
        }
	}
	
	public static String getVirtualAccount( String account,long amount ) {
	    // The account is split by position. For example, "8020001000132" gives department "802",
	    // branch "00" and account "01000132".
	    String dep = account.substring(0,3);  // 科目
	    String branch = account.substring(3,5);  // 分行
	    String acct = account.substring(5);  // 帳號
		return getVirtualAccount(dep,branch,acct,amount);
	}
	
	public static String getVirtualAccount( String account ) {
		return getVirtualAccount(account,0L);
	}	

	/**
	 * 透過科目取得虛擬帳號的Checksum形式
	 * @param department 科目
	 */
	public static int getVirtualAcctType( String department ) {
	    final int deptype = Integer.parseInt(department);
	    
        // 100–599 take no check digit, 600–799 take the digit sum, and 800–999 take the
        // amount-weighted digit.
        if(deptype >= 100 && deptype <= 199) {
            return NO_CHECKSUM;
        }
        if(deptype >= 200 && deptype <= 599) {
            return NO_CHECKSUM;
        }
        if(deptype >= 600 && deptype <= 799) {
            return DEFAULT_CHECKSUM;
        }
        if(deptype >= 800 && deptype <= 999) {
            return AMOUNT_CHECKSUM;
        }
        return NO_DEFINE;
	}

    /**
     * 使用預設方式修改帳號
     * @param preAcct 不包含校驗碼的帳號
     */
    public static String caculDefaultChecksum(final String preAcct) {
        if(preAcct.length() != (VIRTUAL_ACCOUNT_LEN - 1)) return null;    
        int sum = 0;
        for(int i=0 ; i<13 ; i++) {
            try {
                // The check digit is the sum of the 13 digits mod 10. For example, "6660012345678"
                // sums to 54 and yields "66600123456784".
                sum += Integer.parseInt( preAcct.substring(i,i+1) );
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        sum = sum % 10;
        return preAcct + String.valueOf(sum).trim();
    }
    
    /**
     * 使用當次轉帳金額運算
     * @param preAcct 不包含校驗碼的帳號
     * @param amount 轉帳金額
     */
    public static String caculAmountChecksum( String preAcct, long amount ) { 
        String amt = String.valueOf(amount);
        amt = amt.trim();
        return caculAmountChecksum(preAcct,amt);
    }
    
	/**
	 * 使用當次轉帳金額運算
	 * @param preAcct 帳號
	 * @param amount 轉帳金額
	 */
	public static String caculAmountChecksum( String preAcct, String amount ) {
	    if(preAcct.length() != (VIRTUAL_ACCOUNT_LEN - 1)) return null;    
	    
        // getFixStr makes the amount 13 characters long, so each position pairs with one base
        // digit.
        amount = StringTool.getFixStr(amount,VIRTUAL_ACCOUNT_LEN - 1,"0",3);
        
        XOR_Calc:
		{
            final int XOR_CALCLEN = VIRTUAL_ACCOUNT_LEN -1;
            int pat[] = new int[XOR_CALCLEN];
            for(int i=0; i<XOR_CALCLEN; i++){
                    // Each position XORs the two digits, so 8 and 3 give 11. Values can exceed 9
                    // before weighting.
                    pat[i] = Integer.parseInt( preAcct.substring(i,i+1) )
                    		^ Integer.parseInt( amount.substring(i,i+1) );
            }
            int sum = 0;
            for( int i=0 ; i<XOR_CALCLEN ; i++ ) {
                // For example, a first-position value of 11 times weight 9 adds 99. Only the last
                // digit of the total is kept.
                sum += pat[i] * POWER_NUM[i];
            }
            sum = sum % 10;
            preAcct += String.valueOf(sum).trim();
		} // ~~XOR_Calc:		
		
		return preAcct;
	}
	
	public static boolean checkVirtualAccount(String account){
	    // Amount 0 suits departments whose check digit ignores the amount.
	    return checkVirtualAccount(account,0);
	}
	
    public static boolean checkVirtualAccount(String account,long amount){
        // The account is rebuilt from everything except its check digit (all of it for a
        // no-checksum department) and must match in full.
        if( account.length() <= 6 )  return false;
        String preAcct=getVirtualAcctType(account.substring(0,3)) == NO_CHECKSUM ? account : account.substring(0,account.length()-1);
        String newAcct =getVirtualAccount(preAcct,amount);
        // For amount-checksum departments, the caller must pass the same amount used when the
        // account was created, because the check digit depends on it.
        if(account.equals(newAcct)){
            return true;
        }else{
            return false;
        }
    }

	
	public static void main(String[] args) {
	    String tmp = "";
	    tmp = getVirtualAccount("8020001000132",10090);
	    System.out.println(tmp);
	    tmp = getVirtualAccount("8020001000128",30000);
		System.out.println(tmp);
		tmp = getVirtualAccount("6660012345678");
		System.out.println(tmp);
		tmp = getVirtualAccount("9990189030101",130);
		System.out.println(tmp);
		// Rebuilds from "9990189030101" with amount 130 and compares the full account, including
		// the last digit.
		System.out.println(checkVirtualAccount("99901890301012",130));
		System.out.println(checkVirtualAccount("80200010001821",30000));

	}
}
