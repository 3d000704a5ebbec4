/*
 * Runs the accrual checks for each bad-debt accrual record, using messages built by
 * BadDebtAccrueHelper. On the "accrual" operation the first-accrual check runs first, and an error
 * from it suppresses the account check. For any other operation, or when the first-accrual check
 * passes, only the account check decides.
 */
package kd.fi.tac.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 计提校验器
 */
public class AccrualValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject badDebtAccrue = entity.getDataEntity();
            String firstAccrueErrorMsg;
            // The helper is only called, and the message only assigned, when the operation is
            // "accrual", because the && short-circuits; any empty message is treated as passing.
            if ("accrual".equals(operateKey) && !CommonUtils.isEmpty(
                    firstAccrueErrorMsg = BadDebtAccrueHelper.firstAccrueValidator(badDebtAccrue))){
                addErrorMessage(entity, firstAccrueErrorMsg);
            } else {
                String accountErrorMsg = BadDebtAccrueHelper.accountValidator(badDebtAccrue);
                if (! CommonUtils.isEmpty(accountErrorMsg)) {
                    addErrorMessage(entity, accountErrorMsg);
                }
            }

        }
    }
}
