/*
 * Runs the reverse of account closing for org and book type records. For each record that has a
 * current period, it deletes that period's tac_balance rows for the record's org and book type,
 * then moves curperiod back to the previous period. Previous-period lookups are cached per period
 * id. It locks org_booktype keys under a task id taken from the first record, registers a commit
 * listener that releases them once the transaction ends, whether it committed or rolled back, and
 * then saves the records.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.opplugin.validator.AntiCloseAccountValidator;
import kd.fi.tac.opplugin.validator.BizExistValidator;

public class AntiCloseAccountOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AntiCloseAccountValidator());
        e.addValidator(new BizExistValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] datas = e.getDataEntities();
        // With no records there is nothing to delete or lock.
        if (datas.length == 0) {
            return;
        }
        List<String> lockKeyList = new ArrayList<>(datas.length);
        // The first record's id is the lock owner, used for both adding and removing the locks.
        long taskId = datas[0].getLong("id");
        Map<Long, DynamicObject> prePeriodMap = new HashMap<>(2);
        for (DynamicObject data : datas) {
            Long curperiodId = data.getLong("curperiod.id");
            // Records without a current period are skipped entirely: no balance deletion, no lock
            // and no period change.
            if (!CommonUtils.isEmpty(curperiodId)) {
                //删除当前会计期间的余额数据
                QFilter filter = new QFilter("org", "=", data.get("org.id"));
                filter.and("booktype", "=", data.get("booktype.id"));
                filter.and("period", "=", data.get("curperiod.id"));
                DeleteServiceHelper.delete("tac_balance", new QFilter[]{filter});
                //记录加锁的键：主体_账簿类型
                lockKeyList.add(data.get("org.id") + "_" + data.get("booktype.id"));
                //获取上一期间
                DynamicObject prePeriod;
                // The cache avoids repeating the PeriodHelper lookup when several records share
                // the same current period.
                if (!prePeriodMap.containsKey(curperiodId)) {
                    prePeriod = PeriodHelper.getPrevPeriod(curperiodId);
                    prePeriodMap.put(curperiodId, prePeriod);
                } else {
                    prePeriod = prePeriodMap.get(curperiodId);
                }
                //当前期间改为上一期间
                data.set("curperiod", prePeriod);
            }
        }
        //加锁
        BizMutexLockHelper.addLock(lockKeyList, ResManager.loadKDString("反关账", "AntiCloseAccountOp_0", "fi-tac", new Object[0]), taskId);

        // onEnded fires after either commit or rollback, so the locks are always released once the
        // transaction finishes, also when the save below fails.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                //解锁
                BizMutexLockHelper.removeLock(lockKeyList, taskId);
            }
        });

        // Persists the moved curperiod values in the same transaction as the balance deletions.
        SaveServiceHelper.save(datas);

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // curperiod, org and booktype must be loaded for the loop above; the other fields are
        // loaded for the validators.
        List<String> props = e.getFieldKeys();
        props.add("org");
        props.add("booktype");
        props.add("finish");
        props.add("startperiod");
        props.add("curperiod");

    }
}
