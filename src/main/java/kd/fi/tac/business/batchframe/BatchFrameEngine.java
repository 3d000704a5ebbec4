/*
 * Runs a configured batch job: the constructor loads a service configuration by number into
 * ctxMap, process(CommonParam) handles one unit under a business lock, and process(List) either
 * runs units one after another or hands each one to the scheduler as a separate job. For each
 * unit, a main processor is created from the class name in the config. It counts the data, cuts it
 * into batches and feeds each batch to executeBatch. executeBatch runs an executor in the calling
 * thread, on a shared pool limited by a semaphore, or without waiting. Each batch commits in its
 * own new transaction and writes a batch log, and the unit writes a main log in its finally block.
 * Progress goes through a cache key shared with the progress form and with dispatched jobs, and
 * init sets up the counters, semaphore and main log for the unit being processed.
 */
package kd.fi.tac.business.batchframe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.ParamInfoHelper;
import kd.fi.tac.common.helper.ProgressHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;

/**
 * 批处理框架入口<br/>
 * 多个处理单元：new BatchFrameEngine(cfgNumber).process(paramList)<br/>
 * 多个处理单元带进度条显示：new BatchFrameEngine(cfgNumber).processWithProgress(view, caption, paramList,
 * closeCallBack)<br/>
 * 单个处理单元：new BatchFrameEngine(cfgNumber).process(CommonParam param)<br/>
 * 单个处理单元带进度条显示：
 * new BatchFrameEngine(cfgNumber).processWithProgress(view, caption, CommonParam param, closeCallBack)
 */
public class BatchFrameEngine {

    private static final Log logger = LogFactory.getLog(BatchFrameEngine.class);

    // 公共线程池，核心5个线程，最多20个
    private static final ThreadPool THREAD_POOL =
        ThreadPools.newCachedThreadPool("BatchFrameEngine-threadPool", 5, 20);

    // 配置编码
    private String cfgNumber;

    // 上下文参数信息
    private Map<String, Object> ctxMap = new HashMap<>(4);

    // 主处理器
    private IBatchMainProcessor mainProcessor;

    // 日志服务
    private BatchExecLogService logService = BatchExecLogService.getInstance();

    // 主日志对象
    private DynamicObject mainLog;

    // 批次计数
    private int totalCount, batches, batchCountSum;

    // 进度条缓存key
    private String progressCacheKey;

    /**
     * Share of the whole progress bar that one unit may fill: 0.9 divided by the unit count in
     * process(List), or 0.9 for a lone unit through init. The remaining part is reached when a
     * finally block sets 100.
     */
    private double progressFactor;

    // 保存批次的Future，并发模式下，在最后一批时等待全部完成，以及异常退出时取消未执行完的任务
    private List<Future<BatchResult>> batchFutureList = new ArrayList<>(5);

    // 并发模式下，future.get的超时时间（秒），默认180秒
    private int futureGetTime = 180;

    // 最大并发数
    private Semaphore semaphore;

