// Stand-in for the host platform (kd.bos API): the base of scheduled task classes. The scheduler creates the
// task from its class name, sets taskId (the id of its sch_task record) and calls execute with the job's
// parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** the id of this run's sch_task record */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
