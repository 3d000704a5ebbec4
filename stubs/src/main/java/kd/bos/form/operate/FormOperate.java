// Stand-in for the host platform (kd.bos API): an operation invoked from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType, String entityId, IFormView view, OperateOption option) {
        super(operateKey, operateType, entityId, view, option);
    }
}
