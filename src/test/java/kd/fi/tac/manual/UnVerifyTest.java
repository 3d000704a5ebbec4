/*
 * Tests the unverify action of the tac_bizverifyrecord list on one manual verification of 60
 * between AR1 (100) and AR2 (60), which setUp rebuilds before each test. Within the current period
 * the record is simply deleted. Once the book has moved to a later period, or an ai_daptracker row
 * points at the record, unverify asks for a confirmation and saves a red record that flags the
 * source as written off. Unverifying that red record deletes it and frees the source again.
 * Refusals come back as list tips, or as operation errors through unverifyOperation.
 */
package kd.fi.tac.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 22: undoing a verification from the list of verification records. */
class UnVerifyTest {
    /**
     * Set anew by setUp before each test; record is the saved verification whose pk the tests pass
     * to unverify.
     */
    private ManualData d;
    private long main;
    private long asst;
    private DynamicObject record;

    /** a manual verification of 60 between the records AR1 (100) and AR2 (60) on 2026-01-20 */
    @BeforeEach
    void setUp() {
        d = ManualData.create();
        main = d.record("AR1", "100", 5);
        asst = d.record("AR2", "60", 8);
        record = d.manualRecord(main, asst, "60", TestData.date(2026, 1, 20));
    }

    /**
     * Clicks unverify on the record list for one pk and returns the list view, whose pending
     * confirms, messages and rows the tests then read.
     */
    private static ListView unverify(Object pk) {
        return TestData.clickOnList("tac_bizverifyrecord", "unverify", pk);
    }

    /**
     * AR1 starts at 100 - 60 = 40. In the same period the record is deleted without a
     * confirmation, AR1 and AR2 are back at 100 and 60, and the list is empty.
     */
    @Test
    void samePeriodRecordIsDeletedAndAmountsRestored() {
        assertTrue(ManualData.same("40", TestData.unverified(main)));

        ListView list = unverify(record.getPkValue());

        assertEquals(List.of(), Driver.pendingConfirms(list));
        assertEquals(List.of("反核销成功。"), Driver.messages(list, "success"));
        assertFalse(QueryServiceHelper.exists("tac_bizverifyrecord", new QFilter[0]));
        assertTrue(ManualData.same("100", TestData.unverified(main)));
        assertTrue(ManualData.same("60", TestData.unverified(asst)));
        assertEquals(0, Driver.rows(list).size());
    }

    @Test
    void crossPeriodRecordGetsARedRecordAfterConfirmation() {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(d.book, "tac_book");
        // Moving curperiod to period 2 puts the record in an earlier period than the book's
        // current one.
        book.set("curperiod", d.period(2));
        SaveServiceHelper.save(new DynamicObject[] {book});

        ListView list = unverify(record.getPkValue());
        // A single confirmation is pending, and confirming it makes the red record.
        assertEquals(1, Driver.pendingConfirms(list).size());
        Driver.confirm(list);

        assertEquals(List.of("反核销成功。"), Driver.messages(list, "success"));
        // The red record has iswrittenoff true, points back to the source through
        // srcverifyrecordid, and carries -60 on its first entry. The source gets hadwrittenoff,
        // AR1 is back at 100, and the list now shows both records.
        DynamicObject red = BusinessDataServiceHelper.load("tac_bizverifyrecord", "id,srcverifyrecordid,verifydate,entry.verifyamt",
                new QFilter[] {new QFilter("iswrittenoff", "=", true)})[0];
        assertEquals(record.getPkValue(), red.getLong("srcverifyrecordid"));
        assertTrue(ManualData.same("-60", red.getDynamicObjectCollection("entry").get(0).getBigDecimal("verifyamt")));
        assertEquals(TestData.date(2026, 2, 1), red.getDate("verifydate"));
        assertTrue(BusinessDataServiceHelper.loadSingle(record.getPkValue(), "tac_bizverifyrecord").getBoolean("hadwrittenoff"));
        assertTrue(ManualData.same("100", TestData.unverified(main)));
        assertEquals(2, Driver.rows(list).size());

        // A source that is already written off cannot be unverified a second time.
        list = unverify(record.getPkValue());
        assertTrue(Driver.messages(list, "tip").get(0).contains("已被红冲"));
    }

    /**
     * The ai_daptracker row for the record makes unverify go the red-record route even in the same
     * period, and AR1 returns to 100. Unverifying the red record then needs no confirmation: it
     * deletes the red record, clears hadwrittenoff on the source and puts AR1 back to 40.
     */
    @Test
    void voucheredRecordIsReversedAndDeletingTheRedRecordFreesItsSource() {
        TestData.save("ai_daptracker", Map.of("sourcebillid", record.getPkValue(),
                "billtype", "tac_bizverifyrecord", "org", d.org));

        ListView list = unverify(record.getPkValue());
        Driver.confirm(list);
        DynamicObject red = BusinessDataServiceHelper.load("tac_bizverifyrecord", "id",
                new QFilter[] {new QFilter("iswrittenoff", "=", true)})[0];
        assertTrue(ManualData.same("100", TestData.unverified(main)));

        list = unverify(red.getPkValue());
        assertEquals(List.of(), Driver.pendingConfirms(list));
        assertFalse(QueryServiceHelper.exists("tac_bizverifyrecord", new QFilter[] {new QFilter("iswrittenoff", "=", true)}));
        assertFalse(BusinessDataServiceHelper.loadSingle(record.getPkValue(), "tac_bizverifyrecord").getBoolean("hadwrittenoff"));
        assertTrue(ManualData.same("40", TestData.unverified(main)));
    }

    /**
     * Three refusals, and AR1 stays at 40 through all of them. Through the list, a record whose
     * genmode is ar_settle is refused as not coming from manual verification and is kept. Through
     * the operation, a record flagged hadwrittenoff is refused as already written off. Once that
     * flag is cleared, a tac_balance row for period 1 with isperiod false is refused as a balance
     * in the current period.
     */
    @Test
    void unverifyIsRefusedForOtherSourcesReversedRecordsAndBookedBalances() {
        DynamicObject outside = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "tac_bizverifyrecord");
        outside.set("genmode", "ar_settle");
        SaveServiceHelper.save(new DynamicObject[] {outside});
        ListView list = unverify(record.getPkValue());
        assertTrue(Driver.messages(list, "tip").get(0).contains("往来手工核销生成的数据"));
        assertTrue(QueryServiceHelper.exists("tac_bizverifyrecord", new QFilter[0]));

        // The same loaded object is saved again, so it still carries genmode ar_settle while the
        // flag is toggled.
        outside.set("hadwrittenoff", true);
        SaveServiceHelper.save(new DynamicObject[] {outside});
        assertTrue(unverifyOperation(record).contains("已被红冲"));
        outside.set("hadwrittenoff", false);
        SaveServiceHelper.save(new DynamicObject[] {outside});
        TestData.save("tac_balance", Map.of("org", d.org, "booktype", d.bookType,
                "period", d.period(1), "isperiod", false));
        assertTrue(unverifyOperation(record).contains("当前期间存在往来余额"));
        assertTrue(ManualData.same("40", TestData.unverified(main)));
    }

    /** the unverify operation as another caller runs it; its messages */
    private static String unverifyOperation(DynamicObject record) {
        OperationResult result = OperationServiceHelper.executeOperate("unverify", "tac_bizverifyrecord", new Object[] {record.getPkValue()},
                        OperateOption.create());
        // The run must fail; its error and validation entries are joined by toString so that
        // callers can search them with contains.
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().toString();
    }
}
