// Stand-in for the host platform (kd.bos API): writes a DynamicObject as JSON (field key -> value; references as
// their id unless complex properties are serialized; entries as arrays of row objects) and reads it back.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean serializeComplexProperty = true;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(Object dataEntity, Object reserved) {
        return JSON.toJSONString(serializeToMap(dataEntity, reserved), SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    public Map<String, Object> serializeToMap(Object dataEntity, Object reserved) {
        return toMap((DynamicObject) dataEntity, 0);
    }

    private Map<String, Object> toMap(DynamicObject object, int depth) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (binder.isOnlyDbProperty() && property.getAlias() == null) {
                continue;
            }
            String name = property.getName();
            if (property instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject item : object.getDynamicObjectCollection(name)) {
                    ids.add(item.get("fbasedataid_id"));
                }
                map.put(name, ids);
            } else if (property instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    rows.add(toMap(row, depth + 1));
                }
                map.put(name, rows);
            } else if (property instanceof BasedataProp) {
                if (serializeComplexProperty && depth < 2 && object.get(property) != null) {
                    map.put(name, toMap((DynamicObject) object.get(property), depth + 1));
                } else {
                    // the id, or null for an empty reference
                    map.put(name, object.get(name + ".id"));
                }
            } else {
                Object value = object.get(property);
                if (value != null) {
                    map.put(name, value);
                }
            }
        }
        return map;
    }

    /** sets the map's values on the data entity (a new one of the binder's type when null) and returns it */
    public Object deserializeFromMap(Map<String, Object> map, Object dataEntity) {
        DynamicObject object = dataEntity != null ? (DynamicObject) dataEntity
                : new DynamicObject(binder.getDataEntityType());
        fromMap(map, object);
        return object;
    }

    @SuppressWarnings("unchecked")
    private void fromMap(Map<String, Object> map, DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            IDataEntityProperty property = type.getProperty(entry.getKey());
            if (property == null) {
                continue;
            }
            Object value = entry.getValue();
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection items = object.getDynamicObjectCollection(property.getName());
                items.clear();
                if (value instanceof List) {
                    for (Object id : (List<Object>) value) {
                        items.addNew().set("fbasedataid", id instanceof Map ? ((Map<String, Object>) id).get("id") : id);
                    }
                }
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                rows.clear();
                if (value instanceof List) {
                    for (Object row : (List<Object>) value) {
                        fromMap((Map<String, Object>) row, rows.addNew());
                    }
                }
            } else if (property instanceof BasedataProp) {
                object.set(property, value instanceof Map ? ((Map<String, Object>) value).get("id") : value);
            } else {
                object.set(property, value);
            }
        }
    }
}
