/*
 * Drives the dimension form and list through the UI test driver. It checks how the chosen
 * dimension type and accounting type decide which fields are required, which fields the
 * balance-field picker offers, and what gets stored. Every test except the locking one starts from
 * TestData.reset(), so unfiltered queries see only rows made in that test. chooseBalanceField
 * clicks the balance-field name and closes the picker with a key only when a picker opened and is
 * still open; callers then read balancefield, balancefieldname and tip messages to see whether the
 * key was taken. The locking test saves an account setting that references one dimension, then
 * compares that dimension's form with the form of an unreferenced one.
 */
package kd.fi.tac.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

class CustomDimensionTest {

    /** clicks the balance field and answers the field picker with this field key */
    private static FormView chooseBalanceField(FormView view, String fieldKey) {
        Driver.click(view, "balancefieldname");
        FormView picker = Driver.lastOpened("botp_selectfield");
        // No picker opens when the form refuses the click (no dimension type, or no source yet),
        // so lastOpened gives null and null is returned; callers that read the picker's treenodes
        // need a case where it opens.
        if (picker != null && !picker.isClosed()) {
            Driver.closeWith(picker, fieldKey);
        }
        return picker;
    }

    /** an assistant-data group "Grade" */
    private static long gradeGroup() {
        return TestData.save("bos_assistantdatagroup", Map.of("number", "G1", "name", "Grade"));
    }

    @Test
    void importFromAssistantTypeThenSaveShowsInList() {
        TestData.reset();
        // The accounting type has valuetype "1" and takes its values from bd_customer, which is
        // what later fills dimensionsrc.
        long type = SetupData.asstactType("CUST", "bd_customer");
        ListView list = Driver.openList("tac_dimension");
        Driver.clickItem(list, "importfromass");
        FormView view = Driver.lastOpened("tac_dimension");
        // Import opens a new dimension form instead of reusing the list, and in this mode the
        // accounting-type field is shown and required.
        assertTrue(view != list && view.isVisible("asstacttype"));
        assertTrue(((FieldEdit) view.getControl("asstacttype")).isMustInput());
        Driver.setValue(view, "number", "D01");
        Driver.setValue(view, "name", "Customer");
        Driver.setValue(view, "asstacttype", type);
        // The kind and source come from the chosen accounting type: valuetype "1" with valuesource
        // bd_customer gives dimensiontype basedata and dimensionsrc bd_customer.
        assertEquals("basedata", Driver.value(view, "dimensiontype"));
        assertEquals("bd_customer", ((DynamicObject) Driver.value(view, "dimensionsrc")).getPkValue());

        FormView picker = chooseBalanceField(view, "customer");
        // The picker's treenodes parameter lists the fields it offers, and customer must be among
        // them for bd_customer.
        assertTrue(String.valueOf(picker.getFormShowParameter().getCustomParam("treenodes")).contains("customer"));
        assertEquals("customer", Driver.value(view, "balancefield"));
        assertFalse(String.valueOf(Driver.value(view, "balancefieldname")).isEmpty());
        Driver.clickItem(view, "save");
        Driver.close(view);

        // Once the form is closed the list shows the saved dimension, and a single row proves
        // there was one save.
        assertEquals(1, Driver.rows(list).size());
        DynamicObject saved = Driver.rows(list).get(0);
        assertEquals("Customer", saved.getString("name"));
        // With no filter, queryOne reads the only stored dimension, so its columns can be checked
        // against the values set on the form.
        DynamicObject stored = QueryServiceHelper.queryOne("tac_dimension", "balancefield,asstacttype,dimensionsrc", null);
        assertEquals("customer", stored.getString("balancefield"));
        assertEquals(type, stored.getLong("asstacttype"));
        assertEquals("bd_customer", stored.getString("dimensionsrc"));
    }

    @Test
    void typeDecidesRequiredSourceAndBalanceFieldKind() {
        TestData.reset();
        long group = gradeGroup();
        FormView view = Driver.openForm("tac_dimension");
        // A plain new form hides the accounting type, and with no dimension type the picker does
        // not open at all.
        assertFalse(view.isVisible("asstacttype"));
        chooseBalanceField(view, "srcbillno");
        assertNull(Driver.lastOpened("botp_selectfield"));

        // Kind basedata makes the source required, so saving with only a name raises one operation
        // message and stores nothing.
        Driver.setValue(view, "dimensiontype", "basedata");
        assertTrue(((FieldEdit) view.getControl("dimensionsrc")).isMustInput());
        Driver.setValue(view, "name", "Customer");
        Driver.clickItem(view, "save");
        assertEquals(1, Driver.messages(view, "operation").size());
        assertTrue(QueryServiceHelper.query("tac_dimension", "id", null).isEmpty());
        // Without a source the picker still stays closed.
        chooseBalanceField(view, "customer");
        assertNull(Driver.lastOpened("botp_selectfield"));
        Driver.setValue(view, "dimensionsrc", "bd_customer");
        // Once the source is bd_customer, the offered fields are limited to that entity: customer
        // is listed and supplier is not.
        FormView picker = chooseBalanceField(view, "customer");
        String tree = String.valueOf(picker.getFormShowParameter().getCustomParam("treenodes"));
        assertTrue(tree.contains("customer") && !tree.contains("supplier"), tree);

        // Switching to assistantdata clears the balance field and source chosen for basedata, and
        // moves the requirement from dimensionsrc to assistanttype.
        Driver.setValue(view, "dimensiontype", "assistantdata");
        assertNull(Driver.value(view, "balancefield"));
        assertNull(Driver.value(view, "dimensionsrc"));
        assertTrue(((FieldEdit) view.getControl("assistanttype")).isMustInput());
        assertFalse(((FieldEdit) view.getControl("dimensionsrc")).isMustInput());
        Driver.setValue(view, "assistanttype", group);
        // For assistantdata the click opens no window at all, which the unchanged count of opened
        // forms shows.
        int opened = Driver.allOpened().size();
        chooseBalanceField(view, "customer");
        assertEquals(opened, Driver.allOpened().size());

        // For text the picker accepts customer but leaves the shown name empty or null.
        Driver.setValue(view, "dimensiontype", "text");
        chooseBalanceField(view, "customer");
        assertEquals("customer", Driver.value(view, "balancefield"));
        assertTrue(String.valueOf(Driver.value(view, "balancefieldname")).isEmpty()
                || Driver.value(view, "balancefieldname") == null);
        // The test expects five tips from this view's balance-field attempts so far; the last key,
        // srcbillno, is the one that gets saved.
        chooseBalanceField(view, "nosuchfield");
        chooseBalanceField(view, "srcbillno");
        assertEquals(5, Driver.messages(view, "tip").size());
        Driver.clickItem(view, "save");
        DynamicObject saved = QueryServiceHelper.queryOne("tac_dimension", "balancefield,dimensiontype", null);
        assertEquals("srcbillno", saved.getString("balancefield"));
        assertEquals("text", saved.getString("dimensiontype"));
    }

