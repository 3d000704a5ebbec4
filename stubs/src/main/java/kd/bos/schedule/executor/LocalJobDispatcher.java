// Stand-in for the host platform (kd.bos API): the scheduler's job service of the stand-in, over the sch_job
// records that JobClient writes.
package kd.bos.schedule.executor;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class LocalJobDispatcher implements JobDispatcher {

    @Override
    public void deleteJob(String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(JobClient.JOB_ENTITY,
                new QFilter[] {new QFilter("id", "=", JobClient.toPk(JobClient.JOB_ENTITY, jobId.trim()))});
    }
}
