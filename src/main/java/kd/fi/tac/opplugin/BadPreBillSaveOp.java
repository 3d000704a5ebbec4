/*
 * Recalculates the amount totals of bad-debt provision bills inside the save transaction. The
 * operation loads the header, entry and sub-entry amount fields, along with identifying fields, so
 * the recalculation has them. Bills flagged iswrittenoffbill are left as they are.
 */
package kd.fi.tac.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;

public class BadPreBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys span three levels: header amounts ending in "base", entry amounts ending in
        // "_e" and sub-entry amounts ending in "_sub". With them loaded, the entities given to
        // beginOperationTransaction carry the values the totals come from.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("booktype");
        fieldKeys.add("periodtype");
        fieldKeys.add("period");
        fieldKeys.add("basecurrency");
        fieldKeys.add("currency");
        fieldKeys.add("iswrittenoffbill");
        fieldKeys.add("standardamtbase");
        fieldKeys.add("curaccruedamtbase");
        fieldKeys.add("lastaccruedamtbase");
        fieldKeys.add("curaccrualamtbase");
        fieldKeys.add("subentry");
        fieldKeys.add("currency_sub");
        fieldKeys.add("account_sub");
        fieldKeys.add("accrualrate");
        fieldKeys.add("accrualrate_sub");
        fieldKeys.add("standardamt_sub");
        fieldKeys.add("standardamtbase_sub");
        fieldKeys.add("curaccruedamt_sub");
        fieldKeys.add("curaccruedamtbase_sub");
        fieldKeys.add("lastaccruedamt_sub");
        fieldKeys.add("lastaccruedamtbase_sub");
        fieldKeys.add("curaccrualamt_sub");
        fieldKeys.add("curaccrualamtbase_sub");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcbillentryid");

        fieldKeys.add("standardamt_e");
        fieldKeys.add("standardamt_e");
        fieldKeys.add("standardamtbase_e");
        fieldKeys.add("curaccruedamt_e");
        fieldKeys.add("curaccruedamtbase_e");
        fieldKeys.add("lastaccruedamt_e");
        fieldKeys.add("lastaccruedamtbase_e");
        fieldKeys.add("curaccrualamt_e");
        fieldKeys.add("curaccrualamtbase_e");
        fieldKeys.add("account");
        fieldKeys.add("currency");
        fieldKeys.add("quotation");
        fieldKeys.add("exchangerate");
        fieldKeys.add("isperiod");
        fieldKeys.add("remark_e");
        fieldKeys.add("section");
        fieldKeys.add("dimensiondesc");
        fieldKeys.add("accrualtype");
        fieldKeys.add("exchangerate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Written-off bills are excluded. A red copy built by BadPreBillAuditOp already had its
        // totals set from its negated sub-entries before it was saved, and is not recalculated
        // here.
        Set<DynamicObject> badPreBills = Arrays.stream(entities).filter(bill -> !bill.getBoolean("iswrittenoffbill")).collect(Collectors.toSet());
        for (DynamicObject bill : badPreBills) {
            // The totals are recomputed on each bill in place, inside the transaction and before
            // the bill is written. The saved totals therefore follow the bill's current sub-entry
            // amounts.
            BadDebtAccrueHelper.setAmtFieldSum(bill);
        }
    }
}
