// Stand-in for the host platform (kd.bos API): the results of all validators of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            validateErrors.add(result);
        }
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult result : validateErrors) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }
}
