/*
 * Checks book records before a reconciliation check with the general ledger is started. The
 * general-ledger books for all orgs and book types involved are loaded in one batch. Each record
 * is then rejected if its initialization has already finished, or else if the pre-reconciliation
 * check returns a reason.
 */
package kd.fi.tac.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.tac.common.helper.ReconcileHelper;
import kd.fi.tac.common.utils.CommonUtils;

/** 发起对账检查校验 */
public class ReconcileValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ReconcileValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Long> bookTypeIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            orgIds.add(data.getLong("org.id"));
            bookTypeIds.add(data.getLong("booktype.id"));
        }

        // One batch load is shared by every record's pre-check, in the same way as the
        // finish-initialization check.
        Map<String, DynamicObject> glBookMap = ReconcileHelper.getGlBooks(orgIds, bookTypeIds);

        // 1. 启用后不允许对账
        // 2. 校验是否满足对账条件
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // A finished record is never passed to the pre-check.
            if (data.getBoolean("finish")) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("往来初始化已结束，禁止发起对账检查。",
                                                              "ReconcileValidator_0", "fi-tac", new Object[0]),
                                                data.getString("org.name"),
                                                data.getString("booktype.name")));
            } else {
                // The same pre-check that guards finishing initialization, so a record that passes
                // here meets those conditions at that point.
                String message = ReconcileHelper.beforeReconciliationValidate(data, glBookMap);
                if (!CommonUtils.isEmpty(message)) {
                    // The returned reason is shown as it is, with a full stop added.
                    this.addErrorMessage(dataEntity, message + "。");
                }
            }
        }
    }
}
