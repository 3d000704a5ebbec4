/*
 * Runs a scheme's verify rules for one org and book type, pairing main-side and auxiliary-side
 * tac_bizrecord rows by shared match fields and building verify records for each matched group.
 * execute takes a mutual-exclusion lock keyed on org and book type, then runs doExecute once per
 * rule entry. doExecute builds filters and loads the ID sets for both sides, and rejects records
 * that fall on both sides. It then loads both datasets sorted by the match fields and hands them
 * to verify. verify walks the two sorted streams in step, group by group, through the looping
 * matchVerify, and the instance fields carry that walk's state between steps.
 */
package kd.fi.tac.business.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.batchframe.IBatchExecutor;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.helper.VerifyLogHelper;
import kd.fi.tac.common.helper.VerifyServiceHelper;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.pojo.VerifySchemeVO;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.QueryUtil;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Holds mutable per-run state in instance fields, so each execute call resets and reuses it:
 * doExecute clears the record count for each rule entry, and init clears the walk state before
 * each merge.
 */
public class VerifySchemeBatchExecutor implements IBatchExecutor<Map<String, Object>> {
    protected static final Log logger = LogFactory.getLog(VerifySchemeBatchExecutor.class);

    /**
     * Column layouts of the main and auxiliary datasets, captured in init so rowToMap can key each
     * row's values by field name.
     */
    private RowMeta mainRowMeta;
    private RowMeta asstRowMeta;
    /**
     * Cursors over the two sorted datasets; matchVerify advances them across loop steps, so
     * they must not be reset during a walk.
     */
    private Iterator<Row> mainIterator;
    private Iterator<Row> asstIterator;
    /**
     * First row of the main group being built; its match-field values define the group and are
     * compared against each new row and against the auxiliary group's first row.
     */
    private Map<String, Object> firstMianBillRow = null;
    private final List<Map<String, Object>> mainRows = new ArrayList<>(8);
    private Map<String, Object> firstAsstBillRow = null;
    private final List<Map<String, Object>> asstRows = new ArrayList<>(8);
    /**
     * Lookahead rows: the first row whose match fields differ from the current group, read from
     * the iterator and held so it can seed the next group.
     */
    private Map<String, Object> nextBatchFirstMainBillRow = null;
    private Map<String, Object> nextBatchFirstAsstBillRow = null;
    /**
     * Buffer of generated verify records; whatever is still in it after the walk is saved by
     * verify and then cleared.
     */
    private final List<DynamicObject> bizVerifyRecords = new ArrayList<>(10000);
    /**
     * Count of verify records for the current rule entry; reset at the start of doExecute and
     * written into the entry log by execute's finally block, even when the entry fails.
     */
    private int verifyRecordCount = 0;
    /**
     * Caps unmatched-dimension log lines at 20 per walk; reset in init.
     */
    private int unMatchInfoCount = 0;
    /**
     * Largest allowed group size, read fresh on each execute call.
     */
    private int verifyBatchSize;
    private BatchResult batchResult = new BatchResult();

