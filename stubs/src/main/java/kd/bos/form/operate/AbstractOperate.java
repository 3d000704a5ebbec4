// Stand-in for the host platform (kd.bos API): an operation invoked from a view: its key, type and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String operateType, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }
}