    /**
     * 构造函数，加载服务配置到上下文
     * 
     * @param cfgNumber 配置编码
     */
    public BatchFrameEngine(String cfgNumber) {
        // The config is looked up by number through the cache. A missing number fails construction
        // with a business exception, so later methods can assume ctxMap holds these keys.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingleFromCache("tac_batchservicecfg",
            new QFilter[] {new QFilter("number", "=", cfgNumber)});
        if (cfg == null) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("编码%s未找到对应的服务配置。", "BatchFrameEngine_0", "fi-tac", new Object[0]),
                cfgNumber));
        }
        this.cfgNumber = cfgNumber;

        // ctxMap is handed to the main processor and the log service. The keys set here, plus
        // progressCacheKey and progressFactor added later, form the context they read.
        ctxMap.put("id", cfg.getLong("id"));
        ctxMap.put("name", cfg.getString("name"));
        // 主处理器
        ctxMap.put("mainprocessor", cfg.getString("mainprocessor"));
        // 执行方式
        ctxMap.put("mainexecmode", cfg.getString("mainexecmode"));
        // 并行模式下同时执行的最大主任务数
        ctxMap.put("maxschedule", cfg.getInt("maxschedule"));
        // 批处理器
        ctxMap.put("batchexecutor", cfg.getString("batchexecutor"));
        // 批处理数量
        ctxMap.put("batchcount", cfg.getInt("batchcount"));
        // 主流程是否回滚
        ctxMap.put("mainrollback", cfg.getBoolean("mainrollback"));
        // 批数据执行方式
        ctxMap.put("executemode", cfg.getString("executemode"));
        // 分批操作并发，最大并发数
        ctxMap.put("maxparallel", cfg.getInt("maxparallel"));

    }

    /**
     * 使用动态表单展示进度条，在后台线程中执行process(List<CommonParam> paramList)
     * 
     * @param view 动态表单
     * @param caption 动态表单标题
     * @param paramList 要处理的数据
     */
    public void processWithProgress(IFormView view, String caption, List<CommonParam> paramList,
        CloseCallBack callBack) {
        // Mode "3" is rejected because async batches are never awaited and could still be running
        // after the bar reaches 100.
        if ("3".equals(ctxMap.get("executemode"))) {
            throw new KDBizException(ResManager
                .loadKDString("当前服务配置分批数据执行方式=异步，不支持显示进度页面。", "BatchFrameEngine_1", "fi-tac", new Object[0]));
        }
        // The request trace id becomes the progress key. Putting it in ctxMap lets init adopt it,
        // and the field carries it to dispatched jobs.
        progressCacheKey = RequestContext.get().getTraceId();
        ctxMap.put("progressCacheKey", progressCacheKey);
        ProgressHelper.showForm(view, caption, progressCacheKey, callBack);
        // 启动一个线程进行真正的数据处理，并同步更新进度条
        ThreadPools.executeOnceIncludeRequestContext("processWithProgress", () -> {
            try {
                // Exceptions are only logged here, because the serial path of process(List) has
                // already written the message and 100 to the progress cache.
                this.process(paramList);
            } catch (Exception e) {
                logger.error(e);
            }
        });
    }

    /**
     * 多个处理单元，串行执行或由调度器分发多个任务，每个单元都是一次process(CommonParam param)
     * 
     * @param paramList 要处理的数据
     * @throws Exception
     */
    public void process(List<CommonParam> paramList) throws Exception {

        // Null or empty input does nothing and writes no progress.
        if (paramList == null || paramList.size() == 0) {
            return;
        }
        // Each unit gets an equal share of 90 percent, so with two units the factor is 0.45. It is
        // stored in ctxMap so that init reads it back for every unit.
        progressFactor = 1.0 / paramList.size() * 0.9;
        ctxMap.put("progressFactor", this.progressFactor);
        // 串行，可能需要带进度条显示
        if ("1".equals(ctxMap.get("mainexecmode"))
            || paramList.size() == 1) {
            // Mode "1", or a single unit in any mode, runs the units in this thread. After unit i
            // the bar is set to i times the factor, so two units reach about 45 and then about 90.
            try {
                for (int i = 1; i <= paramList.size(); i++) {
                    this.process(paramList.get(i - 1));
                    ProgressHelper.setProgressPercent(this.progressCacheKey,
                        (int)(i * this.progressFactor * 100));
                }
            } catch (Exception e) {
                // On failure the error is shown and the remaining units are skipped. The finally
                // block still sets 100 so the form can finish, and the exception is rethrown.
                ProgressHelper.setErrorMessage(this.progressCacheKey, e.toString());
                throw e;
            } finally {
                ProgressHelper.setProgressPercent(this.progressCacheKey, 100);
            }
            return;
        }
        // 并行，需要考虑同时执行的最大主任务数限制
        if ("2".equals(ctxMap.get("mainexecmode"))) {
            // 确保分发任务前进度条缓存key不为空
            if (StringUtils.isEmpty(this.progressCacheKey)) {
                // Dispatched jobs report to this key and are counted against it, so it must be set
                // even when no progress form is shown.
                this.progressCacheKey = RequestContext.get().getTraceId();
            }
            int totalCount = paramList.size();
            ProgressHelper.setTotalMainTaskCount(this.progressCacheKey, totalCount);
            int i = 0;
            while (i < paramList.size()) {
                // 等待有空闲名额后再分发下一个主任务
                while (true) {
                    // 正在执行的主任务数
                    int executingMainTaskCount =
                        ProgressHelper.getExecutingMainTaskCount(this.progressCacheKey);
                    // 判断当前任务数量是否小于配置数
                    if (executingMainTaskCount < (int)(ctxMap.get("maxschedule"))) {
                        // A slot is free when the cached count of running jobs is below
                        // maxschedule. The count rises after each dispatch and falls when
                        // BatchMainProcessorTask ends, and this loop polls every second meanwhile.
                        // For example, with maxschedule 2 and five units, the third unit waits
                        // until one of the first two jobs lowers the count.
                        this.dispatchMainJob(paramList.get(i), this.progressCacheKey,
                            this.progressFactor);
                        ProgressHelper.addExecutingMainTaskCount(this.progressCacheKey);
                        break;
                    }
                    // 已达上限，睡眠1s后重试
                    Thread.sleep(1000);
                }
                i++;
            }
        }
    }

    /**
     * 使用动态表单展示进度条，在后台线程中执行process(CommonParam param)
     * 
     * @param view 动态表单
     * @param caption 动态表单标题
     * @param param 本次要处理的数据
     */
    public void processWithProgress(IFormView view, String caption, CommonParam param,
        CloseCallBack callBack) {
        if ("3".equals(ctxMap.get("executemode"))) {
            throw new KDBizException(ResManager
                .loadKDString("当前服务配置分批数据执行方式=异步，不支持显示进度页面。", "BatchFrameEngine_1", "fi-tac", new Object[0]));
        }
        progressCacheKey = RequestContext.get().getTraceId();
        ctxMap.put("progressCacheKey", progressCacheKey);
        ProgressHelper.showForm(view, caption, progressCacheKey, callBack);
        // 启动一个线程进行真正的数据处理，并同步更新进度条
        ThreadPools.executeOnceIncludeRequestContext("processWithProgress", () -> {
            BatchResult batchResult = new BatchResult();
            try {
                batchResult = this.process(param);
            } catch (Exception e) {
                // Errors are written to the progress cache instead of being thrown, since no
                // caller waits on this thread. 100 is set either way so the form sees the end.
                ProgressHelper.setErrorMessage(this.progressCacheKey, e.toString());
            } finally {
                ProgressHelper.setProgressPercent(this.progressCacheKey, 100);
            }
        });
    }

    /*
     * 1. 初始化上下文信息；<br/>
     * 2. 同一个业务数据不允许重复操作；<br/>
     * 3. 幂等性判断；<br/>
     * 4. 遍历获取数据批次并执行。
     */
    public BatchResult process(CommonParam param) throws Exception {
        // Business log text built up during the unit and stored on mainLog when the unit succeeds.
        StringBuilder bizLog = new StringBuilder();
        // 业务锁
        String lockKey = null;
        try {
            // 初始化上下文信息
            init(param);
            // 同一个业务数据不允许重复操作
            lockKey = mainProcessor.getLockKey(param);
            // The lock on the processor's key stops a second run on the same business data. It is
            // tied to the main log id and released in the finally block.
            BizMutexLockHelper.addLock(lockKey, String.valueOf(ctxMap.get("name")),
                mainLog.getLong("id"));
            // 幂等性判断
            if (mainProcessor.isIdempotent(param)) {
                // An idempotent unit skips counting and batching and returns an empty result, and
                // the finally block still saves it with status B.
                bizLog.append(ResManager.loadKDString("幂等判断，无需再次执行。", "BatchFrameEngine_2",
                    "fi-tac", new Object[0])).append('\n');
                mainLog.set("bizlog_tag", bizLog);
                mainLog.set("execstatus", "B");
                // 执行成功时需返回BatchResult对象备用
                return new BatchResult();
            }
            long start = System.currentTimeMillis();
            // totalCount drives the per-batch progress in doExecuteBatch, and the time its query
            // took goes into the business log.
            totalCount = mainProcessor.getTotalCount(param);
            long end = System.currentTimeMillis();
            bizLog.append(ResManager.loadKDString("查询totalCount耗时：", "BatchFrameEngine_3",
                "fi-tac", new Object[0]));
            bizLog.append(end - start).append(",totalCount：").append(totalCount);
            // 获取数据批次
            BatchResult batchResult = mainProcessor.inBatchsInLoop(ctxMap, param, this);
            // The processor drives the batching itself and receives this engine so it can hand
            // batches to executeBatch. A null result adds nothing to the log.
            bizLog.append(batchResult == null ? "" : batchResult.getBizLog());
            mainLog.set("bizlog_tag", bizLog);
            mainLog.set("execstatus", "B");
            // 执行成功时需返回BatchResult对象备用
            return batchResult;
        } catch (Exception e) {
            // 取消未完成的批次
            for (Future<BatchResult> future : batchFutureList) {
                // Any failure, including a batch error or timeout raised by executeBatch, cancels
                // concurrent batches that are still running.
                if (!future.isDone()) {
                    future.cancel(true);
                }
            }
            boolean mainrollback = (boolean)ctxMap.get("mainrollback");
            // Rollback runs only when it is enabled and at least one batch was submitted. It uses
            // a new transaction, so it commits independently of the work that failed.
            if (mainrollback && batches > 0) {
                // 新事务回滚已完成批次
                try (TXHandle tx = TX.requiresNew("rollback")) {
                    try {
                        mainProcessor.rollback(ctxMap, param);
                        // Status D marks a completed rollback, and the original exception is still
                        // rethrown below.
                        mainLog.set("execstatus", "D");
                    } catch (Exception ex) {
                        // If the rollback itself fails, its transaction is marked for rollback,
                        // the status becomes E, and the rollback error is thrown in place of the
                        // original one.
                        tx.markRollback();
                        mainLog.set("errorlog_tag", TacHelper.getStackTraceMessage(ex));
                        mainLog.set("execstatus", "E");
                        throw ex;
                    }
                }
            } else {
                // Without a rollback, the stack trace is kept and the status becomes C.
                mainLog.set("errorlog_tag", TacHelper.getStackTraceMessage(e));
                mainLog.set("execstatus", "C");
            }
            throw e;
        } finally {
            // The main log is saved on every path (success, idempotent or failure). The lock is
            // then released using the same id it was taken with.
            mainLog.set("endtime", new Date());
            logService.saveBatchExecLog(mainLog);
            // 释放业务锁
            BizMutexLockHelper.removeLock(lockKey, mainLog.getLong("id"));
        }

    }

    /*
     * 执行一个数据批次：同步、并发或异步，由执行方式决定。<br/>
     */
    public void executeBatch(CommonParam param, Object batchData, int batchDataSize,
        boolean isLastBatch) throws Exception {
        // 第一批次前先显示解析数据的进度
        if (this.batches == 0) {
            // Before a unit's first batch the bar moves by a tenth of the unit's share, covering
            // the data-reading phase. With the single-unit factor 0.9, that adds 9 percent.
            ProgressHelper.addProgressPercent(this.progressCacheKey,
                (int)(10 * this.progressFactor));
        }
        // 已提交批次数量
        this.batches++;
        // 批次元素数量汇总
        this.batchCountSum += batchDataSize;

        // 并发批次
        if ("2".equals(ctxMap.get("executemode"))) {
            // 限制最大并发数
            semaphore.acquire();
            // In mode "2" the semaphore is acquired before submitting, so at most maxparallel
            // batches run at once and the processor's loop blocks until one ends. The task
            // releases the permit in its finally block, even on failure.
            CommonParam taskParam = CommonParam.valueOf(param.getAll());
            Future<BatchResult> futureBatchTask = THREAD_POOL.submit(() -> {
                try {
                    return this.doExecuteBatch(taskParam, batchData, batchDataSize);
                } finally {
                    semaphore.release();
                }
            }, RequestContext.get());
            // Futures are kept so that the last batch can wait on all of them and a failing unit
            // can cancel them.
            batchFutureList.add(futureBatchTask);
            // 最后一批时等待所有批次执行完成
            if (isLastBatch) {
                for (Future<BatchResult> future : batchFutureList) {
                    // Each get waits up to futureGetTime seconds, so four batches may wait up to
                    // four times that in total. A batch exception or timeout is thrown here and
                    // reaches the catch in process(CommonParam).
                    future.get(futureGetTime, TimeUnit.SECONDS);
                }
            }
            // 异步批次，不等待执行结果
        } else if ("3".equals(ctxMap.get("executemode"))) {
            // Mode "3" limits concurrency the same way but never waits. A batch error is only
            // copied into mainLog and never reaches the caller.
            Semaphore taskSemaphore = semaphore;
            DynamicObject taskMainLog = mainLog;
            taskSemaphore.acquire();
            CommonParam taskParam = CommonParam.valueOf(param.getAll());
            THREAD_POOL.execute(() -> {
                try {
                    this.doExecuteBatch(taskParam, batchData, batchDataSize);
                } catch (Exception e) {
                    taskMainLog.set("errorlog_tag", TacHelper.getStackTraceMessage(e));
                } finally {
                    taskSemaphore.release();
                }
            }, RequestContext.get());
        } else {
            // Any other mode runs the batch in the calling thread, so its exception goes straight
            // to the processor.
            doExecuteBatch(param, batchData, batchDataSize);
        }
    }

    /*
     * 1. 分批执行--由批处理器实现；<br/>
     * 2. 在新事务中执行，并保存批次日志。<br/>
     */
    private BatchResult doExecuteBatch(CommonParam param, Object batchData, int batchDataSize)
        throws Exception {
        // A new executor is created from the configured class name for every batch, so no executor
        // instance is shared between batches or threads.
        IBatchExecutor batchExecutor = (IBatchExecutor)TypesContainer
            .createInstance((String)ctxMap.get("batchexecutor"));
        // The batch log is created before the transaction opens and is linked to the main log id.
        DynamicObject batchLog = logService.createBatchLog(ctxMap, mainLog.getLong("id"),
            batchData, batchExecutor.getTaskDesc(param));
        // Each batch commits in its own new transaction, so earlier batches stay committed when a
        // later one fails. Undoing them is left to the main processor's rollback.
        try (TXHandle tx = TX.requiresNew("doExecuteBatch")) {
            try {
                BatchResult batchResult = batchExecutor.execute(batchData, param);
                batchLog.set("bizlog_tag", batchResult == null ? "" : batchResult.getBizLog());
                batchLog.set("execstatus", "B");
                batchLog.set("endtime", new Date());
                logService.saveBatchExecLog(batchLog);
                // 执行成功时需返回BatchResult对象备用
                return batchResult;
            } catch (Exception e) {
                // The failed batch is recorded with status C before the original exception is
                // rethrown to the caller.
                tx.markRollback();
                batchLog.set("errorlog_tag", TacHelper.getStackTraceMessage(e));
                batchLog.set("execstatus", "C");
                batchLog.set("endtime", new Date());
                logService.saveBatchExecLog(batchLog);
                throw e;
            } finally {
                // Progress adds this batch's part of the unit's share: 200 of 1000 rows with
                // factor 0.9 adds about 18 percent. A zero totalCount is skipped to avoid dividing
                // by it, and once batchCountSum (already raised in executeBatch) passes totalCount
                // nothing more is added.
                if (this.totalCount != 0 && batchCountSum <= this.totalCount) {
                    ProgressHelper.addProgressPercent(this.progressCacheKey, (int)(batchDataSize
                        / (double)this.totalCount * this.progressFactor * 100));
                }
            }
        }
    }

    /*
     * 1.创建主过程日志；<br/>
     * 2.载入主处理器；<br/>
     * 3.设置进度条因子和缓存key；<br/>
     * 4.非同步模式下，设置最大并发数、获取future超时时间。<br/>
     */
    private void init(CommonParam param) {
        // 批次初始化，已完成批次数为0；
        this.batches = 0;
        this.batchCountSum = 0;
        // 创建主日志
        mainLog = logService.createMainLog(ctxMap, param, null);
        // 创建主处理器
        mainProcessor = (IBatchMainProcessor)TypesContainer
            .createInstance((String)ctxMap.get("mainprocessor"));
        // 任务描述；
        mainLog.set("taskdesc", this.mainProcessor.getTaskDesc(param));

        // 进度条因子
        progressFactor = ctxMap.get("progressFactor") == null ? 0.9
            : (double)ctxMap.get("progressFactor");
        // 进度条关键字
        progressCacheKey = ctxMap.get("progressCacheKey") == null ? this.progressCacheKey
            : ctxMap.get("progressCacheKey").toString();
        // 非同步模式下，设置最大并发数、获取执行结果超时时间
        if (!"1".equals(ctxMap.get("executemode"))) {
            // Only modes other than "1" need a semaphore, and a missing maxparallel falls back to
            // 5. A new semaphore is made for each unit, so permits do not carry over from an
            // earlier unit.
            int maxparallel = ctxMap.get("maxparallel") == null ? 5
                : (int)ctxMap.get("maxparallel");
            this.semaphore = new Semaphore(maxparallel);
            // A custom parameter named futureGetTime, when set, replaces the 180-second default.
            // It must parse as an integer, or init throws.
            Object futureGetTimeParam = ParamInfoHelper.getCustomParameter("futureGetTime");
            this.futureGetTime = futureGetTimeParam == null ? this.futureGetTime
                : Integer.parseInt(futureGetTimeParam.toString());
        }
    }

    /**
     * 调度器分发主处理任务
     */
    private void dispatchMainJob(CommonParam param, String progressCacheKey, double factor) {
        // Builds a business job that runs BatchMainProcessorTask with the config number, the
        // unit's param, and the progress key and factor, so the task can rebuild an engine and run
        // exactly one unit.
        JobInfo job = new JobInfo();
        // 任务名称---服务配置名称
        job.setName(ctxMap.get("name").toString());
        // 业务任务类型
        job.setJobType(JobType.BIZ);
        // 任务参数
        Map<String, Object> params = new HashMap<>();
        // 批处理框架的配置编码
        params.put("cfgNumber", this.cfgNumber);
        // 分批处理参数
        params.put("param", param);
        // 进度条缓存键值
        params.put("progressCacheKey", this.progressCacheKey);
        // 进度条因子
        params.put("progressFactor", factor);
        job.setParams(params);
        // 所属应用标识
        job.setAppId("tac");
        // 运行语言
        job.setRunByLang(Lang.get());
        // 任务类，包路径+类名
        job.setTaskClassname("kd.fi.tac.business.batchframe.BatchMainProcessorTask");
        // 执行用户
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        // 任务类型Id
        job.setTaskDefineId("2221220339193486336");
        // 调度器调度
        JobClient.dispatch(job);
    }

    /**
     * Returns the live map rather than a copy. BatchMainProcessorTask writes the progress keys
     * into it before calling process.
     */
    public Map<String, Object> getCtxMap() {
        return ctxMap;
    }

    /**
     * Adds or overwrites a context entry that everything reading ctxMap afterwards will see.
     */
    public void putCtxMap(String key, Object value) {
        this.ctxMap.put(key, value);
    }
}
