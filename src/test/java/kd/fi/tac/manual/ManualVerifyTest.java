/*
 * Drives the manual verification form through the UI driver. Each test builds records with
 * ManualData, opens and queries the form, ticks rows of the mainbill and asstbill grids and runs
 * verify. It then reads back unverified amounts, saved tac_bizverifyrecord rows, messages and the
 * tac_manualVerifyNextHide user setting. verify and verifyTicked wrap the click, the optional
 * confirmation and the wait for the background run and its progress form, so rows must be ticked
 * before they are called. Other tests cover query schemes, edited amounts, refused queries, the
 * diff relation, records that went stale after the query, and a book held by another run.
 */
package kd.fi.tac.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

import org.junit.jupiter.api.Test;

/** Job 20: the manual verification form. */
class ManualVerifyTest {

    /**
     * Opens the form with its default org and book type and runs the query so both grids are
     * filled; tests that need another relation or org set those fields and click btnquery
     * themselves.
     */
    private static FormView query() {
        FormView form = Driver.openForm("tac_manualverify");
        Driver.click(form, "btnquery");
        return form;
    }

    /** ticks the rows, clicks verify and waits for the background run and its progress form */
    private static void verify(FormView form, int mainRow, int asstRow, boolean confirm) throws Exception {
        Driver.selectEntryRows(form, "mainbill", mainRow);
        Driver.selectEntryRows(form, "asstbill", asstRow);
        verifyTicked(form, confirm);
    }

    /** clicks verify on the ticked rows and waits for the background run and its progress form */
    private static void verifyTicked(FormView form, boolean confirm) throws Exception {
        Driver.clickItem(form, "verify");
        // The confirmation form is clicked only when the caller expects one; callers pass false
        // when the ticked amounts are equal or the hide setting is 1, and verify then goes
        // straight to the background run.
        if (confirm) {
            Driver.click(Driver.lastOpened("tac_operationconfirm"), "confirm");
        }
        // The pool must be idle before lastOpened is asked for the progress form, so that the form
        // the run opened is the one found; waitProgress returning false fails the test.
        ThreadPools.awaitIdle(10000);
        assertTrue(Driver.waitProgress(Driver.lastOpened("tac_simprogress"), 10000));
    }

    /**
     * Rows of the named entry grid, read from the form's model after a query or verify to check
     * ids and amounts.
     */
    private static DynamicObjectCollection grid(FormView form, String key) {
        return form.getModel().getEntryEntity(key);
    }

    /**
     * AR1 at 100 against AR2 at 60 is an unequal selection, so the confirmation is clicked.
     * Afterwards AR1 keeps 100 - 60 = 40 and AR2 is used up, which leaves one row in mainbill. One
     * record with genmode tac_manualverify and two entries is saved, the hide setting stays 0, and
     * viewcurrent opens the record list showing only that record.
     */
    @Test
    void verifyUnequalSelectionAfterConfirmation() throws Exception {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        long asst = d.record("AR2", "60", 8);
        FormView form = query();
        // The form defaults to the org that ManualData created, which is why query() can run
        // without choosing one.
        assertEquals(d.org, ((DynamicObject) Driver.value(form, "org")).getLong("id"));
        DynamicObject first = grid(form, "mainbill").get(0);
        assertEquals(main, first.getLong("id"));
        assertTrue(ManualData.same("100", first.getBigDecimal("curamt")));
        // AR1 also appears in asstbill at row 0, so AR2 sits at row 1; verify below ticks the same
        // index.
        assertEquals(asst, grid(form, "asstbill").get(1).getLong("id_asst"));

        verify(form, 0, 1, true);

        assertTrue(ManualData.same("40", TestData.unverified(main)));
        assertTrue(ManualData.same("0", TestData.unverified(asst)));
        assertEquals(List.of("核销成功。"), Driver.messages(form, "success"));
        assertEquals(1, grid(form, "mainbill").size());
        DynamicObject[] records = BusinessDataServiceHelper.load("tac_bizverifyrecord", "id,genmode,entry.verifyamt",
                new QFilter[] {new QFilter("genmode", "=", "tac_manualverify")});
        assertEquals(1, records.length);
        assertEquals(2, records[0].getDynamicObjectCollection("entry").size());
        assertEquals("0", UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                "tac_manualVerifyNextHide"));

