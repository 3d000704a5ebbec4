// Stand-in for the host platform (kd.bos API): the filter a list is opened with (e.g. by an F7 picker): one
// set filter besides the added ones and the order of FilterParameter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    private QFilter filter;

    public ListFilterParameter() {
        super(null, null);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** the set filter and the added ones together */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(getQFilters());
        return all;
    }
}
