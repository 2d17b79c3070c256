/*
 * Converts field strings by declared type, CDATE dates through DateInfo and hhmm times padded with
 * seconds, and rescales numbers between stored digit strings and decimal text. Format strings mark
 * integer and fraction digit counts inside parentheses after markers such as "S9(", "V9(", "R9("
 * and ")(", and getIntLen reads those counts. FloatConvert and StrConvertFloat divide by a power
 * of ten to put the decimal point back, ConvertFloat multiplies to remove it, and all of them
 * format the result through DecimalFormat.
 */
package com.ralnerel.common.utilities;

import java.text.DecimalFormat;

public class DataInfoTool {

    private static final int TYPECDATE = 1;
    private static final int TYPETIME = 2;
    private static final int TYPEFLOAT = 3;
    private static final int TYPENORMAL = 0;

    /**
     * The NUMFORMAT codes pick which markers ConvertFloat and StrConvertFloat read from the format
     * string.
     */
    public static final int NUMFORMAT = 1000;
    public static final int NUMFORMAT_R = 1002;
    public static final int NUMFORMAT_RP = 1005;
    public static final int NUMFORMAT_V = 1003;
    public static final int NUMFORMAT_9 = 1004;
    public static final int NUMFORMAT_9P = 1006;
    public static final int NUMFORMAT_S = 1001;

    private static int getdatatype(String stype) {
        if (stype == null || stype.equals("")) {
            return TYPENORMAL;
        }
        if (stype.equals("CDATE")) {
            return TYPECDATE;
        }
        if (stype.equals("TIME")) {
            return TYPETIME;
        }
        if (stype.equals("FLOAT")) {
            return TYPEFLOAT;
        }
        return TYPENORMAL;
    }

    /**
     * 資料類型轉換
     * @param ifrom 日期時 0 -->> a.d. to r.c.
     *                     1 -->> r.c. to a.d.
     */
    public static String DataTypeConvert(String src, String sType, String sFormat, int ifrom) {
        // Type names are upper-cased here, so "cdate" and "CDATE" match alike; unknown types
        // return src unchanged.
        String tmpstr = sType.toUpperCase();
        switch (getdatatype(tmpstr)) {
            case TYPECDATE:
                return DateConvert(src, sFormat, ifrom);
            case TYPETIME:
                return TimeConvert(src, sFormat, ifrom);
            case TYPEFLOAT:
                return FloatConvert(src, sFormat, ifrom);
            default:
                return src;
        }
    }

    public static String DataTypeConvert(String src, String sType, String sFormat) {
        return DataTypeConvert(src, sType, sFormat, 0);
    }

    /**
     * ifrom 0 converts an A.D. date to R.C. and 1 converts R.C. to A.D.; any other value yields
     * "00000000".
     */
    public static String DateConvert(String src, String sFormat, int ifrom) {
        if (ifrom == 0) {
            return DateInfo.convertADtoRC(src, sFormat);
        } else if (ifrom == 1) {
            return DateInfo.convertRCtoAD(src, sFormat);
        } else {
            return "00000000";
        }
    }

    private static String TimeConvert(String src, String sFormat, int ifrom) {
        String stmp;
        sFormat = sFormat.trim();
        // Only an exact "hhmm" format, after trimming, gets seconds appended, so "0930" becomes
        // "093000".
        if (sFormat.equals("hhmm")) {
            stmp = src + "00";
        } else {
            stmp = src;
        }
        return stmp;
    }

    /**
     * Reads the digits after pat up to ")"; for example, "S9(10)V9(2)" with "V9(" gives 2. A
     * missing ")" or non-numeric digits give -1.
     */
    private static int getIntLen(String sFormat, String pat) {
        int p;

        sFormat = sFormat.trim().toUpperCase();
        p = sFormat.indexOf(pat);
        p += pat.length();

        String s = "";
        while (p < sFormat.length()) {
            String st = sFormat.substring(p, p + 1);
            if (st.equals(")")) {
                break;
            }
            s = s + st;
            p++;
        }
        if (p < sFormat.length()) {
            try {
                p = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                p = -1;
            }
        } else {
            p = -1;
        }

        return p;
    }

