// Stand-in for the host platform (kd.bos API): a long integer field (also the primary key "id").
package kd.bos.entity.property;

import kd.host.orm.Values;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? 0L : convert(defValue);
    }

    @Override
    public Object convert(Object value) {
        return Values.toLong(value);
    }
}
