// Stand-in for utilcode's RegexUtils (com.blankj:utilcode): regular-expression checks.
package com.blankj.utilcode.util;

import java.util.regex.Pattern;

public final class RegexUtils {
    /** Mainland China mobile numbers: 11 digits, 1 then a carrier segment digit pair, then 8 digits. */
    private static final String MOBILE_EXACT = "^1(3\\d|4[5-9]|5[0-35-9]|6[2567]|7[0-8]|8\\d|9[0-35-9])\\d{8}$";

    private RegexUtils() { }

    public static boolean isMobileExact(CharSequence input) { return isMatch(MOBILE_EXACT, input); }

    public static boolean isMatch(String regex, CharSequence input) {
        return input != null && input.length() > 0 && Pattern.matches(regex, input);
    }
}
