// Stand-in for the platform's data-centre account: a tenant id and an account id.
package kd.bos.dc.api.model;

public class Account {

    private final String tenantId;
    private final String accountId;

    public Account(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return tenantId + ":" + accountId;
    }
}
