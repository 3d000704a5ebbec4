/*
 * Saves a bad-debt scheme and copies its settings onto the other schemes whose ids are passed in
 * the option variable "pks" as a JSON array. For each target it copies the period, aging start
 * date, frequency, mode, aging group, red bill auto-audit and isperiod values. It then rebuilds
 * the account multi-select field and replaces groupentry and agingentry with clones of the current
 * scheme's entries. The targets are saved first and the current entities last, all inside the
 * operation transaction.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;

public class BadDebtBatchSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity acts as the source scheme for the batch copy.
        DynamicObject dataEntity = dataEntities[0];

        batchSaveOtherScheme(dataEntity);

        // The current entities are saved after the targets, in the same transaction.
        SaveServiceHelper.save(dataEntities);
    }


    /**
     * 批量保存其它方案
     *
     * @param dataEntity 当前保存的对象
     */
    private void batchSaveOtherScheme(DynamicObject dataEntity) {

        // When the variable is absent it defaults to an empty string, and no batch copy happens.
        String pks = getOption().getVariableValue("pks", "");
        if (CommonUtils.isEmpty(pks)) {
            return;
        }
        List<Long> pkList = SerializationUtils.fromJsonString(pks, List.class);
        DynamicObjectCollection curGroupEntrys = dataEntity.getDynamicObjectCollection("groupentry");
        DynamicObjectCollection curAgingEntrys = dataEntity.getDynamicObjectCollection("agingentry");
        long curId = dataEntity.getLong("id");
        // The current scheme's id is removed so it is not loaded and overwritten with its own
        // values.
        pkList.remove(Long.valueOf(curId));
        // A list holding only the current id ends up empty, which leaves just the normal save.
        if (ObjectUtils.isEmpty(pkList)) {
            return;
        }

        // The targets are loaded with the source's full entity type, so every copied property is
        // present on them.
        DynamicObject[] cacheSchemes = BusinessDataServiceHelper.load(pkList.toArray(), dataEntity.getDynamicObjectType());
        // One cloner is shared across all targets and both entry collections.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        for (DynamicObject cacheScheme : cacheSchemes) {
            cacheScheme.set("period", dataEntity.get("period"));
            cacheScheme.set("agingstartdate", dataEntity.get("agingstartdate"));
            cacheScheme.set("frequency", dataEntity.get("frequency"));
            cacheScheme.set("mode", dataEntity.get("mode"));
            cacheScheme.set("aginggroup", dataEntity.get("aginggroup"));
            cacheScheme.set("redbillautoaudit", dataEntity.get("redbillautoaudit"));
            cacheScheme.set("isperiod", dataEntity.get("isperiod"));

            //保存科目分录
            DynamicObjectCollection accountColl = dataEntity.getDynamicObjectCollection("account");
            if (accountColl != null) {
                // Collects the base data object behind each row of the source's account
                // multi-select field.
                List<DynamicObject> dataList = new ArrayList<>(accountColl.size());
                for (DynamicObject account : accountColl) {
                    DynamicObject bd = account.getDynamicObject("fbasedataid");
                    dataList.add(bd);
                }
                DynamicObjectCollection cacheSchemeAccountColl = cacheScheme.getDynamicObjectCollection("account");
                // Clearing the target's rows first means its account set becomes exactly the
                // source's set, with no old accounts left over.
                cacheSchemeAccountColl.clear();
                for (DynamicObject data : dataList) {
                    DynamicObject newData = new DynamicObject(cacheSchemeAccountColl.getDynamicObjectType());
                    newData.set("fbasedataid", data);
                    cacheSchemeAccountColl.add(newData);
                }
                cacheScheme.set("account", cacheSchemeAccountColl);
            }

            //保存分组
            DynamicObjectCollection groupEntrys = cacheScheme.getDynamicObjectCollection("groupentry");
            // Group entries are replaced with clones, so each target gets its own rows rather than
            // the source's row objects.
            setEntrys(cloneUtils, curGroupEntrys, groupEntrys);

            //保存账龄分析
            DynamicObjectCollection agingEntrys = cacheScheme.getDynamicObjectCollection("agingentry");
            setEntrys(cloneUtils, curAgingEntrys, agingEntrys);
        }
        // All targets are saved in one call, before the current scheme is saved.
        SaveServiceHelper.save(cacheSchemes);
    }

    /**
     * Clears the target collection, then adds a clone of each source entry; an empty source leaves
     * the target empty.
     */
    private void setEntrys(CloneUtils cloneUtils, DynamicObjectCollection curEntrys, DynamicObjectCollection entrys) {
        entrys.clear();
        for (DynamicObject curEntry : curEntrys) {
            DynamicObject cloneEntry = (DynamicObject) cloneUtils.clone(curEntry);
            entrys.add(cloneEntry);
        }
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }
}
