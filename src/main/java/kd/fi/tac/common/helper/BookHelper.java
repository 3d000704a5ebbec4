/*
 * Creates, deletes and reads tac_book records for given orgs and book types. Creation copies org,
 * book type, period type and base currency from enabled gl_accountbook records of one account
 * table, then saves the new records through the "save" operation. Deletion collects the tac_book
 * IDs for the given orgs and table and runs "delete" on them. The read methods load from the
 * platform cache, using either the shared SELETOR column list or a caller-supplied one, and can be
 * limited to books whose finish flag is true. They return sets of IDs, single values, or maps
 * keyed by org or by "orgId_bookTypeId".
 */
package kd.fi.tac.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 账簿帮助类
 *
 */
public class BookHelper {

	private static final Log logger = LogFactory.getLog(BookHelper.class);
	
	/**
	 * Shared column list for the cache loads. Methods that read booktype.accounttype,
	 * accounttable, periodtype or curperiod.begindate depend on those fields being listed here.
	 */
	private static final String SELETOR = "id,org,booktype,booktype.accounttype,accounttable,periodtype,finish,startperiod,"
			+ "curperiod,curperiod.begindate,curperiod.enddate,accstartperiod";
	
	/**
	 * 新增初始化往来账簿
	 */
	public static OperationResult addBook(Set<Long> orgIds, DynamicObject accountTable) {
		// Returns null, not an empty result, when orgIds is empty or no account book matches, so
		// callers must check for null.
		OperationResult result = null;
		if (CommonUtils.isEmpty(orgIds)) {
			return result;
		}
		
		QFilter filter = new QFilter("accounttable", "=", accountTable.getPkValue());
		filter.and("org", "in", orgIds);
		filter.and("enable", "=", "1");
		filter.and("bookstype.accounttype", "=", '1');
		// Copies only account books that belong to the given table and orgs, are enabled, and
		// whose book type has account type 1. Each one becomes one new tac_book.
		Map<Object, DynamicObject> accountBooks = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "id,org,bookstype,periodtype,basecurrency", new QFilter[] { filter });
		
		MainEntityType dt = EntityMetadataCache.getDataEntityType("tac_book");
		List<DynamicObject> books = new ArrayList<>(64);
		for (DynamicObject accountBook : accountBooks.values()) {
			// New objects are built from the tac_book metadata, so only the fields set here are
			// filled before saving.
			DynamicObject book = new DynamicObject(dt);
			book.set("org", accountBook.get("org"));
			book.set("booktype", accountBook.get("bookstype"));
			book.set("accounttable", accountTable);
			book.set("periodtype", accountBook.get("periodtype"));
			book.set("basecurrency", accountBook.get("basecurrency"));
			books.add(book);
		}
		
		if (!books.isEmpty()) {
			// Both the save and delete operations pass the same option variables, ishasright
			// "true" and WF "false".
			OperateOption option = OperateOption.create();
	        option.setVariableValue("ishasright", "true");
	        option.setVariableValue("WF", "false");
			result = OperationServiceHelper.executeOperate("save", "tac_book", books.toArray(new DynamicObject[0]), option);
		}
		
