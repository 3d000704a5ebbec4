// Stand-in for the host platform (kd.bos API): the grid of a list: its entity, the selected rows, the focused row and cell links.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {
    private String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private FilterParameter queryFilterParameter;
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return billFormId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selectedRows);
    }

    /** the host's part: the rows the user ticked; the last one gets the focus */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows == null ? new ListSelectedRowCollection() : new ListSelectedRowCollection(rows);
        if (!this.selectedRows.isEmpty()) {
            focusRowPkId = this.selectedRows.get(this.selectedRows.size() - 1).getPrimaryKeyValue();
        }
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** the host's part: the user clicks the link of a cell; its row gets the focus and the listeners hear it */
    public void clickHyperLink(BillListHyperLinkClickEvent event) {
        focusRowPkId = event.getCurrentRow().getPrimaryKeyValue();
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    public ListSelectedRow findRow(Object pk) {
        for (ListSelectedRow row : selectedRows) {
            if (row.getPrimaryKeyValue() != null && row.getPrimaryKeyValue().equals(pk)) {
                return row;
            }
        }
        return null;
    }
}
