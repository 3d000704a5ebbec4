/*
 * Static helpers for bad-debt provision. Several methods query "tac_account" for accounts flagged
 * ispartdebtacc, using the same account table, applying org and enabled filters, and return their
 * ids, account objects or accrual dimensions. Other methods map a day count to an aging bucket and
 * roll provision amounts up from sub-entries to entries to the bill. One collects the balance
 * fields that the scheme's filter formulas read. The validators return a localized message on the
 * first failure, or an empty string when the check passes. accountValidator uses
 * getAccrueAccountIds, and showZeroBalConfirm combines loaded schemes with TacHelper's balance
 * check.
 */
package kd.fi.tac.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;

import org.apache.commons.lang3.tuple.MutablePair;

public class BadDebtAccrueHelper {

    /**
     * Class-level logger, protected so that subclasses can share it.
     */
    protected static Log logger = LogFactory.getLog(BadDebtAccrueHelper.class);

    /**
     * 获取可参与计提的科目
     */
    public static Set<Long> getAccrueAccountIds(long orgId, long accountTableId) {
        // A set, so an account that appears in several tac_account records or entry rows is
        // returned once.
        Set<Long> accountIds = new HashSet<>(8);

        // The entry-level flag and the header filters are applied in the query, so every returned
        // row is already a flagged account for this org and account table.
        DataSet dataSet = QueryServiceHelper.queryDataSet("qryProvisionAccountIds", "tac_account",
                "entry.account",
                new QFilter[]{
                        new QFilter("accounttable", "=", accountTableId),
                        new QFilter("orgentry.applyorg","=",orgId),
                        new QFilter("entry.ispartdebtacc", "=", true),
                        new QFilter("enable", "=", Boolean.TRUE)},
                null);
        try {
        for (Row row : dataSet) {
            accountIds.add(row.getLong("entry.account"));
        }
        } finally {
            dataSet.close();
        }
        return accountIds;
    }

