/*
 * Converts date strings between the Gregorian and ROC calendars by shifting the year by 1911,
 * formats a Date in one of four layouts, and adds days to a yyyyMMdd string. Both string
 * converters count the Y, M and D letters in the pattern. They then read year, month and day as
 * back-to-back fixed-width fields from the start of srcDate. Only the year is changed; month and
 * day are copied as they are. getMappingType turns a pattern text into the int that convertDate
 * switches on.
 */
package com.ralnerel.common.utilities;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期的處理 目前有提供下列功能： 1. 中華民國日期與西元日期的互換
 */
public class DateInfo {

    public static final int DATEFORMAT = 5000;
    public static final int ADDATE = 5001;

    /**
     * 西元日期與中華民國日期的互換 (根據所輸入的格式資訊轉換格式)
     * @param srcDate : 需要被轉換的日期, 西元年是用"yyyy"表示, 月份是用"mm"表示, 日期是用"dd"表示
     * @param pattern : 需要放映之後的格式樣式 ( eg. yyymmdd, zzzy年mm月dd日 ) 這裡的 y 就代表西元的年
     * @return 轉換後的值
     */
    public static String convertADtoRC(String srcDate, String pattern) {
        String sdate = "";
        int itmp = 0, y_count = 0, m_count = 0, d_count = 0;
        String stmp = "";
        String cmpstr = "";
        String zeroDate = "";

        // Upper-casing makes "yyyymmdd" and "YYYYMMDD" count alike. Any other character, such as
        // '/', is not counted, so "yyy/mm/dd" gives 3, 2, 2 and the source is read as seven digits
        // in a row.
        pattern = pattern.toUpperCase();
        for (int i = 0; i < pattern.length(); i++) {
            char format = pattern.charAt(i);
            switch (format) {
                case 'Y':
                    y_count++;
                    break;
                case 'M':
                    m_count++;
                    break;
                case 'D':
                    d_count++;
                    break;
                default:
                    break;
            }
        }
        // zeroDate is built by StringTool.getFixStr from "0" and the total field width. It is
        // returned when the source is shorter than the pattern needs.
        zeroDate = StringTool.getFixStr("", y_count + m_count + d_count, "0");

        StringTool.getFixStr("", y_count + m_count + d_count, "9");

        // A null srcDate throws NullPointerException here. An empty one is returned before the
        // sentinel check.
        if (srcDate.equals("")) {
            return srcDate;
        }

        // "0000" and "9999" prefixes of a date of at least four characters are passed back
        // unchanged as sentinel dates.
        if (srcDate.length() >= 4)
            cmpstr = srcDate.substring(0, 4);
        if (cmpstr.equals("0000")) {
            return srcDate;
        }
        if (cmpstr.equals("9999")) {
            return srcDate;
        }

        // For example, "yyyymmdd" needs 8 characters, so "200503" (6) gets zeroDate back.
        if (srcDate.length() < y_count + m_count + d_count) {
            return zeroDate;
        }

        try {
            try {
                if (y_count > 0) {
                    stmp = srcDate.substring(0, y_count);
                    if (y_count == 4) {
                        // For "20050330" with "yyyymmdd": 2005 - 1911 = 94, then "03" and "30" are
                        // appended, giving "940330". The year is not zero-padded, so 2011 gives
                        // "100" and the result is one character longer.
                        itmp = Integer.parseInt(stmp) - 1911;
                    } else if (y_count == 2) {
                        // A two-digit year is shifted by 11; years 00 to 11, which would give 0 or
                        // less, are from 2000 on ("05" gives 94). Any other Y count leaves itmp at
                        // 0, so the year part becomes "0".
                        itmp = Integer.parseInt(stmp) - 11;
                        if (itmp <= 0)
                            itmp += 100;
                    }
                    sdate = String.valueOf(itmp).trim();
                }
                if (m_count > 0) {
                    // The month field starts right after the year, at offset y_count, and the day
                    // field right after that.
                    sdate += srcDate.substring(y_count, y_count + m_count);
                }
                if (d_count > 0) {
                    sdate += srcDate.substring(y_count + m_count, y_count + m_count
                            + d_count);
                }
            } catch (Exception e) {
                // A non-numeric year makes parseInt throw NumberFormatException. The whole result
                // then becomes the zero string of the pattern's width.
                sdate = StringTool.getFixStr("", y_count + m_count + d_count, "0");
            }
        } catch (Throwable e) {
        }
        return sdate;
    }

