// Stand-in for the host platform (kd.bos API): a drop-down field with fixed items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? "" : convert(defValue);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
