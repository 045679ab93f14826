// Stand-in for the platform's StringUtils (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmail(String text) {
        return text != null && text.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    public static String join(Object[] items, String separator) {
        return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
