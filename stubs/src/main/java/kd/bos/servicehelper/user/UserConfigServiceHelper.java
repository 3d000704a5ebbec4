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
        return SETTINGS.get(settingKey(userId, key));
    }

    /** stores the value (a null removes it); true when stored */
    public static boolean setSetting(long userId, String key, String value) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            SETTINGS.remove(settingKey(userId, key));
        } else {
            SETTINGS.put(settingKey(userId, key), value);
        }
        return true;
    }

    private static String settingKey(long userId, String key) {
        return userId + "\u0000" + key;
    }

    /** the host's part: forgets every setting (a reset host has no user settings) */
    public static void clearAll() {
        SETTINGS.clear();
    }
}
