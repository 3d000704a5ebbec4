/*
 * Adjusts the list filter of an F7 selection dialog so it only offers orgs, book types, account
 * entries or periods tied to existing books. The onlyFinish flag is passed to every BookHelper
 * lookup. Each setter ANDs an optional extra filter and replaces any filter set earlier. Setters
 * that need an org or book type return without change when the id is zero.
 */
package kd.fi.tac.common.helper;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description F7过滤公共实现类
 */
public class BeforeF7SelectHelper {

    /**
     * Filter parameter of the list that the event is about to show; the setters write to it.
     */
    private ListFilterParameter listFilterParameter;
    /**
     * Passed unchanged as the first argument of every BookHelper query.
     */
    private boolean onlyFinish;

    public BeforeF7SelectHelper(BeforeF7SelectEvent beforeF7SelectEvent, boolean onlyFinish){
        // Assumes the F7 opens a list form, so the show parameter can be cast to
        // ListShowParameter.
        ListShowParameter showParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
        listFilterParameter = showParameter.getListFilterParameter();
        this.onlyFinish = onlyFinish;
    }

    public void setOrgFilter(QFilter appendFilter) {
        QFilter filter = new QFilter("id", "in", BookHelper.getBookOrgIds(onlyFinish));
        if (appendFilter != null) {
            filter.and(appendFilter);
        }
        listFilterParameter.setFilter(filter);
    }

    public void setBookTypeFilter(Long orgId, QFilter appendFilter) {
        // With a zero org id the list keeps whatever filter it already has.
        if (orgId == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", BookHelper.getBookTypeIds(onlyFinish,orgId));
        if (appendFilter != null) {
            filter.and(appendFilter);
        }
        listFilterParameter.setFilter(filter);
    }

    public void setAccountFilter(Long orgId, Long booktypeId, QFilter appendFilter) {
        if (orgId == 0 || booktypeId == 0) {
            return;
        }
        // Entries are limited to the account table of the book for this org and book type.
        QFilter filter = new QFilter("accounttable", "=",
                BookHelper.getAccountTableId(onlyFinish, orgId, booktypeId));
        if (appendFilter != null) {
            filter.and(appendFilter);
        }
        listFilterParameter.setFilter(filter);
    }

    public void setPeriodFilter(Long orgId, Long booktypeId, QFilter appendFilter) {
        if (orgId == 0 || booktypeId == 0) {
            return;
        }
        QFilter filter = new QFilter("periodtype", "=",
                BookHelper.getPeriodTypeId(onlyFinish, orgId, booktypeId));
        // Adjustment periods are always excluded, whatever appendFilter contains.
        filter.and(new QFilter("isadjustperiod", "=", false));
        if (appendFilter != null) {
            filter.and(appendFilter);
        }
        listFilterParameter.setFilter(filter);
    }
}
