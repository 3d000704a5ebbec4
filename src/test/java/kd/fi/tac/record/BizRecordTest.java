/*
 * Tests the save and delete operations of business records (tac_bizrecord). Covered are the
 * unverified amounts set on a first save, the check that amounts match account amounts, the
 * book-date and period rules, required fields by source type, and the refusal to delete referenced
 * records. Records start as value maps from the RecordData fixture and are saved with
 * RecordData.saveRecord. Each test then checks the OperationResult messages or the stored row. The
 * has helper matches message fragments, so an assertion depends on only part of a message text.
 */
package kd.fi.tac.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.TestData;

/** job 12: saving and deleting business records */
class BizRecordTest {

    /**
     * Matches by substring, so the check passes when any one message holds the fragment, whatever
     * text surrounds it.
     */
    private static boolean has(List<String> texts, String part) {
        return texts.stream().anyMatch(text -> text.contains(part));
    }

    @Test
    void savedRecordGetsItsUnverifiedAmountsAndTheListDeletesIt() {
        RecordData data = RecordData.create();
        Map<String, Object> values = data.record("R1", TestData.date(2023, 12, 20), true);
        // Amount and base amount are both -100; the checks below expect unverifyamt and
        // unverifyamtbase to take the same values. compareTo is used because BigDecimal equals
        // also compares scale, so -100 and -100.00 would differ.
        values.put("amount", new BigDecimal("-100"));
        values.put("amountbase", new BigDecimal("-100"));
        OperationResult saved = RecordData.saveRecord(values);
        assertTrue(saved.isSuccess(), String.valueOf(TestData.messages(saved)));
        Object id = saved.getSuccessPkIds().get(0);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "tac_bizrecord");
        assertEquals(0, new BigDecimal("-100").compareTo(stored.getBigDecimal("unverifyamt")));
        assertEquals(0, new BigDecimal("-100").compareTo(stored.getBigDecimal("unverifyamtbase")));

        // saving a stored record keeps its unverified amounts
        stored.set("unverifyamt", new BigDecimal("-40"));
        // The stored row is re-saved with unverifyamt changed to -40, and the reload must still
        // show -40, not the -100 taken from the amount on the first save.
        assertTrue(OperationServiceHelper.executeOperate("save", "tac_bizrecord", new DynamicObject[] {stored},
                OperateOption.create()).isSuccess());
        assertEquals(0, new BigDecimal("-40").compareTo(
                BusinessDataServiceHelper.loadSingle(id, "tac_bizrecord").getBigDecimal("unverifyamt")));

