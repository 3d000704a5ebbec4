// Stand-in for the host platform (kd.bos API): the host's services by interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.executor.LocalJobDispatcher;

public class ServiceFactory {

    private static final Map<Class<?>, Supplier<Object>> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(JobDispatcher.class, LocalJobDispatcher::new);
    }

    private ServiceFactory() {
    }

    /** the service implementing the interface; an interface the stand-in does not serve is an error */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Supplier<Object> supplier = SERVICES.get(serviceClass);
        if (supplier == null) {
            throw new UnsupportedOperationException("the stand-in serves no " + serviceClass.getName());
        }
        return (T) supplier.get();
    }
}
