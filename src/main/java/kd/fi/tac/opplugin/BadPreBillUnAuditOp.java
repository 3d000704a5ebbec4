/*
 * Handles the unaudit of bad-debt accrual bills. A shared unaudit validator checks the bills, and
 * the fields that the later steps read are loaded first. When the transaction ends, only bills not
 * flagged as written off go on. For those bills it first asks TacHelper to auto-delete their red
 * bills by id, then writes reset values back to the balance rows their sub-entries point to. Both
 * steps receive the same filtered set, so a written-off bill is left out of both.
 */
package kd.fi.tac.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.tac.business.balance.IWriteBackBalance;
import kd.fi.tac.business.balance.WriteBackBalanceImpl;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.opplugin.validator.BillUnAuditBaseValidator;

/**
 * 计提坏账准备单 - 反审核插件
 */
public class BadPreBillUnAuditOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(BadPreBillUnAuditOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The same base unaudit validator is parameterised with the bad-debt accrual business
		// type, the same value later passed to the balance write-back.
		e.addValidator(new BillUnAuditBaseValidator(TacBizEnum.BADDEBTACCRUE));
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Every key added here is read later in this class: isperiod and iswrittenoffbill choose
		// which bills are processed, and balanceid and the two standardamt sub-entry fields build
		// the write-back parameters.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("booktype");
		fieldKeys.add("periodtype");
		fieldKeys.add("period");
		fieldKeys.add("basecurrency");
		fieldKeys.add("isperiod");// 是否期初

		fieldKeys.add("iswrittenoffbill");// 是否已冲销业务单据

		fieldKeys.add("standardamt_sub");
		fieldKeys.add("standardamtbase_sub");

		fieldKeys.add("balanceid");
		fieldKeys.add("srcschemeid");
		fieldKeys.add("sourcebillid");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// The written-off filter is applied once, and its result feeds both steps, in the order
		// red-bill deletion then balance write-back.
		DynamicObject[] entities = e.getDataEntities();
		// 跳过已冲销的业务单据
		Set<DynamicObject> badPreBills = Arrays.stream(entities)
				.filter(bill -> !bill.getBoolean("iswrittenoffbill"))
				.collect(Collectors.toSet());
		// 自动删除红字单据
		autoDeleteRedBill(badPreBills);
		// 处理计提余额表
		disposeBalance(badPreBills);
	}

	/**
	 * 处理计提余额表
	 */
	private void disposeBalance(Set<DynamicObject> badPreBills) {
		List<Map<String, Object>> paramList = new ArrayList<>(badPreBills.size());
		for (DynamicObject badPreBill : badPreBills) {
			// Opening-balance bills (isperiod true) are skipped entirely, so only their red bills
			// are deleted and no balance row is written back for them.
			boolean isperiod = badPreBill.getBoolean("isperiod");
			if (isperiod) {
				continue;
			}
			DynamicObjectCollection entrys = badPreBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
				for (DynamicObject subEntry : subEntrys) {
					long balanceId = subEntry.getLong("balanceid");
					// The balance row id is the key of each write-back entry, so a sub-entry whose
					// balanceid CommonUtils.isEmpty reports as empty produces no entry.
					if (CommonUtils.isEmpty(balanceId)) {
						continue;
					}
					// One map is built per linked sub-entry, so a bill with 2 entries of 3 linked
					// sub-entries each gives 6 maps. Each map zeroes the four accrued and
					// accumulated amounts and sets neb and nebbase from the sub-entry's standard
					// amounts; the capacity of 7 matches the seven keys.
					Map<String, Object> param = new HashMap<>(7);
					param.put("id", balanceId);
					param.put("accruedamt", BigDecimal.ZERO);
					param.put("accamtbase", BigDecimal.ZERO);
					param.put("acumaccamt", BigDecimal.ZERO);
					param.put("acumaccamtbase", BigDecimal.ZERO);
					param.put("neb", subEntry.getBigDecimal("standardamt_sub"));
					param.put("nebbase", subEntry.getBigDecimal("standardamtbase_sub"));
					paramList.add(param);
				}
			}
		}

		// The write-back is called only when at least one map was built, so a batch of only
		// opening or unlinked bills does not call it.
		if (paramList.size() > 0) {
			IWriteBackBalance writeBackBalance = new WriteBackBalanceImpl();
			writeBackBalance.writeBack(TacBizEnum.BADDEBTACCRUE.getValue(), paramList, false);
		}
	}

	/**
	 * 自动删除红字单据
	 */
	private void autoDeleteRedBill(Set<DynamicObject> badPreBills) {
		// Collecting the ids into a set drops repeats before the single bulk call to the helper.
		Set<Long> billIds = new HashSet<>(badPreBills.size());
		for (DynamicObject bill : badPreBills) {
			billIds.add(bill.getLong("id"));
		}
		TacHelper.autoDelRedBills("tac_badprebill", billIds);
	}
}
