/*
 * Normalises strings that may be null, empty or the literal "null"/"Null", and checks numeric
 * strings with Double.parseDouble. It also builds codes from the clock plus a counter, logs long
 * text in chunks, and turns a decimal age in years into year-and-month text. getAgeMonth and
 * getYearMonth both rely on isNegativeEmptyNumber to reject missing, non-numeric or non-positive
 * input before they split on the decimal point.
 */
package com.zalmevik.property.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * 有关文本字符串处理的一些工具类
 *
 */
public class TextStringUtil {
    /**
     * 返回一个非空的字符串 string != null && !"".equals(string) ，如果string==null,或者是一个空串，
     * 则使用defaultStr来代替<br>
     *
     * @param string     要判断的字符串
     * @param defaultStr 要返回的默认字符串
     * @return 非空的字符串
     */
    public static String getNoEmptyString(String string, String defaultStr) {
        // Only exact matches are replaced, so " " or "NULL" are returned as given.
        if (string == null) {
            return defaultStr;
        } else if ("".equals(string)) {
            return defaultStr;
        } else if (string.equals("null") || string.equals("Null")) {
            // 返回空指针的字符串
            return defaultStr;
        }
        return string;
    }

    /**
     * 功能说明： 返回一个 非空非零 的字符串
     * string != null&&!""s.equals("")&&!"null"
     *
     * @param string
     * @param defaultStr
     * @return string 或者使用defaultStr来代替
     */

    public static String getNoZeroString(String string, String defaultStr) {
        // Makes the same checks as getNoEmptyString, plus the texts "0" and "0.00"; nothing is
        // parsed, so "0.0" is returned unchanged.
        if (string == null) {
            return defaultStr;
        } else if ("".equals(string)) {
            return defaultStr;
        } else if (string.equals("null") || string.equals("Null")) {
            // 返回空指针的字符串
            return defaultStr;
        } else if (string.equals("0") || string.equals("0.00")) {
            // 返回0值的字符串
            return defaultStr;
        }
        return string;
    }

    /**
     * 返回一个 合格的数字
     * ，非零，非空，是数字的字符串
     *
     * @param numberString    待判断的数字字符串
     * @param defaultNumberString 默认返回的数字字符串
     * @return 非零，非空，是数字的字符串, 否则返回defaultNumberString
     */
    public static String getQualifiedNumber(String numberString, String defaultNumberString) {
        if (null == numberString) {
            return defaultNumberString;
        } else if ("".equals(numberString)) {
            return defaultNumberString;
        } else if (numberString.equals("null") || numberString.equals("Null")) {
            // 返回空指针的字符串
            return defaultNumberString;
        } else if (numberString.equals("0") || numberString.equals("0.00")) {// 常规0的判断，0，0.00
            // 返回0值的字符串
            return defaultNumberString;
        } else {
            try {
                // Parsing catches the other zero forms: "0.000" and "-0" both compare equal to 0
                // and give the default, while text such as "abc" throws and also falls back to the
                // default.
                double doubleResult = Double.parseDouble(numberString);
                if (0 == doubleResult) {// 特殊字符0.00000 ...的判断
                    return defaultNumberString;
                }
                return numberString;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return defaultNumberString;
        }
    }

    /**
     * Public counter shared by every caller and increased once per getUniqueCode call.
     */
    public static int value = 0;

    /**
     * 得到唯一的code,采用系统的时间加上累加得到
     *
     * @return
     */
    public static String getUniqueCode() {
        value++;
        // The sum is computed as a number before it becomes text: time 1000 and value 3 give
        // "1003".
        return System.currentTimeMillis() + value + "";
    }

    /**
     * 用来打印log
     *
     * @param str
     */
    public static void logString(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.i("test", "要打印的字符串是空的");
        } else {
            StringBuilder builder = new StringBuilder(str);
            //规定每段显示的长度
            int segmentsize = 500;
            // 分段显示的段数
            int segmentCount = builder.length() / segmentsize;
            // For 1200 characters segmentCount is 2, so parts 0 and 1 log characters 0..999 and
            // the final call logs 1000..1199; at exactly 1000 characters the final part is empty.
            for (int i = 0; i < segmentCount; i++) {
                Log.i("test", "第" + i + "部分::" + builder.substring(i * segmentsize, (i + 1) * segmentsize));
            }
            //最后一部分
            Log.i("test", "第" + segmentCount + "部分::" + builder.substring(segmentCount * segmentsize, builder.length()));

        }
    }

    /**
     * 判断字符串是否转换成double类型后 等于0
     *
     * @param numberString 要比较的字符串
     *
     * @return 等于0或不是数字时返回true,不等于0时返回false
     */
    public static boolean isEmptyNumber(String numberString) {
        try {
            // A null argument is not caught here, because parseDouble(null) throws
            // NullPointerException rather than NumberFormatException.
            if (Double.parseDouble(numberString) == 0) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * 判断字符串转换成double类型后是否小于等于0
     * @param numberString 要比较的字符串
     * @return 为null、不是数字或小于等于0时返回true,否则返回false
     */
    public static boolean isNegativeEmptyNumber(String numberString) {
        try {
            // Null is checked first here, so it returns true instead of throwing.
            if(numberString == null) return true;
            if (Double.parseDouble(numberString) <= 0) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * 返回年龄的%m月，不够一个月的按一个月算,使用没有岁龄的地方
     *
     *
     * @return 年龄的月，不够一个月按一个月算
     */
    public static String getAgeMonth(String ageTmp) {
        // Only positive values that contain '.' are converted. "2.5" gives a fraction of 0.5 and
        // month 6, so "2年6月"; "0.05" gives 0.6, which truncates to 0 and is raised to 1, so "1月";
        // "3" gives "未知".
        if (!isNegativeEmptyNumber(ageTmp) && ageTmp.contains(".")) {
            String[] ageParts = ageTmp.split("\\.");
            double piece = Double.parseDouble("0." + ageParts[1]);
            int month = (int) (12 * piece);
            if (month < 1) {
                //对于没有阅读余数的算一个月
                month = 1;
            }
            String months = "";
            if (!"0".equals(ageParts[0])) {
                months = ageParts[0] + "年" + month + "月";
            } else {
                months = month + "月";
            }
            return months;
        }
        return "未知";
    }

    /**
     * 考虑没有不够一个月按一个月算
     * @param ageTmp 要用来转换的字符串
     *
     * @return
     */
    public static String getYearMonth(String ageTmp) {
        String yearMonth = "";
        if (isNegativeEmptyNumber(ageTmp)) {
            return "未知";
        } else {
            String[] ageParts = ageTmp.split("\\.");
            // Unlike getAgeMonth, whole numbers are accepted and default to one month: "3" gives
            // "3岁1月", while "1.25" gives 12 * 0.25 = 3, so "1岁3月".
            int month = 1;
            if (ageParts.length > 1) {
                double piece = Double.parseDouble("0." + ageParts[1]);
                month = (int) (12 * piece);
                //对于没有阅读余数的算一个月
                if (month < 1) {
                    month = 1;
                }
            }
            if (!"0".equals(ageParts[0])) {
                yearMonth = ageParts[0] + "岁" + month + "月";
            } else {
                yearMonth = month + "月";
            }
        }
        return yearMonth;
    }
}
