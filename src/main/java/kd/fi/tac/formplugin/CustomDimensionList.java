/*
 * Adds an import entry point to the custom dimension list. The importfromass toolbar item opens
 * the tac_dimension form modally in edit status with the custom param importfromass set to "true",
 * which CustomDimensionEdit reads to show and require the accounting type. When that dialog
 * closes, the list runs its refresh operation.
 */
package kd.fi.tac.formplugin;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description: 列表插件
 */
public class CustomDimensionList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        // 引入
        if ("importfromass".equals(key)) {
            showForm();
        }
    }

    /**
     *  打开新增单据弹窗
     */
    private void showForm() {
        BaseShowParameter fsp = new BaseShowParameter();
        fsp.setFormId("tac_dimension");
        fsp.setCustomParam("importfromass", "true");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.EDIT);
        // The same key serves as the action id, so closedCallBack refreshes only after this dialog
        // closes.
        fsp.setCloseCallBack(new CloseCallBack(this, "importfromass"));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // 刷新列表
        if ("importfromass".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
