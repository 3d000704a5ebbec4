// Stand-in for the host platform (kd.bos API): an operation invoked from a view: its key, type, entity and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final String entityId;
    private final IFormView view;
    private OperateOption option;

    protected AbstractOperate(String operateKey, String operateType, String entityId, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.entityId = entityId;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getEntityId() {
        return entityId;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
