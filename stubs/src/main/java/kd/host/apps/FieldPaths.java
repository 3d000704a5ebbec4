// Stand-in for the host platform: resolves field keys and dotted paths ("org.name", "entry.amount")
// against the metadata files, for the filter, formula and field-tree stand-ins.
package kd.host.apps;

import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

public final class FieldPaths {
    private FieldPaths() {
    }

    /** the field a path ends on, or null for an implicit field (id, masterid) or an unknown path */
    public static FieldMeta resolve(String entity, String path) {
        if (entity == null || path == null || !Metadata.exists(entity)) {
            return null;
        }
        EntityMeta meta = Metadata.get(entity);
        String[] parts = path.split("\\.");
        FieldMeta field = null;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (meta == null) {
                return null;
            }
            EntityMeta entry = meta.entries.get(part);
            if (entry != null && i < parts.length - 1) {
                meta = entry;
                continue;
            }
            field = i == 0 ? meta.findField(part) : meta.fields.get(part);
            if (field == null && i > 0) {
                field = meta.findField(part);
            }
            if (field == null) {
                return null;
            }
            if (i < parts.length - 1) {
                if (field.entity == null || !Metadata.exists(field.entity)) {
                    return null;
                }
                meta = Metadata.get(field.entity);
            }
        }
        return field;
    }

    /**
     * The full select path of a field key: a key found only inside an entry gets the entry keys in front,
     * e.g. "amount" of entry "entry" gives "entry.amount"; a dotted path is returned unchanged.
     */
    public static String fullName(String entity, String key) {
        if (key.contains(".") || entity == null || !Metadata.exists(entity)) {
            return key;
        }
        EntityMeta meta = Metadata.get(entity);
        if (meta.fields.containsKey(key)) {
            return key;
        }
        String prefix = entryPrefix(meta, key);
        return prefix == null ? key : prefix + key;
    }

    private static String entryPrefix(EntityMeta meta, String key) {
        for (EntityMeta entry : meta.entries.values()) {
            if (entry.fields.containsKey(key)) {
                return entry.id + ".";
            }
            String inner = entryPrefix(entry, key);
            if (inner != null) {
                return entry.id + "." + inner;
            }
        }
        return null;
    }

    /** the caption of a path: the captions of its fields joined by "." ("Customer.Name"); the path when unknown */
    public static String caption(String entity, String path) {
        String[] parts = path.split("\\.");
        StringBuilder caption = new StringBuilder();
        StringBuilder prefix = new StringBuilder();
        for (String part : parts) {
            prefix.append(prefix.length() == 0 ? "" : ".").append(part);
            FieldMeta field = resolve(entity, prefix.toString());
            caption.append(caption.length() == 0 ? "" : ".").append(field == null ? part : field.displayName);
        }
        return caption.toString();
    }

    /** the type of an implicit field: ids (id, masterid, x_id, fbasedataid) are long, anything else text */
    public static String implicitType(String path) {
        String last = path.substring(path.lastIndexOf('.') + 1);
        if ("id".equals(last) || "masterid".equals(last) || last.endsWith("_id") || "fbasedataid".equals(last)
                || "pkid".equals(last) || "seq".equals(last)) {
            return "long";
        }
        return "text";
    }
}
