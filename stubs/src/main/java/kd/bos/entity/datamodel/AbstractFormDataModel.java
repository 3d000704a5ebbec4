// Stand-in for the host platform (kd.bos API): the base of form data models; adds the batch creation of entry
// rows (the view's model, kd.host.ui.FormModel, does it).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** appends one entry row per row of the setter, each field set from its column; returns the new row indexes */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
