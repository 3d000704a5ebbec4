// Stand-in for the host platform (kd.bos API): event argument of an operation plug-in: the rows, after the operation's transaction has committed.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationRowsArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
