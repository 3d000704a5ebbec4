/*
 * Tests of bad-debt accrual, run from the scheme list against a host filled by BadDebtData. Each
 * test configures a scheme and saves balances. It then starts the accrual through the list's
 * accrual item (scheme form, then progress), the autoaccrual item, or the operation service. It
 * reads the provision bills back by their srcschemeid, and their entries as text. It checks the
 * amounts by aging, the order of individual, group and expected-loss determination, the successor
 * scheme and its difference accrual, and the checks and locks that refuse a run.
 */
package kd.fi.tac.baddebt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 24: accrual from the scheme list (with progress or one by one) into provision bills */
class BadDebtAccrueTest {
    /**
     * Rebuilt before each test with one organisation; a test that needs more organisations
     * replaces it.
     */
    private BadDebtData data;

    @BeforeEach
    void setUp() {
        data = BadDebtData.create();
    }

    /** the bills of a scheme; each entry as "type section rate base accrued" */
    private List<DynamicObject> bills(long scheme) {
        // Only the listed fields are loaded, so a field read by line or a test must be in this
        // list.
        return List.of(BusinessDataServiceHelper.load("tac_badprebill", "billstatus,isperiod,standardamtbase,"
                + "curaccruedamtbase,entry.accrualtype,entry.section,entry.accrualrate,entry.standardamt_e,"
                + "entry.curaccruedamt_e,entry.curaccrualamt_e,entry.lastaccruedamt_e,entry.dimensiondesc,"
                + "entry.remark_e", new QFilter[] {new QFilter("srcschemeid", "=", scheme)}));
    }

    private static String line(DynamicObject entry) {
        // Six parts: type, section, rate, base, total accrued and this accrual, with trailing
        // zeros stripped so 5.00 prints as 5. An empty section leaves two spaces, as in "A  100
        // 200 200 200".
        return entry.getString("accrualtype") + " " + entry.getString("section") + " "
                + entry.getBigDecimal("accrualrate").stripTrailingZeros().toPlainString() + " "
                + entry.getBigDecimal("standardamt_e").stripTrailingZeros().toPlainString() + " "
                + entry.getBigDecimal("curaccruedamt_e").stripTrailingZeros().toPlainString() + " "
                + entry.getBigDecimal("curaccrualamt_e").stripTrailingZeros().toPlainString();
    }

    private static List<String> lines(DynamicObject bill) {
        // Sorted so the bill's entry order does not matter; the type letter comes first, so A rows
        // sort before B and C.
        return bill.getDynamicObjectCollection("entry").stream().map(BadDebtAccrueTest::line).sorted().toList();
    }

    /** accrual of one scheme from the list: the check, the scheme form's accrue button, then the progress */
    private ListView accrueFromList(long scheme) {
        // The accrual item may open the scheme form; when a check refuses first, no other form
        // opens and the list is returned untouched.
        ListView list = TestData.clickOnList("tac_baddebtaccrue", "accrual", scheme);
        FormView form = Driver.lastOpened("tac_baddebtaccrue");
        if (form != null && form != list) {
            Driver.click(form, "btn_ok");
        }
        return list;
    }

    private void waitForProgress() {
        FormView progress = Driver.lastOpened("tac_progress");
        // Fails when no progress form opened or it did not finish within 20000.
        assertTrue(progress != null && Driver.waitProgress(progress, 20000), "progress");
    }

    @Test
    void accrualFromTheListMakesTheBillByAgingAndMarksTheSchemeExecuted() {
        long scheme = data.configuredOpeningScheme("5", "50");
        data.balance(1, true, data.customerA, "1000", TestData.date(2026, 1, 20));
        data.balance(1, true, data.customerA, "333.33", TestData.date(2025, 11, 1));

        accrueFromList(scheme);
        waitForProgress();

        List<DynamicObject> bills = bills(scheme);
        assertEquals(1, bills.size());
        // expected loss: 11 days old at 5 %, 91 days old at 50 % rounded half up to the currency's 2 places
        assertEquals(List.of("C 0-30 5 1000 50 50", "C 31+ 50 333.33 166.67 166.67"), lines(bills.get(0)));
        assertEquals("Customer:Cust A;", bills.get(0).getDynamicObjectCollection("entry").get(0).getString("dimensiondesc"));
        // The header total is the sum of the entries: 50 + 166.67 = 216.67.
        assertEquals(0, new BigDecimal("216.67").compareTo(bills.get(0).getBigDecimal("curaccruedamtbase")));
        assertEquals("A", bills.get(0).getString("billstatus"));
        // "1" marks the scheme as executed.
        assertEquals("1", data.load("tac_baddebtaccrue", scheme).getString("execstatus"));
        // the successor for the regular accrual of the same period
        DynamicObject next = data.load("tac_baddebtaccrue", data.scheme(1, false));
        // The successor is not yet executed ("0") and points back to the opening scheme through
        // srcschemeid.
        assertEquals("0", next.getString("execstatus"));
        assertEquals(scheme, next.getLong("srcschemeid"));
    }

