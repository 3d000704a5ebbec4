// Stand-in for the host platform (kd.bos API): the type of a DynamicObject - its name, table and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.host.meta.EntityMeta;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected ISimpleProperty primaryKey;
    protected DynamicObjectType parent;
    /** the metadata the type was built from; null for types of query rows */
    protected EntityMeta meta;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the entity id of the top type (for an entry type, its entity's id) */
    public String getExtendedName() {
        return parent == null ? name : parent.getExtendedName();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** the property with this name, or null */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty getProperty(int ordinal) {
        return (DynamicProperty) properties.get(ordinal);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
        return property;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public EntityMeta getMeta() {
        return meta;
    }

    public void setMeta(EntityMeta meta) {
        this.meta = meta;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    public boolean isQueryObj() {
        return meta == null;
    }

    public IDataEntityProperty findPropertyOfType(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
