/*
 * Drives the edit form of a custom dimension, where the dimension type decides which source field
 * is required and a tac_balance field is picked as the dimension's mapped balance field.
 * afterBindData and propertyChanged both go through setVisible, which keeps the required, visible
 * and enabled states in line with dimensiontype and asstacttype. Changing the type or its source
 * clears the picked balance field. Clicking balancefieldname builds a tac_balance field tree that
 * matches the type and opens it modally. closedCallBack then checks and stores the returned field
 * key, and afterLoadData refills its display name from the stored key.
 */
package kd.fi.tac.formplugin;

import java.util.EventObject;
import java.util.HashSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CustomDimensionEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Wiring is done here so that clicks on balancefieldname reach click and the dimensionsrc
     * lookup reaches beforeF7Select on this same instance.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册点击监听
        addClickListeners("balancefieldname");

        // 维度来源监听
        BasedataEdit dimensionSrc = this.getView().getControl("dimensionsrc");
        dimensionSrc.addBeforeF7SelectListener(this);
    }

    /**
     * 视图初始化
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the required flags and the accounting-type branch match the values
        // just loaded.
        setVisible();

        // 如果维度已经被使用，则锁定不可编辑
        Long id = (Long) this.getModel().getValue("id");
        // A dimension counts as in use when any tac_account references its id in either the
        // accountingdim or the diydimension multi-select entry field; one match is enough, so only
        // the id column is queried.
        QFilter filter = new QFilter("entry.accountingdim.fbasedataid", "=", id);
        filter.or(new QFilter("entry.diydimension.fbasedataid", "=", id));
        DynamicObject account = QueryServiceHelper.queryOne("tac_account", "id", filter.toArray());
        if (account != null) {
            // Runs after setVisible, so for a dimension already in use this disabling overrides
            // any enabling that setVisible just applied to dimensiontype, dimensionsrc and
            // assistanttype.
            this.getView().setEnable(Boolean.FALSE, new String[] {"name", "dimensiontype", "dimensionsrc", "assistanttype", "balancefieldname", "asstacttype"});
        }
    }

    /**
     *  1. 维度类型非基础、辅助资料的将维度来源、辅助资料类型置空
     *  2. 维度来源、辅助资料类型必录
     */
    public void setVisible() {
        String dimensionType = (String) this.getModel().getValue("dimensiontype");
        // Date, text and boolean types take no source record, so any leftover source or assistant
        // type is dropped.
        if ("date".equals(dimensionType) || "text".equals(dimensionType) || "boolean".equals(dimensionType)) {
            this.getModel().setValue("dimensionsrc", null);
            this.getModel().setValue("assistanttype", null);
        }
        // 必录
        BasedataEdit dimEdit = (BasedataEdit) this.getControl("dimensionsrc");
        BasedataEdit assEdit = (BasedataEdit) this.getControl("assistanttype");
        // At most one of the two lookups becomes required: basedata makes dimensionsrc required,
        // and assistantdata makes assistanttype required; any other type, including null, leaves
        // both optional.
        dimEdit.setMustInput("basedata".equals(dimensionType));
        assEdit.setMustInput("assistantdata".equals(dimensionType));

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.getStatus();
        // 是否由引入按钮打开
        Object importFromAss = formShowParameter.getCustomParam("importfromass");
        Object asstacttype = this.getModel().getValue("asstacttype");
        // The accounting-type branch is used when the record already has an asstacttype or the
        // form was opened with the custom param importfromass equal to the string "true". For
        // example, a new record opened from the list's import item has an empty asstacttype and
        // "true", so the else branch shows and requires asstacttype and locks the type fields that
        // propertyChanged will fill.
        if (ObjectUtils.isEmpty(asstacttype) && (ObjectUtils.isEmpty(importFromAss) || !"true".equals(importFromAss.toString()))) {
            this.getView().setVisible(Boolean.FALSE, "asstacttype");
            this.getView().setEnable(Boolean.TRUE, "dimensiontype", "dimensionsrc", "assistanttype");
        } else {
            this.getView().setVisible(Boolean.TRUE, "asstacttype", "dimensionsrc");
            this.getView().setEnable(Boolean.FALSE, "dimensiontype", "dimensionsrc", "assistanttype");
            // 核算类型
            BasedataEdit asstactTypeEdit = (BasedataEdit) this.getControl("asstacttype");
            // Required is only ever set true here; the first branch does not reset it.
            asstactTypeEdit.setMustInput(true);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read as the new value.
        Object newValue = changeData[0].getNewValue();
        changeData[0].getOldValue();
        changeData[0].getRowIndex();

        IDataModel m = this.getModel();
        switch(key) {
            // Every value derived from the old type is cleared, including the balance field key
            // and its display name, and then the required flags are recomputed.
            case "dimensiontype":
                // 切换维度类型后，带出值全部置空
                m.setValue("dimensionsrc", null);
                m.setValue("balancefieldname", null);
                m.setValue("balancefield", null);
                m.setValue("assistanttype", null);
                // 根据维度类型变化，调整维度来源与辅助资料类型字段的可录入情况
                this.setVisible();
                break;
            case "dimensionsrc":
                // 切换维度来源后，往来余额字段重新选择
                m.setValue("balancefieldname", null);
                m.setValue("balancefield", null);
                break;
            case "assistanttype":
                // 切换辅助资料类型后，往来余额字段重新选择
                m.setValue("balancefieldname", null);
                m.setValue("balancefield", null);
                break;
            case "asstacttype":
                DynamicObject asstactType = (DynamicObject) newValue;
                // An emptied accounting type clears the three fields it would have filled.
                if (ObjectUtils.isEmpty(asstactType)) {
                    m.setValue("dimensiontype", null);
                    m.setValue("dimensionsrc", null);
                    m.setValue("assistanttype", null);
                    break;
                }
                // The accounting type's valuetype decides the derived fields: "1" gives basedata
                // with its valuesource, "2" gives assistantdata with its assistanttype, and "3"
                // gives text; any other value leaves the fields as they were. For example,
                // valuetype "2" sets dimensiontype to assistantdata, clears dimensionsrc and
                // copies the assistant type.
                String valueType = asstactType.getString("valuetype");
                if ("1".equals(valueType)) {
                    // 基础资料
                    m.setValue("dimensiontype", "basedata");
                    m.setValue("dimensionsrc", asstactType.getDynamicObject("valuesource"));
                    m.setValue("assistanttype", null);
                } else if ("2".equals(valueType)) {
                    // 辅助资料
                    m.setValue("dimensiontype", "assistantdata");
                    m.setValue("dimensionsrc", null);
                    m.setValue("assistanttype", asstactType.getDynamicObject("assistanttype"));
                } else if ("3".equals(valueType)) {
                    // 文本
                    m.setValue("dimensiontype", "text");
                    m.setValue("dimensionsrc", null);
                    m.setValue("assistanttype", null);
                }
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // 往来余额字段选择，需要构造TreeNode，获取成员字段集合
        if ("balancefieldname".equals(key)) {
            // 获取维度类型，不同的类型在维度来源树形展开时，不同
            String dimensionType = (String) getModel().getValue("dimensiontype");
            // The tree shape depends on the type, so no picker opens without one.
            if (StringUtils.isEmpty(dimensionType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度类型。", "CustomDimensionEdit_0", "fi-tac", new Object[0]));
                return;
            }
            // 往来余额实体
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_balance");
            // 维度来源选择
            BillTreeBuildParameter parameter = null;
            // The parameter carries a property of the same kind as the dimension type, so the tree
            // lists only tac_balance fields of that kind. For basedata, the chosen source record's
            // id string is used as the entity name whose metadata becomes the property's complex
            // type.
            if ("basedata".equals(dimensionType)) {
                DynamicObject dimensionSrc = (DynamicObject) getModel().getValue("dimensionsrc");
                if (dimensionSrc == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择维度来源。", "CustomDimensionEdit_1", "fi-tac", new Object[0]));
                    return;
                }
                String dimensionSrcId = dimensionSrc.getString("id");
                IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dimensionSrcId);
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setComplexType(dataEntityType);
                parameter = new BillTreeBuildParameter(entityType, (HashSet) null, basedataProp);
            } else if ("assistantdata".equals(dimensionType)) {
                // 辅助资料
                DynamicObject assistantType = (DynamicObject) getModel().getValue("assistanttype");
                if (assistantType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择辅助值来源。", "CustomDimensionEdit_2", "fi-tac", new Object[0]));
                    return;
                }
                // Assistant data always uses the bos_assistantdata_detail metadata, whichever
                // assistant type is chosen; the chosen type only has to be present for the picker
                // to open.
                IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bos_assistantdata_detail");
                AssistantProp assistantProp = new AssistantProp();
                assistantProp.setComplexType(dataEntityType);
                parameter = new BillTreeBuildParameter(entityType, (HashSet) null, assistantProp);
            } else if ("text".equals(dimensionType)) {
                // Text, date and boolean use bare property instances with no complex type.
                TextProp textProp = new TextProp();
                parameter = new BillTreeBuildParameter(entityType, (HashSet) null, textProp);
            } else if ("date".equals(dimensionType)) {
                DateProp dateProp = new DateProp();
                parameter = new BillTreeBuildParameter(entityType, (HashSet) null, dateProp);
            } else if ("boolean".equals(dimensionType)) {
                BooleanProp booleanProp = new BooleanProp();
                parameter = new BillTreeBuildParameter(entityType, (HashSet) null, booleanProp);
            }

            //构造FormShowParameter，打开字段选择页面
            TreeNode billNode = EntityParseHelper.buildBillTreeNodes(parameter);
            // A tree with no children means tac_balance has no field of the requested kind, so the
            // picker is not opened.
            if (billNode.getChildren() == null) {
                this.getView().showTipNotification(ResManager.loadKDString("往来余额缺少相同类型的字段，请先扩展对应字段。", "CustomDimensionEdit_5", "fi-tac", new Object[0]));
                return;
            }
            // The control key travels as the close callback's action id.
            showSelectFieldForm(billNode, key);
        }
    }

    /**
     * 打开字段选择列表
     * @param billNode
     * @param sourceCtrlKey
     */
    private void showSelectFieldForm(TreeNode billNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        // botp_selectfield receives the tree as JSON in the treenodes custom param and returns the
        // chosen field key as a string.
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 选择字段后回调
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 选中的字段名称
        String returnData = (String)e.getReturnData();
        // An empty return, such as a cancelled picker, keeps the previous field and name.
        if (StringUtils.isEmpty(returnData)) {
            return;
        }

        // 往来余额实体
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_balance");
        // 赋值往来余额字段
        this.getModel().setValue("balancefield", returnData);

        // 选中字段错误校验
        if (entityType.findProperty(returnData) == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("往来余额字段{%1$s}不存在，不能作为映射字段。", "CustomDimensionEdit_3", "fi-tac", new Object[0]), returnData));
            return;
        } else {
            // 维度类型为文本时，字段也必须是文本
            String dimensionType = (String) this.getModel().getValue("dimensiontype");
            // Only text and boolean types check the property class; basedata, assistantdata and
            // date accept any existing field. For example, a boolean dimension with a TextProp
            // field shows the mismatch tip and leaves the name unset.
            if ("text".equals(dimensionType) && !(entityType.findProperty(returnData) instanceof TextProp)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选字段类型与维度类型不一致，请修改。", "CustomDimensionEdit_4", "fi-tac", new Object[0]), dimensionType));
                return;
            }
            if ("boolean".equals(dimensionType) && !(entityType.findProperty(returnData) instanceof BooleanProp)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选字段类型与维度类型不一致，请修改。", "CustomDimensionEdit_4", "fi-tac", new Object[0]), dimensionType));
                return;
            }
            // The shown name is derived from the tac_balance metadata rather than stored from the
            // picker.
            this.getModel().setValue("balancefieldname", entityType.findProperty(returnData).getDisplayName());
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 赋值往来余额字段名称
        String balanceField = (String) this.getModel().getValue("balancefield");
        if (!StringUtils.isEmpty(balanceField)) {
            // 往来余额实体
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_balance");
            if (entityType.findProperty(balanceField) != null) {
                this.getModel().setValue("balancefieldname", entityType.findProperty(balanceField).getDisplayName());
                // Filling the derived name is not a user edit, so the changed flag is cleared to
                // keep the form from counting as modified.
                getModel().setDataChanged(false);   // 没有真正的改变值,所以重置控制标记
            }
        }

    }

    /**
     * 维度来源F7过滤
     *  若维度类型为空，不允许点击维度来源
     * @param
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("dimensionsrc".equals(key)){
            String dimensionType = (String) getModel().getValue("dimensiontype");
            // Only a null type blocks the lookup here, whereas click also treats an empty string
            // as missing.
            if (dimensionType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度类型。", "CustomDimensionEdit_0", "fi-tac", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only a failed save refreshes the whole view; a successful save and other operations
        // leave it as is.
        if ("save".equals(operateKey) && !e.getOperationResult().isSuccess()) {
            this.getView().updateView();
        }
    }
}
