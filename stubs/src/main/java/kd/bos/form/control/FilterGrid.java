// Stand-in for the host platform (kd.bos API): a grid of filter rows over an entity; its state holds the current condition.
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** replaces the grid's rows by the condition's rows */
    public void SetValue(FilterCondition filterCondition) {
        filterGridState.setFilterCondition(filterCondition);
    }

    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            if (filterCondition == null) {
                filterCondition = new FilterCondition();
            }
            if (filterCondition.getFilterRow() == null) {
                filterCondition.setFilterRow(new ArrayList<>());
            }
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
