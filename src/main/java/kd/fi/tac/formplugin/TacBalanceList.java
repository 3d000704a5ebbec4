/*
 * Drives the balance list page: filter defaults, filter pick lists, an isperiod list filter and
 * the fetch-balance flow. When the filter panel first initialises (marked by isPageOpen in the
 * page cache), org, book type, period type and period defaults come either from the caller's
 * params or from the main book type and an enabled period type; later initialisations only rebuild
 * the period options. Opening the page with an isperiod param is cached in afterCreateNewData and
 * read by setFilter and itemClick. The getbalance button opens tac_getbalance modally; its
 * returned org and book-type ids become one batch task per org, and closing the progress dialog
 * refreshes the list.
 */
package kd.fi.tac.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.utils.CommonUtils;

public class TacBalanceList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String isPageOpen = this.getPageCache().get("isPageOpen");
        CommonFilterColumn orgFilter = null;
        CommonFilterColumn bookTypeFilter = null;
        CommonFilterColumn periodTypeFilter = null;
        CommonFilterColumn periodFilter = null;

        // Matching is by field-name prefix, so when several columns share a prefix the last one
        // wins; the period filter is the period.name column.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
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
        // Both org and book type columns must exist, otherwise no defaults or options are set at
        // all.
        if (orgFilter != null && bookTypeFilter != null) {
            if (isPageOpen == null) {
                this.getPageCache().put("isPageOpen", "true");
                // 传入了期间标识和核算组织时，以传入的参数作为默认值
                ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
                Map<String, Object> params = param.getCustomParams();
                // Both isperiod and org must be present for the caller's values to be used;
                // otherwise the system defaults apply.
                if (params.containsKey("isperiod") && params.containsKey("org")) {
                    setStartPeriodDefValue(params, orgFilter, bookTypeFilter, periodTypeFilter, periodFilter);
                } else {
                    setFirstDefValue(bookTypeFilter, periodTypeFilter, periodFilter);
                }
            } else {
                // 重新获取期间类型设置的Id，设置期间的可选项，首次初始化会在默认字段设置
                List<Long> periodTypeIds = getCustomFilterIds("periodtype.id");
                if (periodTypeIds != null && periodTypeIds.size() > 0 && periodFilter != null) {
                    Map<Object, DynamicObject> periods = getPeriodByPeriodType(periodTypeIds.get(0));
                    setPeriodComboitem(periodFilter, periods);
                }
            }
        } else {
            return;
        }

    }

    /**
     * Fills filter defaults from the caller's custom params; org must be a JSON array, and each id
     * is set as a string default.
     */
    private void setStartPeriodDefValue(Map<String, Object> params, CommonFilterColumn orgFilter,
        CommonFilterColumn bookTypeFilter, CommonFilterColumn periodTypeFilter, CommonFilterColumn periodFilter) {
        // 核算组织
        JSONArray orgIds = (JSONArray) params.get("org");
        List<Object> orgIdList = new ArrayList<>(4);
        for (Object orgId : orgIds) {
            orgIdList.add(orgId.toString());
        }
        // 核算类型
        Object bookTypeId = params.get("booktype");
        // 期间类型
        Object periodTypeId = params.get("periodtype");
        // 启用期间
        Object periodId = params.get("startperiod");
        orgFilter.setDefaultValues(orgIdList);
        if (!CommonUtils.isEmpty(bookTypeId)) {
            bookTypeFilter.setDefaultValue(String.valueOf(bookTypeId));
        }
        if (!CommonUtils.isEmpty(periodTypeId)) {
            String periodTypeIdStr = String.valueOf(periodTypeId);
            periodTypeFilter.setDefaultValue(periodTypeIdStr);
            // The period options are loaded before the start-period default is set, so that
            // default is one of the listed periods.
            Map<Object, DynamicObject> periods = getPeriodByPeriodType(Long.valueOf(periodTypeIdStr));
            setPeriodComboitem(periodFilter, periods);
        }
        if (!CommonUtils.isEmpty(periodId)) {
            periodFilter.setDefaultValue(String.valueOf(periodId));
        }
    }

    /**
     * Used on first open without caller params: defaults book type to the main book type and
     * period type to an enabled one, and loads that type's periods as options.
     */
    private void setFirstDefValue(CommonFilterColumn bookTypeFilter, CommonFilterColumn periodTypeFilter,
        CommonFilterColumn periodFilter) {
        // 账簿类型取核算主账簿
        DynamicObject bookType = getMainBookType();
        if (bookType != null) {
            Long bookTypeId = bookType.getLong("id");
            bookTypeFilter.setDefaultValue(String.valueOf(bookTypeId));
        }
        // 期间类型取首个启用的期间
        DynamicObject periodType = getDefaultPeriodType();
        if (periodType != null) {
            // 期间的可选项取该期间类型下的期间
            Long periodTypeId = periodType.getLong("id");
            // Stores the chosen period type id in the page cache as well as using it as the filter
            // default.
            this.getPageCache().put("periodtype", periodTypeId.toString());
            periodTypeFilter.setDefaultValue(String.valueOf(periodTypeId));
            Map<Object, DynamicObject> periods = getPeriodByPeriodType(periodTypeId);
            setPeriodComboitem(periodFilter, periods);
        }
    }

    /**
     * Loads a single enabled period type, id only, through the cached lookup.
     */
    private DynamicObject getDefaultPeriodType() {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period_type", "id",
            new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)});
    }

    /**
     * Builds one option per period: label is the period name, value is the map key (the period's
     * primary key) as a string.
     */
    private void setPeriodComboitem(CommonFilterColumn periodFilter, Map<Object, DynamicObject> periods) {
        List<ComboItem> comboItems = new ArrayList<>(2);
        for (Map.Entry<Object, DynamicObject> entrySet : periods.entrySet()) {
            DynamicObject period = entrySet.getValue();
            String periodTypePk = entrySet.getKey().toString();
            comboItems.add(new ComboItem(new LocaleString(period.getString("name")), periodTypePk));
        }
        periodFilter.setComboItems(comboItems);
    }

    /**
     * Loads id and name of every period of one period type, ordered by id descending, keyed by
     * primary key.
     */
    private Map<Object, DynamicObject> getPeriodByPeriodType(Long periodTypeId) {
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period", "id,name",
            new QFilter[] {new QFilter("periodtype", "=", periodTypeId)}, "id desc");
        return periods;
    }

    /**
     * Loads the book type whose accounttype is 1, used as the default book type.
     */
    private DynamicObject getMainBookType() {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id",
            new QFilter[] {new QFilter("accounttype", "=", "1")});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        IListView view = (IListView) this.getView();
        ControlFilters cfs = view.getControlFilters();
        Map<String, ControlFilter> map = cfs.getFilters();
        if ("period.id".equals(fieldName) || "period.name".equals(fieldName)) {
            List<Long> periodTypeIds = getCustomFilterIds("periodtype.id");
            if (periodTypeIds != null && periodTypeIds.size() != 0) {
                Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache("bd_period", "id,name",
                    new QFilter[] {new QFilter("periodtype", "in", periodTypeIds)}, "id desc");
                // With no periods for the chosen types, no filter is added and the pick list is
                // not narrowed.
                if (periods.size() > 0) {
                    List<Long> periodIds =
                        periods.values().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    args.setQfilters(Collections.singletonList(new QFilter("id", "in", periodIds)));
                }
            }
        }
        // The account narrowing applies only when an org.name filter exists and the field being
        // picked is under account.
        if (map.containsKey("org.name") && fieldName.startsWith("account.")) {
            ControlFilter cf = map.get("org.name");
            String type = cf.getCompareType();
            List<Object> vals = cf.getValue();
            // Needs exactly one non-blank org name; compare type 110 or 111 gives an equals match,
            // 59 a like match, and other types leave the filter null.
            if (vals.size() == 1 && !"".equals(vals.get(0).toString().trim())) {
                QFilter filter = null;
                if ("110".equals(type) || "111".equals(type)) {
                    filter = new QFilter("name", "=", vals.get(0));
                } else if ("59".equals(type)) {
                    filter = new QFilter("name", "like", vals.get(0));
                }

                DynamicObject org = filter == null ? null
                    : QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {filter});
                if (null != org && fieldName.startsWith("account.")) {
                    ControlFilter booktype = map.get("booktype.name");
                    // Uses only the first book-type name value; the tac_book found for that book
                    // type and org supplies the account table id that limits the account list.
                    if (null != booktype && !booktype.getValue().isEmpty()) {// 核算类型存在查询条件时
                        List<Object> val = booktype.getValue();
                        QFilter bf = new QFilter("booktype.name", "=", val.get(0));
                        QFilter orgId = new QFilter("org", "=", org.getLong("id"));
                        DynamicObject acctbook = QueryServiceHelper.queryOne("tac_book", "accounttable",
                            new QFilter[] {bf, orgId});
                        if (null != acctbook) {
                            QFilter faccttable =
                                new QFilter("accounttable", "=", acctbook.getLong("accounttable"));
                            args.addCustomQFilter(faccttable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the values of one list filter field as longs, dropping blanks, e.g. ["", "123"]
     * gives [123]; returns null when the view has no control filters.
     */
    public List<Long> getCustomFilterIds(String fieldName) {
        IListView listView = (IListView) this.getView();
        ControlFilters c = listView.getControlFilters();
        if (c == null) {
            return null;
        }
        List<Object> result = c.getFilter(fieldName);
        List<Long> ids = result.stream().filter(e -> StringUtils.isNotBlank(e.toString()))
            .map(e -> Long.valueOf(e.toString())).collect(Collectors.toList());
        return ids;
    }

    /**
     * Marks the page as a period view whenever an isperiod param was passed, whatever its value;
     * the flag is kept in the page cache for later events.
     */
    public void afterCreateNewData(EventObject e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        this.getPageCache().put("isperiod", "false");
        if (param.getCustomParam("isperiod") != null) {
            this.getPageCache().put("isperiod", "true");
        }
    }

    protected boolean isPeriod() {
        return "true".equals(this.getPageCache().get("isperiod"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        if (isPeriod()) {
            qFilters.add(new QFilter("isperiod", "=", Boolean.TRUE));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("getbalance".equals(key)) {
            ControlFilters controlFilters = this.getControlFilters();
            List<Object> orgs = controlFilters.getFilter("org.id");
            if (orgs == null || orgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TacBalanceList_0", "fi-tac"));
                return;
            }
            // A single empty string is how an org filter with nothing chosen can appear, so it is
            // treated like no org.
            if (orgs.size() == 1 && "".equals(orgs.get(0))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TacBalanceList_0", "fi-tac"));
                return;
            }
            List<Object> bookTypes = controlFilters.getFilter("booktype.id");
            if (bookTypes == null || bookTypes.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "TacBalanceList_1", "fi-tac"));
                return;
            }
            // Only the first selected book type is passed; org ids go as a JSON string of the
            // whole list.
            Object bookTypeId = bookTypes.get(0);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("org", JSON.toJSONString(orgs));
            parameter.setCustomParam("booktype", bookTypeId);
            if (isPeriod()) {
                parameter.setCustomParam("isperiod", "true");
            }
            parameter.setFormId("tac_getbalance");
            parameter.setCloseCallBack(new CloseCallBack(this, "getbalance"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("getbalance".equals(actionId)) {
            Map<String, String> params = (Map<String, String>) e.getReturnData();
            if (params == null || params.isEmpty()) {
                return;
            }
            String orgStr = params.get("org");
            String bookTypeIdStr = params.get("booktype");
            // Both org and booktype must be returned, otherwise nothing runs.
            if (StringUtils.isEmpty(orgStr) || StringUtils.isEmpty(bookTypeIdStr)) {
                return;
            }
            // Org ids arrive comma separated, e.g. "101,102" gives [101, 102].
            List<Long> orgIds =
                Arrays.stream(orgStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
            Long bookTypeId = Long.valueOf(bookTypeIdStr);
            // Orgs with no book in this map are skipped, so they get no task.
            Map<Long, DynamicObject> bookMap = BookHelper.getHadSetPeriodBook(orgIds, bookTypeId);
            BatchFrameEngine engine = new BatchFrameEngine("getbalance");
            List<CommonParam> paramList = new ArrayList<>(16);
            for (Long orgId : orgIds) {
                DynamicObject book = bookMap.get(orgId);
                if (book == null) {
                    continue;
                }
                Long periodTypeId = book.getLong("periodtype.id");
                DynamicObject startPeriod = book.getDynamicObject("startperiod");
                Long startPeriodId = startPeriod.getLong("id");
                CommonParam param = new CommonParam();
                param.put("org", orgId);
                param.put("booktype", bookTypeId);
                param.put("periodtype", periodTypeId);
                // A finished book fetches for its current period with isperiod false; an
                // unfinished one fetches for its start period with isperiod true, taking that
                // period's dates.
                if (book.getBoolean("finish")) {
                    DynamicObject period = book.getDynamicObject("curperiod");
                    Long periodId = period.getLong("id");
                    Date beginDate = period.getDate("begindate");
                    Date endDate = period.getDate("enddate");
                    param.put("startperiod", startPeriodId);
                    param.put("isperiod", "false");
                    param.put("period", periodId);
                    param.put("begindate", beginDate);
                    param.put("enddate", endDate);
                } else {
                    param.put("startperiod", startPeriodId);
                    param.put("isperiod", "true");
                    param.put("period", startPeriodId);
                    Date beginDate = startPeriod.getDate("begindate");
                    Date endDate = startPeriod.getDate("enddate");
                    param.put("begindate", beginDate);
                    param.put("enddate", endDate);
                }
                paramList.add(param);
            }
            String caption = ResManager.loadKDString("执行进度", "TacBalanceList_2", "fi-tac");
            // All tasks run under one progress dialog; closing it fires the progress callback.
            engine.processWithProgress(this.getView(), caption, paramList, new CloseCallBack(this, "progress"));
        } else if ("progress".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

}
