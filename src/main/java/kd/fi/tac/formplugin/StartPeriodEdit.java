/*
 * Backs a dialog for choosing start periods, one entry row per business object, keyed by the row's
 * billentity value. The parent page passes org, booktype, periodtype, unEnable and one
 * start-period id per billentity through custom params. New data fills the rows from those params,
 * and binding locks rows that may no longer change. The startperiod picker only lists periods of
 * the given period type. On confirm the rows are checked against the ledger row and returned to
 * the parent as JSON mapping each lower-case billentity to its period id, then the dialog closes.
 */
package kd.fi.tac.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 启用期间设置插件
 *
 */
public class StartPeriodEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the F7 listener of the startperiod field so beforeF7Select can
     * narrow its list, and listens for clicks on confirm.
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit startperiod = this.getView().getControl("startperiod");
        startperiod.addBeforeF7SelectListener(this);

        this.addClickListeners(new String[] { "confirm" });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

        if ("startperiod".equals(key)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object periodTypeId = fsp.getCustomParams().get("periodtype");
            QFilter filter = new QFilter("periodtype", "=", Long.parseLong(periodTypeId.toString()));
            listFilterParameter.setFilter(filter);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        entrys.addNew().set("billentity", "ACCSTARTPERIOD");
        for (int i = 0; i < entrys.size(); i++) {
            // Each row's billentity is lower-cased to form the param key, e.g. ACCSTARTPERIOD
            // reads param accstartperiod; an empty value leaves that row's period blank.
            Object startPeriodId = params.get(entrys.get(i).getString("billentity").toLowerCase());
            if (!CommonUtils.isEmpty(startPeriodId)) {
                this.getModel().setValue("startperiod", Long.valueOf(startPeriodId.toString()), i);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        // 核算组织
        JSONArray orgIds = (JSONArray) params.get("org");
        // An absent or empty org array gives an empty list, so the org condition below is an "in"
        // over no ids.
        List<Object> orgIdList = new ArrayList<>(4);
        if (!ObjectUtils.isEmpty(orgIds)) {
            for (Object orgId : orgIds) {
                orgIdList.add(orgId);
            }
        }
        // 核算类型
        Object bookTypeId = params.get("booktype");
        // 期间类型
        Object periodTypeId = params.get("periodtype");

        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("org", "in", orgIdList));
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("periodtype", "=", periodTypeId));
        // The four conditions together find executed accrual bills for these orgs, book type and
        // period type.
        qFilters.add(new QFilter("execstatus", "=", "1"));// 已执行

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entrys.size(); i++) {
            if ("STARTPERIOD".equals(entrys.get(i).getString("billentity"))) {
                // 往来账簿是否可修改由传入参数unEnable决定
                this.getView().setEnable(Boolean.valueOf(!(boolean) params.get("unEnable")), i,
                    new String[] { "startperiod" });
            } else if ("ACCSTARTPERIOD".equals(entrys.get(i).getString("billentity"))) {
                // 坏账档案存在已执行的计提单时，不可修改
                if (QueryServiceHelper.exists("tac_baddebtaccrue", qFilters.toArray(new QFilter[0]))) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { "startperiod" });
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (!"confirm".equals(afterDoOperationEventArgs.getOperateKey())) {
            return;
        }
        // Holds the STARTPERIOD row's period once visited; rows before that row see null and skip
        // the comparison.
        DynamicObject startPeriod = null;
        Map<String, Long> map = new HashMap<>(4);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        Map<String, String> comboItemNameMap = this.getComboItemNameMap("billentity");
        for (DynamicObject entry : entrys) {
            String billentity = entry.getString("billentity").toLowerCase();
            if ("startperiod".equals(billentity)) {
                startPeriod = entry.getDynamicObject("startperiod");
                if (ObjectUtils.isEmpty(startPeriod)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择往来账簿的启用期间。", "StartPeriodEdit_0", "fi-tac"));
                    return;
                }
            } else {
                DynamicObject bizPeriod = entry.getDynamicObject("startperiod");
                // A row is rejected only when both periods are set and compare2period(ledger, row)
                // is positive; a blank row period passes.
                if (!ObjectUtils.isEmpty(startPeriod) && !ObjectUtils.isEmpty(bizPeriod)
                    && PeriodHelper.compare2period(startPeriod, bizPeriod) > 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("%s的启用期间不能小于往来账簿的启用期间。", "StartPeriodEdit_2", "fi-tac",
                            comboItemNameMap.get(billentity.toUpperCase())));
                    return;
                }
            }
            // Rows with no period still go into the map, keyed by lower-case billentity.
            map.put(billentity, entry.getLong("startperiod.id"));
        }

        // 给上个页面赋值字段
        this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
        this.getView().close();
    }

    /**
     * Maps each combo value of the given field to its name in the current locale, so the tip can
     * show a readable row name.
     */
    private Map<String, String> getComboItemNameMap(String entityKey) {
        ComboProp dischargetypeProp = (ComboProp) this.getModel().getProperty(entityKey);
        List<ValueMapItem> comboItems = dischargetypeProp.getComboItems();
        Map<String, String> comboItemNameMap = new HashMap<>(comboItems.size());
        for (ValueMapItem comboItem : comboItems) {
            comboItemNameMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
        }
        return comboItemNameMap;
    }
}
