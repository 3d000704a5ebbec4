/*
 * Re-derives the account fields of detail records (tac_bizrecord) once an operation's transaction
 * has ended. The validator registered in onAddValidators receives the four shared maps, and
 * endOperationTransaction reads them afterwards, so validation must run before this code. Records
 * are grouped by org, and execute handles each org under a lock keyed by org and book type. It
 * deletes earlier split rows for the same source bills, reloads the original rows and matches them
 * against the tool-ledger results. Originals are updated directly, while new split rows go through
 * the save operation with its checks skipped.
 */
package kd.fi.tac.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.match.AccountMatcher;
import kd.fi.tac.common.pojo.AccountResultVo;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.StringUtils;
import kd.fi.tac.opplugin.validator.BizRecordGetAccountValitator;

public class BizRecordGetAccountOp extends AbstractOperationServicePlugIn {
	/**
	 * Keyed by org id, then by the "srcbillid_srcbillentryid" key that loadBizRecords builds.
	 * Nothing in this class writes to it: it is handed to the validator and only read here.
	 */
	private final Map<Long, Map<String, List<AccountResultVo>>> accountResultVoMap = new HashMap<>(16);
	/**
	 * Looked up with keys of the form "orgId_bookTypeId" in updateBizRecordByAccInfo; a missing
	 * key leaves the record's booktype unchanged.
	 */
	private final Map<String, DynamicObject> bookMap = new HashMap<>(16);
	/**
	 * Both this map and tacAccountInfos are only passed to the validator and to
	 * AccountMatcher.isDimMatch, never read directly in this class.
	 */
	private final Map<Long, String> asstId2BizFieldMap = new HashMap<>(16);
	private final Map<Long, Map<Long, Map<String, Object>>> tacAccountInfos = new HashMap<>(16);
	/**
	 * One instance is shared by every cloneBizRecord call to copy a source record into a split
	 * row.
	 */
	private final CloneUtils clone = new CloneUtils(true, true);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Handing over the same map instances lets results gathered during validation reach
		// endOperationTransaction without querying again.
		e.addValidator(new BizRecordGetAccountValitator(accountResultVoMap, bookMap, asstId2BizFieldMap, tacAccountInfos));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		Map<Long, List<Map<String, Object>>> org2BillInfos = new HashMap<>(16);
		Date minDate = null;
		for (DynamicObject bill : dataEntities) {
			// 收集明细数据日期的起始日期
			Date bookDate = bill.getDate("bookdate");
			if (minDate == null || bookDate.before(minDate)) {
				minDate = bookDate;
			}
			Map<String, Object> billInfoMap = new HashMap<>(4);
			// 按分录的组织分组
			Long orgId = bill.getLong("org.id");
			// bizrecordid feeds loadBizRecords, while billid and entryid feed
			// deleteSplitBizRecord.
			billInfoMap.put("bizrecordid", bill.getLong("id"));
			billInfoMap.put("billid", bill.getString("srcbillid"));
			String entryId = bill.getString("srcbillentryid");
			billInfoMap.put("entryid", entryId);

			List<Map<String, Object>> billInfos = org2BillInfos.get(orgId);
			if (billInfos == null) {
				billInfos = new ArrayList<>(16);
				billInfos.add(billInfoMap);
				org2BillInfos.put(orgId, billInfos);
			} else {
				billInfos.add(billInfoMap);
			}
		}
		// 按组织逐个处理
		for (Map.Entry<Long, List<Map<String, Object>>> entrySet : org2BillInfos.entrySet()) {
			Long orgId = entrySet.getKey();
			List<Map<String, Object>> billinfo = entrySet.getValue();
			// May be null when no results exist for this org; matchAndSplit then clears the
			// account fields of every loaded record.
			Map<String, List<AccountResultVo>> accountResultVos = accountResultVoMap.get(orgId);
			execute(orgId, billinfo, accountResultVos);
		}
	}

	public void execute(Long orgId, List<Map<String, Object>> bizRecordInfo, Map<String, List<AccountResultVo>> accountResultVos) {
		// The keys are computed outside the try block so that finally releases exactly the keys
		// that were locked.
		List<String> lockKeyList = getLockKeyList(orgId);
		// The same taskId is passed to addLock and removeLock, tying the release to this call's
		// lock.
		Long taskId = DB.genGlobalLongId();
		// A "hadlock" value of "true" means the caller already holds the lock, so this call
		// neither takes nor releases it. Any other value, including the default "false", locks
		// here.
		boolean hadLock = "true".equals(this.getOption().getVariableValue("hadlock", "false"));
		try {
			if (!hadLock) {
				// 加锁
				String lockName = ResManager.loadKDString("获取往来科目", "BizRecordGetAccountOp_0", "fi-tac");
				BizMutexLockHelper.addLock(lockKeyList, lockName, taskId);
			}
			// 根据单据删除拆分行
			deleteSplitBizRecord(orgId, bizRecordInfo);
			// 工具账匹配，并生成拆分行
			matchAndSplit(orgId, bizRecordInfo, accountResultVos);
		} catch (Exception e) {
			// Every failure, including one from addLock, is rethrown as KDBizException carrying
			// only the message. finally still calls removeLock whenever this call was responsible
			// for locking.
			throw new KDBizException(e.getMessage());
		} finally {
			if (!hadLock) {
				// 释放锁
				BizMutexLockHelper.removeLock(lockKeyList, taskId);
			}
		}
	}

	/**
	 * Records without any result have their account fields cleared, records with results are
	 * updated and may produce split rows, and all of them are saved together at the end.
	 */
	private void matchAndSplit(Long orgId, List<Map<String, Object>> bizRecordInfo, Map<String, List<AccountResultVo>> accountResultVos) {
		List<DynamicObject> splitBizRecords = new ArrayList<>(16);
		Map<String, DynamicObject> bizRecordMap = loadBizRecords(orgId, bizRecordInfo);
		// If no original non-split rows were found, nothing is saved, including any split rows.
		if (bizRecordMap.isEmpty()) {
			return;
		}
		if (accountResultVos == null || accountResultVos.isEmpty()) {
			for (Map.Entry<String, DynamicObject> entrySet : bizRecordMap.entrySet()) {
				DynamicObject bizRecord = entrySet.getValue();
				clearAccountInfo(bizRecord);
			}
		} else {
			for (Map.Entry<String, DynamicObject> entrySet : bizRecordMap.entrySet()) {
				String billUniqueId = entrySet.getKey();
				DynamicObject bizRecord = entrySet.getValue();
				List<AccountResultVo> resultVosByUnique = accountResultVos.get(billUniqueId);
				if (resultVosByUnique == null || resultVosByUnique.size() == 0) {
					clearAccountInfo(bizRecord);
				} else {
					processSingleBizAccount(orgId, resultVosByUnique, bizRecord, splitBizRecords);
				}
			}
		}
		updateAndSaveBizRecords(bizRecordMap, splitBizRecords);
	}

	/**
	 * A record whose tacfunds is blank, or that has no result with equal tacfunds and matching
	 * dimensions, returns here unchanged: it is neither cleared nor split.
	 */
	private void processSingleBizAccount(Long orgId, List<AccountResultVo> accountResultVos, DynamicObject bizRecord, List<DynamicObject> splitBizRecords) {
		String tacFunds = bizRecord.getString("tacfunds");
		List<AccountResultVo> resultVos = findTacFundsMatchedList(orgId, accountResultVos, bizRecord);
		if (resultVos.isEmpty()) {
			return;
		}
		// When several results qualify, the first one in list order sets the record's own account
		// fields.
		AccountResultVo resultVo = resultVos.get(0);
		updateBizRecordByAccInfo(orgId, bizRecord, resultVo);	
		for (AccountResultVo accountResultVo : accountResultVos) {
			// This reads the booktype that updateBizRecordByAccInfo just set. Example: for a
			// record with tacfunds K and results A(type 1, K), B(type 2, K) and C(type 1, K2),
			// where A was applied, A is skipped, while B and C become split rows if their
			// dimensions match.
			long bizBookTypeId = TacHelper.getDataId(bizRecord,"booktype");
			long voBookTypeId = accountResultVo.getBookTypeId();
			// 工具账与业务数据账簿类型一致，并且核算钥匙与业务数据相同的，不需要生成拆分行数据
			if (bizBookTypeId == voBookTypeId && tacFunds.equals(accountResultVo.getTacfunds())) {
				continue;
			}
			// 根据辅助维度数据和核算维度配置，关联工具配置，判断工具账数据与单据明细数据是否一致
			if (!AccountMatcher.isDimMatch(accountResultVo, bizRecord, tacAccountInfos, asstId2BizFieldMap)) {
				continue;
			}
			splitBizRecords.add(cloneBizRecord(orgId, bizRecord, accountResultVo));
		}
	}

	/**
	 * The clone starts with all four amounts at zero. It only receives the result's amounts in a
	 * currency it shares with the source record.
	 */
	private DynamicObject cloneBizRecord(Long orgId, DynamicObject bizRecord, AccountResultVo accountResultVo) {
		DynamicObject newBizRecord = (DynamicObject) clone.clone(bizRecord);
		newBizRecord.set("billno", null);
		newBizRecord.set("issplit", Boolean.TRUE);
		newBizRecord.set("amount", BigDecimal.ZERO);
		newBizRecord.set("amountbase", BigDecimal.ZERO);
		newBizRecord.set("unverifyamt", BigDecimal.ZERO);
		newBizRecord.set("unverifyamtbase", BigDecimal.ZERO);
		// 更新钥匙
		newBizRecord.set("tacfunds", accountResultVo.getTacfunds());
		// 更新账簿类型、科目、币别、金额、汇率、dc等
		updateBizRecordByAccInfo(orgId, newBizRecord, accountResultVo);

		long bizCurrencyId = bizRecord.getLong("currency.id");
		long bizBaseCurrencyId = bizRecord.getLong("basecurrency.id");
		long voucherCurrencyId = accountResultVo.getAccCurrencyId();
		long voucherBaseCurrencyId = accountResultVo.getAccBaseCurrencyId();

		// Example: a result in base currency 1 applied to a record whose base currency is 1 sets
		// amountbase and unverifyamtbase to the result's base amount. If the original currencies
		// differ, amount and unverifyamt stay at 0.
		if (voucherBaseCurrencyId == bizBaseCurrencyId) {
			newBizRecord.set("amountbase", accountResultVo.getBaseAmount());
			newBizRecord.set("unverifyamtbase", accountResultVo.getBaseAmount());
		}
		if (voucherCurrencyId == bizCurrencyId) {
			newBizRecord.set("amount", accountResultVo.getAmount());
			newBizRecord.set("unverifyamt", accountResultVo.getAmount());
		}
		return newBizRecord;
	}

	/**
	 * The book lookup key joins org and book type, e.g. org 100 and book type 7 give "100_7". The
	 * other fields are written by id from the result.
	 */
	private void updateBizRecordByAccInfo(Long orgId, DynamicObject bizRecord, AccountResultVo accountResultVo) {
		long bookTypeId = accountResultVo.getBookTypeId();
		// 更新账簿类型
		DynamicObject book = bookMap.get(orgId + "_" + bookTypeId);
		if (book != null) {
			DynamicObject bookType = book.getDynamicObject("booktype");
			bizRecord.set("booktype", bookType);
		}
		// 会计科目
		bizRecord.set("account_id", accountResultVo.getAccountId());
		// 科目核算币
		bizRecord.set("acccurrency_id", accountResultVo.getAccCurrencyId());
		// 科目本位币
		bizRecord.set("accbasecur_id", accountResultVo.getAccBaseCurrencyId());
		// 科目原币金额
		bizRecord.set("accountoccamt", accountResultVo.getAmount());
		// 科目本位币金额
		bizRecord.set("accountoccamtbase", accountResultVo.getBaseAmount());
		// 凭证汇率
		bizRecord.set("voucherrate", accountResultVo.getExchangeRate());
		// 凭证汇率类型
		bizRecord.set("voucherquotation", accountResultVo.getExchType());
		// 凭证分录借贷方向
		bizRecord.set("dc", accountResultVo.getDc());
	}

	/**
	 * Returns an empty list for a blank tacfunds, so processSingleBizAccount leaves such records
	 * alone.
	 */
	private List<AccountResultVo> findTacFundsMatchedList(Long orgId, List<AccountResultVo> accountResultVos, DynamicObject bizRecord) {
		List<AccountResultVo> tacFundsList = new ArrayList<>(2);
		String tacFunds = bizRecord.getString("tacfunds");
		if (CommonUtils.isEmpty(tacFunds)) {
			return tacFundsList;
		}
		for (AccountResultVo accountResultVo : accountResultVos) {
			if (accountResultVo.getTacfunds().equals(tacFunds)
					&& AccountMatcher.isDimMatch(accountResultVo, bizRecord, tacAccountInfos, asstId2BizFieldMap)) {
				tacFundsList.add(accountResultVo);
			}
		}
		return tacFundsList;
	}

	private void updateAndSaveBizRecords(Map<String, DynamicObject> bizRecordMap, List<DynamicObject> splitBizRecords) {
		if (bizRecordMap.size() > 0) {
			// Original rows are written with SaveServiceHelper.update, which does not go through
			// the save operation.
			Collection<DynamicObject> srcBizRecords = bizRecordMap.values();
			SaveServiceHelper.update(srcBizRecords.toArray(new DynamicObject[0]));
		}
		if (splitBizRecords.size() > 0) {
			if (splitBizRecords.size() > 0) {
				// ignorecheck=true is read by BizRecordSaveOp, which then skips adding
				// BizRecordSaveValidator to this save.
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("ignorecheck", "true");
				OperationResult result = OperationServiceHelper.executeOperate("save", "tac_bizrecord",
						splitBizRecords.toArray(new DynamicObject[0]), operateOption);
				// On failure, TacHelper.assertResult receives the result, so the error handling in
				// execute can see it.
				if (!result.isSuccess()) {
					TacHelper.assertResult(result);
				}
			}
		}
	}

	/**
	 * Account, book type and both account currencies become null, the amounts and rate become 0,
	 * and the quotation becomes "0"; the record is saved later by updateAndSaveBizRecords.
	 */
	private void clearAccountInfo(DynamicObject bizRecord) {
		bizRecord.set("account", null);
		bizRecord.set("booktype", null);
		bizRecord.set("acccurrency", null);
		bizRecord.set("accbasecur", null);
		bizRecord.set("accountoccamt", BigDecimal.ZERO);
		bizRecord.set("accountoccamtbase", BigDecimal.ZERO);
		bizRecord.set("voucherrate", BigDecimal.ZERO);
		// 凭证汇率类型
		bizRecord.set("voucherquotation", "0");
		// 凭证分录借贷方向
		bizRecord.set("dc", null );
	}

	/**
	 * Only non-split rows of this org are loaded. Each is keyed by srcbillid plus "_" plus
	 * srcbillentryid, where a blank entry id becomes "0" (bill 123 with no entry gives "123_0"). A
	 * later row with the same key replaces an earlier one.
	 */
	private Map<String, DynamicObject> loadBizRecords(Long orgId, List<Map<String, Object>> billInfos) {
		List<Long> bizRecordIds = new ArrayList<>(16);
		for (Map<String, Object> billInfo : billInfos) {
			Long bizRecordId = (Long) billInfo.get("bizrecordid");
			bizRecordIds.add(bizRecordId);
		}

		Map<String, DynamicObject> bizRecordMap = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", bizRecordIds);
		filter.and(new QFilter("org", "=", orgId));
		filter.and(new QFilter("issplit", "=", Boolean.FALSE));

		DynamicObject[] bizRecords = BusinessDataServiceHelper.load("tac_bizrecord", getBizRecordFields(),
				filter.toArray());
		for (DynamicObject bizRecord : bizRecords) {
			String srcBillId = bizRecord.getString("srcbillid");
			String srcEntryId = bizRecord.getString("srcbillentryid");
			if (StringUtils.isEmpty(srcEntryId)) {
				srcEntryId = "0";
			}
			String billUniqueId = srcBillId + "_" + srcEntryId;
			bizRecordMap.put(billUniqueId, bizRecord);
		}
		return bizRecordMap;
	}

	/**
	 * Loads every field of tac_bizrecord, so the clones made from these records carry all
	 * properties. The list ends with a trailing comma.
	 */
	private String getBizRecordFields() {
		StringBuilder fields = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_bizrecord");
		Set<String> selectorsSet = entityType.getAllFields().keySet();
		for (String o : selectorsSet) {
			fields.append(o).append(',');
		}
		return fields.toString();
	}

	/**
	 * Bill ids and entry ids are filtered as two independent IN sets. Any split row of this org
	 * whose bill id and whose entry id each appear somewhere in the batch therefore qualifies.
	 */
	private void deleteSplitBizRecord(Long orgId, List<Map<String, Object>> billInfos) {
		OperationResult result = null;
		Set<String> billIds = new HashSet<>(16);
		Set<String> billEntryIds = new HashSet<>(16);
		for (Map<String, Object> billInfo : billInfos) {
			String billId = (String) billInfo.get("billid");
			String entryId = (String) billInfo.get("entryid");
			billIds.add(billId);
			billEntryIds.add(entryId);
		}

		List<Long> bizRecordIds = new ArrayList<>(16);
		QFilter filter = new QFilter("srcbillid", "in", billIds);
		filter.and(new QFilter("srcbillentryid", "in", billEntryIds));
		filter.and(new QFilter("org", "=", orgId));
		filter.and(new QFilter("issplit", "=", Boolean.TRUE));
		// 只查询id字段
		try (DataSet bizRecords = QueryServiceHelper.queryDataSet("querysplitbiz", "tac_bizrecord", "id",
				filter.toArray(), null)) {
			for (Row row : bizRecords) {
				bizRecordIds.add(row.getLong("id"));
			}
		}
		// Deletion runs only when split rows were found, and it goes through the delete operation
		// rather than a direct database delete.
		if (bizRecordIds.size() > 0) {
			result = OperationServiceHelper.executeOperate("delete", "tac_bizrecord", bizRecordIds.toArray(),
					OperateOption.create());
			if (!result.isSuccess()) {
				TacHelper.assertResult(result);
			}
		}
	}

	/**
	 * Produces one key per tac_book of the org, in the same "orgId_bookTypeId" form that bookMap
	 * uses. If the org has no books, the list is empty.
	 */
	private List<String> getLockKeyList(Long orgId) {
		List<String> lockKeyList = new ArrayList<>(2);
		// 组织+账簿类型
		Map<Object, DynamicObject> tacBooks = BusinessDataServiceHelper.loadFromCache("tac_book", "booktype", new QFilter[] {
				new QFilter("org", "=", orgId) });
		for (Map.Entry<Object, DynamicObject> entry : tacBooks.entrySet()) {
			DynamicObject tacBook = entry.getValue();
			Long bookTypeId = tacBook.getLong("booktype.id");
			String lockKey = orgId + "_" + bookTypeId;
			lockKeyList.add(lockKey);
		}
		return lockKeyList;
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> props = e.getFieldKeys();
		props.add("org");
		props.add("issplit");
		props.add("srcbillentity");
		props.add("srcbillid");
		props.add("srcbillentryid");
		props.add("srcbillentryno");
		props.add("adjustclassify");
		props.add("bookdate");
		props.add("billno");
		props.add("srctype");
		props.add("tacfunds");
		Map<String, String> dimensionConfig = TacHelper.getDimensionConfig();
		if (dimensionConfig != null) {
			props.addAll(dimensionConfig.keySet());
		}
	}
}
