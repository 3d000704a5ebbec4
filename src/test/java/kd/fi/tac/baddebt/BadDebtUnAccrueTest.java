/*
 * Checks the unaccrual list action on accrual schemes. A successful run deletes the scheme's
 * provision bills and the regular scheme that the accrual created, and sets the scheme back to
 * unaccrued. The other test covers the refusals for a scheme that is not yet accrued, one that is
 * not the latest accrued, and one with a submitted bill. unaccrue returns the operation messages,
 * which are empty on success.
 */
package kd.fi.tac.baddebt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.ListView;

/** job 25: undoing an accrual from the scheme list */
class BadDebtUnAccrueTest {
    private BadDebtData data;

    @BeforeEach
    void setUp() {
        data = BadDebtData.create();
    }

    private List<String> unaccrue(long scheme) {
        ListView list = TestData.clickOnList("tac_baddebtaccrue", "unaccrual", scheme);
        return Driver.messages(list, "operation");
    }

    @Test
    void unaccrualRemovesTheBillsAndTheSuccessor() {
        // Rates of 5% for 0-30 days and 50% for 31 days and more.
        long scheme = data.configuredOpeningScheme("5", "50");
        data.balance(1, true, data.customerA, "1000", TestData.date(2026, 1, 20));
        data.accrue(scheme);
        assertEquals(1, BadDebtData.billIds(scheme).size());

        assertEquals(List.of(), unaccrue(scheme));
        assertEquals(0, BadDebtData.billIds(scheme).size());
        // Accruing the opening scheme created a regular January scheme; unaccrual deleted it, so
        // the lookup returns 0.
        assertEquals(0L, data.scheme(1, false));
        assertEquals("0", data.load("tac_baddebtaccrue", scheme).getString("execstatus"));
    }

    @Test
    void unaccrualIsRefusedUnlessTheLastAccruedSchemeWithDraftBills() {
        long opening = data.configuredOpeningScheme("5", "50");
        data.accrue(opening);
        // The regular January scheme created by the opening accrual; accruing it in turn creates
        // next, the February scheme.
        long regular = data.scheme(1, false);
        data.balance(1, false, data.customerA, "1000", TestData.date(2026, 1, 20));
        data.accrue(regular);
        long next = data.scheme(2, false);

        // next has not been accrued yet.
        assertTrue(unaccrue(next).get(0).endsWith("已计提的数据，才允许反计提。"));
        // opening is accrued, but regular was accrued after it.
        assertTrue(unaccrue(opening).get(0).contains("仅允许"), "not the last accrued scheme");
        // Submitting the only bill takes it out of the draft state.
        BadDebtData.billOp("submit", (Long) BadDebtData.billIds(regular).get(0));
        assertTrue(unaccrue(regular).get(0).contains("存在非暂存态的"), "a submitted bill");
        // The refusal leaves the scheme accrued.
        assertEquals("1", data.load("tac_baddebtaccrue", regular).getString("execstatus"));
    }
}
