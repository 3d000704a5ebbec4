/*
 * Exercises the provision bill that accruing a scheme produces. It checks editing the rate or
 * amounts on the bill form and how the change is recomputed across entry, sub-entries and header.
 * It checks how a raised entry amount is spread over sub-entries, each capped at its base. It also
 * checks audit and unaudit, together with the auto-audited red bill and the balance write-back.
 * setUp gives each test a fresh host, and the opening scheme's rates are 5% for 0-30 days and 50%
 * beyond.
 */
package kd.fi.tac.baddebt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 27: the provision bill form (amounts recomputed), save, audit and unaudit */
class BadPreBillTest {
    private BadDebtData data;

    @BeforeEach
    void setUp() {
        data = BadDebtData.create();
    }

    private static int compare(Object value, String expected) {
        // compareTo ignores scale, unlike equals, so an expected "80" matches a stored 80.00.
        return ((BigDecimal) value).compareTo(new BigDecimal(expected));
    }

    private static void assertAmount(String expected, Object value) {
        assertEquals(0, compare(value, expected), expected + " <> " + value);
    }

    /** the sub-entries of the bill's first entry */
    private static DynamicObjectCollection subEntries(DynamicObject bill) {
        // One sub-entry per balance row of the customer, in the order the assertions use.
        return bill.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry");
    }

    @Test
    void theBillFormRecomputesAmountsAndRefusesAWrongAmount() {
        long scheme = data.configuredOpeningScheme("5", "50");
        data.balance(1, true, data.customerA, "1000", TestData.date(2026, 1, 20));
        // Both dates fall in the 0-30 section, so the accrual is 5% of 1000 + 600 = 80, the value
        // asserted below.
        data.balance(1, true, data.customerA, "600", TestData.date(2026, 1, 10));
        data.accrue(scheme);
        ListView list = Driver.openList("tac_baddebtaccrue");
        Driver.clickListLink(list, "period_name", scheme);
        FormView form = Driver.lastOpened("tac_badprebill");
        assertAmount("80", Driver.value(form, "curaccruedamt_e", 0));

        // A rate of 10 recomputes each sub-entry, 1000 × 10% = 100 and 600 × 10% = 60, and the
        // entry and header totals become 160.
        Driver.setValue(form, "accrualrate", new BigDecimal("10"), 0);
        DynamicObjectCollection subs = subEntries(Driver.data(form));
        assertAmount("100", subs.get(0).get("curaccruedamt_sub"));
        assertAmount("60", subs.get(1).get("curaccruedamtbase_sub"));
        assertAmount("160", Driver.value(form, "curaccrualamt_e", 0));
        assertAmount("160", Driver.value(form, "curaccruedamtbase"));

        // -5 and 1601 (one above the 1600 base) are both refused, with one tip each, and the entry
        // keeps 160.
        Driver.setValue(form, "curaccruedamt_e", new BigDecimal("-5"), 0);
        Driver.setValue(form, "curaccruedamtbase_e", new BigDecimal("1601"), 0);
        assertEquals(2, Driver.messages(form, "tip").size());
        assertAmount("160", Driver.value(form, "curaccruedamt_e", 0));
        // 120 is accepted and flows to the header; after the save the two sub-entries sum to 120,
        // and the standard amount stays the 1600 base.
        Driver.setValue(form, "curaccruedamtbase_e", new BigDecimal("120"), 0);
        assertAmount("120", Driver.value(form, "curaccruedamtbase"));
        assertAmount("120", Driver.value(form, "curaccrualamtbase"));

        Driver.clickItem(form, "save");
        DynamicObject saved = data.load("tac_badprebill", (Long) BadDebtData.billIds(scheme).get(0));
        DynamicObjectCollection savedSubs = subEntries(saved);
        assertAmount("120", savedSubs.get(0).getBigDecimal("curaccruedamtbase_sub")
                .add(savedSubs.get(1).getBigDecimal("curaccruedamtbase_sub")));
        assertAmount("120", saved.get("curaccruedamtbase"));
        assertAmount("1600", saved.get("standardamtbase"));
    }

