/*
 * Checks the modifyperiod list action, which opens a period form for the selected scheme and, on
 * OK, moves the scheme to the picked period. setUp adds the 2025 periods of the book's period type
 * and a second period type with its own 2026 periods. modifyPeriod asserts that the picker leaves
 * the other type out. The refusals covered are a period before the book's January 2026 start and a
 * scheme that is already executed.
 */
package kd.fi.tac.baddebt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 26: moving an accrual scheme to another period */
class ModifyPeriodTest {
    private BadDebtData data;
    private List<Long> lastYear;

    @BeforeEach
    void setUp() {
        data = BadDebtData.create();
        // Twelve 2025 periods of the scheme's period type; lastYear.get(11) is the last of them,
        // before the book's start.
        lastYear = TestData.periods(data.periodType, 2025);
        // A separate period type whose periods must not appear in the picker.
        TestData.periods(TestData.save("bd_period_type", Map.of("number", "PT02", "name", "Other", "enable", "1")), 2026);
    }

    /** modifyperiod on the list, the period picked in the period form, OK */
    private ListView modifyPeriod(long scheme, long period) {
        ListView list = TestData.clickOnList("tac_baddebtaccrue", "modifyperiod", scheme);
        FormView form = Driver.lastOpened("tac_modifyperiod");
        ListView picker = Driver.openF7(form, "period", -1);
        // the periods of the scheme's period type only
        assertEquals(24, Driver.rows(picker).size());
        Driver.select(picker, period);
        Driver.returnSelection(picker);
        Driver.click(form, "btn_ok");
        return list;
    }

    @Test
    void theSchemeMovesToTheChosenPeriod() {
        long scheme = data.scheme(1, true);
        ListView list = modifyPeriod(scheme, data.period(3));
        assertEquals(List.of(), Driver.messages(list, "operation"));
        assertEquals(data.period(3), data.load("tac_baddebtaccrue", scheme).getLong("period.id"));
    }

    @Test
    void aPeriodBeforeTheBooksStartOrAnExecutedSchemeIsRefused() {
        long scheme = data.scheme(1, true);
        // A 2025 period is refused with a message, and the scheme keeps January.
        ListView list = modifyPeriod(scheme, lastYear.get(11));
        assertTrue(Driver.messages(list, "operation").get(0).contains("启用期间，请修改。"),
                String.valueOf(Driver.messages(list)));
        assertEquals(data.period(1), data.load("tac_baddebtaccrue", scheme).getLong("period.id"));

        // The scheme is marked executed directly in the store, without going through the accrual
        // operation.
        DynamicObject executed = data.load("tac_baddebtaccrue", scheme);
        executed.set("execstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {executed});
        ListView again = TestData.clickOnList("tac_baddebtaccrue", "modifyperiod", scheme);
        // The executed scheme is refused with one tip before the period form opens, so no
        // tac_modifyperiod view is left open.
        assertEquals(1, Driver.messages(again, "tip").size());
        assertTrue(Driver.opened().stream().noneMatch(view -> "tac_modifyperiod".equals(view.getFormId())));
    }
}
