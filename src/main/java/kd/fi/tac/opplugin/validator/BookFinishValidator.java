/*
 * Checks each book record that is to finish initialization. A record must have a start period and
 * must not be finished already. If it has opening business records, balances must exist for them.
 * No mutually exclusive business may be running on it, and it must reconcile with the general
 * ledger. validate gathers org and book type ids first so the general-ledger books load in one
 * batch, and reads a custom parameter that can skip reconciliation for all or some orgs. Each
 * record then runs through the checks in order and stops at the first failure, so it gets at most
 * one message.
 */
package kd.fi.tac.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.ParamInfoHelper;
import kd.fi.tac.common.helper.ReconcileHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 结束初始化校验
 *
 */
public class BookFinishValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BookFinishValidator.class);

    /** 忽略对账检查的组织id */
    private Set<Object> ignoreOrgIds = new HashSet<>(16);
    /** 所有组织都忽略对账检查 */
    private boolean ignoreAll = false;

    @Override
    public void validate() {
        // Sets drop duplicate ids, so ten records on the same org and book type add one org id and
        // one book type id to the batch lookup.
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Long> bookTypeIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            orgIds.add(data.getLong("org.id"));
            bookTypeIds.add(data.getLong("booktype.id"));
        }

        // 参数值: all 或 以逗号分隔的组织编码
        Object ignoreReconciliationCheckOrgs = ParamInfoHelper.getCustomParameter("ignoreReconciliationCheckOrgs");
        // A missing or empty parameter leaves ignoreAll false and ignoreOrgIds empty, so every org
        // goes through the reconciliation check.
        if (!ObjectUtils.isEmpty(ignoreReconciliationCheckOrgs)) {
            // Only the exact lowercase text "all" skips every org; any other value, such as "ALL",
            // is treated as a list of org codes.
            if ("all".equals(ignoreReconciliationCheckOrgs.toString())) {
                ignoreAll = true;

            } else {
                // 按组织编码查询组织id
                String[] ignoreOrgNumbers = ignoreReconciliationCheckOrgs.toString().split(",");

                // Codes are split on commas without trimming, so "A01,B02" looks up two codes
                // while "A01, B02" looks up "A01" and " B02"; codes that match no org add no key.
                List<Object> orgPks = QueryServiceHelper.queryPrimaryKeys(
                        "bos_org", new QFilter[] {
                                new QFilter("number", "in", ignoreOrgNumbers)
                        }, "", -1);
                // The keys are kept as plain objects, and the later contains test compares them
                // with the record's Long org id.
                ignoreOrgIds.addAll(orgPks);
            }
        }

        // Loaded once for all records and handed to every reconciliation pre-check, instead of one
        // query per record.
        Map<String, DynamicObject> glBookMap = ReconcileHelper.getGlBooks(orgIds, bookTypeIds);

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // Without a start period the other checks are skipped for this record, because they
            // all depend on the initialized book.
            if (CommonUtils.isEmpty(data.getDynamicObject("startperiod"))) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：请先进行启用期间设置。",
                                                              "BookFinishValidator_1", "fi-tac", new Object[0]),
                                                data.getString("org.name"),
                                                data.getString("booktype.name")));

            } else if (data.getBoolean("finish")) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：已启用，无需结束初始化。",
                                                              "BookFinishValidator_2", "fi-tac", new Object[0]),
                                                data.getString("org.name"),
                                                data.getString("booktype.name")));

            } else {
                // This org, book type and isperiod filter is reused for both the business-record
                // query and the balance query.
                boolean exist = false;
                QFilter filter = new QFilter("org", "=", data.getLong("org.id"));
                filter.and("booktype", "=", data.getLong("booktype.id"));
                filter.and("isperiod", "=", Boolean.TRUE);

                // Only records whose adjustclassify is a blank character count as opening business
                // records here.
                QFilter qFilter = new QFilter("adjustclassify", "=", ' ');
                DataSet bizRecords = QueryServiceHelper.queryDataSet("queryBizRecord", "tac_bizrecord", "id",
                        new QFilter[] {
                                filter, qFilter
                        }, "id");
                Set<Long> bizRecordIds = new HashSet<>(64);
                // The ids collected here drive the balance check; when there are none, the balance
                // check is skipped entirely.
                try {
                    bizRecords.forEach(e -> bizRecordIds.add(e.getLong("id")));
                } finally {
                    bizRecords.close();
                }
                // 存在期初业务记录时, 必须已生成往来余额
                if (bizRecordIds.size() > 0) {
                    qFilter = new QFilter("bizrecordid", "in", bizRecordIds);
                    // One balance row for any of these opening records is enough to pass.
                    exist = QueryServiceHelper.exists("tac_balance", new QFilter[] {
                            filter, qFilter
                    });

                    if (!exist) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：未进行往来余额初始化，请在期初往来余额列表获取余额后再试。",
                                                                      "BookFinishValidator_0", "fi-tac", new Object[0]),
                                                        data.getString("org.name"),
                                                        data.getString("booktype.name"),
                                                        data.getString("startperiod.name")));
                        // Skips the mutex and reconciliation checks, keeping this record to a
                        // single message.
                        continue;
                    }
                }

                // The lock key is "orgId_bookTypeId", so org 100 with book type 7 looks up
                // "100_7"; a non-empty name means that business is running on the book.
                String bizName = BizMutexLockHelper.getMutextBizname(data.get("org.id") + "_" + data.get("booktype.id"));
                if (!CommonUtils.isEmpty(bizName)) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：正在执行%3$s逻辑，请稍后再试。",
                                                                  "BookFinishValidator_3", "fi-tac", new Object[0]),
                                                    data.getString("org.name"),
                                                    data.getString("booktype.name"), bizName));
                } else {
                    // Reached only when every earlier check has passed.
                    reconciliationValidate(glBookMap, dataEntity, data);
                }
            }
        }
    }

    /**
     * 对账校验
     */
    private void reconciliationValidate(Map<String, DynamicObject> glBookMap, ExtendedDataEntity dataEntity,
            DynamicObject data) {
        // 参数 ignoreReconciliationCheckOrgs=all
        if (ignoreAll) {
            // With the "all" setting, both the pre-check and the general-ledger call are skipped
            // for every record.
            return;
        }

        // 组织在忽略对账检查的列表中
        if (ignoreOrgIds.contains(data.getLong("org.id"))) {
            // A listed org skips the same two steps as the "all" setting, but only for its own
            // records.
            return;
        }

        // An empty message means the reconciliation conditions are met; any text is the reason
        // they are not.
        String message = ReconcileHelper.beforeReconciliationValidate(data, glBookMap);
        if (!CommonUtils.isEmpty(message)) {
            String errMsg = String.format(
                    ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：%3$s，结束初始化失败，不满足对账条件。", "BookFinishValidator_4", "fi-tac",
                                            new Object[0]),
                    data.getString("org.name"), data.getString("booktype.name"), message);
            this.addErrorMessage(dataEntity, errMsg);

        } else {
            // The general-ledger service is called only after the pre-check has returned no
            // message.
            reconciliationVaildate(dataEntity, data);
        }
    }

    /**
     * 发起总账对账检查
     */
    private void reconciliationVaildate(ExtendedDataEntity dataEntity, DynamicObject data) {
        // The service result is only logged; success is shown by the absence of an exception.
        try {
            String openParam = ReconcileHelper.invokeReconciliationService(data);
            logger.info("ReconciliationService-execute result : " + openParam);

        } catch (KDBizException e) {
            String errMsg = String.format(
                    ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：与总账对账不平，请进行对账检查，结束初始化失败。", "BookFinishValidator_5",
                                            "fi-tac", new Object[0]),
                    data.getString("org.name"), data.getString("booktype.name"));
            this.addErrorMessage(dataEntity, errMsg);

        } catch (Exception e) {
            // Any other failure is rethrown with its message only, which ends validation for the
            // whole batch.
            throw new KDBizException(e.getMessage());
        }
    }
}
