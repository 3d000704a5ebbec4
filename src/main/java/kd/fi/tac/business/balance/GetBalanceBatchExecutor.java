/*
 * Turns one batch of BalanceRow records into new tac_balance objects and saves them together in a
 * single call. execute sorts each row by which record ids it carries. Rows with both a balance and
 * a verification record go to processBothCase. Rows with only a balance record go to
 * processBizOnlyCase. Rows without a balance record are gathered by verification id and later
 * resolved by querying tac_bizrecord in processWfOnlyCase. All paths compute signed amounts
 * through calculateBalance and build objects through createBalance, adding to one shared list that
 * is saved at the end.
 */
package kd.fi.tac.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.business.batchframe.IBatchExecutor;
import kd.fi.tac.common.enums.DirectionEnum;
import kd.fi.tac.common.pojo.BalanceRow;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;

public class GetBalanceBatchExecutor implements IBatchExecutor<List<BalanceRow>> {
	private final static Log logger = LogFactory.getLog(GetBalanceBatchExecutor.class);
	/**
	 * Rows whose data source equals this value start from their stored balance, and their own
	 * occurrence amount is ignored.
	 */
	private static final String DATASRC_BAL = "bal";
	@Override
	public BatchResult execute(List<BalanceRow> rowList, CommonParam param) throws Exception {
		BatchResult result = new BatchResult();
		Long periodType = param.getLong("periodtype");
		Long periodId = param.getLong("period");
		// Only the exact string "true" in the parameter sets the flag; any other value, including
		// null, leaves it false.
		boolean isPeriod = "true".equals(param.get("isperiod"));
		@SuppressWarnings("unchecked")
		Map<String, String> dimConfig = (Map<String, String>) param.get("dimconfig");
		final Iterator<BalanceRow> iterator = rowList.iterator();
		List<DynamicObject> balances = new ArrayList<DynamicObject>(16);
		BalanceRow row;
		// Keyed by verification record id, holding the accumulated verify amount and its
		// base-currency amount; a later row with the same id replaces the earlier entry.
		Map<Long, Tuple<BigDecimal, BigDecimal>> wfBalanceMap = new HashMap<>(16);
		Long leftBizRecordId;
		Long rightBizRecordId;
		while (iterator.hasNext()) {
			row = iterator.next();
			leftBizRecordId = row.getBizRecordId();
			rightBizRecordId = row.getWfBizRecordId();
			// A null or zero id both count as "no balance record", and the same test applies to
			// the verification id below.
			if (leftBizRecordId != null && leftBizRecordId != 0) { // 余额记录存在的
				if (rightBizRecordId != null && rightBizRecordId != 0) { // 核销记录存在的
					processBothCase(row, periodType, periodId, dimConfig, balances);
				} else { // 核销记录不存在的
					processBizOnlyCase(row, periodType, periodId, dimConfig, balances, isPeriod);
				}
			} else { // 余额存不在的
				BigDecimal accVerifyAmt = row.getAccVerifyAmt();
				BigDecimal accVerifyAmtBase = row.getAccVerifyAmtBase();
				// Rows whose verify amount is zero are dropped here, so they never produce a
				// balance object.
				if (accVerifyAmt.compareTo(BigDecimal.ZERO) != 0) {
					wfBalanceMap.put(rightBizRecordId, Tuple.create(accVerifyAmt, accVerifyAmtBase));
				}
			}
		}
		// 余额记录不存在的情况
		if (wfBalanceMap.size() > 0) {
			processWfOnlyCase(wfBalanceMap, param, balances);
			wfBalanceMap.clear();
		}
		// Every object built by the three paths is saved here in one call, so nothing is persisted
		// until the whole batch has been processed.
		Object[] saveResult = SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
		// The count message is set only when the save returns results; otherwise the returned
		// BatchResult carries no data.
		if (saveResult != null && saveResult.length > 0) {
			String message = String.format(ResManager.loadKDString("本批次共生成%S条余额记录。", "GetBalanceBatchExecutor_4", "fi-tac"),
					saveResult.length);
			result.setData(message);
		}
		return result;
	}

