/*
 * Rejects each record whose org and book type pair already has another business operation running,
 * as reported by the mutex lock helper. The error names the org, the book type and that business.
 */
package kd.fi.tac.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * @Description 有另外的业务操作，则提示，要求换一个业务
 */
public class BizExistValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // The helper is asked once per record, with the key formed from the raw org and book
            // type id values as "org_booktype"; this validator makes no batched call.
            String bizName = BizMutexLockHelper.getMutextBizname(data.get("org.id") + "_" + data.get("booktype.id"));
            if (!CommonUtils.isEmpty(bizName)) {
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：正在执行%3$s逻辑，请稍后再试。",
                            "BizExistValidator_0", "fi-tac"
                            , new Object[0]),
                        data.getString("org.name"), data.getString("booktype.name"), bizName));
            }
        }

    }
}