    /**
     * Returns early with an empty result when the lock cannot be taken; in that case addBizLog has
     * already written an error log entry for every rule.
     */
    @Override
    public BatchResult execute(Map<String, Object> batchData, CommonParam param) throws Exception {
        // Reads the batch size before any rule runs, so every entry in this call uses the same
        // limit.
        verifyBatchSize = VerifyServiceHelper.getVerifyBatchSize();
        // 获取组织、账簿类型、执行人id、方案执行裂项
        DynamicObject org = (DynamicObject) batchData.get("org");
        DynamicObject bookType = (DynamicObject) batchData.get("bookType");
        long orgId = org.getLong("id");
        long bookTypeId = bookType.getLong("id");
        // Unboxes the user id; a missing "userId" entry would fail here, before the lock is taken.
        long userId = (Long) batchData.get("userId");
        DynamicObjectCollection ruleEntries = (DynamicObjectCollection) batchData.get("ruleEntries");

        // 获取执行日志
        DynamicObject verifyLog = (DynamicObject) batchData.get("verifyLog");

        // 加入互斥锁
        Long taskId = DB.genGlobalLongId();
        // One lock per org and book type pair, e.g. org 100 and book type 7 give "100_7", so two
        // runs on the same ledger cannot overlap.
        String lockKey = orgId +"_"+ bookTypeId;
        boolean lockSuccess = addBizLock(orgId, bookTypeId, taskId, lockKey, ruleEntries, verifyLog);
        if (!lockSuccess){
            return batchResult;
        }

        // 遍历执行规则分录，执行业务过程
        try {
            // Each rule entry gets its own log entry and its own try block, so a failure in one
            // rule is logged and the loop goes on to the next.
            for (DynamicObject ruleEntry : ruleEntries) {
                DynamicObject entryLog = VerifyLogHelper.newLogEntry(verifyLog, ruleEntry.getString("verifyrelation"), orgId, bookTypeId);
                try {
                    doExecute(org, bookType, userId, ruleEntry, entryLog);
                } catch (Exception e) {
                    String message = TacHelper.getStackTraceMessage(e);
                    batchResult.appendBizLog("VerifySchemeBatchExecutor.execute() error" + message);
                    VerifyLogHelper.setErrMessage(entryLog, message);
                } finally{
                    // Runs even after an exception, so a failed entry still logs the records
                    // counted before the failure.
                    entryLog.set("recordcount", verifyRecordCount);
                }
            }
        } finally {
            // Releases the lock whatever happens in the loop, using the same key and task id that
            // addLock received.
            BizMutexLockHelper.removeLock(lockKey, taskId);
            batchResult.appendBizLog("VerifySchemeBatchExecutor removeLock："+lockKey + ";taskId:" + taskId);
        }

        return batchResult;
    }

    /**
     * Builds the localized task label from the org and book type names carried in the parameters.
     */
    @Override
    public String getTaskDesc(CommonParam param) {
        String orgName = param.getString("orgName");
        String bookTypeName = param.getString("bookTypeName");
        String taskDesc = String.format(ResManager.loadKDString("组织：%1$s，账簿类型：%2$s", "VerifySchemeBatchExecutor_12", "fi-tac", new Object[0]), orgName, bookTypeName);
        return taskDesc;
    }

    /**
     * Tries to take the lock and reports success; on any exception it returns false instead of
     * rethrowing.
     */
    private boolean addBizLock(long orgId, long bookTypeId, Long taskId, String lockKey, DynamicObjectCollection ruleEntries, DynamicObject verifyLog) {
        boolean lockSuccess = false;
        try {
            BizMutexLockHelper.addLock(lockKey, TacBizEnum.VERIFYSCHEME.getName(), taskId);
            batchResult.appendBizLog("VerifySchemeBatchExecutor addBizLock：" + lockKey + ";taskId:" + taskId);
            lockSuccess = true;
        } catch (Exception e) {
            // Writes the lock failure's stack trace into a new log entry for every rule, so each
            // rule shows why it did not run.
            for (DynamicObject ruleEntry : ruleEntries) {
                DynamicObject entryLog = VerifyLogHelper.newLogEntry(verifyLog, ruleEntry.getString("verifyrelation"), orgId, bookTypeId);
                String message = TacHelper.getStackTraceMessage(e);
                VerifyLogHelper.setErrMessage(entryLog, message);
            }
        }
        return lockSuccess;
    }