	private void processWfOnlyCase(Map<Long, Tuple<BigDecimal, BigDecimal>> wfBalanceMap, CommonParam param,
			List<DynamicObject> balances) throws Exception {
		Long periodType = param.getLong("periodtype");
		Long periodId = param.getLong("period");
		@SuppressWarnings("unchecked")
		Map<String, String> dimConfig = (Map<String, String>) param.get("dimconfig");
		Set<Long> bizRecordIds = wfBalanceMap.keySet();
		if (bizRecordIds.size() > 0) {
			// 查询业务记录
			String bizSelector = (String) param.get("bizselector");
			QFilter filter = new QFilter("id", "in", bizRecordIds);
			final DataSet bizRecordSet = QueryServiceHelper.queryDataSet("querybizrecord", "tac_bizrecord", bizSelector,
					filter.toArray(), null);
			try {
			for (Row row : bizRecordSet) {
				Long bizRecordId = row.getLong("bizrecordid");
				BalanceRow balanceRow = BalanceRow.buildBalanceRow(row, dimConfig, false);
				Tuple<BigDecimal, BigDecimal> tuple = wfBalanceMap.get(bizRecordId);
				// Queried records with no matching entry in the map produce no balance.
				if (tuple != null) {
					// Only the verify amount is non-zero here, so the result is its negation when
					// dc equals accdc and the amount itself otherwise; for example, 50 with dc
					// equal to accdc gives -50.
					BigDecimal balance = calculateBalance(BigDecimal.ZERO, BigDecimal.ZERO, tuple.item1,
							DirectionEnum.DEBIT.getValue(), row.getString("dc"), row.getString("accdc"));
					BigDecimal balanceBase = calculateBalance(BigDecimal.ZERO, BigDecimal.ZERO, tuple.item2,
							DirectionEnum.DEBIT.getValue(), row.getString("dc"), row.getString("accdc"));
					balances.add(createBalance(balanceRow, balance, balanceBase, periodType, periodId, dimConfig, false));
				}
			}
			} finally {
				bizRecordSet.close();
			}
		}
	}

	/**
	 * 处理核销记录不存在的情况
	 * 
	 * @param row
	 * @param periodType
	 * @param periodId
	 * @param dimConfig
	 * @param balances
	 */
	private void processBizOnlyCase(final BalanceRow row, Long periodType, Long periodId,
			final Map<String, String> dimConfig, final List<DynamicObject> balances, boolean isPeriod) {
		BigDecimal balance;
		BigDecimal balanceBase;

		// For the bal source all three directions passed are DEBIT, so no sign flip happens and
		// the stored balance and base balance pass through unchanged.
		if (DATASRC_BAL.equals(row.getDataSrc())) {
			balance = calculateBalance(row.getBalance(), BigDecimal.ZERO, BigDecimal.ZERO,
					DirectionEnum.DEBIT.getValue(), DirectionEnum.DEBIT.getValue(), DirectionEnum.DEBIT.getValue());
			balanceBase = calculateBalance(row.getBalanceBase(), BigDecimal.ZERO, BigDecimal.ZERO,
					DirectionEnum.DEBIT.getValue(), DirectionEnum.DEBIT.getValue(), DirectionEnum.DEBIT.getValue());
		} else {
			// Otherwise the occurrence amount is negated when the row's dc differs from its
			// balance direction; for example, 80 with differing directions gives -80.
			balance = calculateBalance(BigDecimal.ZERO, row.getAccountOccAmt(), BigDecimal.ZERO, row.getDc(),
					DirectionEnum.DEBIT.getValue(), row.getBalanceDc());
			balanceBase = calculateBalance(BigDecimal.ZERO, row.getAccountOccAmtBase(), BigDecimal.ZERO, row.getDc(),
					DirectionEnum.DEBIT.getValue(), row.getBalanceDc());
		}
		// Unlike processBothCase, a zero result is still added, and the caller's isPeriod flag is
		// passed through.
		balances.add(createBalance(row, balance, balanceBase, periodType, periodId, dimConfig, isPeriod));
	}

	/**
	 * 处理核销、余额都存在的情况
	 * 
	 * @param row
	 * @param periodType
	 * @param periodId
	 * @param dimConfig
	 * @param balances
	 */
	private void processBothCase(final BalanceRow row, Long periodType, Long periodId,
			final Map<String, String> dimConfig, final List<DynamicObject> balances) {
		BigDecimal balance;
		BigDecimal balanceBase;
		if (DATASRC_BAL.equals(row.getDataSrc())) {
			// The stored balance minus the verify amount; the verify amount is negated first when
			// its direction differs from the balance direction.
			balance = calculateBalance(row.getBalance(), BigDecimal.ZERO, row.getAccVerifyAmt(),
					DirectionEnum.DEBIT.getValue(), row.getWfDc(), row.getBalanceDc());
			balanceBase = calculateBalance(row.getBalanceBase(), BigDecimal.ZERO, row.getAccVerifyAmtBase(),
					DirectionEnum.DEBIT.getValue(), row.getWfDc(), row.getBalanceDc());
		} else {
			// Both amounts are signed by the same dc, so the result is plus or minus (occurrence
			// amount minus verify amount).
			balance = calculateBalance(BigDecimal.ZERO, row.getAccountOccAmt(), row.getAccVerifyAmt(), row.getDc(),
					row.getDc(), row.getBalanceDc());
			balanceBase = calculateBalance(BigDecimal.ZERO, row.getAccountOccAmtBase(), row.getAccVerifyAmtBase(),
					row.getDc(), row.getDc(), row.getBalanceDc());
		}
		// Only the business-currency balance decides whether the row is kept; a non-zero base
		// balance with a zero balance is dropped.
		if (balance.compareTo(BigDecimal.ZERO) != 0) {
			balances.add(createBalance(row, balance, balanceBase, periodType, periodId, dimConfig, false));
		}
	}

