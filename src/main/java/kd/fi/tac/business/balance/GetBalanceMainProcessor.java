/*
 * Rebuilds the stored balance rows for one org and book type in a given period. It validates the
 * parameters, the book's initialization state and whether bad-debt accrual has already run, then
 * deletes the existing rows for the current mode. It then reads business records, verification
 * records and earlier balance rows as DataSets, merges them, and streams the merged rows to
 * BatchFrameEngine in fixed-size batches. Opening mode ("isperiod" is "true") uses records booked
 * before the begin date and reads no verification data; period mode uses the date range, earlier
 * balances and grouped verification totals. The param map carries dimconfig and bizselector from
 * inBatchsInLoop into the batch step.
 */
package kd.fi.tac.business.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.business.batchframe.IBatchMainProcessor;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizExecOrderHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.pojo.BalanceRow;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.utils.DateUtils;

public class GetBalanceMainProcessor implements IBatchMainProcessor {
    private static final Log logger = LogFactory.getLog(GetBalanceMainProcessor.class);
    /**
     * A dimension key found in this list is left out of the selector, because the common prefix or
     * the mode-specific tail already selects that field; otherwise the same column would be named
     * twice.
     */
    private static final List<String> BIZFIELD_LIST = Arrays.asList(
            "org", "booktype", "srcbillentity", "srcbillno", "bizdate", "bookdate", "duedate",
            "currency", "basecurrency", "quotation", "acccurrency", "accbasecur", "srcbillid",
            "srcbillentryid", "exchangerate", "bizrecordid", "balancedc", "dc");

    /**
     * Order matters: validation throws before anything is deleted, and the deletion runs before
     * any query, so the rows being rebuilt are never read back as input.
     */
    @Override
    public BatchResult inBatchsInLoop(Map<String, Object> ctx, CommonParam param, BatchFrameEngine batchFrameEngine)
            throws Exception {
        // getBizRecordSet never returns null, so the union and fullJoin below are always called on
        // a real DataSet.
        DataSet result = null;

        //校验
        check(param);

        BatchResult batchResult = new BatchResult();
        Long orgId = param.getLong("org");
        Long bookTypeId = param.getLong("booktype");
        logger.info("org:" + orgId + " booktype" + bookTypeId + " start getbalance");
        Long periodId = param.getLong("period");
        Long startPeriodId = param.getLong("startperiod");
        Long periodType = param.getLong("periodtype");
        Date beginDate = param.getDate("begindate");
        Date endDate = param.getDate("enddate");
        // Only the exact string "true" selects opening mode; null or any other value falls through
        // to period mode.
        boolean isPeriod = "true".equals(param.getString("isperiod"));

        Map<String, String> dimConfig = TacBaseDataHelper.getDimConfig();//维度配置
        // Stored in param so that batchProcess can read the same map back and hand it to
        // BalanceRow.buildBalanceRow.
        param.put("dimconfig", dimConfig);
        //每期都重算，先根据【参数】删除原期间的余额记录
        deleteBalance(orgId, bookTypeId, periodId, isPeriod);

        // Both selectors come from one builder, with the same field order and the same output
        // column names, so business rows and balance rows can be unioned. Business rows carry
        // occurrence amounts with zero balance, balance rows carry balance with zero occurrence,
        // and datasrc ("biz" or "bal") tells them apart. The earlier delete only removes rows
        // whose isperiod flag matches this mode, so period mode can still read the start period's
        // opening rows.
        String bizSelector = getBizAndBalanceSelector(dimConfig, false);//业务记录取数
        String balanceSelector = getBizAndBalanceSelector(dimConfig, true);// 余额记录取数
        String wfSelector = getWfSelector(dimConfig);// 核销记录取数
        // May be null; then, when start period and period differ, no carried-forward balance is
        // read.
        DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodId);//前一期间

