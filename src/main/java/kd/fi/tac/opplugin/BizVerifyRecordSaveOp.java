/*
 * Saves tac_bizverifyrecord records and fills in their amounts from the tac_bizrecord rows they
 * settle. Validators run first, and the match validator is handed the bizRecordIds list that the
 * transaction step later queries. Inside the transaction, every record is marked "C" and given a
 * number and verify date where blank. Its entries are then matched to business-record rows by
 * source bill, source entry and fund account, receive copied fields, and get accounting verify
 * amounts computed from those copied currencies. After the transaction, newly created records go
 * to BizRecordDisposer, and business records named by entry adjustbillid values are zeroed and
 * reclassified; two instance maps carry data from matching to the amount step and cache currency
 * precisions.
 */
package kd.fi.tac.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.business.bizrecord.BizRecordDisposer;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.helper.VerifyServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.opplugin.validator.BizVerifyRecordMatchValidator;
import kd.fi.tac.opplugin.validator.BizVerifyRecordSaveValidator;

public class BizVerifyRecordSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BizVerifyRecordSaveOp.class);

    /**
     * Business-record id to its adjustclassify. It is filled for every row the match query returns
     * and read by calculateAccVerfiyAmt to skip rows marked "OTHER"; an id not queried in this
     * operation yields null and is not skipped.
     */
    private Map<Long, String> adjcfyOtherBizMap = new HashMap<>(16);
    /**
     * Currency id to amount precision, loaded lazily through getPrecision. 0 also means "not
     * cached", so a currency whose stored precision is 0, or which is not found, is loaded again
     * on every use.
     */
    private Map<Long, Integer> curPrecisionCahce = new HashMap<>(2);
    // 业务流水Id，由匹配校验器填充
    private List<Long> bizRecordIds = new ArrayList<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The match validator gets the very list object held in bizRecordIds, so whatever it adds
        // there is what queryBizRecord filters on later; assigning a new list to the field would
        // detach the two.
        e.getValidators().add(new BizVerifyRecordSaveValidator());
        e.getValidators().add(new BizVerifyRecordMatchValidator(bizRecordIds));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // Every saved record gets status "C" unconditionally, before numbering and matching.
            entity.set("billstatus", "C");
        }

        // 编码生成
        List<DynamicObject> needSetBillNoEntities = Arrays.stream(entities).filter(entity -> CommonUtils.isEmpty(entity.getString("billno")))
                .collect(Collectors.toList());
        // Only records with a blank billno are passed to the code rule, so numbers already entered
        // are kept.
        CodeRuleServiceHelper.injectNumbers("tac_bizverifyrecord", needSetBillNoEntities);

        // 核销日期
        List<DynamicObject> verifyRecords =
                Arrays.stream(entities).filter(entity -> ObjectUtils.isEmpty(entity.getDate("verifydate"))).collect(Collectors.toList());
        // Same pattern for verifydate: only records without one are handed to VerifyServiceHelper.
        VerifyServiceHelper.setVerifyDate(verifyRecords);

        // match and assign value
        logger.info("match bizrecord start");
        // Matching must come before the amount calculation, because it writes bizrecordid,
        // currencies, accbasecur and the voucher rate fields that calculateAccVerfiyAmt reads.
        matchAndAssignBizRecord(entities);
        logger.info("match bizrecord end");
        calculateAccVerfiyAmt(entities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // 过滤掉不是实体中新增的单据
        List<DynamicObject> unSaveBills =
                Arrays.stream(entities).filter(bill -> !bill.getDataEntityState().getFromDatabase()).collect(Collectors.toList());
        // Only records created in this save reach the disposer and the adjustment step; a record
        // loaded from the database and saved again is passed to neither.
        BizRecordDisposer disposer = new BizRecordDisposer();
        disposer.dispose(unSaveBills, true);

        // Runs after the disposer on the same list of new records.
        disposeAdjustBizRecords(unSaveBills);
    }

    /**
     * Collects the distinct non-blank adjustbillid values of all entries and loads the business
     * records whose srcbillid is one of them. It sets their unverified amounts, original and base,
     * to zero and adjustclassify to "REVADJ". No query is made when no entry has an adjustbillid,
     * and nothing is saved when no business record matches.
     */
    private void disposeAdjustBizRecords(List<DynamicObject> bizVerifyRecords) {
        Set<String> adjustBillIds = new HashSet<>(bizVerifyRecords.size());
        for (DynamicObject bizVerifyRecord : bizVerifyRecords) {
            DynamicObjectCollection entrys = bizVerifyRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String adjustBillId = entry.getString("adjustbillid");
                if (!CommonUtils.isEmpty(adjustBillId)) {
                    adjustBillIds.add(adjustBillId);
                }
            }
        }
        if (adjustBillIds.size() > 0) {
            DynamicObject[] bizRecords = BusinessDataServiceHelper.load("tac_bizrecord", "id,unverifyamt,unverifyamtbase,adjustclassify",
                    new QFilter[] { new QFilter("srcbillid", "in", adjustBillIds) });
            for (DynamicObject bizRecord : bizRecords) {
                bizRecord.set("unverifyamt", BigDecimal.ZERO);
                bizRecord.set("unverifyamtbase", BigDecimal.ZERO);
                bizRecord.set("adjustclassify", "REVADJ");
            }
            if (bizRecords.length > 0) {
                SaveServiceHelper.save(bizRecords);
            }
        }
    }

    /**
     * Builds two lookups from entries of records whose genmode is neither "tac_verifyscheme" nor
     * "tac_manualverify". The first maps a key of srcbillid_srcbillentryid_tacfunds to every entry
     * with that key, across all records. The second maps entry id to its parent record. Entries of
     * records in those two modes are left as they are, and when no entry qualifies the
     * business-record query is skipped.
     */
    private void matchAndAssignBizRecord(DynamicObject[] bills) {
        Map<String, List<DynamicObject>> verifyRdEntryMap = new HashMap<>(16);
        Map<Long, DynamicObject> entryId2VrMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long.valueOf(bill.getLong("org.id"));
            String genMode = bill.getString("genmode");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if (!"tac_verifyscheme".equals(genMode) && !"tac_manualverify".equals(genMode)) {
                    Long entryId = entry.getLong("id");
                    String srcBillId = entry.getString("srcbillid");
                    String srcBillEntryId = entry.getString("srcbillentryid");
                    String tacFunds = entry.getString("tacfunds");
                    entryId2VrMap.put(entryId, bill);
                    // 按来源单据、来源分录和资金账户分组
                    String key = srcBillId + "_" + srcBillEntryId + "_" + tacFunds;
                    // Entries with equal keys in different records share one list, so one
                    // business-record row later fills all of them. A null part becomes the text
                    // "null" in the key and only meets a row whose value is also null.
                    List<DynamicObject> bizVerifyEntrys = verifyRdEntryMap.get(key);
                    if (bizVerifyEntrys == null) {
                        bizVerifyEntrys = new ArrayList<>(16);
                        bizVerifyEntrys.add(entry);
                        verifyRdEntryMap.put(key, bizVerifyEntrys);
                    } else {
                        bizVerifyEntrys.add(entry);
                    }
                }
            }

        }
        if (verifyRdEntryMap.isEmpty()) {
            return;
        }
        // query biz records and assign
        DataSet bizRecords = queryBizRecord();
        matchAndAssign(verifyRdEntryMap, bizRecords, entryId2VrMap);
        bizRecords.close();
    }

    /**
     * For each queried business-record row, builds the same key and copies every getSelector field
     * onto the entries under it. booktype and accbasecur go to the parent record instead. If
     * several rows share one key, each overwrites the previous, so the last row read wins.
     */
    private void matchAndAssign(Map<String, List<DynamicObject>> verifyRdEntryMap, DataSet bizRecords,
            Map<Long, DynamicObject> entryId2VrMap) {
        if (bizRecords == null || verifyRdEntryMap.size() == 0) {
            logger.info("no match data");
            return;
        }
        // Used to tell base-data fields, which are set through their "_id" property with the raw
        // id, from plain fields that take the value itself.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_bizverifyrecord");
        Set<String> fields = getSelector();
        for (Row row : bizRecords) {
            String adjcfy = row.getString("adjustclassify");
            // Stored before the key lookup, so calculateAccVerfiyAmt knows the class of every
            // queried row, matched or not.
            adjcfyOtherBizMap.put(row.getLong("id"), adjcfy);

            String srcBillId = row.getString("srcbillid");
            String srcBillEntryId = row.getString("srcbillentryid");
            String tacFunds = row.getString("tacfunds");
            String key = srcBillId + "_" + srcBillEntryId + "_" + tacFunds;
            List<DynamicObject> entrys = verifyRdEntryMap.get(key);
            if (entrys == null) {
                continue;
            }

            for (DynamicObject entry : entrys) {
                for (String field : fields) {
                    Long entryId = entry.getLong("id");
                    DynamicObject verifyRecord = entryId2VrMap.get(entryId);
                    if (verifyRecord == null)
                        continue;
                    // booktype and accbasecur are header fields, and a 0 id from the row leaves
                    // the record's current value in place. When a record has several matched
                    // entries, the row processed last decides the header value.
                    if ("booktype".equals(field)) {
                        long bookTypeId = row.getLong(field);
                        if (bookTypeId != 0) {
                            verifyRecord.set("booktype_id", row.getLong(field));
                        }

                    } else if ("id".equals(field)) {
                        // The row id becomes the entry's bizrecordid, the link
                        // calculateAccVerfiyAmt uses to find the business record's amounts.
                        entry.set("bizrecordid", row.getLong(field));
                    } else if ("billno".equals(field)) {
                        entry.set("billno_e", row.getString(field));
                    } else if ("adjustclassify".equals(field)) {
                        // 仅记录在 adjcfyOtherBizMap 中，不赋值到分录
                    } else if ("accbasecur".equals(field)) {
                        long accBaseCurId = row.getLong(field);
                        if (accBaseCurId != 0) {
                            verifyRecord.set("accbasecur_id", accBaseCurId);
                        }
                    } else {
                        logger.info("bizrecord field is:" + field);
                        // Any other selector field, dimension-config keys included, is copied only
                        // if the entry has a property of that name; otherwise only the log line
                        // records it.
                        if (entry.containsProperty(field)) {

                            if (entityType.findProperty(field) instanceof BasedataProp) {
                                entry.set(field + "_id", row.get(field));
                            } else {
                                entry.set(field, row.get(field));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Loads the getSelector columns of tac_bizrecord for the ids collected in bizRecordIds;
     * matchAndAssign iterates the result once.
     */
    private DataSet queryBizRecord() {
        QFilter filter = new QFilter("id", "in", bizRecordIds);
        DataSet bizRecords = QueryServiceHelper.queryDataSet("matchbiz", "tac_bizrecord", String.join(",", getSelector()),
                filter.toArray(), null);
        return bizRecords;
    }

    /**
     * Computes accverifyamt and accverifyamtbase for each entry. It first gathers every entry's
     * bizrecordid (0 where nothing matched) and the ids of the records being saved. It then loads
     * each business record's current amounts and the totals other records have already verified
     * against it. Entries are processed in order with a running remaining amount per business
     * record, so several entries settling the same record in one save see each other.
     */
    private void calculateAccVerfiyAmt(DynamicObject[] bills) {
        List<Long> bizBillIds = new ArrayList<>(16);
        List<Long> verifyRecordIds = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            verifyRecordIds.add(bill.getLong("id"));
            long baseCurrencyId = TacHelper.getDataId(bill, "accbasecur");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                bizBillIds.add(entry.getLong("bizrecordid"));
            }
        }
        Map<Long, Map<String, BigDecimal>> bizBillAmtMap = getBizRecordAmtMap(bizBillIds);
        // The records being saved are excluded, so their own stored entries are not counted among
        // the prior totals.
        Map<Long, Map<String, BigDecimal>> VerifyAccAmtMap = getVerifyRecordAccAmtMap(bizBillIds, verifyRecordIds);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            long baseAccCurrencyId = TacHelper.getDataId(bill, "accbasecur");
            for (DynamicObject entry : entrys) {
                long bizRecordId = entry.getLong("bizrecordid");
                // 其他核销方式跳过
                String adjcfy = adjcfyOtherBizMap.get(bizRecordId);
                if ("OTHER".equals(adjcfy)) {
                    continue;
                }
                long accountId = TacHelper.getDataId(entry, "account");
                // Entries without an account get no accounting amounts at all.
                if (accountId == 0) {
                    continue;
                }
                // When the business record was not loaded, the fallback map is not stored, so each
                // such entry starts again from a remaining amount of zero.
                Map<String, BigDecimal> bizAmtMap = bizBillAmtMap.getOrDefault(bizRecordId, new HashMap<>(2));
                BigDecimal bizUnVerifyAmt = bizAmtMap.getOrDefault("unverifyamt", BigDecimal.ZERO);
                BigDecimal verifyAmt = entry.getBigDecimal("verifyamt");
                // isLastVerify is true when this entry uses up exactly what remains. With
                // unverifyamt 100 and entries of 60 and 40, the first compares 100 with 60 (false)
                // and leaves 40, and the second compares 40 with 40 (true).
                boolean isLastVerify = bizUnVerifyAmt.compareTo(verifyAmt) == 0 ? true : false;
                bizAmtMap.put("unverifyamt", bizUnVerifyAmt.subtract(verifyAmt));
                // calculateAccAmt must run first, because calculateAccAmtBase converts the
                // accverifyamt it sets.
                calculateAccAmt(baseAccCurrencyId, entry, bizBillAmtMap, VerifyAccAmtMap, isLastVerify);
                calculateAccAmtBase(baseAccCurrencyId, entry, bizBillAmtMap, VerifyAccAmtMap, isLastVerify);
            }

        }
    }

    /**
     * Sets accverifyamt by checking whether the entry's base currency equals the record's
     * accbasecur and whether its currency equals acccurrency. Matching currencies reuse verifyamt
     * or verifyamtbase. Otherwise a full verification takes the business record's accountoccamt,
     * and a last partial one takes that amount minus what other records verified. Any other case
     * converts verifyamt at the voucher rate; outside full verification, opposite signs flip the
     * result.
     */
    private void calculateAccAmt(long baseAccCurrencyId, DynamicObject entry, Map<Long, Map<String, BigDecimal>> bizBillAmtMap,
            Map<Long, Map<String, BigDecimal>> verifyAccAmtMap, boolean isLastVerify) {
        long currencyId = TacHelper.getDataId(entry, "currency");
        long baseCurrencyId = TacHelper.getDataId(entry, "basecurrency");
        long accCurrencyId = TacHelper.getDataId(entry, "acccurrency");
        Map<String, BigDecimal> bizAmtMap = bizBillAmtMap.get(entry.getLong("bizrecordid"));
        Map<String, BigDecimal> verifyAmtMap = verifyAccAmtMap.get(entry.getLong("bizrecordid"));
        // bizAmtMap 可能为空，按零处理
        BigDecimal bizAccAmt = bizAmtMap == null ? BigDecimal.ZERO : bizAmtMap.getOrDefault("accountoccamt", BigDecimal.ZERO);
        // An amount and accountoccamt with opposite signs flip the result, and either being zero
        // counts as the same direction. Example: accountoccamt -500 and amount 200 give a product
        // of -1, so verifyamt 200 becomes -200.
        BigDecimal amount = entry.getBigDecimal("amount");
        // 金额方向一致
        boolean isSameDirection = bizAccAmt.signum() * amount.signum() >= 0;

        // 本位币一致
        if (baseCurrencyId == baseAccCurrencyId) {
            // 原币相同，直接取原币核销金额
            if (currencyId == accCurrencyId) {
                BigDecimal curVerifyAccAmt =
                        isSameDirection ? entry.getBigDecimal("verifyamt") : entry.getBigDecimal("verifyamt").negate();
                entry.set("accverifyamt", curVerifyAccAmt);
            } else {
                // 原币不同，本币相同
                BigDecimal curVerifyAccAmt =
                        isSameDirection ? entry.getBigDecimal("verifyamtbase") : entry.getBigDecimal("verifyamtbase").negate();
                entry.set("accverifyamt", curVerifyAccAmt);
            }
        } else {
            // 币别一致，本位币不一致
            if (currencyId == accCurrencyId) {
                // 直接使用本次核销的原币金额加减
                BigDecimal curVerifyAccAmt =
                        isSameDirection ? entry.getBigDecimal("verifyamt") : entry.getBigDecimal("verifyamt").negate();
                entry.set("accverifyamt", curVerifyAccAmt);
            } else {
                // 都不一致
                BigDecimal verifyAmt = entry.getBigDecimal("verifyamt");
                if (bizAmtMap != null) {
                    // 全额核销时直接取业务流水的核算金额
                    if (amount.compareTo(verifyAmt) == 0) {
                        // A full verification, where amount equals verifyamt, copies accountoccamt
                        // as is, with no direction flip.
                        entry.set("accverifyamt", bizAmtMap.getOrDefault("accountoccamt", BigDecimal.ZERO));
                    } else {
                        if (isLastVerify) {
                            // With no prior verification recorded, this branch leaves
                            // accverifyamt as it was.
                            if (verifyAmtMap == null)
                                return;
                            BigDecimal sumAccVerifyAmt = verifyAmtMap.getOrDefault("accverifyamt", BigDecimal.ZERO);
                            // The remainder closes the business record exactly. accountoccamt 1000
                            // with 650 verified elsewhere gives 350, whatever the rate would
                            // yield.
                            entry.set("accverifyamt", bizAccAmt.subtract(sumAccVerifyAmt));
                            verifyAmtMap.put("accverifyamt", bizAccAmt);
                        } else {
                            BigDecimal exchangeRate = entry.getBigDecimal("voucherrate");
                            String quotation = entry.getString("voucherquotation");
                            // The accounting currency's precision sets the rounding scale of the
                            // converted amount.
                            int precision = curPrecisionCahce.getOrDefault(accCurrencyId, 0);
                            if (precision == 0) {
                                precision = getPrecision(accCurrencyId);
                                curPrecisionCahce.put(accCurrencyId, precision);
                            }
                            BigDecimal curVerifyAccAmt =
                                    isSameDirection ? getAmtByExchangeRate(verifyAmt, exchangeRate, quotation, precision)
                                            : getAmtByExchangeRate(verifyAmt, exchangeRate, quotation, precision).negate();
                            entry.set("accverifyamt", curVerifyAccAmt);
                            if (verifyAmtMap == null) {
                                verifyAmtMap = new HashMap<>(4);
                                verifyAccAmtMap.put(entry.getLong("bizrecordid"), verifyAmtMap);
                            }
                            verifyAmtMap.put("accverifyamt", verifyAmtMap.getOrDefault("accverifyamt", BigDecimal.ZERO).add(curVerifyAccAmt));
                        }
                    }
                }
            }
        }

    }

    /**
     * Converts an amount at a rate to the given scale with half-up rounding. Quotation "1" divides
     * by the rate, and any other value multiplies. Example: amount 100, rate 4 and precision 2
     * give 25.00 with "1" and 400.00 otherwise.
     */
    private BigDecimal getAmtByExchangeRate(BigDecimal amount, BigDecimal exchangeRate, String quotation, int precision) {
        if ("1".equals(quotation)) {
            // On the dividing path a zero rate is treated as 1, so the amount is only rescaled
            // instead of dividing by zero.
            if (exchangeRate.signum() == 0) {
                exchangeRate = BigDecimal.ONE;
            }
            return amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    /**
     * Sets accverifyamtbase. When the entry's base currency is the record's accbasecur, it reuses
     * verifyamtbase with the direction sign. Otherwise a last verification takes the business
     * record's accountoccamtbase minus what was verified before, and any other entry converts the
     * accverifyamt just computed at the voucher rate. In that second case the running total per
     * business record is updated too.
     */
    private void calculateAccAmtBase(long baseAccCurrencyId, DynamicObject entry, Map<Long, Map<String, BigDecimal>> bizBillAmtMap,
            Map<Long, Map<String, BigDecimal>> verifyAccAmtMap, boolean isLastVerify) {
        long currencyId = TacHelper.getDataId(entry, "currency");
        long baseCurrencyId = TacHelper.getDataId(entry, "basecurrency");
        long accCurrencyId = TacHelper.getDataId(entry, "acccurrency");
        Long bizRecordId = entry.getLong("bizrecordid");
        Map<String, BigDecimal> bizAmtMap = bizBillAmtMap.getOrDefault(bizRecordId, new HashMap<>(2));
        BigDecimal bizAccAmt = bizAmtMap.getOrDefault("accountoccamt", BigDecimal.ZERO);
        BigDecimal amount = entry.getBigDecimal("amount");
        // 金额方向一致
        boolean isSameDirection = bizAccAmt.signum() * amount.signum() >= 0;
        // 本位币一致
        if (baseAccCurrencyId == baseCurrencyId) {
            // 直接取本位币核销金额
            BigDecimal curAccVerifyAmtBase =
                    isSameDirection ? entry.getBigDecimal("verifyamtbase") : entry.getBigDecimal("verifyamtbase").negate();
            entry.set("accverifyamtbase", curAccVerifyAmtBase);
        } else {
            // The running total is kept per business record, so later entries of the same save
            // see what earlier ones verified.
            Map<String, BigDecimal> verifyAmtMap = verifyAccAmtMap.computeIfAbsent(bizRecordId, k -> new HashMap<>(2));
            // 本期原币,本期折算本位币
            BigDecimal verifyAmt = entry.getBigDecimal("verifyamt");
            BigDecimal verifyAmtBase = entry.getBigDecimal("verifyamtbase");
            // accverifyamt was set by calculateAccAmt just before; it is the amount converted
            // below.
            BigDecimal verifyAccAmt = entry.getBigDecimal("accverifyamt");
            BigDecimal bizAccBaseAmt = bizAmtMap.getOrDefault("accountoccamtbase", BigDecimal.ZERO);
            BigDecimal sumAccVerifyAmtBase = verifyAmtMap.getOrDefault("accverifyamtbase", BigDecimal.ZERO);

            if (isLastVerify) {
                if (verifyAmtMap == null)
                    return;
                // Example: accountoccamtbase 1000 with 700 recorded before gives 300, and the
                // running total is then set to the full 1000.
                entry.set("accverifyamtbase", bizAccBaseAmt.subtract(sumAccVerifyAmtBase));
                verifyAmtMap.put("accverifyamtbase", bizAccBaseAmt);
            } else {
                // 计算本位币
                BigDecimal exchangeRate = entry.getBigDecimal("voucherrate");
                String quotation = entry.getString("voucherquotation");
                int precision = curPrecisionCahce.getOrDefault(baseAccCurrencyId, 0);
                if (precision == 0) {
                    precision = getPrecision(baseAccCurrencyId);
                    curPrecisionCahce.put(baseAccCurrencyId, precision);
                }
                // Rounds to the precision of the record's accounting base currency, cached the
                // same way as in calculateAccAmt.
                BigDecimal accVerifyAmtBase = getAmtByExchangeRate(verifyAccAmt, exchangeRate, quotation, precision);
                entry.set("accverifyamtbase", accVerifyAmtBase);
                // Adding to the running total lets a later last entry on the same business record
                // subtract this amount as well.
                verifyAmtMap.put("accverifyamtbase", sumAccVerifyAmtBase.add(accVerifyAmtBase));
            }

        }

    }

    /**
     * Reads a currency's amtprecision through the cache-backed loader; an unknown id gives 0.
     */
    private int getPrecision(long currencyId) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "amtprecision",
                new QFilter[] { new QFilter("id", "=", currencyId) });
        return currency == null ? 0 : currency.getInt("amtprecision");
    }

    /**
     * Loads unverifyamt, accountoccamt and accountoccamtbase for the listed business records into
     * a map keyed by id. An empty list skips the query and returns an empty map. Repeated ids, and
     * 0 for unmatched entries, just find one row or none.
     */
    private Map<Long, Map<String, BigDecimal>> getBizRecordAmtMap(List<Long> difBaseCurBizBillIds) {
        Map<Long, Map<String, BigDecimal>> bizBillUnVerifyAmtMap = new HashMap<>(16);
        if (difBaseCurBizBillIds.size() > 0) {

            QFilter filter = new QFilter("id", "in", difBaseCurBizBillIds);
            DataSet bizRecords = QueryServiceHelper.queryDataSet("calculateAccVerfiyAmt", "tac_bizrecord",
                    "id,unverifyamt,accountoccamt,accountoccamtbase", filter.toArray(), null);

            for (Row row : bizRecords) {
                Map<String, BigDecimal> amtMap = new HashMap<>(4);
                amtMap.put("unverifyamt", row.getBigDecimal("unverifyamt"));
                amtMap.put("accountoccamt", row.getBigDecimal("accountoccamt"));
                amtMap.put("accountoccamtbase", row.getBigDecimal("accountoccamtbase"));
                bizBillUnVerifyAmtMap.put(row.getLong("id"), amtMap);
            }
            bizRecords.close();
        }
        return bizBillUnVerifyAmtMap;
    }

    private Map<Long, Map<String, BigDecimal>> getVerifyRecordAccAmtMap(List<Long> difBaseCurBizBillIds, List<Long> verifyRecordIds) {
        Map<Long, Map<String, BigDecimal>> VerifyAccAmtMap = new HashMap<>(16);
        if (difBaseCurBizBillIds.size() > 0) {
            // Sums entry accverifyamt and accverifyamtbase per bizrecordid over all verification
            // records except those being saved, so a record saved again does not count its own
            // earlier amounts.
            DataSet verifyRecords = QueryServiceHelper.queryDataSet("calculateAccVerfiyAmt", "tac_bizverifyrecord",
                    "entry.bizrecordid,entry.accverifyamt,entry.accverifyamtbase",
                    new QFilter("entry.bizrecordid", "in", difBaseCurBizBillIds).and(new QFilter("id", "not in", verifyRecordIds))
                            .toArray(),
                    null);
            for (Row row : verifyRecords) {
                Long bizRecordId = row.getLong("entry.bizrecordid");
                Map<String, BigDecimal> amtMap = VerifyAccAmtMap.get(bizRecordId);
                BigDecimal accVerifyAmt = row.getBigDecimal("entry.accverifyamt");
                BigDecimal accVerifyAmtBase = row.getBigDecimal("entry.accverifyamtbase");
                // The first row for a business record stores its values as read, and later rows
                // add to them.
                if (amtMap == null) {
                    amtMap = new HashMap<>(4);
                    amtMap.put("accverifyamt", accVerifyAmt);
                    amtMap.put("accverifyamtbase", accVerifyAmtBase);
                    VerifyAccAmtMap.put(bizRecordId, amtMap);
                } else {
                    amtMap.put("accverifyamt", amtMap.getOrDefault("accverifyamt", BigDecimal.ZERO).add(accVerifyAmt));
                    amtMap.put("accverifyamtbase", amtMap.getOrDefault("accverifyamtbase", BigDecimal.ZERO).add(accVerifyAmtBase));
                }
            }
            verifyRecords.close();
        }
        return VerifyAccAmtMap;
    }

    /**
     * Makes the loaded records carry every field the hooks above read or write, header fields such
     * as genmode, booktype and accbasecur among them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizrecordid");
        fieldKeys.add("verifyamt");
        fieldKeys.add("verifyamtbase");
        fieldKeys.add("verifydate");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("genmode");
        fieldKeys.add("currency");
        fieldKeys.add("basecurrency");
        fieldKeys.add("verifyrelation");
        fieldKeys.add("verifysite");
        fieldKeys.add("verifyamtdiff");
        fieldKeys.add("verifyamtbasediff");
        fieldKeys.add("account");
        fieldKeys.add("tacfunds");
        fieldKeys.add("dc");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcbillentryid");
        fieldKeys.add("acccurrency");
        fieldKeys.add("accbasecur");
        fieldKeys.add("booktype");
        fieldKeys.add("voucherrate");
        fieldKeys.add("voucherquotation");
        fieldKeys.add("srcbillentity");
        fieldKeys.add("srcbillno");
        fieldKeys.add("bizdate");
        fieldKeys.add("bookdate");
        fieldKeys.add("duedate");
        fieldKeys.add("quotation");
        fieldKeys.add("exchangerate");
        fieldKeys.add("billno_e");
        fieldKeys.add("accverifyamt");
        fieldKeys.add("accverifyamtbase");
        fieldKeys.add("amount");
        fieldKeys.add("customer");
        fieldKeys.add("supplier");
        fieldKeys.add("user");
        fieldKeys.add("isdeductamt");
        fieldKeys.add("srcsysbillid");

        // Dimension-config keys are loaded too, so matchAndAssign can copy them from the business
        // record.
        Map<String, String> dimConfig = TacBaseDataHelper.getDimensionConfig();
        fieldKeys.addAll(dimConfig.keySet());
    }

    /**
     * Serves both as the select list of the tac_bizrecord query and as the names matchAndAssign
     * copies. A field added here is queried, and it is copied wherever the entry has that
     * property. Dimension-config keys are included, and because this is a set, a key already
     * listed appears only once.
     */
    private Set<String> getSelector() {
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        fields.add("srcbillid");
        fields.add("srcbillentryid");
        fields.add("account");
        fields.add("tacfunds");
        fields.add("dc");
        fields.add("acccurrency");
        fields.add("accbasecur");
        fields.add("booktype");
        fields.add("voucherrate");
        fields.add("voucherquotation");
        fields.add("srcbillentity");
        fields.add("srcbillno");
        fields.add("bizdate");
        fields.add("bookdate");
        fields.add("duedate");
        fields.add("currency");
        fields.add("basecurrency");
        fields.add("quotation");
        fields.add("exchangerate");
        fields.add("billno");
        fields.add("adjustclassify");
        fields.add("amount");
        fields.add("customer");
        fields.add("supplier");
        fields.add("user");
        Map<String, String> dimConfig = TacBaseDataHelper.getDimensionConfig();
        fields.addAll(dimConfig.keySet());
        return fields;
    }

}
