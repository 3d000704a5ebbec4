// Stand-in for the host platform: one field of an entity as its metadata file declares it.
package kd.host.meta;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldMeta {
    public String key;
    /** text (also when not declared), largetext, integer, long, decimal, boolean, date, datetime, combo, basedata,
     *  assistant, mulbasedata */
    public String type;
    /** the referenced entity of basedata, assistant and mulbasedata fields */
    public String entity;
    public String displayName;
    /** combo values with their captions, in order */
    public Map<String, String> items = new LinkedHashMap<>();
    public Object defaultValue;
    public String column;
    public EntityMeta owner;

    public boolean isReference() {
        return "basedata".equals(type) || "assistant".equals(type);
    }

    public boolean isMulti() {
        return "mulbasedata".equals(type);
    }
}
