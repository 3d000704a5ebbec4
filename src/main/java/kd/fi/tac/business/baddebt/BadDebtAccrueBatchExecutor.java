/*
 * Turns one batch of balances, grouped by dimension key, into a single saved doubtful-accounts
 * bill of entity "tac_badprebill". execute runs a fixed pipeline: it regroups by accrual mode and
 * balance type, then drops groups with a negative total. Next the individual, group and
 * expected-loss services fill accrual data into a per-balance copy of each key, and groups with a
 * zero rate are dropped. Last, the bill head, entries and sub entries are built, their amounts are
 * computed, and the bill is saved in its own transaction. Instance fields hold per-run lookups:
 * sub entry dimension fields from the constructor, account dimensions and dimension field info
 * from execute, and a lazily filled currency precision cache. The BatchResult is returned as
 * created; no step here adds to it.
 */
package kd.fi.tac.business.baddebt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.business.batchframe.IBatchExecutor;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.pojo.DimensionGroupKey;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * Bad debt subtask processor
 */
public class BadDebtAccrueBatchExecutor implements IBatchExecutor<Map<DimensionGroupKey, List<Map<String, Object>>>> {

    protected static final Log logger = LogFactory.getLog(BadDebtAccrueBatchExecutor.class);

    /**
     * The dimension fields of the doubtful accounts bill sub entry
     */
    private Set<String> badPreBillDimField;

    /**
     * Account ID -> bad debt dimensions
     */
    private Map<Long, List<String>> accountIdToBadDimensionMap = new HashMap<>(16);

    /**
     * Dimension ID -> Dimension mapping
     */
    private Map<String, Map<String, String>> dimField2DimTypes = new HashMap<>(16);

    /**
     * Currency and accuracy mapping
     */
    private Map<Long, Integer> currencyPersionMaps = new HashMap<>(16);

    /*
     * Batch result set
     */
    private BatchResult batchResult = new BatchResult();

    public BadDebtAccrueBatchExecutor() {
        // Loaded once per executor; buildSubEntry copies only those of these fields that exist on
        // the sub entry type.
        this.badPreBillDimField = TacBaseDataHelper.getBillDimensionField("tac_badprebill", "subentry");
    }

    /**
     * Business entrance
     */
    @Override
    public BatchResult execute(final Map<DimensionGroupKey, List<Map<String, Object>>> batchData, final CommonParam param)
            throws Exception {
        DynamicObject badDebtAccrue = (DynamicObject) param.get("badDebtAccrue");
        // Taken from the caller's param as is; getDimInfo reads it without a null check, so param
        // must carry this map.
        this.accountIdToBadDimensionMap = (Map<Long, List<String>>) param.get("accountIdToBadDimensionMap");
        // Reloaded on every execute call, so each batch sees the current dimension field
        // configuration.
        this.dimField2DimTypes = TacBaseDataHelper.getDimFieldInfo();
        // The order of these steps matters: "type" must be written into every key before
        // filterNegativeBalances reads it, and the determination services must set "accrualrate"
        // before remveZeroRateData compares it.
        Map<DimensionGroupKey, List<Map<String, Object>>> newBalanceGroupMap = this.getBalanceGroupMapByType(badDebtAccrue, batchData);
        this.filterNegativeBalances(newBalanceGroupMap);
        newBalanceGroupMap = getBalanceGroupMapByBadScheme(badDebtAccrue, newBalanceGroupMap);
        newBalanceGroupMap = remveZeroRateData(newBalanceGroupMap);
        this.buildBadPreBill(badDebtAccrue, newBalanceGroupMap);
        return batchResult;
    }

