// Stand-in for the host platform (kd.bos API): an integer field.
package kd.bos.entity.property;

import kd.host.orm.Values;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? 0 : convert(defValue);
    }

    @Override
    public Object convert(Object value) {
        return Values.toInteger(value);
    }
}
