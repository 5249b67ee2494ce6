// Stand-in for the pigeon server's request-context helpers: install the context of an account (so its
// database is the current one), a context for node-to-node calls, or a given context.
package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.RequestContextInfo;

public class PigeonRequestContextUtil {

    public static void createDbRequestContext(String tenantId, String accountId) {
        new RequestContextInfo(tenantId, accountId).setupThreadRequestContext();
    }

    // A copy of the thread's context (or the default one), made current.
    public static void createRpcRequestContext() {
        RequestContext.set(RequestContextCreator.createForMQ());
    }

    public static void set(RequestContext rc) {
        RequestContext.set(rc);
    }
}
