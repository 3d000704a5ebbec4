/*
 * Tests deleting balance rows of tac_balance, both from the list and through the delete operation.
 * Each test saves rows with the balance helper, deletes them, and then checks the returned
 * messages and whether each row still exists. A refusal applies per row, so in one call the
 * allowed rows are removed while the refused ones stay. A mutex lock held on the organisation and
 * book type blocks deletion until the lock is removed.
 */
package kd.fi.tac.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

/** job 15: deleting balances */
class BalanceDeleteTest {

    /**
     * Saves one balance of 10 for the fixture's organisation and account in the given month, as an
     * opening or a period balance, and returns the new id.
     */
    static long balance(RecordData data, int month, boolean opening) {
        Map<String, Object> values = data.balance(data.org, month, opening, data.account);
        values.put("balance", TestData.amount("10"));
        return TestData.save("tac_balance", values);
    }

    /**
     * Runs the delete operation on the ids and turns its messages into one string, so a run
     * without messages gives "[]", which the lock test relies on.
     */
    static String delete(Object... ids) {
        OperationResult result = OperationServiceHelper.executeOperate("delete", "tac_balance", ids,
                OperateOption.create());
        return String.valueOf(TestData.messages(result));
    }

    @Test
    void listDeletesTheOpeningBalancesOfABookStillInInitialisation() {
        RecordData data = RecordData.create();
        long opening = balance(data, 1, true);
        ListView list = TestData.clickOnList("tac_balance", "delete", opening);
        assertFalse(QueryServiceHelper.exists("tac_balance", opening), String.valueOf(Driver.messages(list)));
    }

    @Test
    void openingBalancesOfAFinishedBookAndBalancesOfClosedPeriodsStay() {
        RecordData data = RecordData.create();
        long opening = balance(data, 1, true);
        long january = balance(data, 1, false);
        long february = balance(data, 2, false);
        // The assertions below expect month 1 to count as closed and month 2 as still open after
        // this call, so only the February row is deleted.
        data.finishBook(2);
        String texts = delete(opening, january, february);
        assertTrue(texts.contains("期间“2024-1”：已结束初始化，不允许删除期初往来余额"), texts);
        assertTrue(texts.contains("期间“2024-1”：已关账，不允许删除往期往来余额"), texts);
        assertTrue(QueryServiceHelper.exists("tac_balance", january));
        assertFalse(QueryServiceHelper.exists("tac_balance", february));
    }

    @Test
    void balancesOfABookThatAnotherRunHoldsStay() {
        RecordData data = RecordData.create();
        long opening = balance(data, 1, true);
        // The key is the organisation id, an underscore and the book type id; removing it with the
        // same key and lock value 1 lets the next delete run with no messages.
        BizMutexLockHelper.addLock(List.of(data.org + "_" + data.bookType), "获取往来余额", 1L);
        assertTrue(delete(opening).contains("正在执行获取往来余额逻辑"));
        BizMutexLockHelper.removeLock(List.of(data.org + "_" + data.bookType), 1L);
        assertEquals("[]", delete(opening));
    }
}
