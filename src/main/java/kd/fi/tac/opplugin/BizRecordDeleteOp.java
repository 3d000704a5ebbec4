/*
 * Adds BizRecordDeleteValidator to the delete operation on business records and loads the billno,
 * id and org fields for it to read.
 */
package kd.fi.tac.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.tac.opplugin.validator.BizRecordDeleteValidator;

/**
 * 业务记录删除插件.
 *
 */
public class BizRecordDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is appended straight to the event's validator list instead of through
		// addValidator.
		e.getValidators().add(new BizRecordDeleteValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("billno");
		keys.add("id");
		keys.add("org");
	}
}
