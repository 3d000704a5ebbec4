// Stand-in for the host platform: one operation of an entity as its metadata file declares it.
package kd.host.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationMeta {
    public String key;
    /** save, delete, submit, unsubmit, audit, unaudit, enable, disable, donothing */
    public String type;
    public String name;
    public List<String> plugins = new ArrayList<>();
    public Map<String, Object> params = new LinkedHashMap<>();
}
