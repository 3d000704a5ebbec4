// Stand-in for the host platform (kd.bos API): a property of a DynamicObjectType; its value lives in the DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.host.meta.FieldMeta;

public class DynamicProperty extends DynamicMetadata implements IDataEntityProperty {
    protected Class<?> propertyType = Object.class;
    /** the host's part: the metadata field the property was built from; null for the id, seq and query columns */
    protected FieldMeta fieldMeta;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public FieldMeta getFieldMeta() {
        return fieldMeta;
    }

    public void setFieldMeta(FieldMeta fieldMeta) {
        this.fieldMeta = fieldMeta;
    }

    /** the value of a new data entity */
    public Object getDefaultValue() {
        return null;
    }

    /** turns a value given to set(...) into the value the property holds */
    public Object convert(Object value) {
        return value;
    }
}
