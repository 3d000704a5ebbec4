// Stand-in for the host platform (kd.bos API): a field that a filter grid offers - its full name
// (a select path such as "org" or "entry.amount") and its caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.host.apps.FieldPaths;
import kd.host.meta.FieldMeta;

public class FilterField {
    private String fullFieldName;
    private LocaleString caption;

    public FilterField(String fullFieldName, LocaleString caption) {
        this.fullFieldName = fullFieldName;
        this.caption = caption;
    }

    /**
     * The filter field of an entity's field, by key or dotted path ("customer", "org.name", "entry.amount"),
     * with the caption its metadata declares.
     */
    public static FilterField create(MainEntityType entityType, String fieldKey) {
        String entity = entityType.getName();
        FieldMeta field = FieldPaths.resolve(entity, fieldKey);
        String fullName = FieldPaths.fullName(entity, fieldKey);
        String caption = field == null ? fieldKey : field.displayName;
        return new FilterField(fullName, new LocaleString(caption));
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
