/*
 * Runs the bad-debt accrual operation. Unless the option variable "ignorevalidator" is "true", it
 * registers the pre-accrual, accrual and business-execution validators. After the transaction it
 * builds one CommonParam per record, holding the org id, book type id, record id and ignorecheck
 * "true". It passes all of them to a BatchFrameEngine for "baddebtaccrue", and any failure there
 * is rethrown as a KDBizException carrying the original message. onPreparePropertys loads the
 * scheme, entry and rate fields the validators and the engine need.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.opplugin.validator.AccrualValidator;
import kd.fi.tac.opplugin.validator.BeforeAccrualValidator;
import kd.fi.tac.opplugin.validator.BizExecBaseValidator;

public class BadDebtAccrueOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The default "false" applies when the variable is absent; any value other than exactly
        // "true" keeps all three validators.
        String ignoreValidator = (String) getOption().getVariableValue("ignorevalidator", "false");
        if (!"true".equals(ignoreValidator)) {
            e.addValidator(new BeforeAccrualValidator());
            e.addValidator(new AccrualValidator());
            e.addValidator(new BizExecBaseValidator(TacBizEnum.BADDEBTACCRUE));
        }

    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        List<CommonParam> paramList = new ArrayList<>(entities.length);
        for (DynamicObject badDebtAccrue : entities) {
            CommonParam param = new CommonParam();
            param.put("org", badDebtAccrue.getLong("org.id"));
            param.put("booktype", badDebtAccrue.getLong("booktype.id"));
            param.put("badDebtAccrueId", badDebtAccrue.getLong("id"));
            // ignorecheck is passed as the string "true" for every record.
            param.put("ignorecheck", "true");
            paramList.add(param);
        }

        try {
            // One engine instance processes the parameters of all records in a single call.
            BatchFrameEngine batchFrameEngine = new BatchFrameEngine("baddebtaccrue");
            batchFrameEngine.process(paramList);

        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack trace is printed, and only the message is carried into the business
            // exception shown to the user.
            throw new KDBizException(ex.getMessage());
        }
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 64 is only an initial capacity; the names are appended to the operation's field keys in
        // one step.
        List<String> list = new ArrayList<>(64);
        list.add("org");
        list.add("booktype");
        list.add("periodtype");
        list.add("period");
        list.add("execstatus");
        list.add("isperiod");
        list.add("aginggroup");
        list.add("frequency");
        list.add("account");
        list.add("agingstartdate");
        list.add("mode");
        list.add("accounttable");
        list.add("srcschemeid");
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
