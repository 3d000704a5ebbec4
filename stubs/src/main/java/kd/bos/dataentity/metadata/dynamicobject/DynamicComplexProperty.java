// Stand-in for the host platform (kd.bos API): a property holding another data entity (a reference).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    protected IDataEntityType complexType;

    public DynamicComplexProperty() {
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }
}
