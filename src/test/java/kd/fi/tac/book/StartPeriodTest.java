/*
 * Tests the start-period setting of tac_book books through the tac_startperiod form. Row 0 of the
 * form sets the books' start period and row 1 sets the bad-debt accrual start period. Confirm
 * writes both to every selected book and creates one unexecuted period accrual per org in the
 * accrual start period. The tests also cover refused selections, rows locked by existing records
 * or executed accruals, validation on confirm, and which accruals are rebuilt or kept.
 */
package kd.fi.tac.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/**
 * The helpers below create accrual rows and list their ids by the data's orgs.
 */
class StartPeriodTest {

    @Test
    void startPeriodSettingWritesPeriodsAndOpeningAccrual() {
        // Both books get January as their start period and March as their accrual start period.
        BookData d = BookData.create("O1", "O2");
        FormView form = openSetting(d.books.toArray());
        Driver.setValue(form, "startperiod", d.period(1), 0);
        Driver.setValue(form, "startperiod", d.period(3), 1);
        Driver.click(form, "confirm");

        assertTrue(form.isClosed(), Driver.allMessages().toString());
        for (int i = 0; i < 2; i++) {
            assertEquals(d.period(1), d.book(i).getLong("startperiod.id"));
            assertEquals(d.period(3), d.book(i).getLong("accstartperiod.id"));
        }
        DynamicObjectCollection accruals = QueryServiceHelper.query("tac_baddebtaccrue",
                "org,period,isperiod,execstatus", new QFilter[] {new QFilter("org", "in", d.orgs)});
        // One accrual per org: two orgs make two rows, each in March, with isperiod true and
        // execstatus "0".
        assertEquals(2, accruals.size());
        for (DynamicObject accrual : accruals) {
            assertEquals(d.period(3), accrual.getLong("period"));
            assertTrue(accrual.getBoolean("isperiod"));
            assertEquals("0", accrual.getString("execstatus"));
        }
    }

    private static FormView openSetting(Object... books) {
        // The form opened by the button is the last tac_startperiod view that the driver saw.
        TestData.clickOnList("tac_book", "startperiodsetting", books);
        return Driver.lastOpened("tac_startperiod");
    }

    /** a bad-debt accrual of the book's org in a month with this execution status */
    private static long accrual(BookData d, int index, int month, String execStatus) {
        // Accruals are saved straight to the store with the book's book type and period type, so
        // the setting treats them as existing data.
        return TestData.save("tac_baddebtaccrue", Map.of("org", d.orgs.get(index), "booktype", d.bookType,
                "periodtype", d.periodType, "period", d.period(month), "execstatus", execStatus));
    }

    @Test
    void booksMustAgreeOnPeriodTypeAndStartPeriods() {
        // The first click mixes a started and an unstarted book. The second click clears O1's
        // start period with 0L and gives it another period type.
        BookData d = BookData.create("O1", "O2");
        d.startedInJanuary(0);
        ListView list = TestData.clickOnList("tac_book", "startperiodsetting", d.books.toArray());
        d.setBook(0, Map.of("startperiod", 0L, "periodtype", TestData.periodType("PT02", "Other")));
        Driver.clickItem(list, "startperiodsetting");

        List<String> tips = Driver.messages(list, "tip");
        assertTrue(tips.get(0).contains("启用期间全部为空或全部相同"), tips.toString());
        assertTrue(tips.get(1).contains("期间类型相同"), tips.toString());
        // Neither refusal may open the form.
        assertNull(Driver.lastOpened("tac_startperiod"));
    }

    @Test
    void settingFormShowsCurrentPeriodsAndLocksRowsInUse() {
        BookData d = BookData.create("O1", "O2");
        // Both books already have January and February, so the form must prefill row 0 and row 1
        // from them.
        d.setBook(0, Map.of("startperiod", d.period(1), "accstartperiod", d.period(2)));
        d.setBook(1, Map.of("startperiod", d.period(1), "accstartperiod", d.period(2)));
        FormView form = openSetting(d.books.toArray());
        assertEquals(d.period(1), ((DynamicObject) Driver.value(form, "startperiod", 0)).getLong("id"));
        assertEquals(d.period(2), ((DynamicObject) Driver.value(form, "startperiod", 1)).getLong("id"));
        assertTrue(form.isEnabled("startperiod", 0) && form.isEnabled("startperiod", 1));
        TestData.save("bd_period", Map.of("number", "X01", "name", "other type", "periodtype",
                TestData.periodType("PT02", "Other")));
        // A period of another period type is added, yet the picker still lists only the 12 periods
        // of the book's type.
        assertEquals(12, Driver.rows(Driver.openF7(form, "startperiod", 0)).size());

        // An opening record on O1 and an executed accrual (status "1") on O2 each lock both rows
        // for the whole selection.
        d.openingRecord(0);
        accrual(d, 1, 2, "1");
        form = openSetting(d.books.toArray());
        assertFalse(form.isEnabled("startperiod", 0));
        assertFalse(form.isEnabled("startperiod", 1));
    }

