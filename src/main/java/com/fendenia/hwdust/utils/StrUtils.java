/*
 * Static helpers for account input checks, a hex MD5 digest, rounding to one to three decimals,
 * and turning epoch-millisecond times into text in the device's default time zone. Each date
 * method builds its own SimpleDateFormat through format, and changeWeek reads a yyyy-MM-dd string
 * back into a weekday name.
 */
package com.fendenia.hwdust.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串工具：校验、MD5、数字取舍和时间格式化。时间参数都是毫秒时间戳。
 */
public class StrUtils {

    /**
     * Sunday comes first, so Calendar.DAY_OF_WEEK minus one indexes this array directly.
     */
    private static final String[] WEEKS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * 大陆手机号：1开头的11位数字
     */
    public static boolean isMobileNO(String str) {
        // The whole string must be digits, with no spaces or country code; null gives false.
        return str != null && Pattern.matches("^1\\d{10}$", str);
    }

    public static boolean isEmail(String str) {
        return str != null && Pattern.matches("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$", str);
    }

    /**
     * 是否含有特殊字符。字母、数字、下划线、汉字不算特殊字符；注册时先校验用户名再按手机号/邮箱区分，
     * 所以邮箱里的 @ . - 也不算特殊字符。
     */
    public static boolean isSpecialChar(String str) {
        // Java's word class here is ASCII letters, digits and underscore, so accented letters
        // count as special; an empty string matches and gives false.
        return !Pattern.matches("^[\\w\\u4e00-\\u9fa5@.-]*$", str);
    }

    /**
     * 小写十六进制的MD5（UTF-8字节）
     */
    public static String MD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns the signed byte into 0 to 255, and %02x pads to two
                // digits, so the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrap is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * 字符串转unicode：每个字符写成反斜杠u加4位小写十六进制
     */
    public static String string2Unicode(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // Works per UTF-16 unit, so a character outside the Basic Multilingual Plane becomes
            // two escapes, one for each surrogate.
            sb.append(String.format("\\u%04x", (int) str.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * 四舍五入保留1位小数
     */
    public static double changeDouble(double d) {
        return round(d, 1);
    }

    /**
     * 四舍五入保留2位小数
     */
    public static double changeDouble2(double d) {
        return round(d, 2);
    }

    /**
     * 四舍五入保留3位小数
     */
    public static double changeDouble3(double d) {
        return round(d, 3);
    }

    private static double round(double d, int scale) {
        // valueOf goes through Double.toString, so 2.675 rounds to 2.68 at two places rather than
        // 2.67 from its binary value; HALF_UP turns 0.05 into 0.1 and -0.05 into -0.1; NaN or
        // infinity throws NumberFormatException.
        return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 更新时间，如 "03-15 14:05"
     */
    public static String toTimeMin(long time) {
        return format("MM-dd HH:mm", time);
    }

    /**
     * 时:分，如 "14:05"
     */
    public static String toTimeByMin(long time) {
        return format("HH:mm", time);
    }

    /**
     * 一天中的小时，如 "14"（调用处再接"时"）
     */
    public static String toTimeByHour(long time) {
        return format("HH", time);
    }

    /**
     * 一月中的日，如 "15"（调用处再接"日"）
     */
    public static String toTimeByDay(long time) {
        return format("dd", time);
    }

    /**
     * 年-月-日，如 "2024-03-15"
     */
    public static String toTimeByYear(long time) {
        return format("yyyy-MM-dd", time);
    }

    /**
     * 把 toTimeByYear 得到的日期转成星期，如 "周五"；解析失败返回空串
     */
    public static String changeWeek(String date) {
        try {
            // Parses in the device's default time zone, which Calendar.getInstance also uses, so
            // the weekday matches the date as written.
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            // Friday is DAY_OF_WEEK 6, which gives index 5, the sixth entry.
            return WEEKS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (ParseException e) {
            // An unparseable string returns an empty string instead of throwing.
            e.printStackTrace();
            return "";
        }
    }

    private static String format(String pattern, long time) {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe;
        // the device's default zone applies, so one timestamp can print differently in another
        // zone.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}
