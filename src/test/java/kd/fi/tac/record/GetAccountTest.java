/*
 * Tests the getaccount operation, which fills the account side of business records from voucher
 * lines on the same date and splits off extra rows when a voucher has further current-account
 * lines. It runs three ways: from the list after a confirmation, as the scheduled GetAccountTask
 * over a date range that also writes batch execution logs, and through BatchFrameEngine directly.
 * Other tests cover which records may take an account, what stops a run, how voucher lines are
 * matched, and a rerun replacing earlier split rows. Many assertions rely on the row order from
 * records(): unsplit rows first, then by id.
 */
package kd.fi.tac.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.pojo.CommonParam;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

/** job 13: getting the accounts of business records from the vouchers of their source bills */
class GetAccountTest {

    /**
     * Reads every business record sorted by issplit and then id, so index 0 is the original record
     * and any later index is a split row.
     */
    static DynamicObjectCollection records() {
        return QueryServiceHelper.query("tac_bizrecord",
                "id,issplit,account,tacfunds,dc,acccurrency,accbasecur,accountoccamt,voucherrate,voucherquotation,amount,unverifyamt",
                new QFilter[0], "issplit,id");
    }

    /** the scheduled task for the organisation ORG1 over January 2024 */
    private static void runGetAccountTaskOverJanuary() throws Exception {
        // Passes the organisation as the number ORG1 and both dates as text;
        // scheduledTaskNeedsItsParameters shows the task throws when the organisation or a date is
        // missing.
        Driver.runTask("kd.fi.tac.task.GetAccountTask",
                Map.of("org", "ORG1", "startdate", "2024-01-01", "enddate", "2024-01-31"));
    }

