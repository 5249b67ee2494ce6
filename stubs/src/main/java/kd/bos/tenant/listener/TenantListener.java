// Stand-in for the platform's tenant/account change callback.
package kd.bos.tenant.listener;

public interface TenantListener {

    void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo);

    void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo);

    void onTenantChanged(TenantListenerInfo tenantListenerInfo);
}
