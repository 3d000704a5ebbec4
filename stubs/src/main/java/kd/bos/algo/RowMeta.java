// Stand-in for the host platform (kd.bos API): the field names of a DataSet's rows, in column order.
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(List<String> fieldNames) {
        this.fieldNames = fieldNames.toArray(new String[0]);
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    public String[] getFieldNames() {
        return Arrays.copyOf(fieldNames, fieldNames.length);
    }

    @Override
    public String toString() {
        return Arrays.toString(fieldNames);
    }
}
