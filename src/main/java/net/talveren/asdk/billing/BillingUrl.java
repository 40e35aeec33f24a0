/*
 * Builds the server URLs the billing code calls from one static suffix. These cover the coin shop,
 * help form, relogin, and the payment endpoints for product list, commit, transaction lock,
 * purchase completion and resource list. initialize() reads the development mode and server suffix
 * from CoreData and stores a normalized suffix through setDevSuffix. Every getter then derives
 * host, root domain and scheme from that suffix, so URLs built before initialize() use the empty
 * production suffix. A host is the service label plus the suffix, under ROOT_FQDN, or under
 * ROOT_DEV_FQDN when the suffix ends in ".dev".
 */
package net.talveren.asdk.billing;

import java.util.Locale;

import net.talveren.asdk.core.util.CoreData;

public class BillingUrl {
    /**
     * Normalized suffix shared by all getters. Empty means production, which selects HTTPS and
     * ROOT_FQDN.
     */
    private static String sDevSuffix = "";

    public static final String PURCHASE_PARAM_PRODUCT_ID = "product_id";

    private static final String ENV_SANDBOX = "sandbox";
    private static final String ENV_PRODUCTION = "production";
    private static final String HELP_PREFIX = "help";
    private static final String HELP_POSTFIX = "action=form";
    private static final String ID_PREFIX = "id";
    private static final String ID_POSTFIX_RELOGIN = "action=relogin";
    private static final String ROOT_FQDN = "talveren.net";
    private static final String ROOT_DEV_FQDN = "gree-dev.net";
    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";
    private static final String SUFFIX_SANDBOX = "-sb";
    private static final String SUFFIX_PRODUCTION = "";
    private static final String TPAY_PREFIX = "payment";
    private static final String TPAY_POSTFIX_COIN_SHOP = "mode=top&course=coin_once";
    private static final String TPAY_POSTFIX_PRODUCT_LIST = "product_list";
    private static final String TPAY_POSTFIX_COMMIT = "commit";
    private static final String TPAY_POSTFIX_TRANSACTION_LOCK = "transaction_lock";
    private static final String TPAY_POSTFIX_PURCHSE_COMPLETED = "ok";
    private static final String TPAY_POSTFIX_RESOURCE_LIST = "mode=static&act=page&page=resources_purchase_list";

    /**
     * 検証環境用
     */
    public static final String MODE_SANDBOX = "sandbox";
    public static final String MODE_STAGING = "staging";
    public static final String MODE_DEVELOP = "develop";
    public static final String MODE_DEVELOPSANDBOX = "developSandbox";
    public static final String MODE_STAGINGSANDBOX = "stagingSandbox";

    public static String getCoinShopUrl() {
        return getTpay() + "?"+TPAY_POSTFIX_COIN_SHOP;
    }

