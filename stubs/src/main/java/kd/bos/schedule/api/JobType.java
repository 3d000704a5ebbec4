// Stand-in for the host platform (kd.bos API): kinds of scheduler jobs.
package kd.bos.schedule.api;

public enum JobType {
    /** a business job that an application dispatches */
    BIZ
}