    /**
     * Runs one rule entry end to end: match fields, sort keys and filters come from the entry, IDs
     * are checked for overlap, both datasets are queried and verify does the matching. Any
     * KDBizException it throws is caught per entry in execute.
     */
    private void doExecute(DynamicObject org, DynamicObject bookType, long userId, DynamicObject ruleEntry,
                           DynamicObject entryLog) {
        // Resets the count first, so the value execute logs covers only this entry.
        verifyRecordCount = 0;

        long orgId = org.getLong("id");
        long bookTypeId = bookType.getLong("id");

        // 从分录行读取：排序字段(时间顺序)、科目匹配、核销方案编码、主方筛选条件（筛选控件）、辅方筛选条件（筛选控件）
        String timeOrder = ruleEntry.getString("timeorder");
        String accountMatch = ruleEntry.getString("accountmatch");
        String verifyRelation = ruleEntry.getString("verifyrelation");
        String mainFilterJson = ruleEntry.getString("mainfilter_tag");
        String asstFilterJson = ruleEntry.getString("asstfilter_tag");
        String mainDateSrc = ruleEntry.getString("maindatesrc");
        String asstDateSrc = ruleEntry.getString("asstdatesrc");
        String matchfieldInfo = ruleEntry.getString("matchfieldinfo");
        String mainSrcType = ruleEntry.getString("mainsrctype");
        String asstSrcType = ruleEntry.getString("asstsrctype");
        String mainSrcBillEntity = ruleEntry.getString("mainsrcbillentity.number");
        String asstSrcBillEntity = ruleEntry.getString("asstsrcbillentity.number");

        logger.info("VerifySchemeService.doExecute verifyRelation:" + verifyRelation);

        // 解析匹配字段选择器
        List<MutablePair<String, String>> matchFields = getMatchFields(accountMatch, matchfieldInfo);
        // Splits the pairs into parallel lists; index i of each list names the same dimension on
        // the main and auxiliary side.
        List<String> mainMatchFields = matchFields.stream().map(pair -> pair.getLeft()).collect(Collectors.toList());
        List<String> asstMatchFields = matchFields.stream().map(pair -> pair.getRight()).collect(Collectors.toList());

        // 解析排序字段
        String mainOrderByKeys = getOrderByKeys(mainMatchFields, mainDateSrc, timeOrder);
        // Both sides sort on their match fields first, which is what lets matchVerify walk the two
        // streams in step like a sorted merge.
        String asstOrderByKeys = getOrderByKeys(asstMatchFields, asstDateSrc, timeOrder);

        // 解析主、辅筛选条件
        QFilter mainFilter = getFilter(orgId, bookTypeId, mainFilterJson, mainSrcType, mainSrcBillEntity);
        QFilter asstFilter = getFilter(orgId, bookTypeId, asstFilterJson, asstSrcType, asstSrcBillEntity);

        // 查询主方ID集合
        long start = System.currentTimeMillis();
        // The main IDs are collected into a set so they can be intersected with the auxiliary IDs
        // and then used to load the full rows.
        Set<Long> mainIds = new HashSet<>(100000);
        // Queries only ids; the full rows are loaded later by id, once the overlap check has
        // passed.
        DataSet mainIdDataSet = QueryServiceHelper.queryDataSet("verifySchemeLoadMainIds", "tac_bizrecord", "id", mainFilter.toArray(), "");
        long end = System.currentTimeMillis();
        String logInfo = ResManager.loadKDString("----主方ID查询结束----耗时(ms):%s", "VerifySchemeBatchExecutor_0", "fi-tac", end - start);
        batchResult.appendBizLog(logInfo);

        start = System.currentTimeMillis();
        for (Row row : mainIdDataSet) {
            mainIds.add(row.getLong("id"));
        }
        mainIdDataSet.close();
        // Stores how many distinct main records the filter selected.
        entryLog.set("maincount", mainIds.size());
        end = System.currentTimeMillis();
        logInfo = ResManager.loadKDString("----主方DataSet遍历结束----耗时(ms):%s", "VerifySchemeBatchExecutor_1", "fi-tac", end - start);
        batchResult.appendBizLog(logInfo);

        // 查询辅方ID集合
        start = System.currentTimeMillis();
        Set<Long> asstIds = new HashSet<>(100000);
        DataSet asstIdDataSet = QueryServiceHelper.queryDataSet("verifySchemeLoadAsstIds", "tac_bizrecord", "id", asstFilter.toArray(), "");
        end = System.currentTimeMillis();
        logInfo = ResManager.loadKDString("----辅方ID查询结束----耗时(ms):%s", "VerifySchemeBatchExecutor_2", "fi-tac", end - start);
        batchResult.appendBizLog(logInfo);

        start = System.currentTimeMillis();
        for (Row row : asstIdDataSet) {
            asstIds.add(row.getLong("id"));
        }
        asstIdDataSet.close();
        entryLog.set("asstcount", asstIds.size());
        end = System.currentTimeMillis();
        logInfo = ResManager.loadKDString("----辅方DataSet遍历结束----耗时(ms):%s", "VerifySchemeBatchExecutor_3", "fi-tac", end - start);
        batchResult.appendBizLog(logInfo);

        // 主辅取交集，抛异常
        Set<Long> sameIds = new HashSet<>(mainIds.size());
        // Copies the main set before retainAll, so mainIds itself is left intact for the later
        // data query.
        sameIds.addAll(mainIds);
        sameIds.retainAll(asstIds);
        // A record that passes both filters could be paired with itself, so any overlap stops this
        // rule with an error.
        if (sameIds.size() > 0) {
            // Takes at most three overlapping ids, in set iteration order, to keep the message
            // short; the "..." suffix is always appended.
            Set<Long> errIds = sameIds.stream().limit(3).collect(Collectors.toSet());
            DataSet errDataSet = QueryServiceHelper.queryDataSet("verifySchemeLoadErrDataSet", "tac_bizrecord", "billno",
                    new QFilter[]{new QFilter("id", "in", errIds)}, "");
            Set<String> errorBillNos = new HashSet<>(3);
            for (Row row : errDataSet) {
                errorBillNos.add(row.getString("billno"));
            }
            errDataSet.close();
            String errorBillNoStr = String.join(",", errorBillNos) + "...";
            throw new KDBizException(ResManager.loadKDString("单据编号为%s的业务记录，同时满足主辅方单据的筛选条件，无法核销。请修改核销方案-核销执行规则-主辅方单据配置。", "VerifySchemeBatchExecutor_4", "fi-tac", errorBillNoStr));
        }

        // 主方数据集查询
        start = System.currentTimeMillis();
        // The selector holds this side's match fields, and rows come back sorted by
        // mainOrderByKeys.
        DataSet mainDataSet = QueryUtil.getDataSetByBillId("tac_bizrecord", getSelector(mainMatchFields), new ArrayList<>(mainIds), mainOrderByKeys);
        end = System.currentTimeMillis();
        logInfo = ResManager.loadKDString("----主方数据查询结束----耗时(ms):%s", "VerifySchemeBatchExecutor_5", "fi-tac", end - start);
        batchResult.appendBizLog(logInfo);

        // 辅方数据集查询
        start = System.currentTimeMillis();
        DataSet asstDataSet = QueryUtil.getDataSetByBillId("tac_bizrecord", getSelector(asstMatchFields), new ArrayList<>(asstIds), asstOrderByKeys);
        end = System.currentTimeMillis();
        logInfo = ResManager.loadKDString("----辅方数据查询结束----耗时(ms):%s", "VerifySchemeBatchExecutor_6", "fi-tac", end - start);
        batchResult.appendBizLog(logInfo);

        // 匹配和核销逻辑
        VerifySchemeVO verifyScheme = new VerifySchemeVO();
        // Bundles what the helpers need to build and save records; genMode marks the records as
        // produced by this scheme run.
        verifyScheme.setOrg(org);
        verifyScheme.setBookType(bookType);
        verifyScheme.setVerifyRelation(verifyRelation);
        verifyScheme.setGenMode("tac_verifyscheme");
        verifyScheme.setMatchFields(matchFields);
        // Links the records built in this walk to this rule's log entry.
        verifyScheme.setVerifyLogEntryId(entryLog.getLong("id"));
        verifyScheme.setUserId(userId);
        start = System.currentTimeMillis();
        verify(mainDataSet, asstDataSet, verifyScheme);
        end = System.currentTimeMillis();
        logInfo = ResManager.loadKDString("----匹配核销+核销记录生成----耗时(ms):%s", "VerifySchemeBatchExecutor_11", "fi-tac", end - start);
        batchResult.appendBizLog(logInfo);
    }

