/*
 * Handles hyperlink clicks in a bill list. Clicking "srcbillno" reloads the row's source entity,
 * source id and source type, then opens the source bill in a new main tab. Before that it checks
 * that the row still exists, that the source type is one of the allowed types and that the source
 * id is not empty. Each failed check shows a tip. The click is always cancelled for this field,
 * and other fields keep default handling.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.SrcTypeEnum;

public class SingleLayerTplListPlugin extends AbstractListPlugin {
    /**
     * Source types whose bills can be opened: the BILL, VP and EPMVP values of SrcTypeEnum.
     */
    private static final List<String> canShowBillSrcTypes = new ArrayList<String>() {{
        add(SrcTypeEnum.BILL.getValue());
        add(SrcTypeEnum.VP.getValue());
        add(SrcTypeEnum.EPMVP.getValue());
    }};

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList billList = (kd.bos.list.BillList) args.getHyperLinkClickEvent().getSource();
        // The row is queried again by this primary key, so values are current rather than taken
        // from the list cells.
        Object pkId = billList.getFocusRowPkId();
        String entityId = billList.getEntityId();
        if("srcbillno".equals(fieldName)){
            DynamicObject tacBill = QueryServiceHelper.queryOne(entityId, "srcbillentity,srcbillid,srctype",
                    new QFilter[]{new QFilter("id","=",pkId)});
            // queryOne returns null when the row was deleted after the list loaded.
            if (tacBill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新后再试。", "SingleLayerTplListPlugin_0", "fi-tac"));
                args.setCancel(true);
                return;
            }
            String srcType = tacBill.getString("srctype");
            if (!canShowBillSrcTypes.contains(srcType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据源类型为业务单据、凭证、EPM凭证池的单据。", "SingleLayerTplListPlugin_1", "fi-tac"));
                args.setCancel(true);
                return;
            }
            String srcBillId = tacBill.getString("srcbillid");
            // Both null and "" count as empty here.
            if (StringUtils.isEmpty(srcBillId)) {
                this.getView().showTipNotification(ResManager.loadKDString("来源单据id为空，请检查。", "SingleLayerTplListPlugin_2", "fi-tac"));
                args.setCancel(true);
                return;
            }
            // The click is cancelled after opening the form, so the default hyperlink handling
            // does not also run.
            openShowBizBillForm(tacBill.getString("srcbillentity"),srcBillId);
            args.setCancel(true);
        }

    }

    private void openShowBizBillForm (String entity, Object id) {
        // A null source entity ends here without a tip, even though the click has already been
        // accepted.
        if (id == null || entity == null) {
            return;
        }
        BillShowParameter parameterForm = new BillShowParameter();
        parameterForm.setFormId(entity);
        parameterForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The source id string is used as the primary key of the bill to show.
        parameterForm.setPkId(id);
        this.getView().showForm(parameterForm);
    }
}
