// Stand-in for the platform's DispatchServiceHelper: calls a method of the service class that the
// metadata registers for cloud, application and service name ("scm/pbd/PurDataHandleService").
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.host.Metadata;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String name = cloudId + "/" + appId + "/" + serviceName;
        String className = Metadata.service(name);
        if (className == null) {
            throw new IllegalStateException("service " + name + " is not in the metadata");
        }
        Object service = Metadata.instance(className);
        // Picks the first public method matching name and argument count and runs it in-process;
        // the platform dispatches to the registered microservice.
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("service " + name + " has no method " + methodName);
    }
}
