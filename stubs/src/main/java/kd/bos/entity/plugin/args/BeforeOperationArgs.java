// Stand-in for the host platform (kd.bos API): event argument before an operation's transaction; the
// pipeline asks whether it was cancelled (no project plug-in cancels here, so the stand-in has no setter).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationRowsArgs {
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
