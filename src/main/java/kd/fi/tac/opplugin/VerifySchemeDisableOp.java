/*
 * Once verification schemes are disabled, also disables the scheduling plans they reference
 * through the platform disable operation on sch_schedule. VerifySchemeLockValidator is checked
 * before the scheme operation runs.
 */
package kd.fi.tac.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.opplugin.validator.VerifySchemeLockValidator;

/**
 * @describe: 实现功能 真实的禁用操作
 */
public class VerifySchemeDisableOp extends AbstractOperationServicePlugIn {



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VerifySchemeLockValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("sheduleplanid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Plan ids come from the sheduleplanid field requested in onPreparePropertys; without that
        // key the field would not be loaded. The set removes repeats.
        Set<String> shedulePlanIdSet = Arrays.stream(entities).map(t -> t.getString("sheduleplanid")).collect(Collectors.toSet());
        if (shedulePlanIdSet.size() > 0) {
            OperateOption option = OperateOption.create();
            // The disable call carries ishasright as "true" and runs after the scheme operation's
            // transaction step. Its returned result is not checked.
            option.setVariableValue("ishasright", "true");
            OperationServiceHelper.executeOperate("disable", "sch_schedule", shedulePlanIdSet.toArray(new String[0]), option);
        }
    }
}
