// Stand-in for the platform's per-thread request context (tenant, account, trace id, user agent).
// It travels inside every kd.bos.mq.support.Message through Hessian, so it is a plain Serializable
// bean with a no-arg constructor and String fields only.
// A context made by create(...) takes its tenant and account from these system properties:
//   tenantId   (default "default")
//   accountId  (default "default")
//   tenantCode (default: the tenant id)
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String tenantCode;
    private String traceId;
    private String userAgent;

    public RequestContext() {
    }

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            current.remove();
        } else {
            current.set(rc);
        }
    }

    public static RequestContext create(boolean setAsCurrent) {
        RequestContext rc = new RequestContext();
        rc.tenantId = System.getProperty("tenantId", "default");
        rc.accountId = System.getProperty("accountId", "default");
        rc.tenantCode = System.getProperty("tenantCode", rc.tenantId);
        if (setAsCurrent) {
            set(rc);
        }
        return rc;
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = get();
        return rc != null ? rc : create(true);
    }

    // A detached copy, so a message keeps the values of the moment it was published.
    RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.tenantCode = tenantCode;
        rc.traceId = traceId;
        rc.userAgent = userAgent;
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return "RequestContext[tenantId=" + tenantId + ", accountId=" + accountId + ", tenantCode=" + tenantCode
                + ", traceId=" + traceId + ", userAgent=" + userAgent + "]";
    }
}