    @Test
    void individualAndGroupDeterminationComeBeforeExpectedLoss() {
        // The bills are read right after the autoaccrual click, with no wait for a progress form.
        TestData.customParameter("showProgress", "false");
        long scheme = data.configuredOpeningScheme("5", "50");
        long otherAccount = data.accrualAccount("1231");
        DynamicObject loaded = data.load("tac_baddebtaccrue", scheme);
        // Adds a second account to the scheme, so its balances are accrued too.
        loaded.getDynamicObjectCollection("account").addNew().set("fbasedataid", otherAccount);
        // the individual row: account 1122, customer dimension with value Cust A, a condition every balance meets
        DynamicObject individual = loaded.getDynamicObjectCollection("entry").addNew();
        individual.set("account_e", data.account);
        individual.set("asstacttype", "bd_customer");
        individual.set("asstactvalue_tag", "[\"" + data.customerA + "\"]");
        individual.set("accrualrate", new BigDecimal("100"));
        individual.set("individualreason", "bankrupt");
        // The condition's compare type is the one the group row uses, and it matches every balance
        // here, since all are in this currency.
        individual.set("condition_e_tag", BadDebtData.condition("currency", "67", data.currency));
        // the group row: the whole book, Cust A
        DynamicObject group = loaded.getDynamicObjectCollection("groupentry").addNew();
        group.set("aginggroup_g", data.aging);
        group.set("accrualratejson", "{\"0-30\":10.00,\"31+\":0.00}");
        group.set("condition_tag", BadDebtData.condition("customer", "67", data.customerA));
        SaveServiceHelper.save(new DynamicObject[] {loaded});
        data.balance(1, true, data.customerA, "200", TestData.date(2026, 1, 2));
        data.balance(otherAccount, 1, true, data.customerA, "400", TestData.date(2026, 1, 2));
        data.balance(otherAccount, 1, true, data.customerA, "70", TestData.date(2025, 6, 1));
        data.balance(1, true, data.customerB, "1000", TestData.date(2026, 1, 2));

        // Cust A on 1122 goes to the individual row at 100 %, 200. Cust A on the other account
        // goes to the group: 400 is 0-30 at 10 %, 40, and the 70 is 31+ at 0 %. Cust B falls to
        // expected loss at 5 %, 50.
        TestData.clickOnList("tac_baddebtaccrue", "autoaccrual", scheme);

        List<DynamicObject> bills = bills(scheme);
        assertEquals(1, bills.size(), String.valueOf(Driver.allMessages()));
        // the group's zero rate for 31+ drops that balance
        assertEquals(List.of("A  100 200 200 200", "B 0-30 10 400 40 40", "C 0-30 5 1000 50 50"),
                lines(bills.get(0)));
        // The individual reason is carried into the entry's remark.
        assertTrue(bills.get(0).getDynamicObjectCollection("entry").stream()
                .anyMatch(entry -> "bankrupt".equals(entry.getString("remark_e"))));
    }

    @Test
    void noBalanceAsksBeforeAccruingAndASecondAccrualIsRefused() {
        long scheme = data.configuredOpeningScheme("5", "50");
        ListView list = accrueFromList(scheme);
        // With no balance the accrual first asks for one confirmation on the list.
        assertEquals(1, Driver.pendingConfirms(list).size());
        Driver.confirm(list);
        waitForProgress();
        // An accrual with nothing to accrue makes no bill yet still marks the scheme executed.
        assertEquals(0, bills(scheme).size());
        assertEquals("1", data.load("tac_baddebtaccrue", scheme).getString("execstatus"));

        ListView again = accrueFromList(scheme);
        assertEquals(1, Driver.opened().stream().filter(v -> v == again).count());
        // The second run is refused with the message that only unaccrued schemes may be run.
        assertTrue(Driver.messages(again, "operation").get(0).endsWith("请选择未计提的数据执行。"),
                String.valueOf(Driver.messages(again)));
    }

