/*
 * Turns the balance rows returned by a subclass into batches and hands each batch to the batch
 * framework. Subclasses supply the per-account dimension fields, the selected columns and the data
 * set. The rows are streamed once and grouped by a key made of the account plus that account's
 * configured dimension values. A new group is detected only by comparing a row's key with the
 * previous row's key, so rows with equal keys must arrive next to each other; groupFields is
 * passed to getBalanceDataSet for that ordering. Whole groups are packed until the batch reaches
 * batchcount rows and are never split across batches.
 */
package kd.fi.tac.business.balance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.business.batchframe.IBatchMainProcessor;
import kd.fi.tac.common.pojo.BatchResult;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.pojo.DimensionGroupKey;

/**
 * <p>抽象的余额表类型批次流水-线程主处理器。
 * <p>按照余额表维度分组，以批次数量为单位整理出批次维度及批次数据并提交给框架执行批次业务。
 *
 */
public abstract class AbsTacBalanceGroupMainProcessor implements IBatchMainProcessor {
    /**
     * <p>核心方法，按科目维度分组整理出批次维度和批次数据，并提交给框架执行
     *
     * @param ctx           该流水运行所需的上下文参数
     * @param param         来自调用者的本次运行的参数
     * @param frameExecutor 框架的批次执行器
     * @return 批量处理结果
     * @throws Exception 异常
     */
    @Override
    public BatchResult inBatchsInLoop(Map<String, Object> ctx, CommonParam param, BatchFrameEngine frameExecutor) throws Exception {

        BatchResult batchResult = new BatchResult();

        // 扩展点：增加业务数据校验点
        this.check(param);

        // 1 查询所有科目对应的维度数据
        Map<Long, List<String>> accountBizDimension = this.getAccountBizDimension(param);
        // An empty configuration stops the run before any balance data is queried.
        if (ObjectUtils.isEmpty(accountBizDimension)) {
            throw new KDBizException(ResManager.loadKDString("未获取到科目对应的维度配置信息。", "AbsTacBalanceGroupMainProcessor_0",
                    "fi-tac", new Object[0]));
        }
        // 2 获取所有配置的所有的维度fId，整理出余额表的分组字段
        List<String> groupFields = this.getGroupFields(accountBizDimension);

        // 3 查询所有的业务数据并按照科目维度分组
        // 3.1 一次性获取所有的业务数据
        Set<String> balanceSelector = this.getBalanceSelector(param);
        DataSet balanceDataSet = this.getBalanceDataSet(param, balanceSelector, groupFields);
        try {
        RowMeta rowMeta = balanceDataSet.getRowMeta();
        // 3.2 按照维度分组
        int batchCount = (int) ctx.get("batchcount");
        Map<DimensionGroupKey, List<Map<String, Object>>> batchData = new LinkedHashMap<>(16);
        DimensionGroupKey currentKey = null;
        List<Map<String, Object>> currentValues = null;
        Iterator<Row> iterator = balanceDataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long accountId = row.getLong("account");
            // Accounts with no configured dimensions are grouped by account alone.
            List<String> dimensionFields = accountBizDimension.getOrDefault(accountId, new ArrayList<>(8));
            DimensionGroupKey groupKey = new DimensionGroupKey();
            groupKey.put("account", accountId);
            for (String field : dimensionFields) {
                groupKey.put(field, row.get(field));
            }
            // Every selected column is copied into the row map, keyed by column name.
            Map<String, Object> balanceInfo = this.genBalanceInfo(row, rowMeta);
            if (currentKey == null) {
                currentKey = groupKey;
                currentValues = new ArrayList<>();
                currentValues.add(balanceInfo);
            } else {
                // 分组不一致
                if (!currentKey.equals(groupKey)) {
                    // 1. 若尚无已打包数据，先放入上一组
                    if (batchData.isEmpty()) {
                        // The first group is placed in the batch on its own. For example, with
                        // batchcount 100 and a first group of 150 rows, it is submitted
                        // immediately as a 150-row batch.
                        batchData.put(currentKey, currentValues);
                        // 查看上一组行数是否已达批次数量
                        if (currentValues.size() >= batchCount) {
                            // 满批次
                            frameExecutor.executeBatch(param, batchData, currentValues.size(), false);
                            batchData = new HashMap<>(16);
                        }
                    } else {
                        // 若已打包的总行数加上一组的行数达到批次数量，将上一组加入后提交为一批
                        if (batchData.values().stream().mapToInt(List::size).sum() + currentValues.size() >= batchCount) {
                            // 满批次，直接提交
                            batchData.put(currentKey, currentValues);
                            frameExecutor.executeBatch(param, batchData, batchData.values().stream().mapToInt(List::size).sum(), false);
                            // Starts an empty batch for the groups that follow.
                            batchData = new HashMap<>(16);
                        } else {
                            // 否则没满批次，加入批次内容，等待下一组
                            batchData.put(currentKey, currentValues);
                        }
                    }
                    // The row that broke the previous group becomes the first row of the new
                    // group.
                    currentKey = groupKey;
                    currentValues = new ArrayList<>(10);
                    currentValues.add(balanceInfo);
                } else {
                    currentValues.add(balanceInfo);
                }

            }
        }
        // 3.3 最后一组打包
        if (!batchData.containsKey(currentKey) && !ObjectUtils.isEmpty(currentValues)) {
            // Adds the group still being collected when the rows run out. If the data set was
            // empty, currentValues is null and nothing is added.
            batchData.put(currentKey, currentValues);
        }
        if (!batchData.isEmpty()) {
            // The remainder is always submitted as the last batch, even when it is smaller than
            // batchcount.
            frameExecutor.executeBatch(param, batchData, batchData.values().stream().mapToInt(List::size).sum(), true);
        }
        } finally {
            balanceDataSet.close();
        }

