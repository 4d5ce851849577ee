// Stand-in for Facebook Account Kit's AccountKit entry point: keeps the account the stand-in login screen logged in.
package com.facebook.accountkit;

import java.util.Collections;
import java.util.Map;

public final class AccountKit {

    private static Account currentAccount;

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        // Answers synchronously, unlike Account Kit's server round trip.
        if (currentAccount == null) callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
        else callback.onSuccess(currentAccount);
    }

    public static void setCurrentAccount(Account account) {
        currentAccount = account;
    }

    public static void logOut() {
        currentAccount = null;
    }

    public static Map<String, String> getAccountPreferences() {
        return Collections.emptyMap();
    }
}
