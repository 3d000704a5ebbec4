/*
 * Keeps a form's query schemes in the tac_queryscheme entity, one set per user and per form, and
 * moves them between those records and the form. A scheme stores the header fields org, booktype,
 * relation, diffcurrency and accountvalue, plus the conditions of the two filter grids, as one
 * JSON string in schemestr_tag. getSchemeStr builds that string on save, and fillCommonByScheme
 * and fillFilterGridByScheme parse it back when a scheme is chosen. The form's "scheme" field
 * holds the current scheme and decides which of the delete, set-default and cancel-default buttons
 * show. Every query is scoped by the form id taken from the view at construction and by the
 * current user as creator.
 */
package kd.fi.tac.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 过滤方案帮助类
 *
 */
public class ManualVerifyFilterSchemeHelper {
    /**
     * The view supplies the data model, the filter grid controls and the buttons that every method
     * acts on.
     */
    private IFormView view;
    /**
     * Taken once from the view's entity id; it tags new schemes and limits the name-uniqueness and
     * default queries to this form.
     */
    private String formId;

    public ManualVerifyFilterSchemeHelper(IFormView view) {
        this.view = view;
        this.formId = view.getEntityId();
    }

    /**
     * 查询当前用户名下默认方案
     */
    public DynamicObject queryDefaultScheme() {
        // setDefaultScheme leaves at most one default per user and form, so queryOne expects at
        // most one row here; it returns null when the user has no default.
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        filter.and("isdefault", "=", Boolean.TRUE);

        return QueryServiceHelper.queryOne("tac_queryscheme", "id,name,isdefault,schemestr_tag",
                new QFilter[]{filter});
    }

