/*
 * Writes caller-supplied field values back onto tac_balance rows and, for most business keys,
 * refreshes the verification balances and carries them forward to the fields of following nodes.
 * writeBack splits the input into batches and loads each batch with only the fields
 * getBalanceSelector names. writeBackField then assigns every non-id key of a map to the row whose
 * id matches, and each batch is saved once. If isCoverBalance allows, the current node's amount
 * fields feed verifybalance and verifybalbase, which are then copied into each next node's amount
 * fields.
 */
package kd.fi.tac.business.balance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizExecOrderHelper;

public class WriteBackBalanceImpl implements IWriteBackBalance {
    // 回写逻辑：传入map里存在id，其余key为要回写的字段
    @Override
    public void writeBack(String bizKey, List<Map<String, Object>> totalParamList, boolean isForward) {
        if(ObjectUtils.isEmpty(totalParamList))
            return;

        // 更新业务金额
        List<List<Map<String, Object>>> splitParamList = splitList(totalParamList, 10000);
        for(List<Map<String, Object>> paramList : splitParamList) {
            List<Long> balanceIdList = new ArrayList<>(paramList.size());
            for(Map<String, Object> param : paramList) {
                // paramList中id字段为余额表行id
                balanceIdList.add(Long.parseLong(param.get("id").toString()));
            }
            Set<String> selector = getBalanceSelector(paramList, isForward);
            DynamicObject[] Objs = BusinessDataServiceHelper.load("tac_balance", String.join(",", selector),
                    new QFilter[]{new QFilter("id", "in", balanceIdList)});
            // If none of the ids match a row, this batch is skipped and the next batch is processed.
            if(ObjectUtils.isEmpty(Objs))
                continue;

            // Business fields are written before the verification step, so verifybalance is taken
            // from the freshly written amounts rather than the stored ones.
            writeBackField(paramList, Objs, isForward);

            if(isCoverBalance(bizKey)) {
                Map<String, Object> currentNode = BizExecOrderHelper.getCurrentNode(bizKey);
                Object amtFieldKey = currentNode.get("amtFieldKey");
                Object baseamtFieldKey = currentNode.get("baseamtFieldKey");
                // 更新核销余额
                for(DynamicObject obj : Objs) {
                    if(amtFieldKey != null)
                        obj.set("verifybalance", obj.getBigDecimal(amtFieldKey.toString()));
                    if(baseamtFieldKey != null)
                        obj.set("verifybalbase", obj.getBigDecimal(baseamtFieldKey.toString()));
                }
                // Next nodes are looked up once per batch, from the first row's org and book type,
                // and applied to every row of the batch.
                List<Map<String, Object>> nextNodes = BizExecOrderHelper.getNextNodes(Objs[0].getLong("org.id"), Objs[0].getLong("booktype.id"), bizKey);
                for(Map<String, Object> nextNode : nextNodes) {
                    amtFieldKey = nextNode.get("amtFieldKey");
                    baseamtFieldKey = nextNode.get("baseamtFieldKey");
                    for(DynamicObject obj : Objs) {
                        if(amtFieldKey != null)
                            obj.set(amtFieldKey.toString(), obj.getBigDecimal("verifybalance"));
                        if(baseamtFieldKey != null)
                            obj.set(baseamtFieldKey.toString(), obj.getBigDecimal("verifybalbase"));
                    }
                }
            }
            // The updates for each batch are saved in one call.
            SaveServiceHelper.save(Objs);
        }
    }

    protected Set<String> getBalanceSelector(List<Map<String, Object>> paramList, boolean isForward) {
        Set<String> selector = new HashSet<>(5);
        selector.add("org.id");
        selector.add("booktype.id");
        // The verification and org/book type fields are always loaded, because the cover step
        // reads and writes them even when the maps never name them.
        selector.add("verifybalance");
        selector.add("verifybalbase");
        // paramList中的key应该一致
        selector.addAll(paramList.get(0).keySet());

        selector.add("adjbalbase");
        selector.add("rclbalance");
        selector.add("rclbalbase");
        selector.add("offsetbalance");
        selector.add("offsetbalbase");
        selector.add("neb");
        selector.add("nebbase");

        return selector;
    }

    protected void writeBackField(List<Map<String, Object>> paramList, DynamicObject[] objs, boolean isForward) {
        // If two maps share an id, the later one wins; rows without a matching map are left
        // unchanged.
        Map<Long, Map<String, Object>> paramMap = new HashMap<>(paramList.size());
        for(Map<String, Object> param : paramList) {
            long id = Long.parseLong(param.get("id").toString());
            paramMap.put(id, param);
        }
        // 回写业务字段：除id外的key直接赋值到对应字段
        for(DynamicObject obj : objs) {
            long id = obj.getLong("id");
            Map<String, Object> params = paramMap.get(id);
            if(params != null) {
                for(Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if(!"id".equals(key))
                        obj.set(key, entry.getValue());
                }
            }
        }
    }

    protected boolean isCoverBalance(String bizKey) {
        // Only the bad-debt accrual key skips the cover step; any other key, including null,
        // returns true.
        if(TacBizEnum.BADDEBTACCRUE.getValue().equals(bizKey))
            return false;
        return true;
    }

    // 分批，控制sql中in的数量
    private List<List<Map<String, Object>>> splitList(List<Map<String, Object>> paramList, int chunkSize) {
        List<List<Map<String, Object>>> result = new ArrayList<>(5);
        if (paramList == null || paramList.isEmpty()) {
            return result;
        }
        int totalSize = paramList.size();
        // For 25,000 maps and a chunk size of 10,000, i takes 0, 10,000 and 20,000, and the last
        // end is min(30,000, 25,000) = 25,000, giving batches of 10,000, 10,000 and 5,000.
        for(int i = 0; i < totalSize; i += chunkSize) {
            int end = Math.min(i + chunkSize, totalSize);
            // Copying the sublist makes each batch a separate list instead of a view backed by the
            // caller's list.
            result.add(new ArrayList<>(paramList.subList(i, end)));
        }
        return result;
    }
}
