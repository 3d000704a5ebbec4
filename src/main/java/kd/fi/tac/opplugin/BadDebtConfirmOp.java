/*
 * Confirms bad-debt accrual schemes. Three validators run in this order: the pre-accrual check,
 * the accrual check, and the base business-execution check for the bad-debt accrual type. The
 * operation loads the scheme's header, aging, account, section and rate fields, and inside the
 * transaction it saves the records unchanged.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.opplugin.validator.AccrualValidator;
import kd.fi.tac.opplugin.validator.BeforeAccrualValidator;
import kd.fi.tac.opplugin.validator.BizExecBaseValidator;

public class BadDebtConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BeforeAccrualValidator());
        e.addValidator(new AccrualValidator());
        // The base validator is given TacBizEnum.BADDEBTACCRUE, so its checks apply to the
        // bad-debt accrual business type.
        e.addValidator(new BizExecBaseValidator(TacBizEnum.BADDEBTACCRUE));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] accrualRecords = e.getDataEntities();
        // The entities are saved as they were loaded and validated, because nothing in this method
        // sets a field before the save.
        SaveServiceHelper.save(accrualRecords);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Besides the header keys, the list names entry-level keys such as account_e, account_g,
        // aginggroup_g, section and endday, so that those rows' columns are present too.
        List<String> list = new ArrayList<>(64);
        list.add("org");
        list.add("period");
        list.add("booktype");
        list.add("periodtype");
        list.add("execstatus");
        list.add("isperiod");
        list.add("aginggroup");
        list.add("frequency");
        list.add("account");
        list.add("agingstartdate");
        list.add("mode");
        list.add("accounttable");
        list.add("account_e");
        list.add("asstacttype");
        list.add("asstactvalue_tag");
        list.add("accrualrate");
        list.add("individualreason");
        list.add("account_g");
        list.add("condition_tag");
        list.add("aginggroup_g");
        list.add("accrualratejson");
        list.add("section");
        list.add("accrualrate_a");
        list.add("endday");

        e.getFieldKeys().addAll(list);
    }
}
