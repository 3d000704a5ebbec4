// Stand-in for the host platform (kd.bos API): localised texts. The stand-in has a single language, so the
// text a caller passes is the text it gets back.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the given text. Callers that pass arguments get them filled into the text's %s / %1$s
     * placeholders; callers that pass none (or an empty array) get the raw text and format it themselves.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        try {
            return String.format(description, args);
        } catch (IllegalFormatException e) {
            return description;
        }
    }
}
