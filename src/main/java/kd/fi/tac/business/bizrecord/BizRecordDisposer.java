/*
 * Adjusts the unverified amounts of business records (tac_bizrecord) when verification entries are
 * applied or undone. The list overload sums the deductible entry amounts per business record id
 * into DisposeParam objects. The map overload then loads all those records in one query, subtracts
 * the sums when forward is true or adds them back when false, checks each result against the
 * record's amount, and saves the batch. A failed check throws before the save, so no record from
 * that call is written. buildDisposeParam does the same summing, keyed by source bill, source
 * entry and funds instead of record id.
 */
package kd.fi.tac.business.bizrecord;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.pojo.DisposeParam;

public class BizRecordDisposer {
    private static final Log logger = LogFactory.getLog(BizRecordDisposer.class);

    /**
     * All entries are summed before any load, so a record touched by several entries is loaded,
     * adjusted and saved once with the combined amount.
     */
    public void dispose(List<DynamicObject> bizVerifyRecords, boolean forward) {

        Map<Long, DisposeParam> disposeParamMap = new HashMap<>(bizVerifyRecords.size());
        for (DynamicObject bizVerifyRecord : bizVerifyRecords) {
            DynamicObjectCollection entrys = bizVerifyRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                buildDisposeParamMap(disposeParamMap, entry);
            }
        }

        this.dispose(disposeParamMap, forward);
    }

    public void dispose(Map<Long, DisposeParam> disposeParamMap, boolean forward) {
        logger.info("BizRecordDisposer.dispose start disposeParams.size:" + disposeParamMap.size());
        logger.info("BizRecordDisposer.dispose start forward:" + forward);

        if (disposeParamMap.size() == 0) {
            return;
        }
        // Only ids taken from the map are loaded, so the lookup below always finds a parameter;
        // ids with no stored record are skipped.
        DynamicObject[] bizRecords = BusinessDataServiceHelper.load("tac_bizrecord", "id,billno,amount,amountbase,unverifyamt,unverifyamtbase", new QFilter[] { new QFilter("id", "in", disposeParamMap.keySet()) });

        for (DynamicObject bizRecord : bizRecords) {
            Long bizRecordId = bizRecord.getLong("id");
            BigDecimal unVerifyAmt = bizRecord.getBigDecimal("unverifyamt");
            BigDecimal unVerifyAmtBase = bizRecord.getBigDecimal("unverifyamtbase");

            DisposeParam disposeParam = disposeParamMap.get(bizRecordId);
            // Example: unverifyamt 80 with a summed verify amount of 30 becomes 50 when forward
            // and 110 when reversing; the base-currency field follows the same rule.
            bizRecord.set("unverifyamt", forward ? unVerifyAmt.subtract(disposeParam.getVerifyAmt()) : unVerifyAmt.add(disposeParam.getVerifyAmt()));
            bizRecord.set("unverifyamtbase", forward ? unVerifyAmtBase.subtract(disposeParam.getVerifyAmtBase()) : unVerifyAmtBase.add(disposeParam.getVerifyAmtBase()));

            afterVerifyCheck(bizRecord);
        }

        if (bizRecords.length > 0) {
            SaveServiceHelper.save(bizRecords);
        }
    }

    /**
     * Rejects a result whose sign is opposite to the amount or whose magnitude exceeds it. With
     * amount 100, an unverified amount of -10 gives a product of -1000 and fails, and 120 exceeds
     * 100 and fails, while 0 and 100 pass. The same test then runs on the base-currency pair, and
     * the error names the record's billno.
     */
    private void afterVerifyCheck(DynamicObject bizRecord) {
        BigDecimal amount = bizRecord.getBigDecimal("amount");
        BigDecimal unVerifyAmt = bizRecord.getBigDecimal("unverifyamt");
        if (unVerifyAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0 || unVerifyAmt.abs().compareTo(amount.abs()) > 0) {
            throw new KDBizException(ResManager.loadKDString("操作失败，操作后检查业务记录字段反写异常：%s，未核销金额与金额方向不一致或超过金额。", "BizRecordDisposer_0",
                    "fi-tac", new Object[] { bizRecord.getString("billno") }));
        }
        BigDecimal amountBase = bizRecord.getBigDecimal("amountbase");
        BigDecimal unVerifyAmtBase = bizRecord.getBigDecimal("unverifyamtbase");
        if (unVerifyAmtBase.multiply(amountBase).compareTo(BigDecimal.ZERO) < 0 || unVerifyAmtBase.abs().compareTo(amountBase.abs()) > 0) {
            throw new KDBizException(ResManager.loadKDString("操作失败，操作后检查业务记录字段反写异常：%s，未核销金额（本位币）与金额（本位币）方向不一致或超过金额（本位币）。", "BizRecordDisposer_1",
                    "fi-tac", new Object[] { bizRecord.getString("billno") }));
        }
    }

    /**
     * Entries not flagged isdeductamt add nothing. Two entries for the same record with verify
     * amounts 10 and 15 leave one parameter holding 25.
     */
    private void buildDisposeParamMap(Map<Long, DisposeParam> disposeParamMap, DynamicObject entry) {
        boolean isDeductAmt = entry.getBoolean("isdeductamt");
        if (!isDeductAmt) {
            return;
        }
        long bizRecordId = entry.getLong("bizrecordid");
        DisposeParam param = disposeParamMap.getOrDefault(bizRecordId, new DisposeParam());
        param.setBizRecordId(bizRecordId);
        param.setVerifyAmt(param.getVerifyAmt().add(entry.getBigDecimal("verifyamt")));
        param.setVerifyAmtBase(param.getVerifyAmtBase().add(entry.getBigDecimal("verifyamtbase")));

        disposeParamMap.put(bizRecordId, param);
    }

    /**
     * Same accumulation as buildDisposeParamMap, but keyed by srcbillid, srcbillentryid and
     * tacfunds joined with underscores, and no record id is set on the parameter.
     */
    public void buildDisposeParam(Map<String, DisposeParam> disposeParamMap, DynamicObject entry) {
        boolean isDeductAmt = entry.getBoolean("isdeductamt");
        if (!isDeductAmt)
            return;
        String uniqueKey = entry.getString("srcbillid") + "_" +
                entry.getString("srcbillentryid") + "_" +
                entry.getString("tacfunds");

        DisposeParam param = disposeParamMap.getOrDefault(uniqueKey, new DisposeParam());
        param.setVerifyAmt(param.getVerifyAmt().add(entry.getBigDecimal("verifyamt")));
        param.setVerifyAmtBase(param.getVerifyAmtBase().add(entry.getBigDecimal("verifyamtbase")));

        disposeParamMap.put(uniqueKey, param);
    }
}