	/**
	 * 计算余额、本位币余额
	 * 
	 * @param lastBalance 期初余额
	 * @param bizOccAmt   记账金额
	 * @param wfAccOcAmt  核销金额
	 * @param bizDc       记账方向
	 * @param wfDc        核销方向
	 * @param accountDc   余额方向
	 * @return
	 */
	private BigDecimal calculateBalance(BigDecimal lastBalance, BigDecimal bizOccAmt, BigDecimal wfAccOcAmt,
			String bizDc, String wfDc, String accountDc) {
		// Each amount is taken as positive when its direction matches the account direction and
		// negative otherwise, then the verify amount is subtracted. For example, lastBalance 0,
		// bizOccAmt 100 in the account direction and wfAccOcAmt 30 in the opposite direction gives
		// 0 + 100 - (-30) = 130.
		if (!bizDc.equals(accountDc)) {
			bizOccAmt = bizOccAmt.negate();
		}
		if (!wfDc.equals(accountDc)) {
			wfAccOcAmt = wfAccOcAmt.negate();
		}
		return lastBalance.add(bizOccAmt).subtract(wfAccOcAmt);
	}

	private DynamicObject createBalance(BalanceRow row, BigDecimal balance, BigDecimal balanceBase, Long periodType,
			Long periodId, Map<String, String> dimConfig, boolean isPeriod) {
		DynamicObject balanceObj = BusinessDataServiceHelper.newDynamicObject("tac_balance");
		balanceObj.set("org", row.getOrgId());
		balanceObj.set("booktype", row.getBookTypeId());
		// Period type and period come from the batch parameters, not from the row, so every object
		// in a batch shares them.
		balanceObj.set("periodtype", periodType);
		balanceObj.set("period", periodId);
		balanceObj.set("account", row.getAccountId());
		balanceObj.set("balancedc", row.getBalanceDc());
		balanceObj.set("bizdate", row.getBizDate());
		balanceObj.set("bookdate", row.getBookDate());
		balanceObj.set("duedate", row.getDueDate());
		balanceObj.set("srctype", row.getSrcType());
		balanceObj.set("srcbillentity", row.getSrcBillEntity());
		balanceObj.set("srcbillno", row.getSrcBillNo());
		balanceObj.set("isperiod", isPeriod);
		// 业务币币别
		balanceObj.set("currency", row.getCurrencyId());
		balanceObj.set("basecurrency", row.getBaseCurrencyId());
		// 业务币金额
		balanceObj.set("amount", row.getAmount());
		// 业务币汇率
		balanceObj.set("exchangerate", row.getExchangeRate());
		// 业务币本位币金额
		balanceObj.set("amountbase", row.getAmountBase());
		// 账簿汇率
		balanceObj.set("quotation", row.getQuotation());
		// 科目币别
		balanceObj.set("acccurrency", row.getAccCurrencyId());
		balanceObj.set("accbasecur", row.getAccBaseCurrencyId());
		// 科目余额
		balanceObj.set("balance", balance);
		// 科目本位币余额
		balanceObj.set("balbase", balanceBase);
		balanceObj.set("bizrecordid", row.getBizRecordId());
		balanceObj.set("srcbillid", row.getSrcBillId());
		balanceObj.set("srcbillentryid", row.getSrcBillEntryId());
		// The same user is recorded as both creator and modifier.
		final long currUserId = RequestContext.get().getCurrUserId();
		balanceObj.set("modifier", currUserId);
		balanceObj.set("creator", currUserId);
		// A single Date instance makes the create time and modify time identical.
		final Date now = new Date();
		balanceObj.set("createtime", now);
		balanceObj.set("modifytime", now);
		// 调整汇率
		balanceObj.set("adjrate", row.getExchangeRate());
		// 调整报价
		balanceObj.set("adjquotation", row.getQuotation());
		// 余额本位币调整
		balanceObj.set("adjbalbase", balanceBase);
		balanceObj.set("rclaccount", row.getAccountId());
		balanceObj.set("rclcurrency", row.getAccCurrencyId());
		balanceObj.set("rclbaldc", row.getBalanceDc());
		balanceObj.set("rclbalance", balance);
		balanceObj.set("rclbalbase", balanceBase);
		balanceObj.set("offsetbalance", balance);
		balanceObj.set("offsetbalbase", balanceBase);
		balanceObj.set("neb", balance);
		balanceObj.set("nebbase", balanceBase);
		balanceObj.set("verifybalance", balance);
		balanceObj.set("verifybalbase", balanceBase);
		setDimensionFields(balanceObj, row, dimConfig);
		return balanceObj;
	}

	private void setDimensionFields(DynamicObject balanceObj, BalanceRow row, Map<String, String> dimConfig) {
		// 辅助维度设置
		Map<String, Object> dimensionMap = row.getDimension();
		// Only the keys of dimConfig are copied; its values are not used here, and each field gets
		// whatever the row's dimension map holds under the same name.
		for (Map.Entry<String, String> entrySet : dimConfig.entrySet()) {
			String dimName = entrySet.getKey();
			balanceObj.set(dimName, dimensionMap.get(dimName));
		}
	}
}
