// Stand-in for the host platform (kd.bos API): the field keys an operation plug-in asks to be loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    /** the keys that the plug-ins add; the host loads them before the operation runs */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
