/*
 * Saves tac_bizverifyrecord objects built by ManualData.outsideRecord through
 * ManualData.saveRecords, and checks what the save fills in and writes back. A successful save
 * gives the record a number and a date, takes the book type and base currency, fills the account
 * amounts of its entries and lowers the unverified amounts of the linked records. A refused save
 * returns a message and leaves no record. The dollar cases convert at the voucher rate, and the
 * last verification of a record takes whatever account amount is left.
 */
package kd.fi.tac.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.TestData;

import org.junit.jupiter.api.Test;

/** Job 21: saving a verification record made by another application. */
class VerifyRecordSaveTest {

    /**
     * AR1 (100) and AR2 (60) are verified for 60 on each side. The saved record has a non-blank
     * billno, a verifydate and the book type. Its first entry is linked to AR1 with account amount
     * and base both 60. AR1 is left at 40 and AR2 at 0.
     */
    @Test
    void outsideRecordIsNumberedDatedAndLowersTheRecords() {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        long asst = d.record("AR2", "60", 12);
        DynamicObject record = d.outsideRecord("1", "AR1", "60", "AR2", "60");
        OperationResult result = ManualData.saveRecords(record);
        assertTrue(result.isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "tac_bizverifyrecord");
        assertFalse(saved.getString("billno").isBlank());
        assertEquals(TestData.date(2026, 1, 20), saved.getDate("verifydate"));
        assertEquals(d.bookType, saved.getLong("booktype.id"));
        DynamicObject mainEntry = saved.getDynamicObjectCollection("entry").get(0);
        assertEquals(main, mainEntry.getLong("bizrecordid"));
        assertTrue(ManualData.same("60", mainEntry.getBigDecimal("accverifyamt")));
        assertTrue(ManualData.same("60", mainEntry.getBigDecimal("accverifyamtbase")));
        assertTrue(ManualData.same("40", TestData.unverified(main)));
        assertTrue(ManualData.same("0", TestData.unverified(asst)));
    }

    /**
     * Two records saved together each get their own booktype and accbasecur. AR1's first entries
     * take base amounts of 60 and 30, matching the 60 and 30 verified in each.
     */
    @Test
    void twoRecordsInOneSaveGetTheirOwnHeadersAndBaseAmounts() {
        ManualData d = ManualData.create();
        d.record("AR1", "100", 5);
        d.record("AR2", "60", 12);
        d.record("AR3", "30", 12);
        DynamicObject[] records = {d.outsideRecord("1", "AR1", "60", "AR2", "60"),
                d.outsideRecord("1", "AR1", "30", "AR3", "30")};
        assertTrue(ManualData.saveRecords(records).isSuccess());
        String[] mainBase = {"60", "30"};
        for (int i = 0; i < records.length; i++) {
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(records[i].getPkValue(), "tac_bizverifyrecord");
            assertEquals(d.bookType, saved.getLong("booktype.id"));
            assertEquals(d.currency, saved.getLong("accbasecur.id"));
            DynamicObject mainEntry = saved.getDynamicObjectCollection("entry").get(0);
            assertTrue(ManualData.same(mainBase[i], mainEntry.getBigDecimal("accverifyamtbase")));
        }
    }

    /** the messages of the refused save of a verification record */
    private static String refusedSave(DynamicObject record) {
        // Asserts the refusal, so the returned text always comes from a failed save.
        OperationResult result = ManualData.saveRecords(record);
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().toString();
    }

    /**
     * Each case is refused with its own message. AR9 has no business record. 60 against 50 does
     * not balance. The same amounts with a first argument of 2 do not balance either. Switching
     * entry 1 to MAIN leaves no second side. An earlier verifydate is refused as an opening
     * record. 120 over AR1's 100 fails the write-back check. After all of them AR1 is still 100
     * and no record exists.
     */
    @Test
    void recordsThatDoNotFitAreRefused() {
        ManualData d = ManualData.create();
        long main = d.record("AR1", "100", 5);
        d.record("AR2", "200", 12);
        assertTrue(refusedSave(d.outsideRecord("1", "AR1", "60", "AR9", "60"))
                .contains("来源单据ID为S-AR9，来源单据分录ID为E-AR9的业务核销记录:未找到对应的业务记录"));
        assertTrue(refusedSave(d.outsideRecord("1", "AR1", "60", "AR2", "50")).contains("合计加差异合计不平"));
        assertTrue(refusedSave(d.outsideRecord("2", "AR1", "60", "AR2", "60")).contains("合计加差异合计不平"));
        DynamicObject oneSide = d.outsideRecord("1", "AR1", "60", "AR2", "60");
        oneSide.getDynamicObjectCollection("entry").get(1).set("verifysite", "MAIN");
        assertTrue(refusedSave(oneSide).contains("不允许全部为主方或辅方"));
        DynamicObject early = d.outsideRecord("1", "AR1", "60", "AR2", "60");
        early.set("verifydate", TestData.date(2025, 12, 31));
        assertTrue(refusedSave(early).contains("不允许新增期初的核销记录"));
        assertTrue(refusedSave(d.outsideRecord("1", "AR1", "120", "AR2", "120"))
                .contains("操作后检查业务记录“AR1”反写异常"));
        assertTrue(ManualData.same("100", TestData.unverified(main)));
        assertFalse(QueryServiceHelper.exists("tac_bizverifyrecord", new QFilter[0]));
    }