        param.put("bizselector", bizSelector);
        long start = System.currentTimeMillis();//开始时间
        // In opening mode this covers every record booked strictly before begindate; in period
        // mode it covers begindate through enddate inclusive.
        result = getBizRecordSet(orgId, bookTypeId, beginDate, endDate, bizSelector, isPeriod);//业务记录
        long end = System.currentTimeMillis();
        String logInfo = "org" + orgId + " booktype" + bookTypeId + " queryBizRecord time_consuming(ms):" + (end - start);
        batchResult.appendBizLog(logInfo);
        start = System.currentTimeMillis();//开始时间
        // Returns null in opening mode, which is why the grouping below is guarded and the join is
        // skipped.
        DataSet wfRecordSet = getWfRecordSet(orgId, bookTypeId, beginDate, endDate, wfSelector, isPeriod);//获取核销记录数据字段

        end = System.currentTimeMillis();
        String queryWfLogInfo = "org" + orgId + " booktype" + bookTypeId + " queryVerifyRecord time_consuming(ms):" + (end - start);
        batchResult.appendBizLog(queryWfLogInfo);
        start = System.currentTimeMillis();//开始时间
        // If the start period equals the current period, it reads the opening (isperiod true) rows
        // of that period; otherwise it reads the previous period's non-opening rows. It returns
        // null when there is no previous period.
        DataSet lastRecordSet = getLastBalanceRecordSet(orgId, bookTypeId, startPeriodId, periodId, previousPeriod, balanceSelector);
        end = System.currentTimeMillis();
        String queryBalfLogInfo = "org" + orgId + " booktype" + bookTypeId + " queryLastBalance time_consuming(ms):" + (end - start);
        batchResult.appendBizLog(queryBalfLogInfo);
        start = System.currentTimeMillis();//开始时间
        if (wfRecordSet != null) {
            // Collapses verification entries to one row per business record and direction, with
            // both amounts summed. Example: entries (record 100, direction A, 30), (100, A, 20),
            // (100, B, 5) become (100, A, 50) and (100, B, 5). Because the join below keys on the
            // record id alone, a record verified in both directions matches two rows.
            wfRecordSet = wfRecordSet.groupBy(new String[]{"entry.bizrecordid", "wfdc"})//分组
                    .sum("entry.accverifyamt")
                    .sum("entry.accverifyamtbase").finish();
        }
        // 合并
        if (lastRecordSet != null) {
            // The union needs identical columns in the same order; the shared selector builder
            // guarantees this.
            result = result.union(lastRecordSet);
        }
        if (!isPeriod) {
            // A full join keeps business or balance rows that have no verification, and also
            // verification totals whose record id matches nothing on the left; those rows have
            // null left-side columns. wfRecordSet is non-null here because it is only null in
            // opening mode.
            result = result.fullJoin(wfRecordSet)
                    .on("bizrecordid", "entry.bizrecordid")// 全连接：条件（核销记录）
                    .select(getJoinSelectors(balanceSelector, wfSelector))
                    .finish();
        }
        // This timing covers the grouping, union and join statements above.
        end = System.currentTimeMillis();
        String groupdataLogInfo = "org" + orgId + " booktype" + bookTypeId + " groupdata time_consuming(ms):" + (end - start);
        batchResult.appendBizLog(groupdataLogInfo);

