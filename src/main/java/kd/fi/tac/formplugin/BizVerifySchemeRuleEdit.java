/*
 * Drives the dialog that adds or edits one rule of a business verify scheme. Each rule has a main
 * side and an asst side, and each side gets a filter over tac_bizrecord, a date source, a source
 * type and a bill entity, plus entry rows that pair match fields. On creation the date and field
 * combos are filled from tac_bizrecord metadata. Then, when oper is "modify", every value passed
 * in the custom params is loaded; otherwise default filter rows are installed. OK runs the checks,
 * writes both serialized filters to the tag fields and returns a map whose keys mirror the custom
 * params read when editing.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.tac.common.enums.SrcTypeEnum;
import kd.fi.tac.common.enums.VerifyRelationEnum;
import kd.fi.tac.common.helper.VerifyServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * <p>
 *     业务核销方案 - 规则新增/编辑
 * </p>
 *
 */
public class BizVerifySchemeRuleEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons route into click; any other control key is ignored there.
        addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Runs once on a new data model, so both the modify and the add paths start from empty entry
     * rows and empty filter grids.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The combos are filled before the modify branch assigns maindatesrc and asstdatesrc, so
        // the assigned values can match an existing item; initDateSrc also puts "bookdate" into an
        // empty model value.
        initDateSrc("maindatesrc");
        initDateSrc("asstdatesrc");
        initFieldColumn("mainfield");
        initFieldColumn("asstfield");

        // Read before the modify branch copies verifyrelation from the params, so only the add
        // path uses this value, which is the model's current value at creation.
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");

        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();

        // Only the exact string "view" is copied to the model; any other or missing openMode
        // leaves that field untouched.
        Object openMode = customParams.get("openMode");
        if ("view".equals(openMode)) {
            this.getModel().setValue("openMode", "view");
        }

        // Any oper other than "modify", including a missing one, takes the add path with default
        // filters.
        String oper = (String) customParams.get("oper");
        // 编辑
        if ("modify".equals(oper)) {
            IDataModel model = this.getModel();
            model.setValue("description", customParams.get("description"));
            model.setValue("verifyrelation", customParams.get("verifyrelation"));
            model.setValue("timeorder", customParams.get("timeorder"));
            model.setValue("accountmatch", customParams.get("accountmatch"));
            model.setValue("currencymatch", customParams.get("currencymatch"));
            String matchFieldInfo = (String) customParams.get("matchfieldinfo");
            // A null or whitespace-only matchfieldinfo leaves the entry grid empty instead of
            // failing in JSON parsing.
            if (matchFieldInfo != null && !"".equals(matchFieldInfo.trim())) {
                // Expected to be a JSON array of objects; each object becomes one entry row
                // through setEntryValue.
                List<Map<String, Object>> fieldEntrys = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchFieldInfo, List.class);
                setEntryValue(fieldEntrys);
            }
            String mainFilterJson = (String) customParams.get("mainfilter_tag");

            model.setValue("mainfilter_tag", mainFilterJson);
            String asstFilterJson = (String) customParams.get("asstfilter_tag");
            model.setValue("asstfilter_tag", asstFilterJson);

            model.setValue("maindatesrc", customParams.get("maindatesrc"));
            model.setValue("asstdatesrc", customParams.get("asstdatesrc"));
            model.setValue("mainsrctype", customParams.get("mainsrctype"));
            model.setValue("asstsrctype", customParams.get("asstsrctype"));
            model.setValue("mainsrcbillentity", customParams.get("mainsrcbillentity"));
            model.setValue("asstsrcbillentity", customParams.get("asstsrcbillentity"));

            //设置过滤条件
            String mainFilterExpression = (String) this.getModel().getValue("mainfilter_tag");
            String asstFilterExpression = (String) this.getModel().getValue("asstfilter_tag");

            // The stored tag is a serialized CRCondition, the same form getExpress produces on OK,
            // so only its FilterCondition is needed to repopulate the grid; a blank tag leaves
            // that grid empty.
            if (StringUtils.isNotBlank(mainFilterExpression)) {
                CRCondition conditionObj = (CRCondition) SerializationUtils.fromJsonString(mainFilterExpression, CRCondition.class);
                FilterCondition mainFilterCondition = conditionObj.getFilterCondition();
                this.setFilterGrid("tac_bizrecord", mainFilterCondition, "mainfiltergrid");
            }

            if (StringUtils.isNotBlank(asstFilterExpression)) {
                CRCondition conditionObj = (CRCondition) SerializationUtils.fromJsonString(asstFilterExpression, CRCondition.class);
                FilterCondition asstFilterCondition = conditionObj.getFilterCondition();
                this.setFilterGrid("tac_bizrecord", asstFilterCondition, "asstfiltergrid");
            }
        }
        // 新增
        else {
            // New rules start with two default rows per side, and the compare type of the amount
            // row depends on the relation read above.
            FilterCondition mainFilterCondition = getDefaultFilterCondition(verifyRelation, true);
            FilterCondition asstFilterCondition = getDefaultFilterCondition(verifyRelation, false);
            this.setFilterGrid("tac_bizrecord", mainFilterCondition, "mainfiltergrid");
            this.setFilterGrid("tac_bizrecord", asstFilterCondition, "asstfiltergrid");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is used, so newValue and iRow describe a single edited
        // cell, and the set must not be empty.
        Object newValue = changeData[0].getNewValue();
        int iRow = changeData[0].getRowIndex();

        // Read after the change has been applied, so in the verifyrelation case this is already
        // the new relation.
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");

        DynamicObject mainSrcBillEntity = (DynamicObject) this.getModel().getValue("mainsrcbillentity");
        String mainSrcType = (String) this.getModel().getValue("mainsrctype");

        switch (propertyName) {
            case "verifyrelation":
                // A relation change discards both sides' bill entities, resets both source types
                // to BILL and rebuilds both grids from defaults, so any filter rows the user
                // edited are lost.
                this.getModel().setValue("mainsrcbillentity", null);
                this.getModel().setValue("mainsrctype", SrcTypeEnum.BILL.getValue());
                this.getModel().setValue("asstsrcbillentity", null);
                this.getModel().setValue("asstsrctype", SrcTypeEnum.BILL.getValue());

                FilterCondition mainFilterCondition = getDefaultFilterCondition(verifyRelation, true);
                FilterCondition asstFilterCondition = getDefaultFilterCondition(verifyRelation, false);
                this.setFilterGrid("tac_bizrecord", mainFilterCondition, "mainfiltergrid");
                this.setFilterGrid("tac_bizrecord", asstFilterCondition, "asstfiltergrid");
                // Under the DIFF relation accountmatch is forced to "0"; switching back to another
                // relation does not restore it.
                if (VerifyRelationEnum.DIFF.getValue().equals(verifyRelation)) {
                    this.getModel().setValue("accountmatch", "0");
                }
                break;
            case "mainfield":
                // Choosing a main field copies it into asstfield on the same entry row as a
                // default; clearing the main field leaves asstfield as it was.
                if (!ObjectUtils.isEmpty(newValue)) {
                    this.getModel().setValue("asstfield", newValue, iRow);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the two default rows for one side: an unverifyamt row compared with the value 0, then
     * a bookdate row.
     */
    private FilterCondition getDefaultFilterCondition(String verifyRelation, boolean isMain) {
        FilterCondition filterCondition = new FilterCondition();
        // Compare type defaults to "83". Under DIFF the main side gets "21" and the asst side
        // "36", for example DIFF with isMain false gives "36".
        String type = "83";
        if (VerifyRelationEnum.DIFF.getValue().equals(verifyRelation)) {
            if (isMain) {
                type = "21";
            } else {
                type = "36";
            }
        }

        List<SimpleFilterRow> defaultRows = new ArrayList<>();

        // 默认条件：未核销金额  不等于 0
        SimpleFilterRow unVerifyAmtFilterRow = buildUnVerifyAmtFilterRow(type);

        // 默认条件：入账日期
        SimpleFilterRow bookDateFilterRow = buildBookDateFilterRow();

        // The amount row must stay first, because verifyDefaultCondition compares only index 0 of
        // each grid against it.
        defaultRows.add(unVerifyAmtFilterRow);
        defaultRows.add(bookDateFilterRow);
        filterCondition.setFilterRow(defaultRows);
        return filterCondition;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Both expressions are captured from the grids before any check, and every check
            // returns true on failure, so the first failing check shows its tip and stops. Nothing
            // is written to the model unless all four checks pass.
            String mainExpression = getExpress("mainfiltergrid");
            String asstExpression = getExpress("asstfiltergrid");
            // 验证核销关系
            if (verify()) {
                return;
            }
            // 验证主方筛选条件表达式
            if (verifyExpression(mainExpression, "tac_bizrecord")) {
                return;
            }
            // 验证辅方筛选条件表达式
            if (verifyExpression(asstExpression, "tac_bizrecord")) {
                return;
            }
            // 验证 默认条件 是否已修改或删除
            if (verifyDefaultCondition()) {
                return;
            }

            // The tag fields are written only here, after validation, so getData below reads these
            // expressions rather than the values loaded at open.
            this.getModel().setValue("mainfilter_tag", mainExpression);
            this.getModel().setValue("asstfilter_tag", asstExpression);

            // The returned keys match those read from the custom params in the modify path, so the
            // parent can pass the same map back in to edit the rule again.
            Map<String, Object> data = this.getData();
            this.getView().returnDataToParent(data);
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Returns true, after showing a tip, when the default rows were removed or changed. The grids
     * are read from their current state, not from the tag fields.
     */
    private boolean verifyDefaultCondition() {
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");
        FilterGrid mainFilterGrid = this.getView().getControl("mainfiltergrid");
        List<SimpleFilterRow> mainFilterRows = mainFilterGrid.getFilterGridState().getFilterCondition().getFilterRow();
        FilterGrid asstFilterGrid = this.getView().getControl("asstfiltergrid");
        List<SimpleFilterRow> asstFilterRows = asstFilterGrid.getFilterGridState().getFilterCondition().getFilterRow();

        // 主、辅方筛选条件被删除
        if (mainFilterRows == null || mainFilterRows.size() == 0
                || asstFilterRows == null || asstFilterRows.size() == 0) {
            // A side with no rows fails only for SAME or DIFF. For any other relation the check
            // falls through to the later steps.
            if (VerifyRelationEnum.SAME.getValue().equals(verifyRelation)) {
                this.getView().showTipNotification(ResManager.loadKDString("主辅方单据配置的条件-未核销金额不等于0，不允许修改或删除。",
                        "BizVerifySchemeRuleEdit_0", "fi-tac", new Object[0]));
                return true;
            }
            if (VerifyRelationEnum.DIFF.getValue().equals(verifyRelation)) {
                this.getView().showTipNotification(ResManager.loadKDString("主辅方单据配置中的未核销金额需满足一正一负对应关系，请修改配置。",
                        "BizVerifySchemeRuleEdit_1", "fi-tac", new Object[0]));
                return true;
            }
        }

        // 判断主辅筛选条件，是否都是默认条件（未核销金额  不等于 0）
        if (mainFilterRows != null && asstFilterRows != null) {
            // Under SAME, each side's first row must equal a freshly built amount row with type
            // "83" and value 0. Rows after the first are not checked, so users may add their own
            // conditions after it.
            if (VerifyRelationEnum.SAME.getValue().equals(verifyRelation)) {
                SimpleFilterRow mainFilterRow = mainFilterRows.get(0);
                SimpleFilterRow asstFilterRow = asstFilterRows.get(0);
                SimpleFilterRow defaultFilterRow = buildUnVerifyAmtFilterRow("83");
                if (!this.equalsRow(mainFilterRow, defaultFilterRow, false)) {
                    this.getView().showTipNotification(ResManager.loadKDString("主辅方单据配置的条件-未核销金额不等于0，不允许修改或删除。",
                            "BizVerifySchemeRuleEdit_2", "fi-tac", new Object[0]));
                    return true;
                }
                if (!this.equalsRow(asstFilterRow, defaultFilterRow, false)) {
                    this.getView().showTipNotification(ResManager.loadKDString("主辅方单据配置的条件-未核销金额不等于0，不允许修改或删除。",
                            "BizVerifySchemeRuleEdit_3", "fi-tac", new Object[0]));
                    return true;
                }
            }
        }

        if (VerifyRelationEnum.DIFF.getValue().equals(verifyRelation)) {
            // Under DIFF the rule is left to VerifyServiceHelper, which gets both grids; a true
            // result blocks saving with the tip below.
            boolean error = VerifyServiceHelper.checkFilterGridError(mainFilterGrid, asstFilterGrid);
            if (error) {
                this.getView().showTipNotification(ResManager.loadKDString("主辅方单据配置中的未核销金额需满足一正一负对应关系，请修改配置。",
                        "BizVerifySchemeRuleEdit_4", "fi-tac", new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * Compares a grid row with a reference row. Field names must match, and both rows' logic must
     * be "0". When isDateType is true, only those two tests count.
     */
    private boolean equalsRow(SimpleFilterRow row, SimpleFilterRow row2, boolean isDateType) {
        if (row == null || row2 == null) {
            return false;
        }
        boolean isLogicEquals = "0".equals(row.getLogic()) && "0".equals(row2.getLogic());
        boolean isNameEquals = row.getFieldName().equals(row2.getFieldName());
        if (isDateType) {
            return isNameEquals  && isLogicEquals;
        }
        boolean isCompareTypeEquals = row.getCompareType().equals(row2.getCompareType());
        // Values are compared as sets. The grid row's values [0, 0] collapse to {0}, which has the
        // same size as the reference list [0], so they count as equal; order never matters.
        Set<Object> valueSet = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toSet());
        List<FilterValue> value2 = row2.getValue();
        // Size is checked first so that a reference list with extra values fails even when every
        // grid value is present in it.
        boolean isValueEquals = value2.size() == valueSet.size();
        if (isValueEquals) {
            for (FilterValue filterValue : value2) {
                if (!valueSet.contains(filterValue.getValue())) {
                    isValueEquals = false;
                    break;
                }
            }
        }
        return isNameEquals && isCompareTypeEquals && isValueEquals && isLogicEquals;
    }

    /**
     * Returns true, after showing a tip, when verifyrelation is null, empty or whitespace only.
     */
    private boolean verify() {
        String verifyRelation = (String) this.getModel().getValue("verifyrelation");
        if (verifyRelation != null && !verifyRelation.trim().equals("")) {
            return false;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("核销关系不能为空。", "BizVerifySchemeRuleEdit_6",
                    "fi-tac", new Object[0]));
            return true;
        }
    }


    /**
     * Adds one entry row per map. Keys outside mainfield, asstfield and matchrelation are skipped,
     * and a key that is absent leaves that cell at its default.
     */
    private void setEntryValue(List<Map<String, Object>> fieldEntrys) {

        for (Map<String, Object> map : fieldEntrys) {
            // createNewEntryRow returns the index of the new row, so setValue writes into that row
            // and not the focused one.
            int index = this.getModel().createNewEntryRow("entryentity");
            Set<String> entryFields = new HashSet<>(8);
            entryFields.add("mainfield");
            entryFields.add("asstfield");
            entryFields.add("matchrelation");

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entryFields.contains(entry.getKey())) {
                    this.getModel().setValue(entry.getKey(), entry.getValue(), index);
                }
            }
        }

    }

    /**
     * Collects the rule as a flat map for the parent. Entry rows are serialized into one JSON
     * string under matchfieldinfo, in the same shape setEntryValue reads.
     */
    private Map<String, Object> getData() {
        Map<String, Object> data = new HashMap(12);
        IDataModel model = this.getModel();
        String relation = (String) model.getValue("verifyrelation");
        data.put("timeorder", model.getValue("timeorder"));
        data.put("verifyrelation", relation);
        data.put("description", model.getValue("description"));
        DynamicObjectCollection entryEntitys = model.getEntryEntity("entryentity");
        // With no entry rows matchfieldinfo is null. With rows that are all incomplete, an empty
        // list is serialized instead.
        if (entryEntitys != null && entryEntitys.size() > 0) {
            List<Map<String, Object>> ruleEntryList = new ArrayList(entryEntitys.size());

            for (DynamicObject entry : entryEntitys) {
                Map<String, Object> entryMap = this.getEntryMap(entry);
                // getEntryMap returns an empty map for a row missing either field, so such rows
                // are dropped and not saved.
                if (entryMap.size() > 0) {
                    ruleEntryList.add(entryMap);
                }
            }

            String matchfieldinfo = SerializationUtils.toJsonString(ruleEntryList);
            data.put("matchfieldinfo", matchfieldinfo);
        } else {
            data.put("matchfieldinfo", null);
        }
        // The filter expressions are read through each control's tag field key instead of a fixed
        // field name.
        LargeTextEdit mainLargeTextEdit = this.getView().getControl("mainfilter");
        data.put("mainfilter_tag", model.getValue(mainLargeTextEdit.getTagFieldKey()));
        LargeTextEdit asstLargeTextEdit = this.getView().getControl("asstfilter");
        data.put("asstfilter_tag", model.getValue(asstLargeTextEdit.getTagFieldKey()));
        data.put("maindatesrc", model.getValue("maindatesrc"));
        data.put("asstdatesrc", model.getValue("asstdatesrc"));
        data.put("currencymatch", model.getValue("currencymatch"));
        data.put("accountmatch", model.getValue("accountmatch"));
        data.put("mainsrctype", model.getValue("mainsrctype"));
        data.put("asstsrctype", model.getValue("asstsrctype"));
        data.put("mainsrcbillentity", model.getValue("mainsrcbillentity"));
        data.put("asstsrcbillentity", model.getValue("asstsrcbillentity"));

        return data;
    }

    /**
     * Both fields must be non-empty for the pair to be kept. matchrelation is copied as is, and it
     * alone never decides whether a row is kept.
     */
    private Map<String, Object> getEntryMap(DynamicObject entry) {
        Map<String, Object> entryMap = new HashMap(4);

        String mainField = entry.getString("mainfield");
        String asstField = entry.getString("asstfield");
        if (!CommonUtils.isEmpty(mainField) && !CommonUtils.isEmpty(asstField)){
            entryMap.put("mainfield", mainField);
            entryMap.put("asstfield", asstField);
            entryMap.put("matchrelation", entry.get("matchrelation"));
        }
        return entryMap;
    }

    /**
     * Wraps the grid's current FilterCondition in a CRCondition and serializes it. This is the
     * same form that afterCreateNewData parses back from mainfilter_tag and asstfilter_tag.
     */
    private String getExpress(String filtertag) {
        CRCondition conditionObj = new CRCondition();
        FilterGrid filterGrid = this.getView().getControl(filtertag);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        conditionObj.setFilterCondition(filterGridState.getFilterCondition());
        return SerializationUtils.toJsonString(conditionObj);
    }

    /**
     * Returns true when the expression cannot be turned into a filter script for entityKey. The
     * tip shows the cause's message when there is one, otherwise the exception's own message.
     */
    private boolean verifyExpression(String expression, String entityKey) {
        // A blank expression gives an empty CRCondition, which tranFormula turns into a null
        // script without throwing, so it passes the check.
        CRFormula formulaObj = this.deserialize(expression);
        String tranExpr = null;

        // The translated script is stored on formulaObj, but that object is local, so only whether
        // translation throws affects the result.
        try {
            tranExpr = this.tranFormula(formulaObj, entityKey);
            formulaObj.setExprTran(tranExpr);
            return false;
        } catch (Exception exp) {
            this.getView()
                    .showTipNotification(String.format(
                            ResManager.loadKDString("表达式有语法错误：%s", "BizVerifySchemeRuleEdit_9", "fi-tac", new Object[0]),
                            exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return true;
        }
    }

    // 反序列化
    private CRFormula deserialize(String json) {
        // Blank input yields an empty condition instead of a parse error. The parsed type is
        // always CRCondition, which tranFormula relies on when it casts.
        if (StringUtils.isBlank(json)) {
            return new CRCondition();
        } else {
            return (CRFormula) SerializationUtils.fromJsonString(json, CRCondition.class);
        }
    }

    // 转换-根据筛选字段信息转换表达式
    private String tranFormula(CRFormula formulaObj, String entityKey) {
        // Returns null for a blank entityKey, a missing condition, zero filter rows, or a blank
        // second script; otherwise it returns the second element of buildFilterScript.
        String tranExpr = null;
        if (StringUtils.isNotBlank(entityKey)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
            FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
            // getFilterRow is called on any non-null condition, so this size check assumes the row
            // list itself is not null.
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                String[] scripts = filterBuilder.buildFilterScript();
                if (StringUtils.isNotBlank(scripts[1])) {
                    tranExpr = scripts[1];
                }
            }
        }

        return tranExpr;
    }


    /**
     * Fills a date source combo with every DateTimeProp field of tac_bizrecord. Each item shows
     * the field caption and stores the full field name.
     */
    private void initDateSrc(String dateSrc) {
        ComboEdit fields = this.getControl(dateSrc);

        List<ComboItem> items = new ArrayList<>(64);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_bizrecord");

        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        // Item order follows the iteration order of the map returned by getAllFields.
        allFields.forEach((key, value) -> {
            if (value instanceof DateTimeProp) {
                FilterField field = ((IFieldHandle) value).createFilterField(entityType, key);
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();
                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);
            }
        });

        fields.setComboItems(items);
        String dateSrcValue = (String) this.getModel().getValue(dateSrc);
        // An empty value, or one that names no date field of the entity, is replaced with
        // "bookdate". For example, a stored value that is no longer a date field falls back to
        // "bookdate".
        if (StringUtils.isEmpty(dateSrcValue) || !isExistForComboItems(dateSrcValue, items)) {
            this.getModel().setValue(dateSrc, "bookdate");
        }
    }

    // 判断是否存在
    private boolean isExistForComboItems(String srcValue, List<ComboItem> items) {
        // Exact, case-sensitive match on the stored value; an empty item list always gives false.
        for (ComboItem item : items) {
            String value = (String) item.getValue();
            if (value.equals(srcValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces a filter grid's content with filterCondition for the given entity.
     */
    private void setFilterGrid(String entityName, FilterCondition filterCondition, String filtertag) {
        FilterGrid filterGrid = this.getView().getControl(filtertag);
        // The old rows are cleared in the grid state before the entity changes, so rows from an
        // earlier condition do not carry over.
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        // The entity number is set and the view refreshed before SetValue, so the grid knows the
        // entity's fields when the new rows arrive.
        filterGrid.setEntityNumber(entityType.getName());
        this.getView().updateView(filtertag);
        filterGrid.SetValue(filterCondition);
    }

    /**
     * Builds the unverifyamt row with logic "0" and the single value 0. verifyDefaultCondition
     * rebuilds the same row to compare against, so the two must stay in step.
     */
    private SimpleFilterRow buildUnVerifyAmtFilterRow(String type) {
        SimpleFilterRow unVerifyRow = new SimpleFilterRow();
        unVerifyRow.setCompareType(type);
        unVerifyRow.setFieldName("unverifyamt");
        unVerifyRow.setLogic("0");
        unVerifyRow.setValue(this.getFilterValues("0"));
        return unVerifyRow;
    }

    /**
     * Builds the default bookdate row with compare type "63" and logic "0". Its value list is
     * empty.
     */
    private SimpleFilterRow buildBookDateFilterRow() {
        SimpleFilterRow bookDateRow = new SimpleFilterRow();
        bookDateRow.setCompareType("63");
        bookDateRow.setFieldName("bookdate");
        bookDateRow.setLogic("0");
        List<FilterValue> dateValues = new ArrayList<>();
        FilterValue dateValue = new FilterValue();
        dateValue.setValue("");
        bookDateRow.setValue(dateValues);
        return bookDateRow;
    }

    /**
     * Wraps each argument in its own FilterValue, keeping the argument order; zero arguments give
     * an empty list.
     */
    private List<FilterValue> getFilterValues(Object... values) {
        List<FilterValue> filterValues = new ArrayList<>(1);
        for (Object value : values) {
            filterValues.add(this.getFilterValue(value));
        }
        return filterValues;
    }

    private FilterValue getFilterValue(Object v) {
        FilterValue value = new FilterValue();
        value.setValue(v);
        return value;
    }


    /**
     * Fills a match field combo with the filter fields of tac_bizrecord, captions as text and full
     * field names as values. The entry rows store these full names as mainfield and asstfield.
     */
    private void initFieldColumn(String controlName) {
        ComboEdit fields = this.getControl(controlName);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_bizrecord");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // The order and the set of fields come from EntityTypeUtil.getFilterFields, so the combo
        // offers the same fields as the filter grids.
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        List<ComboItem> items = new ArrayList(filterFields.size());
        for (FilterField field : filterFields) {
            LocaleString caption = field.getCaption();
            String fullFieldName = field.getFullFieldName();
            ComboItem item = new ComboItem(caption, fullFieldName);
            items.add(item);
        }

        fields.setComboItems(items);
    }

}
