/*
 * Validates scheme records before accounting operations that depend on periods, and returns
 * localized error text. An empty string, or an empty map, means the check passed. Callers pass
 * scheme DynamicObjects that carry org, booktype, period and related fields. The methods read
 * these fields, query bills or books through the platform query helpers, and compare periods with
 * PeriodHelper.compare2period. The period rules come from the current business node supplied by
 * BizExecOrderHelper, which names the start-period field on the book and the tables used by the
 * raw SQL existence check. Permission checks compare each scheme's org against the org IDs
 * authorized for an entity and permission item.
 */
package kd.fi.tac.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;

/**
 * 业务操作-验证相关
 */
public class BizValidateHelper {
	/**
	 * 检查各方案的来源方案是否存在未审核的单据
	 *
	 * @param schemes    方案
	 * @param billEntity 单据实体
	 * @return 方案ID -> 来源方案是否存在未审核的单据
	 */
	public static Map<Long, Boolean> valLastPeriodBillAudit(List<DynamicObject> schemes, String billEntity) {
		// Empty or null input yields an empty map, so callers get no entry at all rather than
		// false for each scheme.
		Map<Long, Boolean> result = new HashMap<>(8);
		if (ObjectUtils.isEmpty(schemes)) {
			return result;
		}
		// Only non-zero source IDs are queried. A scheme with srcschemeid 0 has no source and
		// always ends up false.
		List<Long> srcschemeids = new ArrayList<>(schemes.size());
		for (DynamicObject scheme : schemes) {
			long srcschemeid = scheme.getLong("srcschemeid");
			if (srcschemeid != 0) {
				srcschemeids.add(srcschemeid);
			}
		}
		if (!srcschemeids.isEmpty()) {
			List<QFilter> filterList = new ArrayList<>(2);
			filterList.add(new QFilter("srcschemeid", "in", srcschemeids));
			// Bills whose billstatus is "C" are excluded, so a bill of a source scheme with any
			// other status counts as a hit.
			filterList.add(new QFilter("billstatus", "!=", "C"));
			try (DataSet srcDataSet = QueryServiceHelper.queryDataSet("srcschemeid", billEntity, "srcschemeid",
					filterList.toArray(new QFilter[0]), "");
					DataSet dataSet = srcDataSet.distinct()) {
				// The list is reused: after clearing, it holds only the source IDs that have at least
				// one such bill. Example: with sources 10 and 11, where only 11 has a bill not in
				// status "C", the list becomes [11]. Schemes sourced from 11 then map to true and
				// schemes sourced from 10 map to false.
				srcschemeids.clear();
				for (Row row : dataSet) {
					srcschemeids.add(row.getLong("srcschemeid"));
				}
			}
		}
		// Every input scheme gets an entry. Two schemes with the same id collapse to one key,
		// which keeps the last value.
		for (DynamicObject scheme : schemes) {
			long srcschemeid = scheme.getLong("srcschemeid");
			if (srcschemeids.contains(srcschemeid)) {
				result.put(scheme.getLong("id"), true);
			} else {
				result.put(scheme.getLong("id"), false);
			}
		}
		return result;
	}

	/**
	 * 验证方案的期间是否早于来源方案的期间
	 */
	public static String validateLastScheme(DynamicObject srcScheme, DynamicObject scheme, TacBizEnum tacBizEnum) {
		// The scheme's own period is the period being checked.
		DynamicObject modifyPeriod = scheme.getDynamicObject("period");
		return validateLastScheme(srcScheme, scheme, tacBizEnum, modifyPeriod);
	}

