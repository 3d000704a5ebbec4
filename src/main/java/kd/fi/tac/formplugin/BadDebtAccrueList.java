/*
 * Drives the bad-debt accrual scheme list by turning toolbar clicks on accrual, auto accrual and
 * accrual setting into checks on the selected rows, then into operations or a modal scheme form.
 * Single-row accrual runs the accrualvalidator operation, and its success opens the scheme form.
 * When that form closes, the handler either asks a zero-balance confirmation or reruns accrual
 * with ignorevalidator set, and a Yes on that confirmation re-invokes accrual through
 * confirmCallBack. The accrual operation itself either runs one row per batch or is replaced by a
 * batch engine with a progress window. Multi-row setting validation stores the selected org ids in
 * the page cache, and the scheme form later receives them.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.BizValidateHelper;
import kd.fi.tac.common.helper.ParamInfoHelper;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.StringUtils;
import kd.fi.tac.formplugin.common.TacBaseDataCommonList;

/**
 * 坏账计提方案列表
 */
public class BadDebtAccrueList extends TacBaseDataCommonList {

    /**
     * Handles only the three toolbar keys below; any other key passes through untouched.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "accrual": {
                accrual();
                break;
            }
            case "autoaccrual": {
                autoAccrual(evt);
                break;
            }
            case "accrualsetting": {
                // An empty message list means every check passed, so the scheme form opens with
                // isShowAccrual false; a single message becomes a tip, and several are joined by
                // newlines into one message box.
                final List<String> validateMsg = validateaAccrualSetting();
                if (ObjectUtils.isEmpty(validateMsg)) {
                    showForm(false);
                }else {
                    if (validateMsg.size() == 1) {
                        this.getView().showTipNotification(validateMsg.get(0));
                    }else {
                        this.getView().showMessage(null,String.join("\n", validateMsg), MessageTypes.Default);
                    }

                }
                break;
            }
        }

    }

    /**
     * Checks the permission for every selected row first and cancels the click on any error.
     * Otherwise the click is cancelled exactly when the zero-balance helper returns true.
     */
    private void autoAccrual(BeforeItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The permission item code is passed through unchanged, and a non-empty result is the
        // error text to show.
        String errMsg = BizValidateHelper.validatorPerm("tac_baddebtaccrue", "534WX3+8AN+Q",
                TacBizEnum.BADDEBTACCRUE.getSimpleName(), primaryKeyValues);
        if (!CommonUtils.isEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
            evt.setCancel(true);
            return;
        }
        evt.setCancel(BadDebtAccrueHelper.showZeroBalConfirm(getView(), "tac_baddebtaccrue", primaryKeyValues, "autoaccrual"));
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts by organization, book type and period descending, with isperiod ascending as the
        // last tie-breaker.
        e.setOrderBy("org desc,booktype desc,period desc,isperiod asc");
    }

