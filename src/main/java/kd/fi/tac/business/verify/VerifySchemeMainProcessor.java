/*
 * Main batch processor for running a verification scheme. It loads the scheme, resolves the
 * executing user, and sorts each organization entry into no-permission, book-not-enabled, or
 * runnable. For the first two groups it writes one error log entry per rule; each runnable entry
 * is submitted to BatchFrameEngine as its own batch, with the last one flagged. A single verify
 * log object is shared by every batch through the batch data map. Its status is set and it is
 * saved in finally, whether or not the loop throws; runs lock per scheme id.
 */
package kd.fi.tac.business.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.business.batchframe.IBatchMainProcessor;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.OrgHelper;
import kd.fi.tac.common.helper.VerifyLogHelper;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.utils.CommonUtils;

public class VerifySchemeMainProcessor implements IBatchMainProcessor {

    /**
     * 日志对象
     */
    protected static final Log logger = LogFactory.getLog(VerifySchemeMainProcessor.class);

    @Override
    public BatchResult inBatchsInLoop(Map<String, Object> ctx, CommonParam param, BatchFrameEngine batchFrameEngine) throws Exception {
        /* 1.获取基础数据 */
        long schemeId = param.getLong("schemeId");
        // The cast unboxes directly, so param must carry isManual as a Boolean.
        boolean isManual = (Boolean)param.get("isManual");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "tac_verifyscheme");
        Long userId = getUserId(isManual, scheme);
        // Organizations the executing user is authorized for on tac_verifyscheme; the permission
        // item string is passed as given.
        List<Long> authorizedOrgIds = OrgHelper.getAuthorizedBankOrgIds(userId, "tac", "tac_verifyscheme",
                "/O6=C3IJCQI8");
        // Created before the try so the finally block can always set its status and save it.
        DynamicObject verifyLog = VerifyLogHelper.newVerifyLog4Scheme(userId, scheme);

