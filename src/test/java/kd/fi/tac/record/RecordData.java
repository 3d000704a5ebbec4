package kd.fi.tac.record;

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
 * A host with one organisation, monthly periods of 2024, a currency, the main book type, an account
 * table with a current account (1122, debit) and an ordinary one (6001), the general-ledger book, a
 * customer dimension with one customer, the current-account setting of 1122 (funds "AR", accounted by
 * customer) and the organisation's current-account book starting in January.
 */
final class RecordData extends TestData.Ledger {
    final long org;
    final long account;
    final long otherAccount;
    final long book;
    final long customerType;
    final long customerDimension;
    final long customer;

    private RecordData() {
        super(2024);
        org = orgWithLedgerBook("ORG1");
        account = TestData.account(accountTable, "1122", "1");
        otherAccount = TestData.account(accountTable, "6001", "-1");
        customerType = TestData.save("bd_asstacttype", Map.of("number", "0001", "name", "Customer",
                "valuetype", "1", "valuesource", "bd_customer", "enable", "1"));
        customerDimension = TestData.save("tac_dimension", Map.of("number", "D01", "name", "Customer",
                "enable", "1", "dimensiontype", "basedata", "dimensionsrc", "bd_customer",
                "asstacttype", customerType, "balancefield", "customer"));
        customer = TestData.customer("C01", "Customer 1");
        currentAccount(account, "AR");
        book = book(org, Map.of("startperiod", period(1), "finish", false));
    }

    /** a clean host with this data */
    static RecordData create() {
        TestData.reset();
        return new RecordData();
    }

    /** the current-account setting of the organisation's account table with one account */
    long currentAccount(long accountId, String funds) {
        DynamicObject setting = currentAccountSetting("TA" + accountId, "Current accounts", org, List.of(org));
        setting.set("enable", "1");
        DynamicObject row = setting.getDynamicObjectCollection("entry").addNew();
        row.set("account", accountId);
        row.set("tacfunds", funds);
        row.getDynamicObjectCollection("accountingdim").addNew().set("fbasedataid_id", customerDimension);
        SaveServiceHelper.save(new DynamicObject[] {setting});
        return setting.getLong("id");
    }

    /** a second current account (1123, debit) with its own setting (funds "AR2") */
    long secondCurrentAccount() {
        long second = TestData.account(accountTable, "1123", "1");
        currentAccount(second, "AR2");
        return second;
    }

    /** the book finishes initialisation; its current period is the given month (1-based) */
    void finishBook(int month) {
        DynamicObject tacBook = BusinessDataServiceHelper.loadSingle(book, "tac_book");
        tacBook.set("finish", true);
        tacBook.set("curperiod", period(month));
        SaveServiceHelper.save(new DynamicObject[] {tacBook});
    }

    /** the values of a business record from a bill (srctype BILL) of 100 on the current account */
    Map<String, Object> record(String billNo, Date bookDate, boolean opening) {
        Map<String, Object> values = new HashMap<>();
        values.put("billno", billNo);
        values.put("org", org);
        values.put("booktype", bookType);
        values.put("bizdate", bookDate);
        values.put("bookdate", bookDate);
        values.put("srctype", "BILL");
        values.put("srcbillentity", "ar_revcfmbill");
        values.put("srcbillid", "9001");
        values.put("srcbillentryid", "0");
        values.put("srcbillno", "AR-" + billNo);
        values.put("currency", currency);
        values.put("basecurrency", currency);
        values.put("amount", new BigDecimal("100"));
        values.put("amountbase", new BigDecimal("100"));
        values.put("exchangerate", BigDecimal.ONE);
        values.put("account", account);
        values.put("dc", "1");
        values.put("acccurrency", currency);
        values.put("accbasecur", currency);
        values.put("accountoccamt", new BigDecimal("100"));
        values.put("accountoccamtbase", new BigDecimal("100"));
        values.put("voucherrate", BigDecimal.ONE);
        values.put("voucherquotation", "1");
        values.put("tacfunds", "AR");
        values.put("customer", customer);
        values.put("isperiod", opening);
        return values;
    }

    /** the values without the account side (account, direction, account currencies and amounts, voucher rate) */
    static Map<String, Object> withoutAccountSide(Map<String, Object> values) {
        for (String key : new String[] {"account", "dc", "acccurrency", "accbasecur", "accountoccamt",
                "accountoccamtbase", "voucherrate", "voucherquotation"}) {
            values.remove(key);
        }
        return values;
    }

    /** saves a business record with these values through the save operation (with option variables) */
    static OperationResult saveRecord(Map<String, Object> values, Map<String, String> variables) {
        OperateOption option = OperateOption.create();
        variables.forEach(option::setVariableValue);
        return OperationServiceHelper.executeOperate("save", "tac_bizrecord",
                new DynamicObject[] {newRecord(values)}, option);
    }

    static OperationResult saveRecord(Map<String, Object> values) {
        return saveRecord(values, Map.of());
    }

    /** the id of a business record saved through the save operation */
    static long savedRecordId(Map<String, Object> values, Map<String, String> variables) {
        return (Long) saveRecord(values, variables).getSuccessPkIds().get(0);
    }

    static long savedRecordId(Map<String, Object> values) {
        return savedRecordId(values, Map.of());
    }

    /** a balance of the record in January (only org, book type, period and record) */
    long balanceOfRecord(long bizRecordId) {
        return TestData.save("tac_balance", Map.of("org", org, "booktype", bookType, "period", period(1),
                "bizrecordid", bizRecordId));
    }

    /** a new (unsaved) business record with these values */
    static DynamicObject newRecord(Map<String, Object> values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tac_bizrecord");
        values.forEach(record::set);
        return record;
    }

    /** a verification record of the organisation whose entry refers to the business record (stored directly) */
    long verification(long bizRecordId, Date verifyDate, BigDecimal amount, String dc) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tac_bizverifyrecord");
        record.set("billno", "V" + bizRecordId);
        record.set("org", org);
        record.set("booktype", bookType);
        record.set("verifydate", verifyDate);
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("bizrecordid", bizRecordId);
        entry.set("account", account);
        entry.set("dc", dc);
        entry.set("accverifyamt", amount);
        entry.set("accverifyamtbase", amount);
        entry.set("isdeductamt", true);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record.getLong("id");
    }

    /** a voucher line that the voucher application generated from the source bill 9001 of a record */
    void voucherLine(long accountId, String amount, String dc, Date bookedDate) {
        Map<String, Object> line = new HashMap<>();
        line.put("org", org);
        line.put("booktype", bookType);
        line.put("voucherid", 7001L);
        line.put("billentity", "ar_revcfmbill");
        line.put("billid", 9001L);
        line.put("entryid", 0L);
        line.put("account", accountId);
        line.put("currency", currency);
        line.put("basecurrency", currency);
        line.put("amount", new BigDecimal(amount));
        line.put("amountbase", new BigDecimal(amount));
        line.put("exchangerate", BigDecimal.ONE);
        line.put("exchtype", "1");
        line.put("bookeddate", bookedDate);
        line.put("entrydc", dc);
        line.put("asstactitem", "{\"" + customerType + "\": " + customer + "}");
        TestData.save("ai_bizvoucherline", line);
    }

    /** a record from the source bill 9001 whose account side is still empty, saved through the save operation */
    long recordWithoutAccount(String billNo, Date bookDate) {
        return (Long) TestData.succeeded(saveRecord(withoutAccountSide(record(billNo, bookDate, false)), Map.of()))
                .getSuccessPkIds().get(0);
    }
}