    /**
     * AR1 holds 100 dollars at rate 0.5 with account amounts of 50 and 50. Verifying 60 gives
     * accverifyamt 60 × 0.5 = 30 and a base of 15. The last 40 then closes AR1 and takes what is
     * left: 50 - 30 = 20, and in base 50 - 15 = 35, rather than a fresh conversion.
     */
    @Test
    void accountAmountsFollowTheVoucherRateAndTheLastVerificationClosesThem() {
        ManualData d = ManualData.create();
        long main = dollarRecordAtHalfTheRate(d);
        DynamicObject first = d.outsideRecord("1", "AR1", "60", "AR2", "60");
        assertTrue(ManualData.saveRecords(first).isSuccess());
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "tac_bizverifyrecord")
                .getDynamicObjectCollection("entry").get(0);
        assertTrue(ManualData.same("30", entry.getBigDecimal("accverifyamt")));
        assertTrue(ManualData.same("15", entry.getBigDecimal("accverifyamtbase")));

        DynamicObject last = d.outsideRecord("1", "AR1", "40", "AR3", "40");
        assertTrue(ManualData.saveRecords(last).isSuccess());
        entry = BusinessDataServiceHelper.loadSingle(last.getPkValue(), "tac_bizverifyrecord")
                .getDynamicObjectCollection("entry").get(0);
        assertTrue(ManualData.same("20", entry.getBigDecimal("accverifyamt")));
        assertTrue(ManualData.same("35", entry.getBigDecimal("accverifyamtbase")));
        assertTrue(ManualData.same("0", TestData.unverified(main)));
    }

    /**
     * The same two verifications are saved in one call. Their entries on AR1 must still add up to
     * exactly 50 and 50 in accountoccamt and accountoccamtbase, so the closing amount has to take
     * the other record of the same save into account.
     */
    @Test
    void entriesOfOneSaveSettlingOneRecordAddUpToItsAccountAmounts() {
        ManualData d = ManualData.create();
        long main = dollarRecordAtHalfTheRate(d);
        DynamicObject[] records = {d.outsideRecord("1", "AR1", "60", "AR2", "60"),
                d.outsideRecord("1", "AR1", "40", "AR3", "40")};
        assertTrue(ManualData.saveRecords(records).isSuccess());
        BigDecimal accAmt = BigDecimal.ZERO;
        BigDecimal accAmtBase = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "tac_bizverifyrecord")
                    .getDynamicObjectCollection("entry").get(0);
            assertEquals(main, entry.getLong("bizrecordid"));
            accAmt = accAmt.add(entry.getBigDecimal("accverifyamt"));
            accAmtBase = accAmtBase.add(entry.getBigDecimal("accverifyamtbase"));
        }
        DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle(main, "tac_bizrecord");
        BigDecimal occAmt = bizRecord.getBigDecimal("accountoccamt");
        BigDecimal occAmtBase = bizRecord.getBigDecimal("accountoccamtbase");
        assertTrue(occAmt.compareTo(accAmt) == 0, "accverifyamt adds up to " + accAmt + ", accountoccamt is " + occAmt);
        assertTrue(occAmtBase.compareTo(accAmtBase) == 0,
                "accverifyamtbase adds up to " + accAmtBase + ", accountoccamtbase is " + occAmtBase);
        assertTrue(ManualData.same("0", TestData.unverified(main)));
    }

    /** AR1, 100 dollars at voucher rate 0.5 (50 in the book's currency), and two partners AR2 60 and AR3 40 */
    private static long dollarRecordAtHalfTheRate(ManualData d) {
        long usd = TestData.save("bd_currency", Map.of("number", "USD", "name", "Dollar",
                "amtprecision", 2, "sign", "$", "enable", "1"));
        long main = d.record("AR1", "100", 5);
        // AR1 is turned into a USD record with voucher rate 0.5 and account amounts of 50; AR2 and
        // AR3 are then added to settle its 100.
        ManualData.change(main, "currency", usd, "basecurrency", usd, "voucherrate", new BigDecimal("0.5"),
                "voucherquotation", "0", "accountoccamt", new BigDecimal("50"),
                "accountoccamtbase", new BigDecimal("50"));
        d.record("AR2", "60", 12);
        d.record("AR3", "40", 12);
        return main;
    }
}
