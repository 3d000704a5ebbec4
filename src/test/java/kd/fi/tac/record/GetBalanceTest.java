/*
 * Tests getting current-account balances (tac_balance) from business records. They run from the
 * list buttons through the tac_getbalance dialog and the tac_progress form, as GetTacBalanceTask,
 * and through BatchFrameEngine and BatchMainProcessorTask directly. Opening balances come from
 * opening records; each later period carries the previous unverified balance forward, adds the
 * period's records and takes off verified amounts. Further tests cover the dialog's checks and
 * pickers, the records left out, a bad-debt accrual stopping a run, and how progress percentages
 * are split across units and batches. ProgressProbe stands in for the batch executor to note the
 * progress each batch starts from.
 */
package kd.fi.tac.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.tac.TestData;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.business.batchframe.IBatchExecutor;
import kd.fi.tac.common.pojo.BalanceRow;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.helper.ProgressHelper;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 14: getting the current-account balances from the business records */
class GetBalanceTest {

    /**
     * Reads every balance sorted by period and then bizrecordid, so within a period the earlier
     * record comes first.
     */
    static DynamicObjectCollection balances() {
        return QueryServiceHelper.query("tac_balance", "id,period,isperiod,bizrecordid,account,balance,balbase,balancedc,customer",
                new QFilter[0], "period,bizrecordid");
    }

    /** the balance list with the organisation and book type filtered, getbalance, OK: the progress form */
    static FormView getBalanceFromList(RecordData data) {
        return getBalanceFromList(data, "tac_balance");
    }

    /** a list (balances or accrual schemes) filtered to the organisation and book type, getbalance, OK */
    static FormView getBalanceFromList(RecordData data, String listEntity) {
        ListView list = Driver.openList(listEntity);
        Driver.setListFilter(list, "org.id", String.valueOf(data.org));
        Driver.setListFilter(list, "booktype.id", String.valueOf(data.bookType));
        Driver.clickItem(list, "getbalance");
        FormView dialog = Driver.lastOpened("tac_getbalance");
        // A null dialog means the button refused; every message is printed to show why.
        assertNotNull(dialog, String.valueOf(Driver.allMessages()));
        Driver.click(dialog, "btnok");
        FormView progress = Driver.lastOpened("tac_progress");
        assertNotNull(progress, String.valueOf(Driver.allMessages()));
        assertTrue(Driver.waitProgress(progress, 20000));
        // Interruption is rethrown unchecked, so the helper needs no throws clause.
        try {
            assertTrue(ThreadPools.awaitIdle(20000));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return progress;
    }

    @Test
    void balanceListRebuildsTheOpeningBalancesThroughTheProgressForm() {
        RecordData data = RecordData.create();
        long first = RecordData.savedRecordId(data.record("R1", TestData.date(2023, 11, 5), true));
        Map<String, Object> credit = data.record("R2", TestData.date(2023, 12, 5), true);
        // Credit direction -1 with amounts of 40 is stored as a balance of -40, while the debit
        // record R1 gives 100.
        credit.put("dc", "-1");
        credit.put("accountoccamt", new BigDecimal("40"));
        credit.put("accountoccamtbase", new BigDecimal("40"));
        credit.put("amount", new BigDecimal("40"));
        credit.put("amountbase", new BigDecimal("40"));
        long second = RecordData.savedRecordId(credit);

        FormView progress = getBalanceFromList(data);
        DynamicObjectCollection rows = balances();
        // If the row count is wrong, the progress form's error text is shown in the failure.
        assertEquals(2, rows.size(), String.valueOf(Driver.value(progress, "errormessage")));
        assertEquals(first, rows.get(0).getLong("bizrecordid"));
        assertTrue(rows.get(0).getBoolean("isperiod"));
        // Opening records booked before the start fall into period 1 with isperiod true.
        assertEquals(data.period(1), rows.get(0).getLong("period"));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("balance")));
        assertEquals(data.customer, rows.get(0).getLong("customer"));
        assertEquals(second, rows.get(1).getLong("bizrecordid"));
        assertEquals(0, new BigDecimal("-40").compareTo(rows.get(1).getBigDecimal("balance")));
        // The progress form embeds two log rows; clicking the maintasklogid link must open the
        // tac_batchexeclog form of that same log.
        List<DynamicObject> logs = Driver.embeddedRows(progress, "billlistap");
        assertEquals(2, logs.size());
        Driver.clickEmbeddedListLink(progress, "billlistap", "maintasklogid", logs.get(0).getPkValue());
        assertEquals(logs.get(0).getPkValue(), Driver.data(Driver.lastOpened("tac_batchexeclog")).getPkValue());