    /**
     * 中華民國日期與西元日期的互換 (根據所輸入的格式資訊轉換格式)
     * @param srcDate : 需要被轉換的日期 ( eg. 992/05/02 ) 以此為例 pattern 就是 nnn/mm/dd
     * @param pattern : 需要顯示的格式樣式
     * @return 回傳西元日期的格式
     */
    public static String convertRCtoAD(String srcDate, String pattern) {
        // Reverse of convertADtoRC: the year field is read as an ROC year and 1911 is added to it.
        String sdate = "";
        int itmp = 0, y_count = 0, m_count = 0, d_count = 0;
        String stmp = "";
        String cmpstr = "";

        pattern = pattern.toUpperCase();
        for (int i = 0; i < pattern.length(); i++) {
            char format = pattern.charAt(i);
            switch (format) {
                case 'Y':
                    y_count++;
                    break;
                case 'M':
                    m_count++;
                    break;
                case 'D':
                    d_count++;
                    break;
                default:
                    break;
            }
        }

        // The sentinel check reads characters 1 to 4 of a date of at least five characters;
        // this lines up with a seven-digit date such as "0940330" only loosely.
        if (srcDate.length() >= 5)
            cmpstr = srcDate.substring(1, 5);
        if (cmpstr.equals("0000")) {
            return srcDate;
        }
        if (cmpstr.equals("9999")) {
            return srcDate;
        }

        if (srcDate.length() < y_count + m_count + d_count) {
            // Unlike convertADtoRC, a source that is too short always gives eight zeros, whatever
            // the pattern width.
            return "00000000";
        }

        try {
            try {
                if (y_count > 0) {
                    stmp = srcDate.substring(0, y_count);
                    // For "0940330" with "yyymmdd": "094" parses to 94, 94 + 1911 = 2005, and "03"
                    // and "30" follow, giving "20050330".
                    itmp = Integer.parseInt(stmp) + 1911;
                    sdate = String.valueOf(itmp).trim();
                }
                if (m_count > 0) {
                    sdate += srcDate.substring(y_count, y_count + m_count);
                }
                if (d_count > 0) {
                    sdate += srcDate.substring(y_count + m_count, y_count + m_count
                            + d_count);
                }
            } catch (Exception e) {
                // A non-numeric year falls back to the same eight-zero string.
                sdate = "00000000";
            }
        } catch (Throwable e) {
        }
        return sdate;
    }

