/*
 * Tests the reconciliation button of the tac_book list and the voucher relation given by
 * TacReconciliationService. A successful check opens a result form, whose "model" custom parameter
 * carries JSON with a balanced flag, the book, the period and difference rows. Refusals come back
 * either as tips or as row messages of the operation. The relation query maps business records to
 * the vouchers that tracker rows list for their source bills, within one org and period.
 */
package kd.fi.tac.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;
import kd.fi.tac.business.acccheck.TacReconciliationService;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 9: reconcile a book with the general ledger; job 28: the voucher relation the ledger asks for */
class ReconciliationTest {

    /**
     * The result form gets its data as a JSON string under the "model" custom parameter, and this
     * parses it.
     */
    private static JSONObject model(FormView result) {
        return JSON.parseObject((String) result.getFormShowParameter().getCustomParams().get("model"));
    }

    /** the row message of each refused operation (the text after the summary line) */
    private static List<String> reasons(ListView list) {
        // If a message has no line break, indexOf gives -1, the substring starts at 0, and the
        // whole message is kept.
        return Driver.messages(list, "operation").stream().map(m -> m.substring(m.indexOf('\n') + 1))
                .collect(Collectors.toList());
    }

    @Test
    void reconciliationShowsTheResultFormAlsoWhenUnbalanced() {
        BookData d = BookData.create("O1");
        d.openingBalanceAgainstLedger(0, "100", "100");
        // Equal amounts on both sides must open the result form with balanced set to true.
        ListView list = TestData.clickOnList("tac_book", "tblreconciliation", d.books.get(0));

        JSONObject model = model(Driver.lastOpened("frm_reconciliation_rst_fst"));
        assertTrue(model.getBooleanValue("balanced"), Driver.allMessages().toString());
        assertEquals(d.books.get(0), model.getLong("bizBookId"));
        assertEquals(d.period(1), model.getLong("periodId"));

        // After the ledger balance changes, the same button must still open the form, now
        // unbalanced, with the first row's diffAmount at "-60".
        d.ledgerBalance(0, 1, "60", "60");
        Driver.clickItem(list, "tblreconciliation");
        model = model(Driver.lastOpened("frm_reconciliation_rst_fst"));
        assertFalse(model.getBooleanValue("balanced"));
        assertEquals("-60", model.getJSONArray("rows").getJSONObject(0).getString("diffAmount"));
    }

    @Test
    void reconciliationNeedsOneUnfinishedBookThatFitsItsLedgerBook() {
        BookData d = BookData.create("O1", "O2");
        ListView list = Driver.openList("tac_book");
        // The first click has no selection and the second has two books. This gives the two
        // selection tips, in this order.
        Driver.clickItem(list, "tblreconciliation");
        Driver.select(list, d.books.toArray());
        Driver.clickItem(list, "tblreconciliation");
        assertEquals(List.of("请选择要执行的数据。", "请选择单条数据执行操作。"), Driver.messages(list, "tip"));

        // O1 has no start period. O2 is then finished before its click. Each book gives its own
        // row reason.
        Driver.select(list, d.books.get(0));
        Driver.clickItem(list, "tblreconciliation");
        d.finished(1, 1);
        Driver.select(list, d.books.get(1));
        Driver.clickItem(list, "tblreconciliation");
        assertEquals(List.of("请先进行启用期间设置。", "往来初始化已结束，禁止发起对账检查。"),
                reasons(list));
        // Not one of the refused clicks may open the result form.
        assertNull(Driver.lastOpened("frm_reconciliation_rst_fst"));
    }

    @Test
    void serviceRefusalIsShownAsATip() {
        BookData d = BookData.create("O1");
        // This parameter skips the checks before reconciliation, so the refusal of the service
        // itself reaches the user as a tip.
        TestData.customParameter("ignoreBeforeReconciliationValidate", "true");
        ListView list = TestData.clickOnList("tac_book", "tblreconciliation", d.books.get(0));

        // The service's text is shown with a trailing full stop added.
        assertEquals(List.of("Reconciliation needs a book and a period.。"), Driver.messages(list, "tip"));
        assertNull(Driver.lastOpened("frm_reconciliation_rst_fst"));
    }

