// Stand-in for the host platform (kd.bos API): a check box field (stored as '0'/'1').
package kd.bos.entity.property;

import kd.host.orm.Values;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
    }

    @Override
    public Object getDefValue() {
        return defValue == null ? null : Values.toBoolean(defValue);
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? Boolean.FALSE : Values.toBoolean(defValue);
    }

    @Override
    public Object convert(Object value) {
        return Values.toBoolean(value);
    }
}
