/*
 * Checks new business verification records against the stored business records they point to
 * before they are saved. validate collects source bill ids, source entry ids and org ids from new
 * bills, and BizRecordDisposer accumulates dispose amounts per entry. One query then returns the
 * records, keyed by source bill id, source entry id and tacfunds. matchValidate uses that map to
 * check records, accounts, books and periods. afterDisposeValidate checks the unverified amounts
 * left once the dispose amounts are subtracted. The id of every record found is appended to the
 * list given to the constructor.
 */
package kd.fi.tac.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.bizrecord.BizRecordDisposer;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.pojo.DisposeParam;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.StringUtils;

/**
 * Holds two pieces of state across calls: the caller's id list, which it fills, and a cache of
 * book type names.
 */
public class BizVerifyRecordMatchValidator extends AbstractValidator {

    /**
     * Caller-owned list that queryBizRecord appends each matched record id to, so it must be
     * mutable; ids are added without checking for duplicates.
     */
    private List<Long> bizRecordIds;
    /**
     * Cache from book type id to name, kept for the life of the validator, so each book type is
     * loaded from cache at most once per instance.
     */
    private Map<Long,String> bookTypeNameMap = new HashMap<>(2);

    public BizVerifyRecordMatchValidator(List<Long> bizRecordIds) {
        this.bizRecordIds = bizRecordIds;
    }

    @Override
    public void validate() {
        Set<String> srcBillIds = new HashSet<>(16);
        Set<String> srcBillEntryIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);

        // 校验处置金额是否超金额或方向不一致
        Map<String, DisposeParam> disposeParamMap = new HashMap<>(16);
        BizRecordDisposer disposer = new kd.fi.tac.business.bizrecord.BizRecordDisposer();

        // Only bills not yet in the database contribute ids and dispose amounts here.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 仅针对新增单据进行判断
            if (bill.getDataEntityState().getFromDatabase()){
                continue;
            }

            String genMode = bill.getString("genmode");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
               // The generation-mode test sits inside the entry loop but depends only on the bill,
               // so bills from a verify scheme or manual verification add no ids or dispose
               // amounts, though their org id is still added.
               if ("tac_verifyscheme".equals(genMode) || "tac_manualverify".equals(genMode)) {
                    continue;
                }

