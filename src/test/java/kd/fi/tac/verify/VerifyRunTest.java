/*
 * Runs verification schemes built by VerifyData, either through the scheduled task or the list's
 * doverify button. It then checks the logs, the business verification records and the unverified
 * amount left on each business record. Each scheme pairs main and auxiliary records of the same
 * customer. assertAmounts reads the amounts in the order given, and verifyRecords loads every
 * business verification record with its lines. Cases cover a repeated run, disabled schemes,
 * time-ordered pairing with and without batched reads, failing organisations, a held lock, and a
 * record meeting both filters.
 */
package kd.fi.tac.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

/** Job 18: running a verification scheme, scheduled or from the list. */
class VerifyRunTest {

    @Test
    void scheduledRunVerifiesMatchedRecordsOnce() throws Exception {
        VerifyData data = VerifyData.create();
        long debit = data.record("R1", "1", "100");
        long credit = data.record("R2", "-1", "60");
        // R3 is a credit of the other customer, so it meets the auxiliary filter but has no debit
        // to match.
        long stranger = data.record(data.otherCustomer, "R3", "-1", "50", 10);
        long scheme = data.debitAgainstCreditScheme(data.org);
        VerifyData.runSchemeTask(scheme);

        DynamicObject log = VerifyData.logs().get(0);
        assertEquals("B", log.getString("executestatus"));
        DynamicObject entry = log.getDynamicObjectCollection("entryentity").get(0);
        // One record was made from one main record and two auxiliary ones, R2 and R3; only R2
        // matches by customer.
        assertEquals(List.of(1, 1, 2), List.of(entry.getInt("recordcount"), entry.getInt("maincount"), entry.getInt("asstcount")));
        DynamicObject[] records = verifyRecords();
        assertEquals(1, records.length);
        assertEquals("tac_verifyscheme", records[0].getString("genmode"));
        assertEquals(entry.getPkValue(), records[0].getLong("verifylogentryid"));
        DynamicObjectCollection lines = records[0].getDynamicObjectCollection("entry");
        assertEquals(List.of(debit, credit), List.of(lines.get(0).getLong("bizrecordid"), lines.get(1).getLong("bizrecordid")));
        // Debit 100 against credit 60 leaves 40 on R1 and 0 on R2, while R3 keeps its 50.
        assertAmounts(List.of("40", "0", "50"), debit, credit, stranger);

        // The second run sees the debit with 40 left and R3 but no matching pair, so it logs
        // counts 0, 1, 1 and makes no new record.
        VerifyData.runSchemeTask(scheme);
        assertEquals(1, verifyRecords().length);
        DynamicObject again = VerifyData.logs().get(1).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of(0, 1, 1), List.of(again.getInt("recordcount"), again.getInt("maincount"), again.getInt("asstcount")));
        assertAmounts(List.of("40", "0", "50"), debit, credit, stranger);
    }

    @Test
    void doverifyFromTheListRunsOnlyEnabledSchemesAsTheUser() throws Exception {
        VerifyData data = VerifyData.create();
        long third = TestData.customer("C03", "Customer 3");
        // customers C01 and C03 on the main side, C02 and C03 on the auxiliary side: only C03 pairs
        long debit = data.record("R1", "1", "100");
        long credit = data.record(data.otherCustomer, "R2", "-1", "100", 10);
        long thirdDebit = data.record(third, "R3", "1", "70", 10);
        long thirdCredit = data.record(third, "R4", "-1", "70", 10);
        // The second scheme is disabled before the list click, so only the enabled one runs and
        // leaves a log created by the current user.
        long enabled = data.debitAgainstCreditScheme(data.org);
        long disabled = data.debitAgainstCreditScheme(data.org);
        DynamicObject off = BusinessDataServiceHelper.loadSingle(disabled, "tac_verifyscheme");
        off.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {off});
        ListView list = TestData.clickOnList("tac_verifyscheme", "doverify", enabled, disabled);
        assertTrue(ThreadPools.awaitIdle(20000));
        assertEquals(List.of("核销方案触发核销成功，请点击“联查核销日志”查看执行结果。"), Driver.messages(list, "success"));
        List<DynamicObject> logs = VerifyData.logs();
        assertEquals(1, logs.size());
        assertEquals(enabled, logs.get(0).getLong("schemeid"));
        assertEquals(RequestContext.get().getCurrUserId(), logs.get(0).getLong("creator.id"));
        // Only C03 has records on both sides, so R3 and R4 go to 0 and R1 and R2 keep 100.
        assertAmounts(List.of("100", "100", "0", "0"), debit, credit, thirdDebit, thirdCredit);
    }

    @Test
    void oppositeAmountsPairUnderDiffInTimeOrder() throws Exception {
        pairOppositeAmountsInTimeOrder(false);
    }

    /** more records than the custom parameter queryBatchIdCount are read in batches, then sorted */
    @Test
    void recordsReadInBatchesPairInTheSameTimeOrder() throws Exception {
        pairOppositeAmountsInTimeOrder(true);
    }

    private static void pairOppositeAmountsInTimeOrder(boolean batched) throws Exception {
        VerifyData data = VerifyData.create();
        if (batched) {
            // A batch size of 1 makes the records be read one id at a time, and the result must
            // equal the unbatched run.
            TestData.customParameter("queryBatchIdCount", "1");
        }
        // All three records are booked with dc "1", on days 5, 10 and 20; under relation "2" the
        // positive main record is paired with the negative ones.
        long main = data.record(data.customer, "R1", "1", "100", 5);
        long early = data.record(data.customer, "R2", "1", "-60", 10);
        long late = data.record(data.customer, "R3", "1", "-70", 20);
        // Descending time order takes the latest record first: late (-70) is used in full, then
        // early covers the remaining 30 of main's 100 and keeps -30, so the lines read 100, -70,
        // -30.
        data.timeOrder = "desc";
        long scheme = data.scheme("2", new String[][] {{"unverifyamt", "21", "0"}},
                new String[][] {{"unverifyamt", "36", "0"}}, data.org);
        VerifyData.runSchemeTask(scheme);
        assertAmounts(List.of("0", "-30", "0"), main, early, late);
        DynamicObjectCollection lines = verifyRecords()[0].getDynamicObjectCollection("entry");
        assertEquals(List.of("100", "-70", "-30"),
                lines.stream().map(line -> line.getBigDecimal("verifyamt").stripTrailingZeros().toPlainString()).toList());
    }

    @Test
    void organisationsWithoutFinishedBookOrPermissionFailTheirEntries() throws Exception {
        VerifyData data = VerifyData.create();
        long unfinished = data.orgWithUnfinishedBook("Org B");
        // The third organisation is created with the flag false, and the scheme covers all three
        // organisations, each expected to fail or pass with its own entry.
        long notAccounting = TestData.org("X", false);
        VerifyData.runSchemeTask(data.debitAgainstCreditScheme(data.org, unfinished, notAccounting));
        DynamicObject log = VerifyData.logs().get(0);
        // One failing entry makes the whole log status C, while the entry of the organisation with
        // a finished book carries no exception.
        assertEquals("C", log.getString("executestatus"));
        Map<Long, String> errors = new HashMap<>();
        for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
            errors.put(entry.getLong("org.id"), entry.getBoolean("isexception") ? entry.getString("exceptioninfo") : "");
        }
        assertEquals(Map.of(data.org, "", unfinished, "往来账簿未启用，核销失败。",
                notAccounting, "无核销方案的核销权限，核销失败。"), errors);
    }

    @Test
    void aLockedBookOrARecordOnBothSidesFailsTheRule() throws Exception {
        VerifyData data = VerifyData.create();
        long debit = data.record("R1", "1", "100");
        data.record("R2", "-1", "100");
        // The auxiliary filter has only the unverified-amount row and no dc row, so the debit R1
        // meets both filters.
        long scheme = data.scheme("1", VerifyData.DEBIT, new String[][] {{"unverifyamt", "83", "0"}}, data.org);
        // A lock held on the organisation-and-book key under another name makes the first run
        // fail. After the lock is removed, the second run fails because R1 meets both filters.
        BizMutexLockHelper.addLock(data.org + "_" + data.bookType, "other", 9L);
        VerifyData.runSchemeTask(scheme);
        BizMutexLockHelper.removeLock(data.org + "_" + data.bookType, 9L);
        VerifyData.runSchemeTask(scheme);
        List<DynamicObject> logs = VerifyData.logs();
        assertEquals(List.of("C", "C"), logs.stream().map(log -> log.getString("executestatus")).toList());
        String locked = logs.get(0).getDynamicObjectCollection("entryentity").get(0).getString("exceptioninfo_tag");
        assertTrue(locked.contains("申请互斥锁失败"), locked);
        String bothSides = logs.get(1).getDynamicObjectCollection("entryentity").get(0).getString("exceptioninfo_tag");
        assertTrue(bothSides.contains("单据编号为R1...的业务记录，同时满足主辅方单据的筛选条件"), bothSides);
        // Neither run made a record, and R1 keeps all of its 100.
        assertEquals(0, verifyRecords().length);
        assertAmounts(List.of("100"), debit);
    }

    // ---- helpers

    private static DynamicObject[] verifyRecords() {
        return BusinessDataServiceHelper.load("tac_bizverifyrecord", "id, genmode, verifylogentryid, entry.bizrecordid, "
                + "entry.verifyamt", new QFilter[0]);
    }

    private static void assertAmounts(List<String> expected, long... records) {
        List<String> actual = new ArrayList<>();
        for (long record : records) {
            BigDecimal amount = TestData.unverified(record);
            // A zero of any scale reads as "0"; other amounts are written without trailing zeros.
            actual.add(amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString());
        }
        assertEquals(expected, actual);
    }
}
