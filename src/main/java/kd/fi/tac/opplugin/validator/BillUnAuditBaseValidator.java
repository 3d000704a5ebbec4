/*
 * Guards un-audit of bills produced by a business scheme (the TacBizEnum passed in). validate
 * first gathers ids from the batch, then runs the checks in a fixed order. The red/source pairing
 * check throws and aborts the whole batch, so it runs first. Close-account, last-executed-period,
 * mutex-lock and bill/voucher checks then add per-record errors, and a record may collect several.
 * currentNode, looked up once in the constructor, supplies the scheme entity name used by the
 * period and bill checks.
 */
package kd.fi.tac.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizExecOrderHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.utils.StringUtils;

/**
 * 单据反审核检查器
 *
 *  1、红冲单不能与源单同时反审核
 *  2、已关账期间的单据不允许反审核
 *  3、仅允许反审核最后一个已执行期间的单据
 *  4、核算组织、账簿类型正在执行互斥业务时不允许反审核
 *  5、单据或其次月红冲单已生成凭证时不允许反审核
 *  6、源方案不存在，或红冲单非暂存态时不允许反审核
 */
public class BillUnAuditBaseValidator extends AbstractValidator {

    /**
     * Business type this instance guards; used for the node lookup and in message text.
     */
    private TacBizEnum tacBizEnum;
    /**
     * Execution-order node for the business; its "basedataEntity" entry names the scheme entity
     * queried later.
     */
    private Map<String, Object> currentNode;

