/*
 * Ends the initialization of account books. Inside the operation transaction, each book is marked
 * finished and its current period is set to its start period, and then all books are saved
 * together. Keys of the form orgId_booktypeId are locked through BizMutexLockHelper under the
 * first entity's id as task id, and a commit listener releases them on commit or rollback.
 * BookFinishValidator runs first.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.opplugin.validator.BookFinishValidator;

/**
 * 结束初始化（往来账簿初始化动态单据）
 * <p/>
 * 账簿当前期间：设置为账簿启用期间  单据结束初始化状态：“已结束”。
 */
public class BookFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BookFinishValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas.length == 0) {
            return;
        }
        List<String> lockKeyList = new ArrayList<>(datas.length);
        // One task id, taken from the first book, owns every lock in the batch. removeLock later
        // uses the same id and the same key list.
        long taskId = datas[0].getLong("id");
        for (DynamicObject data : datas) {

            lockKeyList.add(data.get("org.id") + "_" + data.get("booktype.id"));

            data.set("finish", true);
            // From here on, a finished book's current period equals its start period, and
            // CloseAccountOp advances it from there.
            data.set("curperiod", data.get("startperiod"));
        }
        BizMutexLockHelper.addLock(
                lockKeyList,
                ResManager.loadKDString("结束初始化", "BookFinishOp_0", "fi-tac"),
                taskId
        );
        TX.addCommitListener(new CommitListener() {

            @Override
            public void onEnded(boolean rollbacked) {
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
        props.add("startperiod");
        props.add("curperiod");
        props.add("periodtype");
        props.add("accounttable");
    }

}
