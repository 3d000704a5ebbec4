/*
 * Checks business records before their current-account subjects are fetched, and collects the
 * voucher data that the fetch uses. validate first rejects split records, records whose source
 * type is not BILL, and records with adjust classify OTHER, then stops the whole batch if any
 * remaining record already has a verification record or a balance. For the records that pass, it
 * groups source-bill keys by organization and asks DapBizVoucherSdk for the voucher accounts. It
 * keeps only accounts defined in tac_account with a funds type and an initialized book, and turns
 * them into AccountResultVo lists keyed by source bill and entry. Each record is then checked for
 * book state, booked date, dimensions and funds type. The four constructor maps are shared state:
 * init and the voucher steps must fill bookMap and tacAccountInfos before getAccountResults and
 * processSingleBizAccount read them.
 */
package kd.fi.tac.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.match.AccountMatcher;
import kd.fi.tac.common.pojo.AccountResultVo;
import kd.fi.tac.common.utils.CommonUtils;
import kd.sdk.fi.ai.business.utils.bizvoucher.DapBizVoucherSdk;

/**
 * Stores the four maps given by its creator and adds to them while validating, so the creator can
 * read the cached books, account data and voucher results afterwards.
 */
public class BizRecordGetAccountValitator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BizRecordGetAccountValitator.class);

    /**
     * Organization id to a key of the form "srcBillId_entryId" to the voucher account rows for
     * that source line; getAccountResults fills it and accountValidate reads it.
     */
    private Map<Long, Map<String, List<AccountResultVo>>> accountResultVoMap;
    /**
     * Keyed "orgId_bookTypeId", as every lookup in this class builds it; init adds the books of
     * the organizations being validated.
     */
    private Map<String, DynamicObject> bookMap;
    /**
     * Accounting-item type id to business field, passed unchanged to AccountMatcher.isDimMatch.
     */
    private Map<Long, String> asstId2BizFieldMap;
    /**
     * Organization id to account id to a map holding "tacfunds" (String) and "accountingdim" (List
     * of accounting-item type ids), filled by processAccountResult.
     */
    private Map<Long, Map<Long, Map<String, Object>>> tacAccountInfos;

    /**
     * The fields keep the passed references rather than copies, so entries added here are visible
     * in the caller's maps.
     */
    public BizRecordGetAccountValitator(Map<Long, Map<String, List<AccountResultVo>>> accountResultVoMap, Map<String, DynamicObject> bookMap,
                                        Map<Long, String> asstId2BizFieldMap, Map<Long, Map<Long, Map<String, Object>>> tacAccountInfos) {
        super();
        this.accountResultVoMap = accountResultVoMap;
        this.bookMap = bookMap;
        this.asstId2BizFieldMap = asstId2BizFieldMap;
        this.tacAccountInfos = tacAccountInfos;
    }

    @Override
    public void validate() {
        Map<Long, List<Map<String, Object>>> org2BillInfos = new HashMap<>(16);
        List<Long> orgIds = new ArrayList<>(16);
        Map<Long, String> billId2numMap = new HashMap<>(16);
        // One pass does two jobs: it rejects records with an error message and builds the
        // source-bill requests for the records that pass.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 获取核算组织id
            Long orgId = bill.getLong("org.id");
            // The org id is added before the checks, so this list can hold orgs of rejected
            // records and repeated ids; it is only used as an IN filter for the verification and
            // balance queries.
            orgIds.add(orgId);
            boolean isSplit = bill.getBoolean("issplit");
            // The checks run in a fixed order and each ends with continue, so a record gets at
            // most one of these three error messages.
            if (isSplit) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分生成的业务记录不允许获取科目。", "BizRecordGetAccountValitator_0", "fi-tac",
                        new Object[]{})));
                continue;
            }
            String srcType = bill.getString("srctype");
            if (!"BILL".equals(srcType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("数据源类型为业务单据的业务记录才允许获取往来科目。", "BizRecordGetAccountValitator_1", "fi-tac",
                        new Object[]{})));
                continue;
            }
            String adjustClassify = bill.getString("adjustclassify");
            if ("OTHER".equals(adjustClassify)) {
                // 特殊业务分类为其他且不挂往来时，不允许获取科目。
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("特殊业务分类不为其他（不挂往来）的业务记录才允许获取往来科目。", "BizRecordGetAccountValitator_2", "fi-tac",
                        new Object[]{})));
                continue;
            }
            // Only records that pass all three checks reach here, so billId2numMap and
            // org2BillInfos cover exactly the records whose accounts will be fetched.
            billId2numMap.put(bill.getLong("id"), bill.getString("billno"));
            Map<String, Object> billInfoMap = new HashMap<>(4);
            billInfoMap.put("billid", bill.getString("srcbillid"));
            billInfoMap.put("billentity", bill.getString("srcbillentity.id"));
            billInfoMap.put("entryentity", bill.getString("srcbillentryno"));
            String entryId = bill.getString("srcbillentryid");
            // An empty entry id becomes "0", the same default accountValidate uses when it builds
            // the lookup key, so both sides agree on header-level source bills.
            entryId = StringUtils.isEmpty(entryId) ? "0" : entryId;
            billInfoMap.put("entryid", entryId);
            // Groups requests by organization because the voucher service is called once per
            // organization.
            List<Map<String, Object>> billInfos = org2BillInfos.get(orgId);
            if (billInfos == null) {
                billInfos = new ArrayList<>(16);
                billInfos.add(billInfoMap);
                org2BillInfos.put(orgId, billInfos);
            } else {
                billInfos.add(billInfoMap);
            }
        }
        // 业务记录存在核销记录和余额校验
        validateBizExistsVrAndBalance(orgIds, billId2numMap);
        // 获取校验科目是否正确
        accountValidate(org2BillInfos);
    }

    /**
     * 账簿数据缓存初始化
     */
    private void init(Set<Long> orgIds) {
        // 按核算组织取这些核算组织下建立的所有账簿数据
        Map<String, DynamicObject> tacBooks = BookHelper.getTacBooks(orgIds, false);
        logger.info("init bookMap size " + tacBooks.size());
        // putAll adds to the caller's map rather than replacing it, so books cached earlier stay
        // available.
        bookMap.putAll(tacBooks);
        // 取核算项目类型对应的业务字段
        Map<Long, String> dimFieldByAsstactType = TacBaseDataHelper.getDimFieldByAsstactType();
        logger.info("init asstId2BizFieldMap size " + dimFieldByAsstactType.size());
        asstId2BizFieldMap.putAll(dimFieldByAsstactType);
    }

    /**
     * 校验是否获取到核算数据
     */
    private void accountValidate(Map<Long, List<Map<String, Object>>> org2BillInfos) {
        // Empty when every record was rejected in validate; then no books are loaded and no
        // voucher call is made.
        if (org2BillInfos.isEmpty()) {
            return;
        }
        Set<Long> orgIds = org2BillInfos.keySet();
        // Must run before getAccountFromVoucher, because processAccountResult drops rows whose
        // book is not in bookMap.
        init(orgIds);
        // 从凭证获取业务科目
        Map<Long, List<Map<String, Object>>> result = getAccountFromVoucher(org2BillInfos);
        if (result.isEmpty()) {
            logger.info("voucher info is null");
            return;
        }
        // Turns each organization's filtered voucher rows into AccountResultVo lists stored in
        // accountResultVoMap.
        for (Map.Entry<Long, List<Map<String, Object>>> entrySet : result.entrySet()) {
            getAccountResults(entrySet.getKey(), entrySet.getValue());
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isSplit = bill.getBoolean("issplit");
            String adjustClassify = bill.getString("adjustclassify");
            String srcType = bill.getString("srctype");
            // Repeats the three checks from validate so that records already rejected there are
            // not checked again.
            if (!isSplit && !"OTHER".equals(adjustClassify) && "BILL".equals(srcType)) {
                Long orgId = bill.getLong("org.id");
                Map<String, List<AccountResultVo>> resultVoMap = accountResultVoMap.get(orgId);
                if (resultVoMap == null || resultVoMap.isEmpty()) {
                    continue;
                }
                String srcBillId = bill.getString("srcbillid");
                String srcBillEntryId = bill.getString("srcbillentryid");
                // Uses the same "0" default as validate. Example: srcbillid 1001 with no entry id
                // gives key "1001_0", which matches the key groupBySrcBillIdAndEntryId builds from
                // billId "1001" and entryId "0".
                if (CommonUtils.isEmpty(srcBillEntryId)) {
                    srcBillEntryId = "0";
                }
                String key = srcBillId + "_" + srcBillEntryId;
                List<AccountResultVo> resultVos = resultVoMap.get(key);
                if (resultVos == null || resultVos.isEmpty()) {
                    logger.info("srcBillId:" + srcBillId + " srcBillEntryId:" + srcBillEntryId + " no match result");
                    continue;
                }
                // A non-null result is attached through addMessage, while validate's rejections
                // use addErrorMessage.
                String message = processSingleBizAccount(resultVos, bill);
                if (!CommonUtils.isEmpty(message)) {
                    addMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * Returns null when the record passes or cannot be checked because its first book is missing,
     * and returns the first message it finds otherwise. It throws when the organization's books
     * mix finished and unfinished states.
     */
    private String processSingleBizAccount(List<AccountResultVo> accountResultVos, DynamicObject bizRecord) {
        long orgId = bizRecord.getLong("org.id");
        String orgName = bizRecord.getString("org.name");
        AccountResultVo firstResultVo = accountResultVos.get(0);
        Long firstBookTypeId = firstResultVo.getBookTypeId();
        // The first row's book sets the reference finish flag that every other book of the same
        // record is compared against.
        DynamicObject firstBook = bookMap.get(orgId + "_" + firstBookTypeId);
        if (firstBook == null) {
            return null;
        }
        boolean firstBookFinished = firstBook.getBoolean("finish");
        for (AccountResultVo vo : accountResultVos) {
            long bookTypeId = vo.getBookTypeId();

            String bookKey = orgId + "_" + bookTypeId;
            DynamicObject book = bookMap.get(bookKey);
            if (book == null) {
                continue;
            }
            DynamicObject bookType = book.getDynamicObject("booktype");
            String bookTypeName = bookType.getString("name");
            boolean isFinished = book.getBoolean("finish");
            // Mixing finished and unfinished books throws instead of returning a message, which
            // stops the whole operation, not just this record.
            if (firstBookFinished != isFinished) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("核算组织“%1$s”：存在多个往来账簿时，需全部启用或全部未启用，请处理往来账簿后重试。", "BizRecordGetAccountValitator_6",
                                "fi-tac", new Object[]{}),
                        orgName));
            }
            Date bookDate = vo.getBookDate();
            // For a finished book, a voucher row booked before the current period's begin date is
            // refused. If the start period and current period are the same, the message refers to
            // the initialization period; otherwise it refers to a closed period.
            if (isFinished) {
                DynamicObject curPeroid = book.getDynamicObject("curperiod");
                DynamicObject startPeriod = book.getDynamicObject("startperiod");
                long startPeriodId = startPeriod.getLong("id");
                long curPeriodId = curPeroid.getLong("id");
                Date startDate = curPeroid.getDate("begindate");
                if (bookDate.before(startDate)) {
                    if (startPeriodId == curPeriodId) {
                        // Returns on the first row that fails, so later rows and the dimension and
                        // funds checks are not evaluated.
                        return String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：不允许获取已结束初始化期间的往来科目。",
                                "BizRecordGetAccountValitator_7", "fi-tac", new Object[]{}), orgName, bookTypeName);
                    } else {
                        return String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：不允许获取已关账期间的往来科目。",
                                "BizRecordGetAccountValitator_8", "fi-tac", new Object[]{}), orgName, bookTypeName);
                    }
                }
            }
        }
        // 根据维度取值进行匹配
        List<AccountResultVo> matchedResultVos = findMatchedList(accountResultVos, bizRecord);
        // Passes only if at least one dimension-matched row has the same funds type as the record
        // itself.
        boolean hadSameTacFunds = findTacFundsMatchedResult(matchedResultVos, bizRecord);
        if (!hadSameTacFunds) {
            return String.format(ResManager.loadKDString("匹配不到相同往来款项及相同维度的往来科目，获取往来科目失败。请检查往来科目配置、业务记录抽取规则后再试。",
                    "BizRecordGetAccountValitator_9", "fi-tac", new Object[]{}));
        }
        // Duplicates are judged per book type. Example: two matched rows with funds "A" in one
        // book type return the duplicate message, while funds "A" once in each of two book types
        // passes.
        Map<Long, List<AccountResultVo>> resultGroupByBookType =
                matchedResultVos.stream().collect(Collectors.groupingBy(AccountResultVo::getBookTypeId));
        for (Map.Entry<Long, List<AccountResultVo>> entrySet : resultGroupByBookType.entrySet()) {
            long bookTypeId = entrySet.getKey();
            // 获取账簿数据
            String bookKey = orgId + "_" + bookTypeId;
            DynamicObject book = bookMap.get(bookKey);
            if (book == null) {
                continue;
            }
            DynamicObject bookType = book.getDynamicObject("booktype");
            String bookTypeName = bookType.getString("name");
            List<String> tacFunds = new ArrayList<>(16);
            for (AccountResultVo accountResultVo : entrySet.getValue()) {
                if (tacFunds.contains(accountResultVo.getTacfunds())) {
                    return String.format(ResManager.loadKDString("%1$s下获取到多个相同往来款项的往来科目。若记账规则无误，请将往来科目维护成不同的往来款项。若记账规则有误，请调整凭证模板并重新生成凭证后再试。", "BizRecordGetAccountValitator_5", "fi-tac", new Object[]{}), bookTypeName);
                }
                tacFunds.add(accountResultVo.getTacfunds());
            }
        }
        return null;
    }

    /**
     * 根据维度取值进行匹配
     *
     * @param accountResultVos 凭证中获取的往来科目
     * @param bizRecord        校验的业务记录
     */
    private List<AccountResultVo> findMatchedList(List<AccountResultVo> accountResultVos, DynamicObject bizRecord) {
        List<AccountResultVo> matchedResultVos = new ArrayList<>(2);
        for (AccountResultVo accountResultVo : accountResultVos) {
            if (AccountMatcher.isDimMatch(accountResultVo, bizRecord, tacAccountInfos, asstId2BizFieldMap)) {
                matchedResultVos.add(accountResultVo);
            }
        }
        return matchedResultVos;
    }

    /**
     * Filters the service's list in place with iterator.remove, so the list that
     * getAccountFromVoucher stores holds only the kept rows. A row is removed if its account has
     * no tac_account data for the org, has empty funds, has no cached book, or its book has no
     * start period.
     */
    private void processAccountResult(Long orgId, List<Map<String, Object>> result) {
        Map<Long, Map<String, Object>> accounts = getTacAccount(orgId, result);
        // Cached per organization before filtering, so getAccountResults reads the same account
        // data used here; a later call for the same org replaces it.
        tacAccountInfos.put(orgId, accounts);
        Iterator<Map<String, Object>> iterator = result.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> data = iterator.next();
            long accountId = (Long) data.get("account");
            Map<String, Object> accountInfo = accounts.get(accountId);
            if (accountInfo == null) {
                iterator.remove();
                continue;
            }

            String accFunds = (String) accountInfo.get("tacfunds");
            if (CommonUtils.isEmpty(accFunds)) {
                iterator.remove();
                continue;
            }
            long bookTypeId = (Long) data.get("booktype");

            DynamicObject book = bookMap.get(orgId + "_" + bookTypeId);
            if (book == null) {
                iterator.remove();
                continue;
            }
            DynamicObject startPeriod = book.getDynamicObject("startperiod");
            if (startPeriod == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Collects the distinct accounts and book types from the voucher rows, then reads the enabled
     * tac_account entries that apply to the org and to the account tables of those book types.
     */
    private Map<Long, Map<String, Object>> getTacAccount(Long orgId, List<Map<String, Object>> result) {
        Map<Long, Map<String, Object>> tacAccounts = new HashMap<>();
        Set<Long> bookTypeIds = new HashSet<>(2);
        Set<Long> accountIds = new HashSet<>(16);
        for (Map<String, Object> map : result) {
            Long accountId = (Long) map.get("account");
            accountIds.add(accountId);
            Long bookTypeId = (Long) map.get("booktype");
            bookTypeIds.add(bookTypeId);
        }
        // An empty map makes processAccountResult remove every row of this organization.
        if (bookTypeIds.size() == 0 || accountIds.size() == 0) {
            return tacAccounts;
        }
        Map<Long, Long> dimensionId2AsstactTypeIdMap = getDimensionId2AsstactTypeIdMap();
        List<Long> accountTables = TacBaseDataHelper.getAccountTableId(orgId, bookTypeIds.toArray(new Long[0]));
        // 查询参数
        QFilter filter = new QFilter("orgentry.applyorg", "=", orgId);
        filter.and(new QFilter("accounttable", "in", accountTables));
        filter.and(new QFilter("entry.account", "in", accountIds));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        try (DataSet accountSet = QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_account",
                "entry.account,entry.tacfunds,entry.accountingdim.fbasedataid", filter.toArray(), null)) {
            // Each row pairs one account with one accounting dimension, so an account can appear on
            // several rows and is merged into a single info map.
            for (Row tacAccount : accountSet) {
                long accountId = tacAccount.getLong("entry.account");
                long accountingDim = tacAccount.getLong("entry.accountingdim.fbasedataid");
                // Dimensions that are not enabled or have no accounting-item type map to 0 and are
                // left out of the account's dimension list.
                long assttactTypeId = dimensionId2AsstactTypeIdMap.getOrDefault(accountingDim, 0L);
                Map<String, Object> accountInfo = tacAccounts.get(accountId);
                if (accountInfo == null) {
                    accountInfo = new HashMap<>(2);
                    accountInfo.put("tacfunds", tacAccount.getString("entry.tacfunds"));
                    List<Long> accountingdims = new ArrayList<>(2);
                    if (assttactTypeId != 0L) {
                        accountingdims.add(assttactTypeId);
                    }
                    accountInfo.put("accountingdim", accountingdims);
                    tacAccounts.put(accountId, accountInfo);
                } else {
                    // For repeated rows the funds value is overwritten, so the last row read decides
                    // the stored tacfunds.
                    accountInfo.put("tacfunds", tacAccount.getString("entry.tacfunds"));
                    List<Long> accountingdims = (List<Long>) accountInfo.get("accountingdim");
                    if (assttactTypeId != 0L) {
                        accountingdims.add(assttactTypeId);
                    }
                }
            }
        }
        return tacAccounts;
    }

    /**
     * 从凭证中获取业务科目
     */
    private Map<Long, List<Map<String, Object>>> getAccountFromVoucher(Map<Long, List<Map<String, Object>>> org2BillInfos) {
        // One service call per organization. Each request carries the org and the bill-info maps
        // built in validate: billid, billentity, entryentity and entryid.
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Map.Entry<Long, List<Map<String, Object>>> entrySet : org2BillInfos.entrySet()) {
            Long orgId = entrySet.getKey();
            List<Map<String, Object>> billInfos = entrySet.getValue();
            if (billInfos.isEmpty()) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(16);
            param.put("org", orgId);
            param.put("billinfo", billInfos);
            List<Map<String, Object>> accResult = DapBizVoucherSdk.getBizVoucherAccountInfo(param);
            // 凭证返回科目，过滤出往来科目并缓存往来科目信息
            processAccountResult(orgId, accResult);
            // Stored even when filtering removed every row; getAccountResults then produces no
            // entry for this org.
            result.put(orgId, accResult);
        }
        return result;
    }

    /**
     * 解析凭证返回结果
     */
    private void getAccountResults(Long orgId, List<Map<String, Object>> result) {
        // Builds one AccountResultVo per kept voucher row, copying amounts, currencies, rates,
        // accounting items, booked date and debit/credit side, and taking the funds type from the
        // cached account data.
        List<AccountResultVo> accountResults = new ArrayList<>(16);
        Map<Long, Map<String, Object>> accounts = tacAccountInfos.get(orgId);
        if (tacAccountInfos == null) {
            return;
        }
        // Rows were already filtered in processAccountResult, so the skips below only log.
        for (Map<String, Object> map : result) {
            Long accountId = (Long) map.get("account");
            Long bookTypeId = (Long) map.get("booktype");
            Map<String, Object> accountInfo = accounts.get(accountId);
            if (accountInfo == null) {
                logger.info("account:" + accountId + "not tacaccount or tacaccount forbidden");
                continue;
            }
            String accFunds = (String) accountInfo.get("tacfunds");
            if (accFunds == null) {
                logger.info("accfunds not find in tacaccount");
                continue;
            }
            // 获取凭证行数据
            AccountResultVo accountResult = new AccountResultVo();
            Long srcBillId = (Long) map.get("billid");
            accountResult.setBillId(String.valueOf(srcBillId));
            accountResult.setBookTypeId(bookTypeId);
            Long entryId = (Long) map.get("entryid");
            accountResult.setBillEntryId(String.valueOf(entryId));
            accountResult.setAccountId(accountId);
            accountResult.setAccCurrencyId((Long) map.get("currency"));
            accountResult.setAccBaseCurrencyId((Long) map.get("basecurrency"));
            accountResult.setAmount((BigDecimal) map.get("amount"));
            accountResult.setBaseAmount((BigDecimal) map.get("amountbase"));
            accountResult.setExchangeRate((BigDecimal) map.get("exchangerate"));
            accountResult.setExchType((String) map.get("exchtype"));
            accountResult.setAsstactDims((Map) map.get("asstactitem"));
            accountResult.setBookDate((Date) map.get("bookeddate"));
            accountResult.setDc((String) map.get("entrydc"));
            accountResult.setTacfunds(accFunds);
            accountResults.add(accountResult);
        }
        // Only organizations with at least one row get an entry, so accountValidate skips the
        // records of the other organizations.
        if (accountResults.size() > 0) {
            Map<String, List<AccountResultVo>> grouyBySrcBillResult = groupBySrcBillIdAndEntryId(accountResults);
            accountResultVoMap.put(orgId, grouyBySrcBillResult);
        }
    }

    /**
     * Groups rows by "billId_entryId". Example: rows for bill 1001, entries 5 and 6, give the keys
     * "1001_5" and "1001_6". The local map shadows the field and is stored into it by the caller.
     */
    private Map<String, List<AccountResultVo>> groupBySrcBillIdAndEntryId(List<AccountResultVo> accountResultVos) {
        Map<String, List<AccountResultVo>> accountResultVoMap = new HashMap<>(16);
        for (AccountResultVo accountResultVo : accountResultVos) {
            String srcBillId = accountResultVo.getBillId();
            String srcEntryId = accountResultVo.getBillEntryId();
            String billUniqueId = srcBillId + "_" + srcEntryId;
            List<AccountResultVo> accountResultVoList = accountResultVoMap.get(billUniqueId);
            if (accountResultVoList == null) {
                accountResultVoList = new ArrayList<>(16);
                accountResultVoList.add(accountResultVo);
                accountResultVoMap.put(billUniqueId, accountResultVoList);
            } else {
                accountResultVoList.add(accountResultVo);
            }
        }
        return accountResultVoMap;
    }

    /**
     * 存在与业务记录相同往来款项的往来科目情况
     */
    private boolean findTacFundsMatchedResult(List<AccountResultVo> accountResultVos, DynamicObject bizRecord) {
        // Compares each row's funds with the record's tacfunds by string equality and stops at the
        // first match; an empty list returns false.
        String tacFunds = bizRecord.getString("tacfunds");
        for (AccountResultVo vo : accountResultVos) {
            if (vo.getTacfunds().equals(tacFunds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 业务记录存在核销记录和余额校验
     */
    private void validateBizExistsVrAndBalance(List<Long> orgIds, Map<Long, String> billId2NumMap) {
        // Empty when every record was rejected in validate, so no query is made.
        if (billId2NumMap.isEmpty()) {
            return;
        }
        Set<Long> bizRecordIds = billId2NumMap.keySet();
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("entry.bizrecordid", "in", bizRecordIds));
        // Fetches a single matching row, so only one bill number is reported even if several
        // records have verification records.
        DynamicObject verifyRecord =
                QueryServiceHelper.queryOne("tac_bizverifyrecord", "entry.bizrecordid", filter.toArray());
        if (verifyRecord != null) {
            String billNo = billId2NumMap.get(verifyRecord.getLong("entry.bizrecordid"));
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s：存在业务核销记录，不允许操作。请删除业务核销记录后再试。"
                    , "BizRecordGetAccountValitator_3", "fi-tac", new Object[]{}), billNo));
        }

        // Reached only when no verification record was found; the first balance row found stops
        // the batch in the same way.
        QFilter blFilter = new QFilter("org", "in", orgIds);
        blFilter.and(new QFilter("bizrecordid", "in", bizRecordIds));
        DynamicObject balance =
                QueryServiceHelper.queryOne("tac_balance", "bizrecordid", blFilter.toArray());
        if (balance != null) {
            String billNo = billId2NumMap.get(balance.getLong("bizrecordid"));
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s：存在往来余额，不允许操作。请删除往来余额后再试。"
                    , "BizRecordGetAccountValitator_4", "fi-tac", new Object[]{}), billNo));
        }
    }

    /**
     * Maps each enabled dimension id to its accounting-item type id, skipping dimensions whose
     * type is 0; getTacAccount uses it to turn an account's dimensions into type ids.
     */
    private Map<Long, Long> getDimensionId2AsstactTypeIdMap() {
        Map<Long, Long> dimId2AsstactTypeIdMap = new HashMap<>(16);
        try (DataSet dimensions =
                QueryServiceHelper.queryDataSet("TacBaseDataHelper", "tac_dimension", "id,asstacttype",
                        new QFilter[]{new QFilter("asstacttype", "!=", 0L), new QFilter("enable",
                                "=", Boolean.TRUE)},
                        null)) {
            for (Row row : dimensions) {
                dimId2AsstactTypeIdMap.put(row.getLong("id"), row.getLong("asstacttype"));
            }
        }
        return dimId2AsstactTypeIdMap;
    }
}
