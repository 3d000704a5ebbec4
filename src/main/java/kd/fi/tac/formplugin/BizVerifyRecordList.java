/*
 * Handles the list of business verification records ("tac_bizverifyrecord"): it filters the list,
 * guards the reverse-verify action and opens linked bills. When the list is opened with a
 * "verifylogentryid" custom parameter, filterContainerInit hides the filter panel and setFilter
 * narrows the rows to that log entry. Clicking "unverify" runs unVerifyShowConfirm, which either
 * lets the click proceed or cancels it and shows a confirm box; a Yes answer comes back through
 * confirmCallBack, which invokes the "unverify" operation. afterDoOperation then reports success
 * and refreshes. Hyperlinks on the source and adjustment bill numbers look up the clicked entry
 * and open the referenced bill in a new tab.
 */
package kd.fi.tac.formplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.SrcTypeEnum;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.helper.VerifyServiceHelper;

public class BizVerifyRecordList extends AbstractListPlugin {

    /**
     * 过滤条面初始化事件，带核销日志分录参数打开时隐藏过滤面板
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = param.getCustomParams();
        // The filter columns are cleared only when the log entry parameter is present, so the user
        // cannot widen the list while setFilter pins it to one entry.
        if (params.containsKey("verifylogentryid")) {
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap");
            filterColumnList.clear();
            args.getFilterContainerInitEvent().getSchemeFilterColumns().clear();
        }
    }

    /**
     * 重写过滤事件，按核销日志分录过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> params = param.getCustomParams();
        if (params.containsKey("verifylogentryid")) {
            // The parameter value is passed unchanged into an equality filter and is added to the
            // filters the base class already set.
            qFilters.add(new QFilter("verifylogentryid", "=", params.get("verifylogentryid")));
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only this item is intercepted; unVerifyShowConfirm may cancel the click, and all other
        // items pass through untouched.
        if ("unverify".equals(key)) {
            unVerifyShowConfirm(evt);// 点击反核销时弹出确认框
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        // The id must match the one given to ConfirmCallBackListener in unVerifyShowConfirm; any
        // result other than Yes leaves the records unchanged.
        if (Objects.equals(callBackID, "unVerifyCallBack") && isOK) {
            this.getView().invokeOperation("unverify");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("unverify".equals(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("反核销成功。", "BizVerifyRecordList_0", "fi-tac", new Object[0]));// 反核销成功
            }
            // The refresh runs whether or not the operation succeeded, so the list always shows
            // the records' current state.
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Finds the clicked row's entry key by matching the event's row index against the selected
     * rows. If nothing matches, entryId stays 0L, the lookup returns null and the "data no longer
     * exists" tip is shown. Every handled branch cancels the event, so the default hyperlink
     * handling never runs for these two fields.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
        String fieldName = args.getFieldName();
        BillList billList = (BillList)((BillList)args.getHyperLinkClickEvent().getSource());
        Object entryId = 0L;
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Iterator<ListSelectedRow> rowIterator = selectedRows.iterator();

        // All selected rows are scanned without stopping, so if several rows share the row key,
        // the last one wins.
        while(rowIterator.hasNext()) {
            ListSelectedRow row = rowIterator.next();
            int rowKey = row.getRowKey();
            if (rowIndex == rowKey) {
                entryId = row.getEntryPrimaryKeyValue();
            }
        }
        DynamicObject tacBill;
        String adjustBillId;
        String srcType;
        String srcBillId;
        // Three checks run in order, each ending with a tip and a cancel: the entry must still
        // exist, its source type must be openable, and it must carry a source bill id.
        if("srcbillno".equals(fieldName)) {
            tacBill = QueryServiceHelper.queryOne("tac_bizverifyrecord", "entry.srcbillentity,entry.srcbillid,entry.srctype", new QFilter[]{new QFilter("entry.id", "=", entryId)});
            if (tacBill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新后再试。", "BizVerifyRecordList_1", "fi-tac", new Object[0]));
                args.setCancel(true);
                return;
            }

            srcType = tacBill.getString("entry.srctype");
            // Only source types listed by SrcTypeEnum.getCanShowBill() have a bill that can be
            // opened from here.
            if (!SrcTypeEnum.getCanShowBill().contains(srcType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据源类型为业务单据、凭证、EPM凭证池的单据。", "BizVerifyRecordList_2", "fi-tac", new Object[0]));
                args.setCancel(true);
                return;
            }

            srcBillId = tacBill.getString("entry.srcbillid");
            if (StringUtils.isEmpty(srcBillId)) {
                this.getView().showTipNotification(ResManager.loadKDString("来源单据id为空，请检查。", "BizVerifyRecordList_3", "fi-tac", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The form id comes from the entry's own srcbillentity, and the id is passed on as the
            // string read from the entry.
            this.openShowBizBillForm(tacBill.getString("entry.srcbillentity"), srcBillId);// 打开来源单据
            args.setCancel(true);
        }

        if("adjustbillno".equals(fieldName)) {
            tacBill = QueryServiceHelper.queryOne("tac_bizverifyrecord", "entry.adjustbillid", new QFilter[]{new QFilter("entry.id", "=", entryId)});
            if (tacBill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新后再试。", "BizVerifyRecordList_1", "fi-tac", new Object[0]));
                args.setCancel(true);
                return;
            }
            adjustBillId = tacBill.getString("entry.adjustbillid");
            if (StringUtils.isEmpty(adjustBillId)) {
                this.getView().showTipNotification(ResManager.loadKDString("差异调整单据id为空，请检查。", "BizVerifyRecordList_4", "fi-tac", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Parsing serves only as a check: an id such as "ABC" throws and is reported as not a
            // revenue confirmation bill, while "1001" passes and opens ar_revcfmbill with primary
            // key 1001L.
            try {
                Long.valueOf(adjustBillId);
            } catch (NumberFormatException e) {
                this.getView().showTipNotification(ResManager.loadKDString("目前只有差异调整单为收入确认单时可以跳转。", "BizVerifyRecordList_5", "fi-tac", new Object[0]));
                args.setCancel(true);
                return;
            }

            this.openShowBizBillForm("ar_revcfmbill", Long.valueOf(adjustBillId));// 打开收入确认单
            args.setCancel(true);
        }

    }

    /**
     * 点击超链接，打开单据指定界面
     *
     * @param entity 单据标识
     * @param id     单据内码
     */
    private void openShowBizBillForm(String entity, Object id) {
        // A missing entity or id opens nothing and shows no message.
        if (id == null || entity == null) {
            return;
        }
        //需要打开的单据界面
        BillShowParameter parameterForm = new BillShowParameter();
        parameterForm.setFormId(entity); //打开的单据界面标识
        // Opens the bill in a new main tab, leaving this list page in place.
        parameterForm.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 窗口风格-新页签,不覆盖
        parameterForm.setPkId(id);

        //弹出新页面
        this.getView().showForm(parameterForm);
    }

