// Stand-in for the platform's ResManager: returns the given text (no translations here), with {0}
// or %1 filled from the arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }

    public static String loadResFormat(String pattern, String resId, String systemType, Object... args) {
        String result = pattern;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
