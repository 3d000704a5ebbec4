// Stand-in for the host platform (kd.bos API): JSON text from objects and back (the same as
// kd.bos.dataentity.serialization.SerializationUtils, which does the work).
package kd.bos.login.actions;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    /** the object of the given type that the JSON text describes; null for null or empty text */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
