/*
 * Scheduler task that runs one main unit dispatched by BatchFrameEngine.process(List). It rebuilds
 * an engine from the job parameters, runs the unit, and then deletes its own schedule job. It
 * always gives back its slot in the count of running tasks.
 */
package kd.fi.tac.business.batchframe;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.ProgressHelper;
import kd.fi.tac.common.pojo.CommonParam;

/**
 * 批处理框架主任务：由调度器分发，执行一个主处理单元，完成后删除对应的调度作业<br/>
 */
public class BatchMainProcessorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map)
        throws KDException {
        String progressCacheKey = (String)map.get("progressCacheKey");
        try {
            String cfgNumber = (String)map.get("cfgNumber");
            // The param arrives as JSON, and its "all" entry holds the CommonParam values copied
            // into a fresh CommonParam.
            JSONObject param = (JSONObject)map.get("param");
            CommonParam commonParam = new CommonParam();
            commonParam.putAll((Map)param.get("all"));
            BatchFrameEngine batchFrameEngine = new BatchFrameEngine(cfgNumber);
            // These are placed in ctxMap before process so that init uses the dispatcher's
            // progress key and per-unit factor instead of its defaults.
            batchFrameEngine.getCtxMap().put("progressCacheKey", progressCacheKey);
            batchFrameEngine.getCtxMap().put("progressFactor",
                Double.valueOf(map.get("progressFactor").toString()));
            batchFrameEngine.process(commonParam);

            // 删除本次执行对应的调度作业
            DynamicObject jobInfo = QueryServiceHelper.queryOne("sch_task", "job",
                new QFilter("id", "=", taskId).toArray());
            // The job is found in sch_task by this task's id and is deleted only after the unit
            // succeeds.
            JobDispatcher service = (JobDispatcher)ServiceFactory.getService(JobDispatcher.class);
            service.deleteJob(jobInfo.getString("job"));
        } catch (Exception e) {
            // The message is written to the shared progress key before the exception is wrapped
            // and rethrown.
            ProgressHelper.setErrorMessage(progressCacheKey, e.getMessage());
            throw new RuntimeException(e);
        } finally {
            // Decrementing in finally frees a slot even on failure; otherwise the dispatch loop
            // would keep waiting once maxschedule is reached.
            ProgressHelper.minusExecutingMainTaskCount(progressCacheKey);
        }
    }
}
