package net.talveren.asdk.core.storage;

import android.webkit.CookieManager;

import java.util.Locale;

import net.talveren.asdk.core.util.Url;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.NameValuePair;

/**
 * The cookies of the platform's hosts, kept in the system cookie store that the web views share:
 * a Set-Cookie without a Domain belongs to the platform's cookie domain.
 */
public class CookieStorage {
    private static final String GSSID_KEY = "gssid";

    /** The name of the platform's session cookie. */
    public static String getGssIdKey() {
        return GSSID_KEY;
    }

    /** Sets a session cookie ("name=value") on the platform's cookie domain and keeps it. */
    public static void setSessionsWithEncrypt(String cookie) {
        // Flushed at once so the session survives a restart. setOriginalCookie does not flush.
        CookieManager.getInstance().setCookie(Url.getCookieDomain(), cookie);
        sync();
    }

    /** Sets the cookie name=value of the app itself on the platform's cookie domain. */
    public static void setOriginalCookie(String name, String value) {
        CookieManager.getInstance().setCookie(Url.getCookieDomain(), name + "=" + value);
    }

    /** Writes the cookies to persistent storage. */
    public static void sync() {
        // flush blocks until the store is written, and it needs API 21 or later.
        CookieManager.getInstance().flush();
    }

    public static String getCookieFor(String host) {
        // A null host returns null without calling CookieManager.
        if (host == null) {
            return null;
        }
        return CookieManager.getInstance().getCookie(host);
    }

    public static void setCookie(HeaderIterator headers) {
        if (headers == null) {
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        while (headers.hasNext()) {
            Header header = headers.nextHeader();
            // Header names are compared without regard to case, so "set-cookie" also matches.
            if (!"Set-Cookie".equalsIgnoreCase(header.getName())) {
                continue;
            }
            // Reset for each header, so one cookie's Domain does not carry over to the next.
            String domain = Url.getCookieDomain();
            for (HeaderElement element : header.getElements()) {
                for (NameValuePair attribute : element.getParameters()) {
                    // If there are several Domain attributes, the last one wins. Locale.US keeps
                    // the lowercasing independent of the device locale; in Turkish, "I" would
                    // lower to a dotless i.
                    if ("domain".equals(attribute.getName().toLowerCase(Locale.US)) && attribute.getValue() != null) {
                        domain = attribute.getValue();
                    }
                }
            }
            // The whole header value is stored, attributes included, and CookieManager parses
            // them.
            manager.setCookie(domain, header.getValue());
        }
    }
}
