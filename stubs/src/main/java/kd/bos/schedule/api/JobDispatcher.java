// Stand-in for the host platform (kd.bos API): the scheduler's service for jobs (ServiceFactory serves it).
package kd.bos.schedule.api;

public interface JobDispatcher {

    /** deletes the scheduler job with this id (its sch_job record) */
    void deleteJob(String jobId);
}
