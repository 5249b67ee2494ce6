// Stand-in for the platform's "run as this tenant/account" helper: while the returned AutoCloseable is
// open the thread's RequestContext is one for that tenant and account (so routes resolve to the account's
// database); closing it restores the previous context.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {

    private final String tenantId;

    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext rc = RequestContext.create(false);
        if (tenantId != null && !tenantId.equals(rc.getTenantId())) {
            rc.setTenantCode(tenantId);
        }
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        RequestContext.set(rc);
        return () -> RequestContext.set(previous);
    }
}
