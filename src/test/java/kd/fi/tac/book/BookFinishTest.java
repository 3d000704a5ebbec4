package kd.fi.tac.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

/** jobs 7 and 8: finish and undo the initialisation of books */
class BookFinishTest {

    private static String operationMessages(ListView list) {
        return String.join("\n", Driver.messages(list, "operation"));
    }

    private static boolean balanceExists(long id) {
        return QueryServiceHelper.exists("tac_balance", new QFilter[] {new QFilter("id", "=", id)});
    }

    @Test
    void finishStartsTheBookWhenItAgreesWithTheLedger() {
        TestData.reset();
        BookData d = new BookData("O1");
        d.setBook(0, Map.of("startperiod", d.period(1)));
        d.balance(0, 1, true, "100");
        d.ledgerBalance(0, 1, "100", "100");
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.get(0));
        Driver.clickItem(list, "finish");

        DynamicObject book = d.book(0);
        assertTrue(book.getBoolean("finish"), Driver.allMessages().toString());
        assertEquals(d.period(1), book.getLong("curperiod.id"));
        assertFalse(QueryServiceHelper.exists("tac_mutexlock", null));
    }

    @Test
    void finishIsRefusedForAnUnbalancedBookOrMissingPreconditions() {
        TestData.reset();
        BookData d = new BookData("O1", "O2", "O3");
        d.setBook(0, Map.of("startperiod", d.period(1)));
        d.balance(0, 1, true, "100");
        d.ledgerBalance(0, 1, "80", "80");
        d.setBook(2, Map.of("startperiod", d.period(1)));
        d.openingRecord(2);
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.toArray());
        Driver.clickItem(list, "finish");

        String messages = operationMessages(list);
        assertTrue(messages.contains("核算组织“O1”、账簿类型“Main book”：与总账对账不平"), messages);
        assertTrue(messages.contains("核算组织“O2”、账簿类型“Main book”：请先进行启用期间设置"), messages);
        assertTrue(messages.contains("核算组织“O3”、账簿类型“Main book”、期间“2024-1”：未进行往来余额初始化"), messages);
        for (int i = 0; i < 3; i++) {
            assertFalse(d.book(i).getBoolean("finish"));
        }
    }

    @Test
    void listedOrgsSkipTheReconciliationCheck() {
        TestData.reset();
        BookData d = new BookData("O1", "O2");
        for (int i = 0; i < 2; i++) {
            d.setBook(i, Map.of("startperiod", d.period(1)));
            d.ledgerBalance(i, 1, "80", "80");
        }
        BookData.customParameter("ignoreReconciliationCheckOrgs", "O1,O9");
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.toArray());
        Driver.clickItem(list, "finish");

        assertTrue(d.book(0).getBoolean("finish"), Driver.allMessages().toString());
        assertFalse(d.book(1).getBoolean("finish"));
        assertTrue(operationMessages(list).contains("核算组织“O2”、账簿类型“Main book”：与总账对账不平"));
    }

    @Test
    void finishChecksTheLedgerBookAndRunningBusiness() {
        TestData.reset();
        BookData d = new BookData("O1", "O2");
        d.setBook(0, Map.of("startperiod", d.period(2)));
        d.setBook(1, Map.of("startperiod", d.period(1)));
        BizMutexLockHelper.addLock(List.of(d.orgs.get(1) + "_" + d.bookType), "坏账计提", 7L);
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.toArray());
        Driver.clickItem(list, "finish");

        String messages = operationMessages(list);
        assertTrue(messages.contains("不在对应会计账簿的启用期间与当前期间范围内"), messages);
        assertTrue(messages.contains("正在执行坏账计提逻辑"), messages);
    }

    @Test
    void antiFinishAsksThenDeletesCurrentBalancesAndReopensTheBook() {
        TestData.reset();
        BookData d = new BookData("O1");
        d.finished(0, 1);
        long opening = d.balance(0, 1, true, "100");
        long current = d.balance(0, 1, false, "30");
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.get(0));
        Driver.clickItem(list, "antifinish");
        Driver.cancel(list);
        assertTrue(d.book(0).getBoolean("finish"));

        Driver.clickItem(list, "antifinish");
        Driver.confirm(list);
        DynamicObject book = d.book(0);
        assertFalse(book.getBoolean("finish"), Driver.allMessages().toString());
        assertEquals(0L, book.getLong("curperiod.id"));
        assertFalse(balanceExists(current));
        assertTrue(balanceExists(opening));
    }

    @Test
    void antiFinishIsRefusedForUnstartedClosedOrAccruedBooks() {
        TestData.reset();
        BookData d = new BookData("O1", "O2", "O3", "O4");
        d.finished(1, 2);
        d.finished(2, 1);
        TestData.save("tac_baddebtaccrue", Map.of("org", d.orgs.get(2), "booktype", d.bookType,
                "period", d.period(1), "isperiod", false, "execstatus", "1"));
        d.finished(3, 1);
        BizMutexLockHelper.addLock(List.of(d.orgs.get(3) + "_" + d.bookType), "关账", 7L);
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.toArray());
        Driver.clickItem(list, "antifinish");

        String messages = operationMessages(list);
        assertTrue(messages.contains("核算组织“O1”、账簿类型“Main book”：未启用，请先结束初始化"), messages);
        assertTrue(messages.contains("核算组织“O2”、账簿类型“Main book”：已关账"), messages);
        assertTrue(messages.contains("核算组织“O3”、账簿类型“Main book”、当前期间“2024-1”：已进行“"), messages);
        assertTrue(messages.contains("核算组织“O4”、账簿类型“Main book”：正在执行关账逻辑"), messages);
        for (int i = 1; i < 4; i++) {
            assertTrue(d.book(i).getBoolean("finish"));
        }
    }
}