    /**
     * 点击反核销时弹出确认框
     */
    public void unVerifyShowConfirm(BeforeItemClickEvent evt) {
        // Validation runs in two passes over the selected records. The first rejects records with
        // the wrong generation mode or with a write-off. The second checks each record's book and
        // period. Any failing record cancels the whole click.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        Set<Long> orgIds = new HashSet<>(pks.length);
        Set<Long> verifyRecordIds = new HashSet<>(pks.length);
        // The records are loaded by the selected primary keys; keys with no matching record are
        // simply absent from the loop.
        DynamicObjectCollection verifyRecords = QueryServiceHelper.query("tac_bizverifyrecord", "id,org,booktype,org.name,booktype.name,verifydate,genmode,hadwrittenoff", new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject verifyRecord : verifyRecords) {
            String genMode = verifyRecord.getString("genmode");
            // Only records generated by a verification scheme or by manual verification may be
            // reverse-verified.
            if (!"tac_verifyscheme".equals(genMode) && !"tac_manualverify".equals(genMode)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择生成方式为往来核销方案生成或往来手工核销生成的数据执行。", "BizVerifyRecordList_6", "fi-tac", new Object[0]));
                evt.setCancel(true);
                return;
            }
            boolean hadWrittenOff = verifyRecord.getBoolean("hadwrittenoff");
            if (hadWrittenOff) {
                this.getView().showTipNotification(ResManager.loadKDString("业务核销记录已被红冲，不允许反核销。", "BizVerifyRecordList_7", "fi-tac", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Org ids feed the book lookup below, and record ids feed the voucher check at the
            // end.
            orgIds.add(verifyRecord.getLong("org"));
            verifyRecordIds.add(verifyRecord.getLong("id"));
        }
        // The returned map is keyed by "orgId_bookTypeId", matching the key built for each record
        // below.
        Map<String, DynamicObject> tacBooks = BookHelper.getTacBooks(orgIds, false);
        boolean isSamePeriod = true;
        for (DynamicObject verifyRecord : verifyRecords) {
            String bookTypeName = verifyRecord.getString("booktype.name");
            String orgName = verifyRecord.getString("org.name");
            Date verifyDate = verifyRecord.getDate("verifydate");
            // For example, org 100 with book type 2 gives the key "100_2".
            String uniqueKey = verifyRecord.getLong("org") + "_" + verifyRecord.getLong("booktype");
            DynamicObject tacBook = tacBooks.get(uniqueKey);
            if (tacBook == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：找不到往来账簿，请先创建往来账簿。", "BizVerifyRecordList_8", "fi-tac", new Object[0]), orgName, bookTypeName));
                evt.setCancel(true);
                return;
            }

            // A book whose setup is finished compares the verify date with its current period; an
            // unfinished book compares it with its start period, which must be set.
            boolean finish = tacBook.getBoolean("finish");
            if (finish) {
                DynamicObject curPeriod = tacBook.getDynamicObject("curperiod");
                isSamePeriod = VerifyServiceHelper.isSamePeriod(verifyDate, curPeriod);
                if (!isSamePeriod) {
                    // The loop stops at the first record outside its period, so later records are
                    // not checked for a missing book or start period.
                    break;
                }
            } else {
                DynamicObject startperiod = tacBook.getDynamicObject("startperiod");
                if (ObjectUtils.isEmpty(startperiod)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：请设置往来账簿的启用期间。", "BizVerifyRecordList_9", "fi-tac", new Object[0]), orgName, bookTypeName));
                    evt.setCancel(true);
                    return;
                }

                isSamePeriod = VerifyServiceHelper.isSamePeriod(verifyDate, startperiod);
                if (!isSamePeriod) {
                    break;
                }
            }
        }

        // A record outside its period needs confirmation: the click is cancelled, and the
        // operation can then run only through confirmCallBack.
        if (!isSamePeriod) {
            this.getView().showConfirm(ResManager.loadKDString("业务核销记录已跨期或生成凭证，反核销将生成红冲的业务核销记录，是否继续？", "BizVerifyRecordList_10", "fi-tac", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unVerifyCallBack"));
            evt.setCancel(true);
            return;
        }

        // Even when every record is in its period, records that already have vouchers need the
        // same confirmation. If there are none, the click is left to proceed and unverify runs
        // without a prompt.
        Set<Long> isVoucherBillIds = TacHelper.getIsVoucherBillIds("tac_bizverifyrecord", verifyRecordIds);
        if (isVoucherBillIds.size() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("业务核销记录已跨期或生成凭证，反核销将生成红冲的业务核销记录，是否继续？", "BizVerifyRecordList_10", "fi-tac", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unVerifyCallBack"));
            evt.setCancel(true);
        }

    }
}
