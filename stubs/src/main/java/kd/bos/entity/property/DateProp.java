// Stand-in for the host platform (kd.bos API): a date field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
