/*
 * Drives the scheme list's accrualsetting action through the host UI driver and then checks what
 * was stored. One test fills the scheme form, its rate form and its condition forms for one org's
 * January opening scheme, and reads the scheme back after batch save. Another selects the schemes
 * of two orgs, edits only the first, and checks that batch save writes the same settings onto the
 * second. A third checks that the list refuses a selection holding an accrued, non-opening scheme.
 * Each test calls BadDebtData.create, which resets the host first, so no state carries from one
 * test to the next.
 */
package kd.fi.tac.baddebt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 23: accrual scheme setting from the list, the scheme form, its rate and condition forms, batch save */
class BadDebtSchemeTest {

    @Test
    void settingFormSavesAgingRatesAndConditions() {
        // One org, "Org A", whose book is started; the start-period operation has already created
        // its January opening scheme.
        BadDebtData data = BadDebtData.create();
        long scheme = data.scheme(1, true);
        // A second account that is not flagged for accrual; the entry's account picker further
        // down shows one row, so this account is left out.
        TestData.account(data.accountTable, "1221", "1");
        // A disabled, non-default aging group of the same org; the aging group picker below lists
        // one row, so this group is left out.
        TestData.save("tac_accrualaging", Map.of("number", "AG02", "name", "Off", "grouptype", "0",
                "createorg", data.org, "useorg", data.org, "enable", "0"));
        // Clicking accrualsetting with the opening scheme selected opens the scheme form on that
        // scheme.
        TestData.clickOnList("tac_baddebtaccrue", "accrualsetting", scheme);
        FormView form = Driver.lastOpened("tac_baddebtaccrue");
        // the default aging group of the org and the accrual accounts of the current-account setting
        assertEquals(data.aging, ((DynamicObject) Driver.value(form, "aginggroup")).getLong("id"));
        // The two rows are the sections of the default group AG01, 0-30 and 31+.
        assertEquals(2, form.getModel().getEntryRowCount("agingentry"));
        assertEquals(1, ((DynamicObjectCollection) Driver.value(form, "account")).size());
        // Row 0 is the 0-30 section and row 1 is the 31+ section; the 50 on row 1 is read back
        // after the save.
        Driver.setValue(form, "accrualrate_a", new BigDecimal("5"), 0);
        Driver.setValue(form, "accrualrate_a", new BigDecimal("50"), 1);

        // pickers: enabled aging groups of the org; only the accrual accounts
        assertEquals(1, Driver.rows(Driver.openF7(form, "aginggroup", -1)).size());
        // A group row holds an aging group together with its own rate map and condition; the group
        // is set on the row before the rate form opens, and that form lists the group's sections
        // (row 1 reads 31+).
        form.getModel().createNewEntryRow("groupentry");
        Driver.setValue(form, "aginggroup_g", data.aging, 0);
        Driver.click(form, "accrualratejson");
        FormView rates = Driver.lastOpened("tac_accrualrate");
        assertEquals("31+", Driver.value(rates, "section", 1));
        // the client sends the typed percentages at the field's scale
        Driver.setValue(rates, "percent", new BigDecimal("10.00"), 0);
        Driver.setValue(rates, "percent", new BigDecimal("80.00"), 1);
        // OK writes the percentages back as JSON keyed by section name, read back after the save
        // as {"0-30":10.00,"31+":80.00}.
        Driver.click(rates, "btnok");
        Driver.click(form, "conditiondesc");
        // The condition form is closed with a stored condition string; the saved conditiondesc
        // then reads "customer = " followed by customer B's id.
        Driver.closeWith(Driver.lastOpened("tac_condition"), BadDebtData.condition("customer", "67", data.customerB));

        // An entry row gives a rate for one account and one counterparty directly, apart from the
        // aging sections.
        form.getModel().createNewEntryRow("entry");
        ListView accounts = Driver.openF7(form, "account_e", 0);
        // A single row means only the accrual account 1122 is offered, not the 1221 account
        // created above.
        assertEquals(1, Driver.rows(accounts).size());
        Driver.select(accounts, data.account);
        Driver.returnSelection(accounts);
        // The counterparty type is set first, and it decides which list the asstact click opens
        // (bd_customer here).
        Driver.setValue(form, "asstacttype", "bd_customer", 0);
        Driver.click(form, "asstact");
        ListView customers = (ListView) Driver.lastOpened("bd_customer");
        Driver.select(customers, data.customerA);
        Driver.returnSelection(customers);
        // The field shows the customer's name, while asstactvalue_tag stores the id as a JSON
        // array, as checked after the save.
        assertEquals("Cust A", Driver.value(form, "asstact", 0));
        Driver.setValue(form, "accrualrate", new BigDecimal("100"), 0);
        Driver.click(form, "conditiondesc_e");
        Driver.closeWith(Driver.lastOpened("tac_condition"), BadDebtData.condition("customer", "67", data.customerA));

        // The checks below read the scheme back from the store, not from the form, so they see
        // only what batch save persisted.
        Driver.click(form, "btn_batchsave");
        Driver.close(form);

        DynamicObject saved = data.load("tac_baddebtaccrue", scheme);
        assertEquals(data.aging, saved.getLong("aginggroup.id"));
        assertEquals(0, new BigDecimal("50").compareTo(
                saved.getDynamicObjectCollection("agingentry").get(1).getBigDecimal("accrualrate_a")));
        DynamicObject group = saved.getDynamicObjectCollection("groupentry").get(0);
        assertEquals("{\"0-30\":10.00,\"31+\":80.00}", group.getString("accrualratejson"));
        assertEquals("customer = " + data.customerB, group.getString("conditiondesc"));
        // Only the compareType of the stored condition is checked, not the rest of its JSON.
        assertTrue(group.getString("condition_tag").contains("\"compareType\":\"67\""));
        DynamicObject entry = saved.getDynamicObjectCollection("entry").get(0);
        assertEquals("customer = " + data.customerA, entry.getString("conditiondesc_e"));
        assertEquals(data.account, entry.getLong("account_e.id"));
        assertEquals("[\"" + data.customerA + "\"]", entry.getString("asstactvalue_tag"));
        // Saving the settings leaves the scheme unaccrued ("0"), so it can still be accrued
        // afterwards.
        assertEquals("0", saved.getString("execstatus"));
    }

