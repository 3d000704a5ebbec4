/*
 * Shared static helpers for scheme processing. They turn a failed operation result into a business
 * exception, read dimension settings and reference ids, and build per-scheme filters. They also
 * balance sub-entry amounts, roll back and delete bills in status order, and find schemes that
 * already have balance rows. No state is shared: each method works only on its arguments, querying
 * through QueryServiceHelper or raw SQL on the "fi" route. assertResult is the check run after
 * every operation call, so any failed unaudit, unsubmit or delete stops the sequence with a
 * KDBizException.
 */
package kd.fi.tac.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.utils.StringUtils;

/**
 * 公用方法
 */
public class TacHelper {

    /**
     * 获取异常栈信息
     */
    public static String getStackTraceMessage(Throwable e) {
        // Builds "class name:message", then one stack frame per line; a null message prints as
        // "null", and causes and suppressed exceptions are not included.
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName()).append(':');
        sb.append(e.getMessage()).append('\n');
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    /**
     * Same check with no entity key, so the exception text carries no entity display name in
     * front.
     */
    public static void assertResult(OperationResult result) {
        assertResult(null, result);
    }

    /**
     * The display name is resolved before the success test, so a non-null key costs a metadata
     * lookup even when the operation succeeded.
     */
    public static void assertResult(String entityKey, OperationResult result) {
        String entityName = "";
        if (entityKey != null) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityKey);
            entityName = dt.getDisplayName().getLocaleValue();
        }
        if (result.isSuccess()) {
            return;
        }
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        // With no detailed error or validation entries, only the result's overall message is used,
        // prefixed by the entity name.
        if (validateInfos == null || validateInfos.isEmpty()) {
            throw new KDBizException(entityName + result.getMessage());
        }

        // Otherwise every detailed message is joined one per line after the entity name and thrown
        // under error code TAC_OPERATION_RESULT.
        StringBuilder sb = new StringBuilder();
        sb.append(entityName);
        for (IOperateInfo err : validateInfos) {
            sb.append(err.getMessage()).append('\n');
        }
        ErrorCode errorCode = new ErrorCode("TAC_OPERATION_RESULT", sb.toString());
        throw new KDBizException(errorCode);
    }

    /**
     * Returns the subset of billIds that have at least one ai_daptracker row of the given bill
     * type; an empty input returns an empty set without querying, and repeated tracker rows
     * collapse in the set.
     */
    public static Set<Long> getIsVoucherBillIds(String billType, Set<Long> billIds) {
        Set<Long> isVcherIds = new HashSet<>(billIds.size());
        if (billIds.size() == 0) {
            return isVcherIds;
        }
        QFilter idFilter = new QFilter("sourcebillid", "in", billIds.toArray());
        QFilter billTypeFilter = new QFilter("billtype", "=", billType);
        try (DataSet rows = QueryServiceHelper.queryDataSet("qryDapTracker", "ai_daptracker", "sourcebillid",
                new QFilter[]{idFilter, billTypeFilter}, "")) {
            for (Row row : rows) {
                isVcherIds.add(row.getLong("sourcebillid"));
            }
        }
        return isVcherIds;
    }

    /**
     * 获取维度配置
     */
    public static Map<String, String> getDimensionConfig() {
        // Maps balancefield to dimensiontype for enabled dimensions only; if two enabled rows
        // share a balancefield, the one read last wins.
        Map<String, String> dimConfig = new HashMap<>(16);
        DynamicObjectCollection dimensions = QueryServiceHelper.query("tac_dimension",
                "balancefield,dimensiontype", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        for (DynamicObject dimension : dimensions) {
            dimConfig.put(dimension.getString("balancefield"),
                    dimension.getString("dimensiontype"));
        }
        return dimConfig;
    }

    /**
     * 获取单据头中业务维度的Id值
     */
    public static long getDataId(DynamicObject bill, String field) {
        // The field may hold a loaded reference object; if it is null, the raw id under field +
        // "_id" is tried, e.g. "org" null and "org_id" = 100L gives 100, and 0 when both are null.
        // A non-object value must be a Long for the unboxing cast.
        Object data = bill.get(field);
        if (data == null) {
            data = bill.get(field + "_id");
            if (data == null) {
                return 0;
            }
        }
        return data instanceof DynamicObject ? ((DynamicObject) data).getLong("id") :
                (long) data;
    }

    /**
     * 获取当前方案的通用过滤条件
     */
    public static List<QFilter> getCurCommonFilter(DynamicObject scheme){
        // Five equality filters taken from the scheme's org, book type, period type, period and
        // isperiod flag, so records can be matched to exactly this scheme context; the scheme must
        // have those properties loaded.
        List<QFilter> commonList = new ArrayList<>(5);
        commonList.add(new QFilter("org", "=", scheme.getLong("org.id")));
        commonList.add(new QFilter("booktype", "=", scheme.getLong("booktype.id")));
        commonList.add(new QFilter("periodtype", "=", scheme.getLong("periodtype.id")));
        commonList.add(new QFilter("period", "=", scheme.getLong("period.id")));
        commonList.add(new QFilter("isperiod", "=", scheme.getBoolean("isperiod")));
        return commonList;
    }

    /**
     * 平衡调整抵消分录和被抵消分录的金额差
     * 以抵消明细中表头金额是实际取数基准
     * 顺序：顺序从后往前补平，不能影响每个被抵消分录的实际金额
     *
     * @param entry          待调整汇总分录
     * @param amount         汇总分录实际金额
     * @param maxAmtFieldKey 被抵消分录的实际金额字段
     * @param repairAmtKey   补平金额字段
     */
    public static void repairSubEntryAmtDiff(DynamicObject entry, BigDecimal amount, String maxAmtFieldKey,
                                             String repairAmtKey) {
        // Goal is that the repairAmtKey values of all sub-entries sum to amount; a null entry or
        // an empty sub-entry collection is a no-op, and every repair value and amount must be
        // non-null.
        if (ObjectUtils.isEmpty(entry)) return;
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
        if (ObjectUtils.isEmpty(subEntrys)) return;

        BigDecimal amountTotal = BigDecimal.ZERO;
        for (DynamicObject subEntry : subEntrys) {
            amountTotal = amountTotal.add(subEntry.getBigDecimal(repairAmtKey));
        }
        // 剩余需要调整的差额
        BigDecimal amtDifference = amount.subtract(amountTotal);
        // 差额为0，无需对抵消分录调整金额
        if (amtDifference.compareTo(BigDecimal.ZERO) == 0) return;

        // Walks from the last sub-entry backwards and skips any whose repair value has the
        // opposite sign to amount (zero counts as matching). Example: amount 10, repair values 30
        // and 5, total 35, difference -25. The last entry would become -20, which flips sign, so
        // it is set to 0 and -20 remains. The first entry becomes 10 and the method returns,
        // giving a total of 10.
        for (int i = subEntrys.size() - 1; i >= 0; i--) {
            DynamicObject subEntry = subEntrys.get(i);
            // 被抵消分录实际取数
            BigDecimal maxAmt = StringUtils.isEmpty(maxAmtFieldKey) ? null : subEntry.getBigDecimal(maxAmtFieldKey);
            // 被抵消分录原补平金额
            BigDecimal oldAmt = subEntry.getBigDecimal(repairAmtKey);
            // 正负号相同时进行金额差额调整，不相同时跳过此抵消分录
            if (oldAmt.signum() * amount.signum() >= 0) {
                // 调整后的抵消分录补平金额
                BigDecimal newAmt = oldAmt.add(amtDifference);
                // A sign flip only counts when oldAmt is non-zero; a zero oldAmt moves on to the
                // cap check with newAmt as is.
                if (oldAmt.signum() * newAmt.signum() < 0) {
                    subEntry.set(repairAmtKey, BigDecimal.ZERO);
                    // 调整后的补平金额与原补平金额的正负号不相同时，对补平金额清0
                    amtDifference = amtDifference.add(oldAmt);
                } else if (maxAmt == null || newAmt.abs().compareTo(maxAmt.abs()) <= 0) {
                    // 调整后的抵消分录金额未超出被抵消分录实际金额，更新补平金额，结束循环
                    subEntry.set(repairAmtKey, newAmt);
                    // Returning here is the only path that ends with the totals equal; if every
                    // entry is skipped or capped, the loop ends with a difference still left and
                    // nothing is reported.
                    return;
                } else {
                    // 调整后的抵消分录金额超出被抵消分录实际金额，补平金额置为被抵消分录实际金额
                    subEntry.set(repairAmtKey, maxAmt);
                    // 扣减超出金额，对剩余差额进行下一个抵消分录的金额调整
                    amtDifference = newAmt.subtract(maxAmt);
                }
            }
        }
    }

    /**
     * Without a cap field, maxAmt is always null, so the first same-sign entry that does not flip
     * sign takes the whole remaining difference.
     */
    public static void repairSubEntryAmtDiff(DynamicObject entry, BigDecimal amount, String repairAmtKey) {
        repairSubEntryAmtDiff(entry, amount, null, repairAmtKey);
    }

    /**
     * 获取多选基础数据的id，去重相同的id
     */
    public static Set<Long> getMulBaseDadaIds(DynamicObjectCollection mulBaseDadaColl) {
        // Reads the fbasedataid reference of each multi-select row and casts its primary key to
        // Long; every row must carry a non-null reference, and the set drops repeated ids.
        Set<Long> baseDadaIds = new HashSet<>(8);
        for (DynamicObject baseDada : mulBaseDadaColl) {
            baseDadaIds.add((Long) baseDada.getDynamicObject("fbasedataid").getPkValue());
        }
        return baseDadaIds;
    }

    /**
     * Handles bills of entityKey whose sourcebillid is in billIds. Status "C" bills are unaudited
     * first and status "B" bills unsubmitted, then they are deleted together with all other bills
     * in one delete call.
     */
    public static void autoDelRedBills(String entityKey, Set<Long> billIds) {
        List<Object> needDeleteBillIds = new ArrayList<>(64);
        List<Object> needUnAuditBillIds = new ArrayList<>(64);
        List<Object> needUnSubmitBillIds = new ArrayList<>(64);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("qryWrittenOffBill-" + entityKey,
                entityKey, "id,billstatus", new QFilter[]{new QFilter("sourcebillid", "in", billIds)}, "")) {
            for (Row row : dataSet) {
                String billStatus = row.getString("billstatus");
                if ("C".equals(billStatus)) {
                    needUnAuditBillIds.add(row.getLong("id"));
                } else if ("B".equals(billStatus)) {
                    needUnSubmitBillIds.add(row.getLong("id"));
                } else {
                    needDeleteBillIds.add(row.getLong("id"));
                }
            }
        }

        // The same option is passed to all three operations, with the variables WF = "false" and
        // ishasright = "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("WF", "false");
        option.setVariableValue("ishasright", "true");
        if (needUnAuditBillIds.size() > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", entityKey,
                    needUnAuditBillIds.toArray(), option);
            assertResult(result);
            // Only ids the unaudit reported as successful are queued for delete, and they go
            // straight to delete without an unsubmit step; any failure has already thrown in
            // assertResult, so later steps never run.
            needDeleteBillIds.addAll(result.getSuccessPkIds());
        }

        if (needUnSubmitBillIds.size() > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("unsubmit", entityKey,
                    needUnSubmitBillIds.toArray(), option);
            assertResult(result);
            needDeleteBillIds.addAll(result.getSuccessPkIds());
        }

        // Delete runs last because the rolled-back bills must leave audited or submitted status
        // first.
        if (needDeleteBillIds.size() > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", entityKey,
                    needDeleteBillIds.toArray(), option);
            assertResult(result);
        }
    }

    /**
     * Deletes through the delete operation, so its validations apply and failures throw; bills
     * flagged iswrittenoffbill are kept.
     */
    public static void deleteBillBySchemeIds(String entityKey, Set<Long> schemeIds) {

        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(entityKey,
                new QFilter[]{new QFilter("srcschemeid", "in",schemeIds),new QFilter("iswrittenoffbill","=",Boolean.FALSE)},"",-1);
        if (billIds.size() > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", entityKey,billIds.toArray(), OperateOption.create());
            assertResult(result);
        }
    }

    public static void deleteNextPeriodRecord(String entityKey, Set<Long> schemeIds) {
        // Removes rows matching srcschemeid directly, with no operation validation, no result
        // check and no iswrittenoffbill filter.
        DeleteServiceHelper.delete(entityKey,new QFilter[]{new QFilter("srcschemeid", "in",schemeIds)});
    }

    /**
     * 过滤已存在余额表的方案，也就是已经有账务数据了
     *
     * @param schemes 方案
     * @return 已存在余额的方案id
     */
    public static List<Long> getHadBalanceScheme(String entityKey, DynamicObject[] schemes) {
        // Returns the ids of schemes that already have balance rows; a blank entityKey or no
        // schemes gives an empty list, and entityKey is used only for that check. isperiod schemes
        // are checked one at a time, because which balance counts depends on the book's start
        // period. All other schemes are checked in one SQL query.
        if (StringUtils.isEmpty(entityKey) || ObjectUtils.isEmpty(schemes)) {
            return Collections.emptyList();
        }
        List<Long> hadBalanceSchemeIds = new ArrayList<>(schemes.length);
        // 包含开始期间的方案，获取其会计主体的账簿
        Set<Long> orgIds = new HashSet<>(schemes.length);
        // Orgs are collected first so the books for all isperiod schemes load in one call.
        for (DynamicObject scheme : schemes) {
            boolean isPeriod = scheme.getBoolean("isperiod");
            if (isPeriod) {
                orgIds.add(scheme.getLong("org.id"));
            }
        }
        // Keys look like orgId_bookTypeId; the lookup below expects a book to exist for every such
        // pair.
        Map<String, DynamicObject> tacBookMap = BookHelper.getTacBooks(orgIds, false);
        // 不包含开始期间的方案，批量查询是否存在余额
        List<Long> batchQryBalExistList = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            boolean isPeriod = scheme.getBoolean("isperiod");
            if (isPeriod) {
                // 已经形成账务数据的情况：1.开始期间且在start_period之后; 2.非开始期间
                DynamicObject period = scheme.getDynamicObject("period");
                String accrualFreQuency = scheme.getString("frequency");
                DynamicObject org = scheme.getDynamicObject("org");
                DynamicObject bookType = scheme.getDynamicObject("booktype");
                long orgId = org.getLong("id");
                long bookTypeId = bookType.getLong("id");
                long periodTypeId = scheme.getLong("periodtype.id");
                // Previous accrual period of the scheme's period, according to the scheme's
                // frequency.
                DynamicObject prePeriod = PeriodHelper.getPreAccrualPeriod(period, accrualFreQuency);
                DynamicObject tacBook = tacBookMap.get(orgId + "_" + bookTypeId);
                DynamicObject startPeriod = tacBook.getDynamicObject("startperiod");
                List<QFilter> qFilters = new ArrayList<>(8);
                qFilters.add(new QFilter("org", "=", orgId));
                qFilters.add(new QFilter("booktype", "=", bookTypeId));
                qFilters.add(new QFilter("periodtype", "=", periodTypeId));
                // 上一计提期间早于账簿启用期间时，按启用期间的期初余额判断
                if (ObjectUtils.isEmpty(prePeriod) || PeriodHelper.compare2period(prePeriod, startPeriod) < 0) {
                    qFilters.add(new QFilter("period", "=", startPeriod.getLong("id")));
                    qFilters.add(new QFilter("isperiod", "=", Boolean.TRUE));
                } else {
                    qFilters.add(new QFilter("period", "=", prePeriod.getLong("id")));
                    qFilters.add(new QFilter("isperiod", "=", Boolean.FALSE));
                }
                boolean existBalance =
                        QueryServiceHelper.exists("tac_balance", qFilters.toArray(new QFilter[0]));
                // 已经形成账务数据，记录方案ID
                if (existBalance) {
                    hadBalanceSchemeIds.add(scheme.getLong("id"));
                }
            } else {
                batchQryBalExistList.add(scheme.getLong("id"));
            }
        }
        // The table name comes from the first scheme's entity alias, so all schemes are expected
        // to share one entity type.
        IDataEntityType entityType = schemes[0].getDataEntityType();
        // An empty batch returns an empty list without SQL. Passing true adds the fisperiod match,
        // so the balance row must have the same isperiod value as the scheme.
        hadBalanceSchemeIds.addAll(getHadBalanceScheme(batchQryBalExistList.toArray(), entityType.getAlias(),
                true));
        return hadBalanceSchemeIds;
    }

    /**
     * 过滤已存在余额表的方案，也就是已经有账务数据了
     *
     * @param schemePks 方案id
     * @return 已存在余额的方案id
     */
    public static List<Long> getHadBalanceScheme(Object[] schemePks, String tableName,
                                                 boolean needDealStartPeriod) {
        // 必要性校验，避免无意义查询
        if (schemePks == null || schemePks.length == 0) {
            return Collections.emptyList();
        }
        // Primary keys are joined by toString into the SQL text, e.g. [1, 2] becomes "1,2"; the
        // table name is also inserted as given.
        String reclassIdStr = Arrays.stream(schemePks).map(Object::toString).collect(Collectors.joining(","));

        // 关联子查询判断方案对应的余额是否存在
        StringBuilder sqlBuilder = new StringBuilder()
                .append("SELECT fid FROM ").append(tableName).append(" scheme ")
                .append("WHERE fid IN (").append(reclassIdStr).append(") ")
                .append("AND EXISTS (SELECT 1 FROM t_tac_balance bal ")
                .append("WHERE bal.forgid = scheme.forgid ")
                .append("AND bal.fbooktypeid = scheme.fbooktypeid ")
                .append("AND bal.fperiodtypeid = scheme.fperiodtypeid ")
                .append("AND bal.fperiodid = scheme.fperiodid");
        // Adds the opening-balance flag to the match only when asked; otherwise any balance row
        // for the same org, book type, period type and period counts.
        if (needDealStartPeriod) {
            sqlBuilder.append(" AND bal.fisperiod = scheme.fisperiod");
        }
        sqlBuilder.append(")");

        // Runs on the "fi" database route and returns each scheme fid whose correlated balance
        // subquery found a row.
        List<Long> hadBalanceSchemeIds = new ArrayList<>(16);
        try (DataSet schemeDataSet = DB.queryDataSet("queryScheme", DBRoute.of("fi"), sqlBuilder.toString())) {
            for (Row row : schemeDataSet) {
                hadBalanceSchemeIds.add(row.getLong("fid"));
            }
        }
        return hadBalanceSchemeIds;
    }

    /**
     * Maps three entity keys to their enum; any other key, including null, returns null, which
     * callers must handle.
     */
    public static TacBizEnum getTacBizEnum(String entityName) {
        if ("tac_baddebtaccrue".equals(entityName)) {
            return TacBizEnum.BADDEBTACCRUE;
        } else if ("tac_adjexch".equals(entityName)) {
            return TacBizEnum.ADJEXCH;
        } else if ("tac_reclass".equals(entityName)) {
            return TacBizEnum.RECLASS;
        }
        return null;
    }
}
