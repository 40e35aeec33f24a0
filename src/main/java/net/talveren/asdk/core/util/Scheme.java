package net.talveren.asdk.core.util;

/**
 * The app's own URL scheme ("greeapp" + application id) and the hosts the platform's pages
 * redirect to under it.
 */
public class Scheme {
    public static String getCurrentAppScheme() {
        // With applicationId unset, string concatenation gives "greeappnull".
        return "greeapp" + CoreData.get("applicationId");
    }

    private static String get(String host) {
        return getCurrentAppScheme() + "://" + host;
    }

    public static String getStartAuthorizationScheme() {
        return get("start-authorization");
    }

    public static String getAccessTokenScheme() {
        return get("get-accesstoken");
    }

    public static String getReopenScheme() {
        return get("reopen");
    }

    public static String getMigrateAccount() {
        return get("migrate-account");
    }

    /**
     * Returns only a host, without the scheme, unlike the other getters.
     */
    public static String getWalletDepositHistoryHost() {
        return "wallet-deposit-history";
    }
}
