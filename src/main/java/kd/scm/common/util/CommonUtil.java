package kd.scm.common.util;

/**
 * Plain conversions.
 */
public class CommonUtil {

    /** The text as a long; null, blank or non-numeric text gives 0. */
    public static long parseLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
