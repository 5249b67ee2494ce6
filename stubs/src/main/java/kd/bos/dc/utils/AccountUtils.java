// Stand-in for the platform's account service: the accounts of this environment come from the System property
// env.accounts, a list separated by "," or ";" whose entries are "tenantId:accountId" or a bare "accountId"
// (tenant id = account id). Unset or blank means no accounts. Read again on every call.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static final String ACCOUNTS_PROPERTY = "env.accounts";

    private AccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        String setting = System.getProperty(ACCOUNTS_PROPERTY, "");
        for (String entry : setting.split("[,;]")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int colon = entry.indexOf(':');
            if (colon < 0) {
                accounts.add(new Account(entry, entry));
            } else {
                accounts.add(new Account(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim()));
            }
        }
        return accounts;
    }

    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccountsOfCurrentEnv()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }
}