    @Test
    void theRegularAccrualWaitsForTheOpeningBillsAuditAndThenAccruesTheDifference() {
        long opening = data.configuredOpeningScheme("10", "50");
        data.balance(1, true, data.customerA, "1000", TestData.date(2026, 1, 20));
        // The opening accrual makes a bill of 1000 at 10 %, so 100 accrued.
        accrueFromList(opening);
        waitForProgress();
        long successor = data.scheme(1, false);

        accrueFromList(successor);
        // The successor is refused while the opening bill is not audited.
        assertTrue(Driver.messages(Driver.lastOpened("tac_baddebtaccrue"), "operation").get(0)
                .contains("上期计提生成的坏账准备单或红冲单非审核态"), String.valueOf(Driver.allMessages()));

        long bill = bills(opening).get(0).getLong("id");
        BadDebtData.billOp("submit", bill);
        BadDebtData.billOp("audit", bill);
        // the month's closing balance of the same business record
        long balance = QueryServiceHelper.queryOne("tac_balance", "id", new QFilter[0]).getLong("id");
        DynamicObject closing = data.load("tac_balance", balance);
        // Turning the opening row into a closing balance of 1200 gives the successor a new base.
        closing.set("isperiod", false);
        closing.set("verifybalance", new BigDecimal("1200"));
        closing.set("verifybalbase", new BigDecimal("1200"));
        SaveServiceHelper.save(new DynamicObject[] {closing});

        accrueFromList(successor);
        waitForProgress();
        List<DynamicObject> bills = bills(successor);
        assertEquals(1, bills.size(), String.valueOf(Driver.allMessages()));
        DynamicObject entry = bills.get(0).getDynamicObjectCollection("entry").get(0);
        // Total accrued is 1200 at 10 % = 120; minus the 100 accrued last time, this accrual is
        // 20.
        assertEquals("C 0-30 10 1200 120 20", line(entry));
        assertEquals(0, new BigDecimal("100").compareTo(entry.getBigDecimal("lastaccruedamt_e")));
    }

    @Test
    void accrualChecksRefuseAMissingAgingGroupOrAnAccountNoLongerForAccrual() {
        TestData.customParameter("showProgress", "false");
        long scheme = data.scheme(1, true);
        // The unconfigured scheme passes the no-balance confirmation, then fails the empty aging
        // group check.
        ListView list = TestData.clickOnList("tac_baddebtaccrue", "autoaccrual", scheme);
        Driver.confirm(list);
        assertTrue(Driver.messages(list, "operation").get(0).endsWith("“账龄分组”为空，请修改计提方案后重试。"),
                String.valueOf(Driver.allMessages()));

        data.configure(scheme, "5", "50", null);
        DynamicObject loaded = data.load("tac_baddebtaccrue", scheme);
        // A fresh account 1221 that is not an accrual account is put on an individual row, which
        // the check must reject.
        loaded.getDynamicObjectCollection("entry").addNew().set("account_e",
                TestData.account(data.accountTable, "1221", "1"));
        SaveServiceHelper.save(new DynamicObject[] {loaded});
        accrueFromList(scheme);
        FormView form = Driver.lastOpened("tac_baddebtaccrue");
        assertTrue(Driver.messages(form, "operation").get(0).endsWith("请重新维护计提信息-个别认定中的科目。"));
        // The refused scheme form stays open and the scheme stays unexecuted.
        assertTrue(Driver.opened().contains(form));
        assertEquals("0", data.load("tac_baddebtaccrue", scheme).getString("execstatus"));
    }

    @Test
    void everyBookHeldByAnotherRunIsRefusedNotOnlyTheFirst() {
        data = BadDebtData.create("Org A", "Org B");
        long schemeA = data.scheme(data.orgs.get(0), 1, true);
        long schemeB = data.scheme(data.orgs.get(1), 1, true);
        data.configure(schemeA, "5", "50", null);
        data.configure(schemeB, "5", "50", null);
        // Both books are held under one lock, so both schemes run into it.
        BizMutexLockHelper.addLock(List.of(data.orgs.get(0) + "_" + data.bookType,
                data.orgs.get(1) + "_" + data.bookType), "核销", 7L);

        OperationResult result = OperationServiceHelper.executeOperate("accrual", "tac_baddebtaccrue",
                new Object[] {schemeA, schemeB}, OperateOption.create());

        List<String> messages = TestData.messages(result);
        // One refusal per book must be reported, not only for the first one checked.
        assertEquals(2, messages.stream().filter(m -> m.contains("正在执行“核销”操作")).count(),
                String.valueOf(messages));
        assertEquals("0", data.load("tac_baddebtaccrue", schemeA).getString("execstatus"));
        assertEquals("0", data.load("tac_baddebtaccrue", schemeB).getString("execstatus"));
    }
}
