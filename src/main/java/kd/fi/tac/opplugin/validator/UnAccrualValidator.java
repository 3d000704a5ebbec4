/*
 * Rejects reversing an accrual for any bad-debt accrual record whose execstatus is "0", naming its
 * org, book type and period in the message; every other status passes.
 */
package kd.fi.tac.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 反计提校验器
 */
public class UnAccrualValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject badDebtAccrue = entity.getDataEntity();
            String accrualStatus = badDebtAccrue.getString("execstatus");
            // The org, book type and period are read for every record but are used only to build
            // the message.
            DynamicObject org = badDebtAccrue.getDynamicObject("org");
            DynamicObject bookType = badDebtAccrue.getDynamicObject("booktype");
            DynamicObject period = badDebtAccrue.getDynamicObject("period");
            // 执行状态为0的数据不允许反计提
            if ("0".equals(accrualStatus)) {
                this.addErrorMessage(entity, String.format(
                        ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：已计提的数据，才允许反计提。",
                                "InvoiceAuditOp_0", "fi-tac", new Object[0]),
                                org.getString("name"), bookType.getString("name"), period.getString("name")
                ));
            }
        }
    }
}
