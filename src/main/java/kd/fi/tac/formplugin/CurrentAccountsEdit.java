/*
 * Form plugin for a bill that pairs an accounting organization and account table with detail
 * account rows ("entry") and applicable organization rows ("orgentry"). F7 pickers are narrowed by
 * what is already on the form: enabled account books decide which tables and organizations can be
 * chosen, and each row's dimension fields exclude or reuse one another. Changing the organization
 * or the account table asks for confirmation, keeping the old key in the page cache so Cancel can
 * restore it. On save, rows are validated first; after a successful save the organization rows are
 * compared with the cached load-time list, and book records are added or deleted through
 * BookHelper.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.OrgHelper;

/**
 * Registered as its own BeforeF7SelectListener, so one beforeF7Select method serves every lookup
 * field listed in registerListener.
 */
public class CurrentAccountsEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(CurrentAccountsEdit.class);

	private static final String TEXT = "text";
	private static final String BASEDATA = "basedata";
	private static final String ASSISTANTDATA = "assistantdata";

	/**
	 * Every lookup field wired here must have a matching case in beforeF7Select, or its picker
	 * opens with no extra filter.
	 */
	@Override
	public void registerListener(EventObject e) {

		addClickListeners("accounttable,account,batchfillrow");

		BasedataEdit accountTableF7 = this.getView().getControl("accounttable");
		accountTableF7.addBeforeF7SelectListener(this);

		BasedataEdit accountF7 = this.getView().getControl("account");
		accountF7.addBeforeF7SelectListener(this);

		BasedataEdit applyOrgF7 =  getView().getControl("applyorg");
		applyOrgF7.addBeforeF7SelectListener(this);

		BasedataEdit assttactF7 = this.getView().getControl("accountingdim");
		assttactF7.addBeforeF7SelectListener(this);

		BasedataEdit diyDimension = this.getView().getControl("diydimension");
		diyDimension.addBeforeF7SelectListener(this);

		BasedataEdit accrualDim = this.getView().getControl("accrualdim");
		accrualDim.addBeforeF7SelectListener(this);

		this.addItemClickListeners("batchfillrow");

	}

	/**
	 * The organization ids cached here are the baseline that afterDoOperation compares against
	 * after a save; if no row has an organization, nothing is cached and the baseline is read as
	 * empty.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		int orgEntryCount = this.getModel().getEntryRowCount("orgentry");

		Set<Long> orgIds = getApplyOrgIds();
		if(orgIds.size() > 0) {
			String orgIdStr = orgIds.stream().map(Object::toString).collect(Collectors.joining(","));
			this.getView().getPageCache().put("applyorg", orgIdStr);
			DynamicObject loadedTable = (DynamicObject) this.getModel().getValue("accounttable");
			if(loadedTable != null) {
				this.getView().getPageCache().put("applyorgtable", String.valueOf(loadedTable.getLong("id")));
			}
		}

		this.getView().setVisible(Boolean.TRUE, new String[] {"bar_disable"});

	}

	/**
	 * Rows with no organization are skipped and repeated organizations collapse into one id, so
	 * rows 10, null, 10 give {10}; an empty entry gives an empty set.
	 */
	private Set<Long> getApplyOrgIds() {
		int orgEntryCount = this.getModel().getEntryRowCount("orgentry");
		Set<Long> orgIds = new HashSet<Long>(16);
		if(orgEntryCount == 0) {
			return new HashSet<Long>(2);
		}

		for(int i = 0; i < orgEntryCount; i++) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("applyorg", i);
			if(org != null) {
				orgIds.add(org.getLong("id"));
			}
		}
			
		return orgIds;
	}

	/**
	 * Only the first ChangeData is read, so the branches assume a single-cell edit whose row index
	 * is the one to update.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();

		Object oldValue = changeData[0].getOldValue();
		int currentindex = changeData[0].getRowIndex();

		String confirmMessage = "";
		switch (key) {
		// Both confirm branches act only when a previous value existed; the first pick of an
		// organization or table changes nothing else.
		case "org":
			//切换核算组织将清空科目表、明细科目分录、适用组织分录，是否继续？
			confirmMessage = ResManager.loadKDString("切换核算组织将清空科目表、明细科目分录、适用组织分录，是否继续？",
					"CurrentAccountsEdit_4", "fi-tac");
			this.handleValueChange("org", oldValue, confirmMessage);

			break;
		case "accounttable":
			//切换科目表将清空明细科目分录、适用组织分录，是否继续？
			confirmMessage = ResManager.loadKDString("切换科目表将清空明细科目分录、适用组织分录，是否继续？",
					"CurrentAccountsEdit_5", "fi-tac");
			this.handleValueChange("accounttable", oldValue, confirmMessage);
			break;

		// A new account invalidates the row's dimension choices, because the accountingdim picker
		// is filtered by the account's own check items.
		case "account":
			this.getModel().setValue("accountingdim", (Object) null, currentindex);
			this.getModel().setValue("diydimension", (Object) null, currentindex);
			this.getModel().setValue("ispartdebtacc", false, currentindex);
			this.getModel().setValue("accrualdim", (Object) null, currentindex);

			break;
		case "ispartdebtacc":
			this.getModel().setValue("accrualdim", (Object) null, currentindex);

			boolean isAccrual = (Boolean) newValue;

			// Turning the flag on fills accrualdim by default with the row's dimensions that come
			// from customers or suppliers. For example, if such dimensions are {5, 8} and the row
			// has accountingdim {5, 6} and diydimension {8}, accrualdim becomes {5, 8}.
			if (isAccrual) {
				//默认由客商辅助核算项红字核减
				this.getView().setEnable(true, currentindex, new String[] { "accrualdim" });
				List<Long> traderIds = new ArrayList<Long>(2);
				List<Long> accuralDimIds = new ArrayList<Long>(2);
				QFilter filter = new QFilter("dimensionsrc", "in", new String[] { "bd_customer",
						"bd_supplier" });
				DynamicObjectCollection cusomDims = QueryServiceHelper.query("tac_dimension", "id",
						filter.toArray());
				for (DynamicObject dim : cusomDims) {
					traderIds.add(dim.getLong("id"));
				}

				// When no customer or supplier dimension exists, the method returns with
				// accrualdim cleared but enabled.
				if(traderIds.size() == 0) {
					return;
				}

				// Both dimension collections are scanned, and an id that sits in both is added
				// once from each.
				DynamicObjectCollection accountingDims = (DynamicObjectCollection) this.getModel()
						.getValue("accountingdim", currentindex);
				for (DynamicObject accountDim : accountingDims) {
					DynamicObject baseDataObj = accountDim.getDynamicObject("fbasedataid");
					if(baseDataObj != null) {
						Long dimId = baseDataObj.getLong("id");
					if (traderIds.contains(dimId)) {
						accuralDimIds.add(dimId);
						}
					}
				}
				DynamicObjectCollection cusomeDims = (DynamicObjectCollection) this.getModel()
						.getValue("diydimension", currentindex);
				for (DynamicObject cusomeDim : cusomeDims) {
					DynamicObject baseDataObj = cusomeDim.getDynamicObject("fbasedataid");
					if(baseDataObj != null) {
						Long dimId = baseDataObj.getLong("id");
					if (traderIds.contains(dimId)) {
						accuralDimIds.add(dimId);
						}
					}
				}
				this.getModel().setValue("accrualdim", accuralDimIds.toArray(), currentindex);

			} else {
				// Turning the flag off disables the field, which was already cleared above.
				this.getView().setEnable(false, currentindex, new String[] { "accrualdim" });
			}
			break;
		default:
		}
	}

	/**
	 * The cache key and the confirm callback id are both the field key; confirmCallBack depends on
	 * that to find the right branch and the value to restore.
	 */
	private void handleValueChange(String key, Object oldValue, String confirmMessage) {
		if (oldValue != null) {
			saveOldValueToCache(key, oldValue);
			this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(key, this));
		}
	}

	/**
	 * Only the primary key is stored, as a string; confirmCallBack parses it back with
	 * Long.parseLong when the user cancels.
	 */
	private void saveOldValueToCache(String key, Object oldValue) {

		DynamicObject  oldObject = (DynamicObject) oldValue;
		if(oldObject!=null) {
			this.getPageCache().put(key, String.valueOf(oldObject.getPkValue()));
		}
	}

	/**
	 * A Yes result applies the clearing the prompt described; any other result restores the cached
	 * old value.
	 */
	public void confirmCallBack(MessageBoxClosedEvent e) {

		String callBackId = e.getCallBackId();
		if ("org".equals(callBackId)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				// The table is cleared in init mode so the write is not handled as a user edit
				// that would open the account table confirm again.
				this.getModel().beginInit();
				this.getModel().setValue("accounttable", (Object) null);
				this.getModel().endInit();
				clearEntry();
				clearOrgEntry();
				this.getView().updateView();
			} else {
				// Restoring also runs in init mode so that writing the old organization back does
				// not raise a second confirm.
				String orgId = this.getPageCache().get("org");
				this.getModel().beginInit();
				this.getModel().setValue("org", Long.parseLong(orgId));
				this.getModel().endInit();
				this.getView().updateView("org");
			}
		} else if ("accounttable".equals(callBackId)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				clearEntry();
				clearOrgEntry();
			} else {
				String accTableId = this.getPageCache().get("accounttable");
				this.getModel().beginInit();
				this.getModel().setValue("accounttable", Long.parseLong(accTableId));
				this.getModel().endInit();
				this.getView().updateView("accounttable");
			}
		}
	}

	/**
	 * After deletion one blank row is always created, so the entry is left with exactly one empty
	 * row rather than none.
	 */
	private void clearEntry() {
		this.getModel().deleteEntryData("entry");
		this.getModel().createNewEntryRow("entry");
	}

	private void clearOrgEntry() {
		this.getModel().deleteEntryData("orgentry");
		this.getModel().createNewEntryRow("orgentry");
	}

	/**
	 * Each case either cancels the picker with a tip because a prerequisite field is empty, or
	 * sets a list filter built from the current form data.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		int entryCurRowIndex;
		
		switch (key) {
		case "applyorg":
			
			DynamicObject accTable =  (DynamicObject) getModel().getValue("accounttable");
			if (accTable == null) {
				//请先选择科目表。
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择科目表。", "CurrentAccountsEdit_1", "fi-tac"));
				event.setCancel(true);
				return;
			}

			// Candidate organizations must be both authorized and have an enabled account book on
			// the chosen account table.
			List<Long> authorizedOrgIds = OrgHelper.getAuthorizedBankOrgIds("tac", "tac_account",
					"47156aff000000ac");
			Long accTableId = accTable.getLong("id");
			QFilter orgFilter = new QFilter("org", "in", authorizedOrgIds);
			orgFilter.and(new QFilter("accounttable", "=", accTableId));
			orgFilter.and(new QFilter("enable", "=", Boolean.TRUE));
			DynamicObjectCollection accountbooks = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {
					orgFilter });
			Set<Long> orgIds = new HashSet<Long>(16);
			for (DynamicObject accountbook : accountbooks) {
				orgIds.add(accountbook.getLong("org"));
			}
			
			// exclude organizations already chosen on other rows
			entryCurRowIndex = this.getModel().getEntryCurrentRowIndex("orgentry");
			int entryCount = this.getModel().getEntryRowCount("orgentry");
			for(int i = 0; i < entryCount; i++) {
					if(entryCurRowIndex != i) {
					DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg", i);
					if(applyOrg != null) {
						orgIds.remove(applyOrg.getLong("id"));
					}
				}
			}
				// Organizations used on other rows are removed, but the current row's own value
				// stays selectable. With books for {10, 11, 12}, row 0 holding 10 and row 1 being
				// edited, the list shows 11 and 12.
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIds));
			break;
			
		case "accounttable":
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				//请先选择核算组织。
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "CurrentAccountsEdit_0", "fi-tac"));
				event.setCancel(true);
				return;
			}
			Long orgId = org.getLong("id");
			List<Long> accountTableIds = new ArrayList<Long>(16);
			// Only tables used by an enabled account book of the chosen organization are offered;
			// with no such book the filter is "in" an empty list.
			DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", "accounttable",new QFilter[] {
					new QFilter("org", "=", orgId),
					new QFilter("enable", "=", Boolean.TRUE)
					});

			for (DynamicObject accountBook : accountBooks) {
				accountTableIds.add(accountBook.getLong("accounttable"));
			}
			
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", accountTableIds));
			break;

		// Accounts are limited to the header's account table, which is why changing the table
		// clears the detail rows.
		case "account":
			DynamicObject accountTable = (DynamicObject) this.getModel().getValue("accounttable");
			if (accountTable == null) {
				//请先选择科目表。
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择科目表。", "CurrentAccountsEdit_1", "fi-tac"));
				event.setCancel(true);
				return;
			}
			Long accountTableId = accountTable.getLong("id");
			QFilter filter = new QFilter("accounttable", "=", accountTableId);
			showParameter.getListFilterParameter().setFilter(filter);

			break;

		case "accountingdim":
		case "diydimension":
		case "accrualdim":
			this.selectCusomDimension(event, showParameter, key);

			break;
		default:
		}
	}
	
	/**
	 * Works on the entry's current row, not a row index taken from the event, so it expects the
	 * focused row to be the one being edited.
	 */
	public void selectCusomDimension(BeforeF7SelectEvent event, ListShowParameter showParameter, String key) {
		int index = this.getModel().getEntryCurrentRowIndex("entry");
		DynamicObject account = (DynamicObject) this.getModel().getValue("account", index);
		if (account == null) {
			// 请先选择科目。
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择科目。", "CurrentAccountsEdit_3", "fi-tac"));
			event.setCancel(true);
			return;
		}

		// Ids from both dimension collections are gathered first, because each case filters
		// against the other field's selection.
		Set<Long> accountingDimIds = new HashSet<Long>(2);
		Set<Long> diyDimIds = new HashSet<Long>(2);
		DynamicObjectCollection accountingDims = (DynamicObjectCollection) this.getModel().getValue("accountingdim", index);
		for (DynamicObject accountDim : accountingDims) {
			DynamicObject baseDataObj = accountDim.getDynamicObject("fbasedataid");
			if(baseDataObj == null) {
				continue ;
			}
			accountingDimIds.add(baseDataObj.getLong("id"));
		}
		DynamicObjectCollection  diyDims = (DynamicObjectCollection) this.getModel().getValue("diydimension", index);
		for (DynamicObject diyDim : diyDims) {
			DynamicObject baseDataObj = diyDim.getDynamicObject("fbasedataid");
			if(baseDataObj == null) {
				continue ;
			}
			diyDimIds.add(baseDataObj.getLong("id"));
		}
		switch (key) {
		case "accountingdim":
			List<Long> asstactItemIds = new ArrayList<Long>(2);
			DynamicObjectCollection checkitemEntry = (DynamicObjectCollection) account
					.getDynamicObjectCollection("checkitementry");
			for (DynamicObject checkitem : checkitemEntry) {
				asstactItemIds.add(checkitem.getLong("asstactitem.id"));
			}
			
			// Offers dimensions whose type matches one of the account's check items and that are
			// not already in diydimension, so the two fields never share a dimension.
			showParameter.getListFilterParameter().setFilter(new QFilter("asstacttype","in",asstactItemIds).and(new QFilter("id","not in",diyDimIds)));
			break;
		case "diydimension":
			// The reverse exclusion: a custom dimension cannot repeat one already chosen as an
			// accounting dimension.
			showParameter.getListFilterParameter().setFilter(new QFilter("id","not in",accountingDimIds));
			break;
		case "accrualdim":
			// Accrual dimensions may only be picked from the row's union of accounting and custom
			// dimensions.
			accountingDimIds.addAll(diyDimIds);
			showParameter.getListFilterParameter().setFilter(new QFilter("id","in",accountingDimIds));
			break;
		default:
			break;
		}
			// The field key becomes the close callback's action id, which closedCallBack uses to
			// decide where the selection goes.
			showParameter.setCloseCallBack(new CloseCallBack(this, key));
	}

	/**
	 * Picker results are written back by hand as arrays of primary keys and replace the whole
	 * previous selection of the current entry row.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		// A null return means the picker was closed without a selection, so the row keeps its
		// value.
		if (returnData != null) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			List<Object> dimensonIds = new ArrayList<Object>(2);
			for (ListSelectedRow row : rows) {
				dimensonIds.add(row.getPrimaryKeyValue());
			}
			if ("diydimension".equals(actionId)) {
				int index = this.getModel().getEntryCurrentRowIndex("entry");
				this.getModel().setValue("diydimension", dimensonIds.toArray(), index);
			} else if ("accrualdim".equals(actionId)) {
				int index = this.getModel().getEntryCurrentRowIndex("entry");
				this.getModel().setValue("accrualdim", dimensonIds.toArray(), index);
			} else if ("accountingdim".equals(actionId)) {
				int index = this.getModel().getEntryCurrentRowIndex("entry");
				this.getModel().setValue("accountingdim", dimensonIds.toArray(), index);
			}
		}

	}
	
	/**
	 * Book records are synchronized only after a save that succeeded, never when validation in
	 * beforeDoOperation cancelled it.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		
		
		
		if("save".equals(operateKey) && e.getOperationResult().isSuccess()) {
			DynamicObject accountTable =  (DynamicObject) getModel().getValue("accounttable");
			Long accountTableId = accountTable.getLong("id");
			Set<Long> newOrgIds = getApplyOrgIds();
			String oldOrgIdStr = this.getPageCache().get("applyorg");
			List<Long> oldOrgIds;
			// An empty cache means the bill had no organization rows when it was loaded or last
			// saved, so nothing can need deleting.
			if(StringUtils.isEmpty(oldOrgIdStr)) {
				oldOrgIds = new ArrayList<Long>(2);
			}else {
				oldOrgIds = Arrays.stream(oldOrgIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
			}
			String oldTableIdStr = this.getPageCache().get("applyorgtable");
			Long oldTableId = StringUtils.isEmpty(oldTableIdStr) ? accountTableId : Long.valueOf(oldTableIdStr);
			boolean tableChanged = !oldTableId.equals(accountTableId);
			// Removed organizations are the old ids missing from the new set, or all old ids when
			// the account table changed. With cached "1,2,3"
			// and rows {2, 4}, addBook receives {2, 4} and deleteBook receives {1, 3}.
			Set<Long> needDeleteDatas = oldOrgIds.stream().filter(oldOrgId -> tableChanged || !newOrgIds.contains(oldOrgId)).collect(Collectors.toSet());
			
			// addBook is given every current organization, not only newly added ones, and it runs
			// after deleteBook, so an organization kept across a table change gets its new book.
			if(needDeleteDatas.size() > 0) {
				BookHelper.deleteBook(needDeleteDatas, oldTableId);
			}
			if(newOrgIds.size() > 0) {
				BookHelper.addBook(newOrgIds, accountTable);
			}
			
			// The cache is refreshed so the next save compares against this save; when no
			// organizations remain, the previous string is kept.
			if(newOrgIds.size() > 0) {
				String orgIdStr = newOrgIds.stream().map(Object::toString).collect(Collectors.joining(","));
				this.getView().getPageCache().put("applyorg", orgIdStr);
				this.getView().getPageCache().put("applyorgtable", String.valueOf(accountTableId));

			}

			
		}
	}

	/**
	 * Save is stopped at the first failing check, with a tip naming the 1-based row, so only one
	 * problem is reported at a time.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		AbstractOperate operate = (AbstractOperate) args.getSource();
		String key = operate.getOperateKey();

		if ("save".equals(key)) {
			int entryCount = this.getModel().getEntryRowCount("entry");
			if(entryCount == 0) {
				{
					//请添加明细科目。
					this.getView().showTipNotification(
							ResManager.loadKDString("请添加明细科目。", "CurrentAccountsEdit_6", "fi-tac"));
					args.setCancel(true);
				return;
				}
			}
			// Each detail row needs both an account and a funds value; rows are checked in order.
			for (int i = 0; i < entryCount; i++) {
				DynamicObject account = (DynamicObject) this.getModel().getValue("account", i);
				if(account == null) {
					{
						//第%s行，科目编码不允许为空。
						this.getView().showTipNotification(
								ResManager.loadKDString("第%s行，科目编码不允许为空。",
										"CurrentAccountsEdit_7", "fi-tac", i+1));
						args.setCancel(true);
					return;
					}
				}
				

				String funds = (String) this.getModel().getValue("tacfunds", i);
				if(StringUtils.isEmpty(funds)) {
					{
					//第%s行，往来款项不允许为空。
					this.getView().showTipNotification(
							ResManager.loadKDString("第%s行，往来款项不允许为空。",
									"CurrentAccountsEdit_8", "fi-tac", i+1));
					args.setCancel(true);
					return;
					}
					
				}
				
			
			}

			
			//校验适用组织分录
			int orgEntryCount = this.getModel().getEntryRowCount("orgentry");
			// At least one applicable organization row is required, and every such row must hold
			// an organization, since afterDoOperation builds book records from these rows.
			if(orgEntryCount == 0) {
				//请添加适用组织。
				this.getView().showTipNotification(
						ResManager.loadKDString("请添加适用组织。", "CurrentAccountsEdit_9", "fi-tac"));
				args.setCancel(true);
				return;
			}
			for(int i = 0; i < orgEntryCount; i++) {
				DynamicObject org = (DynamicObject) this.getModel().getValue("applyorg", i);
				if(org == null) {
					//第%s行，适用组织不允许为空。
					this.getView().showTipNotification(
							ResManager.loadKDString("第%s行，适用组织不允许为空。",
									 "CurrentAccountsEdit_10", "fi-tac", i+1));
					args.setCancel(true);
					return;
				}
			}
			
		}

	}

}
