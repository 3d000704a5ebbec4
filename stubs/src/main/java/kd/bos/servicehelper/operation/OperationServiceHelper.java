// Stand-in for the host platform (kd.bos API): runs an operation bound in an entity's metadata.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.host.ops.Operations;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** runs the operation on these rows as they are */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    /** loads the rows with these primary keys and runs the operation on them */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        return Operations.execute(operationKey, entityNumber, pkIds, option);
    }
}
