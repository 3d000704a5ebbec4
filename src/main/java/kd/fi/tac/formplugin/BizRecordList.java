/*
 * Adds behaviour to a list of business records driven by how the list was opened. The "org" custom
 * parameter sets default values for the organisation filters. The "isperiod" parameter, flagged in
 * the page cache, limits rows to period records. The "getaccount" toolbar item requires a
 * selection and a confirmation, and only then invokes the operation of the same key. That
 * operation runs in batches of 2000 rows, and the list is refreshed afterwards.
 */
package kd.fi.tac.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 业务记录列表插件
 */
public class BizRecordList extends AbstractListPlugin{

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = param.getCustomParams();
        JSONArray orgIds = (JSONArray) params.get("org");
        if (!CommonUtils.isEmpty(orgIds)) {
            // Every common filter column whose field name starts with "org" gets the same default
            // list.
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
                if (commonFilter.getFieldName().startsWith("org")) {
                    List<Object> orgIdList = new ArrayList<>(4);
                    for (Object orgId : orgIds) {
                        // Ids arrive as JSON values and are set as strings for the filter
                        // defaults.
                        orgIdList.add(orgId.toString());
                    }
                    commonFilter.setDefaultValues(new ArrayList<>(orgIdList));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        if (isPeriod()) {
            // Depends on the flag that afterCreateNewData stored in the page cache.
            qFilters.add(new QFilter("isperiod", "=", true));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        selectedRows.getPrimaryKeyValues();
        if ("getaccount".equals(key)) {
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BizRecordList_2", "fi-tac", new Object[0]));
                return;
            }
            // The item key is used as the callback id, and confirmCallBack matches on it.
            this.getView().showConfirm(ResManager.loadKDString("系统将执行以下处理：1.拆分生成为”否“的数据，将自动删除其拆分出来的数据后执行“获取往来科目”操作；2.拆分生成为“是”的数据，将被排除。", "BizRecordList_0", "fi-tac", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only a Yes result continues; cancelling or closing the dialog does nothing.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (isOK) {
            if("getaccount".equals(callBackId)){
                this.getView().invokeOperation("getaccount");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // Starts as false and becomes true whenever the "isperiod" parameter is present, whatever
        // its value.
        this.getPageCache().put("isperiod", "false");
        if (param.getCustomParam("isperiod") != null) {
            this.getPageCache().put("isperiod", "true");
        }
    }

    private boolean isPeriod(){
        return "true".equals(this.getPageCache().get("isperiod"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate op = (AbstractOperate) evt.getSource();
        String operateKey = op.getOperateKey();
        if ("getaccount".equals(operateKey)) {
            FormOperate operate = (FormOperate) evt.getSource();
            // Sets the batch size for the "getaccount" operation to 2000 rows.
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(2000));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if ("getaccount".equals(operateKey)) {
            if (evt.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("获取往来科目成功。", "BizRecordList_1", "fi-tac", new Object[0]));
            }
            // The list is refreshed whether the operation succeeded or failed, so the rows show
            // their current state.
            this.getView().invokeOperation("refresh");
        }
    }

}
