// Stand-in for the host platform (kd.bos API): the editor of a combo field whose items plug-ins may replace.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? null : new ArrayList<>(comboItems);
    }
}
