// Stand-in for the host platform (kd.bos API): one row of a DataSet; values by field name (case-insensitive)
// or by position, converted to the type the getter names.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
