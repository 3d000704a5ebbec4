package kd.fi.tac.baddebt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

class BadDebtAccrueTest {
    private BadDebtData data;

    @BeforeEach
    void setUp() {
        TestData.reset();
        data = new BadDebtData();
    }

    @Test
    void accrualFromTheListMakesTheProvisionBill() {
        long scheme = data.scheme(1, true);
        data.configure(scheme, "5", "50", null);
        data.balance(1, true, data.customerA, "1000", TestData.date(2026, 1, 20));
        data.balance(1, true, data.customerA, "333.33", TestData.date(2025, 11, 1));

        ListView list = Driver.openList("tac_baddebtaccrue");
        Driver.select(list, scheme);
        Driver.clickItem(list, "accrual");
        FormView form = Driver.lastOpened("tac_baddebtaccrue");
        System.out.println(Driver.allMessages() + " " + Driver.allOpened() + Driver.errors());
        Driver.click(form, "btn_ok");
        System.out.println(Driver.allMessages() + " " + Driver.allOpened() + Driver.errors());
        FormView progress = Driver.lastOpened("tac_progress");
        if (progress != null) Driver.waitProgress(progress, 10000);
        System.out.println(Driver.allMessages() + " " + Driver.allOpened() + Driver.errors());
        DynamicObject[] bills = BusinessDataServiceHelper.load("tac_badprebill", "id", new QFilter[0]);
        assertEquals(1, bills.length);
        DynamicObject bill = data.load("tac_badprebill", bills[0].getLong("id"));
        for (DynamicObject e : bill.getDynamicObjectCollection("entry")) {
            System.out.println(e.get("accrualtype") + " " + e.get("section") + " " + e.get("accrualrate") + " " + e.get("standardamt_e") + " " + e.get("curaccruedamt_e") + " " + e.get("curaccrualamt_e") + " " + e.get("dimensiondesc") + " subs " + e.getDynamicObjectCollection("subentry").size());
        }
        System.out.println(bill.get("curaccruedamtbase") + " " + bill.get("standardamtbase") + " " + bill.get("billstatus") + " " + bill.get("billno"));
        System.out.println(data.load("tac_baddebtaccrue", scheme).get("execstatus") + " next " + data.scheme(1, false));
    }
}
