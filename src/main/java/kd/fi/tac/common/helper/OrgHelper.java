/*
 * Finds the organization ids a user may act on for a given app, entity and permission item,
 * limited to enabled orgs whose function attribute field is true in bos_org. The shorter overloads
 * fill in the current user and the "fisaccounting" attribute. One overload further narrows the
 * result to orgs that have tac_book records, optionally only finished ones.
 */
package kd.fi.tac.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;

public class OrgHelper {
	/**
	 * 资金职能组织属性
	 */
	public static final String ORGTYPE_BANKROLL = "fisbankroll";

	/**
	 * 销售职能组织属性
	 */
	public static final String ORGTYPE_SALE = "fissale";

	/**
	 * 核算职能组织属性
	 */
	public static final String ORGTYPE_ACCOUNT = "fisaccounting";

	/**
	 * 指定用户，在指定操作权限上，所具有权限的核算组织
	 * 
	 * @param userID
	 *            用户ID
	 * @param appId
	 *            应用标识
	 * @param entityID
	 *            数据实体标识
	 * @param permissionItem
	 *            权限标识
	 * @return 指定用户，在指定操作权限上，所具有权限的组织ID列表
	 */
	public static List<Long> getAuthorizedBankOrgIds(Long userID, String appId, String entityID, String permissionItem) {
		return getAuthorizedBankOrgIds(userID, appId, entityID, permissionItem, "fisaccounting");
	}
    
	public static List<Long> getAuthorizedBankOrgIds(String appId, String entityID, String permissionItem) {
		Long userID = RequestContext.get().getCurrUserId();
		return getAuthorizedBankOrgIds(userID, appId, entityID, permissionItem, "fisaccounting");
	}
    
	/**
	 * 指定用户，在指定操作权限上，使用指定组织属性，所具有权限的组织
	 * 
	 * @param userID
	 *            用户ID
	 * @param appId
	 *            应用标识
	 * @param entityID
	 *            数据实体标识
	 * @param permissionItem
	 *            权限标识
	 * @param attributes
	 *            组织属性
	 * @return 指定用户，在指定操作权限上，所具有权限的组织ID列表
	 */
	public static List<Long> getAuthorizedBankOrgIds(Long userID, String appId, String entityID, String permissionItem,
			String attributes) {
		// With permission on all orgs, no id list is applied; otherwise the permitted ids are
		// added as an "in" filter, so both branches return only enabled orgs whose attribute is
		// true.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		// attributes is used directly as a field name on bos_org, such as ORGTYPE_ACCOUNT, and
		// must name a boolean field there.
		QFilter functionFilter = new QFilter(attributes, "=", Boolean.TRUE);
		List<Long> orgIds = new ArrayList<>(10);

		if (result.hasAllOrgPerm()) {
			try (DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedBankOrgIds", "bos_org", "id",
					new QFilter[] { enableFilter, functionFilter}, "")) {
				for (Row row : rows) {
					orgIds.add(row.getLong("id"));
				}
			}
		} else {
			List<Long> orgIdList = result.getHasPermOrgs();
			QFilter pkFilter = new QFilter("id", "in", orgIdList);
			try (DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedBankOrgIds", "bos_org", "id",
					new QFilter[] {enableFilter, functionFilter, pkFilter}, "")) {
				for (Row row : rows) {
					orgIds.add(row.getLong("id"));
				}
			}
		}
		return orgIds;
	}
	
	public static List<Long> getAuthorizedBankOrgIds(String appId, String entityID, String permissionItem, boolean onlyFinish) {
		Long userID = RequestContext.get().getCurrUserId();
		List<Long> orgIds = getAuthorizedBankOrgIds(userID, appId, entityID, permissionItem, "fisaccounting");
		// An empty list skips the book query and is returned as it is.
		if(!CommonUtils.isEmpty(orgIds)) {
			// 只保留已建账簿的组织
			QFilter filter = new QFilter("org", "in", orgIds);
			if(onlyFinish) {
				filter.and("finish", "=", Boolean.TRUE);
			}
    		try (DataSet rows = QueryServiceHelper.queryDataSet("getTacBooks", "tac_book", "org",
    				new QFilter[] { filter }, "")) {
    		// The list is reused: it is cleared and refilled with the org of each tac_book row, so
    		// an org with no book drops out and an org with several books appears once per book.
    		orgIds.clear();
			for (Row row : rows) {
				orgIds.add(row.getLong("org"));
			}
    		}
		}
		return orgIds;
	}
}
