// Stand-in for the host platform (kd.bos API): code rules number new bills. Each entity has its own
// sequence: "<PREFIX>-<6 digits>", PREFIX the entity id after its application prefix in upper case
// (tac_bizverifyrecord -> BIZVERIFYRECORD); the sequence continues after the highest number the
// entity's table already holds.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.apps.CodeRules;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** gives each data entity without a number the next number of the entity's sequence */
    public static void injectNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        CodeRules.injectNumbers(entityNumber, dataEntities);
    }
}
