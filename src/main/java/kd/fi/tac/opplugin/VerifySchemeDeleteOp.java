/*
 * After verification schemes are deleted, removes the scheduling plans they reference and the jobs
 * those plans point to, each through the platform delete operation. VerifySchemeLockValidator can
 * refuse the deletion before it runs.
 */
package kd.fi.tac.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.opplugin.validator.VerifySchemeLockValidator;

/**
 * 删除方案时同步删除调度计划及调度作业
 */
public class VerifySchemeDeleteOp extends AbstractOperationServicePlugIn {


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
        // Collecting into a set drops duplicate plan ids when several schemes share one plan.
        Set<String> shedulePlanIdSet = Arrays.stream(entities).map(t -> t.getString("sheduleplanid")).collect(Collectors.toSet());
        if (shedulePlanIdSet.size() > 0) {
            OperateOption option = OperateOption.create();
            // ishasright is passed as "true" on the option used for both the plan deletion and the
            // job deletion.
            option.setVariableValue("ishasright", "true");
            // Job ids are read before the plans are deleted, because once the sch_schedule rows
            // are gone their job field can no longer be queried.
            DynamicObjectCollection jobColl = QueryServiceHelper.query("sch_schedule", "job", new QFilter[]{new QFilter("id", "in", shedulePlanIdSet)});
            OperationServiceHelper.executeOperate("delete", "sch_schedule", shedulePlanIdSet.toArray(), option);
            Set<String> jobs = jobColl.stream().map(j -> j.getString("job")).collect(Collectors.toSet());
            // Jobs are deleted only when the plans yielded at least one job id.
            if (jobs.size() > 0) {
                OperationServiceHelper.executeOperate("delete", "sch_job", jobs.toArray(), option);
            }

        }
    }
}
