// Stand-in for the host platform (kd.bos API): event argument of an operation plug-in: the rows that passed the checks, at the start of the operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationRowsArgs {

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
