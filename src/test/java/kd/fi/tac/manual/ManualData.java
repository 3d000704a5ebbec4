package kd.fi.tac.manual;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

    /** changes fields of a stored business record (key, value, key, value, ...) */
    static void change(long recordId, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "tac_bizrecord");
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** true when the numbers are equal whatever their scale */
    static boolean same(String expected, BigDecimal actual) {
        return actual != null && new BigDecimal(expected).compareTo(actual) == 0;
    }

    /**
     * a verification record as another application hands it over (genmode "ar_settle", verified on
     * 2026-01-20): one entry per side, each naming a business record by billNo and the verified amount
     */
    DynamicObject outsideRecord(String relation, String mainBillNo, String mainAmt, String asstBillNo, String asstAmt) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tac_bizverifyrecord");
        record.set("org", org);
        record.set("genmode", "ar_settle");
        record.set("verifyrelation", relation);
        record.set("verifydate", TestData.date(2026, 1, 20));
        entry(record, "MAIN", mainBillNo, mainAmt);
        entry(record, "ASST", asstBillNo, asstAmt);
        return record;
    }

    private void entry(DynamicObject record, String site, String billNo, String amount) {
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("verifysite", site);
        entry.set("srcbillid", "S-" + billNo);
        entry.set("srcbillentryid", "E-" + billNo);
        entry.set("verifyamt", new BigDecimal(amount));
        entry.set("verifyamtbase", new BigDecimal(amount));
        entry.set("amount", new BigDecimal(amount));
        entry.set("currency", currency);
        entry.set("basecurrency", currency);
        entry.set("isdeductamt", true);
    }

    /** saves verification records through the save operation, as an outside caller does */
    static OperationResult saveRecords(DynamicObject... records) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        return OperationServiceHelper.executeOperate("save", "tac_bizverifyrecord", records, option);
    }

    /** a record of a manual verification (saved through the save operation) of amount on both records */
    DynamicObject manualRecord(long mainId, long asstId, String amount, Date verifyDate) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tac_bizverifyrecord");
        record.set("org", org);
        record.set("booktype", bookType);
        record.set("genmode", "tac_manualverify");
        record.set("verifyrelation", "1");
        record.set("verifydate", verifyDate);
        long[] ids = {mainId, asstId};
        for (int i = 0; i < 2; i++) {
            DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
            entry.set("verifysite", i == 0 ? "MAIN" : "ASST");
            entry.set("bizrecordid", ids[i]);
            entry.set("verifyamt", new BigDecimal(amount));
            entry.set("verifyamtbase", new BigDecimal(amount));
            entry.set("currency", currency);
            entry.set("basecurrency", currency);
            entry.set("isdeductamt", true);
        }
        OperationResult result = saveRecords(record);
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getAllErrorOrValidateInfo().toString());
        }
        return record;
    }
}
