/*
 * Reverses the initialization of account books. Inside the operation transaction, for each book it
 * deletes the non-period balance rows of the book's current period, clears the current period,
 * marks the book unfinished and then saves. Keys of the form orgId_booktypeId are locked through
 * BizMutexLockHelper under the first entity's id as task id, and a commit listener releases them
 * when the transaction ends. Both validators run beforehand.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.List;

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
import kd.fi.tac.opplugin.validator.BizExistValidator;
import kd.fi.tac.opplugin.validator.BookAntiFinishValidator;

/**
 * 反结束初始化（往来账簿反结束初始化动态单据）
 * <p/>
 * 删除账簿当前期间的非期间余额数据  账簿当前期间：清空  单据结束初始化状态：“未结束”。
 */
public class BookAntiFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BookAntiFinishValidator());
        e.addValidator(new BizExistValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        // An empty batch returns before any balance is deleted, any lock is taken or any listener
        // is registered.
        if (datas.length == 0) {
            return;
        }
        List<String> lockKeyList = new ArrayList<>(datas.length);
        long taskId = datas[0].getLong("id");
        for (DynamicObject data : datas) {
            // The filter reads curperiod.id before curperiod is cleared below; reversing that
            // order would filter on an empty period.
            QFilter filter = new QFilter("org", "=", data.get("org.id"));
            filter.and("booktype", "=", data.get("booktype.id"));
            filter.and("period", "=", data.get("curperiod.id"));
            filter.and("isperiod", "=", false);
            DeleteServiceHelper.delete("tac_balance", new QFilter[]{filter});
            lockKeyList.add(data.get("org.id") + "_" + data.get("booktype.id"));
            data.set("finish", false);
            data.set("curperiod", null);
        }
        BizMutexLockHelper.addLock(
                lockKeyList,
                ResManager.loadKDString("反初始化", "BookAntiFinishOp_2", "fi-tac"),
                taskId
        );
        TX.addCommitListener(new CommitListener() {

            @Override
            public void onEnded(boolean rollbacked) {
                // onEnded is called on commit and on rollback alike, so the locks are released
                // whatever the outcome.
                BizMutexLockHelper.removeLock(lockKeyList, taskId);
            }
        });

        SaveServiceHelper.save(datas);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        // org, booktype and curperiod feed both the balance filter and the lock keys.
        props.add("org");
        props.add("booktype");
        props.add("finish");
        props.add("curperiod");
        props.add("startperiod");
    }

}
