// Stand-in for the host platform: an entity, form or entry as its metadata file declares it.
package kd.host.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMeta {
    /** the entity or form id; for an entry, its key */
    public String id;
    public String name;
    /** bill, basedata, form (a dynamic form, not stored), entry */
    public String kind;
    /** null for forms that are not stored */
    public String table;
    /** long, or string for an entity whose primary key is text */
    public String pkType = "long";
    public LinkedHashMap<String, FieldMeta> fields = new LinkedHashMap<>();
    public LinkedHashMap<String, EntityMeta> entries = new LinkedHashMap<>();
    public List<String> plugins = new ArrayList<>();
    public List<String> listPlugins = new ArrayList<>();
    public LinkedHashMap<String, OperationMeta> operations = new LinkedHashMap<>();
    public Map<String, Object> extra = new LinkedHashMap<>();
    /** for an entry: the entity or entry that holds it */
    public EntityMeta parent;

    public boolean isEntry() {
        return parent != null;
    }

    public boolean isStored() {
        return table != null;
    }

    /** true for an entity whose primary key is text; an entry's rows always have long ids */
    public boolean hasStringPk() {
        return !isEntry() && "string".equals(pkType);
    }

    /** the column that holds this entity's or entry's primary key */
    public String pkColumn() {
        return isEntry() ? "fentryid" : "fid";
    }

    /** the top entity of an entry */
    public EntityMeta root() {
        return parent == null ? this : parent.root();
    }

    /** a field of this entity or entry, or of one of its entries, by key */
    public FieldMeta findField(String key) {
        FieldMeta field = fields.get(key);
        if (field != null) {
            return field;
        }
        for (EntityMeta entry : entries.values()) {
            field = entry.findField(key);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /** an entry of this entity at any depth, by key */
    public EntityMeta findEntry(String key) {
        EntityMeta entry = entries.get(key);
        if (entry != null) {
            return entry;
        }
        for (EntityMeta child : entries.values()) {
            entry = child.findEntry(key);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }
}
