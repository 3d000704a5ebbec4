// Stand-in for the host platform (kd.bos API): the type of an entity (bill, basedata or form) built from its metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** a property of the entity or of one of its entries (at any depth), or an entry itself, by name; or null */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty child : type.getProperties()) {
            if (child instanceof EntryProp) {
                property = find(((DynamicCollectionProperty) child).getDynamicCollectionItemPropertyType(), name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    /** every field of the entity and its entries (not the primary keys, entries or seq), by key, in order */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collectFields(((EntryProp) property).getDynamicCollectionItemPropertyType(), fields);
            } else if (property != type.getPrimaryKey() && !"seq".equals(property.getName())) {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }
}
