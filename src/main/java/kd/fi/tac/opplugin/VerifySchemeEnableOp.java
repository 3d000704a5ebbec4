/*
 * After verification schemes are enabled, enables the scheduling plans they reference through the
 * platform enable operation on sch_schedule.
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

/**
 * @describe: 实现功能 真实的启用操作
 */
public class VerifySchemeEnableOp extends AbstractOperationServicePlugIn {



    /**
     * No validator is registered, so enabling runs without the lock check that the delete, disable
     * and execute operations add.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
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
        // One entry for each distinct sheduleplanid among the enabled schemes. The field must be
        // listed in onPreparePropertys for this read to see it.
        Set<String> shedulePlanIdSet = Arrays.stream(entities).map(t -> t.getString("sheduleplanid")).collect(Collectors.toSet());
        if (shedulePlanIdSet.size() > 0) {
            OperateOption option = OperateOption.create();
            // ishasright "true" is set on the option passed to the enable call, and the operation
            // result is not checked.
            option.setVariableValue("ishasright", "true");
            OperationServiceHelper.executeOperate("enable", "sch_schedule", shedulePlanIdSet.toArray(new String[0]), option);
        }
    }
}
