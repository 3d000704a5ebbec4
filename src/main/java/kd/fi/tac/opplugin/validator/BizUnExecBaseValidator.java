/*
 * Checks whether executed scheme records may be reversed for one business node, attaching an error
 * to each record that fails. The constructor looks up the node map from the enum's value. That map
 * supplies "reverseBizName" for every message and "billEntity" for the bill check. validate keeps
 * only executed records and then runs four checks in a fixed order: book period, latest record,
 * mutex lock and dependent bill status. Each check gathers ids from all records, runs one bulk
 * lookup, then loops again to flag matches. All checks are protected, so a subclass can replace
 * any of them.
 */
package kd.fi.tac.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizExecOrderHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.utils.StringUtils;

public class BizUnExecBaseValidator extends AbstractValidator {

    protected TacBizEnum tacBizEnum;
    /**
     * Resolved once in the constructor and shared by every check; it must contain "reverseBizName"
     * and "billEntity" keys.
     */
    protected Map<String, Object> currentNode;

    public BizUnExecBaseValidator(TacBizEnum tacBizEnum) {
        this.tacBizEnum = tacBizEnum;
        currentNode = BizExecOrderHelper.getCurrentNode(tacBizEnum.getValue());
    }

    @Override
    public void validate() {
        // 查询已经执行过的数据，其他校验只针对执行过的进行处理
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Records whose execstatus is not "1", including an empty one, are skipped here and never
        // receive an error from any check.
        List<ExtendedDataEntity> execeddataEntitys = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if ("1".equals(data.getString("execstatus"))) {
                execeddataEntitys.add(dataEntity);
            }
        }
        // When nothing has been executed, no lookups run at all.
        if (execeddataEntitys.isEmpty()) {
            return;
        }

