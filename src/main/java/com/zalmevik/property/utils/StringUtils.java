package com.zalmevik.property.utils;

public class StringUtils {

    private StringUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 空白或空字符
     * @param str
     * @return
     */
    public static boolean isEmpty(String str){
        // The literal text "null" also counts as empty; whitespace-only text does not.
        return str == null || "".equals(str) || "null".equals(str);
    }

    /**
     * 字符串转double
     * @param str
     * @return
     */
    public static double string2Double(String str){
        if (isEmpty(str)) {
            return 0;
        }

        // Empty input gives 0. Non-numeric text throws NumberFormatException to the caller.
        return Double.valueOf(str);
    }

    /**
     *
     * @param value
     * @param precision 精度
     * @return
     */
    public static String double2String(double value, int precision) {
        // Uses the default locale, so the separator may be a comma: 3.14159 at precision 2 gives
        // "3.14" or "3,14".
        return String.format("%." + precision + "f", value);
    }

    /**
     *
     * @param str
     * @param precision 精度
     * @return
     */
    public static String stringValue2String(String str, int precision){
        return double2String(string2Double(str), precision);
    }
}
