/*
 * Tests the current-account setting tac_account: its pickers and confirmations on the form, the
 * save validator, and how saving or deleting a setting creates or removes tac_book rows for its
 * apply-orgs on its account table. Each test gets a fresh host from SetupData.create. The setting
 * helper builds a bill directly; save runs the save operation and joins its messages with "|", so
 * an empty string means the save was accepted. books lists, sorted, the orgs that have a book on a
 * table, so its results can be compared in a fixed order.
 */
package kd.fi.tac.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

class CurrentAccountsTest {

    private static List<Long> ids(ListView list) {
        return Driver.rows(list).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Row -1 addresses a header field such as accounttable, and any other row an entry row. The
     * picked keys are handed back to the form as its value.
     */
    private static void pick(FormView view, String key, int row, Object... pks) {
        ListView picker = Driver.openF7(view, key, row);
        Driver.select(picker, pks);
        Driver.returnSelection(picker);
    }

    /** opens the picker of the field, which lists only this row, and picks it */
    private static void pickTheOnlyRow(FormView view, String key, int row, long pk) {
        // The assertion proves that the picker's filter leaves exactly this row, before the row is
        // picked.
        ListView picker = Driver.openF7(view, key, row);
        assertEquals(List.of(pk), ids(picker));
        Driver.select(picker, pk);
        Driver.returnSelection(picker);
    }

    private static List<Long> books(long accountTable) {
        // Sorted ascending, so the two-org case compares against min then max.
        return QueryServiceHelper.query("tac_book", "org", new QFilter("accounttable", "=", accountTable).toArray())
                .stream().map(r -> r.getLong("org")).sorted().collect(Collectors.toList());
    }

    @Test
    void settingSavedWithBooksAndDeletedWithThem() {
        SetupData data = SetupData.create();
        long org1 = data.orgWithLedgerBook("O1");
        long org2 = data.orgWithLedgerBook("O2");
        // The account carries the customer type, while the project dimension has none (0).
        long customerType = SetupData.asstactType("CUST", "bd_customer");
        long account = data.account("1122", customerType);
        long customer = SetupData.dimension("Customer", "bd_customer", customerType);
        long project = SetupData.dimension("Project", "bd_project", 0);

        FormView view = Driver.openForm("tac_account");
        Driver.setValue(view, "number", "CA01");
        Driver.setValue(view, "name", "Receivables");
        Driver.setValue(view, "org", org1);
        pickTheOnlyRow(view, "accounttable", -1, data.accountTable);

        Driver.clickItem(view, "newentry");
        pickTheOnlyRow(view, "account", 0, account);
        Driver.setValue(view, "tacfunds", "1", 0);
        // Only the customer dimension is offered as an accounting dimension of the account.
        // Project is picked as a custom dimension instead.
        pickTheOnlyRow(view, "accountingdim", 0, customer);
        pick(view, "diydimension", 0, project);
        // Turning on ispartdebtacc fills the accrual dimensions of the row, which then hold only
        // the customer dimension.
        Driver.setValue(view, "ispartdebtacc", true, 0);
        List<?> accrual = (List<?>) Driver.value(view, "accrualdim", 0);
        assertEquals(List.of(customer), accrual.stream().map(d -> ((DynamicObject) d).getLong("fbasedataid_id"))
                .collect(Collectors.toList()));

        Driver.clickItem(view, "neworgentry");
        pick(view, "applyorg", 0, org1);
        Driver.clickItem(view, "neworgentry");
        // With org1 already on row 0, the picker of row 1 lists only org2.
        pickTheOnlyRow(view, "applyorg", 1, org2);

        Driver.clickItem(view, "save");
        assertEquals(List.of(), Driver.messages(view, "operation"));
        // The null filter works because exactly one setting exists. It is stored enabled although
        // the form never set enable.
        DynamicObject saved = QueryServiceHelper.queryOne("tac_account", "id,enable", null);
        assertEquals("1", saved.getString("enable"));
        // One book per apply-org on the setting's table.
        assertEquals(List.of(Math.min(org1, org2), Math.max(org1, org2)), books(data.accountTable));

        FormView edit = Driver.openRecord("tac_account", saved.getLong("id"), OperationStatus.EDIT);
        // Deleting the setting removes both it and both books.
        Driver.clickItem(edit, "delete");
        assertNull(QueryServiceHelper.queryOne("tac_account", "id", null));
        assertTrue(books(data.accountTable).isEmpty());
    }

    /** a setting of the table for org with one row per account (dims: accounting, custom, accrual) and apply-orgs */
    private static DynamicObject setting(SetupData data, long org, long[][] rows, long... applyOrgs) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("tac_account");
        bill.set("number", "S" + org);
        bill.set("org_id", org);
        bill.set("accounttable_id", data.accountTable);
        for (long[] row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("account_id", row[0]);
            entry.set("tacfunds", "1");
            // The flag is set only when the row lists dimensions.
            entry.set("ispartdebtacc", row.length > 1);
            String[] keys = {"accountingdim", "diydimension", "accrualdim"};
            // row[i] goes to keys[i - 1], so {account, customer, project, project} puts customer
            // into accounting, project into custom and project into accrual dimensions. A row
            // therefore holds at most four values.
            for (int i = 1; i < row.length; i++) {
                entry.getDynamicObjectCollection(keys[i - 1]).addNew().set("fbasedataid_id", row[i]);
            }
        }
        for (long applyOrg : applyOrgs) {
            bill.getDynamicObjectCollection("orgentry").addNew().set("applyorg_id", applyOrg);
        }
        return bill;
    }

