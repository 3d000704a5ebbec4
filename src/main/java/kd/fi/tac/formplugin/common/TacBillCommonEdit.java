/*
 * Edit plugin shared by bank base-data forms that makes the source bill number in the subentry
 * grid open the source bill. registerListener attaches the grid click listener, and hyperLinkClick
 * passes clicks on srcbillno to billHyperClick. billHyperClick checks the row's source type and
 * source references, then opens the bill read-only in a new main tab.
 */
package kd.fi.tac.formplugin.common;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.tac.common.enums.SrcTypeEnum;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * <p>银行基础档案基类-bill插件
 */
public class TacBillCommonEdit extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加超链接点击事件
        EntryGrid entryGrid = this.getControl("subentry");
        // Without this registration, clicks on the srcbillno link never reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        // Clicks on any other linked column are ignored.
        if ("srcbillno".equals(fieldName)) {
            this.billHyperClick(rowIndex);
        }
    }

    /**
     * 单据编号超链接,打开源单单据视图
     *
     * @param index 分录行号
     */
    private void billHyperClick(int index) {
        DynamicObject row = this.getModel().getEntryRowEntity("subentry", index);
        String srctype = row.getString("srctype");

        // 校验源单类型
        List<String> canShowBillSrcTypes = SrcTypeEnum.getCanShowBill();
        // A blank source type, or one outside the allowed list, stops with a tip before any source
        // fields are read.
        if (CommonUtils.isEmpty(srctype) || !canShowBillSrcTypes.contains(srctype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据源类型为业务单据、凭证、EPM凭证池的单据。", "TacBillCommonEdit_0", "fi-tac", new Object[0]));
            return;
        }

        DynamicObject srcbillentity = row.getDynamicObject("srcbillentity");
        // 源单单据标识
        String srcBillId = row.getString("srcbillid");
        // Both the source entity and the source bill id must be present; if either is missing, a
        // refresh tip is shown instead of opening a form.
        if (srcbillentity == null || CommonUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新后再试。", "TacBillCommonEdit_1", "fi-tac", new Object[0]));
            return;
        }
        BillShowParameter param = new BillShowParameter();
        // The form id is the number field of the source entity object, and the bill id is the
        // stored string key.
        param.setFormId(srcbillentity.getString("number"));
        param.setPkId(srcBillId);
        // View status opens the source bill read-only.
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
