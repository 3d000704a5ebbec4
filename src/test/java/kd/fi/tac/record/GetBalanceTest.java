package kd.fi.tac.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 14: getting the current-account balances from the business records */
class GetBalanceTest {

    static DynamicObjectCollection balances() {
        return QueryServiceHelper.query("tac_balance", "id,period,isperiod,bizrecordid,account,balance,balbase,balancedc,customer",
                new QFilter[0], "period,bizrecordid");
    }

    /** the balance list with the organisation and book type filtered, getbalance, OK: the progress form */
    static FormView getBalanceFromList(RecordData data) {
        ListView list = Driver.openList("tac_balance");
        Driver.setListFilter(list, "org.id", String.valueOf(data.org));
        Driver.setListFilter(list, "booktype.id", String.valueOf(data.bookType));
        Driver.clickItem(list, "getbalance");
        FormView dialog = Driver.lastOpened("tac_getbalance");
        assertNotNull(dialog, String.valueOf(Driver.allMessages()));
        Driver.click(dialog, "btnok");
        FormView progress = Driver.lastOpened("tac_progress");
        assertNotNull(progress, String.valueOf(Driver.allMessages()));
        assertTrue(Driver.waitProgress(progress, 20000));
        return progress;
    }

    @Test
    void balanceListRebuildsTheOpeningBalancesThroughTheProgressForm() {
        RecordData data = new RecordData();
        long first = (Long) BizRecordTest.save(data.record("R1", TestData.date(2023, 11, 5), true), Map.of())
                .getSuccessPkIds().get(0);
        Map<String, Object> credit = data.record("R2", TestData.date(2023, 12, 5), true);
        credit.put("dc", "-1");
        credit.put("accountoccamt", new BigDecimal("40"));
        credit.put("accountoccamtbase", new BigDecimal("40"));
        credit.put("amount", new BigDecimal("40"));
        credit.put("amountbase", new BigDecimal("40"));
        long second = (Long) BizRecordTest.save(credit, Map.of()).getSuccessPkIds().get(0);

        FormView progress = getBalanceFromList(data);
        DynamicObjectCollection rows = balances();
        assertEquals(2, rows.size(), String.valueOf(Driver.value(progress, "errormessage")));
        assertEquals(first, rows.get(0).getLong("bizrecordid"));
        assertTrue(rows.get(0).getBoolean("isperiod"));
        assertEquals(data.periods.get(0), rows.get(0).getLong("period"));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("balance")));
        assertEquals(data.customer, rows.get(0).getLong("customer"));
        assertEquals(second, rows.get(1).getLong("bizrecordid"));
        assertEquals(0, new BigDecimal("-40").compareTo(rows.get(1).getBigDecimal("balance")));
        List<DynamicObject> logs = Driver.embeddedRows(progress, "billlistap");
        assertEquals(2, logs.size());

        // rerunnable: the same balances again
        getBalanceFromList(data);
        assertEquals(2, balances().size());
    }

    static void runTask(RecordData data) throws Exception {
        Driver.runTask("kd.fi.tac.task.GetTacBalanceTask",
                Map.of("org", "ORG1", "booktype", "{'id':'" + data.bookType + "','name':'Main book'}"));
    }

    static BigDecimal balanceOf(long bizRecordId, long periodId, boolean opening) {
        DynamicObject row = QueryServiceHelper.queryOne("tac_balance", "balance", new QFilter[] {
            new QFilter("bizrecordid", "=", bizRecordId), new QFilter("period", "=", periodId),
            new QFilter("isperiod", "=", opening)});
        return row == null ? null : row.getBigDecimal("balance").stripTrailingZeros();
    }

    @Test
    void taskCarriesThePreviousBalancesAddsThePeriodsRecordsAndTakesOffVerifiedAmounts() throws Exception {
        RecordData data = new RecordData();
        long opening = (Long) BizRecordTest.save(data.record("R1", TestData.date(2023, 12, 5), true), Map.of())
                .getSuccessPkIds().get(0);
        runTask(data);
        assertEquals(new BigDecimal("1E+2"), balanceOf(opening, data.periods.get(0), true));

        data.finishBook(1);
        long january = (Long) BizRecordTest.save(data.record("R2", TestData.date(2024, 1, 10), false), Map.of())
                .getSuccessPkIds().get(0);
        data.verification(opening, TestData.date(2024, 1, 15), new BigDecimal("30"), "1");
        runTask(data);
        assertEquals(new BigDecimal("70"), balanceOf(opening, data.periods.get(0), false));
        assertEquals(new BigDecimal("1E+2"), balanceOf(january, data.periods.get(0), false));
        assertEquals(new BigDecimal("1E+2"), balanceOf(opening, data.periods.get(0), true));

        data.finishBook(2);
        long february = (Long) BizRecordTest.save(data.record("R3", TestData.date(2024, 2, 10), false), Map.of())
                .getSuccessPkIds().get(0);
        data.verification(january, TestData.date(2024, 2, 11), new BigDecimal("100"), "1");
        runTask(data);
        assertEquals(new BigDecimal("70"), balanceOf(opening, data.periods.get(1), false));
        assertEquals(null, balanceOf(january, data.periods.get(1), false));
        assertEquals(new BigDecimal("1E+2"), balanceOf(february, data.periods.get(1), false));
        assertEquals(2, QueryServiceHelper.query("tac_balance", "id",
                new QFilter[] {new QFilter("period", "=", data.periods.get(1))}, null).size());
    }
}
