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
final class RecordData {
    final long org;
    final long periodType;
    final List<Long> periods;
    final long currency;
    final long bookType;
    final long accountTable;
    final long account;
    final long otherAccount;
    final long book;
    final long customerType;
    final long customerDimension;
    final long customer;

    RecordData() {
        TestData.reset();
        org = TestData.org("ORG1");
        periodType = TestData.periodType();
        periods = TestData.periods(periodType, 2024);
        currency = TestData.currency();
        bookType = TestData.bookType();
        accountTable = TestData.accountTable();
        account = TestData.account(accountTable, "1122", "1");
        otherAccount = TestData.account(accountTable, "6001", "-1");
        TestData.ledgerBook(org, bookType, periodType, currency, accountTable, periods.get(0));
        customerType = TestData.save("bd_asstacttype", Map.of("number", "0001", "name", "Customer",
                "valuetype", "1", "valuesource", "bd_customer", "enable", "1"));
        customerDimension = TestData.save("tac_dimension", Map.of("number", "D01", "name", "Customer",
                "enable", "1", "dimensiontype", "basedata", "dimensionsrc", "bd_customer",
                "asstacttype", customerType, "balancefield", "customer"));
        customer = TestData.save("bd_customer", Map.of("number", "C01", "name", "Customer 1", "enable", "1"));
        currentAccount(account, "AR");
        book = TestData.save("tac_book", Map.of("org", org, "booktype", bookType, "accounttable", accountTable,
                "periodtype", periodType, "basecurrency", currency, "startperiod", periods.get(0), "finish", false));
    }

    /** the current-account setting of the organisation's account table with one account */
    long currentAccount(long accountId, String funds) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("tac_account");
        setting.set("number", "TA" + accountId);
        setting.set("name", "Current accounts");
        setting.set("org", org);
        setting.set("accounttable", accountTable);
        setting.set("enable", "1");
        DynamicObject row = setting.getDynamicObjectCollection("entry").addNew();
        row.set("account", accountId);
        row.set("tacfunds", funds);
        row.getDynamicObjectCollection("accountingdim").addNew().set("fbasedataid_id", customerDimension);
        setting.getDynamicObjectCollection("orgentry").addNew().set("applyorg", org);
        SaveServiceHelper.save(new DynamicObject[] {setting});
        return setting.getLong("id");
    }

    /** the book finishes initialisation; its current period is the given month (1-based) */
    void finishBook(int month) {
        DynamicObject tacBook = BusinessDataServiceHelper.loadSingle(book, "tac_book");
        tacBook.set("finish", true);
        tacBook.set("curperiod", periods.get(month - 1));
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
        Map<String, Object> values = record(billNo, bookDate, false);
        for (String key : new String[] {"account", "dc", "acccurrency", "accbasecur", "accountoccamt",
                "accountoccamtbase", "voucherrate", "voucherquotation"}) {
            values.remove(key);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "tac_bizrecord",
                new DynamicObject[] {newRecord(values)}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new IllegalStateException(String.valueOf(result.getAllErrorOrValidateInfo()));
        }
        return (Long) result.getSuccessPkIds().get(0);
    }
}
