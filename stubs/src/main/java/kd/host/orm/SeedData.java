// Stand-in for the host platform: loads the seed data (data/<entityId>.json on the class path: an array of objects,
// field key -> value, references by id, multi-select basedata as arrays of ids, entries as arrays of objects) through
// the ORM save. The host's entity-object basedata (bos_entityobject, whose key is the entity id) gets one row for
// every entity and form in the metadata.
package kd.host.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.host.meta.EntityMeta;
import kd.host.meta.Metadata;

public final class SeedData {
    private static final String ENTITY_OBJECT = "bos_entityobject";

    private SeedData() {
    }

    public static void loadAll() {
        JSONArray entityObjects = new JSONArray();
        for (EntityMeta meta : Metadata.all()) {
            entityObjects.add(new JSONObject(Map.of("id", meta.id, "number", meta.id, "name", meta.name)));
        }
        load(ENTITY_OBJECT, entityObjects);
        for (String name : Metadata.resourceNames("data")) {
            if (!name.endsWith(".json")) {
                continue;
            }
            String entityId = name.substring(name.lastIndexOf('/') + 1, name.length() - ".json".length());
            load(entityId, JSON.parseArray(Metadata.readResource(name), Feature.OrderedField));
        }
    }

    /** saves the rows of one entity given as JSON objects */
    public static DynamicObject[] load(String entityId, JSONArray rows) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Object row : rows) {
            DynamicObject object = Orm.newObject(entityId);
            fill(object, (JSONObject) row, entityId);
            // an explicit id (even 0) is the row's id; without one the save gives a new id
            Orm.save(new DynamicObject[] {object}, ((JSONObject) row).containsKey("id"));
            saved.add(object);
        }
        return saved.toArray(new DynamicObject[0]);
    }

    private static void fill(DynamicObject object, JSONObject json, String entityId) {
        for (Map.Entry<String, Object> value : json.entrySet()) {
            String key = value.getKey();
            DynamicProperty property = object.getDynamicObjectType().getProperty(key);
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) value.getValue()) {
                    fill(rows.addNew(), (JSONObject) row, entityId);
                }
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectCollection items = object.getDynamicObjectCollection(key);
                for (Object id : (JSONArray) value.getValue()) {
                    items.addNew().set(EntityTypes.MUL_ITEM, id);
                }
            } else if (property != null || object.containsProperty(key)) {
                Object plain = value.getValue();
                if (plain instanceof JSONObject || plain instanceof JSONArray) {
                    plain = JSON.toJSONString(plain);
                }
                object.set(key, plain);
            } else {
                throw new IllegalArgumentException("seed data of " + entityId + ": no field " + key);
            }
        }
    }
}
