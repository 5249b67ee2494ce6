// Stand-in for the platform's tenant listener registry. The accounts of this environment are a fixed setting
// (see AccountUtils), so they never change at runtime: a listener would never be called, and is not kept.
package kd.bos.tenant.listener;

public class TenantListenerManager {

    private TenantListenerManager() {
    }

    public static void addTenantListener(TenantListener listener) {
    }
}
