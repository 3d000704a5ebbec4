// Stand-in for the host platform (kd.bos API): a data entity whose properties come from its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.host.orm.Orm;
import kd.host.orm.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** ids of references, by the reference's name */
    private final Map<String, Object> refIds = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                values.put(property.getName(), new DynamicObjectCollection(
                        ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this));
            } else if (property instanceof BasedataProp) {
                refIds.put(property.getName(), ((BasedataProp) property).getEmptyId());
            } else {
                values.put(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        if (type.getPrimaryKey() != null) {
            return get(type.getPrimaryKey().getName());
        }
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refProperty(name) != null;
    }

    // ---- get

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        BasedataProp ref = refProperty(name);
        if (ref != null) {
            return refIds.get(ref.getName());
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty headProperty = type.getProperty(name.substring(0, dot));
            if (headProperty instanceof BasedataProp && "id".equals(name.substring(dot + 1))) {
                Object id = refIds.get(headProperty.getName());
                return isEmptyId(id) ? null : id;
            }
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("property " + name.substring(0, dot) + " of " + type.getName()
                    + " is not a reference, cannot read " + name);
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    public Object get(int ordinal) {
        return get(type.getProperty(ordinal));
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        if (property instanceof BasedataProp) {
            Object value = values.get(name);
            if (value == null) {
                Object id = refIds.get(name);
                if (isEmptyId(id)) {
                    return null;
                }
                value = Orm.loadReference(((BasedataProp) property).getBaseEntityId(), id);
                values.put(name, value);
            }
            return value;
        }
        return values.get(name);
    }

    // ---- set

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            set(property, value);
            return;
        }
        BasedataProp ref = refProperty(name);
        if (ref != null) {
            setReferenceId(ref, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    public void set(int ordinal, Object value) {
        set(type.getProperty(ordinal), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        String name = property.getName();
        if (property instanceof BasedataProp) {
            BasedataProp ref = (BasedataProp) property;
            if (value instanceof DynamicObject) {
                DynamicObject object = (DynamicObject) value;
                values.put(name, object);
                refIds.put(name, normaliseId(ref, object.getPkValue()));
            } else {
                setReferenceId(ref, value);
            }
        } else if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection collection = (DynamicObjectCollection) values.get(name);
            if (value != collection) {
                collection.clear();
                if (value != null) {
                    for (Object item : (Iterable<?>) value) {
                        collection.add((DynamicObject) item);
                    }
                }
            }
        } else {
            values.put(name, ((DynamicProperty) property).convert(value));
        }
    }

    private void setReferenceId(BasedataProp ref, Object id) {
        if (id instanceof DynamicObject) {
            set(ref, id);
            return;
        }
        Object normalised = normaliseId(ref, id);
        Object current = refIds.get(ref.getName());
        if (!normalised.equals(current)) {
            values.remove(ref.getName());
        }
        refIds.put(ref.getName(), normalised);
    }

    private static Object normaliseId(BasedataProp ref, Object id) {
        if (ref.isStringPk()) {
            return id == null ? "" : String.valueOf(id);
        }
        return Values.toLong(id);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /** the reference whose id property is named so ("org_id" -> org), or null */
    private BasedataProp refProperty(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty property = type.getProperty(name.substring(0, name.length() - 3));
            if (property instanceof BasedataProp) {
                return (BasedataProp) property;
            }
        }
        return null;
    }

    // ---- typed getters

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return Values.toText(value);
    }

    public String getString(IDataEntityProperty property) {
        Object value = get(property);
        return value == null ? null : Values.toText(value);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return Values.toLong(get(property));
    }

    public int getInt(String name) {
        return Values.toInteger(get(name));
    }

    public int getInt(IDataEntityProperty property) {
        return Values.toInteger(get(property));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return Values.toDecimal(get(property));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return Values.toBoolean(get(property));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(IDataEntityProperty property) {
        return Values.toDate(get(property));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(Values.toText(value));
    }

    /** copies the values of this object into a new object of the same type (entries deep, references shared) */
    DynamicObject copy(boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection target = (DynamicObjectCollection) copy.values.get(name);
                for (DynamicObject row : (DynamicObjectCollection) values.get(name)) {
                    target.add(row.copy(clearPk));
                }
            } else if (property instanceof BasedataProp) {
                copy.refIds.put(name, refIds.get(name));
                if (values.get(name) != null) {
                    copy.values.put(name, values.get(name));
                }
            } else {
                copy.values.put(name, values.get(name));
            }
        }
        if (clearPk && type.getPrimaryKey() != null) {
            copy.set(type.getPrimaryKey().getName(), null);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "{id=" + getPkValue() + "}";
    }
}
