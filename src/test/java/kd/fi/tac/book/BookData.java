package kd.fi.tac.book;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.BookHelper;

/**
 * Orgs with general-ledger books (started in January 2024, period type of monthly periods), a
 * current-account setting of one receivable account applying to them, and the tac_book rows that the
 * setting's save created (BookHelper.addBook, as the setting form does after its save).
 */
final class BookData extends TestData.Ledger {
    final long account = TestData.account(accountTable, "1122", "1");
    final List<Long> orgs = new ArrayList<>();
    final List<Long> books = new ArrayList<>();

    private BookData(String... orgNames) {
        super(2024);
        for (String name : orgNames) {
            orgs.add(orgWithLedgerBook(name));
        }
        DynamicObject setting = currentAccountSetting("AC01", "Receivables", orgs.get(0), orgs);
        setting.getDynamicObjectCollection("entry").addNew().set("account", account);
        TestData.succeeded(OperationServiceHelper.executeOperate("save", "tac_account",
                new DynamicObject[] {setting}, OperateOption.create()));
        BookHelper.addBook(new LinkedHashSet<>(orgs),
                BusinessDataServiceHelper.loadSingle(accountTable, "bd_accounttable"));
        for (long org : orgs) {
            books.add(QueryServiceHelper.queryOne("tac_book", "id",
                    new QFilter[] {new QFilter("org", "=", org)}).getLong("id"));
        }
    }

    /** a clean host with this data for organisations of these names */
    static BookData create(String... orgNames) {
        TestData.reset();
        return new BookData(orgNames);
    }

    DynamicObject book(int index) {
        return BusinessDataServiceHelper.loadSingle(books.get(index), "tac_book");
    }

    /** writes book fields directly (a state earlier jobs would have left) */
    void setBook(int index, Map<String, Object> values) {
        DynamicObject book = book(index);
        values.forEach(book::set);
        SaveServiceHelper.save(new DynamicObject[] {book});
    }

    /** a book whose start period is January (not finished) */
    void startedInJanuary(int index) {
        setBook(index, Map.of("startperiod", period(1)));
    }

    /** a book started in January and finished: current period the given month */
    void finished(int index, int curMonth) {
        setBook(index, Map.of("startperiod", period(1), "curperiod", period(curMonth), "finish", true));
    }

    /** an executed regular bad-debt accrual of the book's org in a month */
    void executedAccrual(int index, int month) {
        TestData.save("tac_baddebtaccrue", Map.of("org", orgs.get(index), "booktype", bookType,
                "period", period(month), "isperiod", false, "execstatus", "1"));
    }

    /** the book is held by another run of this business */
    void locked(int index, String business) {
        BizMutexLockHelper.addLock(List.of(orgs.get(index) + "_" + bookType), business, 7L);
    }

    /** a book started in January with an opening balance and the ledger's balance of January (opening and closing) */
    void openingBalanceAgainstLedger(int index, String amount, String ledgerAmount) {
        startedInJanuary(index);
        balance(index, 1, true, amount);
        ledgerBalance(index, 1, ledgerAmount, ledgerAmount);
    }

    /** a current-account balance of the book's org on the receivable account, debit */
    long balance(int index, int month, boolean isPeriod, String amount) {
        Map<String, Object> values = balance(orgs.get(index), month, isPeriod, account);
        values.put("balancedc", "1");
        values.put("balbase", new BigDecimal(amount));
        values.put("balance", new BigDecimal(amount));
        return TestData.save("tac_balance", values);
    }

    static boolean balanceExists(long id) {
        return QueryServiceHelper.exists("tac_balance", new QFilter[] {new QFilter("id", "=", id)});
    }

    /** the general ledger's balance of the receivable account in a month (opening and closing) */
    void ledgerBalance(int index, int month, String begin, String end) {
        TestData.save("gl_balance", Map.of("org", orgs.get(index), "booktype", bookType, "period", period(month),
                "account", account, "currency", currency, "beginlocal", new BigDecimal(begin),
                "endlocal", new BigDecimal(end)));
    }

    /** an opening business record of the book's org (isperiod true, no adjustment class) */
    long openingRecord(int index) {
        return TestData.save("tac_bizrecord", Map.of("org", orgs.get(index), "booktype", bookType, "isperiod", true,
                "adjustclassify", " ", "account", account, "srctype", "BILL", "srcbillid", "9001",
                "amount", new BigDecimal("100"), "amountbase", new BigDecimal("100")));
    }
}