    @Test
    void ledgerBookMustBeEndedEnabledAndOfTheSamePeriodType() {
        BookData d = BookData.create("O1");
        d.startedInJanuary(0);
        ListView list = Driver.openList("tac_book");
        Driver.select(list, d.books.get(0));
        // The data holds one ledger book, so queryOne with no filter finds it.
        DynamicObject ledger = BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("gl_accountbook", "id", null).getLong("id"), "gl_accountbook");
        // Each of the three saves breaks one condition: not ended, then a different period type,
        // then disabled. The previous condition is restored each time, so every click fails for
        // one reason only.
        ledger.set("isendinit", false);
        SaveServiceHelper.save(new DynamicObject[] {ledger});
        Driver.clickItem(list, "tblreconciliation");
        ledger.set("isendinit", true);
        ledger.set("periodtype", TestData.periodType("PT02", "Other"));
        SaveServiceHelper.save(new DynamicObject[] {ledger});
        Driver.clickItem(list, "tblreconciliation");
        ledger.set("periodtype", d.periodType);
        ledger.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {ledger});
        Driver.clickItem(list, "tblreconciliation");

        // The reasons arrive in click order, one for each state of the ledger book.
        assertEquals(List.of("总账没有结束初始化。", "会计账簿期间类型与往来初始化期间类型不一致，禁止操作。",
                "会计账簿未创建或未启用，请检查。"), reasons(list));
    }

    @Test
    void voucherRelationPairsRecordsWithTheirSourceBillsVouchers() {
        BookData d = BookData.create("O1");
        long org = d.orgs.get(0);
        // The record map is mutable, so later puts change only the records saved after them.
        Map<String, Object> record = new HashMap<>(Map.of("org", org, "booktype", d.bookType, "srctype", "BILL",
                "srcbillid", "500"));
        long first = TestData.save("tac_bizrecord", record);
        // Two records share source bill 500, and both must map to its voucher.
        long second = TestData.save("tac_bizrecord", record);
        record.put("srcbillid", "501");
        // Bill 501 is tracked in period 2, so it is left out of a query for period 1.
        long third = TestData.save("tac_bizrecord", record);
        record.put("srctype", "VP");
        // This record has srctype VP, and it must be left out even though it names bill 501.
        long voucherSourced = TestData.save("tac_bizrecord", record);
        TestData.save("ai_daptracker", Map.of("sourcebillid", 500L, "billtype", "ar_finarbill", "org", org,
                "period", d.period(1), "voucherid", 9L));
        TestData.save("ai_daptracker", Map.of("sourcebillid", 501L, "billtype", "ar_finarbill", "org", org,
                "period", d.period(2), "voucherid", 10L));

        Map<String, Object> param = new HashMap<>();
        param.put("billIds", Set.of(first, second, third, voucherSourced));
        param.put("org", org);
        param.put("period", d.period(1));
        param.put("billType", "tac_bizrecord");
        // Each returned row is turned into a list, so that whole rows can be compared by value.
        List<List<Object>> relation = new TacReconciliationService().getTacDapRelation(param).stream()
                .map(List::of).collect(Collectors.toList());

        // Rows take the form of bill type, voucher id and record id. Only the two bill-500 records
        // match, both with voucher 9.
        assertEquals(2, relation.size());
        assertTrue(relation.containsAll(List.of(List.of("tac_bizrecord", 9L, first),
                List.of("tac_bizrecord", 9L, second))), relation.toString());
        param.put("billType", "ar_finarbill");
        // Nothing matches when the bill type is changed to ar_finarbill. A map without any of the
        // keys gives null, not an empty result.
        assertTrue(new TacReconciliationService().getTacDapRelation(param).isEmpty());
        assertNull(new TacReconciliationService().getTacDapRelation(Map.of()));
    }
}
