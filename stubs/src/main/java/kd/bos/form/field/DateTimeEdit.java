// Stand-in for the host platform (kd.bos API): the editor of a date field with an optional minimum date.
package kd.bos.form.field;

import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    private Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
