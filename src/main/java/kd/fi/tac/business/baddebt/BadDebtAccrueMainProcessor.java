/*
 * Runs a bad-debt accrual scheme through the balance-group batch framework. getTaskDesc loads the
 * scheme, refills its accrual accounts and stores it in param under "badDebtAccrue", and check,
 * getTotalCount and the selector and dataset methods all read it from there.
 * getAccountBizDimension fills allBadDimensionSet, which getBadDimNameField later reads to build
 * query fields, so it has to run before getBalanceSelector. getBalanceDataSet reads balances and
 * can full-join earlier reversal lines. inBatchsInLoop marks the scheme executed and saves the
 * next scheme in one transaction, and rollback deletes the bills generated from the scheme.
 */
package kd.fi.tac.business.baddebt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.business.balance.AbsTacBalanceGroupMainProcessor;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;
import kd.fi.tac.common.helper.BizValidateHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * @Description: 坏账计提主流程
 */
public class BadDebtAccrueMainProcessor extends AbsTacBalanceGroupMainProcessor {

    protected final static Log logger = LogFactory.getLog(BadDebtAccrueMainProcessor.class);

    /**
     * Holds every bad-debt dimension field across all accrual accounts, without the currency
     * field; getAccountBizDimension adds to it and getBadDimNameField reads it, and nothing clears
     * it, so repeated calls on one instance accumulate fields.
     */
    private Set<String> allBadDimensionSet = new HashSet<>(16);

