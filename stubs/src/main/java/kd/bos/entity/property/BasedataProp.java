// Stand-in for the host platform (kd.bos API): a basedata (reference) field; holds the referenced object, x_id its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.host.meta.Metadata;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    protected String baseEntityId;

    public BasedataProp() {
        propertyType = kd.bos.dataentity.entity.DynamicObject.class;
    }

    public String getBaseEntityId() {
        if (baseEntityId == null && complexType != null) {
            return complexType.getName();
        }
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public IDataEntityType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    /** the name of the property holding the referenced id ("org" -> "org_id") */
    public String getRefIdPropName() {
        return name + "_id";
    }

    /** true when the referenced entity's primary key is text */
    public boolean isStringPk() {
        return Metadata.hasStringPk(getBaseEntityId());
    }

    /** the id of an empty reference: 0 for long keys, "" for text keys */
    public Object getEmptyId() {
        return isStringPk() ? "" : 0L;
    }
}
