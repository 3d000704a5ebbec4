/*
 * Sets a new period on every selected record during the modify-period operation, after
 * ModifyPeriodValidator has checked them. The target period id arrives as the operation option
 * variable periodId.
 */
package kd.fi.tac.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.opplugin.validator.ModifyPeriodValidator;

/**
 * 修改期间-操作插件
 *
 */
public class ModifyPeriodOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("srcschemeid");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("booktype");
        e.getFieldKeys().add("isperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ModifyPeriodValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        // periodId must be present and numeric, because Long.parseLong fails on null or on text
        // such as "abc", which aborts the transaction.
        String periodId = this.getOption().getVariableValue("periodId");
        for(DynamicObject data : datas) {
            data.set("period", Long.parseLong(periodId));
        }
        // The records are saved explicitly here, inside the operation transaction, so the new
        // period is written together with the rest of the operation.
        SaveServiceHelper.save(datas);
    }
}