        // rerunnable: the same balances again
        getBalanceFromList(data);
        // The second run replaces the balances rather than adding to them, so the count stays 2.
        assertEquals(2, balances().size());
    }

    @Test
    void accrualListGetsTheBalancesTooThroughTheProgressForm() {
        RecordData data = RecordData.create();
        long record = RecordData.savedRecordId(data.record("R1", TestData.date(2023, 11, 5), true));
        // The accrual list tac_baddebtaccrue offers the same getbalance button and dialog and
        // writes the same balance rows.
        FormView progress = getBalanceFromList(data, "tac_baddebtaccrue");
        DynamicObjectCollection rows = balances();
        assertEquals(1, rows.size(), String.valueOf(Driver.value(progress, "errormessage")));
        assertEquals(record, rows.get(0).getLong("bizrecordid"));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("balance")));
    }

    /**
     * The organisation goes as the number ORG1 and the book type as a JSON-like string holding its
     * id and name.
     */
    static void runTask(RecordData data) throws Exception {
        Driver.runTask("kd.fi.tac.task.GetTacBalanceTask",
                Map.of("org", "ORG1", "booktype", "{'id':'" + data.bookType + "','name':'Main book'}"));
    }

    /**
     * Finds the balance of one record in one period and kind, returning null when there is none.
     * stripTrailingZeros turns 100.00 into 1E+2, and toPlainString turns that back into "100".
     */
    static String balanceOf(long bizRecordId, long periodId, boolean opening) {
        DynamicObject row = QueryServiceHelper.queryOne("tac_balance", "balance", new QFilter[] {
            new QFilter("bizrecordid", "=", bizRecordId), new QFilter("period", "=", periodId),
            new QFilter("isperiod", "=", opening)});
        return row == null ? null : row.getBigDecimal("balance").stripTrailingZeros().toPlainString();
    }

    @Test
    void taskCarriesThePreviousBalancesAddsThePeriodsRecordsAndTakesOffVerifiedAmounts() throws Exception {
        RecordData data = RecordData.create();
        long opening = RecordData.savedRecordId(data.record("R1", TestData.date(2023, 12, 5), true));
        runTask(data);
        // Before the book is finished, the run writes only the opening balance of R1 in period 1:
        // 100.
        assertEquals("100", balanceOf(opening, data.period(1), true));

        data.finishBook(1);
        long january = RecordData.savedRecordId(data.record("R2", TestData.date(2024, 1, 10), false));
        // January: R1's opening 100 less the 30 verified leaves 70 as its period balance, the new
        // record R2 adds 100, and the opening row keeps 100.
        data.verification(opening, TestData.date(2024, 1, 15), new BigDecimal("30"), "1");
        runTask(data);
        assertEquals("70", balanceOf(opening, data.period(1), false));
        assertEquals("100", balanceOf(january, data.period(1), false));
        assertEquals("100", balanceOf(opening, data.period(1), true));

        data.finishBook(2);
        long february = RecordData.savedRecordId(data.record("R3", TestData.date(2024, 2, 10), false));
        // February: R1 carries 70, R2 is fully verified (100 - 100 = 0) so it gets no row, and R3
        // adds 100, two rows in all.
        data.verification(january, TestData.date(2024, 2, 11), new BigDecimal("100"), "1");
        runTask(data);
        assertEquals("70", balanceOf(opening, data.period(2), false));
        assertEquals(null, balanceOf(january, data.period(2), false));
        assertEquals("100", balanceOf(february, data.period(2), false));
        assertEquals(2, QueryServiceHelper.query("tac_balance", "id",
                new QFilter[] {new QFilter("period", "=", data.period(2))}, null).size());
    }

    @Test
    void listAndDialogAskForAnOrganisationABookTypeAndAStartedBook() {
        RecordData data = RecordData.create();
        ListView list = Driver.openList("tac_balance");
        Driver.clickItem(list, "getbalance");
        // Without an organisation filter the button gives only a tip and opens no dialog.
        assertEquals(List.of("请选择核算组织。"), Driver.messages(list, "tip"));

        Driver.setListFilter(list, "org.id", String.valueOf(data.org));
        Driver.setListFilter(list, "booktype.id", String.valueOf(data.bookType));
        Driver.clickItem(list, "getbalance");
        FormView dialog = Driver.lastOpened("tac_getbalance");
        // With the book type cleared, OK is refused with a tip.
        Driver.setValue(dialog, "booktype", null);
        Driver.click(dialog, "btnok");
        assertEquals(List.of("请选择账簿类型。"), Driver.messages(dialog, "tip"));

        long bookType = TestData.bookType("BT02", "Second book", "2");
        // The second book type's book is saved without a start period. OK is refused with a second
        // tip saying that no book has one, and no progress form opens.
        data.book(data.org, Map.of("booktype", bookType, "finish", false));
        Driver.setValue(dialog, "booktype", bookType);
        Driver.click(dialog, "btnok");
        assertTrue(Driver.messages(dialog, "tip").get(1).contains("均没有启用期间"));
        assertNull(Driver.lastOpened("tac_progress"));

        // pickers: organisations with a started book, book types of the chosen organisations' books
        long otherOrg = TestData.org("ORG2");
        data.book(otherOrg, Map.of("finish", false));
        // ORG2's book is expected to be left out, so the organisation picker lists only the
        // fixture organisation. The book type picker lists both book types of that organisation's
        // books.
        assertEquals(List.of(data.org), TestData.pks(Driver.rows(Driver.openF7(dialog, "org", -1))));
        assertEquals(List.of(data.bookType, bookType),
                TestData.pks(Driver.rows(Driver.openF7(dialog, "booktype", -1))));
    }

    /** two opening records of 100 (R1, R2) booked on the 5th and 6th of December 2023 */
    private static void twoOpeningRecords(RecordData data) {
        RecordData.saveRecord(data.record("R1", TestData.date(2023, 12, 5), true));
        RecordData.saveRecord(data.record("R2", TestData.date(2023, 12, 6), true));
    }

    /** the unit of work of the book's opening balances in January */
    private static Map<String, Object> januaryOpeningUnit(RecordData data) {
        // A mutable copy of the unit for the opening balances of January: start and current period
        // are both period 1, isperiod is the text "true", and the dates span the month.
        return new HashMap<>(Map.of("org", data.org, "booktype", data.bookType, "periodtype", data.periodType,
                "startperiod", data.period(1), "period", data.period(1), "isperiod", "true",
                "begindate", TestData.date(2024, 1, 1), "enddate", TestData.date(2024, 1, 31)));
    }

    @Test
    void balancesLeaveOutRecordsWithoutAccountOrOfRevenueAdjustmentAndStopAfterAnAccrual() {
        RecordData data = RecordData.create();
        long kept = RecordData.savedRecordId(data.record("R1", TestData.date(2023, 12, 5), true));
        Map<String, Object> revenue = data.record("R2", TestData.date(2023, 12, 5), true);
        // The ARREV record and the record without account must both be left out, so only R1 gets a
        // balance; the one without account needs ignorecheck to be saved at all.
        revenue.put("adjustclassify", "ARREV");
        RecordData.saveRecord(revenue);
        Map<String, Object> noAccount = data.record("R3", TestData.date(2023, 12, 5), true);
        noAccount.remove("account");
        RecordData.saveRecord(noAccount, Map.of("ignorecheck", "true"));
        getBalanceFromList(data);
        assertEquals(1, balances().size());
        assertEquals(kept, balances().get(0).getLong("bizrecordid"));

        // An accrual in status 1 on the opening balances of period 1 makes the next run stop with
        // the accrual message. The existing balance is kept and the main task log ends in status
        // C.
        TestData.save("tac_baddebtaccrue", Map.of("number", "S1", "name", "Accrual", "org", data.org,
                "booktype", data.bookType, "period", data.period(1), "isperiod", true, "execstatus", "1"));
        FormView progress = getBalanceFromList(data);
        assertTrue(String.valueOf(Driver.value(progress, "errormessage")).contains("已发生坏账计提业务"));
        assertEquals(1, balances().size());
        DynamicObject log = QueryServiceHelper.queryOne("tac_batchexeclog", "execstatus,errorlog",
                new QFilter[] {new QFilter("ismaintask", "=", true), new QFilter("execstatus", "!=", "B")});
        assertEquals("C", log.getString("execstatus"));
    }

    @Test
    void aDispatchedUnitReportsTheProgressOfItsLastPartialBatch() throws Exception {
        RecordData data = RecordData.create();
        twoOpeningRecords(data);
        Map<String, Object> unit = januaryOpeningUnit(data);
        // The unit goes under the key "all" with its own progress key and a factor of 0.9, so the
        // unit's share of the progress is 90.
        Driver.runTask("kd.fi.tac.business.batchframe.BatchMainProcessorTask", Map.of("cfgNumber", "getbalance",
                "param", Map.of("all", unit), "progressCacheKey", "unit-1", "progressFactor", 0.9));
        assertEquals(2, balances().size());
        // a tenth of the unit's share before the first batch, then the whole share for its two rows
        assertEquals(9 + 90, ProgressHelper.getProgressParam("unit-1").getPercent());
    }

    /** a batch executor that notes the progress each batch starts from */
    public static class ProgressProbe implements IBatchExecutor<List<BalanceRow>> {
        /**
         * Static so the test can read it after the engine has made its own instance; the test
         * clears it before each run.
         */
        static final List<Integer> SEEN = new ArrayList<>();

        @Override
        public BatchResult execute(List<BalanceRow> rows, CommonParam param) {
            // Notes the percent under the key "units" that the test puts into the engine context
            // before this batch is counted, then returns an empty result.
            SEEN.add(ProgressHelper.getProgressParam("units").getPercent());
            return new BatchResult();
        }
    }

    @Test
    void eachUnitOfARunAddsTheProgressOfItsOwnBatches() throws Exception {
        RecordData data = RecordData.create();
        twoOpeningRecords(data);
        CommonParam unit = new CommonParam();
        unit.putAll(januaryOpeningUnit(data));
        BatchFrameEngine engine = new BatchFrameEngine("getbalance");
        engine.putCtxMap("progressCacheKey", "units");
        // A batch size of 1 puts each of a unit's two rows in its own batch, so each unit calls
        // the probe twice.
        engine.putCtxMap("batchcount", 1);
        engine.putCtxMap("batchexecutor", ProgressProbe.class.getName());
        ProgressProbe.SEEN.clear();
        // Two units with the same values; the second is built from a copy of the first's values.
        engine.process(List.of(unit, CommonParam.valueOf(unit.getAll())));
        // each unit has a share of 45: 4 before its first batch, 22 for each of its two rows
        assertEquals(List.of(4, 26, 45 + 4, 45 + 4 + 22), ProgressProbe.SEEN);
    }
}
