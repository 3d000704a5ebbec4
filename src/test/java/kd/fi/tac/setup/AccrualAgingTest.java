/*
 * Tests the accrual aging group setup tac_accrualaging: how its form keeps section rows
 * consistent, what the save validator refuses, and how the default flag stays unique per
 * organisation and group type. The form-based tests go through form and saved, which fill number,
 * name, use org, default flag and group type and then add rows. The save helper instead fills a
 * new object and runs the save operation directly, returning its messages. isDefault reads a
 * stored flag back by id. Each test begins with TestData.reset, so earlier stored groups never
 * count.
 */
package kd.fi.tac.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;
import kd.host.apps.BaseDataAssign;
import kd.host.ui.Driver;
import kd.host.ui.FormView;

class AccrualAgingTest {

    /** a new aging form of the org with the group type, default or not */
    private static FormView form(long org, String groupType, boolean isDefault) {
        FormView view = Driver.openForm("tac_accrualaging");
        // The number joins group type and flag; for example group type "1" with default true gives
        // "AG1true".
        Driver.setValue(view, "number", "AG" + groupType + isDefault);
        Driver.setValue(view, "name", "Aging " + groupType);
        Driver.setValue(view, "useorg", org);
        Driver.setValue(view, "isdefault", isDefault);
        Driver.setValue(view, "grouptype", groupType);
        return view;
    }

    /** a stored aging group (day basis, sections 0-30, 31-60, >=61) */
    private static long saved(long org, String groupType, boolean isDefault) {
        FormView view = form(org, groupType, isDefault);
        // The row index is the row count minus one after each newentry, so each end day goes onto
        // the row just added: 30 on row 0, then 60 on row 1.
        for (int end : new int[] {30, 60}) {
            Driver.clickItem(view, "newentry");
            Driver.setValue(view, "endday", end, view.getModel().getEntryRowCount("entry") - 1);
        }
        // The third row is made open-ended; its start follows 60 as 61.
        Driver.clickItem(view, "newentry");
        Driver.setValue(view, "isdaymore", true, 2);
        Driver.clickItem(view, "save");
        // After the save the form data holds the generated id, which the tests use for lookups.
        return ((DynamicObject) Driver.data(view)).getLong("id");
    }

    private static boolean isDefault(long id) {
        return QueryServiceHelper.queryOne("tac_accrualaging", "isdefault", new QFilter("id", "=", id).toArray())
                .getBoolean("isdefault");
    }

    @Test
    void sectionsChainAndSavedDefaultReplacesTheOldOne() {
        TestData.reset();
        long org = TestData.org("O1");
        long old = saved(org, "1", true);
        // A second default group of the same org and group type, built on the form but not yet
        // saved.
        FormView view = form(org, "1", true);
        assertEquals("0", Driver.value(view, "groupbasis"));
        Driver.clickItem(view, "newentry");
        Driver.setValue(view, "endday", 30, 0);
        Driver.clickItem(view, "newentry");
        // The start of a new row is the previous end plus one: 30 + 1 = 31.
        assertEquals(31, Driver.value(view, "startday", 1));
        Driver.setValue(view, "endday", 90, 1);
        Driver.clickItem(view, "newentry");
        Driver.setValue(view, "isdaymore", true, 2);
        // An open-ended row shows its start with ≥; here 90 + 1 = 91 gives "≥91".
        assertEquals(List.of("0-30", "31-90", "≥91"), List.of(Driver.value(view, "section", 0),
                Driver.value(view, "section", 1), Driver.value(view, "section", 2)));
        // Once the last row is open-ended, newentry adds nothing, so the count stays at 3.
        Driver.clickItem(view, "newentry");
        assertEquals(3, view.getModel().getEntryRowCount("entry"));

        Driver.clickItem(view, "save");
        assertEquals(List.of(), Driver.messages(view, "operation"));
        long id = ((DynamicObject) Driver.data(view)).getLong("id");
        assertTrue(isDefault(id));
        assertFalse(isDefault(old));
        assertEquals(3, BusinessDataServiceHelper.loadSingle(id, "tac_accrualaging")
                .getDynamicObjectCollection("entry").size());
    }

    @Test
    void assigningADefaultClearsTheTargetOrgsDefaultOfTheSameGroupType() {
        TestData.reset();
        long org1 = TestData.org("O1");
        long org2 = TestData.org("O2");
        // org1's group is assigned to org2, where defaults of group type "1" and "0" already
        // exist. The assignment refuses nothing, clears only org2's default of the same type, and
        // leaves the assigned group and the other type's default set.
        long assigned = saved(org1, "1", true);
        long sameType = saved(org2, "1", true);
        long otherType = saved(org2, "0", true);
        Map<Long, Map<Long, String>> refused = BaseDataAssign.assign("tac_accrualaging", List.of(assigned), List.of(org2));
        assertTrue(refused.isEmpty());
        assertTrue(isDefault(assigned));
        assertFalse(isDefault(sameType));
        assertTrue(isDefault(otherType));
    }

    @Test
    void defaultOfBothGroupTypesClearsEveryOtherDefaultOfItsOrg() {
        TestData.reset();
        long org = TestData.org("O1");
        long days = saved(org, "1", true);
        long years = saved(org, "0", true);
        long otherOrg = saved(TestData.org("O2"), "1", true);
        assertTrue(isDefault(days) && isDefault(years));
        // Group type "0,1" covers both types, so its default clears both of the org's defaults but
        // leaves the default of O2.
        long both = saved(org, "0,1", true);
        assertTrue(isDefault(both) && isDefault(otherOrg));
        assertFalse(isDefault(days) || isDefault(years));
    }

