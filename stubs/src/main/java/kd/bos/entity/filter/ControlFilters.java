// Stand-in for the host platform (kd.bos API): the filter panel values of a list, per field name
// (e.g. "org.id", "org.name").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** the values chosen for a field; an empty list when the panel holds nothing for it */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    /** sets (replaces) the panel's values for a field */
    public void setFilter(String fieldName, String compareType, List<Object> values) {
        filters.put(fieldName, new ControlFilter(compareType, values));
    }
}
