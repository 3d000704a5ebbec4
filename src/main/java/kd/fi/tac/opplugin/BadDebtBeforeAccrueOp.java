/*
 * Operation plug-in that adds BeforeAccrualValidator to the operation and asks for the scheme's
 * header fields to be loaded on the entities, so that the validator and the operation can read
 * them.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.tac.opplugin.validator.BeforeAccrualValidator;

public class BadDebtBeforeAccrueOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BeforeAccrualValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = new ArrayList<>();
        list.add("org");
        list.add("period");
        list.add("booktype");
        list.add("periodtype");
        list.add("execstatus");
        list.add("isperiod");
        list.add("srcschemeid");
        // Only keys added to this list are loaded on the data entities, so a field read later must
        // be named here.
        e.getFieldKeys().addAll(list);
    }
}
