// Stand-in for the host platform (kd.bos API): what the event arguments of an operation plug-in share - the
// rows of the operation (the operation key the pipeline passes is not kept: no plug-in reads it from them).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationRowsArgs {
    private final DynamicObject[] dataEntities;

    protected OperationRowsArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
