/*
 * Drives the edit form for bad-debt accrual records. It narrows five F7 lookups, fills derived
 * header and entry values after load, and opens modal child forms for accrual rates, extended
 * conditions and auxiliary dimensions. Each child form is opened with a close callback whose
 * action id equals the clicked control key, so closedCallBack routes the returned data by that
 * same key. The model fields "org", "account", "aginggroup" and the entries "entry", "groupentry"
 * and "agingentry" are shared across the handlers. afterLoadData fills the model and clears the
 * dirty flag, then afterBindData adjusts tabs, locks and visibility.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;
import kd.fi.tac.common.helper.TacHelper;

/**
 * Registers itself as the F7 listener, so one switch in beforeF7Select serves every lookup field
 * bound in registerListener.
 */
public class BadDebtAccrueEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key here needs a matching branch in click; the keys that open child forms also
        // serve as callback action ids in closedCallBack.
        addClickListeners("btn_ok", "accrualratejson", "asstact", "conditiondesc","btn_batchsave","conditiondesc_e");
        // 绑定计提账龄事件
        BasedataEdit agingGroupF7 = this.getControl("aginggroup");
        // The header aging group and the per-row aging group in groupentry share one filter branch
        // in beforeF7Select.
        agingGroupF7.addBeforeF7SelectListener(this);
        BasedataEdit g_agingGroupF7 = this.getControl("aginggroup_g");
        g_agingGroupF7.addBeforeF7SelectListener(this);


        // 绑定计提科目事件
        BasedataEdit accountF7 = this.getControl("account_e");
        accountF7.addBeforeF7SelectListener(this);
        BasedataEdit account_g = this.getControl("account_g");
        account_g.addBeforeF7SelectListener(this);

        // 绑定期间事件
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
    }

    /**
     * Sets a list filter on the lookup about to open, chosen by the property name; keys not listed
     * fall to default and get no filter from this plugin.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

        switch (key) {
            case "aginggroup":
            case "aginggroup_g":
                // Aging groups are limited to enabled ones of grouptype matching "0" that the
                // base-data service returns for the header org; their ids become an id-in filter.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                long orgId = org.getLong("id");
                Set<Long> param = new HashSet<>(8);
                DynamicObjectCollection accrualAgings = BaseDataServiceHelper.queryBaseData("tac_accrualaging", orgId,
                    new QFilter("enable", "=", "1").and(new QFilter("grouptype", "ftlike", "0")), "id");
                List<Long> agingIds = accrualAgings.stream().map(aging -> aging.getLong("id"))
                    .collect(Collectors.toList());
                param.addAll(agingIds);
                QFilter idFilter = new QFilter("id", "in", param);
                listFilterParameter.setFilter(idFilter);
                break;
            case "account_e":
            case "account_g":
                // Entry-level account lookups offer only the accounts already in the header
                // multi-select "account", which afterLoadData fills from BadDebtAccrueHelper.
                DynamicObjectCollection provisionAccountColl = (DynamicObjectCollection) this.getModel().getValue("account");
                Set<Long> provisionAccountIds = TacHelper.getMulBaseDadaIds(provisionAccountColl);
                listFilterParameter.setFilter(new QFilter("id", "in", provisionAccountIds));
                break;
            case "period":
                DynamicObject periodType = (DynamicObject) this.getModel().getValue("periodtype");
                // With no period type chosen, the lookup is cancelled and a tip is shown, so the
                // period list never opens without a period-type filter.
                if (ObjectUtils.isEmpty(periodType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“期间类型”。", "BadDebtAccrueEdit_0", "fi-tac"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long periodTypeId = periodType.getLong("id");
                QFilter filter = new QFilter("periodtype", "=", periodTypeId);
                listFilterParameter.setFilter(filter);
                break;
            default:
                break;
        }
    }

    /**
     * Fills derived values once the record is loaded; the final setDataChanged runs only if no
     * early return is taken.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // A record without an org returns here, so none of the initialisation below runs and the
        // dirty flag is left as it is.
        if (org == null) {
            return;
        }
        // 添加多组织
        List<Long> orgIdList = this.getOrgIdList();
        // mulorg gets either the caller's orgIds list or just the header org; see getOrgIdList.
        this.getModel().setValue("mulorg", orgIdList.toArray());
        long orgId = org.getLong("id");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // Outside view mode the account multi-select is recomputed from org and account table on
        // every load, replacing what was stored. An empty accounttable returns early, which also
        // skips the asstact names, the default aging group and the date-source combo.
        if (!(OperationStatus.VIEW.equals(status))) {
            DynamicObject accountTable = (DynamicObject) model.getValue("accounttable");
            if (accountTable == null) {
                return;
            }
            long accountTableId = accountTable.getLong("id");
            Set<Long> accountIds = BadDebtAccrueHelper.getAccrueAccountIds(orgId, accountTableId);
            this.getModel().setValue("account", accountIds.toArray());
        }
        // Rebuilds the visible dimension names from the ids kept in the hidden tag field of each
        // entry row.
        loadAsstactName(model);
        // 给计提账龄组合设置默认值
        DynamicObject aginggroup = (DynamicObject) model.getValue("aginggroup");
        // A default is applied only when the record has no aging group: enabled, isdefault set and
        // grouptype "0". If several match, the first row returned wins.
        if (aginggroup == null) {
            QFilter filter = new QFilter("enable", "=", "1");
            QFilter isdefault = new QFilter("isdefault", "=", "1");
            QFilter groupFilter = new QFilter("grouptype", "ftlike", "0");
            DynamicObjectCollection accrualagings = BaseDataServiceHelper.queryBaseData("tac_accrualaging", orgId,
                    filter.and(isdefault).and(groupFilter), "id");
            if (accrualagings != null && accrualagings.size() > 0) {
                long agingId = accrualagings.get(0).getLong("id");
                // The full object is loaded because setAccrualAging reads its "entry" collection
                // to rebuild agingentry.
                DynamicObject aging = BusinessDataServiceHelper.loadSingleFromCache(agingId, "tac_accrualaging");
                this.getModel().setValue("aginggroup", aging);
                setAccrualAging(aging);
            }
        }
        // 初始化账龄起始日期
        initAgingStartDate("tac_balance", "agingstartdate");
        // The setValue calls above mark the model as changed; clearing the flag keeps these
        // programmatic fills from counting as user edits.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Runs after binding and adjusts control state only: the active tab, section captions, locks
     * and visibility.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 控制默认Tab切换
        Tab tabap = this.getControl("tabap");
        tabap.activeTab("expectedlosstab");
        DynamicObject aging = (DynamicObject) this.getModel().getValue("aginggroup");
        // Captions are control state rather than model data, so they are reapplied here; with no
        // aging group they keep their design-time text.
        settingSectionCaption(aging);

        // 存在来源方案的记录不允许修改 mode、isperiod
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // pks is the list of record ids supplied by the caller, which can hold one record or
        // several.
        List<Long> pks = (List) formShowParameter.getCustomParam("pks");
        // If any one of the records has a non-zero srcschemeid, mode and isperiod are locked for
        // the whole edit.
        boolean exist = QueryServiceHelper.exists("tac_baddebtaccrue",
                new QFilter[] { new QFilter("id", "in", pks), new QFilter("srcschemeid", "!=", 0L) });
        if(exist){
            this.getView().setEnable(Boolean.FALSE, new String[] { "mode" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "isperiod" });
        }

        // 是否显示计提按钮
        Boolean isShowAccrual = (Boolean) formShowParameter.getCustomParam("isShowAccrual");
        // btn_ok is shown only when isShowAccrual is explicitly true; a missing parameter hides
        // it.
        if (isShowAccrual != null && isShowAccrual) {
            this.getView().setVisible(true, new String[]{"btn_ok"});
        }else {
            this.getView().setVisible(false, new String[]{"btn_ok"});
        }

        // 多笔修改时隐藏个性化页签
        if (!ObjectUtils.isEmpty(pks) && pks.size() > 1) {
            // Reached only with more than one pk; with zero or one the individualtab page keeps
            // its design-time visibility.
            this.getView().setVisible(false, "individualtab");
        }
    }

    /**
     * Routes button and hyperlink clicks by control key. Most branches open a modal form whose
     * close callback carries the same key, and batch save hands off to the batchsave operation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 计提比率按账龄分组
        if ("accrualratejson".equals(key)) {
            // The current groupentry row is the row being edited. Its aging group must be set
            // because the rate page is opened for that group id.
            int rowCount = this.getModel().getEntryCurrentRowIndex("groupentry");
            DynamicObject aginggroup = (DynamicObject) this.getModel().getValue("aginggroup_g", rowCount);
            if (aginggroup == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写本行的“计提比率账龄分组”。", "BadDebtAccrueEdit_1", "fi-tac"));
                return;
            }
            Long agingGroupId = aginggroup.getLong("id");
            // The row's existing rate JSON is passed along so the page can show it; the result
            // comes back through closedCallBack under "accrualratejson".
            String sectionToPercentJson = (String) this.getModel().getValue("accrualratejson", rowCount);
            openAccrualPercentSettingPage(agingGroupId, sectionToPercentJson, key);
        }
        // 扩展计提条件
        if ("conditiondesc".equals(key)) {
            // The condition editor receives the tac_balance property tree serialized as JSON, plus
            // the row's stored condition JSON read from the hidden tag field behind the
            // "condition" large-text control.
            int rowCount = this.getModel().getEntryCurrentRowIndex("groupentry");
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType("tac_balance");
            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
            String fldNodes = SerializationUtils.toJsonString(srcBillNode);
            LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("condition");
            String conditionJson = (String) this.getModel().getValue(largeTextEdit.getTagFieldKey(), rowCount);
            showConditionForm(conditionJson, "tac_balance", fldNodes, key);
        }
        // 扩展计提条件_个性化页签
        if ("conditiondesc_e".equals(key)) {
            // Same as the branch above, but for the current row of "entry" and the "condition_e"
            // control, under its own callback key.
            int rowCount = this.getModel().getEntryCurrentRowIndex("entry");
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType("tac_balance");
            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
            String fldNodes = SerializationUtils.toJsonString(srcBillNode);
            LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("condition_e");
            String conditionJson = (String) this.getModel().getValue(largeTextEdit.getTagFieldKey(), rowCount);
            showConditionForm(conditionJson, "tac_balance", fldNodes, key);
        }
        // 辅助核算维度
        if ("asstact".equals(key)) {
            // Opens a multi-select list of whatever entity type the row's asstacttype holds,
            // preselecting the ids already stored in the hidden asstactvalue tag field.
            int rowCount = this.getModel().getEntryCurrentRowIndex("entry");
            LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("asstactvalue");
            String asstactJson = (String) this.getModel().getValue(largeTextEdit.getTagFieldKey(), rowCount);
            String asstactType = (String) this.getModel().getValue("asstacttype", rowCount);
            ListShowParameter lsp = ShowFormHelper.createShowListForm(asstactType, true, 2);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setStatus(OperationStatus.ADDNEW);
            if (!ObjectUtils.isEmpty(asstactJson)) {
                List<Object> asstactList = (List<Object>) SerializationUtils.fromJsonString(asstactJson, List.class);
                lsp.setSelectedRows(asstactList.toArray());
            }
            lsp.setCloseCallBack(new CloseCallBack(this, "asstact"));
            this.getView().showForm(lsp);
        }
        // 单据修改批量保存
        if("btn_batchsave".equals(key)){
            // Passes the caller's pks list, serialized to JSON, as the option variable "pks" to
            // the batchsave operation.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            List<Long> pks = (List) formShowParameter.getCustomParam("pks");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("pks", SerializationUtils.toJsonString(pks));
            this.getView().invokeOperation("batchsave",operateOption);
        }
    }

    /**
     * Keeps dependent fields consistent when a field changes. Only the first entry of the change
     * set is read, and its row index is used for the row-level writes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        changeData[0].getOldValue();
        int iRow = changeData[0].getRowIndex();
        this.getModel().getDataEntity();
        switch (key) {
            case "aginggroup":
                // A new header aging group rebuilds agingentry from its sections; clearing the
                // group just empties agingentry.
                if (newValue != null) {
                    DynamicObject aging = (DynamicObject) newValue;
                    setAccrualAging(aging);
                } else {
                    this.getModel().deleteEntryData("agingentry");
                }
                break;
            case "aginggroup_g":
                // Changing a row's aging group clears that row's accrualratejson, so rates entered
                // for the old group are not kept under the new one.
                this.getModel().setValue("accrualratejson", null, iRow);
                break;
            case "asstacttype":
                // A new dimension type clears the row's asstact names, since they belonged to the
                // previous type.
                this.getModel().setValue("asstact", null, iRow);
                break;
            case "conditiondesc":
                if (ObjectUtils.isEmpty(newValue)) {
                    // Emptying the visible condition text also drops the stored condition JSON in
                    // the hidden tag field, keeping text and JSON in step.
                    this.getModel().setValue("condition_tag", null, iRow);
                }
                break;
            case "conditiondesc_e":
                if (ObjectUtils.isEmpty(newValue)) {
                    this.getModel().setValue("condition_e_tag", null, iRow);
                }
                break;
            case "asstact":
                if (ObjectUtils.isEmpty(newValue)) {
                    // Emptying the visible names drops the stored id JSON, so loadAsstactName will
                    // not rebuild them on the next load.
                    this.getModel().setValue("asstactvalue_tag", null, iRow);
                }
                break;
            case "mode":
                String accrualMode = (String) newValue;
                // Mode "1" sets isperiod to false; any other value, including null, sets it to
                // true.
                if("1".equals(accrualMode)){
                    this.getModel().setValue("isperiod", Boolean.FALSE,iRow);
                }else{
                    this.getModel().setValue("isperiod", Boolean.TRUE,iRow);
                }
                break;
            default:;
        }
    }

    /**
     * After a successful "confirm", the record id is returned to the parent view; any other
     * operation, or a failed confirm, returns nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        if ("confirm".equals(key) && e.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(this.getModel().getValue("id"));
            this.getView().close();
        }
    }

    /**
     * Writes back what a child form returned, routed by action id. An empty return leaves every
     * field unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        if ("accrualratejson".equals(actionId)) {
            // No row index is passed, so the JSON is written to the current row rather than to a
            // specific one.
            this.getModel().setValue(actionId, returnData);
        }
        // 辅助核算维度
        if ("asstact".equals(actionId)) {
            // An empty selection changes nothing. Ids and names are collected into sets, so
            // duplicates collapse and the joined order follows set iteration rather than selection
            // order.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.size() > 0) {
                Set<String> selectRowIds = new HashSet<>(selectedRows.size());
                Set<String> selectRowNames = new HashSet<>(selectedRows.size());
                for (ListSelectedRow selectedRow : selectedRows) {
                    selectRowIds.add(selectedRow.getPrimaryKeyValue().toString());
                    selectRowNames.add(selectedRow.getName());
                }
                String selectRowIdJson = SerializationUtils.toJsonString(selectRowIds);
                String selectRowName = String.join("；", selectRowNames);
                LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("asstactvalue");
                // Ids go to the hidden tag field as a JSON array of strings. Names are joined with
                // a full-width semicolon and cut to 255 characters, so a 300-character list keeps
                // its first 255.
                this.getModel().setValue(largeTextEdit.getTagFieldKey(), selectRowIdJson);
                if (selectRowName.length() > 255) {
                    this.getModel().setValue(actionId, selectRowName.substring(0, 255));
                } else {
                    this.getModel().setValue(actionId, selectRowName);
                }
            }
        }
        // 扩展计提条件
        if ("conditiondesc".equals(actionId)) {
            // Both condition callbacks share setLargeTextValue and differ only in which large-text
            // control holds the JSON.
            setLargeTextValue(actionId, returnData, "condition");
        }
        // 扩展计提条件_个性化页签
        if ("conditiondesc_e".equals(actionId)) {
            setLargeTextValue(actionId, returnData, "condition_e");
        }

    }

    /**
     * returnData must be the JSON of a CRCondition. The raw JSON goes to the control's tag field,
     * and the expression description goes to the visible field named by actionId, cut at 255
     * characters.
     */
    private void setLargeTextValue(String actionId, Object returnData, String fieldKey) {
        LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl(fieldKey);
        if (!ObjectUtils.isEmpty(returnData)) {
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString((String) returnData, CRCondition.class);
            this.getModel().setValue(largeTextEdit.getTagFieldKey(), returnData);
            if (condition.getExprDesc().length() > 255) {
                this.getModel().setValue(actionId, condition.getExprDesc().substring(0, 255));
            } else {
                this.getModel().setValue(actionId, condition.getExprDesc());
            }
        }
    }

    /**
     * New rows in "entry" start with accrualrate set to null, whatever value the row was created
     * with; rows added to other entries are left alone.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("entry".equals(entryName)) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                this.getModel().setValue("accrualrate", null, row.getRowIndex());
            }
        }
    }

    /**
     * 加载辅助核算维度名称
     *
     * @param model
     */
    private void loadAsstactName(IDataModel model) {
        // For each entry row with stored ids, the names are reloaded from the row's asstacttype.
        // Ids are stored as strings, so each is parsed back to long, and a non-numeric id would
        // throw NumberFormatException. Ids that no longer match a record are dropped from the
        // names.
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entries.size(); i++) {
            String asstactJson = (String) model.getValue("asstactvalue_tag", i);
            if (!ObjectUtils.isEmpty(asstactJson)) {
                String asstactType = (String) model.getValue("asstacttype", i);
                List<Object> asstactList = (List<Object>) SerializationUtils.fromJsonString(asstactJson, List.class);
                List<Long> asstactIds = new ArrayList<Long>(asstactList.size());
                for (Object asstactId : asstactList) {
                    asstactIds.add(Long.parseLong(asstactId.toString()));
                }
                Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(asstactType, "name",
                        new QFilter[]{new QFilter("id", "in", asstactIds)});
                Set<String> selectRowNames = new HashSet<String>(asstactList.size());
                for (DynamicObject asstact : asstactMap.values()) {
                    selectRowNames.add(asstact.getLocaleString("name").getLocaleValue());
                }
                String selectRowName = String.join("；", selectRowNames);
                // Same 255-character cut as closedCallBack, so reloaded and freshly picked names
                // are truncated alike.
                if (selectRowName.length() > 255) {
                    model.setValue("asstact", selectRowName.substring(0, 255), i);
                } else {
                    model.setValue("asstact", selectRowName, i);
                }
            }
        }
    }

    /**
     * 初始化账龄起始日期来源
     *
     * @param entityName
     * @param dateSrc
     */
    private void initAgingStartDate(String entityName, String dateSrc) {
        // Combo options come from every DateTimeProp among tac_balance's top-level properties,
        // with the display name as text and the property name as value.
        ComboEdit fields = this.getControl(dateSrc);
        List<ComboItem> items = new ArrayList<>(64);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty fieldProp : properties) {
            if (fieldProp instanceof DateTimeProp) {
                LocaleString caption = fieldProp.getDisplayName();
                String fullFieldName = fieldProp.getName();
                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);
            }
        }
        fields.setComboItems(items);
        String dateSrcValue = (String) this.getModel().getValue(dateSrc);
        // An empty stored value, or one no longer among the options, falls back to "bookdate"; the
        // fallback itself is not checked against the options.
        if (StringUtils.isEmpty(dateSrcValue) || !isExistForComboItems(dateSrcValue, items)) {
            this.getModel().setValue(dateSrc, "bookdate");
        }
    }

    /**
     * 验证值是否存在于下拉列表中
     *
     * @param srcValue
     * @param items
     * @return
     */
    private boolean isExistForComboItems(String srcValue, List<ComboItem> items) {
        // A linear, case-sensitive exact match on each item's value; an empty list always returns
        // false.
        for (ComboItem item : items) {
            String value = item.getValue();
            if (value.equals(srcValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开计提比率页面
     *
     * @param agingGroupId
     * @param sectionToPercentJson
     * @param sourceCtrlKey
     */
    private void openAccrualPercentSettingPage(Long agingGroupId, String sectionToPercentJson, String sourceCtrlKey) {
        // The modal tac_accrualrate page receives the group id and current JSON. Its callback uses
        // sourceCtrlKey, and closedCallBack stores the returned data in the field of that key.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getCustomParams().put("agingGroupId", agingGroupId);
        parameter.getCustomParams().put("sectionToPercentJson", sectionToPercentJson);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("tac_accrualrate");
        parameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        this.getView().showForm(parameter);
    }


    /**
     * Opens the tac_condition form with the current formula, the entity number and the field tree.
     * Only the "conditiondesc_e" source gets an explicit caption; the other keeps the form's own
     * caption.
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        if("conditiondesc_e".equals(sourceCtrlKey)){
            showParameter.setCaption(ResManager.loadKDString("计提条件", "BadDebtAccrueEdit_6", "fi-tac"));
        }
        showParameter.setFormId("tac_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 设置计提账龄
     *
     * @param aging
     */
    private void setAccrualAging(DynamicObject aging) {
        // Copies each section of the group's "entry" collection into a new agingentry row.
        if (aging == null) {
            return;
        }
        // 先清空明细再添加
        int entryentity = this.getModel().getEntryRowCount("agingentry");
        if (entryentity > 0) {
            this.getModel().deleteEntryData("agingentry");
        }
        DynamicObjectCollection lagings = aging.getDynamicObjectCollection("entry");
        for (DynamicObject laging : lagings) {
            int newrow = this.getModel().createNewEntryRow("agingentry");
            this.getModel().setValue("section", laging.getString("section"), newrow);
            this.getModel().setValue("isdaymore", laging.getString("isdaymore"), newrow);
            this.getModel().setValue("startday", laging.getString("startday"), newrow);
            this.getModel().setValue("endday", laging.getString("endday"), newrow);
            this.getModel().setValue("endyear", laging.getString("endyear"), newrow);
            // accrualrate_a is cleared on every copied row, so rates always start empty for the
            // new sections.
            this.getModel().setValue("accrualrate_a", null, newrow);
        }
        settingSectionCaption(aging);
    }

    /**
     * 根据分组基础设置动态化账龄区间的标题
     * @param aging
     */
    private void settingSectionCaption(DynamicObject aging){
        // Relabels the section and isdaymore columns; with no group, the captions are left as they
        // are.
        if (ObjectUtils.isEmpty(aging)) { return; }
        TextEdit section = (TextEdit)this.getView().getControl("section");
        FieldEdit isdaymore = (FieldEdit)this.getView().getControl("isdaymore");
        String groupBasis = aging.getString("groupbasis");
        // A groupbasis of "1" selects the year captions; any other value, including empty, selects
        // the day captions.
        if("1".equals(groupBasis)){
            section.setCaption(new LocaleString(ResManager.loadKDString("区间（年）", "BadDebtAccrueEdit_2", "fi-tac")));
            isdaymore.setCaption(new LocaleString(ResManager.loadKDString("年以上","BadDebtAccrueEdit_3", "fi-tac")));
        }else{
            section.setCaption(new LocaleString(ResManager.loadKDString("区间（天）", "BadDebtAccrueEdit_4", "fi-tac")));
            isdaymore.setCaption(new LocaleString(ResManager.loadKDString("天以上", "BadDebtAccrueEdit_5", "fi-tac")));
        }
    }

    /**
     * In multi-org mode the list comes from the caller's orgIds JSON. Otherwise it holds just the
     * header org, or nothing when no org is set.
     */
    private List<Long> getOrgIdList() {
        List<Long> orgIdList = new ArrayList<Long>(1);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (isMulOrg()) {
            String orgIds = (String) formShowParameter.getCustomParam("orgIds");
            orgIdList = (List<Long>) SerializationUtils.fromJsonString(orgIds, List.class);
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                orgIdList.add(org.getLong("id"));
            }
        }
        return orgIdList;
    }

    /**
     * Returns true only when the caller passes mulorg as true; a missing or false parameter means
     * single-org mode.
     */
    private boolean isMulOrg() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean mulorg = (Boolean) formShowParameter.getCustomParam("mulorg");
        if (mulorg != null && mulorg) {
            return true;
        }
        return false;
    }

}