    /**
     * An empty confirm and an accrual period before the book period are each refused with a tip.
     * Clearing row 1 then lets the confirm save without any accrual.
     */
    @Test
    void confirmNeedsTheBookPeriodAndAnAccrualPeriodNotBeforeIt() {
        BookData d = BookData.create("O1");
        FormView form = openSetting(d.books.get(0));
        Driver.click(form, "confirm");
        Driver.setValue(form, "startperiod", d.period(3), 0);
        Driver.setValue(form, "startperiod", d.period(2), 1);
        // February is before March, so the second tip is the one saying the accrual start may not
        // come before the book's start.
        Driver.click(form, "confirm");

        assertEquals(List.of("请选择往来账簿的启用期间。", "坏账计提的启用期间不能小于往来账簿的启用期间。"),
                Driver.messages(form, "tip"));
        assertFalse(form.isClosed());
        // The refusals leave the book unsaved, with a start period id of 0.
        assertEquals(0L, d.book(0).getLong("startperiod.id"));

        Driver.setValue(form, "startperiod", null, 1);
        Driver.click(form, "confirm");
        assertTrue(form.isClosed(), Driver.allMessages().toString());
        assertEquals(d.period(3), d.book(0).getLong("startperiod.id"));
        // With row 1 empty, the accrual start period stays 0 and no accrual is created.
        assertEquals(0L, d.book(0).getLong("accstartperiod.id"));
        assertTrue(accrualIds(d).isEmpty());
    }

    @Test
    void accrualsAreRebuiltOnlyWhenTheirPeriodChangesAndNotAfterAnExecutedOne() {
        BookData d = BookData.create("O1");
        d.setBook(0, Map.of("startperiod", d.period(1), "accstartperiod", d.period(2)));
        long kept = accrual(d, 0, 2, "0");
        FormView form = openSetting(d.books.get(0));
        // Only the book start period changes, from January to February. The accrual start stays
        // February, so the existing accrual must keep its id.
        Driver.setValue(form, "startperiod", d.period(2), 0);
        Driver.click(form, "confirm");
        assertEquals(d.period(2), d.book(0).getLong("startperiod.id"));
        assertEquals(List.of(kept), accrualIds(d));

        accrual(d, 0, 2, "1");
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.get(0));
        // The start-period operation is called directly with a JSON parameter to move the accrual
        // start to April, because the form would not allow it.
        OperationResult result = Driver.invoke(list, "startperiod", Map.of("startperiod",
                "{\"startperiod\":" + d.period(2) + ",\"accstartperiod\":" + d.period(4) + "}"));
        // The result may be null or unsuccessful. Either way, the change must not be applied.
        assertFalse(result != null && result.isSuccess());
        assertTrue(Driver.allMessages().toString().contains("不允许修改"), Driver.allMessages().toString());
        // The executed accrual blocks the move, so the accrual start period stays February and
        // both accruals remain.
        assertEquals(d.period(2), d.book(0).getLong("accstartperiod.id"));
        assertEquals(2, accrualIds(d).size());
    }

    @Test
    void settingBooksOfTwoBookTypesLeavesAnotherSetupsAccrualsAlone() {
        BookData d = BookData.create("O1", "O2");
        long otherType = TestData.bookType("BT02", "Second book", "2");
        d.setBook(1, Map.of("booktype", otherType));
        // This accrual belongs to O1 but uses book type BT02, which is the type of O2's book in
        // this setup, not O1's.
        long crossed = TestData.save("tac_baddebtaccrue", Map.of("org", d.orgs.get(0), "booktype", otherType,
                "periodtype", d.periodType, "period", d.period(2), "execstatus", "0"));
        FormView form = openSetting(d.books.toArray());
        Driver.setValue(form, "startperiod", d.period(1), 0);
        Driver.setValue(form, "startperiod", d.period(3), 1);
        Driver.click(form, "confirm");

        assertTrue(form.isClosed(), Driver.allMessages().toString());
        assertEquals(d.period(3), d.book(1).getLong("accstartperiod.id"));
        List<Object> ids = accrualIds(d);
        assertTrue(ids.contains(crossed), "O1's accrual of book type BT02 was deleted: " + ids);
        // The three ids are the untouched crossed accrual plus one new accrual for each of the two
        // books.
        assertEquals(3, ids.size(), ids.toString());
    }

    private static List<Object> accrualIds(BookData d) {
        // The accruals are filtered only by the data's orgs, so every book type is counted.
        return QueryServiceHelper.query("tac_baddebtaccrue", "id", new QFilter[] {new QFilter("org", "in", d.orgs)})
                .stream().map(row -> row.get("id")).collect(Collectors.toList());
    }
}
