/*
 * Reverses verification records of tac_bizverifyrecord once the operation transaction ends. For
 * each record it looks up the account book by org and book type, picks the book's comparison
 * period, and sorts the record into one of three id lists: records to delete, source records whose
 * written-off flag must be restored, and records that get a red reversal record. The lists are
 * then processed in a fixed order: red records first, then deletions, then flag repairs.
 * onPreparePropertys supplies the fields this sorting reads.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.helper.VerifyServiceHelper;
import kd.fi.tac.opplugin.validator.UnVerifyValidator;

/**
 * 标准反核销
 */
public class BizVerifyRecordUnVerifyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validation runs before the transaction events, so endOperationTransaction only sees
        // records that UnVerifyValidator accepted.
        e.addValidator(new UnVerifyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

    }

    /**
     * 核销日期与账簿当前期间（未结束初始化时为启用期间）为同一期间且未生成凭证的核销记录直接删除，
     * 若被删除的记录为红冲记录，则恢复其源核销记录的已红冲标识；
     * <p>
     * 其余核销记录生成红字核销记录。
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        // The sets drop duplicate org ids and record ids, so the book and voucher lookups each run
        // once per batch rather than once per record.
        Set<Long> orgIds = new HashSet<>(entities.length);
        Set<Long> verifyRecordIds = new HashSet<>(entities.length);
        for (DynamicObject verifyRecord : entities) {
            orgIds.add(verifyRecord.getLong("org.id"));
            verifyRecordIds.add(verifyRecord.getLong("id"));
        }
        // The map is read with keys of the form orgId_booktypeId, so org 10 with book type 2 is
        // looked up as "10_2".
        Map<String, DynamicObject> tacBooks = BookHelper.getTacBooks(orgIds, false);
        // A record whose id is in this set is never deleted, even in the current period; it always
        // falls to the red-record branch.
        Set<Long> isVoucherBillIds = TacHelper.getIsVoucherBillIds("tac_bizverifyrecord", verifyRecordIds);
        List<Long> needWrittenOffIds = new ArrayList<>(verifyRecordIds.size());
        List<Long> needDeleteIds = new ArrayList<>(verifyRecordIds.size());
        List<Long> needRepairRedLogoIds = new ArrayList<>(verifyRecordIds.size());
        for (DynamicObject verifyRecord : entities) {
            String bookTypeName = verifyRecord.getString("booktype.name");
            String orgName = verifyRecord.getString("org.name");
            Date verifyDate = verifyRecord.getDate("verifydate");
            String uniqueKey = verifyRecord.getLong("org.id") + "_" + verifyRecord.getLong("booktype.id");
            DynamicObject tacBook = tacBooks.get(uniqueKey);
            if (tacBook == null) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：找不到往来账簿，请先创建往来账簿。",
                                        "BizVerifyRecordUnVerifyOp_0", "fi-tac"),
                                orgName, bookTypeName
                        ));
            }
            // A finished book is compared against its current period. An unfinished one is
            // compared against its start period, which must be set, or the whole operation fails
            // with a message naming the org and book type.
            boolean finish = tacBook.getBoolean("finish");
            DynamicObject period;
            if (finish) {
                period = tacBook.getDynamicObject("curperiod");
            } else {
                period = tacBook.getDynamicObject("startperiod");
                if (ObjectUtils.isEmpty(period)) {
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString(
                                            "核算组织“%1$s”、账簿类型“%2$s”：请设置往来账簿的启用期间。",
                                            "BizVerifyRecordUnVerifyOp_1", "fi-tac"),
                                    orgName, bookTypeName
                            ));
                }
            }
            boolean isSamePeriod = VerifyServiceHelper.isSamePeriod(verifyDate, period);
            long verifyRecordId = verifyRecord.getLong("id");
            // Example: a record dated in the book's comparison period and absent from
            // isVoucherBillIds is deleted. The same record dated in an earlier period, or present
            // in the set, gets a red record instead.
            if (isSamePeriod && !isVoucherBillIds.contains(verifyRecordId)) {
                needDeleteIds.add(verifyRecordId);
                //检查关联的红冲的数据是否需要修复
                boolean isWrittenOff = verifyRecord.getBoolean("iswrittenoff");
                // A deleted record that was itself a red record releases its source. Its
                // srcverifyrecordid is queued so that the source's hadwrittenoff flag is cleared,
                // and an id of 0 means there is no source and is skipped. For example, deleting
                // record 5 with source 3 clears the flag on record 3.
                if (isWrittenOff) {
                    long srcVerifyRecordId = verifyRecord.getLong("srcverifyrecordid");
                    if (srcVerifyRecordId != 0) {
                        needRepairRedLogoIds.add(srcVerifyRecordId);
                    }
                }
            } else {
                needWrittenOffIds.add(verifyRecordId);
            }
        }

        // Each step runs only when its list is non-empty, so a batch in which every record is
        // deleted never calls the red-record builder.
        if (needWrittenOffIds.size() > 0) {
            VerifyServiceHelper.buildRedVerifyRecords(needWrittenOffIds);
        }

        if (needDeleteIds.size() > 0) {
            deleteVerifyRecords(needDeleteIds);
        }
        if (needRepairRedLogoIds.size() > 0) {
            updateVerifyRecords(needRepairRedLogoIds);
        }
    }

    /**
     * Loads only the hadwrittenoff field of the queued source records, sets it to false on each
     * and saves them in one call.
     */
    private void updateVerifyRecords(List<Long> needRepairRedLogoIds) {
        DynamicObject[] verifyRecords = BusinessDataServiceHelper.load(
                "tac_bizverifyrecord",
                "hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", needRepairRedLogoIds)}
        );
        for (DynamicObject verifyRecord : verifyRecords) {
            verifyRecord.set("hadwrittenoff", false);
        }
        SaveServiceHelper.save(verifyRecords);
    }

    private void deleteVerifyRecords(List<Long> needDeleteIds) {
        // Deletion goes through the platform delete operation rather than a direct delete, with
        // ishasright set to true in the option. The operation result is passed to
        // TacHelper.assertResult.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate(
                "delete",
                "tac_bizverifyrecord",
                needDeleteIds.toArray(),
                option
        );
        TacHelper.assertResult(saveResult);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds fields so they are loaded onto the operation's entities. verifydate, booktype,
        // iswrittenoff and srcverifyrecordid are read by endOperationTransaction and would be
        // absent without these entries.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizrecordid");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("hadwrittenoff");
        fieldKeys.add("verifyamt");
        fieldKeys.add("verifyamtbase");
        fieldKeys.add("verifyamtdiff");
        fieldKeys.add("verifyamtbasediff");
        fieldKeys.add("accverifyamt");
        fieldKeys.add("accverifyamtbase");
        fieldKeys.add("verifydate");
        fieldKeys.add("booktype");
        fieldKeys.add("org");
        fieldKeys.add("genmode");
        fieldKeys.add("srcverifyrecordid");
        fieldKeys.add("billno_e");
        fieldKeys.add("billno");
    }

}
