package kd.fi.tac.manual;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.tac.TestData;

/**
 * Data of the manual-verification tests: an organisation with a finished current-account book whose
 * current period is January 2026, a currency, an account, and business records made on it.
 */
final class ManualData {
    final long org;
    final long bookType;
    final long currency;
    final long account;
    final List<Long> periods;
    final long book;

    private ManualData() {
        org = TestData.org("Org M");
        bookType = TestData.bookType();
        currency = TestData.currency();
        periods = TestData.periods(TestData.periodType(), 2026);
        account = TestData.account(TestData.accountTable(), "1122", "1");
        Map<String, Object> values = new HashMap<>();
        values.put("org", org);
        values.put("booktype", bookType);
        values.put("basecurrency", currency);
        values.put("finish", true);
        values.put("startperiod", periods.get(0));
        values.put("curperiod", periods.get(0));
        book = TestData.save("tac_book", values);
    }

    static ManualData create() {
        return new ManualData();
    }

    /** an unverified business record (source bill "S-" + billNo) booked on that January day, rate 1 */
    long record(String billNo, String amount, int day) {
        return record(billNo, amount, "1", day);
    }

    long record(String billNo, String amount, String rate, int day) {
        BigDecimal value = new BigDecimal(amount);
        BigDecimal base = value.multiply(new BigDecimal(rate));
        Map<String, Object> values = new HashMap<>();
        values.put("billno", billNo);
        values.put("org", org);
        values.put("booktype", bookType);
        values.put("account", account);
        values.put("dc", "1");
        values.put("currency", currency);
        values.put("basecurrency", currency);
        values.put("acccurrency", currency);
        values.put("accbasecur", currency);
        values.put("quotation", "0");
        values.put("exchangerate", new BigDecimal(rate));
        values.put("amount", value);
        values.put("amountbase", base);
        values.put("accountoccamt", value);
        values.put("accountoccamtbase", base);
        values.put("unverifyamt", value);
        values.put("unverifyamtbase", base);
        values.put("bizdate", TestData.date(2026, 1, day));
        values.put("bookdate", TestData.date(2026, 1, day));
        values.put("srctype", "BILL");
        values.put("srcbillid", "S-" + billNo);
        values.put("srcbillentryid", "E-" + billNo);
        values.put("adjustclassify", " ");
        values.put("issplit", false);
        values.put("isperiod", false);
        return TestData.save("tac_bizrecord", values);
    }

    static BigDecimal unverified(long recordId) {
        return BusinessDataServiceHelper.loadSingle(recordId, "tac_bizrecord").getBigDecimal("unverifyamt");
    }

    static BigDecimal unverifiedBase(long recordId) {
        return BusinessDataServiceHelper.loadSingle(recordId, "tac_bizrecord").getBigDecimal("unverifyamtbase");
    }

    /** true when the numbers are equal whatever their scale */
    static boolean same(String expected, BigDecimal actual) {
        return actual != null && new BigDecimal(expected).compareTo(actual) == 0;
    }
}