    private static String save(DynamicObject bill) {
        return String.join("|", TestData.messages(OperationServiceHelper.executeOperate("save", "tac_account",
                new DynamicObject[] {bill}, null)));
    }

    @Test
    void saveRefusesDuplicateAccountsForeignAccrualDimensionAndUsedOrgTablePair() {
        SetupData data = SetupData.create();
        long org = data.orgWithLedgerBook("O1");
        long account = data.account("1122");
        long other = data.account("2202");
        long customer = SetupData.dimension("Customer", "bd_customer", 0);
        long project = SetupData.dimension("Project", "bd_project", 0);

        // The same account on two rows is refused with a message holding its number and name,
        // "1122;Account 1122".
        String duplicate = save(setting(data, org, new long[][] {{account}, {account}}, org));
        assertTrue(duplicate.contains("1122;Account 1122"), duplicate);
        // The accrual dimension project is neither an accounting nor a custom dimension of the
        // row. Exactly one message is given, since no "|" appears.
        String foreign = save(setting(data, org, new long[][] {{account, customer, customer, project}}, org));
        assertTrue(foreign.contains("1122;Account 1122") && !foreign.contains("|"), foreign);
        // This one passes because its accrual dimension project is also its custom dimension. The
        // enable flag of "0" is stored as "1".
        DynamicObject valid = setting(data, org, new long[][] {{account, customer, project, project}}, org);
        valid.set("enable", "0");
        assertEquals("", save(valid));
        assertEquals("1", QueryServiceHelper.queryOne("tac_account", "enable", null).getString("enable"));

        // A second setting of the same org and table is refused with a message naming both, and
        // only the first stays stored.
        String used = save(setting(data, org, new long[][] {{other}}, org));
        assertTrue(used.contains("O1") && used.contains("Chart of accounts"), used);
        assertEquals(1, QueryServiceHelper.query("tac_account", "id", null).size());
    }

