// Stand-in for the host platform (kd.bos API): a user's personal settings, kept per user and key in
// memory for the life of the process.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    /** the stored value, or null when the user has none under the key */
    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "\u0000" + key);
    }

    /** stores the value (a null removes it); true when stored */
    public static boolean setSetting(long userId, String key, String value) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            SETTINGS.remove(userId + "\u0000" + key);
        } else {
            SETTINGS.put(userId + "\u0000" + key, value);
        }
        return true;
    }

    /** the host's part: forgets every setting (a reset host has no user settings) */
    public static void clearAll() {
        SETTINGS.clear();
    }
}
