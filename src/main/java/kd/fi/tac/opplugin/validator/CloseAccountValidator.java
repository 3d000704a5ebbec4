/*
 * Checks book records before the current period is closed. The book must be started, the period
 * after the current one must exist, no mutually exclusive business may be running, and no
 * unaudited bad-debt accrual bill may remain in the current period. The start check and the mutex
 * check add a message but do not stop the loop, so one record can collect several messages. Only a
 * missing current period or a missing next period skips the remaining checks for that record.
 * Next-period lookups are cached per current period id for the length of one call.
 */
package kd.fi.tac.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 关账校验
 *
 */
public class CloseAccountValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Maps current period id to its next period so records that share a period trigger only
        // one lookup.
        Map<Long, DynamicObject> nextPeriodMap = new HashMap<>(2);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();

            // 校验启用状态
            if (!data.getBoolean("finish")) {
                // No continue follows, so an unstarted book still goes through the period, mutex
                // and bill checks.
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：未启用，无需关账。",
                                                              "CloseAccountValidator_0", "fi-tac", new Object[0]),
                                                data.getString("org.name"),
                                                data.getString("booktype.name")));
            }

            Long curperiodId = data.getLong("curperiod.id");
            // An id of 0 means no current period is set; the record then gets no further checks.
            if (curperiodId == 0) {
                continue;
            }

            DynamicObject nextPeriod;
            // containsKey is used instead of a null test so a missing next period is cached too;
            // three records on period 5 with no successor cause one lookup, not three.
            if (!nextPeriodMap.containsKey(curperiodId)) {
                nextPeriod = PeriodHelper.getNextPeriod(curperiodId);
                nextPeriodMap.put(curperiodId, nextPeriod);
            } else {
                nextPeriod = nextPeriodMap.get(curperiodId);
            }

            // 校验下一期间是否存在
            if (CommonUtils.isEmpty(nextPeriod)) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：不存在关账期间后的期间，请维护会计期间后重试。",
                                                              "CloseAccountValidator_1", "fi-tac", new Object[0]),
                                data.getString("org.name"),
                                data.getString("booktype.name")));
                // Without a next period the mutex and bill checks are skipped for this record.
                continue;
            }

            // 当前逻辑正在执行?
            String bizName = BizMutexLockHelper.getMutextBizname(data.get("org.id") + "_" + data.get("booktype.id"));
            // Reports a running business but still goes on to the bill check.
            if (!CommonUtils.isEmpty(bizName)) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：正在执行%3$s逻辑，请稍后再试。",
                                "BizExistValidator_0", "fi-tac", new Object[0]),
                        data.getString("org.name"),
                        data.getString("booktype.name"), bizName));
            }

            // 校验坏账计提单是否存在未审核数据
            validateBizBillStatus(dataEntity, "tac_badprebill", TacBizEnum.BADDEBTACCRUE, true);
        }
    }

    /**
     * 校验业务单据是否存在未审核数据
     *
     * @param billEntity
     *            业务单据实体
     * @param bizEnum
     *            业务类型枚举
     * @param needCheckIsPeriod
     *            是否需要判断isPeriod=false
     */
    private void validateBizBillStatus(ExtendedDataEntity dataEntity, String billEntity, TacBizEnum bizEnum,
            boolean needCheckIsPeriod) {
        // Bills are matched on the record's org, book type and current period, so bills in other
        // periods never block closing.
        DynamicObject data = dataEntity.getDataEntity();
        List<QFilter> filters = new ArrayList<>(4);

        filters.add(new QFilter("org", "=", data.getLong("org.id")));
        filters.add(new QFilter("booktype", "=", data.getLong("booktype.id")));
        filters.add(new QFilter("period", "=", data.getLong("curperiod.id")));
        if (needCheckIsPeriod) {
            // When set, only bills with isperiod false are counted, which leaves out the
            // opening-period bills.
            filters.add(new QFilter("isperiod", "=", false));
        }
        // Any status other than "C" counts as unaudited.
        filters.add(new QFilter("billstatus", "<>", "C"));

        // Only existence is tested, so one matching bill fails the record no matter how many there
        // are.
        boolean exists = QueryServiceHelper.exists(billEntity, filters.toArray(new QFilter[0]));
        if (exists) {
            // The entity's display name is read from metadata so the message names the bill type.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、当前期间“%3$s”：关账失败，存在未审核的%4$s。",
                                                          "CloseAccountValidator_2", "fi-tac", new Object[0]),
                                            data.getString("org.name"),
                                            data.getString("booktype.name"),
                                            data.getString("curperiod.name"),
                                            dataEntityType.getDisplayName()));
        }
    }
}
