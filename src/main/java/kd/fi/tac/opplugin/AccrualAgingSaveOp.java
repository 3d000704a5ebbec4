/*
 * Runs the save operation of an accrual aging scheme, registering AccrualAgingValidator and
 * keeping the default flag unique inside the transaction. When the saved scheme is marked default,
 * the other default schemes visible to its use org that share its group type are loaded, set to
 * non-default and saved. onPreparePropertys adds the fields that the validator and this logic
 * read.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.opplugin.validator.AccrualAgingValidator;

public class AccrualAgingSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AccrualAgingValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Each entity in the operation is checked; a default one clears the other defaults.
        for (DynamicObject accrualAging : dataEntities) {

        String entityId = accrualAging.getDataEntityType().getName();

        boolean isDefault = accrualAging.getBoolean("isdefault");
        if (isDefault) {
            //如果是默认方案，那么其他默认的方案要置为 非默认方案
            List<DynamicObject> updateAgings = new ArrayList<>(8);
            String groupType = accrualAging.getString("grouptype");
            Long useorgId = accrualAging.getLong("useorg.id");
            QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
            // The scheme being saved is excluded, so it keeps its own default flag.
            filter.and("id", "!=", accrualAging.getLong("id"));
            // A group type containing both "0" and "1" skips the group filter, clearing every
            // other default; otherwise only schemes whose grouptype ftlike-matches this one are
            // cleared.
            boolean groupFilter = groupType.contains("0") && groupType.contains("1");
            if (!groupFilter) {
                filter.and("grouptype", "ftlike", groupType);
            }
            // Querying through the use org limits the search to base data that this org can see.
            DynamicObjectCollection agings = BaseDataServiceHelper.queryBaseData(entityId, useorgId, filter, "id");
            List<Long> agingId = new ArrayList<>(8);
            for (DynamicObject aging : agings) {
                agingId.add(aging.getLong("id"));
            }

            // Only isdefault is loaded, because it is the only field changed before saving.
            DynamicObject[] accrualAgings = BusinessDataServiceHelper.load(entityId, "isdefault",
                    new QFilter[]{new QFilter("id", "in", agingId)});

            for (DynamicObject aging : accrualAgings) {
                aging.set("isdefault", Boolean.FALSE);
                updateAgings.add(aging);
            }

            // Runs inside the same transaction, so a failed save of the current scheme also rolls
            // back these updates.
            SaveServiceHelper.save(updateAgings.toArray(new DynamicObject[0]));

        }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These fields are loaded onto the entities so the validator and the default handling can
        // read them.
        List<String> props = e.getFieldKeys();
        props.add("status");
        props.add("isdefault");
        props.add("enable");
        props.add("grouptype");
        props.add("groupbasis");
        props.add("startday");
        props.add("endday");

    }
}
