/*
 * Closes the accounting period of account books: once CloseAccountValidator passes, each book's
 * current period is replaced by the next period returned by PeriodHelper. Keys of the form
 * orgId_booktypeId are locked under the first entity's id as task id before saving, and a commit
 * listener releases them when the transaction commits or rolls back.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.opplugin.validator.CloseAccountValidator;

/**
 * 关账
 * <p/>
 * 账簿当前期间转为下一期间
 */
public class CloseAccountOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        CloseAccountValidator v = new CloseAccountValidator();
        e.addValidator(v);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas.length == 0) {
            return;
        }
        List<String> lockKeyList = new ArrayList<>(datas.length);
        long taskId = datas[0].getLong("id");
        // 按当前期间缓存下一期间
        Map<Long, DynamicObject> nextPeriodMap = new HashMap<>(2);
        for (DynamicObject data : datas) {
            Long curperiodId = data.getLong("curperiod.id");

            // 账簿记录期间为空跳过
            if (CommonUtils.isEmpty(curperiodId)) {
                // A book without a current period is neither locked nor advanced, yet it still
                // goes into the save below unchanged.
                continue;
            }

            lockKeyList.add(data.get("org.id") + "_" + data.get("booktype.id"));

            // 记录期间转为下一期间

            DynamicObject nextPeriod;
            if (!nextPeriodMap.containsKey(curperiodId)) {
                nextPeriod = PeriodHelper.getNextPeriod(curperiodId);
                nextPeriodMap.put(curperiodId, nextPeriod);
            } else {
                nextPeriod = nextPeriodMap.get(curperiodId);
            }

            data.set("curperiod", nextPeriod);
        }
        // The key list holds only books that were advanced; if every book was skipped, the list is
        // empty.
        BizMutexLockHelper.addLock(lockKeyList, ResManager.loadKDString("关账", "CloseAccountOp_0", "fi-tac"), taskId);
        TX.addCommitListener(new CommitListener() {

            @Override
            public void onEnded(boolean rollbacked) {
                // Runs on commit and on rollback alike, so the locks never outlive the
                // transaction.
                BizMutexLockHelper.removeLock(lockKeyList, taskId);
            }
        });

        SaveServiceHelper.save(datas);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        props.add("org");
        props.add("booktype");
        props.add("finish");
        props.add("curperiod");
        props.add("curperiod.enddate");
    }

}
