/*
 * Processes one batch of type T inside the engine's per-batch new transaction and returns a result
 * whose log is saved.
 */
package kd.fi.tac.business.batchframe;

import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;

public interface IBatchExecutor<T> {

    // 业务处理
    public BatchResult execute(T batch, CommonParam param) throws Exception;

    // 默认任务描述
    default String getTaskDesc(CommonParam param) {
        return "";
    }

}
