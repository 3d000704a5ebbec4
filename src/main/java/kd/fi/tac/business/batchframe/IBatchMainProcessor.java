/*
 * Contract the engine drives for each unit: it supplies the lock key, idempotency check, total
 * count and description. It loops over the batches, is handed the engine to submit them, and
 * undoes completed batches on rollback.
 */
package kd.fi.tac.business.batchframe;

import java.util.Map;

import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;

public interface IBatchMainProcessor {

    // 遍历获取数据批
    public BatchResult inBatchsInLoop(Map<String, Object> ctxMap, CommonParam param,
        BatchFrameEngine engine) throws Exception;

    // 回滚
    public void rollback(Map<String, Object> ctxMap, CommonParam param);

    // 获取数据总数
    public int getTotalCount(CommonParam param);

    // 执行前校验执行幂等性
    public boolean isIdempotent(CommonParam param);

    // 主流程任务描述
    public String getTaskDesc(CommonParam param);

    // 分布式锁关键字
    public String getLockKey(CommonParam param);

}