    public static String StrConvertFloat(String src, String sFormat, int type) {
        double num = 0;
        try {
            num = Double.parseDouble(src);
        } catch (NumberFormatException ex) {
            return "0.0";
        }

        int pa = 0;
        int pb = 0;

        switch (type) {
            case NUMFORMAT_S:
                pb = getIntLen(sFormat, "S9(");
                pa = getIntLen(sFormat, "V9(");
                break;
            case NUMFORMAT_9:
            case NUMFORMAT_9P:
                // For the 9 formats, the position of "." splits the digit counts; for example,
                // "999.99" gives pb 3 and pa 2. Without a ".", pa is 0.
                pb = sFormat.indexOf(".");
                if (pb < 0) {
                    pb = sFormat.length();
                    pa = 0;
                } else {
                    pa = sFormat.length() - pb - 1;
                }

                break;
            default:
        }

        if (pa == -1 || pb == -1) {
            return "0.0";
        }

        double div = 1.0;
        int i;
        String pat = "#0";

        if (pa > 0) {
            pat = "#0.";
            for (i = 0; i < pa; i++) {
                div *= 10.0;
                pat = pat + "0";
            }
        }

        num /= div;

        return FloatFormat(num, pat);
    }

    public static String FloatConvert(String src, String sFormat, int ifrom) {
        double num = 0;
        try {
            num = Double.parseDouble(src);
        } catch (NumberFormatException ex) {
            return "0.0";
        }

        int pa = 0;
        int pb = 0;

        // For example, "-000528053900" with "S9(10)V9(2)" gives pb 10, pa 2, pattern "#0.00" and
        // divisor 100, so the result is "-5280539.00".
        pb = getIntLen(sFormat, "S9(");
        pa = getIntLen(sFormat, "V9(");

        if (pa == -1 || pb == -1) {
            return "0.0";
        }

        int i;
        double div = 1.0;
        String pat = "#0";

        if (pa > 0) {
            pat = "#0.";
            for (i = 0; i < pa; i++) {
                div *= 10.0;
                pat = pat + "0";
            }
        }

        num /= div;

        return FloatFormat(num, pat);
    }

    public static String ConvertFloat(double src, String sFormat, int type) {
        return ConvertFloat(String.valueOf(src), sFormat, type);
    }

    /**
     * Unparseable input leaves num at 0 and still gets formatted, while the other converters
     * return "0.0".
     */
    public static String ConvertFloat(String src, String sFormat, int type) {
        double num = 0;
        try {
            num = Double.parseDouble(src);
        } catch (NumberFormatException ex) {
        }

        int pa = 0;
        int pb = 0;

        switch (type) {
            case NUMFORMAT_R:
                pb = getIntLen(sFormat, "R9(");
                // For "R9(10)(2)", the first marker reads 10 and ")(" reads 2.
                pa = getIntLen(sFormat, ")(");
                break;
            case NUMFORMAT_V:
                pb = getIntLen(sFormat, "9(");
                pa = getIntLen(sFormat, ")V9(");
                break;
            case NUMFORMAT:
                pb = getIntLen(sFormat, "9(");
                pa = getIntLen(sFormat, ")(");
                break;
            case NUMFORMAT_RP:
                pb = getIntLen(sFormat, "R9(");
                pa = getIntLen(sFormat, ")(");
                // For the RP format, the first count is the total width, so "R9(10)(2)" leaves 8
                // integer digits.
                pb = pb - pa;
                break;
            default:
                pb = -1;
                pa = -1;
        }

        if (pa == -1 || pb == -1) {
            return "0.0";
        }

        int i;
        double div = 1.0;
        String pat = "";

        // A negative value takes one integer digit position fewer.
        if (num < 0) {
            pb--;
        }

        // The integer part of the pattern comes from StringTool.getFixStr with pb and "0"; one "0"
        // is then added per fraction digit.
        pat = StringTool.getFixStr(pat, pb, "0");

        if (pa > 0) {
            for (i = 0; i < pa; i++) {
                div *= 10.0;
                pat = pat + "0";
            }
        }

        // Multiplying drops the decimal point, so -52805.39 with 2 fraction digits becomes
        // -5280539 before formatting.
        num *= div;

        return FloatFormat(num, pat);
    }

    public static String FloatFormat(double num, String sFormat) {
        // DecimalFormat applies its default half-even rounding when the pattern has fewer fraction
        // places than the number.
        DecimalFormat decformat = new DecimalFormat(sFormat);
        return decformat.format(num);

    }

    public static String FloatFormat(int num, String sFormat) {
        DecimalFormat decformat = new DecimalFormat(sFormat);
        return decformat.format(num);

    }

    public static void main(String[] args) {
        System.out.println(DataInfoTool.FloatConvert("-000528053900", "S9(10)V9(2)", 0));
        System.out.println(DataInfoTool.ConvertFloat("-52805.39", "R9(10)(2)", NUMFORMAT_R));
        System.out.println(DataInfoTool.ConvertFloat("-52805.39", "9(10)(2)", NUMFORMAT));
    }
}
