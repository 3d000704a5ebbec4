/*
 * Blocks deletion of balance records whose accounting book no longer allows it. The org ids of the
 * whole batch are gathered first, so the books are loaded in one call. Each record's book is then
 * found by an "orgId_booktypeId" key. Opening balances are refused when no book is found or the
 * book's finish flag is set. Other balances are refused only when the book's current period
 * compares as later than the record's period.
 */
package kd.fi.tac.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.opplugin.validator.BizExistValidator;

/**
 * 余额表删除插件.
 * 1.期初余额:账簿不存在或已结束初始化,不允许删除.
 * 2.非期初余额:期间早于账簿当前期间(已关账),不允许删除.
 *
 */
public class BalanceDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new BizExistValidator());
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// The capacity of 2 is only an initial size; the set grows for batches spanning
				// more orgs.
				Set<Long> orgIds = new HashSet<>(2);
				for (ExtendedDataEntity dataEntity : getDataEntities()) {
					DynamicObject data = dataEntity.getDataEntity();
					orgIds.add(data.getLong("org.id"));
				}
				Map<String, DynamicObject> tacBookMap = BookHelper.getTacBooks(orgIds, false);
				for (ExtendedDataEntity dataEntity : getDataEntities()) {
					DynamicObject data = dataEntity.getDataEntity();
					// The key joins the two ids with an underscore, so org id 100 with book type
					// id 2 looks up "100_2".
					DynamicObject book = tacBookMap.get(data.getLong("org.id") + "_" + data.getLong("booktype.id"));
					if(data.getBoolean("isperiod")) {
						// A missing book counts the same as a finished one here, so an opening
						// balance can be deleted only when its book exists and has not finished
						// initialisation.
						if (CommonUtils.isEmpty(book) || book.getBoolean("finish")) {
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
									"核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：已结束初始化，不允许删除期初往来余额。",
									"BalanceDeleteOp_0", "fi-tac", new Object[0]),
									data.getString("org.name"), data.getString("booktype.name"),
									data.getString("period.name")));
						}
					}else {
						// When the book, its current period or the record's period is empty, no
						// check runs and the deletion is allowed.
						DynamicObject curperiod = CommonUtils.isEmpty(book) ? null : book.getDynamicObject("curperiod");
						DynamicObject period = data.getDynamicObject("period");
						if(!CommonUtils.isEmpty(curperiod) && !CommonUtils.isEmpty(period)
								&& PeriodHelper.compare2period(curperiod,period)==1) {
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
									"核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：已关账，不允许删除往期往来余额。",
									"BalanceDeleteOp_1", "fi-tac", new Object[0]),
									data.getString("org.name"), data.getString("booktype.name"),
									data.getString("period.name")));
						}

					}

				}
			}
		});
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys supply the org, book type, period and isperiod values that the validator
		// above reads, including the org and book type names in its messages.
		List<String> props = e.getFieldKeys();
		props.add("org");
		props.add("booktype");
		props.add("period");
		props.add("isperiod");
	}
}