    public BillUnAuditBaseValidator(TacBizEnum tacBizEnum) {
        this.tacBizEnum = tacBizEnum;
        currentNode = BizExecOrderHelper.getCurrentNode(tacBizEnum.getValue());
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> billIds = new HashSet<>(dataEntities.length);
        Set<Long> buleBillIds = new HashSet<>(dataEntities.length);
        Set<Long> sourceBillIds = new HashSet<>(dataEntities.length);
        Set<Long> srcSchemeIds = new HashSet<>(dataEntities.length);
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Long> bookTypeIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            billIds.add(data.getLong("id"));
            orgIds.add(data.getLong("org.id"));
            bookTypeIds.add(data.getLong("booktype.id"));
            srcSchemeIds.add(data.getLong("srcschemeid"));
            // Written-off (red) bills contribute their source bill id, other bills their own id,
            // so a shared id means a red bill and its source are in the same batch.
            if (data.getBoolean("iswrittenoffbill")) {
                sourceBillIds.add(data.getLong("sourcebillid"));
            } else {
                buleBillIds.add(data.getLong("id"));
            }
        }
        // Must run first: it throws KDBizException, stopping all later checks for every record
        // rather than marking one.
        validateRedAndSrcBothUnAudit(buleBillIds, sourceBillIds);
        validateCloseAccount(dataEntities, orgIds, bookTypeIds);
        validateLastPeriodBill(dataEntities, srcSchemeIds);
        validateBizMutext(dataEntities);
        validateBill(dataEntities, billIds, srcSchemeIds);
    }

    /**
     * 校验红冲单与源单不能同时反审核
     */
    protected void validateRedAndSrcBothUnAudit(Set<Long> buleBillIds,
                                                Set<Long> sourceBillIds){
        // If either set is empty no red/source pair can exist, so the intersection test is
        // skipped.
        if(ObjectUtils.isEmpty(buleBillIds) || ObjectUtils.isEmpty(sourceBillIds)){
            return;
        }
        boolean hasIntersection = buleBillIds.stream().anyMatch(sourceBillIds::contains);
        if(hasIntersection){
            throw new KDBizException(ResManager.loadKDString("红冲单不能与源单同时反审核。",
                    "BillUnAuditBaseValidator_0","fi-tac",
                    new Object[0]));
        }
    }

    /**
     * 关账校验
     */
    protected void validateCloseAccount(ExtendedDataEntity[] dataEntities, Set<Long> orgIds, Set<Long> bookTypeIds) {
        // Books are keyed "orgId_bookTypeId", and each bill is looked up by the same key.
        Map<String, DynamicObject> bookMap =
                BookHelper.getHadSetPeriodBook(orgIds, bookTypeIds, "org,booktype,curperiod");
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            long orgId = bill.getLong("org.id");
            long bookTypeId = bill.getLong("booktype.id");
            DynamicObject period = bill.getDynamicObject("period");
            DynamicObject tacBook = bookMap.get(orgId + "_" + bookTypeId);
            DynamicObject curPeriod = tacBook.getDynamicObject("curperiod");
            // A positive compare2period result, with the book's current period set, means the
            // bill's period lies before the book's current period and is treated as closed.
            if (!ObjectUtils.isEmpty(curPeriod) && PeriodHelper.compare2period(curPeriod, period) > 0) {
                addErrorMessage(entity,
                        ResManager.loadKDString("已关账，不允许反审核。",
                        "BillUnAuditBaseValidator_1","fi-tac",
                        new Object[0]));
            }
        }
    }

    protected void validateLastPeriodBill(ExtendedDataEntity[] dataEntities, Set<Long> srcSchemeIds) {
        // Only bills whose source scheme is among the returned last-executed schemes pass; any
        // other scheme id is reported.
        Set<Long> lastExecedSchemeIds = TacBaseDataHelper.getLastExecedSchemeIds(
                currentNode.get("basedataEntity").toString(), srcSchemeIds);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            if (!lastExecedSchemeIds.contains(bill.getLong("srcschemeid"))) {
                addErrorMessage(entity, String.format(
                        ResManager.loadKDString("仅允许反审核最后一个已%1$s期间的%2$s。",
                                "BillUnAuditBaseValidator_2","fi-tac",
                                new Object[0]),
                        tacBizEnum.getSimpleName(),
                        bill.getDataEntityType().getDisplayName()));
            }
        }
    }

    protected void validateBizMutext(ExtendedDataEntity[] dataEntities) {
        // Lock keys use the same "orgId_bookTypeId" form and are de-duplicated so the helper is
        // called once per batch.
        Set<String> lockKeys = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String lockKey = data.getLong("org.id") + "_" + data.getLong("booktype.id");
            lockKeys.add(lockKey);
        }

        Map<String, String> mutexMap = BizMutexLockHelper.getMutextBizname(lockKeys);
        // No running mutex business for any key means no record can fail, so the second pass is
        // skipped.
        if (ObjectUtils.isEmpty(mutexMap)){
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String lockKey = data.getLong("org.id") + "_" + data.getLong("booktype.id");
            String mutextBizname = mutexMap.get(lockKey);
            if (StringUtils.isNotEmpty(mutextBizname)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString(
                                "核算组织“%1$s”、账簿类型“%2$s”，正在执行“%3$s”操作，请稍后再试。",
                                "BizExecBaseValidator_5","fi-tac",
                                new Object[0]), data.getString("org.name"),
                                data.getString("booktype.name"), mutextBizname));
            }
        }
    }

    /**
     * 校验 生成的单据状态和是否已生成凭证
     */
    protected void validateBill(ExtendedDataEntity[] dataEntities, Set<Long> billIds, Set<Long> srcSchemeIds) {
        // Queries bills of the same entity whose source is one of the batch's bills, i.e. their
        // next-month red bills; try-with-resources closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryRedBill", entityKey,
                "id,billno,sourcebillid,billstatus",
                new QFilter[]{new QFilter("sourcebillid", "in", billIds)}, "")) {
            Set<Long> billStatusErrorIds = new HashSet<>(billIds.size());
            Map<Long, String> billIdToRedBillNo = new HashMap<>(billIds.size());
            Map<Long, Long> billIdToRedBillId = new HashMap<>(billIds.size());
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                // Red bill ids are added to billIds itself, so the voucher lookup below covers
                // both the bills and their red bills; e.g. bill 100 with red bill 200 becomes
                // {100, 200}.
                billIds.add(id);
                // Both maps are keyed by the source bill id, letting each batch bill find its red
                // bill's number and id.
                billIdToRedBillNo.put(row.getLong("sourcebillid"), row.getString("billno"));
                billIdToRedBillId.put(row.getLong("sourcebillid"), id);
                String billStauts = row.getString("billstatus");
                // Any red bill not in status "A" marks its source bill, which the mode check below
                // uses.
                if (!"A".equals(billStauts)) {
                    billStatusErrorIds.add(row.getLong("sourcebillid"));
                }
            }
            Set<Long> isVoucherBillIds = TacHelper.getIsVoucherBillIds(entityKey, billIds);
            // Schemes are loaded once for all source scheme ids and looked up per bill by
            // srcschemeid.
            Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache(
                    currentNode.get("basedataEntity").toString(),
                    "id,org,booktype,periodtype,period,isperiod,mode,redbillautoaudit",
                    new QFilter[]{new QFilter("id", "in", srcSchemeIds)});

            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject bill = entity.getDataEntity();
                long billId = bill.getLong("id");
                if (isVoucherBillIds.contains(billId)) {
                    addErrorMessage(entity,
                            ResManager.loadKDString("已生成凭证，不允许反审核。",
                                    "BillUnAuditBaseValidator_3","fi-tac",
                                    new Object[0]));
                }
                // Fires when the bill's red bill (traced through billIdToRedBillId) has a voucher,
                // naming the red bill's number.
                if (isVoucherBillIds.contains(billIdToRedBillId.get(billId))) {
                    addErrorMessage(entity,
                            ResManager.loadKDString("次月红冲单（单据编号%s）已生成凭证，不允许反审核。",
                                    "BillUnAuditBaseValidator_4","fi-tac",
                            new Object[]{billIdToRedBillNo.get(billId)}));
                }
                long srcSchemeId = bill.getLong("srcschemeid");
                DynamicObject scheme = schemeMap.get(srcSchemeId);
                // A missing source scheme is reported, and the mode check is skipped for that
                // bill.
                if (ObjectUtils.isEmpty(scheme)) {
                    addErrorMessage(entity, ResManager.loadKDString("源%s方案不存在,请检查。", "BillUnAuditBaseValidator_5",
                            "fi-tac", new Object[]{tacBizEnum.getName()}));
                } else {
                    String mode = scheme.getString("mode");
                    boolean redBillAutoAudit = scheme.getBoolean("redbillautoaudit");
                    // 红冲单不自动审核且模式为"1"时，红冲单须为暂存态
                    if (!redBillAutoAudit && "1".equals(mode)
                            && billStatusErrorIds.contains(billId)) {
                        addErrorMessage(entity,
                                ResManager.loadKDString("次月红冲单（单据编号%s）非暂存态，不允许反审核。",
                                        "BillUnAuditBaseValidator_6","fi-tac", new Object[]{billIdToRedBillNo.get(billId)}));
                    }
                }
            }
        }

    }
}
