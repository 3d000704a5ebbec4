/*
 * Presets and narrows the common filter panel of lists that have org and book type filter columns.
 * On the first filter-container init it reads the custom params "org", "booktype", "periodtype"
 * and "period" from the list show parameter. When no book type or period type is passed, it falls
 * back to cached defaults, then fills the period combo with the periods of the chosen period type.
 * A page-cache flag "isPageOpen" records that the defaults were applied, so later inits only
 * rebuild the period combo from the current period type filter. Before an F7 selection opens, it
 * limits period choices to the selected period types, and limits account choices to the account
 * table of the tac_book found for the chosen org and book type.
 */
package kd.fi.tac.formplugin.common;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 公共列表插件，设置筛选默认值和会计期间下拉列表
 *
 */
public class TacCommonList extends AbstractListPlugin {


    /**
     * Runs on every filter container init; the page cache flag picks between applying defaults
     * once and refreshing the period combo.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Null only before the first successful default setup, because the flag is written before
        // setDefValue runs.
        String isPageOpen = this.getPageCache().get("isPageOpen");

        //实现筛选界面的设置
        CommonFilterColumn orgFilter = null; //主体列
        CommonFilterColumn bookTypeFilter = null; //账簿类型列
        CommonFilterColumn periodTypeFilter = null; //会计期间类型列
        CommonFilterColumn periodFilter = null; //会计期间列

        // Columns are matched by name prefix, so "org.name" matches "org"; if several columns
        // share a prefix, the last one in the list is kept.
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            if (commonFilter.getFieldName().startsWith("org")) {
                orgFilter = commonFilter;
            }
            if (commonFilter.getFieldName().startsWith("booktype")) {
                bookTypeFilter = commonFilter;
            }
            if (commonFilter.getFieldName().startsWith("periodtype")) {
                periodTypeFilter = commonFilter;
            }
            if (commonFilter.getFieldName().startsWith("period.name")) {
                periodFilter = commonFilter;
            }
        }
        //主体和账簿类型筛选列都存在时才处理
        if (orgFilter == null || bookTypeFilter == null) {
            // Returning here also skips setting the flag, so defaults are tried again on the next
            // init.
            return;
        }

        if (null == isPageOpen) {//首次打开页面，初始化默认筛选框
            getPageCache().put("isPageOpen", "true");
            setDefValue(orgFilter, bookTypeFilter, periodTypeFilter, periodFilter);
        } else {
            //会计期间类型改变，修改会计期间下拉列表
            List<Long> periodTypeIds = getCustomFilterIds("periodtype.id");
            // Only the first selected period type is used to rebuild the period combo.
            if (null != periodTypeIds && periodTypeIds.size() > 0 && null != periodFilter) {
                Map<Object, DynamicObject> periods = getPeriodByPeriodType(periodTypeIds.get(0));
                setPeriodComboitem(periodFilter, periods);
            }
        }


    }

    /**
     * Adds F7 query filters for period fields and account fields, based on the values currently in
     * the list's control filters.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        IListView view = (IListView) this.getView();
        ControlFilters cfs = view.getControlFilters();
        Map<String, ControlFilter> map = cfs.getFilters();
        if ("period.id".equals(fieldName) || "period.name".equals(fieldName)) {
            List<Long> periodTypeIds = getCustomFilterIds("periodtype.id");
            // A non-empty list of period type ids restricts the period F7 to periods of those
            // types.
            if (null == periodTypeIds || 0 != periodTypeIds.size()) {
                Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(
                        "bd_period", "id,name",
                        new QFilter[]{new QFilter("periodtype", "in", periodTypeIds)}, "id desc");
                // When no period matches, no filter is set and the period F7 is left unrestricted.
                if (periods.size() > 0) {
                    // For example, period types [7] whose periods have ids 31 and 30 give the
                    // filter id in [31, 30].
                    List<Long> periodIds = periods.values().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    args.setQfilters(Collections.singletonList(new QFilter("id", "in", periodIds)));
                }
            }
        }

        // Account narrowing needs an org.name control filter and a field whose name starts with
        // "account.".
        if (!map.containsKey("org.name") || !fieldName.startsWith("account.")) {
            return;
        }
        ControlFilter cf = map.get("org.name");
        String type = cf.getCompareType();
        List<Object> vals = cf.getValue();
        // Exactly one non-blank org name is required; selecting two orgs, or an empty name, leaves
        // the account F7 unfiltered.
        if (vals.size() != 1 || "".equals(vals.get(0).toString().trim())) {
            return;
        }
        QFilter filter = null;

        // Compare type codes 110 and 111 give an exact name match; code 59 gives a like match.
        if (("110".equals(type)) || ("111".equals(type))) {
            filter = new QFilter("name", "=", vals.get(0));
        } else if ("59".equals(type)) {
            filter = new QFilter("name", "like", vals.get(0));
        }
        if (null == filter) {
            return;
        }

        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (null == org || !fieldName.startsWith("account.")) {
            return;
        }
        //前提条件是 已经选中了主体，且填写了账簿类型且正确，用于过滤科目
        ControlFilter booktype = map.get("booktype.name");
        if (null == booktype) {
            return;
        }
        List<Object> val = booktype.getValue();
        if (val.isEmpty()) {
            return;
        }
        // Only the first book type value is used, and it is matched against the book's book type
        // name.
        QFilter bf = new QFilter("booktype.name", "=", val.get(0));

        QFilter orgId = new QFilter("org", "=", org.getLong("id"));
        // The book found for that book type and org supplies the account table that accounts must
        // belong to.
        DynamicObject acctbook = QueryServiceHelper.queryOne("tac_book", "accounttable", new QFilter[]{bf, orgId});
        if (null == acctbook) {
            return;
        }
        QFilter faccttable = new QFilter("accounttable", "=", acctbook.getLong("accounttable"));
        args.addCustomQFilter(faccttable);
    }

    /**
     * Turns the values of the named control filter into Long ids, skipping blank entries; for
     * example ["12", "", "34"] gives [12, 34]. Returns null when the view has no control filters.
     */
    public List<Long> getCustomFilterIds(String fieldName) {

        IListView listView = (IListView) getView();
        ControlFilters c = listView.getControlFilters();
        if (null != c) {
            List<Object> result = c.getFilter(fieldName);
            List<Long> ids = result
                    .stream()
                    .filter(e -> StringUtils.isNotBlank(e.toString()))
                    .map(e -> Long.valueOf(e.toString()))
                    .collect(Collectors.toList());
            return ids;
        }
        return null;
    }


