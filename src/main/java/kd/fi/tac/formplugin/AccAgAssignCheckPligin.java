/*
 * Handles assignment of entries of tac_accrualaging to organizations. When any entry being
 * assigned is a default, it clears the default flag on the other default entries visible to each
 * target organization, limited by group type, and then saves them. It never reports an error: the
 * map it returns is always empty, so assignment goes ahead either way. The other plugin hooks add
 * no organization filter and give no duplicate decision.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AccAgAssignCheckPligin implements IBaseDataCtrlPlugin {
    @Override
    public QFilter getExtendOrgQFilter() {
        return null;
    }

    @Override
    public Boolean chectDuplicate(String s, Long aLong, List<Long> list) {
        return null;
    }

    @Override
    public Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIDs, List<Long> orgIDs) {
        Map<Long, Map<Long, String>> errDataMap = new HashMap<>(8);

        String entityId = "tac_accrualaging";

        // Entries are read from cache by id. When none are found, there is nothing to compare
        // against and the method returns at once.
        Map<Object, DynamicObject> accrualAgingMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(), entityId);
        Collection<DynamicObject> Agings = accrualAgingMap.values();

        if (Agings.isEmpty()) {
            return errDataMap;
        }

        boolean isExistDefault = false, isGroupType0 = false, isGroupType1 = false ;

        for (DynamicObject accrualAging : Agings) {
            if (accrualAging.getBoolean("isdefault")) {
                isExistDefault = true;
                String groupType = accrualAging.getString("grouptype");
                // The group-type flags are overwritten by each default entry, so the last default
                // entry seen decides them. For example, grouptype "01" sets both flags.
                isGroupType0 = groupType.contains("0");
                isGroupType1 = groupType.contains("1");
            }
        }

        if (!isExistDefault) {
            return errDataMap;
        }

        List<DynamicObject> updateAgings = new ArrayList<>(8);

        // 查找账龄
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        // Leaves out the entries being assigned, so their own default flag is kept.
        filter.and("id","not in",dataIDs);
        // 判断账龄组别
        if (!isGroupType0 || !isGroupType1) {
            //判断双选
            if (isGroupType0) {
                filter.and("grouptype","ftlike","0");
            }
            if (isGroupType1) {
                filter.and("grouptype","ftlike","1");
            }
        }
        List<Long> agingId = new ArrayList<Long>(8);
        for (Long orgId : orgIDs) {
            // Ids are collected across all target organizations, so an entry visible to several of
            // them can appear more than once. The later load by id brings each one back only once.
            DynamicObjectCollection accrualAgings = BaseDataServiceHelper.queryBaseData(entityId, orgId, filter, "id");
            for (DynamicObject aging : accrualAgings) {
                agingId.add(aging.getLong("id"));
            }
        }



        // Only the isdefault field is loaded, which is all the save below changes.
        DynamicObject[] accrualAgings = BusinessDataServiceHelper.load(entityId, "isdefault",
            new QFilter[] { new QFilter("id", "in", agingId) });

        for (DynamicObject aging : accrualAgings) {
            aging.set("isdefault", Boolean.FALSE);
            updateAgings.add(aging);
        }

        SaveServiceHelper.save(updateAgings.toArray(new DynamicObject[0]));
        return errDataMap;

    }


}