    /**
     * Filter out data with zero accrual rate
     */
    private Map<DimensionGroupKey, List<Map<String, Object>>> remveZeroRateData(Map<DimensionGroupKey, List<Map<String, Object>>> newBalanceGroupMap) {
        // Keys of type "1" are kept whatever their rate; other keys must carry a non-null
        // BigDecimal "accrualrate", otherwise the cast or compareTo throws.
        Iterator<Map.Entry<DimensionGroupKey, List<Map<String, Object>>>> iterator = newBalanceGroupMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DimensionGroupKey, List<Map<String, Object>>> next = iterator.next();
            DimensionGroupKey dimensionGroupKey = next.getKey();
            Map<String, Object> keyValues = dimensionGroupKey.getKeyValues();
            String type = (String) keyValues.get("type");
            if ("1".equals(type)) {
                continue;
            }
            BigDecimal accrualrate = (BigDecimal) keyValues.get("accrualrate");
            // compareTo ignores scale, so a rate of 0.00 is removed just like 0.
            if (accrualrate.compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
            }
        }
        return newBalanceGroupMap;
    }

    /**
     * Group by determination rules
     */
    private Map<DimensionGroupKey, List<Map<String, Object>>> getBalanceGroupMapByBadScheme(DynamicObject badDebtAccrue, Map<DimensionGroupKey, List<Map<String, Object>>> balanceGroupMap) {
        /* Individual asset impairment judgment service */
        IndividualDeterminationService individualDeterminationService = new IndividualDeterminationService(badDebtAccrue);
        /* Group Evaluation Impairment Judgment Service */
        GroupDeterminationService groupDeterminationService = new GroupDeterminationService(badDebtAccrue);
        /* Expected loss judgment service */
        ExpectedLossService expectedLossService = new ExpectedLossService(badDebtAccrue);
        // LinkedHashMap keeps the input order, which later becomes the entry sequence of the bill.
        Map<DimensionGroupKey, List<Map<String, Object>>> newBalanceGroupMap = new LinkedHashMap<>(balanceGroupMap.size());
        for (Map.Entry<DimensionGroupKey, List<Map<String, Object>>> dimensionGroupKeyListEntry : balanceGroupMap.entrySet()) {
            DimensionGroupKey dimensionGroupKey = dimensionGroupKeyListEntry.getKey();
            List<Map<String, Object>> balanceInfoMaps = dimensionGroupKeyListEntry.getValue();
            for (Map<String, Object> balanceInfoMap : balanceInfoMaps) {
                // Each balance gets its own copy of the key values so the services can write
                // accrual fields for that balance only; balances end in one list only when
                // DimensionGroupKey treats their resulting keys as equal.
                DimensionGroupKey newDimensionGroupKey = new DimensionGroupKey();
                Map<String, Object> dimensionMap = new HashMap<>(dimensionGroupKey.getKeyValues());
                newDimensionGroupKey.setKeyValues(dimensionMap);
                // This tests the key's type, so only balances grouped under type "1" skip all
                // three services; in modes where the key says type "0" every balance is processed.
                if ("1".equals(dimensionMap.get("type").toString())) {
                    newBalanceGroupMap.computeIfAbsent(newDimensionGroupKey, k -> new ArrayList<>()).add(balanceInfoMap);
                    continue;
                }
                // The services are tried in a fixed order and the first returning true decides the
                // key values; reordering them changes which rule sets the rate for a balance.
                boolean individualSuccess = individualDeterminationService.bizProcess(balanceInfoMap, dimensionMap);
                if (individualSuccess) {
                    newBalanceGroupMap.computeIfAbsent(newDimensionGroupKey, k -> new ArrayList<>()).add(balanceInfoMap);
                    continue;
                }
                boolean groupSuccess = groupDeterminationService.bizProcess(balanceInfoMap, dimensionMap);
                if (groupSuccess) {
                    newBalanceGroupMap.computeIfAbsent(newDimensionGroupKey, k -> new ArrayList<>()).add(balanceInfoMap);
                    continue;
                }
                // Expected loss is the fallback: its return value is ignored and the balance is
                // added in every case.
                expectedLossService.bizProcess(balanceInfoMap, dimensionMap);
                newBalanceGroupMap.computeIfAbsent(newDimensionGroupKey, k -> new ArrayList<>()).add(balanceInfoMap);
            }
        }
        return newBalanceGroupMap;
    }

    /**
     * Divide the type
     */
    private Map<DimensionGroupKey, List<Map<String, Object>>> getBalanceGroupMapByType(DynamicObject badDebtAccrue, Map<DimensionGroupKey, List<Map<String, Object>>> balanceGroupMap) {
        // Example for mode "0": a group whose balances have types 0, 1 and 0 yields keys with type
        // "0" and type "1"; the two type 0 balances share a list when the keys compare equal.
        String accrualMode = badDebtAccrue.getString("mode");
        Map<DimensionGroupKey, List<Map<String, Object>>> newBalanceGroupMap = new LinkedHashMap<>(balanceGroupMap.size());
        for (Map.Entry<DimensionGroupKey, List<Map<String, Object>>> dimensionGroupKeyListEntry : balanceGroupMap.entrySet()) {
            DimensionGroupKey groupKey = dimensionGroupKeyListEntry.getKey();
            List<Map<String, Object>> balanceInfoMaps = dimensionGroupKeyListEntry.getValue();
            /* Mode 0: split each balance into its own group by type */
            if ("0".equals(accrualMode)) {
                for (Map<String, Object> balanceInfoMap : balanceInfoMaps) {
                    DimensionGroupKey newGroupKey = new DimensionGroupKey();
                    Map<String, Object> dimensionMap = new HashMap<>(groupKey.getKeyValues());
                    dimensionMap.put("type", balanceInfoMap.get("type").toString());
                    newGroupKey.setKeyValues(dimensionMap);
                    newBalanceGroupMap.computeIfAbsent(newGroupKey, k -> new ArrayList<>()).add(balanceInfoMap);
                }
                continue;
            }
            /* Other modes: keep the group as a whole with type 0 */
            DimensionGroupKey newGroupKey = new DimensionGroupKey();
            Map<String, Object> dimensionMap = new HashMap<>(groupKey.getKeyValues());
            newGroupKey.setKeyValues(dimensionMap);
            dimensionMap.put("type", "0");
            // In other modes the original list object is reused unchanged and every balance is
            // grouped under type "0", so none of them is split out by type here.
            newBalanceGroupMap.put(newGroupKey, balanceInfoMaps);
        }
        return newBalanceGroupMap;
    }

    /**
     * Filter out negative balances
     */
    private void filterNegativeBalances(Map<DimensionGroupKey, List<Map<String, Object>>> newBalanceGroupMap) {
        // Sums "verifybalance" over the group and removes it only when the total is below zero;
        // for example 100 and -150 give -50 and the group is dropped, while a total of exactly 0
        // is kept. Type "1" groups are never removed here.
        newBalanceGroupMap.entrySet().removeIf(entrySet -> {
            DimensionGroupKey groupKey = entrySet.getKey();
            String type = groupKey.getKeyValues().get("type").toString();
            if ("1".equals(type)) {
                return false;
            }
            // Every non-type-1 balance must hold a non-null BigDecimal "verifybalance", or the
            // reduce throws.
            BigDecimal amountTotal = entrySet.getValue().stream().map(balanceInfo -> (BigDecimal) balanceInfo.get("verifybalance")).reduce(BigDecimal.ZERO, BigDecimal::add);
            return amountTotal.compareTo(BigDecimal.ZERO) < 0;
        });
    }

    /**
     * Construct doubtful accounts
     */
    private void buildBadPreBill(DynamicObject badDebtAccrue, Map<DimensionGroupKey, List<Map<String, Object>>> newBalanceGroupMap) {
        // Nothing is built or saved when every group was filtered out.
        if (newBalanceGroupMap.size() == 0) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_badprebill");
        DynamicObject badPreBill = buildBillHead(badDebtAccrue, entityType);
        DynamicObjectCollection entrys = badPreBill.getDynamicObjectCollection("entry");
        DynamicObjectType entryDT = ((EntryProp) entityType.findProperty("entry")).getDynamicCollectionItemPropertyType();
        DynamicObjectType subEntryDT = ((EntryProp) entityType.findProperty("subentry")).getDynamicCollectionItemPropertyType();
        // Entry sequence numbers start at 1 and follow the map's iteration order.
        int seq = 1;
        for (Map.Entry<DimensionGroupKey, List<Map<String, Object>>> newBalanceGroupEntrySet : newBalanceGroupMap.entrySet()) {
            DimensionGroupKey dimensionGroupKey = newBalanceGroupEntrySet.getKey();
            List<Map<String, Object>> balanceInfoList = newBalanceGroupEntrySet.getValue();
            DynamicObject entry = buildEntry(entryDT, dimensionGroupKey);
            // The group lists always hold at least one balance, because every list is created by
            // computeIfAbsent together with an add, so get(0) is safe to read here.
            String dimInfo = getDimInfo(dimensionGroupKey, balanceInfoList.get(0));
            entry.set("dimensiondesc", dimInfo);
            entry.set("seq", seq++);
            entrys.add(entry);
            this.buildSubEntry(subEntryDT, balanceInfoList, dimensionGroupKey, entry);
            // Set once per group, so the last group's first balance decides the bill's base
            // currency; setBadAmtField reads it for the base precision.
            badPreBill.set("basecurrency", balanceInfoList.get(0).get("accbasecur"));
        }
        // Runs only after all entries and sub entries exist, because it totals over them.
        setBadAmtField(badPreBill);
        // requiresNew saves the bill in its own transaction; any exception from the save or its
        // result check marks that transaction for rollback and is rethrown to the caller.
        try (TXHandle tx = TX.requiresNew("saveBadPreBill")) {
            try {
                OperateOption option = OperateOption.create();
                OperationResult result = OperationServiceHelper.executeOperate("save", "tac_badprebill", new DynamicObject[]{badPreBill}, option);
                TacHelper.assertResult(result);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Construct document headers
     */
    private DynamicObject buildBillHead(DynamicObject badDebtAccrue, MainEntityType entityType) {
        DynamicObject badPreBill = new DynamicObject(entityType);
        DynamicObject org = badDebtAccrue.getDynamicObject("org");
        badPreBill.set("org", org);
        badPreBill.set("booktype", badDebtAccrue.getDynamicObject("booktype"));
        badPreBill.set("periodtype", badDebtAccrue.getDynamicObject("periodtype"));
        badPreBill.set("period", badDebtAccrue.getDynamicObject("period"));
        badPreBill.set("isperiod", badDebtAccrue.getBoolean("isperiod"));
        // Links the bill back to the scheme that produced it through the scheme's id.
        badPreBill.set("srcschemeid", badDebtAccrue.getLong("id"));
        // The business date is the run time, while the book date below is the end date of the
        // scheme's period.
        badPreBill.set("bizdate", new Date());
        Date endDate = badDebtAccrue.getDate("period.enddate");
        badPreBill.set("bookdate", endDate);
        badPreBill.set("billstatus", "A");
        badPreBill.set("creator", RequestContext.get().getCurrUserId());
        return badPreBill;
    }

    /**
     * Building sub collections
     */
    private void buildSubEntry(DynamicObjectType subEntryDT, List<Map<String, Object>> BalanceInfoList, DimensionGroupKey dimensionGroupKey, DynamicObject entry) {
        // Sub entry sequence numbers restart at 1 for every entry.
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
        Map<String, Object> keyValues = dimensionGroupKey.getKeyValues();
        int seq = 1;
        for (Map<String, Object> balanceInfo : BalanceInfoList) {
            DynamicObject subEntry = new DynamicObject(subEntryDT);
            subEntry.set("seq", seq++);
            subEntry.set("account_sub", balanceInfo.get("account"));
            // For type "1" groups the standard amounts are zero and no balance is linked, so
            // setBadAmtField gives a current accrued amount of 0 and an accrual of 0 minus the
            // last accrued amount; for example a last accrued amount of 30 gives -30.
            if ("1".equals(keyValues.get("type").toString())) {
                subEntry.set("standardamt_sub", BigDecimal.ZERO);
                subEntry.set("standardamtbase_sub", BigDecimal.ZERO);
                subEntry.set("balanceid", 0L);
            } else {
                subEntry.set("balanceid", balanceInfo.get("id"));
                subEntry.set("standardamt_sub", balanceInfo.get("verifybalance"));
                subEntry.set("standardamtbase_sub", balanceInfo.get("verifybalbase"));
            }
            // The last accrued amounts are copied for both kinds of group and are subtracted in
            // setBadAmtField, so they must be non-null.
            subEntry.set("lastaccruedamt_sub", balanceInfo.get("lastaccruedamt_sub"));
            subEntry.set("lastaccruedamtbase_sub", balanceInfo.get("lastaccruedamtbase_sub"));
            // Accrual type and rate come from the group key, so all sub entries of one entry share
            // the entry's rate.
            subEntry.set("accrualtype_sub", keyValues.get("accrualtype"));
            subEntry.set("accrualrate_sub", keyValues.get("accrualrate"));
            subEntry.set("exchangerate", balanceInfo.get("adjrate"));
            subEntry.set("quotation", balanceInfo.get("adjquotation"));
            subEntry.set("currency_sub", balanceInfo.get("rclcurrency"));
            subEntry.set("srcbizdate", balanceInfo.get("bizdate"));
            subEntry.set("srcbillno", balanceInfo.get("srcbillno"));
            subEntry.set("srctype", balanceInfo.get("srctype"));
            subEntry.set("srcbillentity", balanceInfo.get("srcbillentity"));
            subEntry.set("srcbillid", balanceInfo.get("srcbillid"));
            subEntry.set("srcbillentryid", balanceInfo.get("srcbillentryid"));
            subEntry.set("bizrecordid", balanceInfo.get("bizrecordid"));
            // The field set covers the bill's dimension configuration; fields the sub entry type
            // does not have are skipped rather than failing on set.
            for (String dimensionField : badPreBillDimField) {
                if (subEntry.containsProperty(dimensionField)) {
                    subEntry.set(dimensionField, balanceInfo.get(dimensionField));
                }
            }
            subEntrys.add(subEntry);
        }
    }

    /**
     * Building entry
     */
    private DynamicObject buildEntry(DynamicObjectType entryDT, DimensionGroupKey dimensionGroupKey) {
        DynamicObject entry = new DynamicObject(entryDT);
        Map<String, Object> keyValues = dimensionGroupKey.getKeyValues();
        // The cast to long needs "account" to be a non-null Long in the key values.
        long accountId = (long) keyValues.get("account");
        entry.set("account", accountId);
        entry.set("accrualtype", keyValues.get("accrualtype"));
        entry.set("accrualrate", keyValues.get("accrualrate"));
        entry.set("currency", keyValues.get("rclcurrency"));
        entry.set("section", keyValues.get("section"));
        entry.set("groupbasis", keyValues.get("groupbasis"));
        // The entry remark carries the "individualreason" key value.
        entry.set("remark_e", keyValues.get("individualreason"));
        return entry;
    }

    @Override
    public String getTaskDesc(CommonParam param) {
        return null;
    }

    /**
     * Dimension information
     */
    private String getDimInfo(DimensionGroupKey dimensionGroupKey, Map<String, Object> balanceInfo) {
        Map<String, Object> keyValues = dimensionGroupKey.getKeyValues();
        long accountId = (long) keyValues.get("account");
        // Accounts with no configured dimensions get an empty description.
        List<String> badDimensionList = this.accountIdToBadDimensionMap.getOrDefault(accountId, new ArrayList<>(8));
        StringBuilder sb = new StringBuilder();
        // Builds "name:value;" pairs in the configured dimension order; dimensions without field
        // info are skipped, and a missing type is treated as "text".
        for (String key : badDimensionList) {
            Map<String, String> dimInfo = this.dimField2DimTypes.get(key);
            if (dimInfo == null) {
                continue;
            }
            String dimType = dimInfo.getOrDefault("type", "text");
            if (!"basedata".equals(dimType) && !"assistantdata".equals(dimType)) {
                // Plain dimensions print the raw balance value under the dimension key.
                sb.append(dimInfo.get("name")).append(":").append(balanceInfo.get(key)).append(";");
            } else {
                // Base data and assistant data dimensions print the value stored under key +
                // ".name", and an empty name prints as an empty string.
                String dimName = (String) balanceInfo.get(key + ".name");
                if (CommonUtils.isEmpty(dimName)) {
                    dimName = "";
                }
                sb.append(dimInfo.get("name")).append(":").append(dimName).append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Currency amount precision
     */
    private int getPrecision(Object currencyId) {
        // The cache lives as long as this executor, so each currency is loaded at most once per
        // instance.
        Integer precision = this.currencyPersionMaps.get(currencyId);
        if (precision != null) {
            return precision;
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "amtprecision", new QFilter[]{new QFilter("id", "=", currencyId)});
        if (currency != null) {
            precision = currency.getInt("amtprecision");
            // The cast requires currency ids to be Long values; a currency that cannot be found
            // stops the run with KDBizException.
            this.currencyPersionMaps.put((Long) currencyId, precision);
            return precision;
        } else {
            throw new KDBizException("currency.not.found");
        }
    }


    /**
     * Standard amounts, current accrued amounts, current accrual amounts and difference correction
     */
    private void setBadAmtField(DynamicObject bill) {
        int basePrecision = this.getPrecision(bill.get("basecurrency_id"));
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            int precision = this.getPrecision(entry.get("currency_id"));
            // Rates are stored as percentages, so 5 becomes 0.05; division by 100 always
            // terminates, so divide needs no scale here.
            BigDecimal accrualRate = entry.getBigDecimal("accrualrate").divide(new BigDecimal(100));
            BigDecimal standardAmt_e = BigDecimal.ZERO;
            BigDecimal standardAmtBase_e = BigDecimal.ZERO;
            BigDecimal curAccruedAmtTotal = BigDecimal.ZERO;
            BigDecimal curAccruedAmtBaseTotal = BigDecimal.ZERO;
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntry : subEntrys) {
                BigDecimal standardAmt_sub = subEntry.getBigDecimal("standardamt_sub");
                BigDecimal standardAmtBase_sub = subEntry.getBigDecimal("standardamtbase_sub");
                standardAmt_e = standardAmt_e.add(standardAmt_sub);
                standardAmtBase_e = standardAmtBase_e.add(standardAmtBase_sub);
                BigDecimal accrualRate_sub = subEntry.getBigDecimal("accrualrate_sub").divide(new BigDecimal(100));
                // Each sub amount is rounded HALF_UP on its own, to the entry currency precision
                // for the original amount and to the base currency precision for the base amount.
                BigDecimal curAccruedAmt_sub = standardAmt_sub.multiply(accrualRate_sub).setScale(precision, RoundingMode.HALF_UP);
                BigDecimal curAccruedAmtBase_sub = standardAmtBase_sub.multiply(accrualRate_sub).setScale(basePrecision, RoundingMode.HALF_UP);
                curAccruedAmtTotal = curAccruedAmtTotal.add(curAccruedAmt_sub);
                curAccruedAmtBaseTotal = curAccruedAmtBaseTotal.add(curAccruedAmtBase_sub);
                subEntry.set("curaccruedamt_sub", curAccruedAmt_sub);
                subEntry.set("curaccruedamtbase_sub", curAccruedAmtBase_sub);
            }
            entry.set("standardamt_e", standardAmt_e);
            entry.set("standardamtbase_e", standardAmtBase_e);
            // The entry total is taken from the summed standard amounts, not from the rounded sub
            // amounts, so the two can differ. Example at precision 2 and rate 5%: three subs of
            // 0.10 each give 0.005, which rounds to 0.01, summing to 0.03, while the entry gives
            // 0.30 × 0.05 = 0.015, which rounds to 0.02.
            BigDecimal curAccruedAmt_e = standardAmt_e.multiply(accrualRate).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal curAccruedAmtBase_e = standardAmtBase_e.multiply(accrualRate).setScale(basePrecision, RoundingMode.HALF_UP);
            entry.set("curaccruedamt_e", curAccruedAmt_e);
            entry.set("curaccruedamtbase_e", curAccruedAmtBase_e);

            // Passes the entry totals and the sub field names to TacHelper.repairSubEntryAmtDiff
            // before the accrual loop below, so the accrual amounts use the accrued values as they
            // stand after that call.
            TacHelper.repairSubEntryAmtDiff(entry, curAccruedAmt_e, "standardamt_sub", "curaccruedamt_sub");
            TacHelper.repairSubEntryAmtDiff(entry, curAccruedAmtBase_e, "standardamtbase_sub", "curaccruedamtbase_sub");
            BigDecimal curAccrualAmt_e = BigDecimal.ZERO;
            BigDecimal curAccrualLocAmt_e = BigDecimal.ZERO;
            for (DynamicObject subEntry : subEntrys) {
                // The accrual of this period is the current accrued amount minus the last accrued
                // amount and can be negative; for example 12.00 accrued against 10.00 last time
                // gives 2.00, and the entry totals are sums of these sub values.
                BigDecimal curAccrualAmt_sub = subEntry.getBigDecimal("curaccruedamt_sub").subtract(subEntry.getBigDecimal("lastaccruedamt_sub"));
                BigDecimal curAccrualAmtBase_sub = subEntry.getBigDecimal("curaccruedamtbase_sub").subtract(subEntry.getBigDecimal("lastaccruedamtbase_sub"));
                curAccrualAmt_e = curAccrualAmt_e.add(curAccrualAmt_sub);
                curAccrualLocAmt_e = curAccrualLocAmt_e.add(curAccrualAmtBase_sub);
                subEntry.set("curaccrualamt_sub", curAccrualAmt_sub);
                subEntry.set("curaccrualamtbase_sub", curAccrualAmtBase_sub);
            }
            entry.set("curaccrualamt_e", curAccrualAmt_e);
            entry.set("curaccrualamtbase_e", curAccrualLocAmt_e);
        }
    }

}
