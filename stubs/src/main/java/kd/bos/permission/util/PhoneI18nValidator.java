// Stand-in for the platform's international phone number check, written for this project's callers; not the platform itself.
package kd.bos.permission.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A number is an optional "+country code" (1-4 digits, then an optional "-" or space) and 5-15 digits. A
 * mobile number of mainland China (no country code, or +86) is 11 digits starting with 13-19.
 */
public class PhoneI18nValidator {

    private final String errorMsg;

    /** mobile: check the number as a mobile phone number. */
    public PhoneI18nValidator(String phone, boolean mobile) {
        this.errorMsg = check(phone == null ? "" : phone.trim(), mobile);
    }

    /** Empty when the number is valid, else what is wrong with it. */
    public String getErrorMsg() {
        return errorMsg;
    }

    private static String check(String phone, boolean mobile) {
        Matcher m = Pattern.compile("(?:\\+(\\d{1,4})[- ]?)?(\\d{5,15})").matcher(phone);
        if (!m.matches()) {
            return "手机号格式不正确";
        }
        boolean china = m.group(1) == null || "86".equals(m.group(1));
        if (mobile && china && !m.group(2).matches("1[3-9]\\d{9}")) {
            return "中国大陆手机号应为以13-19开头的11位数字";
        }
        return "";
    }
}
