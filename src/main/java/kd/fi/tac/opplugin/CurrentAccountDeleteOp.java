/*
 * After current-account items are deleted, removes the account books of every org listed in each
 * item's org entry under that item's account table. Failures to delete books are logged rather
 * than thrown, so they do not undo the item deletion.
 */
package kd.fi.tac.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.tac.common.helper.BookHelper;

/**
 * 往来核算项目删除操作
 */
public class CurrentAccountDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CurrentAccountDeleteOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            Long accountTableId = data.getLong("accounttable.id");
            DynamicObjectCollection orgEntry = data.getDynamicObjectCollection("orgentry");
            // The set drops duplicate org rows, so an org listed twice is passed only once.
            Set<Long> orgIds = new HashSet<>(16);
            for (DynamicObject org : orgEntry) {
                orgIds.add(org.getLong("applyorg.id"));
            }
            // An item with no org rows deletes no books.
            if (orgIds.size() > 0) {
                deleteBooks(orgIds, accountTableId);
            }
        }
    }

    /**
     * 删除核算组织在该科目表下的往来账簿，失败时记录日志
     */
    public void deleteBooks(Set<Long> orgIds, Long accountTableId) {
        OperationResult result = BookHelper.deleteBook(orgIds, accountTableId);
        // A null result is treated as nothing to report. An unsuccessful result is logged at info
        // level with the orgs, the table and the message.
        if (result != null && !result.isSuccess()) {
            logger.info("org:" + orgIds + " accounttable:" + accountTableId + " delete book fail fail reason:"
                    + result.getMessage());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("accounttable");
        fieldKeys.add("account");
        // Loads accounttable and orgentry.applyorg, which endOperationTransaction reads.
        fieldKeys.add("orgentry.applyorg");
    }

}
