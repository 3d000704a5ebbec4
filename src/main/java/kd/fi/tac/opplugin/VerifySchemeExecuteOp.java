/*
 * Starts the batch run of verification schemes after the execute operation's transaction ends.
 * Only schemes whose enable field is "1" are queued, each as a CommonParam with its id, name and a
 * manual flag. The list is processed by a BatchFrameEngine on a thread pool, so the operation
 * returns without waiting for it.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.threads.ThreadPools;
import kd.fi.tac.business.batchframe.BatchFrameEngine;
import kd.fi.tac.common.pojo.CommonParam;
import kd.fi.tac.opplugin.validator.VerifySchemeLockValidator;

/**
 * 异步执行已启用的方案
 */
public class VerifySchemeExecuteOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VerifySchemeLockValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        Map<String, String> isManualStr = this.getOption().getVariables();
        // Any value for the isManual option variable, even "true", makes isManual false; only its
        // absence keeps the default of true.
        boolean isManual = true;
        if (isManualStr.get("isManual") != null) {
            isManual = false;
        }
        List<CommonParam> paramList = new ArrayList<>(entities.length);
        for (DynamicObject scheme : entities) {
            boolean isExecute = "1".equals(scheme.getString("enable"));
            if (isExecute) {
                CommonParam param = new CommonParam();
                param.put("schemeId", scheme.getLong("id"));
                param.put("isManual", isManual);
                param.put("name", scheme.getString("name"));
                paramList.add(param);
            }
        }
        // paramList is built before the task is submitted and is only read inside it. An empty
        // list is still handed to the engine.
        ThreadPools.executeOnceIncludeRequestContext("VerifySchemeExecuteOp", () -> {
            try {
                BatchFrameEngine batchFrameEngine = new BatchFrameEngine("verifyScheme");
                batchFrameEngine.process(paramList);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new KDException(ex.getMessage());
            }
        });
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("enable");
        fieldKeys.add("name");
    }



}
