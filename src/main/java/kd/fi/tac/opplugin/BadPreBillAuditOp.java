/*
 * Post-processes audited bad-debt provision bills. Bills flagged iswrittenoffbill are ignored. For
 * each remaining bill whose source tac_baddebtaccrue scheme has mode "1", a negated copy dated in
 * the next period is saved; when the scheme's redbillautoaudit is set, that copy is also submitted
 * and audited. Afterwards, every sub-entry of a non-period bill that links to a balance row has
 * its amounts written back through WriteBackBalanceImpl. Red copies are built before the balances
 * are written, so a failure while building them stops the write-back.
 */
package kd.fi.tac.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.business.balance.IWriteBackBalance;
import kd.fi.tac.business.balance.WriteBackBalanceImpl;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.utils.CommonUtils;

public class BadPreBillAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BadPreBillAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These keys cover what disposeBalance and generateRedBill read from the audited entities:
        // srcschemeid, iswrittenoffbill, isperiod, balanceid and the _sub amounts.
        // buildRedBadPreBill reloads full bills and does not rely on them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("booktype");
        fieldKeys.add("periodtype");
        fieldKeys.add("period");
        fieldKeys.add("basecurrency");
        fieldKeys.add("currency");
        fieldKeys.add("srcschemeid");
        fieldKeys.add("standardamtbase");
        fieldKeys.add("curaccruedamtbase");
        fieldKeys.add("lastaccruedamtbase");
        fieldKeys.add("curaccrualamtbase");
        fieldKeys.add("subentry");
        fieldKeys.add("currency_sub");
        fieldKeys.add("account_sub");
        fieldKeys.add("accrualrate");
        fieldKeys.add("accrualrate_sub");
        fieldKeys.add("standardamt_sub");
        fieldKeys.add("standardamtbase_sub");
        fieldKeys.add("curaccruedamt_sub");
        fieldKeys.add("curaccruedamtbase_sub");
        fieldKeys.add("lastaccruedamt_sub");
        fieldKeys.add("lastaccruedamtbase_sub");
        fieldKeys.add("curaccrualamt_sub");
        fieldKeys.add("curaccrualamtbase_sub");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcbillentryid");
        fieldKeys.add("standardamt_e");
        fieldKeys.add("standardamt_e");
        fieldKeys.add("standardamtbase_e");
        fieldKeys.add("curaccruedamt_e");
        fieldKeys.add("curaccruedamtbase_e");
        fieldKeys.add("lastaccruedamt_e");
        fieldKeys.add("lastaccruedamtbase_e");
        fieldKeys.add("curaccrualamt_e");
        fieldKeys.add("curaccrualamtbase_e");
        fieldKeys.add("account");
        fieldKeys.add("currency");
        fieldKeys.add("quotation");
        fieldKeys.add("exchangerate");
        fieldKeys.add("remark_e");


        fieldKeys.add("section");
        fieldKeys.add("accrualtype");
        fieldKeys.add("exchangerate");
        fieldKeys.add("iswrittenoffbill");
        fieldKeys.add("isperiod");
        fieldKeys.add("balanceid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        e.getDataEntities();
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // buildRedBadPreBill marks its copies iswrittenoffbill. If such a copy passes through
        // here, for example on the auto-audit path, it is not reversed again and its balances are
        // not written back.
        Set<DynamicObject> badPreBills = Arrays.stream(entities).filter(bill -> !bill.getBoolean("iswrittenoffbill")).collect(Collectors.toSet());
        logger.info("generateRedBill start");
        generateRedBill(badPreBills);
        logger.info("generateRedBill end");
        // This runs only after generateRedBill returns without throwing. A missing source scheme
        // or a missing next period therefore leaves the balances untouched.
        disposeBalance(badPreBills);
    }

    /**
     * Builds one parameter map for each qualifying sub-entry and sends all of them in a single
     * writeBack call for the bad-debt accrual business type.
     */
    private void disposeBalance(Set<DynamicObject> badPreBills) {

        List<Map<String, Object>> paramList = new ArrayList<>(badPreBills.size());
        for (DynamicObject badPreBill : badPreBills) {
            boolean isperiod = badPreBill.getBoolean("isperiod");
            // Bills with isperiod set to true skip the balance write-back completely.
            if (isperiod) continue;
            DynamicObjectCollection entrys = badPreBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
                for (DynamicObject subEntry : subEntrys) {
                    long balanceId = subEntry.getLong("balanceid");
                    // Sub-entries whose balanceid CommonUtils treats as empty are skipped, so only
                    // sub-entries linked to a balance row produce a parameter.
                    if (CommonUtils.isEmpty(balanceId)) continue;
                    // The capacity of 7 matches the seven keys put into each map.
                    Map<String, Object> param = new HashMap<>(7);
                    param.put("id", balanceId);
                    // accruedamt and accamtbase take the current accrued amounts. acumaccamt and
                    // acumaccamtbase take the last accrued amounts.
                    param.put("accruedamt", subEntry.getBigDecimal("curaccruedamt_sub"));
                    param.put("accamtbase", subEntry.getBigDecimal("curaccruedamtbase_sub"));
                    param.put("acumaccamt", subEntry.getBigDecimal("lastaccruedamt_sub"));
                    param.put("acumaccamtbase", subEntry.getBigDecimal("lastaccruedamtbase_sub"));
                    // The neb value is the standard amount minus the current accrued amount. For
                    // example, standardamt_sub 1000 with curaccruedamt_sub 150 gives 850, and
                    // nebbase does the same with the base-currency amounts.
                    param.put("neb", subEntry.getBigDecimal("standardamt_sub").subtract(subEntry.getBigDecimal("curaccruedamt_sub")));
                    param.put("nebbase", subEntry.getBigDecimal("standardamtbase_sub").subtract(subEntry.getBigDecimal("curaccruedamtbase_sub")));
                    paramList.add(param);
                }
            }
        }
        // When no sub-entry qualified, for example because every bill is a period bill, no writer
        // is created.
        if (paramList.size() > 0) {
            IWriteBackBalance writeBackBalance = new WriteBackBalanceImpl();
            writeBackBalance.writeBack(TacBizEnum.BADDEBTACCRUE.getValue(), paramList, true);
        }
    }

    /**
     * All source schemes are fetched in one cached load. Each bill is then placed into exactly one
     * of two id sets, or into neither, based on its scheme.
     */
    private void generateRedBill(Set<DynamicObject> badPreBills) {

        Set<Long> srcSchemeIds = new HashSet<>(badPreBills.size());
        for (DynamicObject bill : badPreBills) {
            srcSchemeIds.add(bill.getLong("srcschemeid"));
        }
        // The result is keyed by the scheme's primary key, and the loop below looks each scheme up
        // by the bill's srcschemeid.
        Map<Object, DynamicObject> badDebtAccrueMap = BusinessDataServiceHelper.loadFromCache("tac_baddebtaccrue", "id,org,booktype,periodtype,period,isperiod,mode,redbillautoaudit"
                , new QFilter[]{new QFilter("id", "in", srcSchemeIds)});

        Set<Long> needBuildRedBillIds = new HashSet<>(badPreBills.size());
        Set<Long> needBuildRedBillAndAuditIds = new HashSet<>(badPreBills.size());
        for (DynamicObject bill : badPreBills) {
            long schemeId = bill.getLong("srcschemeid");
            DynamicObject badDebtAccrue = badDebtAccrueMap.get(schemeId);
            // A single bill with no matching scheme aborts the whole operation before any red bill
            // is built.
            if (ObjectUtils.isEmpty(badDebtAccrue)) {
                throw new KDBizException(ResManager.loadKDString("源方案不存在,请检查。", "GetBalanceMainProcessor_2", "fi-tac", new Object[0]));
            }
            String accrualMode = badDebtAccrue.getString("mode");
            // Only mode "1" schemes produce a red copy. Bills under any other mode are left out of
            // both sets.
            if ("1".equals(accrualMode)) {
                boolean redbillautoaudit = badDebtAccrue.getBoolean("redbillautoaudit");
                if (redbillautoaudit) {
                    // The continue keeps an auto-audit bill out of the plain set, so no bill is
                    // copied twice.
                    needBuildRedBillAndAuditIds.add(bill.getLong("id"));
                    continue;
                }
                needBuildRedBillIds.add(bill.getLong("id"));
            }
        }
        logger.info("generateRedBill needBuildRedBillIds：" + needBuildRedBillIds);
        logger.info("generateRedBill needBuildRedBillIds：" + needBuildRedBillAndAuditIds);
        // Plain red copies are built before the auto-audited ones, and each call returns at once
        // when its set is empty.
        buildRedBadPreBill(needBuildRedBillIds, false);
        buildRedBadPreBill(needBuildRedBillAndAuditIds, true);
    }

    /**
     * The bills are reloaded in full by id, so every field can be cloned whatever keys were
     * prepared. Each clone becomes an unnumbered draft in the next period with negated amounts,
     * and all clones are saved through the tac_badprebill save operation.
     */
    private void buildRedBadPreBill(Set<Long> billIds, boolean autoAudit) {
        if (billIds.size() == 0) return;
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_badprebill");

        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), entityType);
        List<DynamicObject> needSaveBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            CloneUtils clone = new CloneUtils(true, true);
            // The copy starts as a full clone of the original. The next lines clear billno, reset
            // billstatus to "A", and flag it as a written-off bill that is not yet vouchered.
            DynamicObject newBill = (DynamicObject) clone.clone(bill);

            newBill.set("billno", null);
            newBill.set("billstatus", "A");
            newBill.set("iswrittenoffbill", Boolean.TRUE);
            newBill.set("isvoucher", Boolean.FALSE);
            // The copy is placed in the period after the original's and booked on that period's
            // begindate. If no next period exists, the whole operation fails.
            DynamicObject nextPeriod = PeriodHelper.getNextPeriod(bill.getLong("period.id"));
            if (ObjectUtils.isEmpty(nextPeriod)) {
                throw new KDBizException(ResManager.loadKDString("不存在下一个期间，请维护会计期间后重试。", "PeriodHelper_0", "fi-tac", new Object[0]));
            }
            newBill.set("period", nextPeriod);
            newBill.set("bookdate", nextPeriod.getDate("begindate"));
            newBill.set("createtime", new Date());
            newBill.set("creator", RequestContext.get().getCurrUserId());
            // sourcebillid holds the original bill's id, which links the red copy back to the bill
            // it offsets.
            newBill.set("sourcebillid", bill.getLong("id"));
            Set<String> needNegateBigDecimalFields = getNeedNegateBigDecimalFields();
            DynamicObjectCollection entrys = newBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
                for (DynamicObject subEntry : subEntrys) {
                    // Six amounts are negated; for example, curaccrualamt_sub 200 becomes -200, so
                    // the copy offsets the original. The last accrued amounts are zeroed rather
                    // than negated, and balanceid is set to 0 so the copy carries no balance link.
                    for (String needNegateBigDecimalField : needNegateBigDecimalFields) {
                        subEntry.set(needNegateBigDecimalField, subEntry.getBigDecimal(needNegateBigDecimalField).negate());
                    }
                    subEntry.set("lastaccruedamt_sub", BigDecimal.ZERO);
                    subEntry.set("lastaccruedamtbase_sub", BigDecimal.ZERO);
                    subEntry.set("balanceid", 0L);
                }
            }
            // Totals are recomputed from the negated sub-entries before saving. BadPreBillSaveOp
            // calls the same helper.
            BadDebtAccrueHelper.setAmtFieldSum(newBill);
            needSaveBills.add(newBill);
        }

        // The copies go through the save operation rather than a direct save, and assertResult
        // checks the outcome before any submit.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save"
                , "tac_badprebill"
                , needSaveBills.toArray(new DynamicObject[0])
                , OperateOption.create());
        TacHelper.assertResult(saveResult);
        // Submit runs only on the ids that saved successfully, and audit only on the ids that
        // submitted successfully. Each step is checked with assertResult, and the same option
        // object is passed to both calls.
        if (autoAudit) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("WF", "false");
            option.setVariableValue("ishasright", "true");

            OperationResult submitResult = OperationServiceHelper.executeOperate("submit"
                    , "tac_badprebill"
                    , saveResult.getSuccessPkIds().toArray()
                    , option);
            TacHelper.assertResult(submitResult);
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit"
                    , "tac_badprebill"
                    , submitResult.getSuccessPkIds().toArray()
                    , option);
            TacHelper.assertResult(auditResult);
        }
    }

    /**
     * A new set is built on every call. It holds the six amount fields that a red copy negates,
     * while the two last accrued fields are zeroed separately.
     */
    private Set<String> getNeedNegateBigDecimalFields() {
        Set<String> needNegateBigDecimalFields = new HashSet<>(6);
        needNegateBigDecimalFields.add("standardamt_sub");
        needNegateBigDecimalFields.add("standardamtbase_sub");
        needNegateBigDecimalFields.add("curaccruedamt_sub");
        needNegateBigDecimalFields.add("curaccruedamtbase_sub");
        needNegateBigDecimalFields.add("curaccrualamt_sub");
        needNegateBigDecimalFields.add("curaccrualamtbase_sub");
        return needNegateBigDecimalFields;
    }
}
