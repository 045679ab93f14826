// Stand-in for the platform's StringUtils (kd.bos.orm.util).
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
