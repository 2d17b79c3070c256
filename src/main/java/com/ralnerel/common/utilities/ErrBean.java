/*
 * Holds the fields of one remittance record together with an error message, as plain getters and
 * setters. Every String field starts as "" and coco as 0, so an unset field reads back empty
 * rather than null. Two setters change their input before storing it: setFeeType maps a code to a
 * label, and setAmtFormat inserts thousands separators.
 */
package com.ralnerel.common.utilities;

public class ErrBean {
    private String receiver = "";
    private String recBank = "";
    private String recBranch = "";
    private String recAcct = "";
    private String amtFormat = "";
    private String amt = "";
    private String feeType = "";
    private String remitter = "";
    private String venderName = "";
    private String errMsg = "";
    private long coco = 0;
    /*Bank Name*/
    private String bankName = "";
    /*收款人姓名*/
    private String bnName = "";
    /*付款人帳號*/
    private String acct = "";
    /*payee*/
    private String payee = "";
    
    public ErrBean() {
        super();
    }

    /**
     * This returns the raw value given to setAmt. It is independent of amtFormat, which only
     * setAmtFormat fills.
     */
    public String getAmt() {
        return amt;
    }

    public String getFeeType() {
        return feeType;
    }

    public String getRecAcct() {
        return recAcct;
    }

    public String getRecBank() {
        return recBank;
    }

    public String getRecBranch() {
        return recBranch;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getRemitter() {
        return remitter;
    }

    public String getVenderName() {
		return venderName;
	}

	public void setAmt(String value) {
        amt = value;
    }

    public void setFeeType(String value) {
        // Only "1" maps to "外加"; any other value, including "", maps to "內含". A null value throws
        // NullPointerException.
        if (value.equals("1")) {
            value = "外加";
        } else {
            value = "內含";
        }
        feeType = value;
    }

    public void setRecAcct(String value) {
        recAcct = value;
    }

    public void setRecBank(String value) {
        recBank = value;
    }

    public void setRecBranch(String value) {
        recBranch = value;
    }

    public void setReceiver(String value) {
        receiver = value;
    }

    public void setRemitter(String value) {
        remitter = value;
    }

    public void setVenderName(String value) {
		venderName = value;
	}

	public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String value) {
        errMsg = value;
    }

    public String getAmtFormat() {
        return amtFormat;
    }

    public void setAmtFormat(String value) {
        // A comma goes in front of every third character counted from the right, for lengths 4 to
        // 10. "1234567" becomes "1,234,567" and "1234567890" becomes "1,234,567,890". Shorter or
        // longer strings are stored unchanged, so "123" stays "123". The digits themselves are not
        // checked.
        if(value.length() == 4){
            amtFormat=value.substring(0,1)+",";
            amtFormat += value.substring(1,4);
        } else if(value.length() == 5){
            amtFormat=value.substring(0,2)+",";
            amtFormat += value.substring(2,5);
        } else if(value.length() == 6){
            amtFormat=value.substring(0,3)+",";
            amtFormat += value.substring(3,6);
        } else if(value.length() == 7){
            amtFormat=value.substring(0,1)+",";
            amtFormat += value.substring(1,4)+",";
            amtFormat += value.substring(4,7);
        } else if(value.length() == 8){
            amtFormat=value.substring(0,2)+",";
            amtFormat += value.substring(2,5)+",";
            amtFormat += value.substring(5,8);
        } else if(value.length() == 9){
            amtFormat=value.substring(0,3)+",";
            amtFormat += value.substring(3,6)+",";
            amtFormat += value.substring(6,9);
        } else if(value.length() == 10){
            amtFormat=value.substring(0,1)+",";
            amtFormat += value.substring(1,4)+",";
            amtFormat += value.substring(4,7)+",";
            amtFormat += value.substring(7,10);
        } else {
            amtFormat = value;
        }
    }

    public long getCoco() {
        return coco;
    }

    /**
     * coco is a plain long, stored and returned without any check.
     */
    public void setCoco(long value) {
        coco = value;
    }

    /*Get , Set Bank name*/
    public String getBankName() {
        return bankName;
    }
    
    public String getBnName() {
        return bnName;
    }
    
    public void setBankName(String value) {
    	bankName = value;
    }
    
    public void setBnName(String value) {
    	bnName = value;
    }
    
    public String getAcct(){
    	return acct;
    	}

    public String getPayee(){
    	return payee;
    	}
    
    public void setAcct(String value){
    	acct = value;
    	}    
    
    public void setPayee(String value){
    	payee = value;
    	}       

}
