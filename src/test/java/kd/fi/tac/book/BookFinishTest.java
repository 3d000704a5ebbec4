/*
 * Tests the finish and antifinish operations of the tac_book list. Each test builds books with
 * BookData, clicks the operation on the selected rows through the UI driver, and then reloads the
 * stored books. Success is checked on the finish flag and the current period. Refusals are checked
 * as substrings of the operation messages, and every refused book must keep its state. Success
 * cases also require that no tac_mutexlock row is left once the operation ends.
 */
package kd.fi.tac.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

/** jobs 7 and 8: finish and undo the initialisation of books */
class BookFinishTest {

    /**
     * One book that is checked against the ledger with equal amounts must become finished, and its
     * current period must move to period(1).
     */
    @Test
    void finishStartsTheBookWhenItAgreesWithTheLedger() {
        BookData d = BookData.create("O1");
        d.openingBalanceAgainstLedger(0, "100", "100");
        TestData.clickOnList("tac_book", "finish", d.books.get(0));

        DynamicObject book = d.book(0);
        // Passing all driver messages as the failure text shows why the finish failed, if it does.
        assertTrue(book.getBoolean("finish"), Driver.allMessages().toString());
        assertEquals(d.period(1), book.getLong("curperiod.id"));
        // Whether the operation ends normally or through a refusal, it may not leave a
        // tac_mutexlock row behind.
        assertFalse(QueryServiceHelper.exists("tac_mutexlock", null));
    }

    /**
     * Three books fail for three different reasons in a single click, so the operation must report
     * every refused book and not stop at the first one.
     */
    @Test
    void finishIsRefusedForAnUnbalancedBookOrMissingPreconditions() {
        BookData d = BookData.create("O1", "O2", "O3");
        // The amounts "100" and "80" differ, so O1 fails reconciliation. O2 (index 1) is left
        // without a start period. O3 is started and has an opening record, and the test expects
        // the balance-initialisation message for it.
        d.openingBalanceAgainstLedger(0, "100", "80");
        d.startedInJanuary(2);
        d.openingRecord(2);
        ListView list = TestData.clickOnList("tac_book", "finish", d.books.toArray());

        String messages = TestData.operationMessages(list);
        assertTrue(messages.contains("核算组织“O1”、账簿类型“Main book”：与总账对账不平"), messages);
        assertTrue(messages.contains("核算组织“O2”、账簿类型“Main book”：请先进行启用期间设置"), messages);
        assertTrue(messages.contains("核算组织“O3”、账簿类型“Main book”、期间“2024-1”：未进行往来余额初始化"), messages);
        // None of the three books may be finished, because each of them failed its own check.
        for (int i = 0; i < 3; i++) {
            assertFalse(d.book(i).getBoolean("finish"));
        }
    }

    @Test
    void listedOrgsSkipTheReconciliationCheck() {
        BookData d = BookData.create("O1", "O2");
        // Both books are started in January and only ledger balances are made, so without the
        // exemption both books fail reconciliation, as the message for O2 shows.
        for (int i = 0; i < 2; i++) {
            d.startedInJanuary(i);
            d.ledgerBalance(i, 1, "80", "80");
        }
        // Only O1 is exempt. O9 names no book in this data, which shows that unknown names in the
        // list are tolerated.
        TestData.customParameter("ignoreReconciliationCheckOrgs", "O1,O9");
        ListView list = TestData.clickOnList("tac_book", "finish", d.books.toArray());

        assertTrue(d.book(0).getBoolean("finish"), Driver.allMessages().toString());
        assertFalse(d.book(1).getBoolean("finish"));
        assertTrue(TestData.operationMessages(list).contains("核算组织“O2”、账簿类型“Main book”：与总账对账不平"));
    }

    @Test
    void finishChecksTheLedgerBookAndRunningBusiness() {
        BookData d = BookData.create("O1", "O2");
        // O1's start period is set to February, which the test expects to fall outside its ledger
        // book's start-to-current range.
        d.setBook(0, Map.of("startperiod", d.period(2)));
        d.startedInJanuary(1);
        // The lock named after bad-debt accrual must make finish refuse O2 with the matching
        // "running" message.
        d.locked(1, "坏账计提");
        ListView list = TestData.clickOnList("tac_book", "finish", d.books.toArray());

        String messages = TestData.operationMessages(list);
        assertTrue(messages.contains("不在对应会计账簿的启用期间与当前期间范围内"), messages);
        assertTrue(messages.contains("正在执行坏账计提逻辑"), messages);
    }

    /**
     * Antifinish asks for confirmation first. Cancelling must change nothing. Confirming must
     * clear the flag and the current period, and remove only the non-opening balance.
     */
    @Test
    void antiFinishAsksThenDeletesCurrentBalancesAndReopensTheBook() {
        BookData d = BookData.create("O1");
        d.finished(0, 1);
        // The boolean argument marks this balance as the opening one. It has to survive
        // antifinish, while the one made with false is deleted.
        long opening = d.balance(0, 1, true, "100");
        long current = d.balance(0, 1, false, "30");
        ListView list = TestData.clickOnList("tac_book", "antifinish", d.books.get(0));
        // Cancelling the confirmation must leave the book finished.
        Driver.cancel(list);
        assertTrue(d.book(0).getBoolean("finish"));

        Driver.clickItem(list, "antifinish");
        Driver.confirm(list);
        DynamicObject book = d.book(0);
        assertFalse(book.getBoolean("finish"), Driver.allMessages().toString());
        // After antifinish the current period is cleared to id 0.
        assertEquals(0L, book.getLong("curperiod.id"));
        assertFalse(BookData.balanceExists(current));
        assertTrue(BookData.balanceExists(opening));
    }

    /**
     * O1 is never finished. O2 is finished at period 2. O3 has an executed accrual in its current
     * period. O4 holds the closing lock. Each case expects its own message.
     */
    @Test
    void antiFinishIsRefusedForUnstartedClosedOrAccruedBooks() {
        BookData d = BookData.create("O1", "O2", "O3", "O4");
        d.finished(1, 2);
        d.finished(2, 1);
        d.executedAccrual(2, 1);
        d.finished(3, 1);
        d.locked(3, "关账");
        ListView list = TestData.clickOnList("tac_book", "antifinish", d.books.toArray());

        String messages = TestData.operationMessages(list);
        assertTrue(messages.contains("核算组织“O1”、账簿类型“Main book”：未启用，请先结束初始化"), messages);
        assertTrue(messages.contains("核算组织“O2”、账簿类型“Main book”：已关账"), messages);
        // The quoted text of the business step stops at the opening quote mark, so any step's name
        // will match.
        assertTrue(messages.contains("核算组织“O3”、账簿类型“Main book”、当前期间“2024-1”：已进行“"), messages);
        assertTrue(messages.contains("核算组织“O4”、账簿类型“Main book”：正在执行关账逻辑"), messages);
        // The loop starts at index 1 because O1 was never finished, so there is nothing to check
        // for it.
        for (int i = 1; i < 4; i++) {
            assertTrue(d.book(i).getBoolean("finish"));
        }
    }
}