    /**
     * Builds the (main field, auxiliary field) pairs to match on. Currency always comes first,
     * account.masterid follows when accountmatch is "0", and then come the pairs from the JSON.
     * For example, accountmatch "0" with one JSON row {mainfield:"a", asstfield:"b"} gives
     * [(currency,currency), (account.masterid,account.masterid), (a,b)].
     */
    private List<MutablePair<String, String>> getMatchFields(String accountMatch, String matchfieldInfo) {
        List<MutablePair<String, String>> matchFields = new ArrayList<>(8);

        matchFields.add(new MutablePair<>("currency", "currency"));

        // accountmatch:1是不匹配，0是匹配
        if ("0".equals(accountMatch)) {
            // 以业务科目维度匹配
            matchFields.add(new MutablePair<>("account.masterid", "account.masterid"));
        }

        // An empty matchfieldinfo adds nothing, leaving only the built-in dimensions.
        if (StringUtils.isNotEmpty(matchfieldInfo)) {
            // 以多字段类型维度匹配，从jsonarray读取主方字段、辅方字段
            List<Map<String, Object>> fieldEntrys = SerializationUtils.fromJsonString(matchfieldInfo, List.class);
            // Each JSON object must have both "mainfield" and "asstfield"; a missing key adds a
            // null field name to the pair.
            for (Map<String, Object> entry : fieldEntrys) {
                String mainField = (String) entry.get("mainfield");
                String asstField = (String) entry.get("asstfield");
                matchFields.add(new MutablePair<>(mainField, asstField));
            }
        }

        return matchFields;
    }

