// Stand-in for the host platform (kd.bos API): a date-and-time field.
package kd.bos.entity.property;

import kd.host.orm.Values;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = Date.class;
    }

    @Override
    public Object convert(Object value) {
        return Values.toDate(value);
    }
}
