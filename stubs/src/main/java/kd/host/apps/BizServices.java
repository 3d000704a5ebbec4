// Stand-in for the host platform: the services of other applications that DispatchServiceHelper
// reaches, by "cloud/app/service"; a method is found by name and number of arguments.
package kd.host.apps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BizServices {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("fi/frm/ReconciliationService", new ReconciliationService());
    }

    private BizServices() {
    }

    public static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        // Only the reconciliation service is registered here, so any other cloud/app/service key
        // throws UnsupportedOperationException, whereas the platform's dispatch reaches the
        // services of any deployed application.
        if (service == null) {
            throw new UnsupportedOperationException("no service " + cloudId + "/" + appId + "/" + serviceName
                    + " in the host stand-in");
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new UnsupportedOperationException("no method " + methodName + " with " + args.length
                + " arguments on service " + serviceName);
    }
}
