// Stand-in for the host platform (kd.bos API): a stored condition - the filter grid's rows plus the
// formula texts (stored as JSON in the *_tag fields).
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;
import kd.host.apps.FilterTree;

public class CRCondition extends CRFormula {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * The stored description; without one, the rows written as text (field paths, operators, values);
     * null when the rows make no valid condition.
     */
    @Override
    public String getExprDesc() {
        String desc = super.getExprDesc();
        if (desc == null && filterCondition != null) {
            try {
                desc = FilterTree.parse(null, filterCondition.getFilterRow()).toDescription();
            } catch (IllegalArgumentException e) {
                // rows that make no condition (a wrong compare type or brackets) have no description
                desc = null;
            }
        }
        return desc;
    }
}
