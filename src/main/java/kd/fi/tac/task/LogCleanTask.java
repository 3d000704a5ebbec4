/*
 * A scheduled cleanup that deletes DONE tac_verifylog rows whose begintime is at or before a
 * cutoff "days" days ago. It also deletes tac_batchexeclog rows with execstatus "B" whose
 * starttime is at or before the same cutoff, logging each deleted count. The two deletes run in
 * sequence and share one cutoff.
 */
package kd.fi.tac.task;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.tac.common.enums.VerifyLogExecStatusEnum;

public class LogCleanTask  extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(LogCleanTask.class);
    private static final String DAYS = "days";
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        LOGGER.info("--begin execute clean Log task--");
        // days must arrive as a String; a missing value or non-numeric text makes parseInt throw
        // before anything is deleted.
        int days = Integer.parseInt((String)paramMap.get(DAYS));
        // Duration.ofDays counts 24-hour units, so days "30" puts the cutoff exactly 720 hours
        // before now.
        Instant endTime = Instant.now().minus(Duration.ofDays(days));
        int deletedVerifyLogRows = DeleteServiceHelper.delete("tac_verifylog", new QFilter[]{
                new QFilter("begintime", "<=", Date.from(endTime)), new QFilter("executestatus", "=", VerifyLogExecStatusEnum.DONE.getValue())
        });
        LOGGER.info(MessageFormat.format("--end execute clean deletedVerifyLogRows,deleted rows : {0}:--", deletedVerifyLogRows));
        // The same Instant is reused, so both tables are cut at the identical moment even if the
        // first delete runs long.
        int deletedBatchExecLogRows = DeleteServiceHelper.delete("tac_batchexeclog", new QFilter[]{
                new QFilter("starttime", "<=", Date.from(endTime)), new QFilter("execstatus", "=", "B")});
        LOGGER.info(MessageFormat.format("--end execute clean deletedBatchExecLogRows,deleted rows : {0}:--", deletedBatchExecLogRows));

    }
}
