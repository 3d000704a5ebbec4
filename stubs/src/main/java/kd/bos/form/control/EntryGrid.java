// Stand-in for the host platform (kd.bos API): the grid of an entry (its key is the entry key): selected rows, links and row clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.host.meta.EntityMeta;
import kd.host.meta.Metadata;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public String getEntryKey() {
        return key;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** the editors of the entry's fields, in the order of the entry's metadata */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntityMeta entry = Metadata.get(view.getEntityId()).findEntry(key);
        if (entry != null) {
            for (String field : entry.fields.keySet()) {
                Control control = view.getControl(field);
                if (control instanceof FieldEdit) {
                    edits.add((FieldEdit) control);
                }
            }
        }
        return edits;
    }

    /** the host's part: the user ticks these rows (0-based); the focused row becomes the last one */
    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : Arrays.copyOf(rows, rows.length);
        if (this.selectRows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, this.selectRows[this.selectRows.length - 1]);
        }
        RowClickEvent evt = new RowClickEvent(this);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** the host's part: the entry's rows were cleared, so no row stays ticked */
    public void clearSelection() {
        this.selectRows = new int[0];
    }

    /** the host's part: the user clicks the link in a cell */
    public void clickHyperLink(String fieldName, int rowIndex) {
        view.getModel().setEntryCurrentRowIndex(key, rowIndex);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(evt);
        }
    }
}
