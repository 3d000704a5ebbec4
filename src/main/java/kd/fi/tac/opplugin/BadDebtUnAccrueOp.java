/*
 * Reverses bad-debt accrual schemes. After the un-accrual and business-unexecute validators pass,
 * each scheme's execstatus is reset to "0". The plug-in then deletes the tac_badprebill bills and
 * the next-period tac_baddebtaccrue records tied to those scheme ids, and saves the reset schemes.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.opplugin.validator.BizUnExecBaseValidator;
import kd.fi.tac.opplugin.validator.UnAccrualValidator;

public class BadDebtUnAccrueOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = new ArrayList<>(64);
        list.add("org");
        list.add("period");
        list.add("booktype");
        list.add("periodtype");
        list.add("execstatus");
        list.add("mode");
        list.add("isperiod");
        list.add("redbillautoaudit");
        list.add("srcschemeid");
        e.getFieldKeys().addAll(list);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new UnAccrualValidator());
        e.addValidator(new BizUnExecBaseValidator(TacBizEnum.BADDEBTACCRUE));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] accrualRecords = e.getDataEntities();
        // The set holds the schemes' own ids, and both deletes use them to find dependent rows. A
        // HashSet keeps each id once.
        Set<Long> schemeIds = new HashSet<>(accrualRecords.length);
        for (DynamicObject accrualRecord : accrualRecords) {
            schemeIds.add(accrualRecord.getLong("id"));
            // The status change is made in memory only and is written by the save at the end,
            // after both deletes have run.
            accrualRecord.set("execstatus", "0");
        }

        TacHelper.deleteBillBySchemeIds("tac_badprebill", schemeIds);
        // The next-period scheme records are removed as well, so that a reversed scheme leaves no
        // follow-on accrual record behind.
        TacHelper.deleteNextPeriodRecord("tac_baddebtaccrue", schemeIds);
        SaveServiceHelper.save(accrualRecords);
    }
}
