// Stand-in for the platform's node-to-node RPC: runs the public static method className.methodName(args) on the
// node ip:rpcPort. The node list (ServiceInfoFactory) holds only this node, so a call to it runs here by
// reflection; a call to any other address fails, as there is no transport to other nodes.
package kd.bos.service.invoke.endpoint;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

public class EndPointInvokeServiceHelper {

    private EndPointInvokeServiceHelper() {
    }

    public static Object invoke(String ip, int rpcPort, String className, String methodName, Object[] args) {
        ServiceInfo self = ServiceInfoFactory.get().self();
        if (!self.getIp().equals(ip) || self.getRpcPort() != rpcPort) {
            throw new IllegalStateException("no RPC route to " + ip + ":" + rpcPort + ", only this node ("
                    + self.getIp() + ":" + self.getRpcPort() + ") is served");
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        Method method = findStaticMethod(className, methodName, callArgs);
        try {
            return method.invoke(null, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(className + "." + methodName + " failed", cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(className + "." + methodName + " is not accessible", e);
        }
    }

    private static Method findStaticMethod(String className, String methodName, Object[] args) {
        Class<?> type;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            type = Class.forName(className, true, loader != null ? loader : EndPointInvokeServiceHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no public static " + className + "." + methodName + " for " + args.length + " argument(s)");
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> param = params[i];
            if (args[i] == null) {
                if (param.isPrimitive()) {
                    return false;
                }
            } else if (!MethodType.methodType(param).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
