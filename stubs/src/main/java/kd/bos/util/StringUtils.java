// Stand-in for the host platform (kd.bos API): string checks (the kd.bos.util variant).
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(value);
    }
}