    /**
     * 获取可参与计提的科目
     */
    public static List<DynamicObject> getAccrueAccounts(long orgId, long accountTableId) {
        // Unlike getAccrueAccountIds this is a list, so an account configured in more than one
        // tac_account record is added once per record.
        List<DynamicObject> accrueAccounts = new ArrayList<>();

        // The entry filter selects whole records that have at least one flagged entry, so the
        // loaded entry collections can still hold unflagged rows.
        Map<Object, DynamicObject> tacAccountMap = BusinessDataServiceHelper.loadFromCache("tac_account","entry.account,entry.ispartdebtacc",
                new QFilter[]{
                        new QFilter("accounttable", "=", accountTableId),
                        new QFilter("orgentry.applyorg","=",orgId),
                        new QFilter("entry.ispartdebtacc", "=", true),
                        new QFilter("enable", "=", Boolean.TRUE)});
        for (DynamicObject tacAccount : tacAccountMap.values()) {
            DynamicObjectCollection entrys = tacAccount.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // Re-checks each row so that unflagged entries of a matched record are left out.
                if (entry.getBoolean("ispartdebtacc")) {
                accrueAccounts.add(entry.getDynamicObject("account"));
                }
            }
        }
        return accrueAccounts;
    }

    /**
     * 获取参与计提科目与坏账维度的映射
     *
     * @return <k：科目ID，v：坏账维度>
     */
    public static Map<Long, List<String>> getAccountIdToBadDimensionMap(long orgId, long accountTableId) {

        // The query joins each account row with its multi-valued accrualdim base data, giving one
        // row per account and dimension pair; an account with no dimension still yields one row
        // with an empty balancefield.
        DataSet dataSet = QueryServiceHelper.queryDataSet("qryTacAccount", "tac_account",
                "entry.account,entry.accrualdim.fbasedataid.balancefield,entry.accrualdim.fbasedataid.name",
                new QFilter[]{
                        new QFilter("accounttable", "=", accountTableId),
                        new QFilter("orgentry.applyorg","=",orgId),
                        new QFilter("entry.ispartdebtacc", "=", true),
                        new QFilter("enable", "=", Boolean.TRUE)},
                null);

        Map<Long, List<String>> accountIdToBadDimensionMap = new HashMap<>(8);

        try {
        for (Row row : dataSet) {
            Long account = row.getLong("entry.account");
            String fieldKey = row.getString("entry.accrualdim.fbasedataid.balancefield");
            // The key is created before the emptiness check, so an account without dimensions
            // still maps to an empty list. For example, account 1001 with dimensions A and B gives
            // [A, B], while account 1002 with none gives [].
            List<String> dimensionList = accountIdToBadDimensionMap.computeIfAbsent(account, k -> new ArrayList<>());
            if (CommonUtils.isEmpty(fieldKey)) {
                continue;
            }
            dimensionList.add(fieldKey);
        }
        } finally {
            dataSet.close();
        }
        return accountIdToBadDimensionMap;
    }

    /**
     * 获取参与计提科目与坏账维度的左右键值对映射
     *
     * @return <left：坏账维度balancefield，right：坏账维度name>
     */
    public static Map<Long, List<MutablePair<String, String>>> getAccountIdToBadDimensionMutablePair(long orgId, long bookTypeId, Set<Long> accountIds) {
        // The account table comes from the org's book for the given book type. Without a book the
        // method throws instead of returning an empty map.
        DynamicObject book = BookHelper.getBook(false, orgId, bookTypeId);
        if (ObjectUtils.isEmpty(book)) {
            throw new KDBizException(ResManager.loadKDString("往来账簿不存在或未启用，请维护。", "BadDebtAccrueHelper_0",
                    "fi-tac", new Object[0]));
        }
        long accountTableId = book.getLong("accounttable.id");

        DataSet dataSet = QueryServiceHelper.queryDataSet("qryTacAccount", "tac_account",
                "entry.account,entry.accrualdim.fbasedataid.balancefield,entry.accrualdim.fbasedataid.name",
                new QFilter[]{
                        new QFilter("accounttable", "=", accountTableId),
                        new QFilter("orgentry.applyorg","=",orgId),
                        new QFilter("entry.ispartdebtacc", "=", true),
                        new QFilter("enable", "=", Boolean.TRUE),
                        new QFilter("entry.account", "in", accountIds)},
                null);
        Map<Long, List<MutablePair<String, String>>> accountIdToBadDimensionMap = new HashMap<>(16);

        try {
        for (Row row : dataSet) {
            Long account = row.getLong("entry.account");
            String fieldKey = row.getString("entry.accrualdim.fbasedataid.balancefield");
            String fieldName = row.getString("entry.accrualdim.fbasedataid.name");
            // As in getAccountIdToBadDimensionMap, the list is created first, so accounts whose
            // only rows have empty balance fields map to an empty list.
            List<MutablePair<String, String>> dimensionList = accountIdToBadDimensionMap.computeIfAbsent(account, k -> new ArrayList<>());
            if (CommonUtils.isEmpty(fieldKey)) {
                continue;
            }
            // Left is the balance field key used to group balances, and right is the dimension's
            // display name.
            dimensionList.add(new MutablePair<>(fieldKey, fieldName));
        }
        } finally {
            dataSet.close();
        }
        return accountIdToBadDimensionMap;
    }

    /**
     * 返回天数对应的账龄区间
     */
    public static String getAgingRange(Map<MutablePair<Integer, Integer>, String> agingRange, int days) {
        // A null or empty range map yields null, the same result as a day count that falls in no
        // range.
        if (agingRange == null || agingRange.isEmpty()) {
            return null;
        }
        String section = null;
        // Every entry is checked and no loop exits early. If ranges overlap, the last match in the
        // map's iteration order wins.
        Iterator<Map.Entry<MutablePair<Integer, Integer>, String>> iterator = agingRange.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<MutablePair<Integer, Integer>, String> rangeEntrySet = iterator.next();
            int minRange = rangeEntrySet.getKey().getLeft();
            int maxRange = rangeEntrySet.getKey().getRight();
            // Both bounds are inclusive. With (0,30)->"A" and (31,60)->"B", 30 days gives "A", 31
            // gives "B", and 61 or -1 gives null.
            if (days >= minRange && days <= maxRange) {
                section = rangeEntrySet.getValue();
            }
        }
        return section;
    }

    /**
     * 计提金额字段由子分录汇总到分录，由分录汇总到单据
     */
    public static void setAmtFieldSum(DynamicObject bill) {
        // Every entry field is overwritten, so an entry without sub-entries is reset to zero
        // rather than keeping older totals.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");

        // Only the local-currency ("base") totals are carried up to the bill. The
        // transaction-currency totals stop at entry level.
        BigDecimal standardAmtBase = BigDecimal.ZERO;//分录标准余额汇总
        BigDecimal curAccruedAmtBase = BigDecimal.ZERO;//需增加计提汇总
        BigDecimal lastAccruedLocAmt = BigDecimal.ZERO;//已计提汇总
        BigDecimal curAccrualLocAmt = BigDecimal.ZERO;//分录增减计提汇总

        //子分录金额汇总到分录
        for (DynamicObject entry : entrys) {
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");

            BigDecimal standardAmt_e = BigDecimal.ZERO;
            BigDecimal standardAmtBase_e = BigDecimal.ZERO;
            BigDecimal curAccruedAmt_e = BigDecimal.ZERO;
            BigDecimal curAccruedAmtBase_e = BigDecimal.ZERO;
            BigDecimal lastAccruedAmt_e = BigDecimal.ZERO;
            BigDecimal lastAccruedAmtBase_e = BigDecimal.ZERO;
            BigDecimal curAccrualAmt_e = BigDecimal.ZERO;
            BigDecimal curAccrualLocAmt_e = BigDecimal.ZERO;

            // For example, sub-entries with standardamtbase_sub 100 and 50 give standardamtbase_e
            // 150. A second entry totalling 80 then gives a bill standardamtbase of 230.
            for (DynamicObject subEntry : subEntrys) {
                standardAmt_e = standardAmt_e.add(subEntry.getBigDecimal("standardamt_sub"));
                standardAmtBase_e = standardAmtBase_e.add(subEntry.getBigDecimal("standardamtbase_sub"));
                curAccruedAmt_e = curAccruedAmt_e.add(subEntry.getBigDecimal("curaccruedamt_sub"));
                curAccruedAmtBase_e = curAccruedAmtBase_e.add(subEntry.getBigDecimal("curaccruedamtbase_sub"));
                lastAccruedAmt_e = lastAccruedAmt_e.add(subEntry.getBigDecimal("lastaccruedamt_sub"));
                lastAccruedAmtBase_e = lastAccruedAmtBase_e.add(subEntry.getBigDecimal("lastaccruedamtbase_sub"));
                curAccrualAmt_e = curAccrualAmt_e.add(subEntry.getBigDecimal("curaccrualamt_sub"));
                curAccrualLocAmt_e = curAccrualLocAmt_e.add(subEntry.getBigDecimal("curaccrualamtbase_sub"));
            }

            entry.set("standardamt_e", standardAmt_e);
            entry.set("standardamtbase_e", standardAmtBase_e);
            entry.set("curaccruedamt_e", curAccruedAmt_e);
            entry.set("curaccruedamtbase_e", curAccruedAmtBase_e);
            entry.set("lastaccruedamt_e", lastAccruedAmt_e);
            entry.set("lastaccruedamtbase_e", lastAccruedAmtBase_e);
            entry.set("curaccrualamt_e", curAccrualAmt_e);
            entry.set("curaccrualamtbase_e", curAccrualLocAmt_e);

            standardAmtBase = standardAmtBase.add(standardAmtBase_e);
            curAccruedAmtBase = curAccruedAmtBase.add(curAccruedAmtBase_e);
            lastAccruedLocAmt = lastAccruedLocAmt.add(lastAccruedAmtBase_e);
            curAccrualLocAmt = curAccrualLocAmt.add(curAccrualLocAmt_e);
        }

        //分录金额汇总到单据
        bill.set("standardamtbase", standardAmtBase);
        bill.set("curaccruedamtbase", curAccruedAmtBase);
        bill.set("lastaccruedamtbase", lastAccruedLocAmt);
        bill.set("curaccrualamtbase", curAccrualLocAmt);
    }

    /**
     * 计提业务需要的源单余额表字段
     *
     * @param badDebtAccrue
     * @return 需要的字段
     */
    public static Set<String> getAccrueNeedFields(DynamicObject badDebtAccrue) {
        // The set removes duplicates, because several formulas often refer to the same balance
        // field.
        Set<String> fields = new HashSet<>(8);

        // The stored value of agingstartdate is itself a tac_balance field key, so it is added as
        // a required field.
        fields.add(badDebtAccrue.getString("agingstartdate"));//账龄计算日期
        // The formulas are parsed against tac_balance metadata, so the variables they yield are
        // tac_balance field keys.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tac_balance");

        //分组认定中的过滤条件公式
        DynamicObjectCollection groupentrys = badDebtAccrue.getDynamicObjectCollection("groupentry");
        for (DynamicObject entry : groupentrys) {
            String condition_tag = entry.getString("condition_tag");
            // 重组公式条件
            CRCondition formula = new CRCondition();
            if (!ObjectUtils.isEmpty(condition_tag)) {
                formula = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);
            }
            FilterCondition condition = formula.getFilterCondition();
            if (condition == null || ObjectUtils.isEmpty(condition.getFilterRow())) {
                continue;
            }
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            String[] script = filterBuilder.buildFilterScript();
            // Only the first generated script is parsed, and its variable names are the fields the
            // condition reads.
            BOSExpression formulaExpr = new BOSExpression(script[0]);
            fields.addAll(formulaExpr.getVars());
        }
        //个别认定中的过滤条件公式
        DynamicObjectCollection entrys = badDebtAccrue.getDynamicObjectCollection("entry");
        // Individual-entry conditions are stored under condition_e_tag and handled exactly like
        // the group conditions above.
        for (DynamicObject entry : entrys) {
            String condition_tag = entry.getString("condition_e_tag");
            // 重组公式条件
            CRCondition formula = new CRCondition();
            if (!ObjectUtils.isEmpty(condition_tag)) {
                formula = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);
            }
            FilterCondition condition = formula.getFilterCondition();
            if (condition == null || ObjectUtils.isEmpty(condition.getFilterRow())) {
                continue;
            }
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            String[] script = filterBuilder.buildFilterScript();
            BOSExpression formulaExpr = new BOSExpression(script[0]);
            fields.addAll(formulaExpr.getVars());
        }

        return fields;
    }

    /**
     * Returns the first failure found, checking individual entries before group entries. An empty
     * string means every chosen account is still flagged for provision in the account
     * configuration.
     */
    public static String accountValidator(DynamicObject badDebtAccrue) {
        DynamicObject org = badDebtAccrue.getDynamicObject("org");
        DynamicObject bookType = badDebtAccrue.getDynamicObject("booktype");
        DynamicObject period = badDebtAccrue.getDynamicObject("period");
        long orgId = badDebtAccrue.getLong("org.id");
        long accountTableId = badDebtAccrue.getLong("accounttable.id");

        //1.校验个别认定中的科目在科目配置中是否配置
        Set<Long> accrueAccountIds = BadDebtAccrueHelper.getAccrueAccountIds(orgId, accountTableId);

        DynamicObjectCollection entrys = badDebtAccrue.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            long accountId = entry.getLong("account_e.id");
            // Rows whose account id CommonUtils.isEmpty treats as empty are skipped, so an entry
            // without an account does not fail the check.
            if (!CommonUtils.isEmpty(accountId) && !accrueAccountIds.contains(accountId)) {
                return String.format(ResManager.loadKDString(
                        "核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：计提科目发生变更，" +
                                "请重新维护计提信息-个别认定中的科目。", "BadDebtAccrueHelper_1",
                        "fi-tac", new Object[0]),
                        org.getString("name"), bookType.getString("name"), period.getString("name"));
            }
        }

        //2.校验分组认定中的科目在科目配置中是否配置
        DynamicObjectCollection groupEntrys = badDebtAccrue.getDynamicObjectCollection("groupentry");
        for (DynamicObject groupEntry : groupEntrys) {
            long accountId = groupEntry.getLong("account_g.id");
            if (!CommonUtils.isEmpty(accountId) && !accrueAccountIds.contains(accountId)) {
                return String.format(ResManager.loadKDString(
                        "核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：计提科目发生变更，" +
                                "请重新维护计提信息-分组认定中的科目。", "BadDebtAccrueHelper_2",
                        "fi-tac", new Object[0]),
                        org.getString("name"), bookType.getString("name"), period.getString("name"));
            }
        }

        return "";
    }

    /**
     * When execstatus equals "1" the scheme is rejected with a message naming the org, book type
     * and period. Any other value, including null, passes with an empty string.
     */
    public static String execStatusValidator(DynamicObject badDebtAccrue) {
        DynamicObject org = badDebtAccrue.getDynamicObject("org");
        DynamicObject bookType = badDebtAccrue.getDynamicObject("booktype");
        DynamicObject period = badDebtAccrue.getDynamicObject("period");
        String execStatus = badDebtAccrue.getString("execstatus");
        if ("1".equals(execStatus)) {
            return String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：请选择未计提的数据执行。",
                    "BadDebtAccrueHelper_3", "fi-tac", new Object[0]), org.getString("name"),
                    bookType.getString("name"), period.getString("name"));
        }
        return "";
    }

    /**
     * Checks the aging group before the account collection and reports only the first gap. The
     * field's display name, in the current locale, is read from metadata and inserted as the
     * fourth argument.
     */
    public static String firstAccrueValidator(DynamicObject badDebtAccrue) {
        DynamicObject aginggroup = badDebtAccrue.getDynamicObject("aginggroup");
        DynamicObjectCollection accountColl = badDebtAccrue.getDynamicObjectCollection("account");
        DynamicObject org = badDebtAccrue.getDynamicObject("org");
        DynamicObject bookType = badDebtAccrue.getDynamicObject("booktype");
        DynamicObject period = badDebtAccrue.getDynamicObject("period");
        DynamicObjectType dynamicObjectType = badDebtAccrue.getDynamicObjectType();

        if (ObjectUtils.isEmpty(aginggroup)) {
            String fieldName = dynamicObjectType.getProperty("aginggroup").getDisplayName().getLocaleValue();
            return String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”："
                            + "“%4$s”为空，请修改计提方案后重试。", "BadDebtAccrueHelper_5", "fi-tac",
                    new Object[0]), org.getString("name"), bookType.getString("name"),
                    period.getString("name"), fieldName);
        } else if (accountColl.size() == 0) {
            String fieldName = dynamicObjectType.getProperty("account").getDisplayName().getLocaleValue();
            return String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”："
                            + "“%4$s”为空，请修改计提方案后重试。", "BadDebtAccrueHelper_6", "fi-tac",
                    new Object[0]), org.getString("name"), bookType.getString("name"),
                    period.getString("name"), fieldName);
        } else {
            return "";
        }
    }

    /**
     * 对当期不存在往来余额的账簿弹出是否继续计提的确认提示
     */
    public static boolean showZeroBalConfirm(IFormView view, String entityKey, Object[] primaryKeyValues, String operateKey) {
        String title = ResManager.loadKDString("以下账簿当期不存在往来余额，是否进行坏账计提？",
                "BadDebtAccrueHelper_7", "fi-tac", new Object[0]);

        Map<Object, DynamicObject> schemeMaps = BusinessDataServiceHelper.loadFromCache(entityKey,
                "id,org,booktype,periodtype,period,isperiod,frequency",
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        // Ids of the schemes that have balances in their period; every other loaded scheme is
        // listed in the prompt.
        List<Long> hadBalanceSchemeIds = TacHelper.getHadBalanceScheme(entityKey, schemeMaps.values().toArray(new DynamicObject[0]));
        StringBuilder message = new StringBuilder();
        for (DynamicObject scheme : schemeMaps.values()) {
            DynamicObject org = scheme.getDynamicObject("org");
            DynamicObject bookType = scheme.getDynamicObject("booktype");
            // Each scheme without a balance adds one line naming its org and book type.
            if (!hadBalanceSchemeIds.contains(scheme.getLong("id"))) {
                String info = String.format(ResManager.loadKDString(
                        "核算组织“%1$s”、账簿类型“%2$s”", "BadDebtAccrueHelper_8",
                        "fi-tac", new Object[0]), org.getString("name"), bookType.getString("name"));
                message.append(info).append('\n');
            }
        }
        if (message.length() > 0) {
            view.showConfirm(title, message.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(entityKey), null, operateKey);
            return true;
        }
        return false;
    }
}