        // Each check gets its own array copy, and errors accumulate, so one record can collect
        // several messages because later checks do not skip records already flagged.
        validateBookPeriod(execeddataEntitys.toArray(new ExtendedDataEntity[0]));
        validateLastScheme(execeddataEntitys.toArray(new ExtendedDataEntity[0]));
        validateBizMutext(execeddataEntitys.toArray(new ExtendedDataEntity[0]));
        validateBillStatus(execeddataEntitys.toArray(new ExtendedDataEntity[0]));
    }

    /**
     * Blocks reversal when the book's current period has moved past the record's period, meaning
     * the record's period is already closed.
     */
    protected void validateBookPeriod(final ExtendedDataEntity[] dataEntities) {
        // 校验已关账期间业务触发的执行记录，不允许取消执行
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Long> booktypeIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            orgIds.add(data.getLong("org.id"));
            booktypeIds.add(data.getLong("booktype.id"));
        }
        // 查询已设置期间的账簿
        Map<String, DynamicObject> hadSetPeriodBookMap = BookHelper.getHadSetPeriodBook(orgIds, booktypeIds, "org,booktype,curperiod");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject execPeriod = data.getDynamicObject("period");
            // The key joins org id and booktype id with an underscore, e.g. org 100 and booktype 7
            // give "100_7".
            String key = data.getString("org.id") + "_" + data.getString("booktype.id");
            DynamicObject book = hadSetPeriodBookMap.get(key);
            // Records flagged isperiod bypass this check entirely.
            if (!data.getBoolean("isperiod")) {
                DynamicObject curPeriod = book.getDynamicObject("curperiod");
                // An empty current period passes. Otherwise a positive compare2period result,
                // meaning the current period is later than the record's period, raises the
                // closed-period error.
                if (!ObjectUtils.isEmpty(curPeriod) && PeriodHelper.compare2period(curPeriod, execPeriod) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：已关账，不允许%4$s。",
                            "BizUnExecBaseValidator_0", "fi-tac", new Object[0]),
                            data.getString("org.name"),
                            data.getString("booktype.name"),
                            data.getString("period.name"),
                            currentNode.get("reverseBizName")));
                }
            }
        }
    }

    /**
     * Allows reversal only of the most recent executed record per scheme. The inherited entityKey
     * tells the helper which entity to search.
     */
    protected void validateLastScheme(final ExtendedDataEntity[] dataEntities) {
        Set<Long> schemeIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            schemeIds.add(data.getLong("id"));
        }
        // 查询最新一期的执行记录
        Set<Long> lastExecedSchemeIds = TacBaseDataHelper.getLastExecedSchemeIds(entityKey, schemeIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Any record id missing from the helper's result is treated as not the latest and is
            // rejected. The message names both the reverse operation and the enum's business name.
            if (!lastExecedSchemeIds.contains(data.getLong("id"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：" +
                                "仅允许%4$s最后一个%5$s期间的记录。",
                        "BizUnExecBaseValidator_1", "fi-tac", new Object[0]),
                        data.getString("org.name"),
                        data.getString("booktype.name"),
                        data.getString("period.name"),
                        currentNode.get("reverseBizName"),
                        tacBizEnum.getName()));
            }
        }
    }

    /**
     * Rejects records whose org/booktype pair is currently held by another business operation.
     */
    protected void validateBizMutext(final ExtendedDataEntity[] dataEntities) {
        Set<String> lockKeys = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Uses the same "orgId_booktypeId" key format as the second loop; the two must stay
            // identical for the map lookup to match.
            String lockKey = data.getLong("org.id") + "_" + data.getLong("booktype.id");
            lockKeys.add(lockKey);
        }

        Map<String, String> mutexMap = BizMutexLockHelper.getMutextBizname(lockKeys);
        // An empty map means no lock is held anywhere, so the second pass is skipped.
        if (ObjectUtils.isEmpty(mutexMap)) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String lockKey = data.getLong("org.id") + "_" + data.getLong("booktype.id");
            String mutextBizname = mutexMap.get(lockKey);
            // The map value is the name of the operation holding the lock. It appears in the
            // message so the user knows what to wait for.
            if (StringUtils.isNotEmpty(mutextBizname)) {
                addErrorMessage(
                        dataEntity,
                        String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”，正在执行“%3$s”操作，请稍后再试。",
                                "BizExecBaseValidator_5", "fi-tac", new Object[0]),
                                data.getString("org.name"),
                                data.getString("booktype.name"),
                                mutextBizname
                        )
                );
            }
        }
    }

    // 存在非暂存状态的依赖单据时，不允许取消
    protected void validateBillStatus(final ExtendedDataEntity[] dataEntities) {
        // Collects the ids of the records being reversed as the srcschemeid filter values.
        Set<Long> schemeIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject scheme = entity.getDataEntity();
            schemeIds.add(scheme.getLong("id"));
        }
        String billEntity = currentNode.get("billEntity").toString();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
        // Only the srcschemeid column of the node's bill entity is read, keeping bills that point
        // back to these schemes and whose billstatus is anything but "A". The try-with-resources
        // closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "validateBillStatus",
                billEntity,
                "srcschemeid",
                new QFilter[]{new QFilter("srcschemeid", "in", schemeIds), new QFilter("billstatus", "<>", "A")},
                "",
                -1)
        ) {
            // The same set is reused: it is cleared and refilled, so afterward it holds only
            // schemes that have such bills.
            schemeIds.clear();
            for (Row row : dataSet) {
                schemeIds.add(row.getLong("srcschemeid"));
            }
        }

        // No matching bills means every record passes.
        if (schemeIds.isEmpty()) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The message includes the bill entity's display name, read from metadata before the
            // query.
            if (schemeIds.contains(data.getLong("id"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型”%2$s”、期间“%3$s”：" +
                                "存在非暂存态的%4$s，不允许%5$s。",
                        "BizUnExecBaseValidator_2", "fi-tac", new Object[0]),
                        data.getString("org.name"),
                        data.getString("booktype.name"),
                        data.getString("period.name"),
                        dataEntityType.getDisplayName(),
                        currentNode.get("reverseBizName")));
            }
        }

    }
}