    /** saves through the operation an aging group with these [startday, endday, isdaymore] rows */
    private static List<String> save(String groupBasis, int[]... rows) {
        // No number, name or org is set; each int[] row is start day, end day and 1 or 0 for
        // isdaymore.
        DynamicObject aging = BusinessDataServiceHelper.newDynamicObject("tac_accrualaging");
        aging.set("grouptype", "1");
        aging.set("groupbasis", groupBasis);
        for (int[] row : rows) {
            DynamicObject entry = aging.getDynamicObjectCollection("entry").addNew();
            entry.set("startday", row[0]);
            entry.set("endday", row[1]);
            entry.set("isdaymore", row[2] == 1);
        }
        return TestData.messages(OperationServiceHelper.executeOperate("save", "tac_accrualaging",
                new DynamicObject[] {aging}, null));
    }

    @Test
    void validatorRefusesEmptyReversedAndGappedSections() {
        TestData.reset();
        // A group without rows gives one message, and so does a single open-ended row 0-0 on basis
        // "1".
        assertEquals(1, save("0").size());
        assertEquals(1, save("1", new int[] {0, 0, 1}).size());
        // Row 2 ends at 20, below its start 31, and row 3 starts at 40 instead of following the
        // end of row 2. The two messages name rows 2 and 3 in that order.
        List<String> errors = save("0", new int[] {0, 30, 0}, new int[] {31, 20, 0}, new int[] {40, 0, 1});
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).contains("2") && errors.get(1).contains("3"), errors.toString());
        // None of the refused saves stored a group.
        assertTrue(QueryServiceHelper.query("tac_accrualaging", "id", null).isEmpty());
        // 0-30 followed by an open-ended row from 31 passes with no messages.
        assertEquals(List.of(), save("0", new int[] {0, 30, 0}, new int[] {31, 0, 1}));
    }

    @Test
    void dayEditsKeepSectionsConsistent() {
        TestData.reset();
        FormView view = form(TestData.org("O1"), "1", false);
        Driver.clickItem(view, "newentry");
        // With a single row, both its start day and its open-ended flag can be edited.
        assertTrue(view.isEnabled("startday", 0) && view.isEnabled("isdaymore", 0));
        Driver.setValue(view, "startday", 10, 0);
        // An end day of 5, below the start of 10, is reset to 0 with one tip.
        Driver.setValue(view, "endday", 5, 0);
        assertEquals(0, Driver.value(view, "endday", 0));
        assertEquals(1, Driver.messages(view, "tip").size());
        Driver.setValue(view, "endday", 30, 0);
        assertEquals("10-30", Driver.value(view, "section", 0));
        Driver.clickItem(view, "newentry");
        // Once a second row exists, its start day and the first row's open-ended flag are locked.
        assertFalse(view.isEnabled("startday", 1) || view.isEnabled("isdaymore", 0));
        Driver.setValue(view, "endday", 50, 0);
        // Moving row 0's end to 50 moves row 1's start to 50 + 1 = 51.
        assertEquals(51, Driver.value(view, "startday", 1));
        // Switching the group basis to "1" drops every row.
        Driver.setValue(view, "groupbasis", "1");
        assertEquals(0, view.getModel().getEntryRowCount("entry"));
    }

    @Test
    void yearEditsRiseRowByRowAndFollowDaysOfYear() {
        TestData.reset();
        // For group type "0" the basis defaults to "1", and row 0's start day is not editable.
        FormView view = form(TestData.org("O1"), "0", false);
        assertEquals("1", Driver.value(view, "groupbasis"));
        Driver.clickItem(view, "newentry");
        assertFalse(view.isEnabled("startday", 0));
        Driver.clickItem(view, "newentry");
        // Row 1 cannot get an end year while row 0 has none, so 2 is reset to 0. Setting row 0 to
        // 1 year then gives it 365 end days and sets row 1 to 2.
        Driver.setValue(view, "endyear", 2, 1);
        assertEquals(0, Driver.value(view, "endyear", 1));
        Driver.setValue(view, "endyear", 1, 0);
        assertEquals(365, Driver.value(view, "endday", 0));
        assertEquals("0-1", Driver.value(view, "section", 0));
        assertEquals(2, Driver.value(view, "endyear", 1));
        // An end year of 1 on row 1 is not above row 0's 1, so row 1 keeps 2.
        Driver.setValue(view, "endyear", 1, 1);
        assertEquals(2, Driver.value(view, "endyear", 1));
        Driver.setValue(view, "endyear", 3, 1);
        assertEquals("1-3", Driver.value(view, "section", 1));
        // Raising row 0 to 4 pushes row 1 from 3 up to 5.
        Driver.setValue(view, "endyear", 4, 0);
        assertEquals(5, Driver.value(view, "endyear", 1));
        // The end days follow the days of the year: 4 × 360 = 1440 and 5 × 360 = 1800.
        Driver.setValue(view, "daysofyear", 360);
        assertEquals(List.of(1440, 1800), List.of(Driver.value(view, "endday", 0), Driver.value(view, "endday", 1)));
        // Two tips were shown in all during these edits.
        assertEquals(2, Driver.messages(view, "tip").size());
    }
}
