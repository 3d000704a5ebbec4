/*
 * Finds which vouchers in ai_daptracker belong to a set of tax business records (tac_bizrecord) or
 * verification records (tac_bizverifyrecord) for one org and period. getTacDapRelation checks the
 * parameter map and bill type. getDapRelationDataSet then queries the chosen entity through
 * buildBizFilter and groups record ids by their source bill id. It looks those source ids up in
 * the tracker, and each tracker row becomes one [billType, voucherid, record id] array per record
 * sharing that source bill. The map is expected to hold billIds, org, period and billType.
 */
package kd.fi.tac.business.acccheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TacReconciliationService {
    private static final Log logger = LogFactory.getLog(TacReconciliationService.class);

    /**
     * Returns null for a null or empty map but an empty list for an unsupported bill type, so
     * callers must handle both; a missing billType becomes the string "null" and falls into the
     * empty-list case.
     */
    public List<Object[]> getTacDapRelation(final Map<String, Object> paramMap) {
        final long begin = System.currentTimeMillis();
        TacReconciliationService.logger.info("BizRecordReconciliationService getTacDapRelation begin.");
        if (ObjectUtils.isEmpty(paramMap)) {
            return null;
        }
        final String billType = String.valueOf(paramMap.get("billType"));
        final Long orgId = (Long) paramMap.get("org");
        TacReconciliationService.logger.info("BizRecordReconciliationService getTacDapRelation billType is : " + billType
                + "; orgid is :" + orgId);
        if (!"tac_bizverifyrecord".equals(billType) && !"tac_bizrecord".equals(billType)) {
            return new ArrayList<Object[]>(2);
        }
        final List<Object[]> result = this.getDapRelationDataSet(paramMap);

        TacReconciliationService.logger.info("TacReconciliationService getTacDapRelation end,cost time is : "
                + (System.currentTimeMillis() - begin));
        return result;
    }

    /**
     * Must name the same column that getSelector selects for the entity, or the row lookup in
     * getDapRelationDataSet reads a column that was never fetched.
     */
    private String getSrcBillIdField(final String entity) {
        if ("tac_bizrecord".equals(entity)) {
            return "srcbillid";
        }
        return "srcsysbillid";
    }

    private String getSelector(final String entity) {
        if ("tac_bizrecord".equals(entity)) {
            return "id, srcbillid";
        }
        return "id, srcsysbillid";
    }

    private List<Object[]> getDapRelationDataSet(final Map<String, Object> paramMap) {
        final Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
        final Long orgId = (Long) paramMap.get("org");
        final Long periodId = (Long) paramMap.get("period");
        final String billType = String.valueOf(paramMap.get("billType"));
        // Only the first query uses the org filter from buildBizFilter; org and period are applied
        // again to the tracker query below.
        final QFilter bizFilter = this.buildBizFilter(billIds, orgId, billType);
        final DataSet bizRecords = QueryServiceHelper.queryDataSet("query_tac_bizrecord", billType,
                this.getSelector(billType), bizFilter.toArray(), null);
        final Set<Long> srcBillIdSet = new HashSet<Long>(16);
        // One source bill may back several records, so ids are grouped; records 11 and 12 both
        // sourced from bill 500 give {500=[11, 12]}.
        final Map<Long, Set<Long>> srcBillId2BizBillIdMap = new HashMap<Long, Set<Long>>(16);
        try {
        for (final Row row : bizRecords) {
            // The source id is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException here.
            final Long srcBillId = Long.valueOf(row.getString(this.getSrcBillIdField(billType)));
            srcBillIdSet.add(srcBillId);
            final Long bizBillId = row.getLong("id");
            Set<Long> bizBillIds = srcBillId2BizBillIdMap.get(srcBillId);
            if (bizBillIds == null) {
                bizBillIds = new HashSet<Long>(16);
                bizBillIds.add(bizBillId);
                srcBillId2BizBillIdMap.put(srcBillId, bizBillIds);
            } else {
                bizBillIds.add(bizBillId);
            }
        }
        } finally {
            bizRecords.close();
        }
        // No matching records means no source ids, so the tracker query is skipped.
        if (srcBillId2BizBillIdMap.isEmpty()) {
            return new ArrayList<Object[]>(2);
        }
        final QFilter pFilter = new QFilter("org", "=", orgId);
        pFilter.and(new QFilter("period", "=", periodId));
        pFilter.and(new QFilter("sourcebillid", "in", srcBillIdSet));
        final DataSet aiDapTrackerDataSet = QueryServiceHelper.queryDataSet("query_ai_daptracker", "ai_daptracker",
                "sourcebillid, voucherid", pFilter.toArray(), null);
        final List<Object[]> result = new ArrayList<Object[]>(16);
        try {
        for (final Row row : aiDapTrackerDataSet) {
            final Long srcBillId = row.getLong("sourcebillid");
            final Set<Long> bizBillIds = srcBillId2BizBillIdMap.get(srcBillId);
            if (bizBillIds == null) {
                continue;
            }
            final Long voucherid = row.getLong("voucherid");
            // Fans out per record: with the map above, tracker row (500, voucher 9) adds
            // [billType, 9, 11] and [billType, 9, 12].
            for (final Long bizBillId : bizBillIds) {
                final Object[] relation = { billType, voucherid, bizBillId };
                result.add(relation);
            }
        }
        } finally {
            aiDapTrackerDataSet.close();
        }
        return result;
    }

    /**
     * For tac_bizrecord, only rows whose srctype is BILL are kept; for the other type, rows whose
     * srcsysbillid equals a single space are left out.
     */
    private QFilter buildBizFilter(final Set<Long> billIds, final Long orgId, final String billType) {
        final QFilter bizFilter = new QFilter("org", "=", orgId);
        bizFilter.and(new QFilter("id", "in", billIds));
        if ("tac_bizrecord".equals(billType)) {
            bizFilter.and(new QFilter("srctype", "=", "BILL"));
        } else {
            bizFilter.and(new QFilter("srcsysbillid", "!=", " "));
        }
        return bizFilter;
    }
}
