/*
 * Emptiness checks for the values the plug-ins read: null is empty for every type; a string is
 * empty when it is blank after trim; a number is empty when it is zero, so an id of 0 (a reference
 * that is not set) counts as empty; collections, maps and arrays are empty when they have no
 * element; a data object is empty only when it is null.
 */
package kd.fi.tac.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    /**
     * 判断对象是否为空：null、空白字符串、0、空集合、空Map、空数组均视为空
     *
     * @param obj 对象
     * @return 为空返回true，否则返回false
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return isBlank(obj.toString());
        }
        if (obj instanceof Number) {
            return isZero((Number) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    private static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    private static boolean isZero(Number number) {
        if (number == null) {
            return true;
        }
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).signum() == 0;
        }
        if (number instanceof BigInteger) {
            return ((BigInteger) number).signum() == 0;
        }
        if (number instanceof Double || number instanceof Float) {
            return number.doubleValue() == 0D;
        }
        return number.longValue() == 0L;
    }
}