    /**
     * Reads only the columns needed to refill the form; schemestr_tag carries the JSON that the
     * fill methods parse.
     */
    private DynamicObject queryScheme(long schemeId) {
        return QueryServiceHelper.queryOne("tac_queryscheme", "id,name,isdefault,schemestr_tag",
                new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    /**
     * 用方案内容更新表单字段
     */
    public void fillCommonByScheme(DynamicObject scheme) {
        // The JSON comes from getSchemeStr, for example with keys org, booktype, relation,
        // diffcurrency and accountvalue; each field is set by key, so a key absent from the JSON
        // sets that field to null.
        String schemeStr = scheme.getString("schemestr_tag");
        @SuppressWarnings("unchecked")
        Map<String, Object> schemeMap = SerializationUtils.fromJsonString(schemeStr, Map.class);
        IDataModel model = this.view.getModel();
        model.setValue("org", schemeMap.get("org"));
        model.setValue("booktype",
                schemeMap.get("booktype"));
        model.setValue("relation",
                schemeMap.get("relation"));
        model.setValue("diffcurrency",
                schemeMap.get("diffcurrency"));
        model.setValue("accountvalue",
                schemeMap.get("accountvalue"));
        // The name and id come from the scheme record itself, not from the JSON, and setting
        // "scheme" makes it the current scheme for save, delete and default actions.
        model.setValue("schemename", scheme.getString("name"));
        model.setValue("scheme", scheme.getLong("id"));
        setDefaultButtonVisible(scheme.getBoolean("isdefault"));
    }

    /**
     * 设置默认方案、取消默认方案按钮是否可见
     */
    private void setDefaultButtonVisible(boolean isDefault) {
        // The two buttons are always opposite: a default scheme shows only cancel-default, and any
        // other scheme shows only set-default.
        view.setVisible(!isDefault, "setdefault");
        view.setVisible(isDefault, "canceldefault");
    }

    /**
     * 用方案内容更新主账/辅助账过滤表单
     */
    public void fillFilterGridByScheme(String schemeStr) {
        @SuppressWarnings("unchecked")
        Map<String, Object> schemeMap = SerializationUtils.fromJsonString(schemeStr, Map.class);

        // 主账过滤表单
        Object mainFilterStr = schemeMap.get("mainfiltergrid");
        // Each grid is restored only when its key is present, so a scheme without one leaves that
        // grid's current condition unchanged.
        if (mainFilterStr != null) {
            // The value is JSON text nested inside the scheme JSON, because getSchemeStr
            // serializes each condition on its own before serializing the map; hence the cast to
            // String and the second parse.
            FilterCondition mainFilter = SerializationUtils.fromJsonString((String) mainFilterStr, FilterCondition.class);
            FilterGrid mainFilterGrid = (FilterGrid) view.getControl("mainfiltergrid");
            mainFilterGrid.SetValue(mainFilter);
        }

        // 辅助账过滤表单
        Object asstFilterStr = schemeMap.get("asstfiltergrid");
        if (asstFilterStr != null) {
            FilterCondition asstFilter = SerializationUtils.fromJsonString((String) asstFilterStr, FilterCondition.class);
            FilterGrid asstFilterGrid = (FilterGrid) view.getControl("asstfiltergrid");
            asstFilterGrid.SetValue(asstFilter);
        }
    }

    /**
     * 方案切换
     */
    public void schemeChanged(DynamicObject newValue) {
        // An empty new value means the scheme field was cleared, so only the name and buttons are
        // reset and no fields are filled.
        if (CommonUtils.isEmpty(newValue)) {
            // 无方案，标识名设置为空，删除按钮以及默认按钮不可见
            this.view.getModel().setValue("schemename", "");
            view.setVisible(false, "deletescheme",
                    "setdefault", "canceldefault");
            return;
        }
        // Button state uses the isdefault of the value passed in, then the full record is read by
        // id, since the fill methods need its name and schemestr_tag.
        view.setVisible(true, "deletescheme");
        setDefaultButtonVisible(newValue.getBoolean("isdefault"));

        // 用方案中的内容更新表单字段
        DynamicObject scheme = queryScheme(newValue.getLong("id"));
        fillCommonByScheme(scheme);
        fillFilterGridByScheme(scheme.getString("schemestr_tag"));
    }

    /**
     * 保存方案
     */
    public void saveScheme() {
        //当前方案名称
        IDataModel model = this.view.getModel();
        // An empty scheme field means a new record is built; otherwise the stored record is loaded
        // and its name, content and modify time replaced, keeping its id, creator and default
        // flag.
        DynamicObject scheme = (DynamicObject) model.getValue("scheme");
        String schemeName = model.getDataEntity().getString("schemename");
        if (ObjectUtils.isEmpty(scheme)) {
            // 新建方案
            scheme = buildScheme(schemeName);
        } else {
            // 更新方案
            scheme = BusinessDataServiceHelper.loadSingle("tac_queryscheme",
                    "id,name,schemestr_tag,modifytime,isdefault", new QFilter[]{
                            new QFilter("id", "=", scheme.getLong("id"))
                    });
            scheme.set("name", schemeName);
            scheme.set("schemestr_tag", getSchemeStr());
            scheme.set("modifytime", new Date());
        }

        // Runs after the record is ready so the duplicate check can exclude the scheme's own id;
        // for a new scheme that is the freshly generated id.
        checkSchemeName(scheme);

        // 保存
        OperationResult result = OperationServiceHelper.executeOperate("save", "tac_queryscheme",
                new DynamicObject[]{scheme}, OperateOption.create());
        // The view changes only after assertResult returns. Writing the primary key back makes a
        // newly built scheme the current one, so the next save updates it instead of creating
        // another.
        TacHelper.assertResult(result);
        // 更新回单据视图
        model.setValue("scheme", scheme.getPkValue());
        view.setVisible(true, "deletescheme");
        setDefaultButtonVisible(scheme.getBoolean("isdefault"));
        view.showSuccessNotification(ResManager.loadKDString("方案保存成功。", "ManualVerifyFilterSchemeHelper_4", "fi-tac", new Object[0]));
    }

    private void checkSchemeName(DynamicObject scheme) {
        String name = scheme.getString("name");
        // Names must be non-empty and unique per form and creator, and the id "<>" term lets a
        // scheme keep its own name when saved again. Example: saving scheme 5 named "A" fails only
        // if another scheme of this user and form, such as id 7, is also named "A".
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(
                    ResManager.loadKDString("保存方案失败，名称不能为空。", "ManualVerifyFilterSchemeHelper_0", "fi-tac", new Object[0]));
        }
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and("name", "=", name);
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        filter.and("id", "<>", scheme.getLong("id"));

        if (QueryServiceHelper.exists("tac_queryscheme", new QFilter[]{filter})) {
            throw new KDBizException(ResManager.loadKDString("保存方案失败，%s: “名称” 重复。", "ManualVerifyFilterSchemeHelper_1", "fi-tac",
                    new Object[]{scheme.getString("name")}));
        }
    }

    /**
     * 新建方案
     */
    private DynamicObject buildScheme(String name) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tac_queryscheme");
        DynamicObject scheme = new DynamicObject(dataEntityType);
        // The id is generated here rather than by the save, so checkSchemeName and the write-back
        // in saveScheme already have a real id to use.
        scheme.set("id", DB.genLongId(dataEntityType.getAlias()));
        // Number and name both take the given name, and org takes the request's org, not the org
        // chosen on the form.
        scheme.set("number", name);
        scheme.set("name", name);
        scheme.set("formid", formId);
        scheme.set("org", RequestContext.get().getOrgId());
        scheme.set("schemestr_tag", getSchemeStr());
        scheme.set("creator", RequestContext.get().getCurrUserId());
        // One Date is used for both times so that a new scheme's create and modify times match.
        Date now = new Date();
        scheme.set("createtime", now);
        scheme.set("modifytime", now);
        scheme.set("status", "C");
        scheme.set("enable", "1");

        return scheme;
    }

