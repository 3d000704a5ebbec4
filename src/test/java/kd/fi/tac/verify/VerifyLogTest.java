/*
 * Checks the verification log list and form, and the log cleaning task. Logs come either from
 * running schemes through VerifyData.runSchemeTask, which waits for the background work, or from
 * the helpers verifyLog and batchLog, which save a chosen start time and status directly. A log
 * entry's record-count link must open the business verification records of that entry only. It
 * must open nothing when the entry made no record, when the organisation is not an accounting one,
 * or when its records were deleted.
 */
package kd.fi.tac.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** Job 19: verification logs, their record links and their cleaning. */
class VerifyLogTest {

    @Test
    void schemeLogsLinkToTheRecordsOfTheirEntry() throws Exception {
        VerifyData data = VerifyData.create();
        data.record("R1", "1", "100");
        data.record("R2", "-1", "100");
        // The two schemes are identical and cover the same organisation. The first run pairs R1
        // with R2; after R3 and R4 are added, the second scheme pairs those, so each scheme gets
        // its own log and record.
        long first = data.debitAgainstCreditScheme(data.org);
        long second = data.debitAgainstCreditScheme(data.org);
        VerifyData.runSchemeTask(first);
        data.record("R3", "1", "30");
        data.record("R4", "-1", "30");
        VerifyData.runSchemeTask(second);

        ListView schemes = Driver.openList("tac_verifyscheme");
        Driver.clickItem(schemes, "viewlog");
        // Viewing logs with no scheme selected gives only the tip.
        assertEquals(List.of("请选择要执行的方案。"), Driver.messages(schemes, "tip"));
        Driver.select(schemes, first);
        Driver.clickItem(schemes, "viewlog");
        List<DynamicObject> logs = Driver.rows((ListView) Driver.lastOpened("tac_verifylog"));
        // The log list opened for the first scheme holds no log of the second one.
        assertEquals(List.of(first), logs.stream().map(row -> row.getLong("schemeid")).distinct().toList());

        FormView log = Driver.openRecord("tac_verifylog", logs.get(0).getPkValue(), OperationStatus.VIEW);
        Driver.clickEntryLink(log, "entryentity", "recordcount", 0);
        ListView records = (ListView) Driver.lastOpened("tac_bizverifyrecord");
        // Of the two stored records, the link must show only the one whose verifylogentryid is
        // this entry's id.
        Object entryId = Driver.data(log).getDynamicObjectCollection("entryentity").get(0).getPkValue();
        List<Long> shown = Driver.rows(records).stream().map(row -> (Long) row.getPkValue()).distinct().toList();
        assertEquals(List.of(QueryServiceHelper.queryOne("tac_bizverifyrecord", "id",
                new QFilter[] {new QFilter("verifylogentryid", "=", entryId)}).getLong("id")), shown);
        assertEquals(2, QueryServiceHelper.query("tac_bizverifyrecord", "id", null).size());
    }

    @Test
    void recordCountLinkNeedsRecordsThatStillExist() throws Exception {
        VerifyData data = VerifyData.create();
        data.record("R1", "1", "100");
        data.record("R2", "-1", "100");
        long scheme = data.debitAgainstCreditScheme(data.org);
        VerifyData.runSchemeTask(scheme);
        // The second run finds nothing left to pair, so its log, logs.get(1), is the entry with no
        // records, and clicking its count opens no child form.
        VerifyData.runSchemeTask(scheme);
        List<DynamicObject> logs = VerifyData.logs();

        FormView empty = Driver.openRecord("tac_verifylog", logs.get(1).getPkValue(), OperationStatus.VIEW);
        Driver.clickEntryLink(empty, "entryentity", "recordcount", 0);
        assertEquals(List.of(), Driver.children(empty));

        FormView log = Driver.openRecord("tac_verifylog", logs.get(0).getPkValue(), OperationStatus.VIEW);
        // With fisaccounting false on the organisation, the link gives the permission error; the
        // flag is set back before the next step.
        accounting(data.org, false);
        Driver.clickEntryLink(log, "entryentity", "recordcount", 0);
        assertEquals(List.of("无业务核销记录的查询权限。"), Driver.messages(log, "error"));
        accounting(data.org, true);
        // Once every business verification record is deleted, a newly opened log gives a tip
        // instead of an empty list, and neither log form has a child.
        DeleteServiceHelper.delete("tac_bizverifyrecord", new QFilter[0]);
        FormView gone = Driver.openRecord("tac_verifylog", logs.get(0).getPkValue(), OperationStatus.VIEW);
        Driver.clickEntryLink(gone, "entryentity", "recordcount", 0);
        assertEquals(List.of("业务核销记录已不存在。"), Driver.messages(gone, "tip"));
        assertEquals(List.of(), Driver.children(gone));
        assertEquals(List.of(), Driver.children(log));
    }

    @Test
    void logCleanTaskDeletesOnlyOldFinishedLogs() throws Exception {
        TestData.reset();
        // With the task's limit of 30 days, logs started 40 days ago count as old and logs started
        // 5 days ago count as recent.
        Date old = new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        Date recent = new Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
        // Only logs that are both old and in status B should go: one verification log and one
        // batch log. The old C and A logs and the recent ones stay.
        long oldDone = verifyLog(old, "B");
        verifyLog(recent, "B");
        verifyLog(old, "C");
        verifyLog(old, "A");
        long oldSuccess = batchLog(old, "B");
        batchLog(recent, "B");
        batchLog(old, "C");

        Driver.runTask("kd.fi.tac.task.LogCleanTask", Map.of("days", "30"));
        // Left are the recent B, old C and old A verification logs, sorted as A, B, C, and the
        // recent B and old C batch logs.
        assertEquals(List.of("A", "B", "C"), statuses("tac_verifylog", "executestatus", oldDone));
        assertEquals(List.of("B", "C"), statuses("tac_batchexeclog", "execstatus", oldSuccess));
    }

    // ---- helpers

    private static void accounting(long org, boolean accounting) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(org, "bos_org");
        row.set("fisaccounting", accounting);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static long verifyLog(Date begin, String status) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("tac_verifylog");
        log.set("begintime", begin);
        log.set("executestatus", status);
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getLong("id");
    }

    private static long batchLog(Date start, String status) {
        Map<String, Object> values = new HashMap<>();
        values.put("starttime", start);
        values.put("execstatus", status);
        return TestData.save("tac_batchexeclog", values);
    }

    /** the sorted statuses of the rows left, after checking that the deleted one is gone */
    private static List<String> statuses(String entity, String field, long deleted) {
        // The row whose id was returned for the old B log must no longer exist.
        assertTrue(!QueryServiceHelper.exists(entity, deleted));
        List<String> left = new ArrayList<>();
        QueryServiceHelper.query(entity, field, null).forEach(row -> left.add(row.getString(field)));
        // A null comparator sorts in natural order, so the result does not depend on the query
        // order.
        left.sort(null);
        return left;
    }
}