    /**
     * Combines fixed conditions (org, book type, account or adjust classification, and optional
     * source type and source bill entity) with the user's filter control, which is parsed from
     * JSON and converted against tac_bizrecord metadata.
     */
    private QFilter getFilter(long orgId, long bookTypeId, String filterJson, String srcType, String srcBillEntity) {
        // Limits every query to the ledger held by the lock, whatever the user filter says.
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("booktype", "=", bookTypeId));

        // 过滤掉账户为空的记录
        qFilter.and(QFilter.of("(account != 0 and adjustclassify == ' ') or (adjustclassify == 'OTHER')"));
        // 加入来源类型和来源单据过滤
        if (!CommonUtils.isEmpty(srcType)) {
            qFilter.and(new QFilter("srctype", "=", srcType));
        }
        if (!CommonUtils.isEmpty(srcBillEntity)) {
            qFilter.and(new QFilter("srcbillentity", "=", srcBillEntity));
        }
        // filterJson is parsed without an empty check, so the rule entry must carry a filter value
        // for each side.
        CRCondition formula = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
        FilterCondition filterCondition = formula.getFilterCondition();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("tac_bizrecord");

        // Converts the filter control's condition into a QFilter for tac_bizrecord, which is then
        // ANDed onto the fixed conditions.
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        qFilter.and(filterBuilder.getQFilter());
        return qFilter;
    }

    private static String getSelector(List<String> matchFields) {
        return VerifyServiceHelper.getSelector(matchFields);
    }

    /**
     * Builds the sort string as the match fields, then the date field, then the direction once at
     * the end, e.g. [currency, account.masterid] with "bizdate" and "asc" gives
     * "currency,account.masterid,bizdate asc".
     */
    private static String getOrderByKeys(List<String> matchFields, String dateSrc, String timeOrder) {
        List<String> orderByFieldList = new ArrayList<>(8);
        orderByFieldList.addAll(matchFields);
        orderByFieldList.add(dateSrc);
        return String.join(",", orderByFieldList) + " " + timeOrder;
    }

    /**
     * Does nothing when either side is empty, since no pair can form; both datasets are closed in
     * the finally block whether or not matching succeeds.
     */
    private void verify(DataSet mainDataSet, DataSet asstDataSet, VerifySchemeVO verifyScheme) {
        try {
            if (mainDataSet.isEmpty() || asstDataSet.isEmpty()) {
                return;
            }

            String logInfo = ResManager.loadKDString("核销匹配开始,未匹配的业务记录维度:", "VerifySchemeBatchExecutor_7", "fi-tac");
            batchResult.appendBizLog(logInfo);
            // Must run before matchVerify, because matchVerify reads the iterators and row metas
            // that init sets.
            init(mainDataSet, asstDataSet);
            // Starts with both sides free to read their first group.
            matchVerify(verifyScheme, true, true);

            // 最后一批数据需要保存
            if (bizVerifyRecords.size() > 0) {
                // Saves the records still left in the buffer after the walk.
                VerifyServiceHelper.saveVerifyRecords(bizVerifyRecords, verifyScheme);
                verifyRecordCount += bizVerifyRecords.size();
                bizVerifyRecords.clear();
            }

        } finally {
            if (mainDataSet != null) {
                mainDataSet.close();
            }
            if (asstDataSet != null) {
                asstDataSet.close();
            }
        }
    }

    /**
     * Clears the previous walk's groups, lookaheads and log cap, so nothing from an earlier rule
     * entry leaks into this one.
     */
    private void init(DataSet mainDataSet, DataSet asstDataSet) {
        // 初始化数据集、存放数据的集合
        mainRowMeta = mainDataSet.getRowMeta();
        asstRowMeta = asstDataSet.getRowMeta();
        mainIterator = mainDataSet.iterator();
        asstIterator = asstDataSet.iterator();
        firstMianBillRow = null;
        mainRows.clear();
        firstAsstBillRow = null;
        asstRows.clear();
        nextBatchFirstMainBillRow = null;
        nextBatchFirstAsstBillRow = null;
        unMatchInfoCount = 0;
    }

    /**
     * One step of a sorted merge over the two streams. The flags say which side needs a new group
     * read: each enabled side reads rows until the match fields change, the two group heads are
     * compared, and then the lower group is dropped or both groups are verified together. The
     * method repeats these steps while both sides still hold a group.
     */
    private void matchVerify(VerifySchemeVO verifyScheme, boolean isMainFor, boolean isAsstFor) {
        List<MutablePair<String, String>> matchFields = verifyScheme.getMatchFields();
        // These lists are built once from the pairs before the loop.
        List<String> mainMatchFields = matchFields.stream().map(pair -> pair.getLeft()).collect(Collectors.toList());
        List<String> asstMatchFields = matchFields.stream().map(pair -> pair.getRight()).collect(Collectors.toList());

        do {

        // 对主方数据转化为Map
        while (isMainFor && mainIterator.hasNext()) {
            // Rows come in sorted order, so equal match values are adjacent and a group ends at
            // the first row that differs.
            Row curMainRow = mainIterator.next();
            Map<String, Object> curBillRow = rowToMap(curMainRow, mainRowMeta);
            // 第一次初始化
            if (CommonUtils.isEmpty(mainRows)) {
                // An empty list means this row starts a new group and becomes its key row.
                firstMianBillRow = curBillRow;
                mainRows.add(curBillRow);
                continue;
            }
            // 匹配维度不同，跳出循环，考虑辅方循环
            int comparator = VerifyServiceHelper.compareBySameField(firstMianBillRow, curBillRow, mainMatchFields);
            // A non-zero comparison ends the group; the row is kept as the lookahead, since the
            // iterator cannot give it back.
            if (comparator != 0) {
                nextBatchFirstMainBillRow = curBillRow;
                break;
            }
            // 匹配维度相同，加入一批
            mainRows.add(curBillRow);
            if (mainRows.size() > verifyBatchSize) {
                throw new KDBizException(ResManager.loadKDString("主方相同匹配维度的业务记录已超过%s条，请拆分匹配维度后重试。", "VerifySchemeBatchExecutor_8", "fi-tac", verifyBatchSize));
            }
        }

        // Same grouping for the auxiliary side, compared on the right-hand field names.
        while (isAsstFor && asstIterator.hasNext()) {
            Row curAsstRow = asstIterator.next();
            Map<String, Object> curBillRow = rowToMap(curAsstRow, asstRowMeta);
            if (CommonUtils.isEmpty(asstRows)) {
                firstAsstBillRow = curBillRow;
                asstRows.add(curBillRow);
                continue;
            }
            // 匹配维度不同，跳出循环，考虑核销匹配
            int comparator = VerifyServiceHelper.compareBySameField(firstAsstBillRow, curBillRow, asstMatchFields);
            if (comparator != 0) {
                nextBatchFirstAsstBillRow = curBillRow;
                break;
            }
            // 匹配维度相同，加入一批
            asstRows.add(curBillRow);
            if (asstRows.size() > verifyBatchSize) {
                throw new KDBizException(ResManager.loadKDString("辅方相同匹配维度的业务记录已超过%s条，请拆分匹配维度后重试。", "VerifySchemeBatchExecutor_9", "fi-tac", verifyBatchSize));
            }
        }

        // Compares the group heads across sides, pairing main fields with auxiliary fields by
        // position in matchFields.
        int comparator = VerifyServiceHelper.compareByDiffField(firstMianBillRow, firstAsstBillRow, matchFields);
        // A positive result is taken to mean the auxiliary group has no partner: it is logged and
        // dropped, the main group is kept, and only the auxiliary side reads on.
        if (comparator > 0) {
            // 辅方不能匹配，记录日志尝试辅方循环
            buildUnMatchInfo(matchFields, firstAsstBillRow, false);
            asstRows.clear();
            firstAsstBillRow = nextBatchFirstAsstBillRow;
            if (nextBatchFirstAsstBillRow != null) {
                asstRows.add(nextBatchFirstAsstBillRow);
            }
            isMainFor = false;
            isAsstFor = true;
        }else if (comparator < 0) {
            // 主方不能匹配，记录日志尝试主方循环
            buildUnMatchInfo(matchFields, firstMianBillRow, true);
            mainRows.clear();
            firstMianBillRow = nextBatchFirstMainBillRow;
            if (nextBatchFirstMainBillRow != null) {
                mainRows.add(nextBatchFirstMainBillRow);
            }
            isMainFor = true;
            isAsstFor = false;
        } else {
            // Equal keys: if a main match value other than account.masterid is empty, the pair is
            // logged as unmatched instead of verified.
            boolean isNullMatch = isNullMatch(matchFields);
            // 可以匹配，且匹配的字段都不为空，生成（部）分核销匹配记录
            if(!isNullMatch) {
                // Builds records for the whole main group against the whole auxiliary group; the
                // returned count is added to the entry's total.
                int count = VerifyServiceHelper.buildVerifyRecord(mainRows, asstRows, verifyScheme, bizVerifyRecords);
                verifyRecordCount += count;
            } else {
                buildUnMatchInfo(matchFields, firstMianBillRow, true);
            }
            // Both groups have been used, so both sides move to their lookahead rows and both read
            // on.
            mainRows.clear();
            asstRows.clear();
            firstMianBillRow = nextBatchFirstMainBillRow;
            if (nextBatchFirstMainBillRow != null) {
                mainRows.add(nextBatchFirstMainBillRow);
            }
            firstAsstBillRow = nextBatchFirstAsstBillRow;
            if (nextBatchFirstAsstBillRow != null) {
                asstRows.add(nextBatchFirstAsstBillRow);
            }
            isMainFor = true;
            isAsstFor = true;
        }
        // A side that moved on has used its lookahead, so it is cleared; the other side keeps its
        // group and its lookahead for the next step.
        if (isMainFor) {
            nextBatchFirstMainBillRow = null;
        }
        if (isAsstFor) {
            nextBatchFirstAsstBillRow = null;
        }
        // 循环在mainRows, asstRows中都有数据的情况下进行（下一轮循环也是如此）
        // The walk ends as soon as either side has no group left; groups still pending on the
        // other side are neither verified nor logged as unmatched.
        } while (mainRows.size() > 0 && asstRows.size() > 0);
    }

    /**
     * Logs one unmatched group as "field:value;" pairs, using left field names for the main side
     * and right names for the auxiliary side, e.g. "currency:1;account.masterid:5;".
     */
    private void buildUnMatchInfo(List<MutablePair<String, String>> matchFields, Map<String, Object> billRow, boolean isMain) {
        // Stops logging after 20 entries per walk, so a large mismatch cannot flood the batch log.
        if (unMatchInfoCount >= 20) {
            return;
        }
        StringBuilder loginfo = new StringBuilder();
        for (MutablePair matchField : matchFields) {
            String matchFieldKey;
            if (isMain){
                matchFieldKey = (String) matchField.getLeft();
            } else {
                matchFieldKey = (String) matchField.getRight();
            }
            loginfo.append(matchFieldKey).append(":").append(billRow.get(matchFieldKey)).append(";");
        }
        batchResult.appendBizLog(loginfo.toString());
        unMatchInfoCount ++;
    }


    /**
     * Copies a row into a map keyed by the dataset's field names, so the compare helpers and
     * isNullMatch can look values up by match-field name.
     */
    private Map<String, Object> rowToMap(Row row, RowMeta rowMeta) {
        int fieldCount = rowMeta.getFieldCount();
        Map<String, Object> rowMap = new HashMap<>(fieldCount);
        for (int i = 0; i < fieldCount; i++) {
            String fieldName = rowMeta.getFieldName(i);
            Object value = row.get(i);
            rowMap.put(fieldName, value);
        }
        return rowMap;
    }

    /**
     * Checks only the main group's key row, skipping account.masterid; true if any other main
     * match value is one that CommonUtils.isEmpty reports as empty.
     */
    private boolean isNullMatch(List<MutablePair<String, String>> matchFields) {
        boolean isNullMatch = false;
        for (MutablePair<String, String> matchField : matchFields) {
            if ("account.masterid".equals(matchField.left)) {
                continue;
            }
            // Relies on firstMianBillRow being set, which holds whenever matchVerify reaches the
            // equal-keys branch.
            if (CommonUtils.isEmpty(firstMianBillRow.get(matchField.left))) {
                isNullMatch = true;
                break;
            }
        }
        return isNullMatch;
    }
}