    /**
     * 设置筛选框的默认名称和下拉列表
     */
    private void setDefValue(CommonFilterColumn orgFilter, CommonFilterColumn bookTypeFilter, CommonFilterColumn periodTypeFilter, CommonFilterColumn periodFilter) {

        // Defaults come from custom params passed in by whoever opened the list.
        ListShowParameter param = (ListShowParameter) (this.getView().getFormShowParameter());
        Map<String, Object> params = param.getCustomParams();
        // Org ids arrive as a JSON array and are converted to strings, which is the form passed to
        // setDefaultValues.
        JSONArray orgIds = (JSONArray) params.get("org");
        List<Object> orgIdList = new ArrayList<>(4);
        if (!ObjectUtils.isEmpty(orgIds)) {
            for (Object orgId : orgIds) {
                orgIdList.add(orgId.toString());
            }
        }
        Object bookTypeId = params.get("booktype");
        Object periodTypeId = params.get("periodtype");
        Object periodId = params.get("period");

        if (orgIdList.size() > 0 && !CommonUtils.isEmpty(orgFilter))
            //设置主体的默认值
            orgFilter.setDefaultValues(orgIdList);


        // The cached book type is used only when the caller passed no book type.
        if (ObjectUtils.isEmpty(bookTypeId)) {
            //设置账簿类型默认值
            DynamicObject bookType = getMainBookType();
            if (bookType != null) {
                bookTypeId = bookType.getLong("id");
            }
        }

        if (ObjectUtils.isEmpty(periodTypeId)) {
            //设置会计期间类型的默认值
            DynamicObject periodType = getDefaultPeriodType();
            if (periodType != null) {
                periodTypeId = periodType.getLong("id");
            }
        }

        // Ids are turned into strings because the filter column default value is set as text.
        if (!CommonUtils.isEmpty(bookTypeId) && !CommonUtils.isEmpty(bookTypeFilter))
            bookTypeFilter.setDefaultValue(String.valueOf(bookTypeId));

        if (!CommonUtils.isEmpty(periodTypeId) && !CommonUtils.isEmpty(periodTypeFilter)) {
            String periodTypeIdStr = String.valueOf(periodTypeId);
            periodTypeFilter.setDefaultValue(periodTypeIdStr);
            // Going through the string form parses the id whether the param arrived as a number or
            // as text.
            Map<Object, DynamicObject> periods = getPeriodByPeriodType(Long.valueOf(periodTypeIdStr));
            setPeriodComboitem(periodFilter, periods);
        }


        // The period default is set after the combo items have been filled from the period type.
        if (!CommonUtils.isEmpty(periodId) && !CommonUtils.isEmpty(periodFilter))
            //设置会计期间的默认值
            periodFilter.setDefaultValue(String.valueOf(periodId));

    }

    /**
     * 获取默认的会计期间类型
     */
    private DynamicObject getDefaultPeriodType() {

        // Loads one enabled period type, keeping only its id; the caller handles a null result.
        DynamicObject periodType = BusinessDataServiceHelper.loadSingleFromCache("bd_period_type", "id",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});

        return periodType;
    }

    /**
     * 设置期间下拉列表
     */
    private void setPeriodComboitem(CommonFilterColumn periodFilter, Map<Object, DynamicObject> periods) {

        // Each combo item shows the period name as its caption and uses the map key as its value,
        // which is what period filter defaults are compared against.
        List<ComboItem> comboItems = new ArrayList<>(2);
        for (Map.Entry<Object, DynamicObject> entrySet : periods.entrySet()) {
            DynamicObject period = entrySet.getValue();
            String periodTypePk = entrySet.getKey().toString();
            comboItems.add(new ComboItem(new LocaleString(period.getString("name")), periodTypePk));
        }
        periodFilter.setComboItems(comboItems);
    }

    /**
     * 通过会计期间类型，获取会计期间
     */
    private Map<Object, DynamicObject> getPeriodByPeriodType(Long periodTypeId) {

        // Loads the id and name of every period of the given type, requested in descending id
        // order.
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period", "id,name",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId)}, "id desc");
        return periods;
    }

    /**
     * 获取默认的账簿类型
     */
    private DynamicObject getMainBookType() {

        // Loads a book type whose accounttype is "1", keeping only its id; null is handled by the
        // caller.
        DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id",
                new QFilter[]{new QFilter("accounttype", "=", "1")}); //主账簿类型
        return bookType;
    }


}