    @Test
    void orgAndTableChangesAskFirstAndCancelRestores() {
        SetupData data = SetupData.create();
        long org1 = data.orgWithLedgerBook("O1");
        long org2 = data.orgWithLedgerBook("O2");
        FormView view = Driver.openForm("tac_account");
        Driver.setValue(view, "org", org1);
        // Setting the org on an empty form asks nothing.
        assertTrue(Driver.pendingConfirms(view).isEmpty());
        Driver.setValue(view, "accounttable", data.accountTable);
        Driver.clickItem(view, "newentry");
        Driver.setValue(view, "account", data.account("1122"), 0);

        // Changing the org once an account row exists asks first; cancelling restores org1 and
        // keeps the account.
        Driver.setValue(view, "org", org2);
        Driver.cancel(view);
        assertEquals(org1, ((DynamicObject) Driver.value(view, "org")).getLong("id"));
        assertTrue(Driver.value(view, "account", 0) != null);

        long other = TestData.accountTable("AT02", "Other");
        // Changing the table asks as well; answering Yes clears the account of row 0.
        Driver.setValue(view, "accounttable", other);
        Driver.answer(view, MessageBoxResult.Yes);
        assertNull(Driver.value(view, "account", 0));

        // Confirming the org change sets org2, clears the table and leaves one org entry row.
        Driver.setValue(view, "org", org2);
        Driver.confirm(view);
        assertEquals(org2, ((DynamicObject) Driver.value(view, "org")).getLong("id"));
        assertNull(Driver.value(view, "accounttable"));
        assertTrue(Driver.pendingConfirms(view).isEmpty());
        assertEquals(1, view.getModel().getEntryRowCount("orgentry"));
    }

    @Test
    void resavingWithoutAnApplyOrgDropsItsBook() {
        SetupData data = SetupData.create();
        long org1 = data.orgWithLedgerBook("O1");
        long org2 = data.orgWithLedgerBook("O2");
        DynamicObject bill = setting(data, org1, new long[][] {{data.account("1122")}}, org1, org2);
        assertEquals("", save(bill));
        FormView view = Driver.openRecord("tac_account", bill.getPkValue(), OperationStatus.EDIT);
        // Saving on the form gives books for both apply-orgs. Removing org entry row 1 (org2) and
        // saving again drops org2's book only.
        Driver.clickItem(view, "save");
        assertEquals(2, books(data.accountTable).size());
        Driver.selectEntryRows(view, "orgentry", 1);
        Driver.clickItem(view, "deleteorgentry");
        Driver.clickItem(view, "save");
        assertEquals(List.of(org1), books(data.accountTable));
    }

    @Test
    void changingTheTableOfASavedBillMovesItsBooksToTheNewTable() {
        SetupData data = SetupData.create();
        long org = data.orgWithLedgerBook("O1");
        long table2 = TestData.accountTable("AT02", "Other");
        // org gets a ledger book on table2 as well. After the first save, data.book stores a book
        // of org on the first table.
        TestData.ledgerBook(org, data.bookType, data.periodType, data.currency, table2, data.period(1));
        DynamicObject bill = setting(data, org, new long[][] {{data.account("1122")}}, org);
        assertEquals("", save(bill));
        data.book(org, Map.of());
        FormView view = Driver.openRecord("tac_account", bill.getPkValue(), OperationStatus.EDIT);
        Driver.setValue(view, "accounttable", table2);
        Driver.answer(view, MessageBoxResult.Yes);
        // After the table change the account row is filled again from table2, together with funds
        // and apply org, before the save.
        Driver.setValue(view, "account", TestData.account(table2, "1122", "1"), 0);
        Driver.setValue(view, "tacfunds", "1", 0);
        pick(view, "applyorg", 0, org);
        Driver.clickItem(view, "save");
        assertEquals(List.of(), Driver.messages(view, "operation"));
        assertEquals(List.of(), books(data.accountTable));
        assertEquals(List.of(org), books(table2));
    }

    @Test
    void pickersNeedTheFieldsTheyDependOn() {
        SetupData.create();
        FormView view = Driver.openForm("tac_account");
        Driver.clickItem(view, "newentry");
        Driver.clickItem(view, "neworgentry");
        // Each picker opens nothing while the field it depends on is empty, and each adds one tip,
        // four in all.
        assertNull(Driver.openF7(view, "accounttable", -1));
        assertNull(Driver.openF7(view, "account", 0));
        assertNull(Driver.openF7(view, "applyorg", 0));
        assertNull(Driver.openF7(view, "accrualdim", 0));
        assertEquals(4, Driver.messages(view, "tip").size());
        Driver.clickItem(view, "save");
        // The save gives a fifth tip, index 4, which contains "1", and stores nothing.
        assertTrue(Driver.messages(view, "tip").get(4).contains("1"));
        assertTrue(QueryServiceHelper.query("tac_account", "id", null).isEmpty());
    }
}