        TestData.clickOnList("tac_bizrecord", "delete", id);
        assertFalse(QueryServiceHelper.exists("tac_bizrecord", id));
    }

    @Test
    void amountsMustEqualAccountAmountsAndOtherClassifiedRecordsCarryNoAccount() {
        RecordData data = RecordData.create();
        Map<String, Object> values = data.record("R1", TestData.date(2024, 1, 5), false);
        // Both values differ in absolute value from the record's amounts, so both the currency
        // check and the base-currency check must report.
        values.put("accountoccamt", new BigDecimal("99"));
        values.put("accountoccamtbase", new BigDecimal("-99"));
        List<String> texts = TestData.messages(RecordData.saveRecord(values));
        assertTrue(has(texts, "金额绝对值需与科目发生额绝对值一致"), texts.toString());
        assertTrue(has(texts, "金额（本位币）绝对值需与科目发生额（本位币）绝对值一致"), texts.toString());

        Map<String, Object> other = data.record("R2", TestData.date(2024, 1, 5), false);
        // The OTHER classification with the fixture's account still filled must give exactly one
        // message: that account fields are not to be kept.
        other.put("adjustclassify", "OTHER");
        texts = TestData.messages(RecordData.saveRecord(other));
        assertEquals(1, texts.size(), texts.toString());
        assertTrue(has(texts, "无需维护科目相关信息"), texts.toString());
    }

    @Test
    void bookDateMustFitTheBookAndItsPeriods() {
        RecordData data = RecordData.create();
        // Opening records must be booked before the start date and the others on or after the
        // first period's start. So the first day of January fails as opening, the last day of
        // December fails as non-opening, and the first day of January passes as non-opening.
        assertTrue(has(TestData.messages(RecordData.saveRecord(data.record("R1", TestData.date(2024, 1, 1), true))),
                "期初业务记录的记账日期应小于启用日期"));
        assertTrue(has(TestData.messages(RecordData.saveRecord(data.record("R2", TestData.date(2023, 12, 31), false))),
                "非期初业务记录的记账日期应大于等于启用期间的开始日期"));
        assertTrue(RecordData.saveRecord(data.record("R3", TestData.date(2024, 1, 1), false)).isSuccess());

        // After this call, opening records are refused, a February date counts as a closed period,
        // and a March date is accepted.
        data.finishBook(3);
        assertTrue(has(TestData.messages(RecordData.saveRecord(data.record("R4", TestData.date(2023, 12, 1), true))),
                "已结束初始化，不允许新增期初业务记录"));
        assertTrue(has(TestData.messages(RecordData.saveRecord(data.record("R5", TestData.date(2024, 2, 29), false))),
                "不允许新增已关账期间的业务记录"));
        assertTrue(RecordData.saveRecord(data.record("R6", TestData.date(2024, 3, 1), false)).isSuccess());

        Map<String, Object> otherBook = data.record("R7", TestData.date(2024, 3, 1), false);
        // A second book type that has no tac_book row for the organisation gives the
        // book-not-found message.
        otherBook.put("booktype", TestData.bookType("BT02", "Second book", "2"));
        assertTrue(has(TestData.messages(RecordData.saveRecord(otherBook)), "找不到往来账簿"));
        // The book is saved without a start period, so the same record now fails on the missing
        // start period instead.
        TestData.save("tac_book", Map.of("org", data.org, "booktype", otherBook.get("booktype"),
                "accounttable", data.accountTable, "periodtype", data.periodType, "finish", false));
        assertTrue(has(TestData.messages(RecordData.saveRecord(otherBook)), "请设置往来账簿的启用期间"));
    }

    @Test
    void accountMustBeACurrentAccountOfTheBooksTable() {
        RecordData data = RecordData.create();
        Map<String, Object> values = data.record("R1", TestData.date(2024, 1, 5), false);
        // otherAccount lies outside the current accounts of the book's account table, so a normal
        // save refuses the record.
        values.put("account", data.otherAccount);
        List<String> texts = TestData.messages(RecordData.saveRecord(values));
        assertTrue(has(texts, "科目不在往来科目范围内"), texts.toString());
        // the save of split rows skips the checks
        assertTrue(RecordData.saveRecord(values, Map.of("ignorecheck", "true")).isSuccess());
    }

    @Test
    void requiredFieldsDependOnTheSourceType() {
        RecordData data = RecordData.create();
        Map<String, Object> voucher = data.record("R1", TestData.date(2024, 1, 5), false);
        // With source type VP, the book type, source bill entity, account, voucher quotation and
        // funds are all required, so removing all five must produce each fragment checked below.
        voucher.put("srctype", "VP");
        voucher.remove("booktype");
        voucher.remove("srcbillentity");
        voucher.remove("account");
        voucher.remove("voucherquotation");
        voucher.remove("tacfunds");
        List<String> texts = TestData.messages(RecordData.saveRecord(voucher));
        assertTrue(has(texts, "数据源类型为凭证、EPM凭证池时，账簿类型不允许为空"), texts.toString());
        assertTrue(has(texts, "来源单据实体不允许为空"), texts.toString());
        assertTrue(has(texts, "时，科目不允许为空"), texts.toString());
        assertTrue(has(texts, "时，凭证报价方式不允许为空"), texts.toString());
        assertTrue(has(texts, "往来款项必录"), texts.toString());

        // a record from a bill may leave the account side empty
        OperationResult result = RecordData.saveRecord(
                RecordData.withoutAccountSide(data.record("R2", TestData.date(2024, 1, 5), false)));
        // The messages are printed only to explain a failure; a record built by withoutAccountSide
        // is expected to save.
        assertTrue(result.isSuccess(), TestData.messages(result).toString());
    }

    @Test
    void deleteIsRefusedWhileABalanceOrAVerificationRefersToTheRecord() {
        RecordData data = RecordData.create();
        long first = RecordData.savedRecordId(data.record("R1", TestData.date(2024, 1, 5), false));
        long second = RecordData.savedRecordId(data.record("R2", TestData.date(2024, 1, 6), false));
        long free = RecordData.savedRecordId(data.record("R3", TestData.date(2024, 1, 7), false));
        // Both first and second get a balance, and second also gets a verification, so only free
        // is unreferenced.
        data.balanceOfRecord(first);
        data.balanceOfRecord(second);
        data.verification(second, TestData.date(2024, 1, 20), new BigDecimal("10"), "1");

        // One delete covers all three ids. Each referenced record gives one message, two in all,
        // and its row stays, while the unreferenced one is removed. The R2 fragment ends with a
        // list separator because its message names the balance and then the verification.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "tac_bizrecord",
                new Object[] {first, second, free}, OperateOption.create());
        List<String> texts = TestData.messages(result);
        assertEquals(2, texts.size(), texts.toString());
        assertTrue(has(texts, "单据编号R1被相关业务（往来余额）引用"), texts.toString());
        assertTrue(has(texts, "单据编号R2被相关业务（往来余额、"), texts.toString());
        assertTrue(QueryServiceHelper.exists("tac_bizrecord", first));
        assertFalse(QueryServiceHelper.exists("tac_bizrecord", free));
    }
}
