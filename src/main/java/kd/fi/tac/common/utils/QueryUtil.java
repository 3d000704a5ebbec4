/*
 * Loads rows of an entity by a list of bill ids, filtered on the id field plus any extra filters,
 * and can sort the result. Short lists go through one ordinary query. A list longer than the batch
 * size is cut into batches, each batch becomes its own ORM input, and all of them run in one AlgoX
 * job, whose output is read back as a single DataSet. Sorting happens after loading on both paths,
 * so the order does not depend on which path ran.
 */
package kd.fi.tac.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.ParamInfoHelper;

public class QueryUtil {

    public static DataSet getDataSetByBillId(String entity, String selector, List<Long> billIdList, String orderBy){
        return getDataSetByBillId(entity,selector,billIdList,orderBy,null);
    }

    /**
     * The batch size comes from the custom parameter queryBatchIdCount, or 10000 when it is not
     * set; a value that is not an integer makes parseInt throw. For example, 25000 ids with the
     * default size give three batches of 10000, 10000 and 5000.
     */
    public static DataSet getDataSetByBillId(String entity, String selector, List<Long> billIdList,String orderBy,
                                             List<QFilter> otherFilters){
        Object queryBatchIdCount = ParamInfoHelper.getCustomParameter("queryBatchIdCount");
        int batchSize = (queryBatchIdCount == null)?10000:Integer.parseInt(queryBatchIdCount.toString());
        // A list whose size equals the batch size still takes the single-query path; only a larger
        // list is split.
        if(billIdList != null && billIdList.size() > batchSize){
           List<List<Long>> batches = batchList(billIdList, batchSize);
            List<OrmInput> ormInputList = new ArrayList<>(batches.size());
            for (List<Long> batchId : batches) {
                List<QFilter> filters = new ArrayList<>(2);
                // Every batch gets the same extra filters, so all batch inputs select the same
                // kind of row and differ only in their ids.
                filters.add(new QFilter("id","in",batchId));
                if (!ObjectUtils.isEmpty(otherFilters)) {
                    filters.addAll(otherFilters);
                }
                ormInputList.add(new OrmInput("getDataSetById", entity, selector,filters.toArray(new QFilter[0])));
            }
            DataSet dataSet = queryDataSetByAlgoX(ormInputList.toArray(new Input[0]));
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(orderBy)){
                // Sort fields are given as one comma-separated string and are split into the
                // separate field names that orderBy needs.
                dataSet = dataSet.orderBy(orderBy.split(","));
            }
            return dataSet;
        }else{
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("id","in",billIdList));
            if (!ObjectUtils.isEmpty(otherFilters)) {
                filters.addAll(otherFilters);
            }
            // The empty order string means the database query itself is unsorted; any sorting
            // happens only in the orderBy step after it.
            DataSet dataSet = QueryServiceHelper.queryDataSet("getDataSetById", entity, selector,
                    filters.toArray(new QFilter[0]), "");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(orderBy)){
                dataSet = dataSet.orderBy(orderBy.split(","));
            }
            return dataSet;
        }


    }

    /**
     * Runs every input in one job session and gives the output an id, so the rows can be read back
     * once the job is done. The commit waits at most 300 seconds before the DataSet is read.
     */
    private static DataSet queryDataSetByAlgoX(Input[] inputs){
        JobSession session = AlgoX.createSession("queryDataSetByAlgoX");
        DataSetX dataSetX = session.fromInput(inputs);
        DataSetOutput out = new DataSetOutput(dataSetX.getRowMeta());
        String id = out.getId();
        dataSetX.output(out);
        session.commit(300, TimeUnit.SECONDS);
        DataSet dataSet = session.readDataSet(id);
        return dataSet;
    }





    /**
     * Each batch copies its part of the list, so no batch is a live view on the source list. A
     * final batch shorter than batchSize holds the remainder.
     */
    private static List<List<Long>> batchList(List<Long> sourceList, int batchSize){
        List<List<Long>> batchList = new ArrayList<>(10);
        for (int i = 0; i < sourceList.size(); i+=batchSize) {
            int end = Math.min(sourceList.size(), i+batchSize);
            List<Long> part = new ArrayList<>(sourceList.subList(i,end));
            batchList.add(part);
        }
        return batchList;
    }
}
