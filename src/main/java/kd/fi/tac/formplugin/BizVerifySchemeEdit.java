/*
 * Drives the edit form of a verification scheme: it narrows the organization and book-type
 * pickers, keeps rows of the rule card entry in step with a modal rule editor, and ties the scheme
 * to a scheduled plan and job. A rule is edited by packing the focused row into custom params,
 * opening "tac_verifyschemerule", and writing the returned map back in closedCallBack; the action
 * id given when opening decides whether a new row is appended or the current one overwritten. The
 * schedule path gives the scheme an id early so the plan can carry it, keeps the returned plan id
 * in "sheduleplanid", renames plan and job after each successful save, and deletes both when the
 * form closes while the scheme is still absent from the database.
 */
package kd.fi.tac.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.helper.BeforeF7SelectHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.OrgHelper;

/**
 * Acts as its own F7 listener, so both the org and booktype pickers are routed through
 * beforeF7Select.
 */
public class BizVerifySchemeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定所需事件
        this.addClickListeners("addcard", "addimg", "modifycard", "addlabel", "deleterule", "exceplan",
                "deletecardentry");
        // 设置核销组织过滤
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("org");
        // Without this registration the org picker would list every organization, not only the
        // filtered ones.
        orgF7.addBeforeF7SelectListener(this);
        BasedataEdit bookStypeF7 = (BasedataEdit) this.getControl("booktype");
        bookStypeF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "org":
                // 过滤F7列表中的组织数据
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                // Starts from the organizations the user is authorized for within app "tac" and
                // form "tac_verifyscheme"; the third argument is passed as it stands.
                List<Long> authorizedOrgIds = OrgHelper.getAuthorizedBankOrgIds("tac", "tac_verifyscheme", "/O6=C3IJCQI8");
                // 核算账簿下的公司
                authorizedOrgIds.retainAll(BookHelper.getBookOrgIds(true));
                QFilter filter = new QFilter("id", "in", authorizedOrgIds);
                listFilterParameter.setFilter(filter);
                break;
            case "booktype":
                // Book type is chosen per row of "orgentry", so the org is read from the same
                // current row the picker was opened on.
                int rowCount = this.getModel().getEntryCurrentRowIndex("orgentry");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org", rowCount);
                // The book filter needs an org id, so the picker is cancelled with a tip until the
                // row has an organization.
                if (org == null) {
                    beforeF7SelectEvent.setCancel(true);
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择适用组织。", "BizVerifySchemeEdit_0", "fi-tac", new Object[0]));
                    return;
                }
                long orgId = org.getLong("id");
                // 设置账簿过滤条件
                BeforeF7SelectHelper beforeF7SelectHelper = new BeforeF7SelectHelper(beforeF7SelectEvent, true);
                beforeF7SelectHelper.setBookTypeFilter(orgId, null);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认执行人为创建人
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        // A new scheme starts with its creator as executor; showExcePlanPage later passes this
        // executor's id to a newly created schedule.
        this.getModel().setValue("executor", creator);
    }

    @Override
    public void click(EventObject evt) {
        Object enable = this.getModel().getValue("enable");
        Long id = (Long) this.getModel().getValue("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String key = ((Control) evt.getSource()).getKey();

        // 已启用的方案在编辑状态下只能查看规则
        if ("1".equals(enable) && id > 0 && OperationStatus.EDIT.equals(status)) {
            if ("modifycard".equals(key)) {
                modifyRule("view");
            }
            return;
        }

        // Three controls share the add action, each opening an empty rule editor.
        if ("addimg".equals(key) || "addcard".equals(key) || "addlabel".equals(key)) {
            addRule();
        } else if ("deleterule".equals(key) || "deletecardentry".equals(key)) {
            deleteRule();
        } else if ("modifycard".equals(key)) {
            modifyRule("modify");
        } else if ("exceplan".equals(key)) {
            showExcePlanPage();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A plan can be created through "exceplan" before the scheme is ever saved, so closing at
        // that point would otherwise leave an orphan plan and job.
        Long id = (Long) this.getModel().getValue("id");
        Object scheduleId = this.getModel().getValue("sheduleplanid");
        if (StringUtils.isNotBlank(scheduleId)) {
            // 判断方案是否新增
            boolean isExist = false;
            // 修改不用删除
            if (id > 0) {
                // A positive id alone cannot prove the scheme is saved, because showExcePlanPage
                // assigns an id before saving; only the database check separates a saved scheme
                // from an unsaved one.
                if (QueryServiceHelper.exists("tac_verifyscheme", id)) {
                    isExist = true;
                }
            }
            // 方案未保存时删除已创建的调度计划和作业
            if (!isExist) {
                // The job link is read before the schedule is deleted, since the schedule row
                // cannot be queried for its job afterwards.
                DynamicObjectCollection jobColl = QueryServiceHelper.query("sch_schedule", "job",
                        new QFilter[] {new QFilter("id", "=", scheduleId)});
                OperateOption option = OperateOption.create();
                OperationServiceHelper.executeOperate("delete", "sch_schedule", new Object[] {scheduleId}, option);
                // 获取作业,为不每次创建作业会多一个删除
                Set<String> jobs =
                        (Set)jobColl.stream().map(j -> j.getString("job")).collect(Collectors.toSet());
                // A schedule with no linked job yields an empty set, and the job delete is
                // skipped.
                if (jobs.size() > 0) {
                    OperationServiceHelper.executeOperate("delete", "sch_job", jobs.toArray(), option);
                }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the child form closed without returning anything, and the scheme
        // is left unchanged.
        if (e.getReturnData() != null) {
            String actionId = e.getActionId();
            // The action ids here are those set in showSettleRulePage callers and
            // showExcePlanPage; each routes to its own handler.
            if ("newrule".equals(actionId)) {
                // 添加信息
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                newRuleCloseCallBack(returnData);
            } else if ("modifyrule".equals(actionId)) {
                // 修改信息
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                modifyRuleCloseCallBack(returnData);
            } else if ("newshedule".equals(actionId)) {
                // 调度方案信息
                DynamicObject scheduleInfo = (DynamicObject) e.getReturnData();
                newScheduleCloseCallBack(scheduleInfo);

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first changed row is handled, so the reset below applies to the row where the
        // org was edited.
        int currentIndex = changeData[0].getRowIndex();
        // Changing an org replaces that row's book type with the one BookHelper returns for the
        // new org, or clears it when the org is emptied, so no book type from a previous org stays
        // behind.
        if ("org".equals(propertyName)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", currentIndex);
            if (!ObjectUtils.isEmpty(org)) {
                this.getModel().setValue("booktype",
                        BookHelper.getBookTypeId(true, org.getLong("id")), currentIndex);
            } else {
                this.getModel().setValue("booktype", null, currentIndex);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        // After a successful save the schedule and its job are renamed after the scheme; failed
        // saves and schemes without a plan change nothing.
        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            // 调度计划id
            String sheduleplanid = (String) this.getModel().getValue("sheduleplanid");
            if (StringUtils.isBlank(sheduleplanid)) {
                return;
            }
            // 调度处理
            DynamicObject sch = BusinessDataServiceHelper.loadSingle(sheduleplanid, "sch_schedule");
            sch.set("name", this.getModel().getValue("name"));
            // Copying the scheme's enable value makes enabling or disabling the scheme carry over
            // to the plan's status.
            sch.set("status", this.getModel().getValue("enable"));
            // 同步更新作业名称
            DynamicObject schJob = sch.getDynamicObject("job");
            // Returning here also skips saving the schedule, so a missing job link leaves the
            // plan's name and status untouched.
            if (schJob == null) {
                return;
            }
            DynamicObject job = BusinessDataServiceHelper.loadSingle(schJob.get("id"), "sch_job");
            if (job == null) {
                return;
            }
            job.set("name", this.getModel().getValue("name"));
            OperateOption option = OperateOption.create();
            // The same option, with "ishasright" set to "true", is passed to both the schedule and
            // the job save.
            option.setVariableValue("ishasright", "true");
            OperationServiceHelper.executeOperate("save", "sch_schedule", new DynamicObject[] {sch}, option);
            OperationServiceHelper.executeOperate("save", "sch_job", new DynamicObject[] {job}, option);
            // 刷新页面
            this.getView().invokeOperation("refresh");

        }
    }

    /**
     * 添加规则
     */
    private void addRule() {

        // Only "oper" = "new" is sent, so the editor opens without row data and its return is
        // appended by newRuleCloseCallBack.
        Map<String, Object> curRuleData = new HashMap<String, Object>(8);
        // 新增
        curRuleData.put("oper", "new");
        showSettleRulePage("newrule", curRuleData);

    }

    /**
     * 删除规则
     */
    private void deleteRule() {
        CardEntry operEntry = (CardEntry) this.getControl("ruleentry");
        // Removes the card row that has focus, with no confirmation step.
        this.getModel().deleteEntryRow("ruleentry", operEntry.getEntryState().getFocusRow());
    }

    /**
     * 修改规则
     */
    private void modifyRule(String openMode) {
        IDataModel model = this.getModel();
        // The returned data is later written to the current row again by modifyRuleCloseCallBack,
        // which depends on the modal editor keeping that row unchanged while it is open.
        int index = model.getEntryCurrentRowIndex("ruleentry");
        Map<String, Object> curRuleData = new HashMap<String, Object>(12);
        curRuleData.put("verifyrelation", model.getValue("verifyrelation", index));
        curRuleData.put("timeorder", model.getValue("timeorder", index));
        curRuleData.put("description", model.getValue("description", index));
        curRuleData.put("matchfieldinfo", model.getValue("matchfieldinfo", index));
        curRuleData.put("mainfilter_tag", model.getValue("mainfilter_tag", index));
        curRuleData.put("asstfilter_tag", model.getValue("asstfilter_tag", index));
        curRuleData.put("maindatesrc", model.getValue("maindatesrc", index));
        curRuleData.put("asstdatesrc", model.getValue("asstdatesrc", index));

        curRuleData.put("currencymatch", model.getValue("currencymatch", index));
        curRuleData.put("accountmatch", model.getValue("accountmatch", index));
        curRuleData.put("mainsrctype", model.getValue("mainsrctype", index));
        curRuleData.put("asstsrctype", model.getValue("asstsrctype", index));
        // Basedata values are passed as their ids, and the key is left out entirely when the field
        // is empty.
        DynamicObject mainSrcBillEntity = (DynamicObject) model.getValue("mainsrcbillentity", index);
        if (!ObjectUtils.isEmpty(mainSrcBillEntity)) {
            curRuleData.put("mainsrcbillentity", mainSrcBillEntity.get("id"));
        }
        DynamicObject asstSrcBillEntity = (DynamicObject) model.getValue("asstsrcbillentity", index);
        if (!ObjectUtils.isEmpty(asstSrcBillEntity)) {
            curRuleData.put("asstsrcbillentity", asstSrcBillEntity.get("id"));
        }
        // 修改
        curRuleData.put("oper", "modify");
        // "openMode" is only added from the enabled-scheme path in click, asking the editor to
        // show the rule without changes.
        if ("view".equals(openMode)) {
            curRuleData.put("openMode", "view");
        }
        showSettleRulePage("modifyrule", curRuleData);
    }

    /**
     * 显示规则编辑页
     */
    private void showSettleRulePage(String closeActionID, Map<String, Object> customParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        // Modal display keeps the scheme form inactive until the editor returns through
        // closedCallBack.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 通过表单ID标志，唯一确定一张表单
        parameter.setFormId("tac_verifyschemerule");
        // The action id passed in is echoed back to closedCallBack, which uses it to pick the
        // new-row or current-row handler.
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        parameter.setCustomParams(customParam);

        this.getView().showForm(parameter);
    }

    /**
     * 显示执行计划（调度计划）页面，不存在时新增
     */
    private void showExcePlanPage() {
        IBillModel billmodel = (IBillModel) this.getModel();

        long id = (long) billmodel.getValue("id");
        // An id of 0 marks an unsaved scheme; one id is generated from the table alias and written
        // onto the data entity, so the plan's parameters carry the same id the scheme keeps.
        if (StringUtils.isBlank(id) || id == 0) {
            // 提前生成主键，用于传给调度参数
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("sch_schedule");

        String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");

        // 用于区分业务系统
        String appId = "tac";
        // With no plan yet the schedule form opens as new with all task parameters; otherwise the
        // existing plan is opened for editing by its id.
        if (scheduleId == null || scheduleId.trim().length() == 0) {
            // 新增/克隆方案
            parameter.setStatus(OperationStatus.ADDNEW);

            // 方案ID参数
            Map<String, Long> param = new HashMap<>(1);
            // For a scheme whose id is 123, paramjsonstr becomes the JSON of a map with schemeId
            // 123.
            param.put("schemeId", id);
            String schemeName = billmodel.getValue("name").toString();

            // 定时计划名称
            parameter.setCustomParam("schedulename", schemeName);
            // 方案的Id放在 JSON 串中
            parameter.setCustomParam("paramjsonstr", SerializationUtils.toJsonString(param));

            parameter.setCustomParam("taskclassname", "kd.fi.tac.task.VerifySchemeExecuteTask");
            // 作业名称
            parameter.setCustomParam("taskname", schemeName);
            // 作业编码,每次新增不一样
            parameter.setCustomParam("tasknumber", "tac_verifyschemeexec" + System.currentTimeMillis());
            DynamicObject executor = (DynamicObject) billmodel.getValue("executor");
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            // 修改定时计划方案
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        }
        // Both branches pass the app number, task define id and "frombiz"; getExecClassName may
        // create the task define record on first use.
        parameter.setCustomParam("taskappnumber", appId);
        parameter.setCustomParam("taskdefineid", this.getExecClassName(appId));
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        // The returned plan is handled by newScheduleCloseCallBack under the "newshedule" action
        // id.
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));

        StyleCss css1 = new StyleCss();
        css1.setWidth("1000");
        css1.setHeight("700");
        parameter.getOpenStyle().setInlineStyleCss(css1);
        this.getView().showForm(parameter);
    }

    /**
     * 添加规则关闭事件回调
     */
    private void newRuleCloseCallBack(Map<String, Object> returnData) {
        // A new row is appended first, then filled with the editor's returned values.
        int rowIndex = getModel().createNewEntryRow("ruleentry");
        putRuleRowData(rowIndex, returnData);
    }

    /**
     * 修改规则关闭事件回调
     */
    private void modifyRuleCloseCallBack(Map<String, Object> returnData) {
        // Overwrites the row that was current when modifyRule opened the editor.
        int rowIndex = getModel().getEntryCurrentRowIndex("ruleentry");
        this.putRuleRowData(rowIndex, returnData);
    }

    /**
     * set the rule data to the entry
     * 
     * @param rowIndex
     * @param data
     */
    private void putRuleRowData(int rowIndex, Map<String, Object> data) {
        IDataModel model = getModel();
        // Each map key is used directly as a field name on the row, so the editor's returned keys
        // must match the rule entry's fields.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue(), rowIndex);
        }
    }

    /**
     * 定时调度关闭事件
     * 
     * @param scheduleInfo
     */
    private void newScheduleCloseCallBack(DynamicObject scheduleInfo) {
        if (scheduleInfo != null) {
            // The plan id is only set on the model here; beforeClosed uses it to delete the plan
            // if the scheme is closed unsaved.
            String planid = (String) scheduleInfo.get("id");
            // 保存计划作业id主表
            this.getModel().setValue("sheduleplanid", planid);
            // 保存计划作业描述
            String txtdesc = (String) scheduleInfo.get("txtdesc");
            // Descriptions longer than 153 characters are cut to 150 plus "...", so a
            // 160-character text becomes 153 characters, while one of exactly 153 stays as is.
            if (StringUtils.isNotEmpty(txtdesc) && txtdesc.length() > 153) {
                txtdesc = txtdesc.substring(0, 150) + "...";
            }
            this.getModel().setValue("exceplan", txtdesc);
        }
    }

    /**
     * get the scheduling task define id of the execute task class, creating it if missing
     * 
     * @param appId
     * @return
     */
    private String getExecClassName(String appId) {
        // get the scheduling TaskDefine's id
        QFilter filter =
                new QFilter(("classname"), "=", "kd.fi.tac.task.VerifySchemeExecuteTask");
        // Looks up the task define by implementing class and app id; when several match, the first
        // one's id is used.
        filter.and("appid", "=", appId);
        DynamicObject[] taskDefines =
                BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);

        String taskdefineid;
        if (null != taskDefines && taskDefines.length > 0) {
            // 作业分类,根据作业实现类名过滤
            taskdefineid = taskDefines[0].getString("id");
        } else {
            // No matching task define exists yet, so one is created and saved; later calls find it
            // by the same class name and app id.
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("appid", appId);
            taskDyn.set("name", ResManager
                    .loadKDString("核销方案调度作业", "BizVerifySchemeEdit_2", "fi-tac", new Object[0]));
            // For app id "tac" the number becomes "VerifySchemeExceTask-tac".
            taskDyn.set("number", "VerifySchemeExceTask-" + appId);
            taskDyn.set("classname", "kd.fi.tac.task.VerifySchemeExecuteTask");
            DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] {taskDyn});

            // The id is read from the object returned by the save, not from the unsaved taskDyn.
            taskdefineid = result[0].getString("id");

        }
        return taskdefineid;
    }

}
