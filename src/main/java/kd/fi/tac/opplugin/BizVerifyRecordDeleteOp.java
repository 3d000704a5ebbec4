/*
 * Delete plugin for verification records. It registers no validators, and once the transaction
 * ends it passes every deleted entity to BizRecordDisposer.dispose with false. onPreparePropertys
 * ensures that bizrecordid, the verified amounts and isdeductamt are loaded on those entities.
 */
package kd.fi.tac.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.tac.business.bizrecord.BizRecordDisposer;

public class BizVerifyRecordDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 删除操作不添加校验器
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		BizRecordDisposer disposer = new BizRecordDisposer();
		disposer.dispose(Arrays.asList(entities), false);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("bizrecordid");
		fieldKeys.add("verifyamt");
		fieldKeys.add("verifyamtbase");
		fieldKeys.add("isdeductamt");
	}
}