	/**
	 *
	 * @param srcScheme    原单据
	 * @param scheme       现单据
	 * @param tacBizEnum   业务类型
	 * @param modifyPeriod 期间
	 * @return 错误信息，校验通过时为空字符串
	 */
	public static String validateLastScheme(DynamicObject srcScheme, DynamicObject scheme, TacBizEnum tacBizEnum,
			DynamicObject modifyPeriod) {
		// A missing source scheme passes without any comparison.
		if (ObjectUtils.isEmpty(srcScheme)) {
			return "";
		}
		// A source without an isperiod property is treated as isperiod false, which takes the
		// stricter branch below.
		boolean isPeriod = srcScheme.containsProperty("isperiod") ? srcScheme.getBoolean("isperiod") : false;
		DynamicObject prePeriod = srcScheme.getDynamicObject("period");
		// The two branches differ only when the periods are equal. With isperiod true, an error is
		// returned only when compare2period is negative; with isperiod false, an error is also
		// returned when it is zero. Example: if modifyPeriod and prePeriod are the same period, an
		// isperiod source passes and a non-isperiod source returns the message.
		if (isPeriod) {
			// A source with no period never blocks.
			if (!ObjectUtils.isEmpty(prePeriod) && PeriodHelper.compare2period(modifyPeriod, prePeriod) < 0) {
				return String.format(
						ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：该期间的后续期间已发生%3$s业务，请选择其他期间。",
								"BizValidateHelper_0", "fi-tac", new Object[0]),
						scheme.getString("org.name"), scheme.getString("booktype.name"), tacBizEnum.getName());
			}
		} else {
			if (!ObjectUtils.isEmpty(prePeriod) && PeriodHelper.compare2period(modifyPeriod, prePeriod) <= 0) {
				return String.format(
						ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：该期间的后续期间已发生%3$s业务，请选择其他期间。",
								"BizValidateHelper_1", "fi-tac", new Object[0]),
						scheme.getString("org.name"), scheme.getString("booktype.name"), tacBizEnum.getName());
			}
		}
		return "";
	}

	/**
	 * 判断当前期间是否符合期间
	 *
	 * @param scheme     调整、结转、本年、余额更新方案
	 * @param tacBook    往来账簿
	 * @param tacBizEnum 业务类型
	 * @return String
	 */
	public static String validateBookPeriod(DynamicObject scheme, DynamicObject tacBook, TacBizEnum tacBizEnum) {
		// These fields are read before the null check on tacBook because the not-found message
		// needs the org, book type and period names.
		DynamicObject org = scheme.getDynamicObject("org");
		DynamicObject bookType = scheme.getDynamicObject("booktype");
		DynamicObject period = scheme.getDynamicObject("period");
		boolean isperiod = scheme.getBoolean("isperiod");
		if (ObjectUtils.isEmpty(tacBook)) {
			return String.format(
					ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：找不到往来账簿，请先创建往来账簿。",
							"BizValidateHelper_2", "fi-tac", new Object[0]),
					org.getString("name"), bookType.getString("name"), period.getString("name"));
		}
		// The node for the business type decides which book field holds its start period, so each
		// business type can have its own start period on the same book.
		Map<String, Object> currentNode = BizExecOrderHelper.getCurrentNode(tacBizEnum.getValue());
		String startPeriodKey = String.valueOf(currentNode.get("startPeriodKey"));
		tacBook.getDynamicObject("startperiod");
		DynamicObject bizStartPeriod = tacBook.getDynamicObject(startPeriodKey);
		// Periods before the business start period are rejected whatever the isperiod value is.
		if (PeriodHelper.compare2period(period, bizStartPeriod) < 0) {
			return String.format(ResManager.loadKDString(
					"核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：%4$s期间不允许小于初始化配置中的%5$s启用期间。", "BizValidateHelper_3",
					"fi-tac", new Object[0]), org.getString("name"), bookType.getString("name"),
					period.getString("name"), tacBizEnum.getName(), tacBizEnum.getName());
		}
		// Only non-isperiod schemes are tied to the book's current period. Isperiod schemes need
		// only pass the start-period check.
		if (!isperiod) {
			DynamicObject curPeriod = tacBook.getDynamicObject("curperiod");
			// An empty curperiod stops here, so the equality check below never compares against
			// null.
			if (ObjectUtils.isEmpty(curPeriod)) {
				return String.format(ResManager.loadKDString(
						"核算组织“%1$s”、账簿类型“%2$s”：未结束初始化，请结束初始化后再试。", "BizValidateHelper_5", "fi-tac",
						new Object[0]), org.getString("name"), bookType.getString("name"));
			}
			// Any period other than the current one, earlier or later, is rejected.
			if (PeriodHelper.compare2period(period, curPeriod) != 0) {
				return String.format(ResManager.loadKDString(
						"核算组织“%1$s”、账簿类型“%2$s”、期间“%3$s”：只允许对当前期间进行“%4$s”，请修改期间后再试。",
						"BizValidateHelper_6", "fi-tac", new Object[0]), org.getString("name"),
						bookType.getString("name"), period.getString("name"), tacBizEnum.getName());
			}
		}
		return "";
	}

	/**
	 * 权限验证
	 */
	public static String validatorPerm(String entityKey, String permissionItem, String permissionName,
			Object[] primaryKeyValues) {
		// Only the org field is loaded because the overload below reads just org.id and org.name.
		// IDs that are not found are absent from the map and are not reported.
		Map<Object, DynamicObject> schemeMaps = BusinessDataServiceHelper.loadFromCache(entityKey, "org",
				new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
		return validatorPerm(entityKey, permissionItem, permissionName, schemeMaps.values());
	}

	public static String validatorPerm(String entityKey, String permissionItem, String permissionName,
			Collection<DynamicObject> schemes) {
		// Authorized org IDs are fetched once for the "tac" app and reused for every scheme.
		List<Long> authorizedBankOrgIds = OrgHelper.getAuthorizedBankOrgIds("tac", entityKey, permissionItem);
		// A set names an org shared by several schemes only once. Its iteration order, and so the
		// order of names in the message, is not fixed.
		Set<String> errorOrgNames = new HashSet<>(16);
		for (DynamicObject scheme : schemes) {
			long orgId = scheme.getLong("org.id");
			if (!authorizedBankOrgIds.contains(orgId)) {
				errorOrgNames.add(scheme.getString("org.name"));
			}
		}
		// Example: two unauthorized orgs A and B produce one message listing "A、B". With no
		// unauthorized orgs the result is the empty string.
		if (errorOrgNames.size() > 0) {
			return String.format(
					ResManager.loadKDString("无组织“%1$s”的“%2$s”权限，请联系管理员。", "BizValidateHelper_7", "fi-tac",
							new Object[0]),
					String.join("、", errorOrgNames), permissionName);
		}
		return "";
	}

	/**
	 * 验证当前期间不存在业务单据
	 *
	 * @param bizKey  业务节点标识
	 * @param schemes 核算组织信息
	 * @return Map<Long, String>
	 */
	public static Map<Long, String> validatorCurPeriodBizBill(String bizKey, List<DynamicObject> schemes) {
		// Only schemes with existing bills receive an entry, so a missing key means the scheme
		// passed.
		Map<Long, String> errMsgMap = new HashMap<>(2);
		if (schemes.isEmpty()) {
			return errMsgMap;
		}
		List<Long> schemeIds = schemes.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
		// Collectors.toMap throws IllegalStateException if two schemes share an id, so callers
		// must pass distinct schemes.
		Map<Long, DynamicObject> schemeMap = schemes.stream()
				.collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
		Map<String, Object> currentNode = BizExecOrderHelper.getCurrentNode(bizKey);
		String baseTable = (String) currentNode.get("basedatatable");
		String billTable = (String) currentNode.get("billtable");
		// The node metadata supplies both table names and says whether bill rows carry an isperiod
		// column to match.
		String haveIsPeriod = (String) currentNode.get("haveisperiod");
		// One query covers all schemes. A scheme row is returned when a bill exists with the same
		// org, period and book type and FISWRITTENOFFBILL '0'. When haveisperiod is "true", the
		// bill's isperiod must match as well. Example: ids 5 and 7 give "SCH.fid IN (5,7)".
		String sql = String.format(
				"SELECT SCH.fid "
						+ "FROM %1$s SCH "
						+ "WHERE SCH.fid IN (%2$s) AND EXISTS (SELECT 1 FROM %3$s BILL WHERE BILL.forgid = SCH.forgid AND BILL.fperiodid = SCH.fperiodid AND FISWRITTENOFFBILL = '0' AND BILL.fbooktypeid = SCH.fbooktypeid %4$s)",
				baseTable, schemeIds.stream().map(Object::toString).collect(Collectors.joining(",")), billTable,
				"true".equals(haveIsPeriod) ? "AND BILL.fisperiod = SCH.fisperiod" : "");
		try (DataSet schemeDataSet = DB.queryDataSet("queryScheme", DBRoute.of("fi"), sql)) {
		for (Row row : schemeDataSet) {
			Long schemeId = row.getLong("fid");
			DynamicObject scheme = schemeMap.get(schemeId);
			// Skips rows whose fid has no matching input scheme.
			if (scheme != null) {
				String orgName = scheme.getString("org.name"); // 组织名称
				String bookTypeName = scheme.getString("booktype.name"); // 账簿类型名称
				String periodName = scheme.getString("period.name"); // 期间
				String operationName = TacBizEnum.getName(bizKey); // 操作名称
				String msg = String.format(ResManager.loadKDString(
						"核算组织:“%1$s”;账簿类型:“%2$s”;期间:“%3$s”存在业务单据，不允许%4$s", "GetBalanceMainProcessor_0", "fi-tac",
						new Object[0]), orgName, bookTypeName, periodName, operationName);
				errMsgMap.put(schemeId, msg);
			}
		}
		}
		return errMsgMap;
	}
}
