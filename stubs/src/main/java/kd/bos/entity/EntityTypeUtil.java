// Stand-in for the host platform (kd.bos API): the fields of an entity that filter grids offer.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

public class EntityTypeUtil {

    /**
     * The header fields, then the entries' fields (full names "entry.field"), in metadata order; large
     * texts and multi-select fields are not offered.
     */
    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        add(fields, Metadata.get(entityType.getName()), "");
        return fields;
    }

    private static void add(List<FilterField> fields, EntityMeta meta, String prefix) {
        for (FieldMeta field : meta.fields.values()) {
            if (!field.isMulti() && !"largetext".equals(field.type)) {
                fields.add(new FilterField(prefix + field.key,
                        new kd.bos.dataentity.entity.LocaleString(field.displayName)));
            }
        }
        for (EntityMeta entry : meta.entries.values()) {
            add(fields, entry, prefix + entry.id + ".");
        }
    }
}
