/*
 * Checks that clicking the source bill number in a row of either grid of the manual verification
 * form opens that row's own source bill. Two records are linked to two saved ar_revcfmbill bills
 * and the form is queried. A link is then clicked in the mainbill grid and then in the asstbill
 * grid, and the bill the driver last opened is read back each time; the first one must also be
 * open in view status.
 */
package kd.fi.tac.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;

/** job 16: the source bill number of either grid of the manual verification opens the source bill */
class ManualSourceBillLinkTest {

    @Test
    void eitherGridOpensTheSourceBillOfItsRowInViewStatus() {
        ManualData d = ManualData.create();
        // Each pass saves a bill numbered REV- plus the record number and points that record's
        // srcbillentity and srcbillid at it, so AR1 links to REV-AR1 and AR2 links to REV-AR2.
        for (String billNo : new String[] {"AR1", "AR2"}) {
            long bill = TestData.save("ar_revcfmbill", Map.of("billno", "REV-" + billNo, "org", d.org));
            ManualData.change(d.record(billNo, "100", 5), "srcbillentity", "ar_revcfmbill",
                    "srcbillid", String.valueOf(bill));
        }
        FormView form = Driver.openForm("tac_manualverify");
        Driver.click(form, "btnquery");

        Driver.clickEntryLink(form, "mainbill", "srcbillno", 0);
        FormView opened = Driver.lastOpened("ar_revcfmbill");
        assertEquals("REV-AR1", Driver.value(opened, "billno"));
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
        // Row 1 of asstbill is AR2, so this link must open REV-AR2 and not the bill opened by the
        // previous click.
        Driver.clickEntryLink(form, "asstbill", "srcbillno_asst", 1);
        assertEquals("REV-AR2", Driver.value(Driver.lastOpened("ar_revcfmbill"), "billno"));
    }
}
