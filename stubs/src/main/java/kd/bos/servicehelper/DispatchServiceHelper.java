// Stand-in for the host platform (kd.bos API): calls a service of another application by cloud, app,
// service and method name; the services the stand-in has are those of kd.host.apps.BizServices.
package kd.bos.servicehelper;

import kd.host.apps.BizServices;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return BizServices.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
