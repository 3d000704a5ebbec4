/*
 * Field keys for the batch execution log: the link to the main task log and the ismaintask flag,
 * execution status, start and end times, batch configuration, progress cache key, executing
 * instance id, task description and creator, plus errorlog, param and bizlog, each with a _tag
 * companion key.
 */
package kd.fi.tac.common.consts;

public class BatchExecLogConstant {

    public static final String ID = "id";

    public static final String MAINTASKLOGID = "maintasklogid";

    public static final String EXECSTATUS = "execstatus";

    public static final String ISMAINTASK = "ismaintask";

    public static final String STARTTIME = "starttime";

    public static final String ENDTIME = "endtime";

    public static final String ERRORLOG = "errorlog";

    /**
     * ERRORLOG_TAG, PARAM_TAG and BIZLOG_TAG each sit beside their base key as a separate field.
     */
    public static final String ERRORLOG_TAG = "errorlog_tag";

    public static final String BATCHCFG = "batchcfg";

    public static final String PARAM = "param";

    public static final String PARAM_TAG = "param_tag";

    public static final String BIZLOG = "bizlog";

    public static final String BIZLOG_TAG = "bizlog_tag";

    public static final String PROGRESSCACHEKEY = "progresscachekey";

    // 执行机实例id
    public static final String INSTANCEID = "instanceid";

    public static final String TASKDESC = "taskdesc";

    public static final String CREATOR = "creator";

}
