// Stand-in for the host platform (kd.bos API): an operation invoked from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType, OperateOption option) {
        super(operateKey, operateType, option);
    }
}
