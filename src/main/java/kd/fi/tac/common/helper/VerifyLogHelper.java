/*
 * Creates and keeps up to date the tac_verifylog execution record of a scheme run. The header is
 * built in DOING status and saved at once in its own transaction. Entries for each org and book
 * type are then added in memory, failed entries are flagged, and the final status and end time are
 * derived from the entries. The caller then saves the header again through saveVerifyLog4Scheme.
 * Calls follow that order: new log, add entries, mark errors, set status, save.
 */
package kd.fi.tac.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.enums.VerifyLogExecStatusEnum;

public class VerifyLogHelper {
    public static final Log logger = LogFactory.getLog(VerifyLogHelper.class);

    /**
     *
     * @param userId 用户id
     * @param scheme  执行方案
     * @return 执行记录，执行状态默认为“执行中”，设置开始时间，保存执行记录
     */
    public static DynamicObject newVerifyLog4Scheme(Long userId,DynamicObject scheme) {
        // Creator, start time, scheme name and id are stamped, and the status starts as DOING.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_verifylog");
        DynamicObject log = new DynamicObject(entityType);
        log.set("creator", userId);
        log.set("begintime",new Date());
        log.set("schemename",scheme.getString("name"));
        log.set("schemeid",scheme.getPkValue());
        log.set("executestatus", VerifyLogExecStatusEnum.DOING.getValue());

        // Saved right away so the record exists while the run is still in progress.
        saveVerifyLog4Scheme(log);
        return log;
    }

    //独立事务保存执行日志，避免回滚
    public static void saveVerifyLog4Scheme (DynamicObject log) {
        // requiresNew commits apart from any outer transaction, so the log survives a caller
        // rollback. A save failure is swallowed and only this inner transaction is rolled back, so
        // callers are never told.
        try (TXHandle tx = TX.requiresNew("saveVerifyLog4Scheme")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{log});
            } catch (Throwable e) {
                tx.markRollback();
            }
        }
    }

    public static void setExecuteStatus(DynamicObject verifyLog) {
        DynamicObjectCollection entryEntity = verifyLog.getDynamicObjectCollection("entryentity");
        // No entries at all counts as FAILED, as does any entry with isexception; only a non-empty
        // set with no exceptions gives DONE. The end time is set in every case.
        if(ObjectUtils.isEmpty(entryEntity))
            verifyLog.set("executestatus", VerifyLogExecStatusEnum.FAILED.getValue());
        else if(entryEntity.stream().anyMatch(row -> row.getBoolean("isexception")))
            verifyLog.set("executestatus", VerifyLogExecStatusEnum.FAILED.getValue());
        else
            verifyLog.set("executestatus", VerifyLogExecStatusEnum.DONE.getValue());
        verifyLog.set("endtime",new Date());
    }

    public static void setErrMessage(DynamicObject entryLog, String errMessage) {
        // A null entry is ignored; the entry is flagged as an exception even when the message is
        // empty. exceptioninfo keeps the first 255 characters (a 300-character message becomes
        // 255) and exceptioninfo_tag keeps the full text.
        if(entryLog == null) return;
        entryLog.set("isexception", Boolean.TRUE);
        if(!ObjectUtils.isEmpty(errMessage)) {
            entryLog.set("exceptioninfo", errMessage.substring(0, Math.min(errMessage.length(), 255)));
            entryLog.set("exceptioninfo_tag", errMessage);
        }
    }

    public static DynamicObject newLogEntry(DynamicObject verifyLog, String verifyRelation, long orgId, long bookTypeId) {
        DynamicObjectCollection entryLogs = verifyLog.getDynamicObjectCollection("entryentity");
        // The entry type is read from the tac_verifylog metadata, not from verifyLog's own type.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_verifylog");
        EntryProp prop = (EntryProp) entityType.findProperty("entryentity");
        DynamicObjectType entryDT = (DynamicObjectType) prop.getDynamicCollectionItemPropertyType();
        DynamicObject entryLog = new DynamicObject(entryDT);
        // The id is generated up front from the entry table alias, so the entry has an id before
        // any save. The returned entry is already in the header's collection, so later changes to
        // it are saved with the header.
        long logEntryId = DB.genLongId(entryDT.getAlias());
        entryLog.set("id",logEntryId);
        entryLog.set("org", orgId);
        entryLog.set("booktype", bookTypeId);
        entryLog.set("verifyrelation", verifyRelation);

        entryLogs.add(entryLog);

        return entryLog;
    }
}
