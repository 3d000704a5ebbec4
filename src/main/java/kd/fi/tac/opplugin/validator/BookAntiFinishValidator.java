/*
 * Blocks reversing the initialization of a tac book unless three conditions hold: the book has
 * finished initialization, its current period is still the start period, and no bad-debt accrual
 * has run for the current period. validate tests the first two conditions per book. Only when both
 * pass does it call validateBizExeced, which queries the scheme entity for an executed run.
 */
package kd.fi.tac.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;

public class BookAntiFinishValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            if (data.getBoolean("finish")) {
                // Once the current period has moved past the start period, the book counts as
                // closed. The continue skips the accrual query, so only this message is added.
                if (data.getLong("startperiod.id") != data.getLong("curperiod.id")) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：已关账，请反关账后再试。",
                                    "BookAntiFinishOp_0", "fi-tac", new Object[0]),
                            data.getString("org" + "." + "name"),
                            data.getString("booktype" + "." + "name")));
                    continue;
                }
                // 验证 “坏账计提”是否计提
                this.validateBizExeced(dataEntity, "tac_baddebtaccrue", TacBizEnum.BADDEBTACCRUE, true);
            } else {
                // A book that never finished initialization has nothing to reverse, so it is
                // rejected without any query.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：未启用，请先结束初始化。",
                                "BookAntiFinishOp_1", "fi-tac", new Object[0]),
                        data.getString("org" + "." + "name"),
                        data.getString("booktype" + "." + "name")));
            }
        }
    }

    /**
     * 验证业务是否已经执行
     *
     * @param dataEntity      ExtendedDataEntity
     * @param bizSchemeEntity 业务方案单据编码
     * @param tacBizEnum      业务枚举
     * @param needCheckIsPeriod 是否追加 isperiod 为 false 的过滤条件
     */
    private void validateBizExeced(ExtendedDataEntity dataEntity, String bizSchemeEntity,
                                   TacBizEnum tacBizEnum, boolean needCheckIsPeriod){
        DynamicObject data = dataEntity.getDataEntity();
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", QCP.equals, data.getLong("org" + "." + "id")));
        filters.add(new QFilter("booktype", QCP.equals, data.getLong("booktype" + "." + "id")));
        filters.add(new QFilter("period", QCP.equals, data.getLong("curperiod.id")));
        // With the flag set, only rows whose isperiod is false count as executed business.
        if(needCheckIsPeriod) {
            filters.add(new QFilter("isperiod", QCP.equals, false));
        }
        filters.add(new QFilter("execstatus", QCP.equals, "1"));// 运行状态 1 已运行
        // All filters are combined with AND, so a match needs the same org, book type and current
        // period plus the executed status. Any single match blocks the operation.
        boolean exists = QueryServiceHelper.exists(bizSchemeEntity, filters.toArray(new QFilter[0]));
        if (exists) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、当前期间“%3$s”：已进行“%4$s”业务，无法反初始化。",
                            "BookAntiFinishValidator_0", "fi-tac", new Object[0]),
                    data.getString("org" + "." + "name"),
                    data.getString("booktype" + "." + "name"),
                    data.getString("curperiod.name"),
                    tacBizEnum.getName()));
        }
    }
}
