/*
 * Turns the record-count cell of each log entry row into a link to the matching business
 * verification records. registerListener attaches the entry grid so that hyperLinkClick receives
 * its clicks. The click handler checks three things in order: the clicked column and its count,
 * the user's org permission, and whether matching records still exist. Only when all three pass
 * does it open the record list in a new main tab, passing the org and the entry id as custom
 * parameters.
 */
package kd.fi.tac.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.OrgHelper;

/**
 * <p>核销日志查询
 */
public class VerifyLogEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加分录的单元格超链接点击事件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Without this registration hyperLinkClick is never called for the entry grid, so the
        // count links would do nothing.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // The count is read for every clicked cell but is only used when the clicked column is the
        // count column.
        int count = entryRow.getInt("recordcount");
        // 校验打开的是统计列，并且该行总数大于0
        if ("recordcount".equals(fieldName) && count > 0) {
            // These are the org ids the current user may query records for; the form id here must
            // match the one that is opened and checked below.
            List<Long> authorizedOrgIds = OrgHelper.getAuthorizedBankOrgIds("tac", "tac_bizverifyrecord", "47150e89000000ac");
            Long orgId = entryRow.getLong("org.id");
            // 控制权限
            if (!authorizedOrgIds.contains(orgId)) {
                // Returns before anything is built or shown, so an org outside the authorized list
                // never reaches the record list.
                this.getView().showErrorNotification(ResManager.loadKDString("无业务核销记录的查询权限。", "VerifyLogEdit_2", "fi-tac", new Object[0]));
                return;
            }
            // 新开业务核销记录列表
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("tac_bizverifyrecord");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Sized for the two entries below, the org id and the entry primary key, which the
            // opened list receives as custom parameters.
            Map<String, Object> params = new HashMap<>(2);
            // 组织org.id
            params.put("org", orgId);
            // 核销日志分录id
            params.put("verifylogentryid", entryRow.getPkValue());
            listShowParameter.setCustomParams(params);
            // 校验是否业务核销记录是否已删除
            QFilter qFilter = new QFilter("verifylogentryid", "=", entryRow.getPkValue());
            qFilter.and("org", "=", entryRow.get("org.id"));
            boolean exists = QueryServiceHelper.exists("tac_bizverifyrecord", new QFilter[]{qFilter});
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("业务核销记录已不存在。", "VerifyLogEdit_1", "fi-tac", new Object[0]));
                return;
            }
            this.getView().showForm(listShowParameter);
        }
    }

}