    @Test
    void dimensionUsedByAnAccountSettingIsLocked() {
        SetupData data = SetupData.create();
        long used = SetupData.dimension("Customer", "bd_customer", 0);
        long free = SetupData.dimension("Project", "bd_project", 0);
        // The account setting's entry row for account 1122 holds the Customer dimension in its
        // diydimension collection, which marks that dimension as in use.
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("tac_account");
        DynamicObject row = setting.getDynamicObjectCollection("entry").addNew();
        row.set("account_id", data.account("1122"));
        row.getDynamicObjectCollection("diydimension").addNew().set("fbasedataid_id", used);
        SaveServiceHelper.save(new DynamicObject[] {setting});

        // Row index -1 asks about header fields. The used dimension has its type and balance field
        // locked, but its balance field name is still filled in.
        FormView locked = Driver.openRecord("tac_dimension", used, null);
        assertFalse(locked.isEnabled("dimensiontype", -1));
        assertFalse(locked.isEnabled("balancefieldname", -1));
        assertFalse(String.valueOf(Driver.value(locked, "balancefieldname")).isEmpty());
        // The Project dimension is referenced by no setting, so it stays editable.
        FormView open = Driver.openRecord("tac_dimension", free, null);
        assertTrue(open.isEnabled("dimensiontype", -1));
    }

    @Test
    void booleanAndDateDimensionsTakeFieldsOfTheirKind() {
        TestData.reset();
        FormView view = Driver.openForm("tac_dimension");
        Driver.setValue(view, "name", "Flag");
        Driver.setValue(view, "dimensiontype", "boolean");
        // For boolean the picker offers boolean fields such as isperiod and not srcbillno, so
        // closing it with srcbillno is refused with one tip; isperiod is then taken and saved.
        FormView picker = chooseBalanceField(view, "srcbillno");
        String tree = String.valueOf(picker.getFormShowParameter().getCustomParam("treenodes"));
        assertTrue(tree.contains("isperiod") && !tree.contains("srcbillno"), tree);
        assertEquals(1, Driver.messages(view, "tip").size());
        chooseBalanceField(view, "isperiod");
        Driver.clickItem(view, "save");

        // A date dimension takes duedate in the same way.
        FormView date = Driver.openForm("tac_dimension");
        Driver.setValue(date, "name", "Due");
        Driver.setValue(date, "dimensiontype", "date");
        chooseBalanceField(date, "duedate");
        assertFalse(String.valueOf(Driver.value(date, "balancefieldname")).isEmpty());
        Driver.clickItem(date, "save");
        // Ordering by id gives the save order, so both balance fields were stored, the boolean one
        // first.
        assertEquals(List.of("isperiod", "duedate"), QueryServiceHelper.query("tac_dimension", "balancefield", null, "id")
                .stream().map(d -> d.getString("balancefield")).collect(Collectors.toList()));
    }

    @Test
    void accountingTypeOfAssistantOrTextKindFillsTheTypeAndClearingEmptiesIt() {
        TestData.reset();
        long group = gradeGroup();
        // The two accounting types covered here are valuetype "2" with an assistant-data group and
        // valuetype "3" with no group.
        long assistant = TestData.save("bd_asstacttype", Map.of("number", "A", "name", "A", "valuetype", "2",
                "assistanttype", group));
        long text = TestData.save("bd_asstacttype", Map.of("number", "T", "name", "T", "valuetype", "3"));
        // The importfromass parameter opens the form directly in import mode, so asstacttype can
        // be set.
        FormView view = Driver.openForm("tac_dimension", Map.of("importfromass", "true"));
        Driver.setValue(view, "asstacttype", assistant);
        // The assistant-data type gives kind assistantdata and copies its group into
        // assistanttype.
        assertEquals("assistantdata", Driver.value(view, "dimensiontype"));
        assertEquals(group, ((DynamicObject) Driver.value(view, "assistanttype")).getLong("id"));
        // Switching to the text type gives kind text and clears the group.
        Driver.setValue(view, "asstacttype", text);
        assertEquals("text", Driver.value(view, "dimensiontype"));
        assertNull(Driver.value(view, "assistanttype"));
        // Clearing the accounting type leaves the kind empty or null.
        Driver.setValue(view, "asstacttype", null);
        assertTrue(String.valueOf(Driver.value(view, "dimensiontype")).isEmpty() || Driver.value(view, "dimensiontype") == null);
    }
}
