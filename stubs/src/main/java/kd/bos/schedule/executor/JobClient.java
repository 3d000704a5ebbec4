// Stand-in for the host platform (kd.bos API): the scheduler's client. Dispatching a job records it (a sch_job
// row and the sch_task row of this run, committed at once in their own transaction) and runs the job's task
// class on a background thread, as the job's user, with the job's parameters as the scheduler passes them
// (read back from their JSON form). The sch_task row's status goes waiting "0", running "1", then done "2" or
// failed "3", with its start and end times.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.host.Host;
import kd.host.meta.Metadata;

public class JobClient {

    static final String JOB_ENTITY = "sch_job";
    static final String TASK_ENTITY = "sch_task";
    static final String TASK_DEFINE_ENTITY = "sch_taskdefine";

    /** the states of a sch_task row */
    static final String STATUS_WAITING = "0";
    static final String STATUS_RUNNING = "1";
    static final String STATUS_DONE = "2";
    static final String STATUS_FAILED = "3";

    private JobClient() {
    }

    /** records the job and its task and starts the task in the background; returns the task's id */
    public static String dispatch(JobInfo job) {
        Run run = prepare(job);
        Runnable work = ThreadPools.track(() -> run.call(), "job " + job.getName() + " (" + job.getTaskClassname() + ")");
        Thread thread = new Thread(work, "schedule-" + run.task.getClass().getSimpleName() + "-" + run.task.taskId);
        thread.setDaemon(true);
        thread.start();
        return run.task.taskId;
    }

    /**
     * The host's part (the driver runs a scheduled task with it): records the job and its task like dispatch,
     * then runs the task on the calling thread under the job's context; its exception reaches the caller.
     * Returns the task's id.
     */
    public static String execute(JobInfo job) throws Exception {
        Run run = prepare(job);
        run.call();
        return run.task.taskId;
    }

    private static Run prepare(JobInfo job) {
        if (job == null || job.getTaskClassname() == null || job.getTaskClassname().trim().isEmpty()) {
            throw new KDBizException("the job names no task class");
        }
        AbstractTask task = newTask(job.getTaskClassname().trim());
        Map<String, Object> params = paramsOf(job);

        Object jobId = job.getId() != null ? toPk(JOB_ENTITY, job.getId()) : newPk(JOB_ENTITY);
        job.setId(String.valueOf(jobId));
        Object taskId = newPk(TASK_ENTITY);
        task.taskId = String.valueOf(taskId);

        DynamicObject jobRow = BusinessDataServiceHelper.newDynamicObject(JOB_ENTITY);
        jobRow.set("id", jobId);
        setIfDeclared(jobRow, "name", job.getName());
        setIfDeclared(jobRow, "taskclassname", job.getTaskClassname());
        setIfDeclared(jobRow, "appid", job.getAppId());
        setIfDeclared(jobRow, "params", JSON.toJSONString(params));
        setIfDeclared(jobRow, "runbyuser", job.getRunByUserId());
        if (job.getTaskDefineId() != null && jobRow.containsProperty("taskdefine")
                && QueryServiceHelper.exists(TASK_DEFINE_ENTITY, toPk(TASK_DEFINE_ENTITY, job.getTaskDefineId()))) {
            jobRow.set("taskdefine", toPk(TASK_DEFINE_ENTITY, job.getTaskDefineId()));
        }
        DynamicObject taskRow = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
        taskRow.set("id", taskId);
        taskRow.set("job", jobId);
        setIfDeclared(taskRow, "status", STATUS_WAITING);
        saveApart("JobClient.dispatch", jobRow, taskRow);

        Run run = new Run();
        run.task = task;
        run.taskRow = taskRow;
        run.ctx = contextOf(job);
        run.params = params;
        return run;
    }

    private static AbstractTask newTask(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type = Class.forName(className, true, loader != null ? loader : JobClient.class.getClassLoader());
            if (!AbstractTask.class.isAssignableFrom(type)) {
                throw new KDBizException("the task class " + className + " is not a scheduled task");
            }
            return (AbstractTask) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("the task class " + className + " cannot be created: " + e);
        }
    }

    /** a copy of the dispatcher's context, as the job's user and language, in a request of its own */
    private static RequestContext contextOf(JobInfo job) {
        RequestContext current = RequestContext.peek();
        RequestContext ctx = current == null ? new RequestContext() : current.copy();
        ctx.setTraceId(RequestContext.newTraceId());
        if (job.getRunByUserId() != 0L) {
            ctx.setCurrUserId(job.getRunByUserId());
        }
        if (job.getRunByLang() != null) {
            ctx.setLang(job.getRunByLang());
        }
        return ctx;
    }

    /**
     * The parameters as the scheduler stores and hands them over: through their JSON text (objects come back
     * as JSONObjects, dates as epoch milliseconds, whole numbers as JSON parsing gives them).
     */
    private static Map<String, Object> paramsOf(JobInfo job) {
        if (job.getParams() == null) {
            return new JSONObject();
        }
        return JSON.parseObject(JSON.toJSONString(job.getParams()));
    }

    static Object newPk(String entity) {
        long id = Host.newId();
        return isStringPk(entity) ? String.valueOf(id) : (Object) id;
    }

    static Object toPk(String entity, String id) {
        return isStringPk(entity) ? id : (Object) Long.valueOf(id);
    }

    private static boolean isStringPk(String entity) {
        return Metadata.get(entity).hasStringPk();
    }

    private static void setIfDeclared(DynamicObject row, String field, Object value) {
        if (row.containsProperty(field)) {
            row.set(field, value);
        }
    }

    /** writes the task's state onto its sch_task row, in a transaction of its own */
    private static void saveState(DynamicObject taskRow, String status, String timeField) {
        setIfDeclared(taskRow, "status", status);
        setIfDeclared(taskRow, timeField, new Date());
        saveApart("JobClient.taskState", taskRow);
    }

    /** saves the rows in a transaction of their own, committed at once */
    private static void saveApart(String name, DynamicObject... rows) {
        try (TXHandle tx = TX.requiresNew(name)) {
            try {
                SaveServiceHelper.save(rows);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** one run of a task: under the job's context, marking its sch_task row running, then done or failed */
    private static final class Run {
        AbstractTask task;
        DynamicObject taskRow;
        RequestContext ctx;
        Map<String, Object> params;

        Object call() throws Exception {
            return RequestContext.callWith(ctx, () -> {
                saveState(taskRow, STATUS_RUNNING, "starttime");
                try {
                    task.execute(ctx, params);
                } catch (Throwable e) {
                    try {
                        saveState(taskRow, STATUS_FAILED, "endtime");
                    } catch (RuntimeException stateError) {
                        e.addSuppressed(stateError);
                    }
                    throw e;
                }
                saveState(taskRow, STATUS_DONE, "endtime");
                return null;
            });
        }
    }
}
