/*
 * Applies the new start periods chosen for current-account initialisation. When the bad-debt
 * accrual start period changes, it also rebuilds the opening bad-debt accrual records. The new
 * periods arrive as a JSON map in the startperiod option, and the change is detected against the
 * stored bills before the values are overwritten and saved. The rebuild refuses to continue
 * if matching accrual records have already run; otherwise it deletes the old records and creates
 * one opening record per bill.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;

/**
 * 实现功能:往来初始化启用期间操作插件
 */
public class StartPeriodOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        props.add("org");
        props.add("booktype");
        props.add("finish");
        props.add("startperiod");
        props.add("adjstartperiod");
        props.add("rclstartperiod");
        props.add("offsetstartperiod");
        props.add("accstartperiod");
        props.add("periodtype");
        props.add("accstartperiod");
        props.add("accounttable");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();

        String startperiodString = this.getOption().getVariableValue("startperiod");
        // The map is keyed by field name, and only the startperiod and accstartperiod keys are
        // read from it.
        Map<String, Long> map = (Map<String, Long>) SerializationUtils.fromJsonString(startperiodString, Map.class);

        // This call must come before the loop below overwrites accstartperiod, because it compares
        // the incoming value with the stored one. Every bill is compared.
        boolean isBuildBadDebtAccrue = false;
        for(DynamicObject data : datas) {
            isBuildBadDebtAccrue = isBuildBadDebtAccrue || periodChange("accstartperiod", map, data);
        }
        // 处理启用期间
        for(DynamicObject data : datas) {
            data.set("startperiod", map.get("startperiod"));
            data.set("accstartperiod", map.get("accstartperiod"));
        }
        SaveServiceHelper.save(datas[0].getDataEntityType(), datas);

        // Rebuilding happens only when the accrual start period changed; an unchanged period
        // leaves existing accrual records untouched.
        if(isBuildBadDebtAccrue) {
            buildBadDebtAccrue(datas);
        }
    }

    /**
     * 开启坏账计提启用期间下推坏账计提
     *
     * @param datas 选择的单据数据
     */
    private void buildBadDebtAccrue(DynamicObject[] datas) {
        // beforeBuild either throws, so nothing is created, or deletes every existing record for
        // the bills' organisations, book types and period types before new ones are added.
        beforeBuild(datas, "tac_baddebtaccrue", TacBizEnum.BADDEBTACCRUE);
        List<DynamicObject> badDebtAccrueList = new ArrayList<>(datas.length);
        for(DynamicObject data : datas) {
            // A bill whose accrual start period reads as "0" gets no record.
            if(!"0".equals(String.valueOf(data.get("accstartperiod")))) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_baddebtaccrue");
                DynamicObject badDebtAccrue = new DynamicObject(entityType);
                // 组织、账簿类型、期间类型、期间、科目表、是否期初、执行状态
                badDebtAccrue.set("org", data.get("org"));
                badDebtAccrue.set("booktype", data.get("booktype"));
                badDebtAccrue.set("periodtype", data.get("periodtype"));
                badDebtAccrue.set("period", data.get("accstartperiod"));
                badDebtAccrue.set("accounttable", data.get("accounttable"));
                badDebtAccrue.set("isperiod", Boolean.TRUE);
                badDebtAccrue.set("execstatus", "0");
                badDebtAccrue.set("frequency", "month");
                badDebtAccrue.set("mode", "0");
                badDebtAccrueList.add(badDebtAccrue);
            }
        }

        // Saving is skipped when every bill was filtered out.
        if(badDebtAccrueList.size() > 0) {
            SaveServiceHelper.save(badDebtAccrueList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 判断期间是否已经变化
     *
     * @param fieldKey 期间字段名称
     * @param map      新的字段期间
     * @param data     原始数据
     * @return 期间是否已变更
     */
    private boolean periodChange(String fieldKey, Map<String, Long> map, DynamicObject data) {
        String period = String.valueOf(map.get(fieldKey));
        // A missing stored period is read as "0", so a new value of 0 against an empty field
        // counts as unchanged. For example, stored 205 and new 205 give false, while stored 205
        // and new 206 give true.
        String oldPeriod = data.getString(fieldKey + ".id") == null ? "0" : data.getString(fieldKey + ".id");
        if(!period.equals(oldPeriod)) {
            // 期间已变更
            return true;
        }
        return false;
    }

    /**
     * 启用期间变更前，处理单据和业务流程检查
     *
     * @param datas     选择的单据数据
     * @param entityKey 待删除单据名称
     * @param bizEnum   业务枚举
     */
    private void beforeBuild(DynamicObject[] datas, String entityKey, TacBizEnum bizEnum) {
        // The three sets are matched with "in", and each record must also match one bill's own
        // organisation, book type and period type combination.
        Set<Long> orgIds = new HashSet<>(datas.length);
        Set<Long> bookTypeIds = new HashSet<>(datas.length);
        Set<Long> periodTypeIds = new HashSet<>(datas.length);
        QFilter comboFilter = null;
        for(DynamicObject data : datas) {
            orgIds.add(data.getLong("org.id"));
            bookTypeIds.add(data.getLong("booktype.id"));
            periodTypeIds.add(data.getLong("periodtype.id"));
            QFilter billFilter = new QFilter("org", "=", data.getLong("org.id")).and(new QFilter("booktype", "=", data.getLong("booktype.id"))).and(new QFilter("periodtype", "=", data.getLong("periodtype.id")));
            comboFilter = comboFilter == null ? billFilter : comboFilter.or(billFilter);
        }

        // 组织
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // 账簿类型
        QFilter bookTypeFilter = new QFilter("booktype", "in", bookTypeIds);
        // 期间类型
        QFilter periodTypeFilter = new QFilter("periodtype", "in", periodTypeIds);
        // 是否已发生业务
        boolean exists = QueryServiceHelper.exists(entityKey, new QFilter[]{orgFilter, bookTypeFilter, periodTypeFilter, comboFilter, new QFilter("execstatus", "=", "1")});
        // Any matching record with execstatus "1" blocks the change with a KDBizException, which
        // aborts the operation before anything is deleted.
        if (exists) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("已发生%1$s业务，不允许修改%2$s启用期间。", "InvoiceCloudHelper_1", "fi-tac", new Object[0]), bizEnum.getName(), bizEnum.getName()));
        }
        DeleteServiceHelper.delete(entityKey, new QFilter[]{orgFilter, bookTypeFilter, periodTypeFilter, comboFilter});
    }
}
