// Stand-in for the host platform (kd.bos API): the base of form data models; adds the batch creation of entry rows.
package kd.bos.entity.datamodel;

import java.util.List;

public abstract class AbstractFormDataModel implements IDataModel {

    /** appends one entry row per row of the setter, each field set from its column; returns the new row indexes */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<String> fields = setter.getFields();
        int[] indexes = new int[setter.getCount()];
        int i = 0;
        for (Object[] row : setter.getRows()) {
            int index = createNewEntryRow(entryKey);
            for (int c = 0; c < fields.size() && c < row.length; c++) {
                setValue(fields.get(c), row[c], index);
            }
            indexes[i++] = index;
        }
        return indexes;
    }
}
