/*
 * Static lookups over the tac_dimension, tac_account, tac_book and gl_accountbook entities, turned
 * into maps and sets keyed by dimension balance field, asset-type id or account id. The two
 * getAccountfunds overloads first resolve an org's book types to account-table ids through
 * getAccountTableId(Long, Long[]), then read the enabled tac_account entries of those tables. The
 * dimension methods each run their own query on enabled tac_dimension rows, so nothing is cached
 * between calls. buildNextScheme writes srcschemeid and execstatus "0" on a cloned scheme, the two
 * fields that getLastExecedSchemeIds filters on.
 */
package kd.fi.tac.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;

/**
 * @Description 基础资料帮助类
 */
public class TacBaseDataHelper {

	public final static String TEXT         = "text";
	public final static String BASEDATA     = "basedata";
	public final static String ASSISTANTDATA = "assistantdata";

	/**
	 * 获取一般维度字段
	 */
	public static Map<Long, String> getDimFieldByAsstactType() {
		// Rows with asstacttype 0 are excluded by the query; if two enabled dimensions share an
		// asstacttype, the later row's balancefield overwrites the earlier one.
		Map<Long, String> dimFieldMap = new HashMap<>(16);
		DataSet tacDimensions = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_dimension", "asstacttype,balancefield", new QFilter[] {
			new QFilter("enable", "=", Boolean.TRUE),
		    new QFilter("asstacttype", "!=", 0L)
		}, null);
		for (Row row : tacDimensions) {
			dimFieldMap.put(row.getLong("asstacttype"), row.getString("balancefield"));
		}
		tacDimensions.close();

		return dimFieldMap;
	}

	/**
	 * 获取账户属性
	 *
	 * @param orgId 组织
	 * @param bookTypeIds 账簿类型
	 */
	public static Map<Long, String> getAccountfunds(Long orgId, Set<Long> bookTypeIds) {
		Map<Long, String> accountFunds = new HashMap<>(16);
		// An empty book-type set returns an empty map before any query is run.
		if (bookTypeIds.size() == 0) {
			return accountFunds;
		}

		// The book types are mapped to account-table ids first, so only tac_account records bound
		// to those tables and applied to orgId are read.
		List<Long> accountTables = getAccountTableId(orgId, bookTypeIds.toArray(new Long[0]));

		QFilter filter = new QFilter("orgentry.applyorg", "=", orgId);
		filter.and(new QFilter("accounttable", "in", accountTables));
		filter.and(new QFilter("enable", "=", Boolean.TRUE));

		DataSet tacAccounts = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_account", "entry.account,entry.tacfunds", filter.toArray(), null);
		// Each entry row gives one account-to-funds pair; an account found under several tables
		// keeps the funds value of the last row read.
		for (Row tacAccount : tacAccounts) {
			accountFunds.put(tacAccount.getLong("entry.account"), tacAccount.getString("entry.tacfunds"));
		}
		tacAccounts.close();

		return accountFunds;
	}

	/**
	 * 获取账户属性
	 *
	 * @param orgId 组织
	 * @param bookTypeIds 账簿类型
	 * @param accountIds 核算账户
	 */
	public static Map<Long, String> getAccountfunds(Long orgId, Long[] bookTypeIds, Long[] accountIds) {
		Map<Long, String> accountFunds = new HashMap<>(16);
		// Either empty array returns an empty map, so no query is issued for it.
		if (bookTypeIds.length == 0 || accountIds.length == 0) {
			return accountFunds;
		}

		List<Long> accountTables = getAccountTableId(orgId, bookTypeIds);

		QFilter filter = new QFilter("orgentry.applyorg", "=", orgId);
		filter.and(new QFilter("accounttable", "in", accountTables));
		// Unlike the Set overload, this narrows the entry rows to the given accounts, so the map
		// holds at most accountIds.length keys.
		filter.and(new QFilter("entry.account", "in", accountIds));
		filter.and(new QFilter("enable", "=", Boolean.TRUE));


		DataSet tacAccounts = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_account", "entry.account,entry.tacfunds", filter.toArray(), null);
		for (Row tacAccount : tacAccounts) {
			accountFunds.put(tacAccount.getLong("entry.account"), tacAccount.getString("entry.tacfunds"));
		}
		tacAccounts.close();

		return accountFunds;
	}

	/**
	 * 获取账簿的科目表
	 * @param orgId 核算组织
	 * @param booktype 账簿类型
	 */
	public static Long getAccountTableId(Long orgId, Long booktype) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("bookstype", "=", booktype));

		// Reads gl_accountbook by its bookstype field, unlike the array overload, which reads
		// tac_book by booktype. Returns null when no book exists for the org and book type.
		DynamicObject accountBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "accounttable", filter.toArray());
		if (accountBook != null) {
			DynamicObject accountTable = accountBook.getDynamicObject("accounttable");
			return accountTable.getLong("id");
		}
		return null;
	}

	/**
	 * 获取账簿的科目表ID列表
	 * @param orgId 核算组织
	 * @param bookTypeIds 账簿类型
	 */
	public static List<Long> getAccountTableId(Long orgId, Long[] bookTypeIds) {

		// One id is added per matching tac_book record, so two books sharing an account table put
		// the same id in the list twice; the list is only used in an "in" filter by the callers
		// shown.
		List<Long> accountTableIds = new ArrayList<>(2);

		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("booktype", "in", bookTypeIds));

		Map<Object, DynamicObject> accountBookMap = BusinessDataServiceHelper.loadFromCache("tac_book", "accounttable", filter.toArray());
		for (DynamicObject accountBook : accountBookMap.values()) {
			DynamicObject accountTable = accountBook.getDynamicObject("accounttable");
			accountTableIds.add(accountTable.getLong("id"));
		}
		return accountTableIds;
	}

	/**
	 * 查询维度配置信息
	 */
	public static Map<String, String> getDimensionConfig() {
		// Builds the same balancefield-to-dimensiontype map as getDimConfig; a repeated
		// balancefield keeps the last row's type.
		Map<String, String> dimConfig = new HashMap<>(16);
		DataSet dimensions = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_dimension", "balancefield,dimensiontype",
				new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) }, null);
		for (Row dimension : dimensions) {
			dimConfig.put(dimension.getString("balancefield"), dimension.getString("dimensiontype"));
		}
		dimensions.close();
		return dimConfig;
	}

	/**
	 * 获取组织及科目表下所有的核算账户
	 *
	 * @param orgIds 组织
	 * @param accountTableIds 科目表
	 * @return Map<组织_科目表,Set<核算账户>>
	 */
	public static Map<String, Set<Long>> getAccountByOrgAndAccTable(Set<Long> orgIds, Set<Long> accountTableIds) {
		// A null set on either side returns null, not an empty map, so callers must check for
		// null.
		if (orgIds == null || accountTableIds == null) {
			return null;
		}
		DataSet tacAccountDataSet;
		Map<String, Set<Long>> accountMap = new HashMap<String, Set<Long>>(16);
		tacAccountDataSet = QueryServiceHelper.queryDataSet("qry_tac_account", "tac_account", "entry.account,orgentry.applyorg,accounttable",
				new QFilter[] { new QFilter("orgentry.applyorg", "in", orgIds), new QFilter("accounttable", "in", accountTableIds),
						new QFilter("enable", "=", Boolean.TRUE) },
				"");
		for (Row account : tacAccountDataSet) {
			Long orgId = account.getLong("orgentry.applyorg");
			Long accountTableId = account.getLong("accounttable");
			Long accountId = account.getLong("entry.account");
			// The key joins org id and table id with an underscore, e.g. org 100 and table 200
			// give "100_200"; callers must build keys the same way.
			String key = orgId + "_" + accountTableId;
			// getOrDefault creates a new set for a key seen for the first time, and the put stores
			// it; for a known key the put stores the same set again.
			Set<Long> accountIds = accountMap.getOrDefault(key, new HashSet<>(8));
			accountIds.add(accountId);
			accountMap.put(key, accountIds);
		}
		tacAccountDataSet.close();
		return accountMap;
	}

	/**
	 * 获取维度配置信息
	 */
	public static Map<String, String> getDimConfig() {
		Map<String, String> dimConfig = new HashMap<String, String>(16);
		DataSet dimensions = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_dimension", "balancefield,dimensiontype",
				new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) }, null);
		for (Row dimension : dimensions) {
			dimConfig.put(dimension.getString("balancefield"), dimension.getString("dimensiontype"));
		}
		dimensions.close();
		return dimConfig;
	}

	/**
	 * 取业务数据纬度字段
	 *
	 * @return fieldKeys
	 */
	public static Set<String> getBillDimensionField(String entityKey, String entryKey) {
		// These ten field keys are always returned, whether or not the entity or entry defines
		// them.
		Set<String> dimensionField = new HashSet<>(16);
		dimensionField.add("customer");
		dimensionField.add("supplier");
		dimensionField.add("user");
		dimensionField.add("department");
		dimensionField.add("material");
		dimensionField.add("project");
		dimensionField.add("biztype");
		dimensionField.add("bebank");
		dimensionField.add("conbillno");
		dimensionField.add("orderbillno");

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
		// An empty object of the entity type is built only to test which balance fields the type
		// has.
		DynamicObject dyn = new DynamicObject(entityType);
		// With a non-empty entryKey, only the entry's row type is checked and header fields are
		// ignored; entryKey must name an entry property, or the cast fails.
		if (!ObjectUtils.isEmpty(entryKey)) {
			EntryProp prop = (EntryProp) entityType.findProperty(entryKey);
			DynamicObjectType subEntryDT = prop.getDynamicCollectionItemPropertyType();
			dyn = new DynamicObject(subEntryDT);
		}

		DataSet dimensions = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_dimension", "balancefield", new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) },
				null);
		for (Row dimension : dimensions) {
			String fieldKey = dimension.getString("balancefield");
			// Only enabled dimensions whose balancefield exists on the chosen type are added; the
			// set removes duplicates with the fixed keys.
			if (dyn.containsProperty(fieldKey)) {
				dimensionField.add(fieldKey);
			}
		}
		dimensions.close();

		return dimensionField;
	}

	/**
	 * 获取执行状态为0的单据所对应的来源方案id
	 *
	 * @param entityKey 业务实体
	 * @param schemeIds 方案id列表
	 * @return Set 来源方案id
	 */
	public static Set<Long> getLastExecedSchemeIds(String entityKey, Set<Long> schemeIds) {
		Set<Long> lastExecedSchemeIds = new HashSet<>(schemeIds.size());

		// The query name includes entityKey so each entity gets its own name. Only records with
		// execstatus "0" count, so a scheme id is returned when at least one of its derived
		// records has that status.
		DataSet lastDataSet = QueryServiceHelper.queryDataSet("getLast" + entityKey, entityKey, "srcschemeid",
				new QFilter[] { new QFilter("srcschemeid", "in", schemeIds), new QFilter("execstatus", "=", "0") },
				"", -1);
		for (Row row : lastDataSet) {
			lastExecedSchemeIds.add(row.getLong("srcschemeid"));
		}
		lastDataSet.close();

		return lastExecedSchemeIds;
	}

	/**
	 * 构建下一期的方案
	 */
	public static DynamicObject buildNextScheme(DynamicObject scheme, TacBizEnum tacBizEnum) {
		DynamicObject period = scheme.getDynamicObject("period");
		boolean isPeriod = scheme.getBoolean("isperiod");
		// A clone is taken so the source scheme is never modified; every change below goes to the
		// copy.
		CloneUtils clone = new CloneUtils(true, true);
		DynamicObject newScheme = (DynamicObject) clone.clone(scheme);
		// A scheme flagged isperiod keeps its current period in the copy, and only the flag is
		// cleared; later copies of that copy then take the frequency branch.
		if (isPeriod) {
			newScheme.set("isperiod", Boolean.FALSE);
		} else {
			String freQuency = scheme.getString("frequency");
			// The next period is worked out from the current period and the scheme's frequency;
			// when none is returned, a business exception naming tacBizEnum's name is thrown and
			// no scheme is built.
			DynamicObject nextPeriod = PeriodHelper.getNextAccrualPeriod(period, freQuency);
			if (ObjectUtils.isEmpty(nextPeriod)) {
				throw new KDBizException(ResManager.loadKDString("不存在按%s频率计算的下一个期间，请维护会计期间后重试。", "TacBaseDataHelper_0", "fi-tac", tacBizEnum.getName()));
			}
			newScheme.set("period", nextPeriod);
		}
		// Status "0" and the source id link the new scheme to getLastExecedSchemeIds, which finds
		// sources by these two fields.
		newScheme.set("execstatus", "0");
		newScheme.set("srcschemeid", scheme.getLong("id"));
		return newScheme;
	}

	/**
	 * 获取启用维度的名称及类型
	 *
	 * @return map 按余额字段分组的维度名称及类型
	 */
	public static Map<String, Map<String, String>> getDimFieldInfo() {
		Map<String, Map<String, String>> dimTypeMap = new HashMap<>(16);
		DataSet tacDimensions = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_dimension", "id,name,balancefield,dimensiontype", new QFilter[] {
			new QFilter("enable", "=", Boolean.TRUE)
		}, null);
		for (Row row : tacDimensions) {
			// Each enabled dimension gets a two-entry map with "name" and "type"; a repeated
			// balancefield replaces the earlier map.
			Map<String, String> dimInfo = new HashMap<>(2);
			dimInfo.put("name", row.getString("name"));
			dimInfo.put("type", row.getString("dimensiontype"));
			dimTypeMap.put(row.getString("balancefield"), dimInfo);
		}
		tacDimensions.close();
		return dimTypeMap;
	}
}
