/*
 * Edits one shared configuration row, fid 0, in t_tac_configinfo on the "fi" route. The header
 * fields are stored as a JSON object in fappparam_tag. The rows of entryentity are stored as a
 * JSON array of parmname, parmvalue and description maps in fcusparam_tag. load copies that row
 * into the model when new data is created and on refresh. save serializes the model back, updates
 * the row if it exists or inserts it if not, and then drops the cached "tac_param" entry.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.BusinessAppCache;
import kd.bos.entity.cache.IBusinessAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ParamConfigPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ParamConfigPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Toolbar item keys "save" and "refresh" reach itemClick; other keys are ignored there.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch(evt.getItemKey()) {
            case "save":
                this.save();
                break;
            case "refresh":
                // Reloading overwrites unsaved edits in the model with the stored values.
                this.load();
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功",
                        "ParamConfigPlugin_0", "fi-tac", new Object[0]));
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        this.load();
    }

    private void load() {
        IDataModel model = this.getModel();
        String sql = "select fappparam_tag,fcusparam_tag from t_tac_configinfo where fid = 0";
        // If several rows ever matched, the last one read wins; no row gives an empty map.
        Map<String, String> map = DB.query(new DBRoute("fi"), sql, (SqlParameter[])null, (resultSet) -> {
            HashMap result = new HashMap(2);
            while(resultSet.next()) {
                result.put("appparam", resultSet.getString("fappparam_tag"));
                result.put("cusparam", resultSet.getString("fcusparam_tag"));
            }

            return result;
        });
        // With no stored row, the model keeps its defaults and the view is not refreshed.
        if (map != null && !map.isEmpty()) {
            String appparam = map.get("appparam");
            if (appparam != null && !appparam.isEmpty()) {
                Map<String, Object> appparamMap = (Map)SerializationUtils.fromJsonString(appparam, Map.class);
                // These binder and serializer settings are the same ones getJsonStringMap uses, so
                // the map read back has the shape that was written.
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(model.getDataEntity().getDynamicObjectType());
                binder.setOnlyDbProperty(false);
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                jser.setSerializeComplexProperty(false);
                jser.deserializeFromMap(appparamMap, model.getDataEntity());
            }

            String cusparam = map.get("cusparam");
            if (cusparam != null && !cusparam.isEmpty()) {
                List<?> tempList = SerializationUtils.fromJsonStringToList(cusparam, Map.class);
                List<Map> customParameters = (List)tempList;
                // Existing rows are cleared first so that a reload replaces the rows instead of
                // appending duplicates.
                model.deleteEntryData("entryentity");
                customParameters.forEach((map1) -> {
                    // Each stored map becomes one new row; the keys match the ones save writes.
                    int rowId = model.createNewEntryRow("entryentity");
                    model.setValue("parmname", map1.get("parmname"), rowId);
                    model.setValue("parmvalue", map1.get("parmvalue"), rowId);
                    model.setValue("description", map1.get("description"), rowId);
                });
            }

            // Pushes the model changes to the client in one refresh after both parts are applied.
            this.getView().updateView();
        }
    }

    private void save() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> jsonStringMap = this.getJsonStringMap(dataEntity);
        String appparam = SerializationUtils.toJsonString(jsonStringMap);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Rows are kept in grid order, each as three string values; empty cells are stored as
        // whatever getString returns.
        List<Map<String, String>> entryList = (List)entryEntity.stream().map((row) -> {
            Map<String, String> entryMap = new HashMap(4);
            entryMap.put("parmname", row.getString("parmname"));
            entryMap.put("parmvalue", row.getString("parmvalue"));
            entryMap.put("description", row.getString("description"));
            return entryMap;
        }).collect(Collectors.toList());
        String cusparam = SerializationUtils.toJsonString(entryList);
        String sql = "select fappparam_tag,fcusparam_tag from t_tac_configinfo where fid = 0";
        // This query is only used to decide between UPDATE and INSERT.
        Map<String, String> map = DB.query(new DBRoute("fi"), sql, (SqlParameter[])null, (resultSet) -> {
            HashMap result = new HashMap(2);
            while(resultSet.next()) {
                result.put("appparam", resultSet.getString("fappparam_tag"));
                result.put("cusparam", resultSet.getString("fcusparam_tag"));
            }

            return result;
        });
        List<SqlParameter> params = new ArrayList(2);
        if (map != null && !map.isEmpty()) {
            sql = "UPDATE t_tac_configinfo SET fappparam_tag=? , fcusparam_tag=? WHERE FID = 0 ";
            // Type 12 is java.sql.Types.VARCHAR; the values are bound in list order to the two ?
            // placeholders, so appparam must stay first.
            params.add(new SqlParameter(":fappparam_tag", 12, appparam));
            params.add(new SqlParameter(":fcusparam_tag", 12, cusparam));
            this.saveOrUpdateParam(params, sql, true);
        } else {
            // The insert uses fid 0 so that the next load and update find this row.
            sql = "INSERT INTO t_tac_configinfo (FID, fappparam_tag,fcusparam_tag) VALUES (0, ?, ?)";
            params.add(new SqlParameter(":fappparam_tag", 12, appparam));
            params.add(new SqlParameter(":fcusparam_tag", 12, cusparam));
            this.saveOrUpdateParam(params, sql, false);
        }

        IBusinessAppCache cache = BusinessAppCache.get("tac");
        Map<String, String> cacheMap = (Map)cache.get("tac_param", Map.class);
        if (cacheMap != null && !cacheMap.isEmpty()) {
            // Readers of "tac_param" then miss the cache and see the saved values; an empty or
            // absent entry is left alone.
            cache.remove("tac_param");
        }

    }

    /**
     * Serializes the header object to JSON text, parses it back into a map, then fills in entries
     * for fields that have a default but are absent from the map. For example, a boolean field
     * whose default is true and which is missing becomes true in the stored JSON.
     */
    private Map<String, Object> getJsonStringMap(DynamicObject dataEntity) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setSerializeComplexProperty(false);
        String jsonString = jser.serializeToString(dataEntity, null);
        Map<String, Object> jsonStringMap = (Map)SerializationUtils.fromJsonString(jsonString, Map.class);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();

        // Fill in properties that were left out of the serialized data but have a default value
        Iterator iterator = properties.iterator();

        while(iterator.hasNext()) {
            IDataEntityProperty property = (IDataEntityProperty)iterator.next();
            // Only booleans with a non-null default and no value in the map are patched; the
            // default's truth value is written explicitly.
            if (property instanceof BooleanProp && ((BooleanProp)property).getDefValue() != null && jsonStringMap.get(property.getName()) == null) {
                if ((Boolean)((BooleanProp)property).getDefValue()) {
                    jsonStringMap.put(property.getName(), true);
                } else {
                    jsonStringMap.put(property.getName(), false);
                }
            }

            // For combo and text fields with a default, the key is added with a null value, not
            // the default itself.
            if (property instanceof ComboProp || property instanceof TextProp) {
                FieldProp fieldProp = (FieldProp)property;
                if (fieldProp.getDefValue() != null && jsonStringMap.get(property.getName()) == null) {
                    jsonStringMap.put(property.getName(), null);
                }
            }
        }

        return jsonStringMap;
    }

    private void saveOrUpdateParam(List<SqlParameter> params, String sql, boolean isUpdate) {
        // requiresNew runs the write in its own transaction, apart from any transaction already
        // open.
        TXHandle tx = TX.requiresNew();
        Throwable throwable = null;

        try {
            // An update goes through DB.update and an insert through DB.execute; both receive the
            // same two parameters.
            if (isUpdate) {
                DB.update(new DBRoute("fi"), sql, (SqlParameter[])params.toArray(new SqlParameter[params.size()]));
            } else {
                DB.execute(new DBRoute("fi"), sql, params.toArray(new SqlParameter[params.size()]));
            }
        } catch (Throwable t) {
            throwable = t;
            // The original error is rethrown; a failure while closing the transaction is attached
            // to it as suppressed instead of replacing it.
            throw t;
        } finally {
            if (tx != null) {
                if (throwable != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }
}
