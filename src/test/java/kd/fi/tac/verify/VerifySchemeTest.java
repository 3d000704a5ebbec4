/*
 * Drives the verification scheme form, its rule editor child form, the schedule plan form and the
 * scheme list through the Driver, then checks the stored records with the service helpers. Most
 * tests start from VerifyData.create(); the rule editor test starts from TestData.reset() instead.
 * The helpers build a scheme the way a user would: addRule opens the rule editor and fills both
 * filter grids and one match field, nightlyPlan sets a cron expression on the plan form, and
 * newScheme combines them into an unsaved scheme. Plan state is read back from sch_schedule by the
 * key that the scheme form holds in sheduleplanid.
 */
package kd.fi.tac.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** Job 17: verification schemes through their form, rule editor, schedule plan and list. */
class VerifySchemeTest {

    /**
     * Builds a scheme wholly through the form: the org is picked with F7, then one rule and a
     * nightly plan are added before saving.
     */
    @Test
    void schemeWithRuleAndPlanIsSavedAndListed() {
        VerifyData data = VerifyData.create();
        long unfinished = data.orgWithUnfinishedBook("Org B");
        FormView form = Driver.openForm("tac_verifyscheme");
        Driver.setValue(form, "number", "VS01");
        Driver.setValue(form, "name", "Draft");
        Driver.clickItem(form, "neworgentry");
        ListView orgs = Driver.openF7(form, "org", 0);
        // The picker must list exactly data.org, so the org made by orgWithUnfinishedBook must not
        // appear in it.
        assertEquals(List.of(data.org), TestData.pks(Driver.rows(orgs)));
        Driver.select(orgs, data.org);
        Driver.returnSelection(orgs);
        // Returning the selection fills booktype on the same entry row with the book type of
        // VerifyData.
        assertEquals(data.bookType, ((DynamicObject) Driver.value(form, "booktype", 0)).getLong("id"));
        addRule(form, "1", "-1");
        nightlyPlan(form);
        // The name changes after the plan was made as "Draft", so the checks below show that plan
        // and job carry the name held at save time.
        Driver.setValue(form, "name", "Scheme 1");
        Driver.clickItem(form, "save");

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Driver.data(form).getPkValue(), "tac_verifyscheme");
        DynamicObject rule = scheme.getDynamicObjectCollection("ruleentry").get(0);
        assertEquals("1", rule.getString("verifyrelation"));
        assertEquals("bookdate", rule.getString("maindatesrc"));
        // Match fields and filters are stored as JSON text, so they are checked by substring
        // rather than parsed.
        assertTrue(rule.getString("matchfieldinfo").contains("\"mainfield\":\"customer.id\""));
        assertTrue(rule.getString("asstfilter_tag").contains("\"fieldName\":\"dc\""));
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(scheme.getString("sheduleplanid"), "sch_schedule");
        // exceplan on the scheme holds the plan's text description.
        assertEquals(schedule.getString("txtdesc"), scheme.getString("exceplan"));
        assertEquals("Scheme 1", schedule.getString("name"));
        DynamicObject job = BusinessDataServiceHelper.loadSingle(schedule.getDynamicObject("job").getPkValue(), "sch_job");
        assertEquals("Scheme 1", job.getString("name"));
        // The job runs VerifySchemeExecuteTask with the scheme id as its only JSON parameter, and
        // as the scheme's creator.
        assertEquals("kd.fi.tac.task.VerifySchemeExecuteTask", job.getString("taskclassname"));
        assertEquals("{\"schemeId\":" + scheme.getPkValue() + "}", job.getString("params"));
        assertEquals(scheme.getLong("creator.id"), job.getLong("runbyuser.id"));
        assertEquals(List.of(scheme.getPkValue()),
                TestData.pks(Driver.rows(Driver.openList("tac_verifyscheme"))));
    }

    /**
     * One scheme is made in data.org and one in the org from TestData.org("X", false); the list
     * must show only the first.
     */
    @Test
    void listShowsOnlySchemesOfPermittedOrganisations() {
        VerifyData data = VerifyData.create();
        long visible = data.debitAgainstCreditScheme(data.org);
        long other = TestData.org("X", false);
        data.debitAgainstCreditScheme(other);
        assertEquals(List.of(visible),
                TestData.pks(Driver.rows(Driver.openList("tac_verifyscheme"))));
    }

    /**
     * Without an org on the entry row the book type picker does not open and a single tip asks for
     * an organisation first, while the row stays and can still be deleted.
     */
    @Test
    void bookTypePickerNeedsAnOrganisation() {
        VerifyData.create();
        FormView form = Driver.openForm("tac_verifyscheme");
        Driver.clickItem(form, "neworgentry");
        assertNull(Driver.openF7(form, "booktype", 0));
        assertEquals(List.of("请先选择适用组织。"), Driver.messages(form, "tip"));
        assertEquals(1, form.getModel().getEntryRowCount("orgentry"));
        Driver.clickItem(form, "deleteorgentry");
        assertEquals(0, form.getModel().getEntryRowCount("orgentry"));
    }

    @Test
    void ruleEditorRefusesRulesWithoutRelationOrDefaultAmountRow() {
        // No scheme is saved in this test; the rule row only comes back to the open scheme form.
        TestData.reset();
        FormView form = Driver.openForm("tac_verifyscheme");
        Driver.click(form, "addcard");
        FormView rule = Driver.lastOpened("tac_verifyschemerule");
        // Each of the three OK clicks before the message check is refused, so three tips pile up
        // in the order asserted below.
        Driver.setValue(rule, "verifyrelation", null);
        Driver.click(rule, "btnok");
        Driver.setValue(rule, "verifyrelation", "1");
        grid(rule, "asstfiltergrid").get(0).setCompareType("67");
        Driver.click(rule, "btnok");
        // After switching the relation to 2, the first rows of the main and assistant grids carry
        // compare types 21 and 36.
        Driver.setValue(rule, "verifyrelation", "2");
        assertEquals("21", grid(rule, "mainfiltergrid").get(0).getCompareType());
        assertEquals("36", grid(rule, "asstfiltergrid").get(0).getCompareType());
        grid(rule, "asstfiltergrid").get(0).setCompareType("21");
        Driver.click(rule, "btnok");
        assertEquals(List.of("核销关系不能为空。", "主辅方单据配置的条件-未核销金额不等于0，不允许修改或删除。",
                "主辅方单据配置中的未核销金额需满足一正一负对应关系，请修改配置。"), Driver.messages(rule, "tip"));
        // Refusals keep the editor open; restoring 36 lets OK close it and write the rule row back
        // to the scheme form.
        assertFalse(rule.isClosed());
        grid(rule, "asstfiltergrid").get(0).setCompareType("36");
        Driver.click(rule, "btnok");
        DynamicObject row = Driver.data(form).getDynamicObjectCollection("ruleentry").get(0);
        assertEquals("2", row.getString("verifyrelation"));
        // accountmatch was never set in the editor and comes back as "0".
        assertEquals("0", row.getString("accountmatch"));
    }

    @Test
    void rulesAreModifiedAndDeletedInPlaceAndOnlyViewedWhenEnabled() {
        VerifyData data = VerifyData.create();
        FormView form = Driver.openForm("tac_verifyscheme");
        addRule(form, "1", "-1");
        addRule(form, "-1", "1");
        // With row 0 selected, modifycard opens the first rule, whose main grid row 2 holds the
        // mainDc value "1" given by addRule.
        Driver.selectEntryRows(form, "ruleentry", 0);
        Driver.click(form, "modifycard");
        FormView rule = Driver.lastOpened("tac_verifyschemerule");
        assertEquals("1", grid(rule, "mainfiltergrid").get(2).getValue().get(0).getValue());
        assertEquals("customer.id", Driver.value(rule, "asstfield", 0));
        // Deleting the only match entry row leaves the entry empty, and OK still accepts the rule.
        Driver.clickItem(rule, "deleteentry");
        assertEquals(0, rule.getModel().getEntryRowCount("entryentity"));
        Driver.setValue(rule, "description", "debit first");
        Driver.click(rule, "btnok");
        DynamicObjectCollection rules = Driver.data(form).getDynamicObjectCollection("ruleentry");
        assertEquals("debit first", rules.get(0).getString("description"));
        // The second rule keeps an empty description, so the edit went to row 0 in place rather
        // than to a new row.
        assertEquals("", rules.get(1).getString("description"));
        // rules is the form's live collection, so its size shows the delete; the survivor is the
        // rule added with main dc -1.
        Driver.click(form, "deleterule");
        assertEquals(1, rules.size());
        assertTrue(rules.get(0).getString("mainfilter_tag").contains("\"value\":\"-1\""));

        // A saved scheme from VerifyData opened for edit: add and delete leave its single rule
        // alone, and modify opens one child form, in view mode.
        long saved = data.debitAgainstCreditScheme(data.org);
        FormView enabled = Driver.openRecord("tac_verifyscheme", saved, OperationStatus.EDIT);
        Driver.click(enabled, "addcard");
        Driver.click(enabled, "deleterule");
        Driver.click(enabled, "modifycard");
        assertEquals(1, Driver.data(enabled).getDynamicObjectCollection("ruleentry").size());
        assertEquals(1, Driver.children(enabled).size());
        assertEquals("view", Driver.value(Driver.children(enabled).get(0), "openMode"));
    }

    @Test
    void closingAnUnsavedSchemeDeletesItsPlanAndJob() {
        VerifyData data = VerifyData.create();
        FormView form = newScheme(data, "Draft");
        Object planId = Driver.value(form, "sheduleplanid");
        // Making the plan in nightlyPlan already stored a sch_schedule record before any save.
        assertTrue(QueryServiceHelper.exists("sch_schedule", planId));
        Driver.close(form);
        assertFalse(QueryServiceHelper.exists("sch_schedule", planId));
        // A null filter queries every sch_job row, so zero means no job remains at all.
        assertEquals(0, QueryServiceHelper.query("sch_job", "id", null).size());

        FormView saved = newScheme(data, "Kept");
        Driver.clickItem(saved, "save");
        // Clicking exceplan again opens the existing plan record keyed by sheduleplanid, not a new
        // one.
        Driver.click(saved, "exceplan");
        FormView plan = Driver.lastOpened("sch_schedule");
        assertEquals(Driver.value(saved, "sheduleplanid"), Driver.data(plan).getPkValue());
        Driver.setValue(plan, "cronexpression", "0 30 2 * * ?");
        Driver.click(plan, "btnok");
        // exceplan is refreshed from the edited plan; only its start is checked.
        assertTrue(((String) Driver.value(saved, "exceplan")).startsWith("Cycle 0 30 2 * * ?"));
        Driver.close(saved);
        assertTrue(QueryServiceHelper.exists("sch_schedule", Driver.value(saved, "sheduleplanid")));
        // Closing a saved scheme keeps its plan and leaves exactly one job in total.
        assertEquals(1, QueryServiceHelper.query("sch_job", "id", null).size());
    }

    @Test
    void enableDisableAndDeleteReachThePlanUnlessTheSchemeRuns() {
        VerifyData data = VerifyData.create();
        FormView form = newScheme(data, "Nightly");
        Driver.clickItem(form, "save");
        long id = (Long) Driver.data(form).getPkValue();
        String planId = (String) Driver.value(form, "sheduleplanid");
        // disable on the list sets the plan status to "0", and enable sets it back to "1".
        ListView list = TestData.clickOnList("tac_verifyscheme", "disable", id);
        assertEquals("0", status(planId));
        Driver.clickItem(list, "enable");
        assertEquals("1", status(planId));

        // While the lock keyed by verifySchemeId_ plus the scheme id is held, disable, delete and
        // doverify are all refused with running-scheme messages and the plan stays at "1".
        BizMutexLockHelper.addLock("verifySchemeId_" + id, "verifyScheme", 7L);
        Driver.clickItem(list, "disable");
        Driver.clickItem(list, "delete");
        Driver.clickItem(list, "doverify");
        String refused = TestData.operationMessages(list);
        assertTrue(refused.contains("方案执行中，不允许禁用。") && refused.contains("方案执行中，不允许删除。")
                && refused.contains("方案执行中，请稍后再试。"), refused);
        assertEquals("1", status(planId));

        // The lock is removed with the same key and number it was added with; then delete removes
        // the scheme, its plan and every job.
        BizMutexLockHelper.removeLock("verifySchemeId_" + id, 7L);
        Driver.clickItem(list, "delete");
        assertFalse(QueryServiceHelper.exists("tac_verifyscheme", id));
        assertFalse(QueryServiceHelper.exists("sch_schedule", planId));
        assertEquals(0, QueryServiceHelper.query("sch_job", "id", null).size());
    }

    // ---- helpers

    /** a new scheme of the organisation through its form, with one rule and a plan, not yet saved */
    static FormView newScheme(VerifyData data, String name) {
        FormView form = Driver.openForm("tac_verifyscheme");
        Driver.setValue(form, "number", name);
        Driver.setValue(form, "name", name);
        Driver.clickItem(form, "neworgentry");
        // The org is set directly on entry row 0 instead of through the F7 picker used in the
        // first test.
        Driver.setValue(form, "org", data.org, 0);
        addRule(form, "1", "-1");
        nightlyPlan(form);
        return form;
    }

    /** the scheme's plan: the plan form opened from the scheme, a daily run at 1 o'clock, OK */
    private static void nightlyPlan(FormView form) {
        // The plan form is fetched as the last form opened, so this lookup must follow the click
        // directly.
        Driver.click(form, "exceplan");
        FormView plan = Driver.lastOpened("sch_schedule");
        // Seconds-first cron: second 0, minute 0, hour 1, every day.
        Driver.setValue(plan, "cronexpression", "0 0 1 * * ?");
        Driver.click(plan, "btnok");
    }

    /** adds a same-direction rule: main records of one direction against the other's, matched by customer */
    static void addRule(FormView form, String mainDc, String asstDc) {
        Driver.click(form, "addcard");
        FormView rule = Driver.lastOpened("tac_verifyschemerule");
        // Both grids get a dc row with compare type 67, mainDc on the main side and asstDc on the
        // assistant side.
        grid(rule, "mainfiltergrid").add(TestData.filterRow("dc", "67", mainDc));
        grid(rule, "asstfiltergrid").add(TestData.filterRow("dc", "67", asstDc));
        // The new match row's mainfield customer.id is what the first test finds in
        // matchfieldinfo.
        Driver.clickItem(rule, "newentry");
        Driver.setValue(rule, "mainfield", "customer.id", 0);
        Driver.click(rule, "btnok");
    }

    /** the rows of a filter grid as the user edits them */
    static List<SimpleFilterRow> grid(FormView view, String key) {
        // The rows are the grid's own, so setCompareType on a returned row, as the rule editor
        // test does, changes the grid.
        return ((FilterGrid) view.getControl(key)).getFilterGridState().getFilterCondition().getFilterRow();
    }

    private static String status(String planId) {
        // "1" marks an enabled plan and "0" a disabled one, as the list operations in the tests
        // show.
        return BusinessDataServiceHelper.loadSingle(planId, "sch_schedule").getString("status");
    }
}
