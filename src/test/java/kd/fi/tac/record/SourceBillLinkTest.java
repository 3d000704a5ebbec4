/*
 * Tests that clicking a source bill number opens the stored ar_revcfmbill from three places: the
 * business record list, an entry row of the verification record list and a subentry row of the
 * provision bill form. Each test starts a fresh host with RecordData.create and stores one bill
 * numbered REV-1 through sourceBill. It then points rows at that bill, drives the UI through
 * Driver, and checks either the opened form's bill number or the tips shown for rows that open
 * nothing.
 */
package kd.fi.tac.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 16: the source bill number opens the source bill */
class SourceBillLinkTest {

    /**
     * Stores the bill that the links point to, under the organisation of the data, so that a link
     * has a real target.
     */
    static long sourceBill(RecordData data) {
        return TestData.save("ar_revcfmbill", Map.of("billno", "REV-1", "org", data.org));
    }

    @Test
    void recordListOpensTheSourceBillOfAllowedSourceTypes() {
        RecordData data = RecordData.create();
        long bill = sourceBill(data);
        Map<String, Object> values = data.record("R1", TestData.date(2024, 1, 5), false);
        // The record's srcbillid is a string, so the stored bill's id is converted;
        // RecordData.record would otherwise point at the fixed id 9001.
        values.put("srcbillid", String.valueOf(bill));
        long record = RecordData.savedRecordId(values);
        // The same values map is saved three times, so each put changes only the records saved
        // after it. The ignorecheck variable is passed so that these incomplete records are still
        // stored; savedRecordId reads the first success id, and get(0) throws if the save stored
        // nothing.
        values.put("srctype", null);
        long noType = RecordData.savedRecordId(values, Map.of("ignorecheck", "true"));
        values.put("srctype", "VP");
        values.put("srcbillid", "");
        long noBill = RecordData.savedRecordId(values, Map.of("ignorecheck", "true"));

        ListView list = Driver.openList("tac_bizrecord");
        // Clicking the link of the complete record opens the form of the bill, which shows its
        // number REV-1.
        Driver.clickListLink(list, "srcbillno", record);
        FormView opened = Driver.lastOpened("ar_revcfmbill");
        assertEquals("REV-1", Driver.value(opened, "billno"));

        // Neither click opens a form, and each adds one tip in click order: first the one for the
        // record without a source type, then the one for the empty source bill id.
        Driver.clickListLink(list, "srcbillno", noType);
        Driver.clickListLink(list, "srcbillno", noBill);
        assertEquals(List.of("请选择数据源类型为业务单据、凭证、EPM凭证池的单据。", "来源单据id为空，请检查。"),
                Driver.messages(list, "tip"));
    }

    @Test
    void verificationRecordListOpensTheSourceBillOfAnEntryRow() {
        RecordData data = RecordData.create();
        long bill = sourceBill(data);
        // Stored directly with two entries: the first is linked to the bill and carries adjustment
        // bill id ADJ-1, the second has only source type BILL.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tac_bizverifyrecord");
        record.set("billno", "V1");
        record.set("org", data.org);
        DynamicObject linked = record.getDynamicObjectCollection("entry").addNew();
        linkToSourceBill(linked, bill);
        linked.set("adjustbillid", "ADJ-1");
        record.getDynamicObjectCollection("entry").addNew().set("srctype", "BILL");
        SaveServiceHelper.save(new DynamicObject[] {record});
        // The key of the second entry is kept before that entry is deleted, so that a later click
        // can target a row that no longer exists.
        Object removed = record.getDynamicObjectCollection("entry").get(1).getPkValue();

        // The list is opened while both entries still exist, and only then is the second entry
        // removed and saved, so the list still offers a row whose data is gone.
        ListView list = Driver.openList("tac_bizverifyrecord");
        record.getDynamicObjectCollection("entry").remove(1);
        SaveServiceHelper.save(new DynamicObject[] {record});
        Driver.clickListLink(list, "srcbillno", record.getPkValue(), linked.getPkValue());
        FormView opened = Driver.lastOpened("ar_revcfmbill");
        assertEquals("REV-1", Driver.value(opened, "billno"));
        assertEquals(List.of(opened), Driver.children(list));

        // The adjustment bill link of the linked row and the source link of the removed row open
        // nothing; each adds one tip, in that order.
        Driver.clickListLink(list, "adjustbillno", record.getPkValue(), linked.getPkValue());
        Driver.clickListLink(list, "srcbillno", record.getPkValue(), removed);
        assertEquals(List.of("目前只有差异调整单为收入确认单时可以跳转。", "数据已不存在，请刷新后再试。"),
                Driver.messages(list, "tip"));
    }

    @Test
    void provisionBillOpensTheSourceBillOfASubentryRow() {
        RecordData data = RecordData.create();
        long bill = sourceBill(data);
        // One entry on the current account with two subentry rows: row 0 is linked to the stored
        // bill, and row 1 has type VP and no source bill id.
        DynamicObject preBill = BusinessDataServiceHelper.newDynamicObject("tac_badprebill");
        preBill.set("billno", "P1");
        preBill.set("org", data.org);
        DynamicObject entry = preBill.getDynamicObjectCollection("entry").addNew();
        entry.set("account", data.account);
        DynamicObject linked = entry.getDynamicObjectCollection("subentry").addNew();
        linkToSourceBill(linked, bill);
        linked.set("srcbillno", "REV-1");
        DynamicObject unlinked = entry.getDynamicObjectCollection("subentry").addNew();
        unlinked.set("srctype", "VP");
        unlinked.set("srcbillno", "V-1");
        SaveServiceHelper.save(new DynamicObject[] {preBill});

        FormView form = Driver.openRecord("tac_badprebill", preBill.getPkValue(), OperationStatus.VIEW);
        // Row 1 is clicked first: it opens no bill and gives one tip. Only then does row 0 open
        // REV-1.
        Driver.clickEntryLink(form, "subentry", "srcbillno", 1);
        assertNull(Driver.lastOpened("ar_revcfmbill"));
        assertEquals(List.of("数据已不存在，请刷新后再试。"), Driver.messages(form, "tip"));
        Driver.clickEntryLink(form, "subentry", "srcbillno", 0);
        FormView opened = Driver.lastOpened("ar_revcfmbill");
        assertEquals("REV-1", Driver.value(opened, "billno"));
    }

    /** points a row at the source bill: a business bill of ar_revcfmbill with that id */
    private static void linkToSourceBill(DynamicObject row, long bill) {
        row.set("srctype", "BILL");
        row.set("srcbillentity", "ar_revcfmbill");
        row.set("srcbillid", String.valueOf(bill));
    }
}