    @Override
    protected void check(CommonParam param) {
        // The base checks run before the "ignorecheck" short-circuit, so they apply even when the
        // business checks below are skipped.
        super.check(param);

        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");
        String ignoreCheck = param.getString("ignorecheck");
        // Only the exact string "true" skips the checks; null or any other value runs all of them.
        if ("true".equals(ignoreCheck)) { // 跳过校验
            return;
        }

        // 执行状态校验
        String execStatusErrorMsg = BadDebtAccrueHelper.execStatusValidator(badDebtAccrue);
        // Each validator returns an empty message on success; the first non-empty one throws, so
        // the later checks are not reached.
        if (!CommonUtils.isEmpty(execStatusErrorMsg)) {
            throw new KDBizException(execStatusErrorMsg);
        }

        // 首次计提校验
        String firstAccrueErrorMsg = BadDebtAccrueHelper.firstAccrueValidator(badDebtAccrue);
        if (!CommonUtils.isEmpty(firstAccrueErrorMsg)) {
            throw new KDBizException(firstAccrueErrorMsg);
        }

        // 检查上期是否有单据没有审核
        Map<Long, Boolean> validateResult = BizValidateHelper.valLastPeriodBillAudit(Collections.singletonList(badDebtAccrue), 
            "tac_badprebill");
        // The lookup is keyed by the scheme id, and a true value means bills from the previous
        // accrual are not yet audited.
        if (!ObjectUtils.isEmpty(validateResult) && validateResult.get(badDebtAccrue.getLong("id"))) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                "核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：上期计提生成的坏账准备单或红冲单非审核态，不允许计提。",
                "BadDebtAccrueMainProcessor_1", "fi-tac", new Object[0]),
                badDebtAccrue.getString("org.name") //核算组织
                , badDebtAccrue.getString("booktype.name") //账簿类型
                , badDebtAccrue.getString("period.name"))); //期间
        }
    
        long orgId = badDebtAccrue.getLong("org.id");
        long bookTypeId = badDebtAccrue.getLong("booktype.id");
    
        // The book for this org and book type is what the scheme's period is checked against in
        // the next step.
        DynamicObject tacBook = BookHelper.getBook(false, orgId, bookTypeId);
    
        //账簿期间校验
        String bookErrorMsg = BizValidateHelper.validateBookPeriod(badDebtAccrue, tacBook, TacBizEnum.BADDEBTACCRUE);
        if (!CommonUtils.isEmpty(bookErrorMsg)) {
            throw new KDBizException(bookErrorMsg);
        }
    
        // 科目校验
        String accountErrorMsg = BadDebtAccrueHelper.accountValidator(badDebtAccrue);
        if (!CommonUtils.isEmpty(accountErrorMsg)) {
            throw new KDBizException(accountErrorMsg);
        }

        // 单据业务校验
        Map<Long, String> errMsgMap = BizValidateHelper.validatorCurPeriodBizBill(TacBizEnum.BADDEBTACCRUE.getValue(),
            Collections.singletonList(badDebtAccrue));
        long badDebtAccrueId = badDebtAccrue.getLong("id");
        // The current-period bill check returns messages keyed by scheme id, and only an entry for
        // this scheme blocks the run.
        if (errMsgMap.containsKey(badDebtAccrueId)) {
            throw new KDBizException(errMsgMap.get(badDebtAccrueId));
        }
    }

    @Override
    public BatchResult inBatchsInLoop(Map<String, Object> ctx, CommonParam param, BatchFrameEngine batchFrameEngine)
        throws Exception {

        // The scheme status is only changed after the base batch work returns, so a failure there
        // leaves the scheme unexecuted.
        BatchResult batchResult = super.inBatchsInLoop(ctx, param, batchFrameEngine);
        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");
        // 事务内只操作坏账计提和生成下期坏账计提
        try (TXHandle tx = TX.required("modifyBadDebtAccrue")) {
            // Marking rollback before rethrowing undoes the status save and the successor scheme
            // together, so a scheme is never left executed without its next-period scheme.
            try {
                // "1" means executed; the successor built next is saved with "0".
                badDebtAccrue.set("execstatus", "1"); // 执行step结束，将单据执行状态设置为已执行
                SaveServiceHelper.save(new DynamicObject[] {badDebtAccrue});
                buildNextBadDebtAccrue(badDebtAccrue);
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        return batchResult;
    }

    @Override
    public void rollback(Map<String, Object> ctx, CommonParam param) {
        // 删除坏账准备单
        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");
        // Bills produced by this scheme carry its id in srcschemeid, so that field finds
        // everything the run created.
        long schemeId = badDebtAccrue.getLong("id");
        List<Object> badPreBillIds = QueryServiceHelper.queryPrimaryKeys("tac_badprebill",
                new QFilter[]{new QFilter("srcschemeid", "=", schemeId)}, "", -1);
        // The delete operation is skipped entirely when the scheme produced no bills.
        if (badPreBillIds.size() > 0) {
            OperateOption option = OperateOption.create();
            // The delete is run with the "ishasright" variable set to "true" on its options.
            option.setVariableValue("ishasright", "true");
            OperationResult result = OperationServiceHelper.executeOperate("delete"
                , "tac_badprebill", badPreBillIds.toArray(), option);
            TacHelper.assertResult(result);
        }
    }

    @Override
    public int getTotalCount(CommonParam param) {
        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");
        long orgId = badDebtAccrue.getLong("org.id");
        long bookTypeId = badDebtAccrue.getLong("booktype.id");
        long periodTypeId = badDebtAccrue.getLong("periodtype.id");
        long periodId = badDebtAccrue.getLong("period.id");
        boolean isperiod = badDebtAccrue.getBoolean("isperiod");

        DynamicObjectCollection provisionAccountColl = badDebtAccrue.getDynamicObjectCollection("account");
        Set<Long> provisionAccountIds = TacHelper.getMulBaseDadaIds(provisionAccountColl); // 科目id集合
        // No accounts returns zero before building SQL, which also avoids an empty IN list.
        if (provisionAccountIds.size() == 0) {
            return 0;
        }
        Object[] queryArgs = new Object[] {orgId, bookTypeId, periodTypeId, periodId, isperiod};
        // Account ids are joined into the SQL text while the other values are bound as parameters;
        // for ids 101 and 102 the tail reads "frclaccountid in (101,102);".
        String bizSql = "SELECT COUNT(1) AS count FROM t_tac_balance WHERE forgid = ? AND fbooktypeid = ? AND "
                + "fperiodtypeid = ? AND fperiodid = ? AND fisperiod = ? AND frclaccountid in ("
                + StringUtils.join(provisionAccountIds.toArray(), ",") + ");";
        // An empty result set yields a count of zero.
        Integer bizCount = DB.query(DBRoute.of("fi"), bizSql, queryArgs, rs -> rs.next() ? rs.getInt("count") : 0);
        return bizCount;
    }

    @Override
    public String getTaskDesc(CommonParam param) {
        long badDebtAccrueId = param.getLong("badDebtAccrueId");
        // This loads the scheme, replaces its accounts and puts it in param, and the other methods
        // later read it from param under "badDebtAccrue".
        DynamicObject badDebtAccrue = BusinessDataServiceHelper.loadSingleFromCache(badDebtAccrueId,
                "tac_baddebtaccrue");
        setNewAccrueAccount(badDebtAccrue);
        param.put("badDebtAccrue", badDebtAccrue);

        String orgName = badDebtAccrue.getString("org.name");
        String bookTypeName = badDebtAccrue.getString("booktype.name");
        String periodNumber = badDebtAccrue.getString("period.name");
        return String.format(ResManager.loadKDString("核算组织:“%1$s”;账簿类型:“%2$s”;计提期间:“%3$s”",
                "BadDebtAccrueMainProcessor_0", "fi-tac", new Object[0]), orgName, bookTypeName, periodNumber);
    }

    private void setNewAccrueAccount(DynamicObject badDebtAccrue) {
        // 取科目表所有计提科目
        long orgId = badDebtAccrue.getLong("org.id");
        long accountTableId = badDebtAccrue.getLong("accounttable.id");
        List<DynamicObject> accrueAccounts = BadDebtAccrueHelper.getAccrueAccounts(orgId, accountTableId);
        DynamicObjectCollection dynamicObjectCollection = badDebtAccrue.getDynamicObjectCollection("account");
        // The saved accounts are discarded and replaced by every accrual account of the org's
        // account table, each wrapped in a new row whose fbasedataid holds the account.
        dynamicObjectCollection.clear();
        for (DynamicObject account : accrueAccounts) {
            DynamicObject baseData = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            baseData.set("fbasedataid", account);
            dynamicObjectCollection.add(baseData);
        }
        badDebtAccrue.set("account", dynamicObjectCollection);
    }

    @Override
    protected Map<Long, List<String>> getAccountBizDimension(CommonParam param) {
        // 根据计提科目的科目维度，分离坏账维度中对应的维度值
        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");
        long orgId = badDebtAccrue.getLong("org.id");
        long accountTableId = badDebtAccrue.getLong("accounttable.id");

        // The map goes from account id to the bad-debt dimension fields used to split that
        // account's balances.
        Map<Long, List<String>> accountIdToBadDimensionMap = BadDebtAccrueHelper.getAccountIdToBadDimensionMap(orgId,
                accountTableId);
        // 记录全部坏账维度后，再为每个科目加入币别维度
        param.put("accountIdToBadDimensionMap", accountIdToBadDimensionMap);
        // Each list goes into the shared set before "rclcurrency" is appended, so the set holds
        // only bad-debt dimensions while grouping also splits by currency; for example, account 10
        // with [customer] gives a set of {customer} and a list of [customer, rclcurrency]. The
        // lists are changed in place, so the map already stored in param also gains the currency
        // field.
        for (List<String> dimensionList : accountIdToBadDimensionMap.values()) {
            allBadDimensionSet.addAll(dimensionList);
            dimensionList.add("rclcurrency");
        }
        return accountIdToBadDimensionMap;
    }

    @Override
    protected Set<String> getBalanceSelector(CommonParam param) {
        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");

        Set<String> selector = new HashSet<>(64);
        selector.add("id");
        selector.add("accbasecur");
        // 单据行标识
        selector.add("srcbillno");
        selector.add("srctype");
        selector.add("srcbillid");
        selector.add("srcbillentity");
        selector.add("srcbillentryid");
        selector.add("bizrecordid");
        // 补充字段
        selector.add("adjquotation");
        selector.add("adjrate");
        selector.add("verifybalance");
        selector.add("verifybalbase");
        // 科目、币别、业务日期
        selector.add("rclaccount as account");
        selector.add("rclcurrency");
        selector.add("bizdate");
        // 标识余额表数据
        selector.add("0 as type");

        // 解析计提科目的科目维度
        Set<String> dimensionFields = TacBaseDataHelper.getBillDimensionField("tac_badprebill", "subentry"); // 科目维度
        // 坏账计提维度字段一同查余额表
        dimensionFields.addAll(getBadDimNameField());
        // getBadPreBillSelector reads this entry to select the same dimension fields from the bill
        // sub-entries under "_l" aliases.
        param.put("dimensionFields", dimensionFields);
        selector.addAll(dimensionFields);

        // 取计提所需的其它字段
        selector.addAll(BadDebtAccrueHelper.getAccrueNeedFields(badDebtAccrue));
        return selector;
    }

    private Set<String> getBadDimNameField() {
        // 坏账计提维度字段，基础资料和辅助资料类型同时取名称
        Set<String> fields = new HashSet<>(8);
        // Every collected dimension has to appear in the dimension config, otherwise the whole
        // accrual fails with an exception.
        Map<String, String> dimField2DimTypes = TacBaseDataHelper.getDimConfig();
        for (String field : allBadDimensionSet) {
            String dimType = dimField2DimTypes.get(field);// 维度字段类型
            if (dimType == null) {
                throw new KDBizException(ResManager.loadKDString("未找到对应的自定义维度，请检查。",
                        "BadDebtAccrueMainProcessor_2", "fi-tac", new Object[0]));
            }
            fields.add(field);
            // Base data and assistant data dimensions also fetch their names; for example, a
            // basedata field "customer" yields "customer" and "customer.name".
            if ("basedata".equals(dimType) || "assistantdata".equals(dimType)) {
                fields.add(field + ".name");
            }
        }
        return fields;
    }

    @Override
    protected DataSet getBalanceDataSet(CommonParam param, Set<String> balanceFields, List<String> groupFields) {
        // Rows are ordered by the grouping fields and then by newest business date; for example,
        // [account, rclcurrency] becomes [account, rclcurrency, bizdate desc].
        List<String> orderByFields = new ArrayList<>(groupFields);
        orderByFields.add("bizdate desc");

        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");
        String accrualMode = badDebtAccrue.getString("mode");
        long srcSchemeId = badDebtAccrue.getLong("srcschemeid");
        // 取当期数据集
        List<QFilter> curPeriodFilterList = getFilters(badDebtAccrue);
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet("queryCurBalanceResult", "tac_balance",
                String.join(",", balanceFields),
                curPeriodFilterList.toArray(new QFilter[0]), String.join(",", orderByFields));

        // 处理单据中的前期计提冲销，计算抵消后的金额
        if ("0".equals(accrualMode) && !CommonUtils.isEmpty(srcSchemeId)) {
            // 取过渡计提数据集(查询存在计提冲销的坏账准备单）
            DataSet preBadPreBillDataSet = QueryServiceHelper.queryDataSet("qryPreBadPreBillResult",
                    "tac_badprebill", String.join(",", getBadPreBillSelector(param)),
                    new QFilter[] {new QFilter("srcschemeid", "=", srcSchemeId),
                        // 排除已核销单据
                        new QFilter("iswrittenoffbill", "=",
                            Boolean.FALSE),
                        // 计提冲销分录
                        new QFilter("entry.subentry.balanceid", "!=", 0L)
                    }, "");
            // In mode "0" with a predecessor scheme, a full join on business record and account
            // keeps balance rows that have no earlier reversal and also keeps reversal lines whose
            // balance row is gone.
            DataSet fullDataSet = balanceDataSet.join(preBadPreBillDataSet, JoinType.FULL)
                    .on("bizrecordid", "bizrecordid_l")
                    .on("account", "account_l")
                    .select(balanceDataSet.getRowMeta().getFieldNames(),
                            preBadPreBillDataSet.getRowMeta().getFieldNames())
                    .finish();
            // Each shared field becomes a coalesce that prefers the balance value, so rows that
            // exist only on the bill side still get a filled key and dimension values.
            List<String> selectFields = getDataSetSelector(balanceDataSet.getRowMeta(), preBadPreBillDataSet.getRowMeta());
            balanceDataSet = fullDataSet.select(selectFields.toArray(new String[0]));
        } else {
            // Other modes add zero reversal amounts so the columns match the joined branch.
            balanceDataSet = balanceDataSet.addField("0", "lastaccruedamt_sub")
                                          .addField("0", "lastaccruedamtbase_sub");
        }
        // 排序结果集
        balanceDataSet = balanceDataSet.orderBy(orderByFields.toArray(new String[0]));
        // The joined branch is re-sorted here because the join does not keep the query's order.
        return balanceDataSet;
    }

    /**
     * 获取默认取数范围的数据源
     */
    private List<QFilter> getFilters(DynamicObject badDebtAccrue) {

        // The filters pick balances for the first-period accrual or for the current period, and
        // both cases are limited to the scheme's accrual accounts.
        List<QFilter> qFilters = new ArrayList<>(8);

        boolean isperiod = badDebtAccrue.getBoolean("isperiod");
        if (isperiod) {
            // 首期计提，查上一计提期间或启用期间的余额
            DynamicObject period = badDebtAccrue.getDynamicObject("period");
            String accrualFreQuency = badDebtAccrue.getString("frequency");

            long orgId = badDebtAccrue.getLong("org.id");
            long bookTypeId = badDebtAccrue.getLong("booktype.id");
            long periodTypeId = badDebtAccrue.getLong("periodtype.id");

            qFilters.add(new QFilter("org", "=", orgId));
            qFilters.add(new QFilter("booktype", "=", bookTypeId));
            qFilters.add(new QFilter("periodtype", "=", periodTypeId));

            DynamicObject prePeriod = PeriodHelper.getPreAccrualPeriod(period, accrualFreQuency);
            DynamicObject tacBook = BookHelper.getBook(false, orgId, bookTypeId);
            DynamicObject startPeriod = tacBook.getDynamicObject("startperiod");
            // If the previous accrual period exists and is not before the book's start period, its
            // closing balances are used (isperiod false); otherwise the start period's opening
            // balances are used (isperiod true).
            if (!ObjectUtils.isEmpty(prePeriod) && PeriodHelper.compare2period(prePeriod, startPeriod) >= 0) {
                // 上一计提期间不早于启用期间，取上一计提期间期末；否则取启用期间期初数
                qFilters.add(new QFilter("period", "=", prePeriod.getLong("id")));
                qFilters.add(new QFilter("isperiod", "=", false));
            } else {
                qFilters.add(new QFilter("period", "=", startPeriod.getLong("id")));
                qFilters.add(new QFilter("isperiod", "=", true));
            }
        } else {
            // 继承型计提
            qFilters.addAll(TacHelper.getCurCommonFilter(badDebtAccrue));
        }

        DynamicObjectCollection provisionAccountColl = badDebtAccrue.getDynamicObjectCollection("account");
        Set<Long> provisionAccountIds = TacHelper.getMulBaseDadaIds(provisionAccountColl); // 科目id集合
        // The same account set is used in getTotalCount.
        qFilters.add(new QFilter("rclaccount", "in", provisionAccountIds));

        return qFilters;
    }

    private void buildNextBadDebtAccrue(DynamicObject badDebtAccrue) {
        DynamicObject period = badDebtAccrue.getDynamicObject("period");
        boolean isPeriod = badDebtAccrue.getBoolean("isperiod");

        // The successor is a deep clone, so it inherits every setting of the executed scheme.
        CloneUtils clone = new CloneUtils(true, true);
        DynamicObject newBadDebtAccrue = (DynamicObject) clone.clone(badDebtAccrue);
        // After a first-period run the successor keeps the same period with isperiod false, so the
        // next run is the regular accrual for that period; later runs advance by the accrual
        // frequency.
        if (isPeriod) { // 首期计提
            newBadDebtAccrue.set("isperiod", Boolean.FALSE);
        } else { // 非首期计提按计提频率算下一期
            String accrualFreQuency = badDebtAccrue.getString("frequency");
            DynamicObject nextPeriod = PeriodHelper.getNextAccrualPeriod(period, accrualFreQuency);
            if (ObjectUtils.isEmpty(nextPeriod)) {
                // Throwing here happens inside the transaction in inBatchsInLoop, which also rolls
                // back the executed status.
                throw new KDBizException(ResManager.loadKDString("不存在按计提频率计算的下一个期间，请维护会计期间后重试。",
                        "BizVerifyRecordSaveOp_0", "fi-tac", new Object[0]));
            }
            newBadDebtAccrue.set("period", nextPeriod);
        }
        newBadDebtAccrue.set("execstatus", "0"); // 未执行
        // srcschemeid links the successor to this scheme, and getBalanceDataSet uses it to find
        // this scheme's bills for the reversal join.
        newBadDebtAccrue.set("srcschemeid", badDebtAccrue.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {newBadDebtAccrue});
    }

    /**
     * 坏账准备单查询字段
     */
    private Set<String> getBadPreBillSelector(CommonParam param) {
        // Bill fields get an "_l" suffix so they can sit beside the balance fields of the same
        // name after the join; balanceid maps to id_l and the account matches the "account" alias
        // in the balance selector.
        Set<String> fields = new HashSet<>(16);
        fields.add("basecurrency as accbasecur_l");
        fields.add("entry.subentry.srcbillno as srcbillno_l");
        fields.add("entry.subentry.srcbizdate as bizdate_l");
        fields.add("entry.subentry.srctype as srctype_l");
        fields.add("entry.subentry.srcbillentity as srcbillentity_l");
        fields.add("entry.subentry.srcbillid as srcbillid_l");
        fields.add("entry.subentry.srcbillentryid as srcbillentryid_l");
        fields.add("entry.subentry.bizrecordid as bizrecordid_l");
        fields.add("entry.subentry.balanceid as id_l"); // 对应余额表ID
        fields.add("entry.subentry.account_sub as account_l");
        fields.add("entry.subentry.currency_sub as rclcurrency_l");
        fields.add("entry.subentry.quotation as adjquotation_l");
        fields.add("entry.subentry.exchangerate as adjrate_l");
        // The current accrued amounts are not suffixed because the balance side has no such
        // columns; they become the previous-accrual amounts that are reversed.
        fields.add("entry.subentry.curaccruedamt_sub as lastaccruedamt_sub"); // 本期计提金额(冲销)
        fields.add("entry.subentry.curaccruedamtbase_sub as lastaccruedamtbase_sub"); // 本期计提基本币金额(冲销)
        fields.add("1 as type_l");

        // 取坏账维度
        Set<String> dimensionFields = (Set) param.get("dimensionFields");
        if (!ObjectUtils.isEmpty(dimensionFields)) {
            for (String field : dimensionFields) {
                fields.add("entry.subentry." + field + " as " + field + "_l");
            }
        }
        return fields;
    }

    private List<String> getDataSetSelector(RowMeta rowMeta, RowMeta billRowMeta) {
        // 相同字段以余额为主、单据为辅
        List<String> dataSetSelector = new ArrayList<>(15);

        // A balance field is paired with its bill field by the "_l" suffix; for example, srcbillno
        // becomes "case when srcbillno is null then srcbillno_l else srcbillno end as srcbillno".
        // Fields with no bill counterpart, such as verifybalance, stay null on rows that exist
        // only on the bill side.
        String[] balFieldNames = rowMeta.getFieldNames(); // 余额表字段
        List<String> billFieldNames = Arrays.asList(billRowMeta.getFieldNames()); // 单据字段
        // 余额表有并且单据上也有的字段，余额表字段 = case when 余额表字段 is null then 单据字段 else 余额表字段 end
        for (String fieldName : balFieldNames) {
            if (billFieldNames.contains(fieldName + "_l")) {
                dataSetSelector.add("case when " + fieldName + " is null then " + fieldName + "_l else " + fieldName
                        + " end as " + fieldName);
            } else {
                dataSetSelector.add(fieldName);
            }
        }
        // lastaccruedamt_sub、lastaccruedamtbase_sub防null值
        dataSetSelector.add("case when lastaccruedamt_sub is null then 0 else lastaccruedamt_sub end as lastaccruedamt_sub");
        dataSetSelector.add("case when lastaccruedamtbase_sub is null then 0 else lastaccruedamtbase_sub end as lastaccruedamtbase_sub");
        return dataSetSelector;
    }
}
