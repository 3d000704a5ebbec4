// Stand-in for the host platform (kd.bos API): what a list's filter panel holds for one field -
// the compare type and the chosen values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private String compareType;
    private List<Object> value = new ArrayList<>();

    public ControlFilter(String compareType, List<Object> value) {
        this.compareType = compareType;
        if (value != null) {
            this.value = new ArrayList<>(value);
        }
    }

    public String getCompareType() {
        return compareType;
    }

    public List<Object> getValue() {
        return value;
    }
}
