/*
 * List plugin shared by bank base-data forms that adds two toolbar flows, fetching balances and
 * adjusting periods, and a helper that opens the bills a scheme produced. Each flow has two steps:
 * itemClick validates the list state and opens a modal form with a close callback key, then
 * closedCallBack matches that key and uses the modal's return data to do the work. For getbalance
 * it builds one parameter set per org that has a book with a period set, and runs them through the
 * batch engine with a progress dialog. For modifyperiod it runs the modifyperiod operation with
 * the chosen period id and then refreshes the list.
 */
package kd.fi.tac.formplugin.common;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.pojo.CommonParam;

/**
 * <p>银行基础档案基类-list插件
 */
public class TacBaseDataCommonList extends TacCommonList {

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String key = evt.getItemKey();
        if ("getbalance".equals(key)) {
            // Reads the values currently picked in the list's filter panel; both org and book type
            // must be chosen before the modal opens.
            ControlFilters controlFilters = this.getControlFilters();
            List<Object> orgs = controlFilters.getFilter("org.id");
            if (orgs == null || orgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TacBaseDataCommonList_0", "fi-tac", new Object[0]));
                return;
            }
            // A filter whose only value is an empty string is treated the same as no org chosen.
            if (orgs.size() == 1 && "".equals(orgs.get(0))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TacBaseDataCommonList_0", "fi-tac", new Object[0]));
                return;
            }
            List<Object> bookTypes = controlFilters.getFilter("booktype.id");
            if (bookTypes == null || bookTypes.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "TacBaseDataCommonList_1", "fi-tac", new Object[0]));
                return;
            }
            // Only the first book type is passed on, even if several are selected.
            Object bookTypeId = bookTypes.get(0);
            // 弹出账簿&会计主体选择框
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Orgs are sent as a JSON array string and the book type as the raw value;
            // closedCallBack later reads the modal's return map as a comma-separated org string
            // and a book type string.
            parameter.setCustomParam("org", JSON.toJSONString(orgs));
            parameter.setCustomParam("booktype", bookTypeId);
            parameter.setFormId("tac_getbalance");
            // The action id getbalance routes the modal's result to the getbalance branch of
            // closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "getbalance"));
            this.getView().showForm(parameter);
        } else if ("modifyperiod".equals(key)) {
            // 调整期间
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            if (primaryKeyValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TacBaseDataCommonList_2", "fi-tac", new Object[0]));
                return;
            }
            String billFormId = billList.getBillFormId();
            // Used only for the display name in the tips below.
            TacBizEnum tacBizEnum = TacHelper.getTacBizEnum(billFormId);
            // Loads only periodtype and execstatus for the selected keys.
            Map<Object, DynamicObject> schemeMaps = BusinessDataServiceHelper.loadFromCache(billFormId,
                    "periodtype,execstatus",
                    new QFilter[]{
                            new QFilter("id", "in", primaryKeyValues),
                    });
            // 保证各个方案的期间类型相同
            Set<Long> periodTypeIds = new HashSet<>(8);
            // Any selected row with execstatus 1 rejects the whole selection. Otherwise period
            // type ids are collected, and the second distinct id stops the loop; for example, rows
            // with types 3, 3, 4 fail at the third row.
            for (DynamicObject scheme : schemeMaps.values()) {
                String execStatus = scheme.getString("execstatus");
                if ("1".equals(execStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择未%s的数据执行。", "TacBaseDataCommonList_3",
                            "fi-tac", new Object[]{tacBizEnum.getSimpleName()}));
                    return;
                } else {
                    periodTypeIds.add(scheme.getLong("periodtype.id"));
                    if (periodTypeIds.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选%s记录的期间类型必须相同，请修改。",
                                "TacBaseDataCommonList_4", "fi-tac", new Object[]{tacBizEnum.getSimpleName()}));
                        return;
                    }
                }
            }
            // 弹出调整期间表单
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tac_modifyperiod");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "modifyperiod"));
            // The loop leaves at most one distinct id, and its string form is passed to the modal
            // as periodTypeId.
            Long periodTypeId = periodTypeIds.iterator().next();
            showParameter.getCustomParams().put("periodTypeId", periodTypeId.toString());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        if ("getbalance".equals(actionId)) {
            // The modal returns a string map; if the map is missing or empty, nothing runs.
            Map<String, String> params = (Map<String, String>) e.getReturnData();
            if (params == null || params.isEmpty()) {
                return;
            }
            final String orgStr = params.get("org");
            final String bookTypeIdStr = params.get("booktype");
            if (StringUtils.isEmpty(orgStr) || StringUtils.isEmpty(bookTypeIdStr)) {
                return;
            }
            // Splits the org string on commas, so "11,12" gives org ids 11 and 12; a non-numeric
            // part makes Long.valueOf throw NumberFormatException.
            List<Long> orgIds = Arrays.stream(orgStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
            final Long bookTypeId = Long.valueOf(bookTypeIdStr);
            // 通过账簿类型查询每一个组织已设置期间的账簿
            Map<Long, DynamicObject> bookMap = BookHelper.getHadSetPeriodBook(orgIds, bookTypeId);
            // 构建批处理参数
            BatchFrameEngine engine = new BatchFrameEngine("getbalance");
            List<CommonParam> paramList = new ArrayList<>(16);
            for (Long orgId : orgIds) {
                DynamicObject book = bookMap.get(orgId);
                // Such orgs are skipped silently, so the batch may run for fewer orgs than were
                // chosen, or for none.
                if (book == null) {
                    continue;
                }
                // 期间类型
                Long periodTypeId = book.getLong("periodtype.id");
                // 起始期间
                DynamicObject startPeriod = book.getDynamicObject("startperiod");
                Long startPeriodId = startPeriod.getLong("id");
                CommonParam param = new CommonParam();
                param.put("org", orgId);
                param.put("booktype", bookTypeId);
                param.put("periodtype", periodTypeId);
                // Finished books run for the current period with isperiod "false". Unfinished
                // books run for the start period, sent as both startperiod and period, with
                // isperiod "true". For example, a finished book starting in period 1 and now in
                // period 5 sends startperiod 1, period 5 and the dates of period 5.
                if (book.getBoolean("finish")) {
                    // 已结束初始化，则取当前期间信息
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
            final String caption = ResManager.loadKDString("执行进度", "TacBaseDataCommonList_6", "fi-tac", new Object[0]);
            // Runs all parameter sets with a progress dialog titled by caption; its close callback
            // uses the action id progress, which this method does not handle.
            engine.processWithProgress(this.getView(), caption, paramList, new CloseCallBack(this, "progress"));
            return;
        }
        if ("modifyperiod".equals(actionId)) {
            // The modal returns the chosen period object; an empty return stops here without
            // running the operation.
            DynamicObject period = (DynamicObject) e.getReturnData();
            if (ObjectUtils.isEmpty(period)) {
                return;
            }

            OperateOption option = OperateOption.create();
            // 把期间id传递给调整期间的列表
            option.setVariableValue("periodId", String.valueOf(period.getLong("id")));

            this.getView().invokeOperation("modifyperiod", option);
            // 刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 打开参数指定的单据详情
     *
     * @param currentBaseEntity 当前列表标识
     * @param pkId              当前选择单据主键
     * @param billEntity        卡片单据标识
     * @param tacBizEnum        枚举
     */
    protected void showBill(String currentBaseEntity, Object pkId, String billEntity, TacBizEnum tacBizEnum) {
        // Requires execstatus 1; for any other status only a tip is shown. The bills queried are
        // those whose srcschemeid equals this scheme's id and whose iswrittenoffbill is false.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(pkId, currentBaseEntity,
                "org,booktype,periodtype,period,isperiod,execstatus");
        if ("1".equals(scheme.getString("execstatus"))) {
            long orgId = scheme.getLong("org.id");
            long bookTypeId = scheme.getLong("booktype.id");
            long periodTypeId = scheme.getLong("periodtype.id");
            long periodId = scheme.getLong("period.id");
            boolean isperiod = scheme.getBoolean("isperiod");
            long id = scheme.getLong("id");
            // 查询出该方案对应的单据
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter("srcschemeid", "=", id));
            qFilters.add(new QFilter("iswrittenoffbill", "=", false));
            List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(billEntity,
                    qFilters.toArray(new QFilter[0]), "", -1);
            // 只有一个单据则直接打开详情，否则弹出列表
            if (billIds.size() == 1) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPkId(billIds.get(0));
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setFormId(billEntity);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else {
                // 进列表按组织、账簿类型、期间过滤
                Map<String, Object> customParams = new HashMap<>(4);
                // The org is wrapped in a single-element list, while the other values stay scalar.
                customParams.put("org", Collections.singletonList(orgId));
                customParams.put("booktype", bookTypeId);
                customParams.put("periodtype", periodTypeId);
                customParams.put("period", periodId);
                // isperiod is passed as a Boolean; TacBillCommonList compares its string form with
                // "true" to choose its filter.
                customParams.put("isperiod", isperiod);

                ListShowParameter parameter = new ListShowParameter();
                parameter.setCustomParams(customParams);
                parameter.setBillFormId(billEntity);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        } else {
            // The resource text has two positional slots, and String.format fills both with the
            // same simple name.
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "未%1$s不能打开链接，请先%2$s。", "TacBaseDataCommonList_7", "fi-tac", new Object[]{}), tacBizEnum.getSimpleName(), tacBizEnum.getSimpleName()));
        }
    }
}