		return result;
	}
	
	/**
	 * 删除指定组织、往来账簿表下的账簿
	 * 
	 * @return OperationResult
	 */
	public static OperationResult deleteBook(Set<Long> orgIds, Long accountTableId) {
		// As in addBook, a null result means no operation was run.
		OperationResult result = null;
		if (CommonUtils.isEmpty(orgIds)) {
			return result;
		}
		
		QFilter filter = new QFilter("accounttable", "=", accountTableId);
		filter.and("org", "in", orgIds);
		// Only IDs are queried, and a set removes duplicates before the delete operation.
		DataSet bookDS = QueryServiceHelper.queryDataSet("deleteBook", "tac_book", "id", new QFilter[] { filter }, "");
		
		Set<Long> deleteBookIds = new HashSet<>(64);
		try {
			bookDS.forEach(row -> deleteBookIds.add(row.getLong("id")));
		} finally {
			bookDS.close();
		}
		
		if (!deleteBookIds.isEmpty()) {
			OperateOption option = OperateOption.create();
	        option.setVariableValue("ishasright", "true");
	        option.setVariableValue("WF", "false");
			result = OperationServiceHelper.executeOperate("delete", "tac_book", deleteBookIds.toArray(), option);
		}
		
		return result;
	}
	
	/**
	 * 获取往来账簿
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @param filter 附加过滤条件，可为空
	 * @return Map<Object, DynamicObject>
	 */
	private static Map<Object, DynamicObject> getBook(boolean onlyFinish, QFilter filter) {
		// A constant-true base filter lets the optional conditions be and-ed onto one filter
		// object whether or not any of them apply.
		QFilter qFilter = new QFilter("1", "=", 1);
		if (onlyFinish) {
			qFilter.and("finish", "=", Boolean.TRUE);
		}
		if (filter != null) {
			// The caller's filter is combined with and, so it narrows the base filter rather than
			// replacing it.
			qFilter.and(filter);
		}
		return BusinessDataServiceHelper.loadFromCache("tac_book", SELETOR, new QFilter[] { qFilter });
	}
	
	/**
	 * 获取往来账簿中的组织ID
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @return Set<Long>
	 */
	public static Set<Long> getBookOrgIds(boolean onlyFinish) {
		// An org that has several books contributes only one ID.
		Set<Long> orgIds = new HashSet<>(4);
		// 查询往来账簿
		Map<Object, DynamicObject> bookMap = getBook(onlyFinish, null);
		for (DynamicObject book : bookMap.values()) {
			orgIds.add(book.getLong("org.id"));
		}
		return orgIds;
	}

	/**
	 * 获取往来账簿中的组织ID所属的账簿类型
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @param orgId
	 * @return Set<Long>
	 */
	public static Set<Long> getBookTypeIds(boolean onlyFinish, Long orgId) {
		Set<Long> bookTypeIds = new HashSet<>(4);
		QFilter filter = new QFilter("org", "=", orgId);
		Map<Object, DynamicObject> bookMap = getBook(onlyFinish, filter);
		for (DynamicObject book : bookMap.values()) {
			bookTypeIds.add(book.getLong("booktype.id"));
		}
		return bookTypeIds;
	}
	
	/**
	 * 获取往来账簿中组织ID所属的账簿类型，优先取核算类型为1的账簿类型
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @param orgId
	 * @return long
	 */
	public static long getBookTypeId(boolean onlyFinish, Long orgId) {
		// Stays 0 when the org has no matching book.
		long bookTypeId = 0;
		QFilter filter = new QFilter("org", "=", orgId);
		Map<Object, DynamicObject> bookMap = getBook(onlyFinish, filter);
		for (DynamicObject book : bookMap.values()) {
			// The first book seen sets the ID. Any later book whose type has accounttype "1"
			// overrides it, and the last such book wins. Example: books with type 20 (accounttype
			// "2") then type 30 (accounttype "1") give 30. Types 20 and 25, both "2", give
			// whichever the map yields first.
			if (bookTypeId == 0 || "1".equals(book.getString("booktype.accounttype"))) {
				bookTypeId = book.getLong("booktype.id");
			}
		}
		return bookTypeId;
	}
	
	/**
	 * 获取往来账簿
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @param orgId
	 * @param booktypeId
	 * @return DynamicObject 
	 */
	public static DynamicObject getBook(boolean onlyFinish, Long orgId, Long booktypeId) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("booktype", "=", booktypeId);
		if (onlyFinish) {
			filter.and("finish", "=", Boolean.TRUE);
		}
		// Builds the filter here instead of using the private getBook, and loads a single object.
		// The callers below treat a null result as no book and return 0 or null.
		return BusinessDataServiceHelper.loadSingleFromCache("tac_book", SELETOR, new QFilter[] { filter });
	}
	
	/**
	 * 获取往来账簿中的往来账簿表ID
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @param orgId
	 * @param booktypeId
	 * @return long 
	 */
	public static long getAccountTableId(boolean onlyFinish, Long orgId, Long booktypeId) {
		DynamicObject book = getBook(onlyFinish, orgId, booktypeId);
		// Example: when no finished book exists for the org and type, the result is 0 rather than
		// an exception.
		return book == null ? 0L : book.getLong("accounttable.id");
	}
	
	/**
	 * 获取往来账簿中的期间类型ID
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @param orgId
	 * @param booktypeId
	 * @return long 
	 */
	public static long getPeriodTypeId(boolean onlyFinish, Long orgId, Long booktypeId) {
		DynamicObject book = getBook(onlyFinish, orgId, booktypeId);
		return book == null ? 0L : book.getLong("periodtype.id");
	}
	
	/**
	 * 获取往来账簿中当前期间的开始时间
	 * 
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @param orgId
	 * @param booktypeId
	 * @return Date 
	 */
	public static Date getCurPeriodBeginDate(boolean onlyFinish, Long orgId, Long booktypeId) {
		DynamicObject book = getBook(onlyFinish, orgId, booktypeId);
		// Returns null rather than a date when no book matches.
		return book == null ? null : book.getDate("curperiod.begindate");
	}
	
	public static Map<Long, DynamicObject> getHadSetPeriodBook(List<Long> orgIds, Long bookTypeId){
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and(new QFilter("booktype", "=", bookTypeId));
		// Keeps only books whose start period has been set (startperiod other than 0).
		filter.and(new QFilter("startperiod", "!=", 0L));
		
		Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache("tac_book", SELETOR, new QFilter[] { filter });
		
		// Keyed by org alone, which works because the book type is fixed. A second book for the
		// same org and type would overwrite the first.
		Map<Long, DynamicObject> bookMap = new HashMap<>(2);
		for (DynamicObject book : books.values()) {
			bookMap.put(book.getLong("org.id"), book);
		}
		
		return bookMap;
	}
	
	/**
	 * 获取已设置期间的tac账簿
	 * @param orgIds
	 * @param bookTypeIds
	 * @param selectProperties
	 * @return 组织ID_账簿类型ID -> 账簿
	 */
	public static Map<String, DynamicObject> getHadSetPeriodBook(Set<Long> orgIds, Set<Long> bookTypeIds, String selectProperties){
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and(new QFilter("booktype", "in", bookTypeIds));
		filter.and(new QFilter("startperiod", "!=", 0L));
		
		Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache("tac_book", selectProperties, new QFilter[] { filter });
		Map<String, DynamicObject> bookMap = new HashMap<>(2);
		for (DynamicObject book : books.values()) {
			// Keys have the form "orgId_bookTypeId"; for example, org 100 and book type 200 give
			// "100_200". Both parts are read from each loaded book, so selectProperties should
			// load org and booktype.
			String uniqueKey = book.getString("org.id") + "_" + book.getString("booktype.id");
			bookMap.put(uniqueKey, book);
		}
		return bookMap;
	}
	
	/**
	 * 获取组织下的tac账簿
	 * @param orgIds
	 * @param onlyFinish 仅返回结束初始化的账簿
	 * @return 组织ID_账簿类型ID -> 账簿
	 */
	public static Map<String, DynamicObject> getTacBooks(Set<Long> orgIds, boolean onlyFinish){
		QFilter filter = new QFilter("org", "in", orgIds);
		if (onlyFinish) {
			filter.and(new QFilter("finish", "=", Boolean.TRUE));
		}

		Map<Object, DynamicObject> tacBooks = BusinessDataServiceHelper.loadFromCache("tac_book", SELETOR, new QFilter[] { filter });
		// Uses the same key format as getHadSetPeriodBook, so maps from both methods can be looked
		// up with one key.
		Map<String, DynamicObject> tacBookMap = new HashMap<>(tacBooks.size());
		for (DynamicObject tacBook : tacBooks.values()) {
			String uniqueKey = tacBook.getString("org.id") + "_" + tacBook.getString("booktype.id");
			tacBookMap.put(uniqueKey, tacBook);
		}
		return tacBookMap;
	}


	
	/**
	 * Returns the cache map unchanged, keyed by primary key.
	 */
	public static Map<Object, DynamicObject> getTacBooks(Long orgId, boolean onlyFinish) {
		QFilter filter = new QFilter("org", "=", orgId);
		return getBook(onlyFinish, filter);
	}
}
