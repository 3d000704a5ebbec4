// Stand-in for the host platform (kd.bos API): a multi-select basedata field; its items hold fbasedataid / fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.host.meta.FieldMeta;

public class MulBasedataProp extends DynamicCollectionProperty {
    protected String baseEntityId;
    protected FieldMeta fieldMeta;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public FieldMeta getFieldMeta() {
        return fieldMeta;
    }

    public void setFieldMeta(FieldMeta fieldMeta) {
        this.fieldMeta = fieldMeta;
    }
}