    @Test
    void listGetsTheAccountAndSplitsAVoucherWithSeveralCurrentAccounts() {
        RecordData data = RecordData.create();
        long second = data.secondCurrentAccount();
        long record = data.recordWithoutAccount("R1", TestData.date(2024, 1, 5));
        // A debit of 100 on the fixture account, a credit of 30 on the second current account, and
        // a credit of 130 on a non-current account. The assertions expect two rows only, so the
        // 130 line makes no row and the 30 line becomes the split row.
        data.voucherLine(data.account, "100", "1", TestData.date(2024, 1, 5));
        data.voucherLine(second, "30", "-1", TestData.date(2024, 1, 5));
        data.voucherLine(data.otherAccount, "130", "-1", TestData.date(2024, 1, 5));

        ListView list = Driver.openList("tac_bizrecord");
        Driver.clickItem(list, "getaccount");
        // With no row selected the button only shows a tip and runs nothing.
        assertEquals(List.of("请选择要执行的数据。"), Driver.messages(list, "tip"));
        Driver.select(list, record);
        Driver.clickItem(list, "getaccount");
        // Cancelling the confirmation runs nothing, so the account stays empty, read back as 0.
        Driver.cancel(list);
        assertEquals(0L, records().get(0).getLong("account"));
        Driver.clickItem(list, "getaccount");
        // Confirming runs the operation, and exactly one success message is expected.
        Driver.confirm(list);
        assertEquals(1, Driver.messages(list, "success").size(), String.valueOf(Driver.messages(list)));

        DynamicObjectCollection rows = records();
        assertEquals(2, rows.size());
        DynamicObject own = rows.get(0);
        // The original row takes the fixture account, debit direction 1, the fixture currency,
        // account amount 100 and rate 1 from the matching line.
        assertEquals(data.account, own.getLong("account"));
        assertEquals("1", own.getString("dc"));
        assertEquals(data.currency, own.getLong("acccurrency"));
        assertEquals(0, new BigDecimal("100").compareTo(own.getBigDecimal("accountoccamt")));
        assertEquals(0, BigDecimal.ONE.compareTo(own.getBigDecimal("voucherrate")));
        DynamicObject split = rows.get(1);
        // The split row gets the second account, its funds AR2 and credit direction -1. Its amount
        // and unverified amount are both 30, taken from the credit line.
        assertTrue(split.getBoolean("issplit"));
        assertEquals(second, split.getLong("account"));
        assertEquals("AR2", split.getString("tacfunds"));
        assertEquals("-1", split.getString("dc"));
        assertEquals(0, new BigDecimal("30").compareTo(split.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("30").compareTo(split.getBigDecimal("unverifyamt")));
    }

    @Test
    void scheduledTaskGetsTheAccountsOfTheDateRangeAndLogsItsBatches() throws Exception {
        RecordData data = RecordData.create();
        // Records booked on the range's last day and on the day after. Only the first gets the
        // account, so the end date is inclusive.
        long inRange = data.recordWithoutAccount("R1", TestData.date(2024, 1, 31));
        long later = data.recordWithoutAccount("R2", TestData.date(2024, 2, 1));
        data.voucherLine(data.account, "100", "1", TestData.date(2024, 1, 31));

        runGetAccountTaskOverJanuary();
        assertEquals(data.account, QueryServiceHelper.queryOne("tac_bizrecord", "account",
                new QFilter[] {new QFilter("id", "=", inRange)}).getLong("account"));
        assertEquals(0L, QueryServiceHelper.queryOne("tac_bizrecord", "account",
                new QFilter[] {new QFilter("id", "=", later)}).getLong("account"));
        // Sorting by ismaintask descending puts the main task log first. Two logs are expected,
        // the main one and one batch log, both in status B and sharing one maintasklogid.
        DynamicObjectCollection logs = QueryServiceHelper.query("tac_batchexeclog", "ismaintask,execstatus,maintasklogid",
                new QFilter[0], "ismaintask desc");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).getBoolean("ismaintask"));
        assertEquals("B", logs.get(0).getString("execstatus"));
        assertEquals("B", logs.get(1).getString("execstatus"));
        assertEquals(logs.get(0).getLong("maintasklogid"), logs.get(1).getLong("maintasklogid"));
    }

    @Test
    void scheduledTaskLogsTheMessagesOfRecordsItCannotComplete() throws Exception {
        RecordData data = RecordData.create();
        long second = data.secondCurrentAccount();
        data.recordWithoutAccount("R1", TestData.date(2024, 1, 5));
        // The only voucher line is on the second account, whose funds differ from the record's, so
        // matching fails.
        data.voucherLine(second, "100", "1", TestData.date(2024, 1, 5));
        runGetAccountTaskOverJanuary();
        DynamicObject batch = QueryServiceHelper.queryOne("tac_batchexeclog", "execstatus,bizlog_tag",
                new QFilter[] {new QFilter("ismaintask", "=", false)});
        assertEquals("B", batch.getString("execstatus"));
        // The batch still ends in status B; the failure goes into bizlog_tag, led by the entity
        // name, and the record keeps no account.
        assertTrue(batch.getString("bizlog_tag").startsWith("tac_bizrecord匹配不到相同往来款项"), batch.getString("bizlog_tag"));
        assertEquals(0L, records().get(0).getLong("account"));
    }

    @Test
    void scheduledTaskNeedsItsParameters() {
        TestData.reset();
        // A mutable map, since org is added and enddate removed between the two runs. Without org
        // the task throws the organisation message; with org but no end date it throws the date
        // message.
        Map<String, Object> params = new HashMap<>(Map.of("startdate", "2024-01-01", "enddate", "2024-01-31"));
        KDBizException noOrg = assertThrows(KDBizException.class,
                () -> Driver.runTask("kd.fi.tac.task.GetAccountTask", params));
        assertEquals("请传入核算组织。", noOrg.getMessage());
        params.put("org", "ORG1");
        params.remove("enddate");
        KDBizException noDate = assertThrows(KDBizException.class,
                () -> Driver.runTask("kd.fi.tac.task.GetAccountTask", params));
        assertTrue(noDate.getMessage().contains("开始日期和结束日期"));
    }

    /** the processor's own test for a missing organisation: the unit gets nothing and ends as done */
    @Test
    void aUnitWithoutItsOrganisationGetsNothingAndSucceeds() throws Exception {
        RecordData data = RecordData.create();
        data.recordWithoutAccount("R1", TestData.date(2024, 1, 5));
        data.voucherLine(data.account, "100", "1", TestData.date(2024, 1, 5));
        // The unit has both dates but no org, so nothing is processed: the account stays 0 while
        // the log read back still ends in status B.
        CommonParam unit = new CommonParam();
        unit.put("startdate", TestData.date(2024, 1, 1));
        unit.put("enddate", TestData.date(2024, 1, 31));
        new BatchFrameEngine("getaccount").process(unit);
        assertEquals(0L, records().get(0).getLong("account"));
        assertEquals("B", QueryServiceHelper.queryOne("tac_batchexeclog", "execstatus", null).getString("execstatus"));
    }

    /**
     * Runs getaccount through the operation service, with no list and no confirmation, so its
     * refusals come back as operation messages.
     */
    static OperationResult getAccount(Object... ids) {
        return OperationServiceHelper.executeOperate("getaccount", "tac_bizrecord", ids, OperateOption.create());
    }

    /**
     * Joins the operation's messages into one string for substring checks.
     */
    static String texts(OperationResult result) {
        return String.valueOf(TestData.messages(result));
    }

    @Test
    void onlyUnsplitRecordsFromBillsThatCarryAccountsGetThem() {
        RecordData data = RecordData.create();
        Map<String, Object> split = data.record("R1", TestData.date(2024, 1, 5), false);
        split.put("issplit", true);
        Map<String, Object> voucher = data.record("R2", TestData.date(2024, 1, 5), false);
        voucher.put("srctype", "VP");
        Map<String, Object> other = data.record("R3", TestData.date(2024, 1, 5), false);
        other.put("adjustclassify", "OTHER");
        // Each record is saved with ignorecheck, so the save checks don't block it and getaccount
        // itself must refuse all three: the split row, the VP source and the OTHER classification.
        Object[] ids = List.of(split, voucher, other).stream()
                .map(values -> RecordData.saveRecord(values, Map.of("ignorecheck", "true")).getSuccessPkIds().get(0))
                .toArray();
        String texts = texts(getAccount(ids));
        assertTrue(texts.contains("拆分生成的业务记录不允许获取科目"), texts);
        assertTrue(texts.contains("数据源类型为业务单据的业务记录才允许获取往来科目"), texts);
        assertTrue(texts.contains("特殊业务分类不为其他（不挂往来）的业务记录才允许获取往来科目"), texts);
    }

    @Test
    void aVerificationOrABalanceOfARecordStopsTheWholeRun() {
        RecordData data = RecordData.create();
        long record = data.recordWithoutAccount("R1", TestData.date(2024, 1, 5));
        // A balance that refers to the record makes the whole run end with an error for R1. Once
        // the balance is deleted, a verification of the record stops the run the same way.
        long balance = data.balanceOfRecord(record);
        ListView list = TestData.clickOnList("tac_bizrecord", "getaccount", record);
        Driver.confirm(list);
        assertTrue(Driver.messages(list, "error").toString().contains("单据编号R1：存在往来余额"),
                String.valueOf(Driver.messages(list)));

        DeleteServiceHelper.delete("tac_balance", new QFilter[] {new QFilter("id", "=", balance)});
        data.verification(record, TestData.date(2024, 1, 9), BigDecimal.TEN, "1");
        Driver.clickItem(list, "getaccount");
        Driver.confirm(list);
        assertTrue(Driver.messages(list, "error").toString().contains("单据编号R1：存在业务核销记录"),
                String.valueOf(Driver.messages(list)));
    }

    @Test
    void voucherLinesMustMatchFundsDimensionsAndOpenPeriods() {
        RecordData data = RecordData.create();
        long second = data.secondCurrentAccount();
        long record = data.recordWithoutAccount("R1", TestData.date(2024, 1, 5));
        data.voucherLine(second, "100", "1", TestData.date(2024, 1, 5));
        // Only a line on the second account exists, so no line with the same funds matches.
        assertTrue(texts(getAccount(record)).contains("匹配不到相同往来款项及相同维度的往来科目"));

        data.voucherLine(data.account, "60", "1", TestData.date(2024, 1, 5));
        data.voucherLine(data.account, "40", "1", TestData.date(2024, 1, 5));
        // The lines of 60 and 40 both match the record's funds, so more than one account is found.
        assertTrue(texts(getAccount(record)).contains("获取到多个相同往来款项的往来科目"));

        data.finishBook(2);
        // With both lines still there, closing January makes the closed-period message appear.
        assertTrue(texts(getAccount(record)).contains("不允许获取已关账期间的往来科目"));
    }

    @Test
    void rerunReplacesTheSplitRowsAndNoVoucherClearsTheAccount() {
        RecordData data = RecordData.create();
        long second = data.secondCurrentAccount();
        long record = data.recordWithoutAccount("R1", TestData.date(2024, 1, 5));
        data.voucherLine(data.account, "100", "1", TestData.date(2024, 1, 5));
        data.voucherLine(second, "30", "-1", TestData.date(2024, 1, 5));
        // The second run still leaves two rows, so it replaces the earlier split row instead of
        // adding another.
        assertTrue(getAccount(record).isSuccess());
        assertTrue(getAccount(record).isSuccess());
        assertEquals(2, records().size());

        // With every voucher line deleted the run still succeeds and resets the record: the split
        // row is gone, the account is 0, voucherquotation is "0" and accountoccamt is zero.
        DeleteServiceHelper.delete("ai_bizvoucherline", new QFilter[0]);
        assertTrue(getAccount(record).isSuccess());
        DynamicObjectCollection rows = records();
        assertEquals(1, rows.size());
        assertEquals(0L, rows.get(0).getLong("account"));
        assertEquals("0", rows.get(0).getString("voucherquotation"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("accountoccamt")));
    }
}
