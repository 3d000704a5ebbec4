// Stand-in for the host platform (kd.bos API): a plain field of an entity (base of text, number, date, combo ... fields).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.host.meta.FieldMeta;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    protected FieldMeta fieldMeta;

    public FieldProp() {
    }

    public FieldMeta getFieldMeta() {
        return fieldMeta;
    }

    public void setFieldMeta(FieldMeta fieldMeta) {
        this.fieldMeta = fieldMeta;
    }

    @Override
    public FilterField createFilterField(MainEntityType entityType, String fieldName) {
        return FilterField.create(entityType, fieldName);
    }
}
