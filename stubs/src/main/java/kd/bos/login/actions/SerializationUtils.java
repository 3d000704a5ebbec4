// Stand-in for the host platform (kd.bos API): JSON text from objects and back.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** the object of the given type that the JSON text describes; null for null or empty text */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }
}
