// Stand-in for the host platform (kd.bos API): a decimal (amount, rate, quantity) field.
package kd.bos.entity.property;

import kd.host.orm.Values;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? BigDecimal.ZERO : convert(defValue);
    }

    @Override
    public Object convert(Object value) {
        return Values.toDecimal(value);
    }
}
