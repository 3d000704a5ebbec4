/*
 * A scheduled task that resolves comma-separated org numbers and a JSON booktype parameter to the
 * tac books that already have a start period. It then gives the "getbalance" batch engine one
 * parameter set per book. For a book marked finish, the parameters point at its current period
 * with isperiod "false". Any other book is given its start period, as both startperiod and period,
 * with isperiod "true". In both cases begindate and enddate come from that chosen period. When no
 * book qualifies, the task logs and returns without starting the engine.
 */
package kd.fi.tac.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 获取往来余额
 * 主要是定时调用对应的接口
 * param {"org":"104,105","booktype":"{'id':'12520085736816640','name':'标准账簿'}"}
 */
public class GetTacBalanceTask extends AbstractTask {


    /**
     * The logger is built from VerifySchemeExecuteTask, so entries from this task appear under
     * that class name.
     */
    private  static  final Log logger = LogFactory.getLog(VerifySchemeExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        logger.info(" GetTacBalanceTask execute param: {}",param);

        // 参数校验
        String orgIdNumStr = (String)param.get("org");
        if(CommonUtils.isEmpty(orgIdNumStr)){
            throw new KDBizException(ResManager.loadKDString("请传入核算组织。","GetTacBalanceTask_0","fi-tac"));
        }
        // Unmatched org numbers are dropped, so a wrong number only shrinks the set of books.
        List<Long> orgIds = this.queryOrgIds(orgIdNumStr);

        // 账簿类型获取
        String bookType = (String)param.get("booktype");
        if(CommonUtils.isEmpty(bookType)){
            throw new KDBizException(ResManager.loadKDString("请传入账簿类型。","GetTacBalanceTask_1","fi-tac"));
        }

        // booktype must be JSON object text as in the class comment; only "id" is read, and a
        // string id such as '12520085736816640' is converted to Long by getLong.
        JSONObject returnJson = JSON.parseObject(bookType);
        Long bookTypeId = returnJson.getLong("id");
        // 已经设置了期初期间的往来账簿
        Map<Long,DynamicObject> bookMap = BookHelper.getHadSetPeriodBook(orgIds,bookTypeId);
        if(bookMap.isEmpty()) {
            logger.info("no tac book");
            return;
        }
        this.getBalance(bookMap);
    }

    /**
     * 计算非期间往来余额
     * @param bookMap
     */
    private void getBalance(Map<Long, DynamicObject> bookMap){

        // 开始拉取非期间余额取任务调度
        BatchFrameEngine engine = new BatchFrameEngine("getbalance");

        List<CommonParam> paramList = new ArrayList<>(16);
        for(Map.Entry<Long,DynamicObject> entrySet : bookMap.entrySet()){
           Long orgId = entrySet.getKey();
           DynamicObject book = entrySet.getValue();

           // 基本参数
           Long periodTypeId = book.getLong("periodtype.id");
           DynamicObject startPeriod = book.getDynamicObject("startperiod");
           // startperiod is read for both branches, so a book missing it would fail here; the
           // helper is meant to return only books that have one set.
           Long startPeriodId = startPeriod.getLong("id");

           CommonParam param = new CommonParam();
           param.put("org",orgId);
           param.put("booktype",book.getLong("booktype.id"));
           param.put("periodtype",periodTypeId);

           // 已经结账的往来账簿，获取非期间余额
           if(book.getBoolean("finish")){
               // A finished book must have curperiod set, because its id and dates are read
               // directly.
               DynamicObject period = book.getDynamicObject("curperiod");

               Long periodId = period.getLong("id");
               Date beginDate = period.getDate("begindate");
               Date endDate = period.getDate("enddate");

               param.put("startperiod",startPeriodId);
               // isperiod is passed as the strings "false" and "true", not as Boolean values.
               param.put("isperiod","false");
               param.put("period",periodId);
               param.put("begindate",beginDate);
               param.put("enddate",endDate);
           }
           // 期间余额
           else{
               param.put("startperiod",startPeriodId);
               param.put("isperiod","true");
               param.put("period",startPeriodId);

               Date beginDate = startPeriod.getDate("begindate");
               Date endDate = startPeriod.getDate("enddate");

               param.put("begindate",beginDate);
               param.put("enddate",endDate);
           }

           paramList.add(param);
        }

        // 开始拉取
        try {
            // One engine call covers every book; on failure the message is logged and rethrown, so
            // the whole task fails.
            engine.process(paramList);
        } catch (Exception e) {
            logger.error("getAccount error",e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     *  根据核算组织编码(","分隔)，查询核算组织id
     * @param orgNums
     * @return
     */
    private List<Long> queryOrgIds(String orgNums){
        List<Long> orgIds = new ArrayList<>(16);
        // The parts are not trimmed, so spaces after commas stop those numbers from matching.
        List<String> orgNumList = Arrays.asList(orgNums.split(","));
        QFilter filter = new QFilter("number","in",orgNumList);
        DataSet orgs = QueryServiceHelper.queryDataSet("GetTacBalanceTask","bos_org","id",filter.toArray(),null);
        try {
            for(Row row : orgs){
                orgIds.add(row.getLong("id"));
            }
        } finally {
            orgs.close();
        }

        return orgIds;
    }
}
