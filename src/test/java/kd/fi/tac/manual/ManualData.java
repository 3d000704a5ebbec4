package kd.fi.tac.manual;

import java.math.BigDecimal;
import java.util.Date;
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
final class ManualData extends TestData.Ledger {
    final long org;
    final long account;
    final long book;

    private ManualData() {
        super(2026);
        org = TestData.org("Org M");
        account = TestData.account(accountTable, "1122", "1");
        book = bookStartedInFirstPeriod(org, true);
    }

    /** a clean host with this data */
    static ManualData create() {
        TestData.reset();
        return new ManualData();
    }

    /** an unverified business record (source bill "S-" + billNo) booked on that January day, rate 1 */
    long record(String billNo, String amount, int day) {
        return record(billNo, amount, "1", day);
    }

    long record(String billNo, String amount, String rate, int day) {
        Map<String, Object> values = unverifiedRecord(org, billNo, account, "1", amount, rate, day);
        values.put("acccurrency", currency);
        values.put("accbasecur", currency);
        values.put("accountoccamt", values.get("amount"));
        values.put("accountoccamtbase", values.get("amountbase"));
        values.put("srcbillid", "S-" + billNo);
        values.put("srcbillentryid", "E-" + billNo);
        return TestData.save("tac_bizrecord", values);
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
        outsideEntry(record, "MAIN", mainBillNo, mainAmt);
        outsideEntry(record, "ASST", asstBillNo, asstAmt);
        return record;
    }

    private void outsideEntry(DynamicObject record, String site, String billNo, String amount) {
        DynamicObject entry = entry(record, site, amount);
        entry.set("srcbillid", "S-" + billNo);
        entry.set("srcbillentryid", "E-" + billNo);
        entry.set("amount", new BigDecimal(amount));
    }

    /** an entry of a verification record: the side and the verified amount, deducted from the record */
    private DynamicObject entry(DynamicObject record, String site, String amount) {
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("verifysite", site);
        entry.set("verifyamt", new BigDecimal(amount));
        entry.set("verifyamtbase", new BigDecimal(amount));
        entry.set("currency", currency);
        entry.set("basecurrency", currency);
        entry.set("isdeductamt", true);
        return entry;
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
        entry(record, "MAIN", amount).set("bizrecordid", mainId);
        entry(record, "ASST", amount).set("bizrecordid", asstId);
        TestData.succeeded(saveRecords(record));
        return record;
    }
}
