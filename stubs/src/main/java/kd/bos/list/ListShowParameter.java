// Stand-in for the host platform (kd.bos API): opens the list of an entity, optionally as a picker with preselected rows.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * In this stub lookUp, multiSelect and f7Style are stored but have no getters, so nothing reads
 * them back.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows = new Object[0];
    private boolean lookUp;
    private boolean multiSelect;
    private int f7Style;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows == null ? new Object[0] : selectedRows;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
