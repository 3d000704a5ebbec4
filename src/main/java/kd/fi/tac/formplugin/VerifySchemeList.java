/*
 * Scheme list plugin that limits rows to schemes whose org entries include an authorized org,
 * opens the log list for the selected schemes, and confirms a successful verify run. The viewlog
 * button serializes the selected keys into schemePksJson, which VerifyLogList reads to filter logs
 * by scheme id.
 */
package kd.fi.tac.formplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.tac.common.helper.OrgHelper;

/**
 * <p>联核销方案查询
 */
public class VerifySchemeList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 权限预过滤
        // 组织权限
        List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds("tac", "tac_verifyscheme", "47150e89000000ac");
        // 控制组织权限
        e.getCustomQFilters().add(new QFilter("orgentry.org.id", "in", orgIds));
        // Called after the org filter is added, so the base handling finds it in the custom filter
        // list.
        super.setFilter(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewlog".equals(evt.getItemKey())) {
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            // With nothing selected only a tip is shown; the log list opens only when at least one
            // key is selected.
            if (primaryKeys.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的方案。", "VerifySchemeList_0", "fi-tac", new Object[0]));
            } else {
                // 传递方案id到联核销日志列表
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("tac_verifylog");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Keys are sent as JSON text; for example keys 7 and 9 become "[7,9]", which is
                // the form VerifyLogList parses.
                List<Object> schemePks = Arrays.asList(primaryKeys);
                String schemePksJson = SerializationUtils.toJsonString(schemePks);
                listShowParameter.setCustomParam("schemePksJson", schemePksJson);
                this.getView().showForm(listShowParameter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("doverify".equals(args.getOperateKey())) {
            // The notice appears only for a successful doverify; a failed run shows nothing extra
            // from this plugin.
            if (args.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("核销方案触发核销成功，请点击“联查核销日志”查看执行结果。", "VerifySchemeList_1", "fi-tac", new Object[0]));
            }
        }
    }
}
