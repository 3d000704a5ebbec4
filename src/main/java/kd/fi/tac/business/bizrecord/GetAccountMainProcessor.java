/*
 * Drives the batch task that gets accounts for the business records of one accounting org.
 * inBatchsInLoop locks every book type of the org, collects the ids of matching records in the
 * date range, and hands them to the BatchFrameEngine in chunks of the configured size, flagging
 * the final chunk. The locks are released in a finally block even when a batch fails.
 * getTotalCount counts the same conditions with direct SQL, while rollback, getTaskDesc and
 * getLockKey do nothing because locking is handled inside this class.
 */
package kd.fi.tac.business.bizrecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.business.batchframe.IBatchMainProcessor;
import kd.fi.tac.business.verify.VerifySchemeMainProcessor;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;

/**
 * @Discription 获取往来科目MainProcessor
 */
public class GetAccountMainProcessor implements IBatchMainProcessor {

	protected static final Log logger = LogFactory.getLog(VerifySchemeMainProcessor.class);
	
	@Override
	public BatchResult inBatchsInLoop(Map<String, Object> ctx, CommonParam param, BatchFrameEngine batchFrameEngine) {
		BatchResult result = new BatchResult();
		
		// 任务ID
		Long taskId = DB.genGlobalLongId();
		// 核算组织
		Long orgId = param.getLong("org");
		// 单批大小
		int batchSize = (int) ctx.get("batchcount");
		
		// A missing org returns an empty result before any lock is taken, so nothing needs
		// releasing.
		if (orgId == null) {
			logger.info("org is null");
			return result;
		}
		
		List<String> lockKeyList = getLockKeyList(orgId);
		try {
			String lockName = ResManager.loadKDString("获取往来科目", "GetAccountMainProcessor_0", "fi-tac");
			BizMutexLockHelper.addLock(lockKeyList, lockName, taskId);
			
			// 查询满足条件的业务数据
			long start = System.currentTimeMillis();
			Set<Long> bizRecordIds = queryBizRecord(param);
			long end = System.currentTimeMillis();
			String queryBalfLogInfo = "org" + orgId + " queryBizRecord time_consuming(ms):" + (end - start);
			result.appendBizLog(queryBalfLogInfo);

			// 单批处理
			List<Long> batchRecordIds = new ArrayList<>(16);
			Iterator<Long> iterator = bizRecordIds.iterator();
			while (iterator.hasNext()) {
				Long bizRecordId = iterator.next();

				batchRecordIds.add(bizRecordId);

				// Example: five ids with batchSize 2 give batches of two, two and one. The second
				// full batch is not flagged last because one id remains, and the remainder call
				// flags it. With four ids, the second full batch is flagged last through
				// !iterator.hasNext() and the remainder block is skipped. A new list is created
				// after each call because the old one was handed to the engine.
				if (batchRecordIds.size() == batchSize) {
					batchFrameEngine.executeBatch(param, batchRecordIds, batchRecordIds.size(), !iterator.hasNext());
					batchRecordIds = new ArrayList<>(16);
				}
			}
			
			if (batchRecordIds.size() > 0) {
				batchFrameEngine.executeBatch(param, batchRecordIds, batchRecordIds.size(), true);
			}
		} 
		catch (Exception e) {
			// Any failure is logged and rethrown as a KDBizException carrying only its message,
			// and the finally block still removes the locks.
			logger.error("GetAccountMainProcessor.execute() error", e);
			throw new KDBizException(e.getMessage());
		} finally {
			BizMutexLockHelper.removeLock(lockKeyList, taskId);
		}
		
		return result;
	}
	
	/**
	 * 查询满足条件的业务数据
	 * 
	 * @param param 公共参数
	 * @return 满足条件的业务数据
	 */
	private Set<Long> queryBizRecord(CommonParam param) {
		Set<Long> bizBillIds = new HashSet<>(16);
		Long orgId = param.getLong("org");
		Date startDate = param.getDate("startdate");
		Date endDate = param.getDate("enddate");
		
		if (startDate == null || endDate == null) {
			logger.info("startdate or enddate is null");
			return bizBillIds;
		}
		
        QFilter filter = new QFilter("org", "in", orgId);
        filter.and("issplit", "=", Boolean.FALSE);
        filter.and("bookdate", ">=", startDate);
        filter.and("bookdate", "<=", endDate);
        filter.and("srctype", "=", "BILL");
        filter.and("account", "=", 0L);
        filter.and("adjustclassify", "!=", "OTHER");
        DataSet bizRecords = QueryServiceHelper.queryDataSet("GetAccountTask", "tac_bizrecord",
            "id", filter.toArray(), null);

        try {
	        for (Row row : bizRecords) {
				Long bizRecordId = row.getLong("id");
				bizBillIds.add(bizRecordId);
			}
        } finally {
        	bizRecords.close();
        }
		
		return bizBillIds;
	}

	@Override
	public void rollback(Map<String, Object> ctx, CommonParam param) {}

	@Override
	public int getTotalCount(CommonParam param) {
		
		Long orgId = param.getLong("org");
		Date startDate = param.getDate("startdate");
		Date endDate = param.getDate("enddate");
		
		// Any missing parameter yields zero. BETWEEN keeps both dates inclusive, matching the >=
		// and <= filters, and an empty result set also yields zero.
		if (orgId == null || startDate == null || endDate == null) {
			return 0;
		}
		
        String srcType = "BILL";
        long accountId = 0L;
        String isSplit = "0";
        String adjustclassify = "OTHER";
        Object[] queryArgs = new Object[] {
				orgId, startDate, endDate, srcType, accountId, isSplit, adjustclassify
		};
        String bizSql = "SELECT COUNT(1) AS count FROM t_tac_bizrecord WHERE forgid = ? AND fbookdate BETWEEN ? AND ? AND FSRCTYPE = ?  AND FACCOUNTID = ? AND FISSPLIT = ? and FADJUSTCLASSIFY != ?";
		// 业务数据记录数
        Integer bizCount = DB.query(DBRoute.of("fi"), bizSql, queryArgs, rs -> rs.next() ? rs.getInt("count") : 0);
        return bizCount;
	}

	@Override
	public boolean isIdempotent(CommonParam param) {
		return false;
	}

	@Override
	public String getTaskDesc(CommonParam param) {
		return null;
	}
	
	@Override
	public String getLockKey(CommonParam param) {
		return null;
	}

	/**
	 * Builds one key per book of the org as orgId_bookTypeId. For example, org 1 with book types
	 * 10 and 20 gives "1_10" and "1_20", and an org with no books yields an empty list.
	 */
	private List<String> getLockKeyList(Long orgId) {
		List<String> lockKeyList = new ArrayList<>(2);
		Map<Object, DynamicObject> tacBooks = BusinessDataServiceHelper.loadFromCache("tac_book", "booktype",
				new QFilter[]{new QFilter("org", "=", orgId)});
		for (Map.Entry<Object, DynamicObject> entry : tacBooks.entrySet()) {
			DynamicObject tacBook = entry.getValue();
			Long bookTypeId = tacBook.getLong("booktype.id");
			String lockKey = orgId + "_" + bookTypeId;
			lockKeyList.add(lockKey);
		}

		return lockKeyList;
	}
}
