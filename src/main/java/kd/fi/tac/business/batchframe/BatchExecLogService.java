/*
 * Builds and saves rows of tac_batchexeclog that track batch runs. A main row points maintasklogid
 * at its own id, and child rows point it at a given main id. Both builders stamp the current user,
 * start time, status "A", the instance id, and the batch id and progress cache key taken from
 * ctxMap. Both then hand the row to saveBatchExecLog, which copies long text fields into
 * 255-character columns and saves in a transaction of its own. One shared instance is reached
 * through getInstance.
 */
package kd.fi.tac.business.batchframe;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 批量组件执行日志服务实现类
 */
public class BatchExecLogService {
    /**
     * The constructor is private, so the holder's instance is the only one.
     */
    private BatchExecLogService() {
    }

    public static BatchExecLogService getInstance() {
        return BatchExecLogService.InstanceHolder.INSTANCE;
    }

    /**
     * 保存主日志
     *
     * @param ctxMap    批量上下文
     * @param param     批量参数
     * @param taskDesc  批量任务描述
     */
    public DynamicObject createMainLog(Map<String, Object> ctxMap, Object param, String taskDesc) {
        DynamicObject mainLog = BusinessDataServiceHelper.newDynamicObject("tac_batchexeclog");
        // The id is generated before saving, so it can also be written into maintasklogid.
        long id = DB.genLongId("t_tac_batchexeclog");
        mainLog.set("id", id);
        mainLog.set("maintasklogid", id);// 主任务时，maintaskLogId=本身
        mainLog.set("ismaintask", true);// 主任务标志
        mainLog.set("taskdesc", taskDesc);// 任务描述
        mainLog.set("creator", RequestContext.get().getCurrUserId());// 执行人
        mainLog.set("starttime", new Date());// 开始时间
        mainLog.set("execstatus", "A");// 执行状态
        // ctxMap must not be null; a missing "id" or "progressCacheKey" key leaves the field null.
        mainLog.set("batchcfg", ctxMap.get("id"));// 对岸的批量id
        mainLog.set("progresscachekey", ctxMap.get("progressCacheKey"));// 对岸的进度缓存key
        // The full JSON is kept in param_tag, and saveBatchExecLog derives the short param column
        // from it.
        mainLog.set("param_tag", SerializationUtils.toJsonString(param));// 批量参数
        mainLog.set("instanceid",Instance.getInstanceId());//批量实例ID

        return saveBatchExecLog(mainLog);
    }

    /**
     * 保存子日志
     *
     * @param ctxMap    批量上下文
     * @param mainLogId 主日志ID
     * @param param     批量参数
     * @param taskDesc  批量任务描述
     */
    public DynamicObject createBatchLog(Map<String, Object> ctxMap, long mainLogId, Object param, String taskDesc) {
        DynamicObject batchLog = BusinessDataServiceHelper.newDynamicObject("tac_batchexeclog");
        long id = DB.genLongId("t_tac_batchexeclog");
        batchLog.set("id", id);
        batchLog.set("maintasklogid", mainLogId);// 主任务id
        // Child rows get no param_tag, so their param column is filled only from whatever that
        // field holds at save time.
        batchLog.set("ismaintask", false);
        batchLog.set("taskdesc", taskDesc);// 任务描述
        batchLog.set("creator", RequestContext.get().getCurrUserId());// 执行人
        batchLog.set("starttime", new Date());// 开始时间
        batchLog.set("execstatus", "A");// 执行状态
        batchLog.set("batchcfg", ctxMap.get("id"));// 对岸的批量id
        batchLog.set("progresscachekey", ctxMap.get("progressCacheKey"));// 对岸的进度缓存key
        batchLog.set("instanceid",Instance.getInstanceId());//批量实例ID

        return saveBatchExecLog(batchLog);
    }

    /**
     * 保存执行日志
     */
    public DynamicObject saveBatchExecLog(DynamicObject log) {
        // requiresNew gives the log write its own transaction, so its commit or rollback is
        // separate from any transaction the caller is in.
        try (TXHandle tx = TX.requiresNew("saveBatchExecLog")) {
            try {
                // 超长截断
                String errorlog_tag = log.getString("errorlog_tag");
                // A 300-character error text is stored as its first 255 characters in errorlog,
                // while errorlog_tag keeps all of it; null or empty text is copied unchanged.
                if(!StringUtils.isEmpty(errorlog_tag) && errorlog_tag.length() > 255) {
                    log.set("errorlog", errorlog_tag.substring(0, 255));
                }else {
                    log.set("errorlog", errorlog_tag);
                }

                String param_tag = log.getString("param_tag");
                if(!StringUtils.isEmpty(param_tag) && param_tag.length() > 255) {
                    log.set("param", param_tag.substring(0, 255));
                }else {
                    log.set("param", param_tag);
                }

                String bizlog_tag = log.getString("bizlog_tag");
                if(!StringUtils.isEmpty(bizlog_tag) && bizlog_tag.length() > 255) {
                    log.set("bizlog", bizlog_tag.substring(0, 255));
                }else {
                    log.set("bizlog", bizlog_tag);
                }

                // The caller gets back the object returned by the save, not the one passed in.
                log = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{log})[0];
            } catch (Throwable e) {
                // The transaction is marked for rollback before the error is rethrown, and the
                // try-with-resources block then closes the handle.
                tx.markRollback();
                throw e;
            }
        }

        return log;
    }

    /**
     * 内部类：基于类加载机制保证实例的线程安全和延迟加载
     * JVM会确保静态变量在类被加载时只初始化一次
     * 线程安全：类加载过程由JVM同步控制，避免多线程并发问题
     * 延迟加载：只有在第一次调用getInstance()时才会触发InstanceHolder的加载
     */
    private static class InstanceHolder {
        // 提前初始化实例，类加载时立即执行
        private static final BatchExecLogService INSTANCE = new BatchExecLogService();
    }
}