    @Test
    void aCappedSubEntryPassesOnlyItsExcessToTheEarlierOnes() {
        long scheme = data.configuredOpeningScheme("5", "50");
        data.balance(1, true, data.customerA, "1000", TestData.date(2026, 1, 20));
        // The accrual is 1000 × 5% + 100 × 5% = 50 + 5 = 55.
        data.balance(1, true, data.customerA, "100", TestData.date(2026, 1, 10));
        data.accrue(scheme);
        // Opens the bill directly by id instead of through the scheme list's period link.
        FormView form = Driver.openRecord("tac_badprebill", (Long) BadDebtData.billIds(scheme).get(0), null);
        assertAmount("55", Driver.value(form, "curaccruedamt_e", 0));

        // 200 - 55 = 145 more: the last sub-entry is capped at its base 100, so only 50 goes on to the first
        Driver.setValue(form, "curaccruedamt_e", new BigDecimal("200"), 0);
        DynamicObjectCollection subs = subEntries(Driver.data(form));
        // Sub-entry 1 goes from 5 to 100 and uses 95 of the 145; the remaining 50 takes sub-entry
        // 0 from 50 to 100.
        assertAmount("100", subs.get(1).get("curaccruedamt_sub"));
        assertAmount("100", subs.get(0).get("curaccruedamt_sub"));
        assertAmount("200", subs.get(0).getBigDecimal("curaccruedamt_sub")
                .add(subs.get(1).getBigDecimal("curaccruedamt_sub")));
    }

    @Test
    void auditMakesTheRedBillAndWritesTheBalanceBackAndUnauditUndoesBoth() {
        long scheme = data.scheme(1, true);
        // mode 1 with red bill auto-audit on a scheme marked non-opening; the balance below is a
        // regular January one.
        data.configure(scheme, "5", "50", Map.of("mode", "1", "redbillautoaudit", true, "isperiod", false));
        long balance = data.balance(1, false, data.customerA, "1000", TestData.date(2026, 1, 20));
        data.accrue(scheme);
        long bill = (Long) BadDebtData.billIds(scheme).get(0);
        FormView form = Driver.openRecord("tac_badprebill", bill, null);
        Driver.clickItem(form, "submit");
        Driver.clickItem(form, "audit");
        // Empty operation messages mean both submit and audit succeeded.
        assertEquals(List.of(), Driver.messages(form, "operation"));

        // The red bill is found by its sourcebillid: audited ("C") through auto-audit, placed in
        // February, flagged as written off, and -50 reverses 1000 × 5%.
        DynamicObject[] red = BusinessDataServiceHelper.load("tac_badprebill", "billstatus,period,sourcebillid,"
                + "iswrittenoffbill,curaccruedamtbase", new QFilter[] {new QFilter("sourcebillid", "=", bill)});
        assertEquals(1, red.length);
        assertEquals("C", red[0].getString("billstatus"));
        assertEquals(data.period(2), red[0].getLong("period.id"));
        assertTrue(red[0].getBoolean("iswrittenoffbill"));
        assertAmount("-50", red[0].get("curaccruedamtbase"));
        DynamicObject written = data.load("tac_balance", balance);
        assertAmount("50", written.get("accruedamt"));
        // The write-back records accruedamt 50 and reduces neb to 1000 - 50 = 950.
        assertAmount("950", written.get("neb"));

        // the bill list as the scheme list opens it for one period: the red bill is in the next
        ListView billList = Driver.openList("tac_badprebill", Map.of("org", List.of(data.org), "booktype",
                data.bookType, "periodtype", data.periodType, "period", data.period(1), "isperiod", false));
        // Only the source bill is listed for January.
        assertEquals(List.of(bill), Driver.rows(billList).stream().map(row -> row.getLong("id")).toList());
        // Unauditing the source bill and its red bill together is refused, and the source bill
        // stays audited.
        ListView all = TestData.clickOnList("tac_badprebill", "unaudit", bill, red[0].getLong("id"));
        assertTrue(Driver.messages(all).toString().contains("红冲单不能与源单同时反审核。"),
                String.valueOf(Driver.messages(all)));
        assertEquals("C", data.load("tac_badprebill", bill).getString("billstatus"));

        // Unauditing from the form deletes the red bill, restores the balance to 0 and 1000, and
        // returns the bill to "A".
        Driver.clickItem(form, "unaudit");
        assertEquals(List.of(), Driver.messages(form, "operation"));
        assertEquals(0, BusinessDataServiceHelper.load("tac_badprebill", "id",
                new QFilter[] {new QFilter("sourcebillid", "=", bill)}).length);
        DynamicObject reset = data.load("tac_balance", balance);
        assertAmount("0", reset.get("accruedamt"));
        assertAmount("1000", reset.get("neb"));
        assertEquals("A", data.load("tac_badprebill", bill).getString("billstatus"));
    }
}
