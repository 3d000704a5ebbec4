package kd.fi.tac.book;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.BookHelper;

/**
 * Orgs with general-ledger books (started in January 2024, period type of monthly periods), a
 * current-account setting of one receivable account applying to them, and the tac_book rows that the
 * setting's save created (BookHelper.addBook, as the setting form does after its save).
 */
final class BookData {
    final long periodType = TestData.periodType();
    final List<Long> periods = TestData.periods(periodType, 2024);
    final long currency = TestData.currency();
    final long bookType = TestData.bookType();
    final long accountTable = TestData.accountTable();
    final long account = TestData.account(accountTable, "1122", "1");
    final List<Long> orgs = new ArrayList<>();
    final List<Long> books = new ArrayList<>();

    BookData(String... orgNames) {
        for (String name : orgNames) {
            long org = TestData.org(name);
            orgs.add(org);
            TestData.ledgerBook(org, bookType, periodType, currency, accountTable, periods.get(0));
        }
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("tac_account");
        setting.set("number", "AC01");
        setting.set("name", "Receivables");
        setting.set("org", orgs.get(0));
        setting.set("accounttable", accountTable);
        setting.getDynamicObjectCollection("entry").addNew().set("account", account);
        for (long org : orgs) {
            setting.getDynamicObjectCollection("orgentry").addNew().set("applyorg", org);
        }
        OperationResult saved = OperationServiceHelper.executeOperate("save", "tac_account",
                new DynamicObject[] {setting}, OperateOption.create());
        if (!saved.isSuccess()) {
            throw new IllegalStateException("tac_account not saved: " + saved.getMessage());
        }
        Set<Long> orgIds = new LinkedHashSet<>(orgs);
        BookHelper.addBook(orgIds, BusinessDataServiceHelper.loadSingle(accountTable, "bd_accounttable"));
        for (long org : orgs) {
            books.add(QueryServiceHelper.queryOne("tac_book", "id",
                    new QFilter[] {new QFilter("org", "=", org)}).getLong("id"));
        }
    }

    long period(int month) {
        return periods.get(month - 1);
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

    /** a book started in January and finished: current period the given month */
    void finished(int index, int curMonth) {
        setBook(index, Map.of("startperiod", period(1), "curperiod", period(curMonth), "finish", true));
    }

    /** a current-account balance of the book's org on the receivable account, debit */
    long balance(int index, int month, boolean isPeriod, String amount) {
        Map<String, Object> values = new HashMap<>();
        values.put("org", orgs.get(index));
        values.put("booktype", bookType);
        values.put("periodtype", periodType);
        values.put("period", period(month));
        values.put("isperiod", isPeriod);
        values.put("account", account);
        values.put("balancedc", "1");
        values.put("balbase", new BigDecimal(amount));
        values.put("balance", new BigDecimal(amount));
        return TestData.save("tac_balance", values);
    }

    /** the general ledger's balance of the receivable account in a month (opening and closing) */
    void ledgerBalance(int index, int month, String begin, String end) {
        TestData.save("gl_balance", Map.of("org", orgs.get(index), "booktype", bookType, "period", period(month),
                "account", account, "currency", currency, "beginlocal", new BigDecimal(begin),
                "endlocal", new BigDecimal(end)));
    }

    /** an opening business record of the book's org (isperiod true, no adjustment class) */
    long openingRecord(int index) {
        Map<String, Object> values = new HashMap<>();
        values.put("org", orgs.get(index));
        values.put("booktype", bookType);
        values.put("isperiod", true);
        values.put("adjustclassify", " ");
        values.put("account", account);
        values.put("srctype", "BILL");
        values.put("srcbillid", "9001");
        values.put("amount", new BigDecimal("100"));
        values.put("amountbase", new BigDecimal("100"));
        return TestData.save("tac_bizrecord", values);
    }

    /** sets a custom parameter of the app (row 0 of tac_configinfo) */
    static void customParameter(String name, String value) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(0L, "tac_configinfo");
        config.set("cusparam_tag", "[{\"parmname\":\"" + name + "\",\"parmvalue\":\"" + value + "\"}]");
        SaveServiceHelper.save(new DynamicObject[] {config});
    }
}
