// Stand-in for the host platform (kd.bos API): turns a filter grid's rows into a QFilter over the
// entity (buildFilter + getQFilter) or into a formula over a row's values (buildFilterScript, the
// language of kd.host.apps.Formulas). Rows are joined by their logic ("0" and, "1" or; and binds
// tighter) and grouped by their brackets; a row without a field or without values is left out.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.host.apps.FilterTree;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(entityType, condition, false);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreEmptyValue) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** the rows' values are taken as they are: the time and user services are not needed */
    public void setTimeService(ITimeService timeService) {
    }

    public void setUserService(IUserService userService) {
    }

    /** builds the QFilter that getQFilter then answers */
    public void buildFilter(boolean forMobile) {
        qFilter = tree().toQFilter();
    }

    /** the filter built by buildFilter: null when no row makes a condition */
    public QFilter getQFilter() {
        if (qFilter == null) {
            buildFilter(false);
        }
        return qFilter;
    }

    /**
     * The rows as formulas: [0] over the fields' paths, for BOSExpression and FormulaEngine; [1] the same
     * condition as the text a user reads (captions instead of field paths). Both are "" without rows.
     */
    public String[] buildFilterScript() {
        FilterTree tree = tree();
        return new String[] {tree.toScript(), tree.toDescription()};
    }

    private FilterTree tree() {
        List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
        return FilterTree.parse(entityType == null ? null : entityType.getName(), rows);
    }
}