        return batchResult;
    }

    @Override
    public String getLockKey(CommonParam param) {
        Long orgId = param.getLong("org");
        Long bookTypeId = param.getLong("booktype");
        // One lock per organisation and book type: org 1001 with book type 2 gives "1001_2".
        return orgId + "_" + bookTypeId;
    }

    @Override
    public boolean isIdempotent(CommonParam param) {
        // The run is declared not idempotent.
        return false;
    }

    /**
     * 扩展点：获取业务数据总数
     *
     * @param param 来自调用者的本次运行的参数
     * @return 本次需要处理的业务数据总行数
     */
    @Override
    public abstract int getTotalCount(CommonParam param);


    /**
     * 扩展点：增加业务数据校验点
     *
     * @param param 来自调用者的本次运行的参数
     */
    protected void check(CommonParam param) {

    }

    /**
     * 抽象方法：获取维度配置信息
     *
     * @param param 参数
     * @return k-v中的key为科目ID，value为list<string>，即按照顺序排好所有维度fid
     */
    protected abstract Map<Long, List<String>> getAccountBizDimension(CommonParam param);


    /**
     * 抽象方法：获取余额表字段
     *
     * @param param 参数
     * @return 余额表查询字段
     */
    protected abstract Set<String> getBalanceSelector(CommonParam param);

    /**
     * 抽象方法：获取余额表数据
     *
     * @param param             参数
     * @param balanceSelector   查询字段
     * @param groupFields       分组字段
     * @return dataSet
     */
    protected abstract DataSet getBalanceDataSet(CommonParam param, Set<String> balanceSelector, List<String> groupFields);


    /**
     * Copies each column by index, so the map has one entry per column of rowMeta.
     */
    private Map<String, Object> genBalanceInfo(Row row, RowMeta rowMeta) {
        int fieldCount = rowMeta.getFieldCount();
        // 用于存放每一个字段的信息
        Map<String, Object> balanceInfo = new HashMap<>(fieldCount);
        for (int i = 0; i < fieldCount; i++) {
            String fieldName = rowMeta.getFieldName(i);
            Object value = row.get(i);
            balanceInfo.put(fieldName, value);
        }
        return balanceInfo;
    }


    /**
     * Puts account first, then each dimension field once, in the order it is first met while
     * walking the config map's values; that order depends on the map's iteration order.
     */
    private List<String> getGroupFields(Map<Long, List<String>> accountBizDimension) {
        // 用于存放查询字段，以及分组排序字段
        List<String> groupFields = new ArrayList<>(5);
        // 先添加科目，第一个排序
        groupFields.add("account");
        // Fields shared by several accounts are kept only once, so every account's dimensions are
        // present in the query and the sort.
        for (Collection<String> fields : accountBizDimension.values()) {
            for (String field : fields) {
                if (!groupFields.contains(field)) {
                    groupFields.add(field);
                }
            }
        }
        return groupFields;
    }
}