    /**
     * 计提操作：按参数决定逐条执行或带进度的批量执行
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        if ("accrual".equals(key)) {

            // A null parameter, or any value other than the string false, takes the progress
            // branch, which replaces the standard operation.
            Object showBadDebtProgress = ParamInfoHelper.getCustomParameter("showProgress");
            if (showBadDebtProgress != null && "false".equals(showBadDebtProgress.toString())) { // 不显示进度时，每批只处理一条
                op.getOption().setVariableValue("batchop_batchsize","" + 1);
            } else {
                // Cancelling stops the framework's own accrual so that only the batch engine
                // processes the rows; the list refresh then comes from the progress close
                // callback.
                args.setCancel(true);
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Each parameter carries the org id, the book type id and the scheme id, one entry
                // per loaded scheme, for the engine's baddebtaccrue task.
                List<CommonParam> paramList = new ArrayList<>(primaryKeyValues.length);
                DynamicObject[] badDebtAccrues = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("tac_baddebtaccrue"));
                for (DynamicObject badDebtAccrue : badDebtAccrues) {
                    CommonParam param = new CommonParam();
                    param.put("org", badDebtAccrue.getLong("org.id"));
                    param.put("booktype", badDebtAccrue.getLong("booktype.id"));
                    param.put("badDebtAccrueId", badDebtAccrue.getLong("id"));
                    paramList.add(param);
                }
                try {
                    // Any failure from the engine is rethrown as a KDException carrying only the
                    // original message.
                    BatchFrameEngine batchFrameEngine = new BatchFrameEngine("baddebtaccrue");
                    batchFrameEngine.processWithProgress(this.getView(), null, paramList, new CloseCallBack(this, "progress"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new KDException(ex.getMessage());
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Both accrual and unaccrual reload the list so the execution status shows the new state.
        // A successful accrualvalidator opens the scheme form with accrual shown, continuing the
        // flow started in accrual().
        switch (e.getOperateKey()) {
            case "accrual":{
                getView().invokeOperation("refresh");
                break;
            }
            case "unaccrual":{
                getView().invokeOperation("refresh");
                break;
            }
            case "accrualvalidator":{
                if(e.getOperationResult().isSuccess()){
                    showForm(true);
                }
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // Only a Yes with callback id tac_baddebtaccrue continues, and the custom value tells
        // which flow asked.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "tac_baddebtaccrue") && isOK) {
            String customVaule = e.getCustomVaule();
            OperateOption operateOption = OperateOption.create();
            // The scheme-form flow (baddebtaccrual) skips validators, while auto accrual runs the
            // operation with default options.
            if ("baddebtaccrual".equals(customVaule)) {
                operateOption.setVariableValue("ignorevalidator","true");
            }
            getView().invokeOperation("accrual", operateOption);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // baddebtaccrual is the scheme form's close callback, and its return data is used as the
        // single primary key to confirm.
        if ("baddebtaccrual".equals(actionId)) {
            if(!ObjectUtils.isEmpty(returnData)){
                // When the helper returns false, accrual is invoked at once with ignorevalidator;
                // when it returns true, the rest is left to confirmCallBack.
                boolean isConfirmed = BadDebtAccrueHelper.showZeroBalConfirm(getView(), "tac_baddebtaccrue", new Object[]{returnData}, "baddebtaccrual");
                if (!isConfirmed) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ignorevalidator","true");
                    getView().invokeOperation("accrual", operateOption);
                }

            }else {
                this.getView().invokeOperation("refresh");
            }
        }else if ("progress".equals(actionId)) {
            // The batch progress window has closed, so the list is reloaded to show the results.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Both handled fields cancel the default link action and open their own form for the focused
     * row.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();

        // 执行状态
        if ("execstatus".equals(fieldName)) {
            // Opens the focused scheme read-only in a modal window.
            args.setCancel(true);
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("tac_baddebtaccrue");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }

        if ("period_name".equals(fieldName)) {
            args.setCancel(true);

            // Delegates to the inherited showBill with the scheme form, the focused key and
            // tac_badprebill.
            showBill("tac_baddebtaccrue", pkId, "tac_badprebill", TacBizEnum.BADDEBTACCRUE);
        }
    }

    /**
     * Never runs accrual directly but goes through accrualvalidator, whose success is picked up in
     * afterDoOperation.
     */
    private void accrual() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // More than one selected row is rejected with a hint pointing to auto accrual; zero or one
        // row goes on to the permission check.
        if (pks.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量计提，如需批量计提，请使用一键计提功能。", "BadDebtAccrueList_0", "fi-tac", new Object[0]));
        } else {
            String errMsg = BizValidateHelper.validatorPerm("tac_baddebtaccrue", "534WX3+8AN+Q",
                    TacBizEnum.BADDEBTACCRUE.getSimpleName(), pks);
            if (!CommonUtils.isEmpty(errMsg)) {
                this.getView().showErrorNotification(errMsg);
                return;
            }
            this.getView().invokeOperation("accrualvalidator");
        }
    }

    /**
     * Opens the scheme form in edit mode as a modal keyed on the first selected row, and registers
     * the baddebtaccrual close callback handled in closedCallBack.
     */
    private void showForm(boolean isShowAccrual){
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        BaseShowParameter fsp = new BaseShowParameter();
        fsp.setFormId("tac_baddebtaccrue");
        if (pks.length > 0) {
            fsp.setPkId(pks[0]);
        }
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setCaption(ResManager.loadKDString("坏账计提方案", "BadDebtAccrueList_2", "fi-tac", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, "baddebtaccrual"));
        // Only a multi-row selection passes mulorg and the cached org ids. On that path
        // validateaAccrualSetting writes the cache entry before the form opens, and the single-row
        // accrual path never needs it.
        if(pks.length>1){
            fsp.setCustomParam("mulorg", true);
            fsp.setCustomParam("orgIds",this.getPageCache().get("orgIds"));
        }
        fsp.setCustomParam("pks", Arrays.asList(pks));
        fsp.setCustomParam("isShowAccrual", isShowAccrual);
        this.getView().showForm(fsp);
    }

    /**
     * Collects user-facing messages, where an empty list means the selection may proceed. A
     * missing permission is not collected but thrown as a KDBizException.
     */
    private List<String> validateaAccrualSetting(){
        List<String> validateMsg = new ArrayList<>(4);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Returns at once with a single message when nothing is selected, so later steps can
        // assume at least one key.
        if (ObjectUtils.isEmpty(selectedRows)) {
            validateMsg.add(ResManager.loadKDString("请选择要执行的数据。", "BadDebtAccrueList_3", "fi-tac", new Object[0]));
            return validateMsg;
        }

        Object[] pks = selectedRows.getPrimaryKeyValues();
        // Loads only the fields the checks read, keyed by primary key so that rows can be looked
        // up in selection order below.
        Map<Object, DynamicObject> badDebtAccrueMap = BusinessDataServiceHelper.loadFromCache(
                "tac_baddebtaccrue", "org,periodtype,booktype,accounttable,execstatus,isperiod",
                new QFilter[]{
                        new QFilter("id","in", pks)
                });
        Collection<DynamicObject> badDebtAccrues = badDebtAccrueMap.values();
        String errPermMsg = BizValidateHelper.validatorPerm("tac_baddebtaccrue", "55KX48W+C59Q",
                ResManager.loadKDString("计提方案设置",
                        "BadDebtAccrueList_14", "fi-tac", new Object[0]),badDebtAccrues);
        if (!CommonUtils.isEmpty(errPermMsg)) {
            throw new KDBizException(errPermMsg);
        }

        // An execstatus of 1 on any selected scheme fails the check, and only one message is added
        // however many rows match.
        Optional<DynamicObject> hasExecuted = badDebtAccrues.stream().filter(badDebtAccrue -> "1".equals(badDebtAccrue.getString("execstatus"))).findAny();
        if (hasExecuted.isPresent()) {
            validateMsg.add(ResManager.loadKDString("请选择计提状态为“未计提”的数据。", "BadDebtAccrueList_4", "fi-tac", new Object[0]));
        }

        // Org ids follow selection order and skip keys that did not load. The list feeds the
        // account query and is cached for the scheme form.
        List<Long> orgIds = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject badDebtAccrue = badDebtAccrueMap.get(pk);
            if (!ObjectUtils.isEmpty(badDebtAccrue)) {
                orgIds.add(badDebtAccrue.getLong("org.id"));
            }
        }
        // Several schemes can be set together only when they share book type, period type, account
        // table and isperiod. Each mismatch adds a short condition to one combined message.
        if (pks.length > 1) {
            Set<Long> bookTypeIds = new HashSet<>(2);
            Set<Long> periodTypeIds = new HashSet<>(2);
            Set<Long> accountTableIds = new HashSet<>(2);
            Set<Boolean> isPeriodSet = new HashSet<>(2);
            for (DynamicObject badDebtAccrue : badDebtAccrues) {
                periodTypeIds.add(badDebtAccrue.getLong("periodtype.id"));
                bookTypeIds.add(badDebtAccrue.getLong("booktype.id"));
                accountTableIds.add(badDebtAccrue.getLong("accounttable.id"));
                isPeriodSet.add(badDebtAccrue.getBoolean("isperiod"));
            }
            List<String> errMsg = new ArrayList<>(8);
            if (bookTypeIds.size() > 1) {
                errMsg.add(ResManager.loadKDString("账簿类型相同", "BadDebtAccrueList_5", "fi-tac", new Object[0]));
            }
            if (periodTypeIds.size() > 1) {
                errMsg.add(ResManager.loadKDString("期间类型相同", "BadDebtAccrueList_6", "fi-tac", new Object[0]));
            }
            // 科目表部分相同部分不同是校验不通过的
            if (accountTableIds.size() > 1) {
                errMsg.add(ResManager.loadKDString("科目表相同", "BadDebtAccrueList_7", "fi-tac", new Object[0]));
                errMsg.add(ResManager.loadKDString("计提科目相同", "BadDebtAccrueList_8", "fi-tac", new Object[0]));
            }
            // With exactly one account table, every selected org needs a tac_account row under
            // that table, and no such row may be disabled.
            if (accountTableIds.size() == 1) {

                DataSet tacAccountDataSet = QueryServiceHelper.queryDataSet("qryTacAccountIdsByOrg","tac_account",
                        "id,number,enable,orgentry.applyorg",
                        new QFilter[]{
                                new QFilter("orgentry.applyorg","in", orgIds),
                                new QFilter("accounttable","in", accountTableIds)
                        }, null);
                Set<Long> applyOrgs = new HashSet<>(orgIds.size());
                Set<Long> tacAccountIds = new HashSet<>(orgIds.size());
                Set<String> unEnableNumberSet = new HashSet<>(orgIds.size());
                // Each row is one org entry of an account, so an account applying to two orgs adds
                // both orgs but one id.
                for (Row row : tacAccountDataSet) {
                    applyOrgs.add(row.getLong("orgentry.applyorg"));
                    tacAccountIds.add(row.getLong("id"));
                    boolean enable = row.getBoolean("enable");
                    if (!enable) {
                        unEnableNumberSet.add(row.getString("number"));
                    }
                }
                tacAccountDataSet.close();

                for (DynamicObject badDebtAccrue : badDebtAccrues) {
                    long orgId = badDebtAccrue.getLong("org.id");
                    if (!applyOrgs.contains(orgId)) {
                        validateMsg.add(String.format(ResManager.loadKDString("核算组织“%1$s”、科目表“%2$s”：往来科目不存在，请检查。", "BadDebtAccrueList_9", "fi-tac", new Object[0]), badDebtAccrue.getString("org.name"), badDebtAccrue.getString("accounttable.name") ));
                    }
                }

                if (unEnableNumberSet.size() > 0) {
                    validateMsg.add(ResManager.loadKDString("往来科目“%s”已禁用，请检查。", "BadDebtAccrueList_10", "fi-tac", String.join("、", unEnableNumberSet)));
                }

                // 勾选多个方案校验科目是否一致
                if (tacAccountIds.size() > 1 && unEnableNumberSet.size() == 0) {
                    // Maps each enabled account id to its entry accounts flagged ispartdebtacc. An
                    // account with no flagged entry still maps to an empty set.
                    Map<Long, Set<Long>> idToBadAccountIds = new HashMap<>(tacAccountIds.size());
                    DataSet dataSet = QueryServiceHelper.queryDataSet("qryTacAccountIdsById", "tac_account", "id,entry.account,entry.ispartdebtacc", new QFilter[]{
                            new QFilter("id", "in", tacAccountIds),
                            new QFilter("enable", "=", Boolean.TRUE)
                    }, null);
                    for (Row row : dataSet) {
                        long id = row.getLong("id");
                        Set<Long> accountIds = idToBadAccountIds.computeIfAbsent(id, k -> new HashSet<>());
                        boolean isPartDebtAcc = row.getBoolean("entry.ispartdebtacc");
                        if (isPartDebtAcc) {
                            accountIds.add(row.getLong("entry.account"));
                        }
                    }
                    dataSet.close();
                    // Compares every set with the first. For example, A with {1001, 1002} and B
                    // with {1001} differ, so the accrual-account condition is added.
                    boolean accountIsSame = true;
                    boolean isFirst = true;
                    Set<Long> firstSet = null;
                    for (Set<Long> accountIds : idToBadAccountIds.values()) {
                        if (isFirst) {
                            firstSet = accountIds;
                            isFirst = false;
                        } else {
                            if (!accountIds.equals(firstSet)) {
                                accountIsSame = false;
                                break;
                            }
                        }
                    }
                    if (!accountIsSame) {
                        errMsg.add(ResManager.loadKDString("计提科目相同", "BadDebtAccrueList_8", "fi-tac", new Object[0]));
                    }
                }
            }

            if (isPeriodSet.size() > 1) {
                errMsg.add(ResManager.loadKDString("期初相同", "BadDebtAccrueList_11", "fi-tac", new Object[0]));
            }
            // If book type and period type both differ, for example, one message lists both
            // conditions.
            if (errMsg.size() > 0) {
                validateMsg.add(ResManager.loadKDString("请选择满足以下条件的数据：%s", "BadDebtAccrueList_12", "fi-tac", String.join("、", errMsg)));
            }
        }

        // The lock check runs only after every other check passes. Each org and book type pair is
        // looked up under a key such as 100_7 for org 100 and book type 7, and any running
        // business name is reported.
        if (validateMsg.isEmpty()) {
            for (DynamicObject badDebtAccrue : badDebtAccrues) {
                String lockKey = badDebtAccrue.getLong("org.id") + "_" + badDebtAccrue.getLong("booktype.id");
                String mutextBizname = BizMutexLockHelper.getMutextBizname(lockKey);
                if (StringUtils.isNotEmpty(mutextBizname)) {
                    validateMsg.add(
                            String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”，正在执行“%3$s”操作，请稍后再试。",
                                    "BadDebtAccrueList_13", "fi-tac", new Object[0]), badDebtAccrue.getString("org.name"), badDebtAccrue.getString("booktype.name"), mutextBizname));
                }
            }

        }
        if (validateMsg.isEmpty()) {
            // Stores the org ids as JSON only on success, so showForm for a multi-row selection
            // reads the ids of the validated rows.
            this.getPageCache().put("orgIds", SerializationUtils.toJsonString(orgIds));
        }
        return validateMsg;
    }
}
