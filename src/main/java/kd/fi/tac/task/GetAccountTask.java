/*
 * A scheduled task that reads comma-separated org numbers and start and end date strings from the
 * task parameters. It resolves the numbers to org ids and gives the "getaccount" batch engine one
 * parameter set per org, each with the same date range. Dates are parsed as yyyy-MM-dd and passed
 * through DateUtils.getDataFormat with a start or end flag. Any engine failure is rethrown as a
 * KDBizException that carries only the original message.
 */
package kd.fi.tac.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.DateUtils;

/**
 *  取发生额任务
 */
public class GetAccountTask extends AbstractTask {

    /**
     * The logger is built from VerifySchemeExecuteTask, so entries from this task appear under
     * that class name.
     */
    private  static  final Log logger = LogFactory.getLog(VerifySchemeExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        logger.info(" GetAccountTask execute param: {}",param);

        // 参数校验
        String orgIdNumStr = (String)param.get("org");
        if(CommonUtils.isEmpty(orgIdNumStr)){
             throw new KDBizException(ResManager.loadKDString("请传入核算组织。","GetAccountTask_0","fi-tac"));
        }
        // Numbers with no matching bos_org row are dropped without error; if none match, the
        // engine receives an empty list.
        List<Long> orgIds = this.queryOrgIds(orgIdNumStr);

        String startDateStr = (String)param.get("startdate");
        String endDateStr = (String)param.get("enddate");
        if(CommonUtils.isEmpty(startDateStr) || CommonUtils.isEmpty(endDateStr)) {
            throw new KDBizException(ResManager.loadKDString("获取科目的调度需要设置开始日期和结束日期，请检查。","GetAccountTask_1","fi-tac"));
        }
        Date startDate = this.getDate(startDateStr,true);
        Date endDate = this.getDate(endDateStr,false);
        // getDate throws on an unparseable string instead of returning null, so this return is
        // reached only when DateUtils.getDataFormat yields null.
        if(startDate == null || endDate == null){
            return;
        }

        // 开始拉取发生额任务调度
        BatchFrameEngine engine = new BatchFrameEngine("getaccount");

        List<CommonParam> paramList = new ArrayList<>(16);
        for(Long orgId : orgIds) {
            CommonParam cparam = new CommonParam();
            cparam.put("org",orgId);
            cparam.put("startdate",startDate);
            cparam.put("enddate",endDate);
            paramList.add(cparam);
        }
        // 开始拉取
        try{
             // All orgs go to the engine in one call, so the engine decides how they are split
             // into batches.
             engine.process(paramList);
        }
        catch(Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }


    /**
     *  根据核算组织编码(","分隔)，查询核算组织id
     * @param orgNums
     * @return
     */
    private List<Long> queryOrgIds(String orgNums){

        List<Long> orgIds = new ArrayList<>(16);
        // The parts are not trimmed, so "104, 105" looks up " 105" with its leading space and
        // finds no org.
        List<String> orgNumList = Arrays.asList(orgNums.split(","));
        QFilter filter = new QFilter("number","in",orgNumList);
        try (DataSet orgs = QueryServiceHelper.queryDataSet("GetTacBalanceTask","bos_org","id",filter.toArray(),null)) {
            for(Row row : orgs){
                orgIds.add(row.getLong("id"));
            }
        }

        return orgIds;
    }

    /**
     *  转成对应时间
     * @param dateStr
     * @param isStart
     * @return
     */
    private Date getDate(String dateStr,boolean isStart){
        // A new SimpleDateFormat is made on each call because the class keeps mutable parse state
        // and is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
           return  DateUtils.getDataFormat(format.parse(dateStr),isStart);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