    public static String getCommitUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_COMMIT);
    }

    public static String getTransactionLockUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_TRANSACTION_LOCK);
    }

    /**
     * The suffix goes on the service label. With an empty service and a leading "-", the dash is
     * dropped so no host starts with "-". Example: "payment" with "-sb" gives
     * "payment-sb.talveren.net".
     */
    public static String getFqdn(String service) {
        String subdomain;

        subdomain = service + sDevSuffix;
        if (service.equals("") && sDevSuffix.startsWith("-")) {
            subdomain = sDevSuffix.substring(1);
        }

        return subdomain + "." + getRootFqdn();
    }

    private static String getHelp() {
        return getSecureUrl(HELP_PREFIX);
    }

    public static String getHelpUrl() {
        return getHelp() + "?" + HELP_POSTFIX;
    }

    private static String getId() {
        return getSecureUrl(ID_PREFIX);
    }

    public static String getProductListUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PRODUCT_LIST);
    }

    public static String getPurchaseCompletedUrl(String sku) {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PURCHSE_COMPLETED) + "&" + PURCHASE_PARAM_PRODUCT_ID + "="
                + sku;
    }

    public static String getReloginUrl() {
        return getId() + "?" + ID_POSTFIX_RELOGIN;
    }

    /** The suffix initialize() set: empty in production. */
    public static String getDevSuffix() {
        return sDevSuffix;
    }

    public static String getRootFqdn() {
        // A suffix ending in ".dev", as the develop modes set it, switches to the development
        // root. For example, "payment" with "-dev-abc.dev" gives "payment-dev-abc.dev." followed
        // by ROOT_DEV_FQDN.
        if (sDevSuffix.endsWith(".dev")) {
            return ROOT_DEV_FQDN;
        } else {
            return ROOT_FQDN;
        }
    }

    private static String getSecureScheme() {
        // Only the empty production suffix gets HTTPS. Any sandbox, staging or dev suffix makes
        // the "secure" URLs plain HTTP.
        if (sDevSuffix.length() == 0) {
            return SCHEME_HTTPS;
        }

        return SCHEME_HTTP;
    }

    private static String getSecureUrl(String service) {
        return getUrl(service, true);
    }

    private static String getTpay() {
        return getSecureUrl(TPAY_PREFIX);
    }

    private static String getTpayOnceGoogleIAB(String act) {
        // Appends the google_iab action. For example, act "commit" gives the payment root plus
        // "?mode=once&act=google_iab_commit". getPurchaseCompletedUrl then adds "&product_id=" and
        // the SKU as given.
        return getTpay() + "?mode=once&act=google_iab_" + act;
    }

    public static String getUrl(String service, boolean secure) {
        return (secure ? getSecureScheme() : SCHEME_HTTP) + getFqdn(service) + "/";
    }

    public static void initialize() {
        String mode;
        String domain;

        mode = CoreData.get("developmentMode");
        domain = CoreData.get("serverUrlSuffix");

        // A missing mode falls back to sandbox, so without configuration the URLs point at sandbox
        // hosts, not production.
        if (mode == null) {
            mode = ENV_SANDBOX;
        }

        // Each mode maps to a suffix. With domain "x", staging gives "-x", stagingSandbox gives
        // "-sbx" and develop gives "-dev-x.dev". Any other mode string is itself passed on as the
        // suffix, so "production" yields empty and "sb" yields "-sb".
        if (mode.equals(MODE_DEVELOP)) {
            setDevSuffix("-dev-" + domain + ".dev");
        } else if (mode.equals(MODE_DEVELOPSANDBOX)) {
            setDevSuffix("-sb-dev-" + domain + ".dev");
        } else if (mode.equals(MODE_STAGINGSANDBOX)) {
            setDevSuffix(SUFFIX_SANDBOX + domain);
        } else if (mode.equals(MODE_STAGING)) {
            setDevSuffix("-" + domain);
        } else if (mode.equals(MODE_SANDBOX)) {
            setDevSuffix(SUFFIX_SANDBOX);
        } else {
            setDevSuffix(mode);
        }
    }

    /**
     * サンドボックスか否か
     */
    public static boolean isSandbox() {
        // True only when the suffix is exactly "-sb". The stagingSandbox and developSandbox
        // suffixes also contain "-sb" but return false.
        return sDevSuffix.equals(SUFFIX_SANDBOX);
    }

    private static void setDevSuffix(String suffix) {
        // A null suffix throws instead of leaving the previous suffix in place.
        if (suffix == null) {
            throw new RuntimeException("Pass the suffix strings for your application!");
        }

        // Locale.US lower-casing keeps these comparisons independent of the device locale.
        // "SANDBOX" and "sb" both become "-sb", "production" or empty become "", and anything else
        // is stored lower-cased.
        String shortenedSuffix = suffix.toLowerCase(Locale.US);

        if (shortenedSuffix.equals(ENV_SANDBOX) || shortenedSuffix.equals("sb")) {
            sDevSuffix = SUFFIX_SANDBOX;
        } else if (!shortenedSuffix.equals(ENV_PRODUCTION) && !shortenedSuffix.equals("")) {
            sDevSuffix = shortenedSuffix;
        } else {
            sDevSuffix = SUFFIX_PRODUCTION;
        }
    }

    public static String getWalletResourceUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_RESOURCE_LIST;
    }
}
