/*
 * A scheduled task that runs the doverify operation on one tac_verifyscheme, chosen by the
 * schemeId task parameter. It sets the option isManual to "false" and hands the result to
 * TacHelper.assertResult. The scheme is loaded first only to check that it exists, and a missing
 * scheme ends the task without error.
 */
package kd.fi.tac.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.tac.common.helper.TacHelper;

/**
 * 定时任务的方式执行核销方案
 */
public class VerifySchemeExecuteTask extends AbstractTask {

    private  static  final Log logger = LogFactory.getLog(VerifySchemeExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info(" VerifySchemeExecuteTask execute param: {}",paramMap);

        // The parameter must already be a Long; an Integer or String value makes this cast throw
        // ClassCastException.
        Long schemeId = (Long)paramMap.get("schemeId");
        this.executeScheme(schemeId);
    }


    private void executeScheme(Long schemeId){

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId,"tac_verifyscheme");
        if(scheme != null){
            OperateOption option = OperateOption.create();
            option.setVariableValue("isManual","false");
            // The operation is run by id rather than with the loaded object, so it works on the
            // stored scheme state.
            OperationResult result = OperationServiceHelper.executeOperate("doverify","tac_verifyscheme",new Object[]{schemeId},option);
            TacHelper.assertResult(result);
        }
    }
}
