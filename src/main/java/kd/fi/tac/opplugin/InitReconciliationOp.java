/*
 * Declares the bill fields that the initial reconciliation operation loads and hands all checking
 * to ReconcileValidator.
 */
package kd.fi.tac.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.tac.opplugin.validator.ReconcileValidator;

/**
 * 往来初始化对账
 *
 */
public class InitReconciliationOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are added to the fields the operation loads, so ReconcileValidator can read
        // org, book type, periods and account table from each entity.
        List<String> props = e.getFieldKeys();
        props.add("org");
        props.add("booktype");
        props.add("finish");
        props.add("startperiod");
        props.add("curperiod");
        props.add("periodtype");
        props.add("accounttable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This class makes no checks itself; every rule comes from ReconcileValidator.
        e.addValidator(new ReconcileValidator());
    }
}