                String srcBillId = entry.getString("srcbillid");
                String srcBillEntryId = entry.getString("srcbillentryid");
                srcBillIds.add(srcBillId);
                srcBillEntryIds.add(srcBillEntryId);
                disposer.buildDisposeParam(disposeParamMap, entry);
            }
        }

        // With no source ids there is nothing to query, and both later checks are skipped
        // entirely.
        if (srcBillIds.size() == 0) {
            return;
        }

        // The query must run first: both checks read the same map, whose keys take the form
        // srcbillid_srcbillentryid_tacfunds.
        Map<String, Map<String, Object>> bizRecordInfo = queryBizRecord(srcBillIds, srcBillEntryIds, orgIds);
        matchValidate(bizRecordInfo, orgIds);
        afterDisposeValidate(bizRecordInfo, disposeParamMap);
    }

    /**
     * 判断当前处置金额，在填报处置金额之后是否正常
     * @param bizRecordInfos
     * @param disposeParamMap
     */
    private void afterDisposeValidate(Map<String, Map<String, Object>> bizRecordInfos, Map<String, DisposeParam> disposeParamMap) {
        Map<String,String> errMsgMap = new HashMap<>(16);
        // Walks the queried records rather than the bill entries, looking each one's dispose
        // parameters up by the same key; records without a dispose entry are skipped.
        for (Map.Entry<String, Map<String, Object>> bizRecordEntrySet : bizRecordInfos.entrySet()) {
            String uniqueKey = bizRecordEntrySet.getKey();
            Map<String, Object> bizRecordInfo = bizRecordEntrySet.getValue();
            DisposeParam disposeParam = disposeParamMap.get(uniqueKey);
            if (ObjectUtils.isEmpty(bizRecordInfo) || ObjectUtils.isEmpty(disposeParam)) {
                continue;
            }

            BigDecimal amount = getAmount(bizRecordInfo, "amount");
            BigDecimal amountBase = getAmount(bizRecordInfo, "amountbase");
            BigDecimal unVerifyAmt = getAmount(bizRecordInfo, "unverifyamt");
            BigDecimal unVerifyAmtBase = getAmount(bizRecordInfo, "unverifyamtbase");
            // Subtracting the amount being disposed gives the unverified balance this save would
            // leave behind.
            unVerifyAmt = unVerifyAmt.subtract(disposeParam.getVerifyAmt());
            unVerifyAmtBase = unVerifyAmtBase.subtract(disposeParam.getVerifyAmtBase());

            // Fails when the balance and the amount have opposite signs (negative product) or when
            // the balance exceeds the amount in size. Example: amount 100, unverified 30, verify
            // 50 gives -20, product -2000, error; verify -80 gives 110 > 100, error. An amount of
            // 0 passes the sign test but fails on size for any nonzero balance.
            if (unVerifyAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0 || unVerifyAmt.abs().compareTo(amount.abs()) > 0) {
                String msg = ResManager.loadKDString("操作后检查业务记录“%s”反写异常，未核销金额与金额方向不一致或超过金额。",
                        "BizVerifyRecordMatchValidator_11", "fi-tac",
                        bizRecordInfo.get("billno"));
                errMsgMap.put(uniqueKey,msg);
            } else if (unVerifyAmtBase.multiply(amountBase).compareTo(BigDecimal.ZERO) < 0 || unVerifyAmtBase.abs().compareTo(amountBase.abs()) > 0) {
                String msg = ResManager.loadKDString("操作后检查业务记录“%s”反写异常，未核销金额（本位币）与金额（本位币）方向不一致或超过金额（本位币）。",
                        "BizVerifyRecordMatchValidator_12", "fi-tac",
                        bizRecordInfo.get("billno"));
                errMsgMap.put(uniqueKey,msg);
            }
        }

        if (errMsgMap.size() > 0) {
            // Maps each failed key back to every bill entry with the same triple key; unlike
            // validate, this loop does not skip bills already in the database.
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject bill = dataEntity.getDataEntity();
                String genMode = bill.getString("genmode");
                String srcSysBillId = bill.getString("srcsysbillid");
                if ("tac_verifyscheme".equals(genMode) || "tac_manualverify".equals(genMode)) {
                    continue;
                }
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    String srcBillId = entry.getString("srcbillid");
                    String srcBillEntryId = entry.getString("srcbillentryid");
                    String uniqueKey = srcBillId + "_" + srcBillEntryId + "_"
                            + entry.getString("tacfunds");
                    String errMsg = errMsgMap.get(uniqueKey);
                    if (!CommonUtils.isEmpty(errMsg)){
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s:%2$s",
                                "BizVerifyRecordMatchValidator_13", "fi-tac",
                                new Object[0]), getMsgHead(srcSysBillId, srcBillId, srcBillEntryId),errMsg));
                    }
                }
            }
        }
    }

    /**
     * Runs over every data entity, with no skip for stored bills or generation mode. Any error
     * returned by a continue skips only the rest of that bill.
     */
    private void matchValidate(Map<String, Map<String, Object>> bizRecordInfos, Set<Long> orgIds) {
        // Books are keyed orgId_bookTypeId, matching the lookup below.
        Map<String, DynamicObject> tacBooks = BookHelper.getTacBooks(orgIds, false);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org.id");
            String srcSysBillId = bill.getString("srcsysbillid");

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");

            // bookTypeId carries over between entries: the last nonzero book type seen in the bill
            // wins, and an entry with type 0 inherits the one before it. srcBillId ends up holding
            // the last entry's value for the period messages.
            long bookTypeId = 0L;
            String srcBillId="";

            for (DynamicObject entry : entrys) {
                srcBillId = entry.getString("srcbillid");
                String srcBillEntryId = entry.getString("srcbillentryid");
                String key = srcBillId + "_" + srcBillEntryId + "_"
                        + entry.getString("tacfunds");
                Map<String, Object> bizRecordInfo = bizRecordInfos.get(key);
                if (bizRecordInfo == null) {
                    addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s:未找到对应的业务记录，保存失败。",
                            "BizVerifyRecordMatchValidator_0", "fi-tac",
                            new Object[0]), getMsgHead(srcSysBillId, srcBillId, srcBillEntryId)));
                    continue;
                }

                String adjustClassify = (String)bizRecordInfo.get("adjustclassify");
                long matchBookTypeId = (Long)bizRecordInfo.get("booktype");
                if (matchBookTypeId != 0) {
                    bookTypeId = matchBookTypeId;
                }

                long accountId = (Long)bizRecordInfo.get("account");
                // A missing book type or account is an error only for an empty adjustment
                // classification or REVADJ; any other classification is let through.
                if (bookTypeId == 0 || accountId == 0) {
                    if (StringUtils.isEmpty(adjustClassify)) {
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s:存在特殊业务分类为空并且科目为空的业务记录。若业务记录由业务模块传入，请先对业务记录获取往来科目；若由异构系统传入，请调整业务记录接口赋值。",
                                "BizVerifyRecordMatchValidator_1", "fi-tac",
                                new Object[0]), getMsgHead(srcSysBillId, srcBillId, srcBillEntryId)));
                    } else if ("REVADJ".equals(adjustClassify)) {
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s:存在特殊业务分类为收入调整并且科目为空的业务记录。若业务记录由业务模块传入，请先对业务记录获取往来科目；若由异构系统传入，请调整业务记录接口赋值。",
                                "BizVerifyRecordMatchValidator_2", "fi-tac",
                                new Object[0]), getMsgHead(srcSysBillId, srcBillId, srcBillEntryId)));
                    }
                }
            }

            // The book and period checks run once per bill, after all entries have been checked,
            // and only if some record supplied a book type.
            if (bookTypeId != 0L) {
                DynamicObject tacBook = tacBooks.get(orgId + "_" + bookTypeId);
                String orgName = bill.getString("org.name");
                String bookTypeName = bookTypeNameMap.get(bookTypeId);
                if (bookTypeName==null){
                    DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id,name",
                            new QFilter[] {new QFilter("id", "=", Long.valueOf(bookTypeId))});
                    if(null==bookType){
                        addErrorMessage(dataEntity, ResManager.loadKDString("账簿类型不存在，请检查。",
                                "BizVerifyRecordMatchValidator_3", "fi-tac",new Object[0]));
                        // An unknown book type is reported without a source head and skips the
                        // rest of this bill.
                        continue;
                    }
                    bookTypeName=bookType.getString("name");
                    bookTypeNameMap.put(bookTypeId,bookTypeName);
                }
                if(tacBook==null){
                    addErrorMessage(dataEntity,String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：找不到账簿，请先创建往来账簿。",
                            "BizVerifyRecordMatchValidator_4", "fi-tac", new Object[0]),
                            orgName,bookTypeName));
                    continue;
                }
                DynamicObject startPeriod = tacBook.getDynamicObject("startperiod");
                if(null==startPeriod){
                    addErrorMessage(dataEntity,String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：请先设置启用期间。",
                            "BizVerifyRecordMatchValidator_5", "fi-tac",new Object[0]),
                            orgName,bookTypeName));
                    continue;
                }

                DynamicObject curPeriod = tacBook.getDynamicObject("curperiod");
                // With no current period set, the date check is skipped and the bill passes.
                if (null != curPeriod) {
                    long startPeriodId = startPeriod.getLong("id");
                    long curPeriodId = curPeriod.getLong("id");
                    Date verifyDate = bill.getDate("verifydate");
                    // A verify date before the current period's start is refused. When the start
                    // period is still the current period, that date falls in the opening balance;
                    // otherwise it falls in an already closed period.
                    if (verifyDate.before(curPeriod.getDate("begindate"))) {
                        if (startPeriodId == curPeriodId) {
                            addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s：不允许新增期初的核销记录。",
                                    "BizVerifyRecordMatchValidator_6", "fi-tac",
                                    new Object[0]), getMsgHead(srcSysBillId, srcBillId, null)));
                        } else {
                            addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s：不允许新增已关账期间的业务核销记录。",
                                    "BizVerifyRecordMatchValidator_7", "fi-tac",
                                    new Object[0]), getMsgHead(srcSysBillId, srcBillId, null)));
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds the message prefix. A source-system bill id takes priority and hides the entry id;
     * otherwise the entry id is shown only when non-empty. The period checks pass null to get the
     * bill-only form.
     */
    private String getMsgHead(String srcSysBillId, String srcBillId, String srcBillEntryId) {
        if (!CommonUtils.isEmpty(srcSysBillId)) {
            return String.format(ResManager.loadKDString("来源系统单据ID为%1$s,来源单据ID为%2$s的业务核销记录",
                    "BizVerifyRecordMatchValidator_8", "fi-tac",
                    new Object[0]), srcSysBillId, srcBillId);
        } else if (CommonUtils.isEmpty(srcBillEntryId)) {
            return String.format(ResManager.loadKDString("来源单据ID为%1$s的业务核销记录",
                    "BizVerifyRecordMatchValidator_9", "fi-tac",
                    new Object[0]), srcBillId);
        } else {
            return String.format(ResManager.loadKDString("来源单据ID为%1$s，来源单据分录ID为%2$s的业务核销记录",
                    "BizVerifyRecordMatchValidator_10", "fi-tac",
                    new Object[0]), srcBillId, srcBillEntryId);
        }
    }

    private Map<String, Map<String, Object>> queryBizRecord(Set<String> srcBillIds, Set<String> srcBillEntryIds,
                                                            Set<Long> orgIds) {
        Map<String, Map<String, Object>> bizRecordInfos = new HashMap<>(16);
        // The three IN filters are independent, so the query can return rows whose bill id and
        // entry id come from different entries. Such rows only add map keys that no entry looks
        // up, but their ids still go into bizRecordIds.
        QFilter filter = new QFilter("srcbillid", "in", srcBillIds);
        filter.and(new QFilter("org", "in", orgIds));
        filter.and(new QFilter("srcbillentryid", "in", srcBillEntryIds));

        DataSet bizRecords = QueryServiceHelper.queryDataSet("matchbiz", "tac_bizrecord",
                String.join(",", getSelector()), filter.toArray(), null);
        try {
            // If two rows share a key, the later row overwrites the earlier one in the map.
            for (Row row : bizRecords) {
                Long bizRecordId = row.getLong("id");
                this.bizRecordIds.add(bizRecordId);
                Map<String, Object> recordMap = new HashMap<>(8);
                recordMap.put("account", row.getLong("account"));
                recordMap.put("bookdate", row.getDate("bookdate"));
                recordMap.put("booktype", row.getLong("booktype"));
                recordMap.put("tacfunds", row.getString("tacfunds"));
                recordMap.put("adjustclassify", row.getString("adjustclassify"));
                // Amounts are stored as strings and turned into numbers by getAmount.
                recordMap.put("unverifyamt", row.getString("unverifyamt"));
                recordMap.put("unverifyamtbase", row.getString("unverifyamtbase"));
                recordMap.put("amount", row.getString("amount"));
                recordMap.put("amountbase", row.getString("amountbase"));
                recordMap.put("billno", row.getString("billno"));
                // The key must match the srcbillid_srcbillentryid_tacfunds form that matchValidate and
                // afterDisposeValidate build from bill entries.
                bizRecordInfos.put(
                        row.getString("srcbillid") + "_" + row.getString("srcbillentryid") + "_"
                                + row.getString("tacfunds"),
                        recordMap);
            }
        } finally {
            bizRecords.close();
        }
        return bizRecordInfos;
    }

    /**
     * Fields of the record that the query reads. Their order follows the HashSet and is
     * unspecified, which does not matter because rows are read by name.
     */
    private Set<String> getSelector() {
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        fields.add("srcbillid");
        fields.add("srcbillentryid");
        fields.add("account");
        fields.add("tacfunds");
        fields.add("booktype");
        fields.add("bookdate");
        fields.add("adjustclassify");
        fields.add("unverifyamt");
        fields.add("unverifyamtbase");
        fields.add("amount");
        fields.add("amountbase");
        fields.add("billno");
        return fields;
    }

    /**
     * A missing map or value counts as zero. A BigDecimal is returned as is, and anything else is
     * parsed from its string form, so a non-numeric value throws NumberFormatException.
     */
    private BigDecimal getAmount(Map<String,Object> rowMap,String field){
        if (ObjectUtils.isEmpty(rowMap)){
            return BigDecimal.ZERO;
        }
        Object value = rowMap.get(field);
        if (value == null){
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        return new BigDecimal(value.toString());
    }
}