    /**
     * 根據指定格式回傳日期。
     * @param srcDate, 需要參考的日期
     * @param pattern, eg : 0. yyyymmdd 1. yyyy/mm/dd 2. yyyy-mm-dd 3. yyyy/m/d
     * @return 格式化後的日期字串, srcDate 為 null 時回傳空字串
     */
    public static String convertDate(Date srcDate, int pattern) {

        if (srcDate == null)
            return "";

        String rtDate = "";

        // The Calendar uses the default time zone, so the fields are the local date of the
        // instant.
        Calendar tempDate = Calendar.getInstance();
        tempDate.setTime(srcDate);

        String year = String.valueOf(tempDate.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the + 1.
        String month = String.valueOf(tempDate.get(Calendar.MONTH) + 1);
        String date = String.valueOf(tempDate.get(Calendar.DATE));
        // zero-padded month and day; the unpadded values are kept for pattern 3
        String month1 = month;
        String date1 = date;

        // Single-digit values get a leading "0"; for 5 March 2005, month1 = "03" and date1 = "05".
        if (String.valueOf(month).length() < 2)
            month1 = ("0" + month);

        if (String.valueOf(date).length() < 2)
            date1 = ("0" + date);

        // For 5 March 2005: 0 gives "20050305", 1 gives "2005/03/05", 2 gives "2005-03-05", 3
        // gives "2005/3/5". Any other value falls back to layout 0.
        switch (pattern) {
            case 0:
                rtDate = year + month1 + date1;
                break;
            case 1:
                rtDate = year + "/" + month1 + "/" + date1;
                break;
            case 2:
                rtDate = year + "-" + month1 + "-" + date1;
                break;
            case 3:
                rtDate = year + "/" + month + "/" + date;
                break;
            default:
                rtDate = year + month1 + date1;
                break;
        }
        return rtDate;
    }

    /**
     * The comparison is trimmed but case-sensitive, so "yyyymmdd" matches nothing. It returns 0,
     * the same as "YYYYMMDD" and any unknown pattern. A null pattern throws NullPointerException.
     */
    public static int getMappingType(String pattern) {
        int type = 0;
        if (pattern.trim().equals("YYYYMMDD")) {
            type = 0;
        }
        if (pattern.trim().equals("YYYY/MM/DD")) {
            type = 1;
        }
        if (pattern.trim().equals("YYYY-MM-DD")) {
            type = 2;
        }
        if (pattern.trim().equals("YYYY/M/D")) {
            type = 3;
        }
        return type;
    }

    /**
     * 將西元日期加上天數 (大於0向未來,小於0向過去)
     * @param srcDate 西元日期 (yyyyMMdd)
     * @param days 要加減的天數 (可正可負)
     * @return 回傳加減後的西元日期
     */
    public static String addDays(String srcDate, int days) {
        if (srcDate == null) {
            return "";
        } else {
            // A trimmed input shorter than 8 characters is returned untrimmed and unchanged. A
            // longer one keeps only its last 8 characters.
            if (srcDate.trim().length() < 8) {
                return srcDate;
            }
            srcDate = srcDate.trim().substring(srcDate.trim().length() - 8);
        }
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Calendar is lenient by default, so an out-of-range day rolls over. "20050330" + 3 sets
        // 33 March, which becomes 2 April, "20050402". Non-digit input throws an uncaught
        // NumberFormatException.
        cal.set(Integer.parseInt(srcDate.substring(0, 4)),
                Integer.parseInt(srcDate.substring(4, 6)) - 1,
                Integer.parseInt(srcDate.substring(6)) + days);
        // Year, month and day are each passed through StringTool.getFixStr with widths 4, 2 and 2
        // and fill "0" before being joined.
        return StringTool.getFixStr(String.valueOf(cal.get(java.util.Calendar.YEAR)),
                4, "0", 1)
                + StringTool.getFixStr(String.valueOf(cal.get(java.util.Calendar.MONTH) + 1),
                2, "0", 1)
                + StringTool.getFixStr(String.valueOf(cal.get(java.util.Calendar.DAY_OF_MONTH)),
                2, "0", 1);
    }

    /**
     * "00000000" and "99999999" come back unchanged as sentinels. "21000101" gives 2100 - 1911 =
     * 189, so "1890101".
     */
    public static void main(String[] args) {
        String test = "00000000";
        System.out.println(DateInfo.convertADtoRC(test, "yyyymmdd"));
        String test1 = "99999999";
        System.out.println(DateInfo.convertADtoRC(test1, "yyyymmdd"));
        String s9999 = DateInfo.convertADtoRC("21000101",
                "yyyymmdd");
        System.out.println(StringTool.getFixStr(s9999, 8, "0",
                3));
        System.out.println(DateInfo.addDays("20050330", 3));
    }
}
