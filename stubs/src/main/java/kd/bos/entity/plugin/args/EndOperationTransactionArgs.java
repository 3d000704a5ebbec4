// Stand-in for the host platform (kd.bos API): event argument of an operation plug-in: the rows, after the built-in action, before the operation's transaction commits.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationRowsArgs {

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
