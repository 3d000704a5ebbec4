/*
 * Pre-checks bad-debt accrual records before accrual runs. The last-period bill check is done once
 * for the whole batch through BizValidateHelper, giving a map keyed by accrual record id. The
 * per-record execution-status check then runs in the loop. An execution-status error takes
 * precedence, so the bill-audit message is only added when that check passes.
 */
package kd.fi.tac.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;
import kd.fi.tac.common.helper.BizValidateHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 计提前检查器
 * 1、校验计提方案的执行状态
 * 2、上期计提生成的坏账准备单或红冲单非审核态时，不允许计提
 */
public class BeforeAccrualValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // All records are collected first so the helper can answer for the batch in one call
        // against "tac_badprebill".
        List<DynamicObject> badDebtAccrues = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 校验上期间计提生成的坏账准备单或红冲单,都是已审核的
        Map<Long, Boolean> validateResult =
                BizValidateHelper.valLastPeriodBillAudit(badDebtAccrues, "tac_badprebill");

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject badDebtAccrue = entity.getDataEntity();
            String execStatusErrMsg = BadDebtAccrueHelper.execStatusValidator(badDebtAccrue);
            if (! CommonUtils.isEmpty(execStatusErrMsg)) {
                addErrorMessage(entity, execStatusErrMsg);
            } else if (validateResult.get(badDebtAccrue.getLong("id"))) {
                addErrorMessage(entity, String.format(ResManager.loadKDString(
                        "核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：上期计提生成的坏账准备单或红冲单非审核态，不允许计提。",
                        "BeforeAccrualValidator_0", "fi-tac", new Object[0]),
                        badDebtAccrue.getString("org.name"), badDebtAccrue.getString("booktype.name"),
                        badDebtAccrue.getString("period.name")));
            }
        }

    }
}
