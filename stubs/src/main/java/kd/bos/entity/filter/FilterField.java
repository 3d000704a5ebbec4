// Stand-in for the host platform (kd.bos API): a field that a filter grid offers - its full name
// (a select path such as "org" or "entry.amount"), its caption and its metadata type.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.host.apps.FieldPaths;
import kd.host.meta.FieldMeta;

public class FilterField {
    private String fieldName;
    private String fullFieldName;
    private LocaleString caption;
    /** the metadata type of the field (text, decimal, date, basedata, ...) */
    private String fieldType;

    public FilterField(String fullFieldName, LocaleString caption, String fieldType) {
        this.fullFieldName = fullFieldName;
        int dot = fullFieldName.lastIndexOf('.');
        this.fieldName = dot < 0 ? fullFieldName : fullFieldName.substring(dot + 1);
        this.caption = caption;
        this.fieldType = fieldType;
    }

    /**
     * The filter field of an entity's field, by key or dotted path ("customer", "org.name", "entry.amount"),
     * with the caption and type its metadata declares.
     */
    public static FilterField create(MainEntityType entityType, String fieldKey) {
        String entity = entityType.getName();
        FieldMeta field = FieldPaths.resolve(entity, fieldKey);
        String fullName = FieldPaths.fullName(entity, fieldKey);
        String caption = field == null ? fieldKey : field.displayName;
        String type = field == null ? FieldPaths.implicitType(fieldKey) : field.type;
        return new FilterField(fullName, new LocaleString(caption), type);
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }
}
