/*
 * Pairs main and auxiliary open-item rows into verify records of entity tac_bizverifyrecord, saves
 * them in batches, and publishes progress to the "tac" app cache under the verify log entry id.
 * verifyToRecord is the entry point. It checks the inputs, then hands off to buildVerifyRecord for
 * same-currency matching or to buildDiffVerifyRecord for proportional cross-currency allocation.
 * It then saves whatever the builder left in the shared list. Both builders change the row maps in
 * place, so remaining balances carry from one main row to the next. The class also reverses saved
 * records, assigns verify dates from the accounting period, compares rows, checks filter
 * directions and builds query field lists.
 */
package kd.fi.tac.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.enums.VerifyRelationEnum;
import kd.fi.tac.common.match.AmtDirectionMatch;
import kd.fi.tac.common.pojo.VerifySchemeVO;
import kd.fi.tac.common.utils.CommonUtils;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * 核销服务类
 */
public class VerifyServiceHelper {

	private static final Log logger = LogFactory.getLog(VerifyServiceHelper.class);
	
	/**
	 * 构造并保存原币核销结果
	 * @param mainRows 
	 * @param asstRows 
	 * @param verifyScheme 
	 * @param bizVerifyRecords 
	 */
	public static int buildVerifyRecord(List<Map<String, Object>> mainRows, List<Map<String, Object>> asstRows, VerifySchemeVO verifyScheme, List<DynamicObject> bizVerifyRecords) {
		// Records are saved each time the pending list reaches this size. Anything below it stays
		// in bizVerifyRecords for the caller to save, and the returned count covers only
		// batch-saved records.
		int verifyRecordBatchSaveSize = getVerifyRecordSaveBatchSize();
		int verifyRecordCount = 0;
		int sumCount = mainRows.size();
		IAppCache cache = AppCache.get("tac");
		String progressCacheKey = String.valueOf(verifyScheme.getVerifyLogEntryId());
		// The same map instance is re-put after every batch, so a reader polling this key always
		// gets the latest progress and tips.
		Map<String, Object> cacheMap = new HashMap<>(2);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_bizverifyrecord");
		AmtDirectionMatch amtDirectionMatcher = new AmtDirectionMatch();
		// Main rows are consumed in list order, and one asst row may be split over several main
		// rows. Example: main 100 against asst A 60 and B 70 takes 60 from A, which is removed,
		// then 40 from B. Main reaches zero and B keeps 30 for the next main row.
		for(Map<String, Object> mainRowMap : mainRows) {
			BigDecimal mainUnVerifyAmt = (BigDecimal) mainRowMap.get("unverifyamt");
			// A main row with nothing left to verify produces no record at all.
			if(mainUnVerifyAmt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			BigDecimal mainVerifyAmt = BigDecimal.ZERO; // 核销的本次主记录原币金额
			BigDecimal mainVerifyAmtBase = BigDecimal.ZERO;// 核销的本次主记录核算本位币金额
			BigDecimal asstVerifyAmtBaseTotal = BigDecimal.ZERO; // 核销的辅记录核算本位币金额总和
			// The header is built before it is known whether any asst row matches. It is added to
			// bizVerifyRecords only if mainVerifyAmt ends nonzero.
			DynamicObject bizVerifyRecord = buildBizVerifyRecord(verifyScheme, mainRowMap, entityType);
			DynamicObjectCollection entrys = bizVerifyRecord.getDynamicObjectCollection("entry");
			// 主记录
			EntryProp prop = (EntryProp) entityType.findProperty("entry");
			DynamicObjectType entryDT = prop.getDynamicCollectionItemPropertyType();
			DynamicObject mainEntry = new DynamicObject(entryDT);
			// The main entry is added first so it stays at the head of the entry list. Its amounts
			// are filled after the asst loop, once the totals are known.
			entrys.add(mainEntry);
			// The scan restarts from the head for each main row. Rows removed through this
			// iterator are gone for every later main row.
			Iterator<Map<String, Object>> iterator = asstRows.iterator();
			
			int seq = 2;
			while(iterator.hasNext()) {
				Map<String, Object> asstRowMap = iterator.next();
				BigDecimal asstUnVerifyAmt = (BigDecimal) asstRowMap.get("unverifyamt");
				BigDecimal asstUnVerifyAmtBase = (BigDecimal) asstRowMap.get("unverifyamtbase");
				// Zero-balance rows and rows the direction matcher rejects for the scheme's verify
				// relation are skipped without using up a seq number.
				if(asstUnVerifyAmt.compareTo(BigDecimal.ZERO) == 0 || !amtDirectionMatcher.match(mainUnVerifyAmt, asstUnVerifyAmt, verifyScheme.getVerifyRelation())) {
					continue;
				}
				// 取原币绝对值小的值
				BigDecimal curVerifyAmt = mainUnVerifyAmt.abs().compareTo(asstUnVerifyAmt.abs()) >= 0 ? asstUnVerifyAmt.abs() : mainUnVerifyAmt.abs();
				// 取主记录剩余未核销金额的符号
				BigDecimal mainDirection = new BigDecimal(mainUnVerifyAmt.signum());
				// Subtracting the step times the main sign moves the balance toward zero and keeps
				// its sign: -80 minus 50 × (-1) leaves -30.
				mainUnVerifyAmt = mainUnVerifyAmt.subtract(curVerifyAmt.multiply(mainDirection));
				mainRowMap.put("unverifyamt", mainUnVerifyAmt);
				mainVerifyAmt = mainVerifyAmt.add(curVerifyAmt.multiply(mainDirection));
				// 取辅记录相应的符号，赋值给核销金额
				BigDecimal asstDirection = new BigDecimal(asstUnVerifyAmt.signum());
				// The asst amount takes the asst row's own sign, so each entry is signed like the
				// balance it reduces.
				BigDecimal asstVerifyAmt = curVerifyAmt.multiply(asstDirection);
				BigDecimal asstVerifyAmtBase;
				// When this step clears the asst row, reusing its remaining base amount leaves no
				// rounding residue on the base side. A partial step is converted with the row's
				// own quotation and rate instead.
				if(asstVerifyAmt.compareTo(asstUnVerifyAmt) == 0){
					asstVerifyAmtBase = asstUnVerifyAmtBase; // 本次核销额=当前辅记录未核销额时，辅记录的核销本位币额就取未核销本位币额
				} else {
					String quotation = (String) asstRowMap.get("quotation");
					BigDecimal exchangerate = (BigDecimal) asstRowMap.get("exchangerate");
					int precision = (Integer) asstRowMap.get("basecurrency.amtprecision");
					asstVerifyAmtBase = getLocalAmt(asstVerifyAmt, quotation, exchangerate, precision);
				}
				asstVerifyAmtBaseTotal = asstVerifyAmtBaseTotal.add(asstVerifyAmtBase);
				// 核销记录明细行
				DynamicObject entry = new DynamicObject(entryDT);
				entry.set("seq", seq);
				entry.set("verifysite", "ASST");
				entry.set("verifyamt", asstVerifyAmt);
				entry.set("verifyamtbase", asstVerifyAmtBase);
				// This runs after the amounts are set, so any map key that names an entry property
				// overwrites the value set above.
				fillVerifyRecordEntry(entry, asstRowMap);
				entrys.add(entry);
				
				// Both the original and base balances are reduced, so a partly used row carries
				// matching remainders to the next main row.
				asstUnVerifyAmt = asstUnVerifyAmt.subtract(asstVerifyAmt);
				asstUnVerifyAmtBase = asstUnVerifyAmtBase.subtract(asstVerifyAmtBase);
				// A cleared row is removed from asstRows itself, which shrinks the list scanned
				// for later main rows.
				if(asstUnVerifyAmt.compareTo(BigDecimal.ZERO) == 0) {
					iterator.remove();
				} else {
					asstRowMap.put("unverifyamt", asstUnVerifyAmt);
					asstRowMap.put("unverifyamtbase", asstUnVerifyAmtBase);
				}
				seq ++;
				// Stopping here leaves every remaining asst row untouched for later main rows.
				if(mainUnVerifyAmt.compareTo(BigDecimal.ZERO) == 0) {
					break;
				}
			}
			
			if(mainVerifyAmt.compareTo(BigDecimal.ZERO) != 0) {
				// This method never reduces mainRowMap's unverifyamtbase, so a fully verified main
				// row uses its starting base balance as-is. A partly verified one converts
				// mainVerifyAmt with its own rate.
				if(mainUnVerifyAmt.compareTo(BigDecimal.ZERO) == 0) { // 已核销完的主记录，直接取未核销额本位币金额作为核销本位币金额
					BigDecimal mainUnVerifyAmtBase = (BigDecimal) mainRowMap.get("unverifyamtbase");
					mainVerifyAmtBase = mainUnVerifyAmtBase;
				} else {
					String quotation = (String) mainRowMap.get("quotation");
					BigDecimal exchangerate = (BigDecimal) mainRowMap.get("exchangerate");
					int precision = (Integer) mainRowMap.get("basecurrency.amtprecision"); 
					mainVerifyAmtBase = getLocalAmt(mainVerifyAmt, quotation, exchangerate, precision);
				}
				mainEntry.set("seq", "1");
				mainEntry.set("verifysite", "MAIN");
				mainEntry.set("verifyamt", mainVerifyAmt);
				mainEntry.set("verifyamtbase", mainVerifyAmtBase);
				// 核销关系为 DIFF 时，辅记录核销本位币合计取反
				if (VerifyRelationEnum.DIFF.getValue().equals(verifyScheme.getVerifyRelation())) {
					asstVerifyAmtBaseTotal = asstVerifyAmtBaseTotal.negate();
				}
				// The difference is the asst base total, negated under DIFF, minus the main base.
				// For example, 99.98 against 100.00 gives -0.02. It is stored only on the main
				// entry.
				BigDecimal verifyAmtBaseDiff = asstVerifyAmtBaseTotal.subtract(mainVerifyAmtBase); // 统计每个分录的核销差异
				mainEntry.set("verifyamtbasediff", verifyAmtBaseDiff);
				fillVerifyRecordEntry(mainEntry, mainRowMap);
				bizVerifyRecords.add(bizVerifyRecord);
				// Equality is enough because exactly one record is added per pass, so the size
				// reaches every value in turn.
				if(bizVerifyRecords.size() == verifyRecordBatchSaveSize) {
					long begin = System.currentTimeMillis();
					saveVerifyRecords(bizVerifyRecords, verifyScheme);
					verifyRecordCount += bizVerifyRecords.size();
					bizVerifyRecords.clear();
					logger.info("---verify.bizVerifyRecord.save cost:" + (System.currentTimeMillis() - begin) + "ms");
					// Integer percent of main rows that are saved: 5000 saved of 12000 gives 41.
					cacheMap.put("progress", verifyRecordCount * 100 / sumCount);
					cacheMap.put("tips", String.format(ResManager.loadKDString("核销处理中，已完成%1$s/%2$s张。",
							"VerifyServiceHelper_0", "fi-tac", new Object[0]),
							verifyRecordCount, sumCount));
					cache.put(progressCacheKey, cacheMap);
				}
			}
		}
		return verifyRecordCount;
	}

	/**
	 * 根据查询到的主记录、辅记录，匹配并保存核销结果
	 * @param mainRows
	 * @param asstRows
	 * @param scheme
	 */
	public static void verifyToRecord(List<Map<String, Object>> mainRows, List<Map<String, Object>> asstRows, VerifySchemeVO scheme) {
		// Publishes progress around the build and saves the leftover records. It must be called
		// with the same scheme whose verify log entry id the UI polls.
		IAppCache cache = AppCache.get("tac");
		String progressCacheKey = String.valueOf(scheme.getVerifyLogEntryId());
		Map<String, Object> cacheMap = new HashMap<>(2);
		// 未查询到主记录、未查询到辅记录
		if(CommonUtils.isEmpty(mainRows) || CommonUtils.isEmpty(asstRows)) {
			cacheMap.put("error", "true");
			cache.put(progressCacheKey, cacheMap);
			return;
		}
		
		// Progress 0 is published before building, so a poller sees that work has started.
		cacheMap.put("progress", 0);
		cacheMap.put("tips", String.format(ResManager.loadKDString("核销处理中，已完成%1$s/%2$s张。",
				"VerifyServiceHelper_0", "fi-tac", new Object[0]),
				0, mainRows.size())); 
		cache.put(progressCacheKey, cacheMap);
		
		// This list is shared with the builder. Batches the builder saved have already been
		// cleared, so only the tail remains here.
		List<DynamicObject> bizVerifyRecords = new ArrayList<>(mainRows.size());
		// 先构造核销记录
		if (scheme.isDiffcurrency()) {
			buildDiffVerifyRecord(mainRows, asstRows, scheme, bizVerifyRecords);
		} else {
			buildVerifyRecord(mainRows, asstRows, scheme, bizVerifyRecords);
		}
		if(bizVerifyRecords.size() > 0) {
			long begin = System.currentTimeMillis();
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			// The tail goes straight to the save operation, without the new transaction that
			// saveVerifyRecords opens in scheme mode.
			OperationResult result = OperationServiceHelper.executeOperate("save", "tac_bizverifyrecord", bizVerifyRecords.toArray(new DynamicObject[0]), option);
			TacHelper.assertResult(result);
			logger.info("---verify.bizVerifyRecord.save cost:" + (System.currentTimeMillis() - begin) + "ms");
		}
		// 100 is published only after the final save. An exception above leaves the last batch
		// progress in the cache.
		cacheMap.put("progress", 100);
		cacheMap.put("tips", ResManager.loadKDString("核销成功。", "ManualVerifyPlugin_25", "fi-tac", new Object[0]));
		cache.put(progressCacheKey, cacheMap);
	}
	
    public static void buildDiffVerifyRecord(List<Map<String, Object>> mainRows, List<Map<String, Object>> asstRows,
            VerifySchemeVO scheme, List<DynamicObject> bizVerifyRecords) {
        // Cross-currency mode verifies each main row's full remaining balance in one record. Every
        // matching asst row contributes a share in proportion to that main row's base amount over
        // scheme.getMainCurAmtBaseSum(). Asst rows are never removed and the inner loop never
        // breaks, so every main row visits every asst row.
        if (CommonUtils.isEmpty(mainRows) || CommonUtils.isEmpty(asstRows)) {
            return;
        }
        int verifyRecordBatchSaveSize = getVerifyRecordSaveBatchSize();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_bizverifyrecord");
        AmtDirectionMatch amtDirectionMatcher = new AmtDirectionMatch();
        Iterator<Map<String, Object>> mainIterator = mainRows.iterator();
        int verifyRecordEntryCount = 0;
        int verifyRecordCount = 0;
        int sumCount = mainRows.size();
        IAppCache cache = AppCache.get("tac");
        String progressCacheKey = String.valueOf(scheme.getVerifyLogEntryId());
        Map<String, Object> cacheMap = new HashMap<>(2);
        while (mainIterator.hasNext()) {
            Map<String, Object> mainRowMap = mainIterator.next();
            BigDecimal mainVerifyAmt = (BigDecimal) mainRowMap.get("unverifyamt");
            if (mainVerifyAmt.compareTo(BigDecimal.ZERO) == 0) {
                // Zero main rows are removed from mainRows itself, which changes the caller's
                // list. sumCount was read first, so progress still divides by the starting size.
                mainIterator.remove();
                continue;
            }
            BigDecimal mainVerifyAmtBase = (BigDecimal) mainRowMap.get("unverifyamtbase");
            // 核销的辅记录总核销本位币
            BigDecimal asstVerifyAmtBaseTotal = BigDecimal.ZERO;
            DynamicObject bizVerifyRecord = buildBizVerifyRecord(scheme, mainRowMap, entityType);
            DynamicObjectCollection entrys = bizVerifyRecord.getDynamicObjectCollection("entry");
            // 主记录
            EntryProp prop = (EntryProp) entityType.findProperty("entry");
            DynamicObjectType entryDT = prop.getDynamicCollectionItemPropertyType();
            // The full remaining balance is set at once, because this mode always verifies the
            // whole main amount.
            DynamicObject mainentry = new DynamicObject(entryDT);
            mainentry.set("seq", "1");
            mainentry.set("verifysite", "MAIN");
            mainentry.set("verifyamt", mainVerifyAmt);
            mainentry.set("verifyamtbase", mainVerifyAmtBase);
            mainentry.set("bizrecordid", mainRowMap.get("bizrecordid"));
            entrys.add(mainentry);

            Iterator<Map<String, Object>> iterator = asstRows.iterator();
            int seq = 2;
            while (iterator.hasNext()) {
                Map<String, Object> asstRowMap = iterator.next();
                BigDecimal asstUnVerifyAmt = (BigDecimal) asstRowMap.get("unverifyamt");
                if (asstUnVerifyAmt.compareTo(BigDecimal.ZERO) == 0
                        || !amtDirectionMatcher.match(mainVerifyAmt, asstUnVerifyAmt, scheme.getVerifyRelation())) {
                    continue;
                }
                BigDecimal asstUnVerifyAmtBase = (BigDecimal) asstRowMap.get("unverifyamtbase"); // 辅记录本币剩余
                BigDecimal asstVerifyAmt;
                BigDecimal asstVerifyAmtBase;
                // What earlier main rows took from this asst row is tracked in the row map itself.
                // The row's unverifyamt is never reduced in this method.
                BigDecimal verifyAmtTotal = (BigDecimal) asstRowMap.getOrDefault("verifyAmtTotal", BigDecimal.ZERO);
                BigDecimal verifyAmtBaseTotal = (BigDecimal) asstRowMap.getOrDefault("verifyAmtBaseTotal",
                        BigDecimal.ZERO);
                // The last main row gets whatever earlier shares left over, so the shares add up
                // exactly to the balance despite rounding. Example: 100 split 33.33 and 33.33
                // earlier leaves 33.34 here.
                if (!mainIterator.hasNext()) {
                    asstVerifyAmt = asstUnVerifyAmt.subtract(verifyAmtTotal);
                    asstVerifyAmtBase = asstUnVerifyAmtBase.subtract(verifyAmtBaseTotal);
                } else {
                    int precision = (Integer) asstRowMap.get("currency.amtprecision");
                    // Share = asst balance × main base / sum of main base, rounded HALF_UP to the
                    // currency precision. For example, 100 × 30 / 120 = 25.00.
                    asstVerifyAmt = asstUnVerifyAmt.multiply(mainVerifyAmtBase)
                            .divide(scheme.getMainCurAmtBaseSum(), precision, RoundingMode.HALF_UP);
                    String quotation = (String) asstRowMap.get("quotation");
                    BigDecimal exchangerate = (BigDecimal) asstRowMap.get("exchangerate");
                    int basePrecision = (Integer) asstRowMap.get("basecurrency.amtprecision");
                    asstVerifyAmtBase = getLocalAmt(asstVerifyAmt, quotation, exchangerate, basePrecision);
                    // 记录已核销金额和已核销本币累计额
                    asstRowMap.put("verifyAmtTotal", verifyAmtTotal.add(asstVerifyAmt));
                    asstRowMap.put("verifyAmtBaseTotal", verifyAmtBaseTotal.add(asstVerifyAmtBase));
                }
                asstVerifyAmtBaseTotal = asstVerifyAmtBaseTotal.add(asstVerifyAmtBase);
                DynamicObject entry = new DynamicObject(entryDT);
                entry.set("seq", seq);
                entry.set("verifysite", "ASST");
                entry.set("verifyamt", asstVerifyAmt);
                entry.set("verifyamtbase", asstVerifyAmtBase);
                entry.set("bizrecordid", asstRowMap.get("bizrecordid"));
                fillVerifyRecordEntry(entry, asstRowMap);
                entrys.add(entry);
                seq++;
            }

            // 核销关系为 DIFF 时，辅记录核销本位币合计取反
            if (VerifyRelationEnum.DIFF.getValue().equals(scheme.getVerifyRelation())) {
                asstVerifyAmtBaseTotal = asstVerifyAmtBaseTotal.negate();
            }
            BigDecimal verifyAmtBaseDiff = asstVerifyAmtBaseTotal.subtract(mainVerifyAmtBase); // 统计每个分录的核销差异
            mainentry.set("verifyamtbasediff", verifyAmtBaseDiff); // 差异金额记录在主分录
            fillVerifyRecordEntry(mainentry, mainRowMap);
            bizVerifyRecords.add(bizVerifyRecord);
            // Every asst row plus the main entry is counted, matched or not, so a batch can be
            // flushed by entry volume before reaching the record limit. With batch size 5000 and
            // 2000 asst rows, the third record brings the count to 6003 and triggers a save.
            verifyRecordEntryCount += asstRows.size() + 1;
            if (bizVerifyRecords.size() == verifyRecordBatchSaveSize
                    || verifyRecordEntryCount >= verifyRecordBatchSaveSize) {
                long begin = System.currentTimeMillis();
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                // This saves directly with the save operation, outside the scheme-mode transaction
                // of saveVerifyRecords.
                OperationResult result = OperationServiceHelper.executeOperate("save", "tac_bizverifyrecord",
                        bizVerifyRecords.toArray(new DynamicObject[0]), option);
                TacHelper.assertResult(result);
                logger.info("---verify.bizVerifyRecord.save cost:" + (System.currentTimeMillis() - begin) + "ms");
                verifyRecordCount += bizVerifyRecords.size();
                bizVerifyRecords.clear();
                // The entry count restarts after each flush, so it measures only the pending
                // batch.
                verifyRecordEntryCount = 0;

                cacheMap.put("progress", verifyRecordCount * 100 / sumCount);
                cacheMap.put("tips", String.format(
                        ResManager.loadKDString("核销处理中，已完成 %1$s/%2$s张。",
                                "VerifyServiceHelper_0", "fi-tac", new Object[0]),
                                verifyRecordCount, sumCount));
                cache.put(progressCacheKey, cacheMap);
            }
        } 
    }

	/**
	 * 构造冲销核销记录并保存
	 * @param needWrittenOffIds
	 */
	public static void buildRedVerifyRecords(List<Long> needWrittenOffIds) {
		// Each loaded record gets a reversing copy with the same entries, flagged iswrittenoff and
		// linked back through srcverifyrecordid. The source itself is flagged hadwrittenoff.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("tac_bizverifyrecord");
		DynamicObject[] verifyRecords = BusinessDataServiceHelper.load(needWrittenOffIds.toArray(), dataEntityType);
		List<DynamicObject> newVerifyRecords = new ArrayList<>(verifyRecords.length);
		for(DynamicObject verifyRecord : verifyRecords) {
			CloneUtils clone = new CloneUtils(true, true);
			DynamicObject newVerifyRecord = (DynamicObject)clone.clone(verifyRecord);
			// billno is cleared so the copy does not carry the source's number.
			newVerifyRecord.set("billno", null);
			newVerifyRecord.set("iswrittenoff", Boolean.TRUE);
			newVerifyRecord.set("srcverifyrecordid", verifyRecord.getLong("id"));
			newVerifyRecord.set("createtime", new Date());
			newVerifyRecord.set("creator", RequestContext.get().getCurrUserId());
			// 核销金额取反
			Set<String> needNegateBigDecimalFields = getNeedNegateBigDecimalFields();
			DynamicObjectCollection entrys = newVerifyRecord.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entrys) {
				for(String needNegateBigDecimalField : needNegateBigDecimalFields) {
					entry.set(needNegateBigDecimalField, entry.getBigDecimal(needNegateBigDecimalField).negate());
				}
			}
			newVerifyRecords.add(newVerifyRecord);
			verifyRecord.set("hadwrittenoff", Boolean.TRUE);
		}
		// The copies are flagged iswrittenoff, so setVerifyDate starts from the verifydate cloned
		// from the source, not from entry book dates.
		setVerifyDate(newVerifyRecords);
		
		// Sources are saved first through SaveServiceHelper, then the copies through the save
		// operation, as two separate calls.
		SaveServiceHelper.save(verifyRecords);
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "tac_bizverifyrecord", newVerifyRecords.toArray(new DynamicObject[0]), option);
		TacHelper.assertResult(saveResult);
	}

	/**
	 * 构造核销记录基础信息
	 * @param scheme
	 * @param mainRowMap
	 * @param entityType
	 * @return
	 */
	private static DynamicObject buildBizVerifyRecord(VerifySchemeVO scheme, Map<String, Object> mainRowMap, MainEntityType entityType) {
		// The header takes its fields from the scheme and the accounting base currency from the
		// main row. Entries are added by the caller.
		DynamicObject bizVerifyRecord = new DynamicObject(entityType);
		bizVerifyRecord.set("org", scheme.getOrg());
		bizVerifyRecord.set("booktype", scheme.getBookType());
		bizVerifyRecord.set("verifydate", scheme.getVerifyDate());
		bizVerifyRecord.set("verifyrelation", scheme.getVerifyRelation());
		bizVerifyRecord.set("genmode", scheme.getGenMode());
		bizVerifyRecord.set("accbasecur", mainRowMap.get("accbasecur"));
		bizVerifyRecord.set("verifylogentryid", scheme.getVerifyLogEntryId());
		// The creator falls back to the current request user when the scheme carries no user.
		long userId = CommonUtils.isEmpty(scheme.getUserId()) ? RequestContext.get().getCurrUserId() : scheme.getUserId();
		bizVerifyRecord.set("creator", userId);
		return bizVerifyRecord;
	}
	
	/**
	 * 比较两个记录的相同字段是否相同
	 * @param mainRowMap
	 * @param asstRowMap
	 * @param matchFields
	 * @return
	 */
	public static int compareBySameField(Map<String, Object> mainRowMap, Map<String, Object> asstRowMap, List<String> matchFields) {
		// Fields are compared in list order, and the first unequal field decides the sign, as in a
		// sort comparator.
		int comparator = 0;
		for(String matchField : matchFields) {
			Object mainValue = mainRowMap.get(matchField);
			Object asstValue = asstRowMap.get(matchField);
			
			// An empty value on only one side ends the comparison at once. Both empty moves on
			// to the next field, only main empty returns -1, and only asst empty
			// returns 1.
			if(ObjectUtils.isEmpty(mainValue) || ObjectUtils.isEmpty(asstValue)) {
				if(ObjectUtils.isEmpty(mainValue) && ObjectUtils.isEmpty(asstValue)) {
					continue;
				} else if (!ObjectUtils.isEmpty(asstValue)) {
					return -1;
				} else {
					return 1;
				}
			}
			
			// The type follows the main value and the asst value is cast to it, so both rows must
			// hold the same type for a field. Other types compare as text, so "10" sorts before
			// "9".
			if (mainValue instanceof Long) {
				if((Long) mainValue > (Long) asstValue) {
					comparator = 1;
				} else if((Long) mainValue < (Long) asstValue) {
					comparator = -1;
				}
			} else if (mainValue instanceof Integer) {
				if((Integer) mainValue > (Integer) asstValue) {
					comparator = 1;
				} else if((Integer) mainValue < (Integer) asstValue) {
					comparator = -1;
				}
			} else if (mainValue instanceof Date) {
				comparator = ((Date) mainValue).compareTo((Date) asstValue);
			} else if (mainValue instanceof BigDecimal) {
				comparator = ((BigDecimal) mainValue).compareTo((BigDecimal) asstValue);
			} else {
				comparator = String.valueOf(mainValue).compareTo(String.valueOf(asstValue));
			}
			
			if (comparator != 0) {
				break;
			}
		}
		return comparator;
	}
	
	/**
	 * 比较两个记录的不同字段是否相同
	 * @param mainRowMap
	 * @param asstRowMap
	 * @param matchFields
	 * @return
	 */
	public static int compareByDiffField(Map<String, Object> mainRowMap, Map<String, Object> asstRowMap,
			List<MutablePair<String, String>> matchFields) {
		// Same rules as compareBySameField, but each pair reads its left key from the main row and
		// its right key from the asst row.
		int comparator = 0;
		for (MutablePair<String, String> matchField : matchFields) {
			Object mainValue = mainRowMap.get(matchField.getLeft());
			Object asstValue = asstRowMap.get(matchField.getRight());
			if (ObjectUtils.isEmpty(mainValue) || ObjectUtils.isEmpty(asstValue)) {
				if (ObjectUtils.isEmpty(mainValue) && ObjectUtils.isEmpty(asstValue)) {
					continue;
				} else if (!ObjectUtils.isEmpty(asstValue)) {
					return -1;
				} else {
					return 1;
				}
			}
			
			if (mainValue instanceof Long) {
				if((Long) mainValue > (Long) asstValue ) {
					comparator = 1;
				} else if((Long) mainValue < (Long) asstValue) {
					comparator = -1;
				}
			} else if (mainValue instanceof Integer) {
				if((Integer) mainValue > (Integer) asstValue) {
					comparator = 1;
				} else if((Integer) mainValue < (Integer) asstValue) {
					comparator = -1;
				}
			} else if (mainValue instanceof Date) {
				comparator = ((Date) mainValue).compareTo((Date) asstValue);
			} else if (mainValue instanceof BigDecimal) {
				comparator = ((BigDecimal) mainValue).compareTo((BigDecimal) asstValue);
			} else {
				comparator = String.valueOf(mainValue).compareTo(String.valueOf(asstValue));
			}

			if (comparator != 0) {
				break;
			}
		}
		return comparator; 
	}
	
	/**
	 * 填写核销记录明细
	 * @param entry
	 * @param asstRowMap
	 */
	private static void fillVerifyRecordEntry(DynamicObject entry, Map<String, Object> asstRowMap) {
		// 核销扣款金额自动勾选上
		entry.set("billno_e", asstRowMap.get("billno"));
		// isdeductamt is always set true. Then every map key that names an entry property is
		// copied, so the entry picks up whatever the query selected, including amounts set before
		// this call.
		entry.set("isdeductamt", Boolean.TRUE);
		for(Map.Entry<String, Object> asstRowEntrySet : asstRowMap.entrySet()) {
			String fieldKey = asstRowEntrySet.getKey();
			if(entry.containsProperty(fieldKey)) {
				entry.set(fieldKey, asstRowEntrySet.getValue());
			}
		}
	}
	
	/**
	 * 根据所传币别报价方式，换算出本币金额
	 * @param amount
	 * @param quotation
	 * @param exchange
	 * @param precision
	 * @return
	 */
	private static BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
		// With quotation "1" the amount is divided by the rate, and with any other value it is
		// multiplied; both round HALF_UP to precision. With 100 and rate 8 that gives 12.50 or
		// 800.00. A zero rate on the divide path throws ArithmeticException.
		if("1".equals(quotation)) {
			return amount.divide(exchange, precision, RoundingMode.HALF_UP);
		}
		return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
	}
	
	/**
	 * 核销时每批次查询的最大条数
	 * @return
	 */
	public static int getVerifyBatchSize() {
    	// A missing parameter defaults to 50000. A non-numeric value makes parseInt throw
    	// NumberFormatException.
    	Object verifyBatchSize = ParamInfoHelper.getCustomParameter("verify.batchsize");
    	return verifyBatchSize == null ? 50000 : Integer.parseInt(verifyBatchSize.toString());
	}
	
	/**
	 * 核销保存时，每批次保存的最大记录数
	 * @return
	 */
	public static int getVerifyRecordSaveBatchSize() {
		// Defaults to 5000 when the parameter is missing. Both builders compare the pending record
		// count with this value.
		Object verifyRecordSaveBatchSize = ParamInfoHelper.getCustomParameter("verifyrecordsave.batchsize");
		return verifyRecordSaveBatchSize == null ? 5000 : Integer.parseInt(verifyRecordSaveBatchSize.toString());
    }
	
	/**
	 * 检查主辅记录定制过滤范围是否匹配
	 * @param mainFilterGrid
	 * @param asstFilterGrid
	 * @return true:不正确， false：正确
	 */
	public static boolean checkFilterGridError(FilterGrid mainFilterGrid, FilterGrid asstFilterGrid) {
		// 主记录过滤的未核销金额方向
		int mainDirection = getUnverifyamtFilterDirection(mainFilterGrid); // mainDirection为零，表示没有定制未核销额的方向
		// Returns true for an error. The main filter must fix a nonzero direction and the asst
		// filter the opposite one: the product is -1 only for 1 and -1. For example, main 1 with
		// asst 0 gives 0, which is an error.
		boolean error = false;
		if(mainDirection == 0) {
			error = true;
		} else {
			// 辅记录过滤的未核销金额方向，须与主记录相反
			int asstDirection = getUnverifyamtFilterDirection(asstFilterGrid);
			error = (mainDirection * asstDirection != -1);
		}
		return error;
	}
	
	/**
	 * 获取未核销金额过滤方向
	 * @param filterGrid
	 * @return
	 */
	private static int getUnverifyamtFilterDirection(FilterGrid filterGrid) {
		// Only unverifyamt rows are read, using their first filter value. A recognised compare
		// type returns at once, mapping the value's sign to 1, -1 or 0. Rows with other compare
		// types are passed over, and no match gives 0.
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		for(SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
			if("unverifyamt".equals(simpleFilterRow.getFieldName())) {
				// new BigDecimal throws NumberFormatException if the filter value is not numeric.
				BigDecimal value = new BigDecimal(((FilterValue) simpleFilterRow.getValue().get(0)).getValue().toString());
				// 按比较类型判断过滤值对应的金额方向
				if("21".equals(simpleFilterRow.getCompareType())) {
					return value.compareTo(BigDecimal.ZERO) >= 0 ? 1 : 0;
				} else if("65".equals(simpleFilterRow.getCompareType())) {
					return value.compareTo(BigDecimal.ZERO) > 0 ? 1 : 0;
				} else if("67".equals(simpleFilterRow.getCompareType())) {
					// This compare type returns the value's own sign: -1, 0 or 1.
					return value.compareTo(BigDecimal.ZERO);
				} else if("36".equals(simpleFilterRow.getCompareType())) {
					return value.compareTo(BigDecimal.ZERO) <= 0 ? -1 : 0;
				} else if("19".equals(simpleFilterRow.getCompareType())) {
					return value.compareTo(BigDecimal.ZERO) < 0 ? -1 :0;
				}
			}
		}
		return 0;
	}

	/**
	 * 保存核销记录
	 * @param bizVerifyRecords
	 * @param scheme
	 */
	public static void saveVerifyRecords(List<DynamicObject> bizVerifyRecords, VerifySchemeVO scheme) {
		// In scheme mode the save runs in its own new transaction, so each batch commits or rolls
		// back by itself. Any exception marks rollback and is rethrown, and try-with-resources
		// closes the handle. Other modes save in whatever transaction the caller holds.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		// 核销方案生成的核销记录在独立事务中保存
		if ("tac_verifyscheme".equals(scheme.getGenMode())) {
			try (TXHandle tx = TX.requiresNew("schemeVerify")) {
				try {
					OperationResult saveResult = OperationServiceHelper.executeOperate("save", "tac_bizverifyrecord",
							bizVerifyRecords.toArray(new DynamicObject[0]), option);
					TacHelper.assertResult(saveResult);
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
		} else {
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "tac_bizverifyrecord",
					bizVerifyRecords.toArray(new DynamicObject[0]), option);
			TacHelper.assertResult(saveResult);
		}
	}

	/**
	 * 获取核销时使用的特殊维度字段
	 * @return
	 */
	public static Set<String> getVerifyExtFields() {
		// An empty parameter gives an empty set.
		Set<String> verifyExtFieldSet = new HashSet<>(8);
		Object verifyExtFields = ParamInfoHelper.getCustomParameter("verifyExtFields");
		if(CommonUtils.isEmpty(verifyExtFields)) {
			return verifyExtFieldSet;
		}
		
		// Parts are not trimmed, so a space after a comma becomes part of the field name.
		verifyExtFieldSet = Arrays.stream(verifyExtFields.toString().split(",")).collect(Collectors.toSet());
		return verifyExtFieldSet;
	}

	/**
	 * 为核销记录赋核销日期
	 * @param verifyRecords
	 */
	public static void setVerifyDate(List<DynamicObject> verifyRecords) {
		// A single operationDate serves the whole list, so every record compares against the same
		// moment.
		Date operationDate = new Date();
		Map<String, MutablePair<Date,Date>> dateScopeMap = getDateScopeMap(verifyRecords);
		for(DynamicObject verifyRecord : verifyRecords) {
			boolean isWrittenOff = verifyRecord.getBoolean("iswrittenoff");
			DynamicObjectCollection entrys = verifyRecord.getDynamicObjectCollection("entry");
			Date maxBookDate;
			// Reversal copies keep the date cloned from their source as the lower bound. Other
			// records use the latest book date of their entries.
			if (isWrittenOff) {
				Date verifyDate = verifyRecord.getDate("verifydate");
				maxBookDate = verifyDate;
			} else {
				// 所有分录的记账日期的最大值
				maxBookDate = getMaxBookDate(entrys);
			}
			Date tempVerifyDate = null;
			
			Object org = verifyRecord.get("org");
			// org and booktype may be loaded objects or raw ids, so both forms are reduced to ids
			// for the key.
			long orgId = org instanceof DynamicObject ? ((DynamicObject)org).getLong("id") : (long) org;
			Object booktype = verifyRecord.get("booktype");
			long bookTypeId = booktype instanceof DynamicObject ? ((DynamicObject)booktype).getLong("id") : (long) booktype;
			String uniqueKey = orgId + "_" + bookTypeId;
			MutablePair<Date, Date> dateScope = dateScopeMap.get(uniqueKey);
			Date dateScopeLeft = null;
			Date dateScopeRight = null;
			if(dateScope != null) {
				dateScopeLeft = dateScope.getLeft();// 当前会计期间的起始日
				dateScopeRight = dateScope.getRight();// 当前会计期间的截止日
			}
			
			// 核销日期优先取当前系统日期，如果当前系统日期不在核算簿的当前期间范围就取当前期间起始日期。
			if (maxBookDate == null && dateScopeLeft == null) {
				tempVerifyDate = operationDate;
			} else if (maxBookDate == null && dateScopeLeft != null) {
				tempVerifyDate = dateScopeLeft;
			} else if (maxBookDate != null && dateScopeLeft == null) {
				tempVerifyDate = maxBookDate;
			} else if (dateScopeLeft != null && dateScopeRight != null) {
				tempVerifyDate = dateScopeLeft.before(operationDate) && operationDate.before(dateScopeRight) ? operationDate : dateScopeLeft;
				// 如果记账日期晚于核销日期，取记账日期为核销日期
				tempVerifyDate = tempVerifyDate.before(maxBookDate) ? maxBookDate : tempVerifyDate;
			}
			// 仍未确定核销日期时取当前日期
			if (ObjectUtils.isEmpty(tempVerifyDate)) {
				tempVerifyDate = operationDate;
			}
			verifyRecord.set("verifydate", tempVerifyDate);
		}
	}
	
	/**
	 * 获取核销记录中最大的记账日期
	 * @param entrys
	 * @return
	 */
	private static Date getMaxBookDate(DynamicObjectCollection entrys) {
		// Empty entries give null, which sends setVerifyDate to the period start or today.
		Date maxBookDate = null;
		for(DynamicObject entry : entrys) {
			Date bookDate = entry.getDate("bookdate");
			if(maxBookDate == null || bookDate.after(maxBookDate)) {
				maxBookDate = bookDate;
			}
		}
		return maxBookDate;
	}

	/**
	 * 获取主辅记录所在核算簿、当前会计期间对应的开始、截止日的映射关系
	 * @param verifyRecords
	 * @return
	 */
	private static Map<String, MutablePair<Date, Date>> getDateScopeMap(List<DynamicObject> verifyRecords) {
		// Books are fetched once for all distinct orgs. Books without a current period are left
		// out, so their records get no period bounds.
		Map<String, MutablePair<Date, Date>> openAccountDateScope = new HashMap<>(8);
		Set<Long> orgIds = new HashSet<>(verifyRecords.size());
		for(DynamicObject verifyRecord : verifyRecords) {
			Object org = verifyRecord.get("org");
			long orgId = org instanceof DynamicObject ? ((DynamicObject)org).getLong("id") : (long) org;
			orgIds.add(orgId);
		}
		Map<String, DynamicObject> tacBooks = BookHelper.getTacBooks(orgIds, true);
		for(Map.Entry<String, DynamicObject> entrySet : tacBooks.entrySet()) {
			String uniqueKey = entrySet.getKey();
			DynamicObject tacBook = entrySet.getValue();
			DynamicObject curPeriod = tacBook.getDynamicObject("curperiod");
			if(CommonUtils.isEmpty(curPeriod)) {
				continue;
			}
			MutablePair<Date, Date> dateScope = new MutablePair<>(curPeriod.getDate("begindate"), curPeriod.getDate("enddate"));
			openAccountDateScope.put(uniqueKey, dateScope);
		}
		return openAccountDateScope;
	}
	
	/**
	 * 获取核销结果中，需要取反的金额字段
	 * @return
	 */
	private static Set<String> getNeedNegateBigDecimalFields() {
		// A new set is built on every call.
		Set<String> needNegateBigDecimalFields = new HashSet<>(6);
		needNegateBigDecimalFields.add("verifyamt");
		needNegateBigDecimalFields.add("verifyamtbase");
		needNegateBigDecimalFields.add("verifyamtdiff");
		needNegateBigDecimalFields.add("verifyamtbasediff");
		needNegateBigDecimalFields.add("accverifyamt");
		needNegateBigDecimalFields.add("accverifyamtbase");
		return needNegateBigDecimalFields;
	}
	
	/**
	 * 获取查询单据信息的字段
	 * @param matchFields
	 * @return
	 */
	public static String getSelector(List<String> matchFields) {
		// A HashSet drops duplicates such as basecurrency, added twice, so the order of the
		// returned comma string is not fixed. Dimension keys, the caller's match fields and the
		// ext fields merge in without repeats. "id as bizrecordid" gives each row the bizrecordid
		// the builders copy into entries.
		Set<String> selector = new HashSet<>(50);
		selector.add("id as bizrecordid");
		selector.add("billno");
		selector.add("srcbillno");
		selector.add("unverifyamt");
		selector.add("unverifyamtbase");
		selector.add("basecurrency");
		selector.add("basecurrency.amtprecision");
		selector.add("org");
		selector.add("booktype");
		selector.add("bizdate");
		selector.add("bookdate");
		selector.add("duedate");
		selector.add("srctype");
		selector.add("srcbillentity");
		// 核算维度
		selector.add("customer");
		selector.add("supplier");
		selector.add("user");
		selector.add("department");
		selector.add("material");
		selector.add("project");
		selector.add("biztype");
		selector.add("bebank");
		selector.add("conbillno");
		selector.add("orderbillno");
		Map<String, String> dimensionConfig = TacBaseDataHelper.getDimensionConfig();
		selector.addAll(dimensionConfig.keySet());
		// 原币
		selector.add("currency");
		selector.add("currency.amtprecision");
		selector.add("amount");
		selector.add("exchangerate");
		selector.add("quotation");
		// 本位币
		selector.add("basecurrency");
		selector.add("amountbase");
		selector.add("dc");
		// 会计币
		selector.add("account"); // 科目
		selector.add("acccurrency");
		selector.add("accbasecur"); // 会计本位币
		selector.add("voucherrate");
		selector.add("voucherquotation");
		
		selector.add("srcbillid");
		selector.add("srcbillentryid");
		selector.add("adjustclassify");
		selector.addAll(matchFields);
		Set<String> verifyExtFields = getVerifyExtFields();
		selector.addAll(verifyExtFields);
		return String.join(",", selector);
	}
	
	/**
	 * 判断日期是否不早于会计期间的起始日
	 * @param curDate
	 * @param curPeriod
	 * @return boolean
	 */
	public static boolean isSamePeriod(Date curDate, DynamicObject curPeriod) {
		// True when the date is on or after the period begin date. The end date is not checked, so
		// any later date also counts. A null on either side gives false.
		boolean isSamePeriod = false;
		if (curDate == null || curPeriod == null) {
			return isSamePeriod;
		}
		Date beginDate = curPeriod.getDate("begindate");
		if (curDate.compareTo(beginDate) >= 0) {
			isSamePeriod = true;
		}
		return isSamePeriod;
	}
}
