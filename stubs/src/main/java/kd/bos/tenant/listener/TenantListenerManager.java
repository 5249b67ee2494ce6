// Stand-in for the platform's tenant listener registry. The accounts of this environment are a fixed setting
// (see AccountUtils), so they never change at runtime: the listeners are kept and never called.
package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TenantListenerManager {

    private static final List<TenantListener> LISTENERS = new CopyOnWriteArrayList<>();

    private TenantListenerManager() {
    }

    public static void addTenantListener(TenantListener listener) {
        LISTENERS.add(listener);
    }
}
