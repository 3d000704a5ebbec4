package kd.fi.tac.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

/** job 11: close and reopen a period of finished books (list tac_closeaccount); job 10: delete a book */
class CloseAccountTest {

    @Test
    void closeMovesToTheNextPeriodAndReopenMovesBackDeletingItsBalances() {
        BookData d = BookData.create("O1", "O2");
        d.finished(0, 1);
        long january = d.balance(0, 1, false, "40");
        ListView list = Driver.openList("tac_closeaccount");
        assertEquals(List.of(d.books.get(0)), TestData.pks(Driver.rows(list)));
        Driver.select(list, d.books.get(0));
        Driver.clickItem(list, "closeaccount");
        assertEquals(d.period(2), d.book(0).getLong("curperiod.id"), Driver.allMessages().toString());

        long february = d.balance(0, 2, false, "55");
        Driver.clickItem(list, "anticloseaccount");
        Driver.confirm(list);
        assertEquals(d.period(1), d.book(0).getLong("curperiod.id"), Driver.allMessages().toString());
        assertFalse(BookData.balanceExists(february));
        assertTrue(BookData.balanceExists(january));
        assertFalse(QueryServiceHelper.exists("tac_mutexlock", null));
    }

    @Test
    void aReopenWhoseSaveFailsStillReleasesItsLocks() throws InterruptedException {
        BookData d = BookData.create("O1");
        d.finished(0, 2);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // another session holds the book row in an open transaction until the reopen has failed on it
        Thread other = new Thread(() -> {
            try (TXHandle tx = TX.requiresNew()) {
                d.setBook(0, Map.of("finish", true));
                held.countDown();
                done.await();
                tx.markRollback();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        held.await();
        ListView list = Driver.openList("tac_closeaccount");
        Driver.select(list, d.books.get(0));
        assertThrows(RuntimeException.class, () -> Driver.clickItem(list, "anticloseaccount"));
        done.countDown();
        other.join();

        assertEquals(d.period(2), d.book(0).getLong("curperiod.id"));
        assertFalse(QueryServiceHelper.exists("tac_mutexlock", null));
    }

    @Test
    void closeIsRefusedWithoutNextPeriodOrWithUnauditedProvisionOrRunningBusiness() {
        BookData d = BookData.create("O1", "O2", "O3");
        d.finished(0, 12);
        d.finished(1, 3);
        TestData.save("tac_badprebill", Map.of("org", d.orgs.get(1), "booktype", d.bookType, "period", d.period(3),
                "isperiod", false, "billstatus", "A"));
        d.finished(2, 3);
        d.locked(2, "核销");
        ListView list = TestData.clickOnList("tac_closeaccount", "closeaccount", d.books.toArray());

        String messages = TestData.operationMessages(list);
        assertTrue(messages.contains("核算组织“O1”、账簿类型“Main book”：不存在关账期间后的期间"), messages);
        assertTrue(messages.contains("核算组织“O2”、账簿类型“Main book”、当前期间“2024-3”：关账失败，存在未审核的"), messages);
        assertTrue(messages.contains("核算组织“O3”、账簿类型“Main book”：正在执行核销逻辑"), messages);
        assertEquals(d.period(12), d.book(0).getLong("curperiod.id"));
        assertEquals(d.period(3), d.book(1).getLong("curperiod.id"));
        assertEquals(d.period(3), d.book(2).getLong("curperiod.id"));
    }

    @Test
    void reopenIsRefusedInTheStartPeriodOrAfterAnAccrualAndCancelKeepsThePeriod() {
        BookData d = BookData.create("O1", "O2", "O3");
        d.finished(0, 1);
        d.finished(1, 4);
        d.executedAccrual(1, 4);
        d.finished(2, 4);
        long april = d.balance(2, 4, false, "10");
        ListView list = TestData.clickOnList("tac_closeaccount", "anticloseaccount", d.books.get(2));
        Driver.cancel(list);
        assertEquals(d.period(4), d.book(2).getLong("curperiod.id"));
        assertTrue(BookData.balanceExists(april));

        Driver.select(list, d.books.get(0), d.books.get(1));
        Driver.clickItem(list, "anticloseaccount");
        String messages = TestData.operationMessages(list);
        assertTrue(messages.contains("核算组织“O1”、账簿类型“Main book”：当前期间=启用期间，无需反关账"), messages);
        assertTrue(messages.contains("核算组织“O2”、账簿类型“Main book”、当前期间“2024-4”：已进行“"), messages);
        assertEquals(d.period(4), d.book(1).getLong("curperiod.id"));
    }

    @Test
    void deleteRemovesAnEmptyBookAndRefusesOneWithRecordsOrBalances() {
        BookData d = BookData.create("O1", "O2", "O3");
        d.openingRecord(1);
        d.balance(2, 1, true, "10");
        d.setBook(2, Map.of("finish", true));
        ListView list = TestData.clickOnList("tac_book", "delete", d.books.toArray());

        String messages = TestData.operationMessages(list);
        assertTrue(messages.contains("核算组织“O2”、账簿类型“Main book”：存在业务记录，不允许删除往来账簿"), messages);
        assertTrue(messages.contains("核算组织“O3”、账簿类型“Main book”：存在往来余额，不允许删除往来账簿"), messages);
        assertTrue(messages.contains("核算组织“O3”、账簿类型“Main book”：已结束初始化，不允许删除往来账簿"), messages);
        assertEquals(d.books.subList(1, 3), TestData.pks(Driver.rows(list)));
    }
}
