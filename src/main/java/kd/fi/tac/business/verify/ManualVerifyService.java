/*
 * Runs a manual verification of user-selected main rows against selected auxiliary rows inside a
 * new transaction, guarded by a mutex per organization and book type. Both sides are reloaded from
 * tac_bizrecord by record id in bizdate order, each record's unverified amount is capped at the
 * amount the user entered for it, and the two lists are passed with the scheme to
 * VerifyServiceHelper.verifyToRecord. A runtime exception marks the transaction for rollback and is
 * rethrown, and the lock is removed in finally.
 */
package kd.fi.tac.business.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.VerifyServiceHelper;
import kd.fi.tac.common.pojo.VerifySchemeVO;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.QueryUtil;

/**
 * 手工核销类
 */
public class ManualVerifyService {

    private static final Log logger = LogFactory.getLog(ManualVerifyService.class);

    public void manualVerify(List<DynamicObject> mainRows, QFilter mainFilter, List<DynamicObject> asstRows, QFilter asstFilter,
            VerifySchemeVO scheme) {
        // The key joins org id and book type id with an underscore, e.g. org 100 and book type 7
        // give "100_7", so runs on the same book share one lock.
        String lockKey = scheme.getOrg().getLong("id") + "_" + scheme.getBookType().getLong("id");
        // requiresNew gives this verification its own transaction, closed by try-with-resources;
        // any runtime exception is explicitly marked for rollback here.
        try (TXHandle tx = TX.requiresNew("ManualVerify")) {
            try {
                long begin = System.currentTimeMillis();
                logger.info("---verify.manualVerify begin---");
                BizMutexLockHelper.addLock(lockKey, TacBizEnum.MANUALVERIFY.getName(), scheme.getVerifyLogEntryId());
                String selector = VerifyServiceHelper.getSelector(new ArrayList<>(2));
                // The main side is keyed and capped by "id"/"curamt", the auxiliary side by
                // "id_asst"/"curamt_asst", chosen by the boolean flag.
                List<Map<String, Object>> mainData = getDatas(mainRows, selector, mainFilter, true);
                List<Map<String, Object>> asstData = getDatas(asstRows, selector, asstFilter, false);
                VerifyServiceHelper.verifyToRecord(mainData, asstData, scheme);
                logger.info("---verify.manualVerify cost:" + (System.currentTimeMillis() - begin) + "ms");
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            } finally {
                BizMutexLockHelper.removeLock(lockKey, scheme.getVerifyLogEntryId());
            }
        }
    }

    /**
     * Builds one map per tac_bizrecord row for the selected records; if two selected rows share an
     * id, the later one wins in dyMap.
     */
    private List<Map<String, Object>> getDatas(List<DynamicObject> rows, String selector, QFilter filter, boolean isMian) {
        Map<Long, DynamicObject> dyMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            dyMap.put(row.getLong(isMian ? "id" : "id_asst"), row);
        }

        List<QFilter> otherFilters = new ArrayList<>(1);
        // A null or empty filter adds nothing, so the query then restricts only by the selected
        // ids.
        if (!CommonUtils.isEmpty(filter)) {
            otherFilters.add(filter);
        }

        DataSet dataSet = QueryUtil.getDataSetByBillId("tac_bizrecord", selector,
                dyMap.keySet().stream().collect(Collectors.toList()), "bizdate ASC", otherFilters);
        try {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Map<String, Object>> rowMaps = new ArrayList<>();
        for (Row row : dataSet) {
            Map<String, Object> rowMap = new HashMap<>(64);
            for (String fieldName : rowMeta.getFieldNames()) {
                // Caps by absolute value: stored unverifyamt -500 and entered curamt 300 gives 300
                // and curamtbase; with curamt 800 the stored -500 and its stored base amount are
                // kept.
                if ("unverifyamt".equals(fieldName)) {
                    BigDecimal unVerifyAmt = row.getBigDecimal(fieldName);
                    // Each returned row's bizrecordid must be one of the selected ids, since the
                    // entered amount is read from the matching selected row.
                    DynamicObject selectRow = dyMap.get(row.getLong("bizrecordid"));
                    BigDecimal curVerifyAmt = selectRow.getBigDecimal(isMian ? "curamt" : "curamt_asst");
                    if (unVerifyAmt.abs().compareTo(curVerifyAmt.abs()) > 0) {
                        rowMap.put("unverifyamt", curVerifyAmt);
                        rowMap.put("unverifyamtbase",
                                selectRow.getBigDecimal(isMian ? "curamtbase" : "curamtbase_asst"));
                    } else {
                        rowMap.put("unverifyamt", unVerifyAmt);
                        rowMap.put("unverifyamtbase", row.getBigDecimal("unverifyamtbase"));
                    }
                } else if ("unverifyamtbase".equals(fieldName)) {
                    // 本位币未核销金额已随未核销金额一并处理
                    continue;
                } else {
                    // Every other selected field is copied unchanged under its own name.
                    rowMap.put(fieldName, row.get(fieldName));
                }
            }
            rowMaps.add(rowMap);
        }
        return rowMaps;
        } finally {
            dataSet.close();
        }
    }
}
