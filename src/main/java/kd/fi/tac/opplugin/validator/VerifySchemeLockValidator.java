/*
 * Blocks the delete, disable and doverify operations on a verify scheme while a business mutex
 * lock is held under "verifySchemeId_" plus the scheme id. Each operation gets its own message,
 * and any other operation key passes even when the scheme is locked.
 */
package kd.fi.tac.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.tac.common.helper.BizMutexLockHelper;

/**
 *  方案锁校验
 */
public class VerifySchemeLockValidator extends AbstractValidator {

    @Override
    public void validate() {

       String operateKey = this.getOperateKey();
       for(ExtendedDataEntity dataEntity : this.getDataEntities()){
           DynamicObject scheme = dataEntity.getDataEntity();
           // 校验核销方案锁
           String bizName = BizMutexLockHelper.getMutextBizname("verifySchemeId_" + scheme.getLong("id"));
           // An empty biz name means no lock is held, so the scheme passes whatever the operation.
           if(ObjectUtils.isEmpty(bizName)){
               continue;
           }
           if("delete".equals(operateKey)){
                 this.addErrorMessage(dataEntity,ResManager.loadKDString("方案执行中，不允许删除。","VerifySchemeLockValidator_0","fi-tac"));
             continue;
           }
           if("disable".equals(operateKey)){
               this.addErrorMessage(dataEntity,ResManager.loadKDString("方案执行中，不允许禁用。","VerifySchemeLockValidator_1","fi-tac"));
            continue;
           }
           // This is the last branch, so it needs no continue.
           if("doverify".equals(operateKey)){
               this.addErrorMessage(dataEntity,ResManager.loadKDString("方案执行中，请稍后再试。","VerifySchemeLockValidator_2","fi-tac"));
           }

       }
    }

}
