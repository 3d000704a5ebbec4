/*
 * Save plugin for detail records. It adds BizRecordSaveValidator unless the ignorecheck option is
 * "true", which BizRecordGetAccountOp sets when saving split rows. Inside the transaction it sets
 * the unverified amounts of records that are not yet stored to their full amounts.
 */
package kd.fi.tac.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.tac.opplugin.validator.BizRecordSaveValidator;

/**
 * 明细数据保存插件
 */
public class BizRecordSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Only the exact string "true" skips validation; a missing option defaults to "false".
		String ignoreCheck = this.getOption().getVariableValue("ignorecheck", "false");
		if (!"true".equals(ignoreCheck)) {
			e.getValidators().add(new BizRecordSaveValidator());
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		for (DynamicObject bill : entities) {
			// 新单据设置‘未核销金额’与‘未核销金额（本位币）’
			if (!bill.getDataEntityState().getFromDatabase()) {
				bill.set("unverifyamt", bill.getBigDecimal("amount"));
				bill.set("unverifyamtbase", bill.getBigDecimal("amountbase"));
			}
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("id");
		keys.add("billno");
		keys.add("srctype");
		keys.add("booktype");
		keys.add("org");
		keys.add("srcbillentity");
		keys.add("account");
		keys.add("dc");
		keys.add("acccurrency");
		keys.add("accbasecur");
		keys.add("accountoccamt");
		keys.add("accountoccamtbase");
		keys.add("voucherrate");
		keys.add("voucherquotation");
		keys.add("isperiod");
		keys.add("currency");
		keys.add("amount");
		keys.add("amountbase");
		keys.add("unverifyamt");
		keys.add("unverifyamtbase");
		keys.add("adjustclassify");
		keys.add("tacfunds");
	}
}
