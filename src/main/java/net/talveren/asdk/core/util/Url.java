/*
 * Builds endpoint and page URLs by appending paths or an action query to the host roots BillingUrl
 * derives from the settings. The API helpers join API_PATH and an optional action through
 * withAction, the id-host helpers share getIdUrl, and the cookie helpers reshape BillingUrl's bare
 * domain.
 */
package net.talveren.asdk.core.util;

import net.talveren.asdk.billing.BillingUrl;

/**
 * The platform's URLs on BillingUrl's hosts, which it builds from the settings: "developmentMode"
 * sandbox gives plain-HTTP "<service>-sb.talveren.net", production HTTPS "<service>.talveren.net"
 * (develop modes: "-dev-<serverUrlSuffix>.dev" on gree-dev.net).
 */
public class Url {
    private static final String ROOT_FQDN = "talveren.net";
    private static final String API_PATH = "api/rest";

    /**
     * A null or empty action gives the base alone; otherwise exactly one slash joins them, so
     * "users" and "/users" both give base + "/users".
     */
    private static String withAction(String base, String action) {
        if (action == null || action.length() == 0) {
            return base;
        }
        return base + (action.startsWith("/") ? action : "/" + action);
    }

    public static boolean isProduction() {
        // Production is the mode whose BillingUrl dev suffix is empty.
        return BillingUrl.getDevSuffix().length() == 0;
    }

    public static boolean isSandbox() {
        return BillingUrl.isSandbox();
    }

    public static String getApiEndpointWithAction(String action) {
        return withAction(BillingUrl.getUrl("open", false) + API_PATH, action);
    }

    /**
     * Same path as getApiEndpointWithAction, with getUrl's second argument true instead of false.
     */
    public static String getSecureApiEndpointWithAction(String action) {
        return withAction(BillingUrl.getUrl("open", true) + API_PATH, action);
    }

    /**
     * Same as getSecureApiEndpointWithAction but on the "api" host instead of "open".
     */
    public static String getGreeSecureApiEndpointWithAction(String action) {
        return withAction(BillingUrl.getUrl("api", true) + API_PATH, action);
    }

    /** "sb.talveren.net" in the sandbox, ".talveren.net" in production. */
    public static String getCookieDomain() {
        return BillingUrl.getFqdn("");
    }

    /** The cookie domain with domain in place of talveren.net; the develop modes' root stays. */
    public static String getCookieExternalDomain(String domain) {
        String host = getCookieDomain();
        // Worked example: the sandbox domain from getCookieDomain ends in "." + ROOT_FQDN, so
        // ROOT_FQDN's length is cut from its end, leaving "sb.", and domain is appended; a host
        // without that ending is returned unchanged.
        return host.endsWith("." + ROOT_FQDN) ? host.substring(0, host.length() - ROOT_FQDN.length()) + domain : host;
    }

    /** The platform's top, on the host of the cookie domain ("http://sb.talveren.net/" in the sandbox). */
    public static String getPfUrl() {
        // only production's cookie domain starts with a dot
        return BillingUrl.getUrl("", true).replace("://.", "://");
    }

    public static String getServiceShareUrl() {
        return BillingUrl.getUrl("pf", false) + "service/share";
    }

    public static String getGamesUrl() {
        return BillingUrl.getUrl("games", false);
    }

    public static String getNotificationBoardUrl() {
        return BillingUrl.getUrl("notice", false);
    }

    public static String getCoinUrl() {
        return BillingUrl.getUrl("payment", true);
    }

    /** The id host's page of the action. */
    private static String getIdUrl(String action) {
        // All id-host pages share this root and differ only in the action value, which is appended
        // without encoding.
        return BillingUrl.getUrl("id", true) + "?action=" + action;
    }

    public static String getLogoutUrl() {
        return getIdUrl("logout");
    }

    public static String getIdLoginUrl() {
        return getIdUrl("login");
    }

    public static String getEnterAsLiteUserWithoutUI() {
        return getIdUrl("enter_as_lite_user");
    }

    public static String getMigrationEnterFormUrl() {
        return getIdUrl("migration_enter");
    }

    public static String getMigrationSettingFormUrl() {
        return getIdUrl("migration_setting");
    }

    public static String getInformationForMinorsUrl() {
        // Help pages use the plain root, while the id pages use the secure one.
        return BillingUrl.getUrl("help", false) + "?action=minors";
    }

    public static String getRegisterBySmsPincode() {
        return getIdUrl("register_sms_pincode");
    }

    public static String getRegisterBySmsCommit() {
        return getIdUrl("register_sms_commit");
    }

    public static String getUpgradeBySmsPincode() {
        return getIdUrl("upgrade_sms_pincode");
    }

    public static String getUpgradeBySmsCommit() {
        return getIdUrl("upgrade_sms_commit");
    }

    public static String getReauthorizeBySmsPincode() {
        return getIdUrl("reauthorize_sms_pincode");
    }

    public static String getReauthorizeBySmsCommit() {
        return getIdUrl("reauthorize_sms_commit");
    }

    public static String getTosUrl() {
        return BillingUrl.getUrl("help", false) + "?action=tos";
    }

    /**
     * The OAuth token endpoints are paths on the open host's plain root, while authorization goes
     * through the id host's action page in getOAuthAuthorizeUrl.
     */
    public static String getOAuthRequestTokenUrl() {
        return BillingUrl.getUrl("open", false) + "oauth/request_token";
    }

    public static String getOAuthAccessTokenUrl() {
        return BillingUrl.getUrl("open", false) + "oauth/access_token";
    }

    public static String getOAuthAuthorizeUrl() {
        return getIdUrl("authorize");
    }
}
