// Stand-in for the host platform (kd.bos API): what an operation reports: success, the keys of the rows
// it processed, and the messages of its checks.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** the primary keys of the rows that passed the checks and were processed */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> pkIds) {
        successPkIds.clear();
        successPkIds.addAll(pkIds);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** errors that come from no check (a row that does not exist, a cancelled operation) */
    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }

    /** the errors of the operation followed by the messages of its checks */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
