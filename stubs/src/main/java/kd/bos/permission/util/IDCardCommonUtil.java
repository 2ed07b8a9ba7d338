// Stand-in for the platform's resident identity card number check, written for this project's callers; not the platform itself.
package kd.bos.permission.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * An 18-character number: 6-digit area, birth date yyyyMMdd, 3-digit sequence and an ISO 7064 MOD 11-2
 * check character (0-9 or X); or the older 15-digit form with a yyMMdd birth date in the 1900s.
 */
public class IDCardCommonUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    private final String errorMsg;

    public IDCardCommonUtil(String idCard) {
        this.errorMsg = check(idCard == null ? "" : idCard.trim().toUpperCase());
    }

    /** Empty when the number is valid, else what is wrong with it. */
    public String getErrorMsg() {
        return errorMsg;
    }

    private static String check(String id) {
        if (id.matches("\\d{15}")) {
            return birthDate("19" + id.substring(6, 12)) ? "" : "身份证号的出生日期无效";
        }
        if (!id.matches("\\d{17}[\\dX]")) {
            return "身份证号应为15位数字或18位（末位可为X）";
        }
        if (!birthDate(id.substring(6, 14))) {
            return "身份证号的出生日期无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == id.charAt(17) ? "" : "身份证号的校验码错误";
    }

    private static boolean birthDate(String yyyyMMdd) {
        try {
            LocalDate date = LocalDate.parse(yyyyMMdd, DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            return !date.isAfter(LocalDate.now()) && date.getYear() >= 1900;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