    /**
     * 获取方案字段内容
     */
    private String getSchemeStr() {
        DynamicObject manualVerifyData = this.view.getModel().getDataEntity();
        Map<String, Object> schemeMap = new HashMap<>(8);
        // Reference fields are stored as ids and the grid conditions as JSON strings, so the whole
        // map serializes to one JSON text whose keys match those read by the fill methods.
        schemeMap.put("org", manualVerifyData.getLong("org.id"));
        schemeMap.put("booktype", manualVerifyData.getLong("booktype.id"));
        String settleRelation = manualVerifyData.getString("relation");
        schemeMap.put("relation", settleRelation);
        schemeMap.put("diffcurrency", manualVerifyData.getBoolean("diffcurrency"));
        long accountValueId = manualVerifyData.getLong("accountvalue.id");
        // An id of 0 means no account value is set; it is stored as null so that refilling leaves
        // the field empty.
        schemeMap.put("accountvalue", accountValueId == 0 ? null : accountValueId);
        
        // Each grid's current condition is read from its state and serialized on its own;
        // fillFilterGridByScheme parses these strings back under the same keys.
        FilterGrid filterGrid = (FilterGrid) this.view.getControl("mainfiltergrid");
        FilterCondition filter = filterGrid.getFilterGridState().getFilterCondition();
        schemeMap.put("mainfiltergrid", SerializationUtils.toJsonString(filter));

        filterGrid = (FilterGrid) this.view.getControl("asstfiltergrid");
        filter = filterGrid.getFilterGridState().getFilterCondition();
        schemeMap.put("asstfiltergrid", SerializationUtils.toJsonString(filter));

        return SerializationUtils.toJsonString(schemeMap);
    }

