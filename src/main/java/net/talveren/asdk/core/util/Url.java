package net.talveren.asdk.core.util;

import java.util.Locale;

/**
 * The platform's URLs, with hosts built from the settings the way BillingUrl builds them:
 * "developmentMode" sandbox gives plain-HTTP "<service>-sb.talveren.net", production HTTPS
 * "<service>.talveren.net" (develop modes: "-dev-<serverUrlSuffix>.dev" on gree-dev.net).
 */
public class Url {
    private static final String ROOT_FQDN = "talveren.net";
    private static final String ROOT_DEV_FQDN = "gree-dev.net";
    private static final String SUFFIX_SANDBOX = "-sb";
    private static final String API_PATH = "api/rest";

    private static String getDevSuffix() {
        String mode = CoreData.get("developmentMode", "sandbox");
        String domain = CoreData.get("serverUrlSuffix");
        String suffix;
        if (mode.equals("develop")) {
            suffix = "-dev-" + domain + ".dev";
        } else if (mode.equals("developSandbox")) {
            suffix = "-sb-dev-" + domain + ".dev";
        } else if (mode.equals("stagingSandbox")) {
            suffix = SUFFIX_SANDBOX + domain;
        } else if (mode.equals("staging")) {
            suffix = "-" + domain;
        } else {
            suffix = mode;
        }
        suffix = suffix.toLowerCase(Locale.US);
        if (suffix.equals("sandbox") || suffix.equals("sb")) {
            return SUFFIX_SANDBOX;
        } else if (suffix.equals("production")) {
            return "";
        }
        return suffix;
    }

    private static String getRootFqdn(String root) {
        return getDevSuffix().endsWith(".dev") ? ROOT_DEV_FQDN : root;
    }

    /** "<service><suffix>.<root>"; an empty service gives "sb.talveren.net", or ".talveren.net" in production. */
    private static String getFqdn(String service, String root) {
        String suffix = getDevSuffix();
        String subdomain = service + suffix;
        if (service.equals("") && suffix.startsWith("-")) {
            subdomain = suffix.substring(1);
        }
        return subdomain + "." + getRootFqdn(root);
    }

    private static String getUrl(String service, boolean secure) {
        String scheme = secure && getDevSuffix().length() == 0 ? "https://" : "http://";
        return scheme + getFqdn(service, ROOT_FQDN) + "/";
    }

    private static String withAction(String base, String action) {
        if (action == null || action.length() == 0) {
            return base;
        }
        return base + (action.startsWith("/") ? action : "/" + action);
    }

    public static boolean isProduction() {
        return getDevSuffix().length() == 0;
    }

    public static boolean isSandbox() {
        return getDevSuffix().equals(SUFFIX_SANDBOX);
    }

    public static String getApiEndpointWithAction(String action) {
        return withAction(getUrl("open", false) + API_PATH, action);
    }

    public static String getSecureApiEndpointWithAction(String action) {
        return withAction(getUrl("open", true) + API_PATH, action);
    }

    public static String getGreeSecureApiEndpointWithAction(String action) {
        return withAction(getUrl("api", true) + API_PATH, action);
    }

    public static String getCookieDomain() {
        return getFqdn("", ROOT_FQDN);
    }

    public static String getCookieExternalDomain(String domain) {
        return getFqdn("", domain);
    }

    /** The platform's top, on the host of the cookie domain ("http://sb.talveren.net/" in the sandbox). */
    public static String getPfUrl() {
        String host = getFqdn("", ROOT_FQDN);
        return (isProduction() ? "https://" : "http://") + (host.startsWith(".") ? host.substring(1) : host) + "/";
    }

    public static String getServiceShareUrl() {
        return getUrl("pf", false) + "service/share";
    }

    public static String getGamesUrl() {
        return getUrl("games", false);
    }

    public static String getNotificationBoardUrl() {
        return getUrl("notice", false);
    }

    public static String getCoinUrl() {
        return getUrl("payment", true);
    }

    public static String getLogoutUrl() {
        return getUrl("id", true) + "?action=logout";
    }

    public static String getIdLoginUrl() {
        return getUrl("id", true) + "?action=login";
    }

    public static String getEnterAsLiteUserWithoutUI() {
        return getUrl("id", true) + "?action=enter_as_lite_user";
    }

    public static String getMigrationEnterFormUrl() {
        return getUrl("id", true) + "?action=migration_enter";
    }

    public static String getMigrationSettingFormUrl() {
        return getUrl("id", true) + "?action=migration_setting";
    }

    public static String getInformationForMinorsUrl() {
        return getUrl("help", false) + "?action=minors";
    }

    private static String getSmsUrl(String action) {
        return getUrl("id", true) + "?action=" + action;
    }

    public static String getRegisterBySmsPincode() {
        return getSmsUrl("register_sms_pincode");
    }

    public static String getRegisterBySmsCommit() {
        return getSmsUrl("register_sms_commit");
    }

    public static String getUpgradeBySmsPincode() {
        return getSmsUrl("upgrade_sms_pincode");
    }

    public static String getUpgradeBySmsCommit() {
        return getSmsUrl("upgrade_sms_commit");
    }

    public static String getReauthorizeBySmsPincode() {
        return getSmsUrl("reauthorize_sms_pincode");
    }

    public static String getReauthorizeBySmsCommit() {
        return getSmsUrl("reauthorize_sms_commit");
    }

    public static String getTosUrl() {
        return getUrl("help", false) + "?action=tos";
    }

    public static String getOAuthRequestTokenUrl() {
        return getUrl("open", false) + "oauth/request_token";
    }

    public static String getOAuthAccessTokenUrl() {
        return getUrl("open", false) + "oauth/access_token";
    }

    public static String getOAuthAuthorizeUrl() {
        return getUrl("id", true) + "?action=authorize";
    }
}