    @Test
    void batchSaveCopiesTheSettingsOntoTheOtherSelectedSchemes() {
        BadDebtData data = BadDebtData.create("Org A", "Org B");
        long schemeA = data.scheme(data.orgs.get(0), 1, true);
        long schemeB = data.scheme(data.orgs.get(1), 1, true);
        // Selecting both schemes opens a single form, and mulorg lists both orgs.
        TestData.clickOnList("tac_baddebtaccrue", "accrualsetting", schemeA, schemeB);
        FormView form = Driver.lastOpened("tac_baddebtaccrue");
        assertEquals(2, ((DynamicObjectCollection) Driver.value(form, "mulorg")).size());
        // Only the form of scheme A is edited; scheme B never opens, so anything it holds
        // afterwards came through batch save.
        Driver.setValue(form, "mode", "1");
        Driver.setValue(form, "redbillautoaudit", true);
        Driver.setValue(form, "accrualrate_a", new BigDecimal("7"), 0);
        Driver.click(form, "btn_batchsave");
        Driver.close(form);

        // The aging group, the account and the 7 on row 0 of scheme B can only have come from the
        // copy, because the data helper never configured B.
        DynamicObject copied = data.load("tac_baddebtaccrue", schemeB);
        assertEquals("1", copied.getString("mode"));
        assertTrue(copied.getBoolean("redbillautoaudit"));
        assertEquals(data.aging, copied.getLong("aginggroup.id"));
        assertEquals(data.account, copied.getDynamicObjectCollection("account").get(0).getLong("fbasedataid.id"));
        assertEquals(0, new BigDecimal("7").compareTo(
                copied.getDynamicObjectCollection("agingentry").get(0).getBigDecimal("accrualrate_a")));
        // Scheme A keeps its own edit as well as passing it on.
        assertEquals("1", data.load("tac_baddebtaccrue", schemeA).getString("mode"));
    }

    @Test
    void settingRefusesExecutedOrUnlikeSchemes() {
        BadDebtData data = BadDebtData.create("Org A", "Org B");
        long schemeA = data.scheme(data.orgs.get(0), 1, true);
        long schemeB = data.scheme(data.orgs.get(1), 1, true);
        // Scheme B is made accrued and non-opening, so the pair fails both checks: the unaccrued
        // status and the same opening flag.
        DynamicObject executed = data.load("tac_baddebtaccrue", schemeB);
        executed.set("execstatus", "1");
        executed.set("isperiod", false);
        SaveServiceHelper.save(new DynamicObject[] {executed});
        // The first click has nothing selected and gives the tip asserted below; the second click
        // gives one message that holds both failed checks.
        ListView list = Driver.openList("tac_baddebtaccrue");
        Driver.clickItem(list, "accrualsetting");
        Driver.select(list, schemeA, schemeB);
        Driver.clickItem(list, "accrualsetting");

        List<String> messages = Driver.messages(list, "message");
        assertEquals(List.of("请选择要执行的数据。"), Driver.messages(list, "tip"));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("请选择计提状态为“未计提”的数据。\n请选择满足以下条件的数据：期初相同"),
                messages.get(0));
        // Only the list is open, so neither refusal opened the scheme form.
        assertEquals(1, Driver.opened().size());
    }
}
