// Stand-in for the platform's tenant change event: the accounts the change concerns.
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

public class TenantListenerInfo {

    private final List<Account> accountList;

    public TenantListenerInfo(List<Account> accountList) {
        this.accountList = accountList;
    }

    public List<Account> getAccountList() {
        return accountList;
    }
}