        Driver.clickItem(form, "viewcurrent");
        ListView list = (ListView) Driver.lastOpened("tac_bizverifyrecord");
        assertEquals(1, Driver.rows(list).size());
        assertEquals(records[0].getLong("id"), Driver.rows(list).get(0).getLong("id"));
    }

    /**
     * AR1 (100) is first verified against AR2 and AR3 at 30 each, which leaves 40. The asstbill
     * filter is then narrowed to AR4 and the query rerun. AR4's amount is edited from 50 to 40,
     * and only that row and AR1 are ticked. The equal 40 against 40 runs without a confirmation
     * and leaves AR1 at 0, AR4 at 50 - 40 = 10 and AR2 at 0. These amounts hold only if no tick
     * from the first run carried over into the new query.
     */
    @Test
    void aSecondQueryAfterAVerificationStartsWithoutTicks() throws Exception {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        long asst = d.record("AR2", "30", 8);
        d.record("AR3", "30", 9);
        long last = d.record("AR4", "50", 10);
        FormView form = query();
        Driver.selectEntryRows(form, "mainbill", 0);
        Driver.selectEntryRows(form, "asstbill", 1, 2);
        verifyTicked(form, true);
        assertTrue(ManualData.same("40", TestData.unverified(main)));
        // The filter rows are taken from the grid's live state and appended to, so the next
        // btnquery applies the new row to asstbill.
        List<SimpleFilterRow> filter = ((FilterGrid) form.getControl("asstfiltergrid")).getFilterGridState()
                .getFilterCondition().getFilterRow();
        filter.add(TestData.filterRow("billno", "67", "AR4"));
        Driver.click(form, "btnquery");
        assertEquals(1, grid(form, "asstbill").size());
        // The edit comes before the tick, and summary_asst then totals the edited 40 rather than
        // the 50 still open on AR4.
        Driver.setValue(form, "curamt_asst", new BigDecimal("40"), 0);
        Driver.selectEntryRows(form, "asstbill", 0);
        assertEquals("本次核销金额合计：¥40.00。", ((Label) form.getControl("summary_asst")).getText());
        Driver.selectEntryRows(form, "mainbill", 0);
        verifyTicked(form, false);
        assertTrue(ManualData.same("0", TestData.unverified(main)));
        assertTrue(ManualData.same("10", TestData.unverified(last)));
        assertTrue(ManualData.same("0", TestData.unverified(asst)));
    }

    /**
     * A scheme needs a name, so the first save is refused. Once S1 is saved with relation 2 and
     * made default, a newly opened form loads it together with its relation, shows canceldefault
     * instead of setdefault, and queries without a tip. Saving a second scheme under the same name
     * is refused as a duplicate. Cancelling the default and then deleting leaves no
     * tac_queryscheme rows and an empty scheme field.
     */
    @Test
    void schemesAreSavedMadeDefaultAndDeleted() {
        ManualData.create();
        FormView form = Driver.openForm("tac_manualverify");
        Driver.click(form, "savescheme");
        assertEquals(List.of("保存方案失败，名称不能为空。"), Driver.messages(form, "error"));
        Driver.setValue(form, "relation", "2");
        Driver.setValue(form, "schemename", "S1");
        Driver.click(form, "savescheme");
        DynamicObject scheme = (DynamicObject) Driver.value(form, "scheme");
        assertNotNull(scheme);
        Driver.click(form, "setdefault");
        assertTrue(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "tac_queryscheme").getBoolean("isdefault"));

        FormView second = Driver.openForm("tac_manualverify");
        assertEquals(scheme.getPkValue(), ((DynamicObject) Driver.value(second, "scheme")).getPkValue());
        assertEquals("2", Driver.value(second, "relation"));
        assertTrue(second.isVisible("canceldefault"));
        assertFalse(second.isVisible("setdefault"));
        Driver.click(second, "btnquery");
        assertEquals(List.of(), Driver.messages(second, "tip"));
        Driver.click(second, "addscheme");
        Driver.setValue(second, "schemename", "S1");
        Driver.click(second, "savescheme");
        assertTrue(Driver.messages(second, "error").get(0).contains("重复"));

        Driver.setValue(second, "scheme", scheme.getPkValue());
        Driver.click(second, "canceldefault");
        assertFalse(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "tac_queryscheme").getBoolean("isdefault"));
        Driver.click(second, "deletescheme");
        assertFalse(QueryServiceHelper.exists("tac_queryscheme", new QFilter[0]));
        assertNull(Driver.value(second, "scheme"));
    }

    /**
     * Here ManualData.record gets an extra argument of 2. Editing curamt from 100 to 30 turns
     * curamtbase into 60, and after verifying 30, AR1 keeps 70 with 140 in base, so the base stays
     * at twice the amount throughout.
     */
    @Test
    void editedAmountsAreCheckedAndCapTheVerification() throws Exception {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", "2", 5);
        long asst = d.record("AR2", "30", "2", 8);
        FormView form = query();
        // Each refused edit pairs a value with a part of its tip: 0 is not allowed, 150 is over
        // the absolute 100 still open on AR1, and -10 changes the direction; each time the cell
        // must go back to 100.
        String[][] refused = {{"0", "不允许为0"}, {"150", "绝对值不能大于"}, {"-10", "方向不能改变"}};
        for (String[] value : refused) {
            // Messages are cleared on each pass so that get(0) is the tip for this edit.
            form.clearMessages();
            Driver.setValue(form, "curamt", new BigDecimal(value[0]), 0);
            assertTrue(Driver.messages(form, "tip").get(0).contains(value[1]), value[0]);
            assertTrue(ManualData.same("100", (BigDecimal) Driver.value(form, "curamt", 0)));
        }
        Driver.selectEntryRows(form, "mainbill", 0);
        // The row is already ticked, so summary_main follows the edit and totals 30.
        Driver.setValue(form, "curamt", new BigDecimal("30"), 0);
        assertTrue(ManualData.same("60", (BigDecimal) Driver.value(form, "curamtbase", 0)));
        assertEquals("本次核销金额合计：¥30.00。", ((Label) form.getControl("summary_main")).getText());

        form.clearMessages();
        // The edited 30 on AR1 against AR2's 30 is equal, so no confirmation is clicked.
        verify(form, 0, 1, false);

        assertEquals(List.of("核销成功。"), Driver.messages(form, "success"));
        assertTrue(ManualData.same("70", TestData.unverified(main)));
        assertTrue(ManualData.same("140", ManualData.unverifiedBase(main)));
        assertTrue(ManualData.same("0", TestData.unverified(asst)));
    }

    /**
     * Two refused queries. An org whose tac_book for the book type has finish false is asked to
     * finish initialization first. Once the ManualData org is saved with enable 0, a fresh form's
     * query reports it as disabled and leaves mainbill empty.
     */
    @Test
    void queryRefusesDisabledOrgAndUnfinishedBook() {
        ManualData d = ManualData.create();
        d.record("AR1", "100", 5);
        long other = TestData.org("Org N");
        TestData.save("tac_book", Map.of("org", other, "booktype", d.bookType, "finish", false));
        FormView form = Driver.openForm("tac_manualverify");
        Driver.setValue(form, "org", other);
        Driver.setValue(form, "booktype", d.bookType);
        Driver.click(form, "btnquery");
        assertTrue(Driver.messages(form, "tip").get(0).contains("请先结束初始化"));

        DynamicObject org = BusinessDataServiceHelper.loadSingle(d.org, "bos_org");
        org.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {org});
        form = Driver.openForm("tac_manualverify");
        Driver.setValue(form, "org", d.org);
        Driver.click(form, "btnquery");
        assertTrue(Driver.messages(form, "tip").get(0).contains("已禁用"));
        assertEquals(0, grid(form, "mainbill").size());
    }

    /**
     * Verify is checked before any run starts. With nothing ticked it asks for both sides. With
     * AR1 ticked in both grids the tip names AR1. With a date before the first day of the current
     * period it is refused. None of these opens the confirmation form. With a valid date and the
     * hide setting at 1, the unequal 100 against 60 runs without a confirmation, and the record
     * takes the form's date.
     */
    @Test
    void verifyChecksSelectionsAndHonoursTheHiddenConfirmation() throws Exception {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        long asst = d.record("AR2", "60", 8);
        FormView form = query();
        Driver.clickItem(form, "verify");
        assertTrue(Driver.messages(form, "tip").get(0).contains("请先选择主方和辅方"));
        Driver.selectEntryRows(form, "mainbill", 0);
        Driver.selectEntryRows(form, "asstbill", 0);
        Driver.clickItem(form, "verify");
        // Messages are not cleared in this test, so each new tip is read at the next index.
        assertTrue(Driver.messages(form, "tip").get(1).contains("AR1"));
        Driver.setValue(form, "date", TestData.date(2025, 12, 31));
        Driver.selectEntryRows(form, "asstbill", 1);
        Driver.clickItem(form, "verify");
        assertTrue(Driver.messages(form, "tip").get(2).contains("当前期间第一天"));
        assertNull(Driver.lastOpened("tac_operationconfirm"));

        Driver.setValue(form, "date", TestData.date(2026, 1, 20));
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "tac_manualVerifyNextHide", "1");
        verify(form, 0, 1, false);
        assertNull(Driver.lastOpened("tac_operationconfirm"));
        assertTrue(ManualData.same("40", TestData.unverified(main)));
        assertTrue(ManualData.same("0", TestData.unverified(asst)));
        DynamicObject record = BusinessDataServiceHelper.load("tac_bizverifyrecord", "verifydate", new QFilter[0])[0];
        assertEquals(TestData.date(2026, 1, 20), record.getDate("verifydate"));
        // The shortCuts custom event with this key list sets the hide setting back to 0, as
        // asserted below.
        Driver.customEvent(form, "", "shortCuts", "[17,18,75]");
        assertEquals("0", UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                "tac_manualVerifyNextHide"));
    }

    /**
     * Under relation 2, records of opposite sign face each other. AR1 at 100 is the only mainbill
     * row, and CR1 at -100 is row 0 of asstbill. Verifying the two brings both to 0, and the
     * record stores relation 2 with a base difference of 0 on its first entry.
     */
    @Test
    void oppositeRecordsAreVerifiedUnderTheDiffRelation() throws Exception {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        long asst = d.record("CR1", "-100", 8);
        FormView form = Driver.openForm("tac_manualverify");
        Driver.setValue(form, "relation", "2");
        Driver.click(form, "btnquery");
        assertEquals(1, grid(form, "mainbill").size());
        assertEquals(asst, grid(form, "asstbill").get(0).getLong("id_asst"));
        verify(form, 0, 0, false);
        assertTrue(ManualData.same("0", TestData.unverified(main)));
        assertTrue(ManualData.same("0", TestData.unverified(asst)));
        DynamicObject record = BusinessDataServiceHelper.load("tac_bizverifyrecord", "verifyrelation,entry.verifyamtbasediff",
                new QFilter[0])[0];
        assertEquals("2", record.getString("verifyrelation"));
        assertTrue(ManualData.same("0", record.getDynamicObjectCollection("entry").get(0).getBigDecimal("verifyamtbasediff")));
    }

    /**
     * AR2's unverified amount is zeroed after the query, so the grids are stale when verify runs.
     * The run ends in a tip instead of verifying, AR1 keeps 100, and asstbill comes back with one
     * row.
     */
    @Test
    void recordsChangedSinceTheQueryEndInATip() throws Exception {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        long asst = d.record("AR2", "100", 8);
        FormView form = query();
        ManualData.change(asst, "unverifyamt", BigDecimal.ZERO);
        verify(form, 0, 1, false);
        assertTrue(Driver.messages(form, "tip").get(0).contains("已不满足查询条件"));
        assertTrue(ManualData.same("100", TestData.unverified(main)));
        assertEquals(1, grid(form, "asstbill").size());
    }
    /**
     * A tac_mutexlock row keyed by org and book type, held by this instance under the name Scheme
     * verification, marks the book as busy. The manual run then fails, and the progress form stays
     * open with that name in lblprogress while AR1 keeps 100. Unlike in verifyTicked, the result
     * of waitProgress is not asserted here.
     */
    @Test
    void aRunningVerificationOfTheBookKeepsTheProgressFormOnItsError() throws Exception {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        d.record("AR2", "100", 8);
        TestData.save("tac_mutexlock", Map.of("lockkey", d.org + "_" + d.bookType, "bizname", "Scheme verification",
                "instanceid", Instance.getInstanceId(), "mainlogid", 1L));
        FormView form = query();
        Driver.selectEntryRows(form, "mainbill", 0);
        Driver.selectEntryRows(form, "asstbill", 1);
        Driver.clickItem(form, "verify");
        ThreadPools.awaitIdle(10000);
        FormView progress = Driver.lastOpened("tac_simprogress");
        Driver.waitProgress(progress, 10000);
        ThreadPools.takeFailures();
        assertFalse(progress.isClosed());
        assertTrue(((Label) progress.getControl("lblprogress")).getText().contains("Scheme verification"));
        assertTrue(ManualData.same("100", TestData.unverified(main)));
    }
}