    /**
     * 删除方案
     */
    public void deleteScheme() {
        IDataModel model = this.view.getModel();
        DynamicObject scheme = (DynamicObject) model.getValue("scheme");
        // Deleting needs a chosen scheme; the record is then removed by its id.
        if (ObjectUtils.isEmpty(scheme)) {
            throw new KDBizException(ResManager.loadKDString("请先选择方案。", "ManualVerifyFilterSchemeHelper_2", "fi-tac", new Object[0]));
        }
        DeleteServiceHelper.delete("tac_queryscheme", new QFilter[]{
                new QFilter("id", "=", scheme.getLong("id"))
        });
        // 清空方案字段，隐藏删除按钮以及默认按钮，清空方案名称
        model.setValue("scheme", null);
        // The fields and buttons are reset in much the same way as when schemeChanged receives an
        // empty value.
        model.setValue("schemename", null);
        view.setVisible(false, "deletescheme",
                "setdefault", "canceldefault");
        view.showSuccessNotification(ResManager.loadKDString("方案删除成功。", "ManualVerifyFilterSchemeHelper_5", "fi-tac", new Object[0]));
    }

    /**
     * 设置默认方案
     */
    public void setDefaultScheme() {
        DynamicObject curScheme = (DynamicObject) this.view.getModel().getValue("scheme");
        // Setting a default needs a current scheme.
        if (ObjectUtils.isEmpty(curScheme)) {
            throw new KDBizException(ResManager.loadKDString("请先保存方案。", "ManualVerifyFilterSchemeHelper_3", "fi-tac", new Object[0]));
        }
        // 设为默认，需要把当前用户名下本表单的其他默认方案设置为非默认
        Set<Long> schemeIds = new HashSet<>(2);
        // 当前方案设置为默认
        schemeIds.add(curScheme.getLong("id"));
        // 旧默认方案设置为普通方案
        QFilter filter = new QFilter("formid", "=", this.formId);
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        filter.and("isdefault", "=", Boolean.TRUE);
        // loadFromCache returns a map keyed by primary key, and only the ids of the user's current
        // defaults for this form are used.
        Map<Object, DynamicObject> currentDefalutSchemes = BusinessDataServiceHelper.loadFromCache(
                "tac_queryscheme", "id", new QFilter[]{filter});
        for (DynamicObject currentDefalutScheme : currentDefalutSchemes.values()) {
            schemeIds.add(currentDefalutScheme.getLong("id"));
        }
        // All gathered ids are loaded and saved in one update, so afterwards only the current
        // scheme has isdefault true. Example: current 5 and old default 3 give the set {5,3}, so 5
        // is set true and 3 false; if 5 was already the default, the set holds just 5.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("tac_queryscheme", "id,isdefault",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
        for (DynamicObject scheme : schemes) {
            if (curScheme.getLong("id") == scheme.getLong("id")) {
                scheme.set("isdefault", Boolean.TRUE);
            } else {
                scheme.set("isdefault", Boolean.FALSE);
            }
        }
        SaveServiceHelper.update(schemes);

        setDefaultButtonVisible(true);
        this.view.showSuccessNotification(ResManager.loadKDString("方案设为默认成功。", "ManualVerifyFilterSchemeHelper_6", "fi-tac", new Object[0]));
    }  

    /**
     * 取消默认方案
     */
    public void cancelDefaultScheme() {
        DynamicObject curScheme = (DynamicObject) this.view.getModel().getValue("scheme");
        if (ObjectUtils.isEmpty(curScheme)) {
            throw new KDBizException(ResManager.loadKDString("请先保存方案。", "ManualVerifyFilterSchemeHelper_3", "fi-tac", new Object[0]));
        }
        // 当前方案取消默认即可
        DynamicObject[] schemes = BusinessDataServiceHelper.load("tac_queryscheme", "id,isdefault",
                new QFilter[]{new QFilter("id", "=", curScheme.getLong("id"))});
        // Only the current scheme changes and no other becomes default, so the user may be left
        // with no default, in which case queryDefaultScheme returns null.
        for (DynamicObject scheme : schemes) {
            scheme.set("isdefault", Boolean.FALSE);
        }
        SaveServiceHelper.update(schemes);

        setDefaultButtonVisible(false);
        this.view.showSuccessNotification(ResManager.loadKDString("方案取消默认成功。", "ManualVerifyFilterSchemeHelper_7", "fi-tac", new Object[0]));
    }  
}