        // 批量处理
        try {
            batchProcess(result, param, ctx, batchFrameEngine);
        } finally {
            result.close();
        }
        return batchResult;
    }

    /**
     * paramValidator must run first: periodValidator unboxes org, booktype and period into
     * primitive longs, so a missing value would fail there with a NullPointerException instead of
     * the business message.
     */
    private void check(CommonParam param) {
        //参数校验,是否传入合适的参数
        paramValidator(param);
        //期初、期间校验
        periodValidator(param);
        //是否已执行其他业务规则
        bizExecuteValidator(param);
    }

    /**
     * 当期已执行坏账计提业务时，不允许获取往来余额。
     *
     * @param param
     */
    private void bizExecuteValidator(CommonParam param) {
        // Any executed bad-debt accrual for this org, book type and period blocks the run.
        boolean hadAccualDebt = queryBizExecuted(param, TacBizEnum.BADDEBTACCRUE.getValue());
        if (hadAccualDebt) {
            throw new KDBizException(ResManager.loadKDString("所选核算组织、账簿类型在当期已发生坏账计提业务，不允许获取往来余额。",
                    "GetBalanceMainProcessor_5", "fi-tac", new Object[]{}));
        }
    }

    private boolean queryBizExecuted(CommonParam param, String bizKey) {
        // The entity to search is taken from the execution-order node for bizKey, so each business
        // key checks its own record entity.
        Map<String, Object> currentNode = BizExecOrderHelper.getCurrentNode(bizKey);//根据业务标识获取当前节点信息
        String entityName = currentNode.get("basedataEntity").toString();
        Long orgId = param.getLong("org");
        Long bookTypeId = param.getLong("booktype");
        Long periodId = param.getLong("period");
        boolean isPeriod = "true".equals(param.getString("isperiod"));
        // In opening mode the check is made against the start period instead of the requested
        // period.
        if (isPeriod) periodId = param.getLong("startperiod");
        QFilter filter = new QFilter("org", "=", orgId);//核算组织
        filter.and(new QFilter("booktype", "=", bookTypeId));//账簿类型
        filter.and(new QFilter("period", "=", periodId));//期间
        // Only records with execstatus "1" count as executed.
        filter.and(new QFilter("execstatus", "=", "1"));//执行状态
        // The isperiod filter is added only for bad-debt accrual and exchange adjustment; other
        // keys match both modes.
        if (TacBizEnum.BADDEBTACCRUE.getValue().equals(bizKey) || TacBizEnum.ADJEXCH.getValue().equals(bizKey))
            filter.and(new QFilter("isperiod", "=", isPeriod));//期初标识
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    /**
     * 已经初始化期初，能够新增余额记录、往来余额记录；
     */
    private void periodValidator(CommonParam param) {
        //获取、校验 账簿中是否存在“核算组织+账簿类型”；
        long orgId = param.getLong("org");
        long bookTypeId = param.getLong("booktype");
        long periodId = param.getLong("period");
        boolean isPeriod = "true".equals(param.getString("isperiod"));

        // A "tac_book" row for this org and book type must exist, meaning initial setup was done.
        QFilter filter = new QFilter("org", "=", orgId);//核算组织
        filter.and("booktype", "=", bookTypeId);//账簿类型
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("tac_book", filter.toArray());
        // The org and book type names are loaded only to fill the error message.
        if (book == null) {//不存在则报错
            //核算组织名称
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name",
                    new QFilter[]{new QFilter("id", "=", orgId)});
            String orgName = org.getString("name");

            // 账簿类型名称
            DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "name",
                    new QFilter[]{new QFilter("id", "=", bookTypeId)});
            String bookTypeName = bookType.getString("name");

            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：没有进行初始设置，不允许新增往来余额。",
                                    "GetBalanceMainProcessor_2", "fi-tac", new Object[]{}),
                            orgName, bookTypeName));
        }
        // curperiod is null while initialization has not ended; both branches below depend on
        // that.
        DynamicObject bookStartPeriod = book.getDynamicObject("startperiod");
        DynamicObject bookCurPeriod = book.getDynamicObject("curperiod");
        String orgName = book.getString("org.name");
        String bookTypeName = book.getString("booktype.name");
        //期初：已结束初始化则不允许；期间：须已结束初始化且所在期间未关账
        if (isPeriod) {
            // Opening balances may only be fetched before initialization ends.
            if (bookCurPeriod != null)
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：已结束初始化，不允许新增期初往来余额。",
                                        "GetBalanceMainProcessor_2", "fi-tac", new Object[]{}),
                                orgName, bookTypeName));
        } else {
            // Period balances need initialization to have ended.
            if (bookCurPeriod == null)
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：未结束初始化，不允许新增往来余额。",
                                        "GetBalanceMainProcessor_3", "fi-tac", new Object[]{}),
                                orgName, bookTypeName));
            // 如果已关账大于当前期间，不允许获取
            long bookCurPeriodId = bookCurPeriod.getLong("id");
            // The comparison is on ids: a book current-period id larger than the requested period
            // id is treated as the requested period being closed.
            if (bookCurPeriodId > periodId)
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：往来余额所在期间已关账，不允许新增往来余额。",
                                        "GetBalanceMainProcessor_4", "fi-tac", new Object[]{}),
                                orgName, bookTypeName));
        }
    }

    /**
     * 参数校验
     *
     * @param param
     */
    public void paramValidator(CommonParam param) {
        // All seven values are required, and any null throws. isperiod is not checked; a missing
        // value simply means period mode.
        Long orgId = param.getLong("org");//数据组织
        Long bookTypeId = param.getLong("booktype");
        Long periodId = param.getLong("period");
        Long startPeriodId = param.getLong("startperiod");
        Long periodType = param.getLong("periodtype");
        Date beginDate = param.getDate("begindate");
        Date endDate = param.getDate("enddate");

        if (!(orgId != null && bookTypeId != null && periodId != null && startPeriodId != null && periodType != null && beginDate != null && endDate != null)) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("获取余额需要传入组织、账簿类型、期间类型、启用期间、当前期间、当前期间启用日期、结束日期，请检查。",
                                    "GetBalanceMainProcessor_1", "fi-tac", new Object[]{})));
        }
    }

    /*************************************************Method********************************************************/
    public void batchProcess(DataSet result, CommonParam param, Map<String, Object> ctx,
                             BatchFrameEngine batchFrameEngine) throws Exception {
        // The Object is cast to Integer and unboxed, so "batchcount" must be present in ctx as an
        // Integer.
        int batchSize = (int) ctx.get("batchcount");
        List<BalanceRow> rowList = new ArrayList<>(16);

        Iterator<Row> iterator = result.iterator();
        Map<String, String> dimConfig = (Map<String, String>) param.get("dimconfig");//维度配置
        boolean isPeriod = "true".equals(param.getString("isperiod"));//期初不带出核销记录
        // Verification columns exist only in the joined period-mode rows, so BalanceRow is told
        // whether to read them.
        boolean needVerifyRecord = !isPeriod;//判断出是期间还是期初取数据；

        while (iterator.hasNext()) {// 分批执行
            Row row = iterator.next();
            BalanceRow balancerow = BalanceRow.buildBalanceRow(row, dimConfig, needVerifyRecord);
            rowList.add(balancerow);
            // Example with batchSize 500 and 1200 rows: batches of 500 and 500 are sent as not
            // last, then the 200 left over are sent as last. With exactly 1000 rows, the second
            // full batch is already flagged last because hasNext is false, and nothing remains for
            // the tail call. With zero rows, executeBatch is never called.
            if (rowList.size() == batchSize) {
                boolean isLastBatch = !iterator.hasNext();//后面没数据则是最后一批
                // The copy is needed because rowList is cleared right after the call and reused
                // for the next batch.
                List<BalanceRow> batchData = new ArrayList<>(rowList);//复制一份出来，防止修改rowList的值
                batchFrameEngine.executeBatch(param, batchData, batchSize, isLastBatch);
                rowList.clear();
            }
        }
        // Sends the final partial batch, always flagged as last.
        if (rowList.size() > 0) {
            List<BalanceRow> batchData = new ArrayList<>(rowList);//复制一份出来，防止修改rowList的值
            batchFrameEngine.executeBatch(param, batchData, batchData.size(), true);
            rowList.clear();
        }
    }

    @Override
    public void rollback(Map<String, Object> ctx, CommonParam param) {
        // Undoes a run by deleting the same org, book type, period and mode rows that the run
        // starts by deleting.
        Long orgId = param.getLong("org");
        Long bookTypeId = param.getLong("booktype");
        Long periodId = param.getLong("period");
        boolean isPeriod = "true".equals(param.getString("isperiod"));
        deleteBalance(orgId, bookTypeId, periodId, isPeriod);
    }

    @Override
    public int getTotalCount(CommonParam param) {
        logger.info("Get Balance Query Count Start");

        Long orgId = param.getLong("org");
        Long bookTypeId = param.getLong("booktype");
        boolean isPeriod = "true".equals(param.getString("isperiod"));

        String sql;
        Object[] params;

        if (isPeriod) {
            // 期初模式：统计开始日期之前的业务记录
            Date beginDate = DateUtils.getDataFormat(param.getDate("begindate"), true);

            params = new Object[]{orgId, bookTypeId, beginDate};
            sql = "AND fbookdate < ?";
        } else {
            // 期间模式：统计日期范围内的业务记录
            Date beginDate = DateUtils.getDataFormat(param.getDate("begindate"), true);
            Date endDate = DateUtils.getDataFormat(param.getDate("enddate"), false);

            params = new Object[]{orgId, bookTypeId, beginDate, endDate};
            sql = "AND fbookdate BETWEEN ? AND ?";
        }

        // 查询业务记录数量
        String bizSql = "SELECT COUNT(1) AS count FROM t_tac_bizrecord " +
                "WHERE forgid = ? AND fbooktypeid = ? " + sql;
        // The count covers org, book type and book date only; the adjustclassify and account
        // filters of getBizRecordSet are not applied. An empty result gives 0.
        Integer bizCount = DB.query(DBRoute.of("fi"), bizSql, params,
                rs -> rs.next() ? rs.getInt("count") : 0);

        // 计算上一会计期间
        DynamicObject lastPeriod = PeriodHelper.getPreviousPeriod(param.getLong("period"));

        // 期间模式且存在上一期间时，统计上期余额数量
        if (!isPeriod && lastPeriod != null) {
            // The previous period's balance count is added only in period mode, and it counts
            // every row of that period regardless of isperiod.
            String balanceSql = "SELECT COUNT(1) AS count FROM t_tac_balance " +
                    "WHERE forgid = ? AND fbooktypeid = ? AND fperiodid = ?";

            Integer balCount = DB.query(DBRoute.of("fi"), balanceSql,
                    new Object[]{orgId, bookTypeId, lastPeriod.getLong("id")},
                    rs -> rs.next() ? rs.getInt("count") : 0);
            return bizCount + balCount;
        }
        return bizCount;
    }

    @Override
    public boolean isIdempotent(CommonParam param) {
        // Always false: every run deletes and rewrites balance rows.
        return false;
    }

    @Override
    public String getTaskDesc(CommonParam param) {
        // Builds a localized label from the org name, the book type name and the period number,
        // each loaded from cache by id.
        Long orgId = param.getLong("org");
        Long bookTypeId = param.getLong("booktype");
        // 名称
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name",
                new QFilter[]{new QFilter("id", "=", orgId)});
        String orgName = org.getString("name");

        DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "name",
                new QFilter[]{new QFilter("id", "=", bookTypeId)});
        String bookTypeName = bookType.getString("name");
        // 编码
        Long periodId = param.getLong("period");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "number",
                new QFilter[]{new QFilter("id", "=", periodId)});
        String periodNumber = period.getString("number");
        return String.format(ResManager.loadKDString("核算组织:“%1$s”;账簿类型:“%2$s”;期间:“%3$s”", "GetBalanceMainProcessor_0",
                "fi-tac", new Object[]{}), orgName, bookTypeName, periodNumber);
    }

    @Override
    public String getLockKey(CommonParam param) {
        Long orgId = param.getLong("org");
        Long bookTypeId = param.getLong("booktype");
        // The key is org and book type only, e.g. 101 and 7 give "101_7". Runs for different
        // periods of the same pair therefore share one lock.
        return orgId + "_" + bookTypeId;
    }

    /************************************************Inner Method***************************************************/
    //根据组织、账簿、期间删除期间对应的余额记录
    private void deleteBalance(Long orgId, Long bookTypeId, Long periodId, boolean isPeriod) {
        // Ids are collected first and then deleted in chunks of 2000, which keeps each "in" filter
        // bounded. For example, 4500 ids are deleted in chunks of 2000, 2000 and 500.
        QFilter filter = new QFilter("org", "=", orgId);//核算组织
        filter.and(new QFilter("booktype", "=", bookTypeId));//账簿类型
        filter.and(new QFilter("period", "=", periodId));//期间
        if (isPeriod) {
            // The flag is compared as the character '1' for opening rows or '0' for period rows.
            filter.and(new QFilter("isperiod", "=", '1'));//期初标识
        } else {
            filter.and(new QFilter("isperiod", "=", '0'));//期初标识
        }
        // 使用queryDataSet
        List<Long> balanceIds = new ArrayList<>(16);
        DataSet balances = QueryServiceHelper.queryDataSet("queryBalance",
                "tac_balance", "id", filter.toArray(), null);
        try {
            for (Row row : balances) balanceIds.add(row.getLong("id"));
        } finally {
            balances.close();
        }
        // 使用ids删除
        if (balanceIds.size() == 0) return;//若为0条则不执行；
        List<Long> batchIds = new ArrayList<>(16);
        for (Long id : balanceIds) {
            batchIds.add(id);
            if (batchIds.size() == 2000) {
                DeleteServiceHelper.delete("tac_balance",
                        new QFilter[]{new QFilter("id", "in", batchIds.toArray())});
                batchIds.clear();
            }
        }
        if (batchIds.size() > 0) {
            DeleteServiceHelper.delete("tac_balance",
                    new QFilter[]{new QFilter("id", "in", batchIds.toArray())});
        }
    }

    private DataSet getLastBalanceRecordSet(Long orgId, Long bookTypeId,
                                            Long startPeriodId, Long periodId, DynamicObject lastPeriod, String selector) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("booktype", "=", bookTypeId));
        // The first period has no earlier period rows, so its own opening rows serve as the
        // carried-forward balance.
        if (startPeriodId.equals(periodId)) {
            filter.and(new QFilter("period", "=", periodId));
            filter.and(new QFilter("isperiod", "=", true));
        } else {
            if (lastPeriod == null) return null;
            Long lastPeriodId = lastPeriod.getLong("id");
            filter.and(new QFilter("period", "=", lastPeriod.getLong("id")));
            filter.and(new QFilter("isperiod", "=", false));
        }
        return QueryServiceHelper.queryDataSet("querybal", "tac_balance", selector,
                filter.toArray(), null);
    }

    // 业务侧数据记录集合
    private DataSet getBizRecordSet(Long orgId, Long bookTypeId, Date beginDate, Date endDate,
                                    String selector, boolean isPeriod) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("booktype", "=", bookTypeId));
        // Records classified ARREV, and records with account 0 (no account), are excluded in both
        // modes.
        filter.and(new QFilter("adjustclassify", "!=", "ARREV"));
        filter.and(new QFilter("account", "!=", 0L));// 没有科目，过滤
        if (isPeriod) {
            filter.and(new QFilter("bookdate", "<", beginDate));
        } else {
            filter.and(new QFilter("bookdate", ">=", beginDate));
            filter.and(new QFilter("bookdate", "<=", endDate));
        }
        return QueryServiceHelper.queryDataSet("querybiz", "tac_bizrecord", selector,
                filter.toArray(), null);
    }

    // 核销记录集合
    private DataSet getWfRecordSet(Long orgId, Long bookTypeId, Date beginDate, Date endDate,
                                   String selector, boolean isPeriod) {
        // Opening balances ignore verification entirely.
        if (isPeriod) return null;

        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("verifydate", ">=", beginDate));
        filter.and(new QFilter("verifydate", "<=", endDate));
        filter.and(new QFilter("booktype", "=", bookTypeId));
        filter.and(new QFilter("entry.account", "!=", 0L));
        // Only entries with an account and with isdeductamt true are kept, within the inclusive
        // verifydate range.
        filter.and(new QFilter("entry.isdeductamt", "=", true));
        return QueryServiceHelper.queryDataSet("querywf", "tac_bizverifyrecord", selector,
                filter.toArray(), null);
    }


    //关联后的查询字段（去掉别名前的表达式）
    public String[] getJoinSelectors(String balSelector, String wfSelector) {
        // After a query, each "expr as alias" column is known only by its alias, so these aliases
        // are turned back into bare names for the join's select; plain fields pass through
        // unchanged. Splitting on "," alone relies on the selectors containing no spaces after
        // commas. Only the balance selector's aliases are mapped, and the union's columns follow
        // that layout.
        List<String> balSelectors = Arrays.asList(balSelector.split(","));
        List<String> wfSelectors = Arrays.asList(wfSelector.split(","));
        List<String> results = new ArrayList<>(16);

        for (String field : balSelectors)
            if ("account.dc as accdc".equals(field)) results.add("accdc");
            else if ("balancedc as dc".equals(field)) results.add("dc");
            else if ("'bal' as datasrc".equals(field)) results.add("datasrc");
            else if ("0 as accountoccamt".equals(field)) results.add("accountoccamt");
            else if ("0 as accountoccamtbase".equals(field)) results.add("accountoccamtbase");
            else results.add(field);

        for (String field : wfSelectors)
            if ("org as wforg".equals(field)) results.add("wforg");
            else if ("entry.dc as wfdc".equals(field)) results.add("wfdc");
            else results.add(field);
        return results.toArray(new String[0]);
    }

    //业务记录、余额记录的查询字段
    public String getBizAndBalanceSelector(Map<String, String> dimConfig, boolean isBalance) {
        // The common prefix ends with a comma, so the dimension fields and the mode-specific tail
        // append cleanly, and the tail ends without one.
        StringBuilder sb = new StringBuilder();
        //通用字段
        sb.append("org,booktype,account,account.dc as accdc,srcbillentity,srctype,srcbillno,bizdate,bookdate,duedate,amount," +
                "exchangerate,amountbase,currency,basecurrency,quotation,acccurrency,accbasecur,srcbillid,srcbillentryid,");
        //维度字段
        for (Map.Entry<String, String> entry : dimConfig.entrySet()) {
            // The column order follows dimConfig's iteration order; both selectors are built from
            // the same map within one run, so their orders agree.
            if (!BIZFIELD_LIST.contains(entry.getKey())) sb.append(entry.getKey()).append(",");
        }

        // Balance rows keep their stored bizrecordid and balance, and take their direction from
        // balancedc; occurrence amounts are zero.
        if (isBalance) {
            sb.append("bizrecordid,");
            sb.append("0 as accountoccamt,");
            sb.append("0 as accountoccamtbase,");
            sb.append("balance,");
            sb.append("balbase,");
            sb.append("balancedc as dc,");
            sb.append("'bal' as datasrc");
        } else {
            // Business rows expose their own id as bizrecordid so they line up with balance rows;
            // balance amounts are zero.
            sb.append("id as bizrecordid,");
            sb.append("accountoccamt,");
            sb.append("accountoccamtbase,");
            sb.append("0 as balance,");
            sb.append("0 as balbase,");
            sb.append("dc,");
            sb.append("'biz' as datasrc");
        }
        return sb.toString();
    }

    //核销记录获取字段；
    public String getWfSelector(Map<String, String> dimConfig) {
        StringBuilder sb = new StringBuilder();
        // A fixed field list; dimConfig is not used. The wfdc alias keeps the direction separate
        // from the record's own dc.
        sb.append("entry.bizrecordid,entry.accverifyamt,entry.accverifyamtbase,entry.dc as wfdc");
        return sb.toString();
    }
}
