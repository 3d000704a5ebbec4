// Stand-in for the host platform (kd.bos API): the type of a DynamicObject - its name, table and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.host.meta.EntityMeta;

public class DynamicObjectType extends DynamicMetadata implements IDataEntityType {
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected ISimpleProperty primaryKey;
    protected DynamicObjectType parent;
    /** the metadata the type was built from; null for types of query rows */
    protected EntityMeta meta;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** the entity id of the top type (for an entry type, its entity's id) */
    public String getExtendedName() {
        return parent == null ? name : parent.getExtendedName();
    }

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
        properties.add(property);
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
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
}