        try {
            DynamicObjectCollection ruleEntries = scheme.getDynamicObjectCollection("ruleentry");
            DynamicObjectCollection orgEntries = scheme.getDynamicObjectCollection("orgentry");
            // 方案中配置的所有组织
            Set<Long> orgIds = orgEntries.stream().map(orgentrg -> orgentrg.getLong("org.id")).collect(Collectors.toSet());
            // 2.拿到组织对应的往来账簿，组织+账簿类型 能唯一确定一个账簿
            Map<String, DynamicObject> tacBooks = BookHelper.getTacBooks(orgIds, true);

            List<DynamicObject> needExeVerifyOrgEntrys = new ArrayList<>(orgEntries.size());
            List<DynamicObject> notHasVerifyPermOrgEntrys = new ArrayList<>(orgEntries.size());
            List<DynamicObject> tacBookUnEnableEntrys = new ArrayList<>(orgEntries.size());

            for (DynamicObject orgEntry : orgEntries) {
                long orgId = orgEntry.getLong("org.id");
                long bookTypeId = orgEntry.getLong("booktype.id");
                // Book map key is orgId_bookTypeId, e.g. "100_7"; no entry means the book is not
                // enabled.
                DynamicObject tacBook = tacBooks.get(orgId + "_" + bookTypeId);
                // Permission is checked first, so an unauthorized org with no book is reported
                // only as lacking permission.
                if (!authorizedOrgIds.contains(orgId)) {
                    notHasVerifyPermOrgEntrys.add(orgEntry);
                } else if (CommonUtils.isEmpty(tacBook)) {
                    tacBookUnEnableEntrys.add(orgEntry);
                } else {
                    needExeVerifyOrgEntrys.add(orgEntry);
                }
            }

            // 记录无核销权限的日志
            for (DynamicObject orgEntry : notHasVerifyPermOrgEntrys) {
                long orgId = orgEntry.getLong("org.id");
                long bookTypeId = orgEntry.getLong("booktype.id");
                // One error entry per rule entry: 2 unauthorized orgs and 3 rules give 6 entries.
                for (DynamicObject ruleEntry : ruleEntries) {
                    DynamicObject entryLog = VerifyLogHelper.newLogEntry(verifyLog, ruleEntry.getString("verifyrelation"), orgId,
                            bookTypeId);
                    String errorMessage = ResManager.loadKDString("无核销方案的核销权限，核销失败。", "VerifySchemeMainProcessor_0", "fi-tac", new Object[0]);
                    VerifyLogHelper.setErrMessage(entryLog, errorMessage);
                }
            }

            // 记录账簿不启用的日志
            for (DynamicObject orgEntry : tacBookUnEnableEntrys) {
                long orgId = orgEntry.getLong("org.id");
                long bookTypeId = orgEntry.getLong("booktype.id");
                for (DynamicObject ruleEntry : ruleEntries) {
                    DynamicObject entryLog = VerifyLogHelper.newLogEntry(verifyLog, ruleEntry.getString("verifyrelation"), orgId,
                            bookTypeId);
                    String errorMessage = ResManager.loadKDString("往来账簿未启用，核销失败。", "VerifySchemeMainProcessor_2", "fi-tac", new Object[0]);
                    VerifyLogHelper.setErrMessage(entryLog, errorMessage);
                }
            }

            // An index loop is used so the final runnable entry can be flagged; with no runnable
            // entries no batch is executed.
            for (int i = 0; i < needExeVerifyOrgEntrys.size(); i++) {
                boolean isLastBatch = false;
                if (i == needExeVerifyOrgEntrys.size() - 1) {
                    isLastBatch = true;
                }

                DynamicObject org = needExeVerifyOrgEntrys.get(i).getDynamicObject("org");
                DynamicObject bookType = needExeVerifyOrgEntrys.get(i).getDynamicObject("booktype");
                String orgName = needExeVerifyOrgEntrys.get(i).getString("org.name");
                String bookTypeName = needExeVerifyOrgEntrys.get(i).getString("booktype.name");
                // Each batch gets its own map, but ruleEntries and verifyLog are the same
                // instances every time, so batches write into the one shared log.
                Map<String, Object> batchDataMap = new HashMap<>(8);
                batchDataMap.put("org", org);
                batchDataMap.put("bookType", bookType);
                // 所有核销规则
                batchDataMap.put("ruleEntries", ruleEntries);
                // 核销日志
                batchDataMap.put("verifyLog", verifyLog);
                // 执行人
                batchDataMap.put("userId", userId);
                // param is shared across iterations; orgName and bookTypeName are overwritten
                // before each executeBatch call, which receives the values current at that call.
                param.put("orgName", orgName);
                param.put("bookTypeName", bookTypeName);
                // 调用框架提供的分批执行方法
                batchFrameEngine.executeBatch(param, batchDataMap, 1, isLastBatch);
            }
        } catch (Exception e) {
            // Logs and rethrows so the engine still sees the failure after finally saves the log.
            logger.error("VerifySchemeService.execute() error", e);
            throw e;
        } finally {
            // Status is set before saving, so the saved log carries the final state on success or
            // failure.
            VerifyLogHelper.setExecuteStatus(verifyLog);
            VerifyLogHelper.saveVerifyLog4Scheme(verifyLog);
        }
        // Returns an empty result; outcomes are recorded in the verify log.
        return new BatchResult();
    }

    /**
     * Nothing is undone here; the verify log saved in finally stays in place.
     */
    @Override
    public void rollback(Map<String, Object> ctx, CommonParam param) {

    }

    @Override
    public int getTotalCount(CommonParam param) {
        // Reports zero as the total count.
        return 0;
    }

    @Override
    public boolean isIdempotent(CommonParam param) {
        // Declares runs non-idempotent.
        return false;
    }

    @Override
    public String getTaskDesc(CommonParam param) {
        // The description shows the scheme name taken from param "name".
        return ResManager.loadKDString("方案名称：%s", "VerifySchemeMainProcessor_1", "fi-tac",
                new Object[]{param.getString("name")});
    }

    /**
     * Scheme id 42 gives "verifySchemeId_42", so concurrent runs of one scheme share a lock while
     * different schemes do not.
     */
    @Override
    public String getLockKey(CommonParam param) {
        // 按核销方案加锁
        return "verifySchemeId_" + param.getLong("schemeId");
    }

    /**
     * 获取执行人id
     *
     * @param isManual 是否手动执行
     * @param scheme 核销方案
     * @return 执行人id
     */
    private Long getUserId(boolean isManual, DynamicObject scheme) {
        // A manual run uses the current request user; a scheduled run uses the executor configured
        // on the scheme.
        Long userId;
        if (isManual) {
            // 手动执行，取当前用户
            userId = RequestContext.get().getCurrUserId();
        } else {
            // 自动执行，取方案执行人
            userId = scheme.getLong("executor.id");
        }
        return userId;
    }
}
