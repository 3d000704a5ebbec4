/*
 * Keeps business mutual-exclusion locks as rows in t_tac_mutexlock, one row per lock key, tagged
 * with the business name, trace id, owning instance, task id and lock time. Taking a lock first
 * checks for an existing holder, then inserts a row. Releasing a lock deletes the row that matches
 * both the key and the task id. When a lock row belongs to an instance that DLockUtil reports as
 * no longer alive, the lookup deletes that row so the lock can be taken again.
 */
package kd.fi.tac.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

public class BizMutexLockHelper {

	/**
	 * 加锁
	 * @param lockKeyList
	 * @param bizName
	 * @param taskId
	 */
	public static void addLock(List<String> lockKeyList, String bizName, long taskId) {
		// An empty list does nothing, so no transaction is opened.
		if (ObjectUtils.isEmpty(lockKeyList)) {
			return;
		}
		// All keys are inserted in one new transaction, separate from the caller's. If any key
		// fails, the rows already inserted are rolled back, so none of the locks stay held.
		try (TXHandle tx = TX.requiresNew("addLock")) {
			try {
				for (String lockKey : lockKeyList) {
					doAddLock(lockKey, bizName, taskId);
				}
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}
	
	public static void addLock(String lockKey, String bizName, long taskId) {
		try (TXHandle tx = TX.requiresNew("addLock")) {
			try {
				doAddLock(lockKey, bizName, taskId);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * doAddLock
	 * @param lockKey
	 * @param bizName
	 * @param taskId
	 */
	private static void doAddLock(String lockKey, String bizName, long taskId) {
		// An empty key is skipped silently instead of failing.
		if (StringUtils.isEmpty(lockKey)) {
			return;
		}
		String mutextBizname = getMutextBizname(lockKey);
		if (mutextBizname != null) {
			throw new KDBizException(ResManager.loadKDString("申请互斥锁失败，当前存在正在进行的%s业务，请稍后再试。", "MutexLockHelper_0", "fi-tac",
					new Object[] { mutextBizname}));
		}
		// taskId is stored as fmainlogid. removeLock later has to be given the same value to
		// delete this row.
		long fid = DB.genLongId("t_tac_mutexlock");
		String traceId = RequestContext.get().getTraceId();
		String instanceId = Instance.getInstanceId();
		String insertSql = "insert into t_tac_mutexlock(fid,flockKey,fbizname,ftraceid,finstanceid,fmainlogid,flocktime)"+"values(?,?,?,?,?,?,?)";
		try {
			DB.execute(DBRoute.of("fi"), insertSql, new Object[] { fid, lockKey, bizName, traceId, instanceId,taskId,new Date() });
		} catch (Exception e) {
			mutextBizname = getMutextBizname(lockKey);
			if (mutextBizname != null) {
				throw new KDBizException(ResManager.loadKDString("申请互斥锁失败，当前存在正在进行的%s业务，请稍后再试。",
						"MutexLockHelper_0", "fi-tac", new Object[] { mutextBizname}));
			}
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 释放锁
	 * @param lockKeyList
	 * @param mainLogId
	 */
	public static void removeLock(List<String> lockKeyList, long mainLogId) {
		// An empty list does nothing. Otherwise every key is deleted in one new transaction that
		// rolls back as a whole on failure.
		if (ObjectUtils.isEmpty(lockKeyList)) {
			return;
		}
		try (TXHandle tx = TX.requiresNew("removeLock")) {
			try {
				for (String lockKey : lockKeyList) {
					doRemoveLock(lockKey, mainLogId);
				}
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}
	
	/**
	 * 释放锁
	 * @param lockKey
	 * @param mainLogId
	 */
	public static void removeLock(String lockKey,long mainLogId) {
		try (TXHandle tx = TX.requiresNew("removeLock")) {
			try {
				doRemoveLock(lockKey, mainLogId);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}
	
	/**
	 * doRemoveLock
	 * @param lockKey
	 * @param mainLogId
	 */
	private static void doRemoveLock(String lockKey,long mainLogId) {
		if (StringUtils.isEmpty(lockKey)) {
			return;
		}
		// Matching on fmainlogid as well as the key means a row taken under a different task id is
		// left in place.
		String sql = "delete from t_tac_mutexlock where flockKey = ? and fmainlogid=?";
		DB.execute(DBRoute.of("fi"), sql,new Object[] {lockKey,mainLogId});
	}
	
	/**
	 * getMutextBizname 
	 * 持锁实例已不存活时,清理该锁
	 * @param lockKey
	 * @return
	 */
	public static String getMutextBizname(String lockKey) {
		String bizName = null;
		String sql = "select fbizname,finstanceid,fmainlogid from t_tac_mutexlock where flockKey = ?";
		try (DataSet dataSet = DB.queryDataSet("MutexLockHelper", DBRoute.of("fi"), sql, new String[] { lockKey })) {
		// Only the first row found for the key is examined.
		if (dataSet.hasNext()) {
			Row row = dataSet.next();
			String instanceid = row.getString("finstanceid");
			Long mainlogid = row.getLong("fmainlogid");
			boolean exist = DLockUtil.isInstanceAlive(instanceid);
			if(exist) {
				bizName = row.getString("fbizName");				
			}else {
				// The stale row is deleted in its own new transaction, and null is returned so the
				// caller can go on and insert its lock.
				removeLock(lockKey, mainlogid.longValue());
			}
		}
		}
		return bizName;
	}
	
	public static Map<String, String> getMutextBizname(Set<String> lockKeySet){
		if(ObjectUtils.isEmpty(lockKeySet)) {
			return Collections.emptyMap();
		}
		String sqlParam = String.join("','",lockKeySet);
		// Any key containing a semicolon causes a business exception before any query is run.
		if(sqlParam.contains(";")) {
			throw new KDBizException("illegal sql param");
		}
		Map<String, String> mutexMap = new HashMap<>(2);
		// One placeholder is added per key, and the keys are bound in the set's iteration order.
		String placeholders = String.join(",", Collections.nCopies(lockKeySet.size(), "?"));
		String sql = "select flockkey,fbizname,finstanceid,fmainlogid from t_tac_mutexlock where flockKey in (" + placeholders + ");";
		try (DataSet dataSet = DB.queryDataSet("MutexLockHelper", DBRoute.of("fi"), sql, lockKeySet.toArray())) {
		while(dataSet.hasNext()) {
			Row row = dataSet.next();
			String lockkey = row.getString("flockkey");
			String instanceid = row.getString("finstanceid");
			Long mainlogid = row.getLong("fmainlogid");
			boolean exist = DLockUtil.isInstanceAlive(instanceid);
			if(exist) {
				mutexMap.put(lockkey, row.getString("fbizName"));		
			}else {
				removeLock(lockkey, mainlogid.longValue());
			}
		}
		}
		return mutexMap;
	}
}
