/*
 * Runs the platform "getaccount" operation on one batch of business record ids. When the operation
 * fails but carries detail messages, it records them in the batch log instead of throwing. Only a
 * failure with no error or validation info throws, using the operation's overall message.
 */
package kd.fi.tac.business.bizrecord;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.business.batchframe.IBatchExecutor;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;

/**
 * @Discription 获取往来科目执行器
 */
public class GetAccountBatchExecutor implements IBatchExecutor<List<Long>> {

    @Override
    public BatchResult execute(List<Long> bizRecordIds, CommonParam param) throws Exception {
        BatchResult batchResult = new BatchResult();
        OperateOption option = OperateOption.create();
        // The operation receives the hadlock variable set to "true".
        option.setVariableValue("hadlock", "true");
        OperationResult result = OperationServiceHelper.executeOperate("getaccount", "tac_bizrecord", bizRecordIds.toArray(), option);
        if (!result.isSuccess()) {
            List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
            if (validateInfos == null || validateInfos.isEmpty()) {
                throw new KDBizException(result.getMessage());
            }

            StringBuilder sb = new StringBuilder();
            sb.append("tac_bizrecord");
            // At most the first ten messages are kept, so 25 errors give a log of "tac_bizrecord"
            // followed by ten newline-ended messages.
            int count = validateInfos.size() > 10 ? 10 : validateInfos.size();
            for (int i = 0; i < count; i++) {
                IOperateInfo err = validateInfos.get(i);
                sb.append(err.getMessage()).append('\n');
            }
            batchResult.setBizLog(sb);
        }

        return batchResult;
    }
}
