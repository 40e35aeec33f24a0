/*
 * Builds the address of a notification board page from a launch type and an optional parameter
 * map, then opens that address in the dashboard. launch resolves the URL through getUrl first. It
 * then either shows the page right away or, when opting out is possible and no OAuth access token
 * is held, starts authorization and shows the same URL only from the success callback. Before a
 * page is shown, the dispatcher's dismissAll is called with the application context.
 */
package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;

import java.util.TreeMap;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.notifications.MessageDispatcher;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;

public class NotificationPage {
    /**
     * Launch types handled by getUrl and launch; 3 is not among them, and any value without a case
     * in getUrl keeps the ENDPOINT address.
     */
    public static final int LAUNCH_TYPE_LIST_AUTO_SELECT = 0;
    public static final int LAUNCH_TYPE_SPECIFIED_INTERNAL_ACTION = 1;
    public static final int LAUNCH_TYPE_SPECIFIED_EXTERNAL_URL = 2;
    public static final int LAUNCH_TYPE_PLATFORMAPP_LIST = 4;
    public static final int LAUNCH_TYPE_PLATFORMAPP_REQUEST_DETAIL = 5;
    public static final int LAUNCH_TYPE_PLATFORMAPP_MESSAGE_DETAIL = 6;
    
    /**
     * Read once at class load, so every URL built here shares the board address returned at that
     * moment.
     */
    private static final String ENDPOINT = Url.getNotificationBoardUrl();

    /**
     * Query string appended to ENDPOINT for the platform app list page.
     */
    private static final String ACTION_SHOW_PLATFORMAPP_LIST = "?action=ggp_timeline&filter=game&header=off";    
    /**
     * Scope passed to authorization only for LAUNCH_TYPE_PLATFORMAPP_LIST.
     */
    private static final String SERVICE_CODE_GAME = "NB0";

    /**
     * Private constructor because every member is static.
     */
    private NotificationPage() {}
    
    public static String getNotificationPlatformAppListUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(ENDPOINT);
        sb.append(ACTION_SHOW_PLATFORMAPP_LIST);
        return sb.toString();
    }

    /**
     * Builds games URL, detail path, key and from in that order: infoKey "abc" with from "list"
     * ends in service/message/detail/abc?from=list. Neither value is encoded before being
     * appended.
     */
    private static String getNotificationPlatformMessageDetailUrl(String infoKey, String from) {
        StringBuilder sb = new StringBuilder();
        sb.append(Url.getGamesUrl());
        sb.append("service/message/detail/");
        sb.append(infoKey);
        sb.append("?from=");
        sb.append(from);
        return sb.toString();
    }

    /**
     * Same shape as the message detail URL, but under service/request/detail/.
     */
    private static String getNotificationPlatformRequestDetailUrl(String infoKey, String from) {
        StringBuilder sb = new StringBuilder();
        sb.append(Url.getGamesUrl());
        sb.append("service/request/detail/");
        sb.append(infoKey);
        sb.append("?from=");
        sb.append(from);
        return sb.toString();
    }

    /**
     * Maps a launch type to a page URL and falls back to ENDPOINT when the type is unknown or a
     * required key is absent. A null params is replaced by an empty map, so the key checks below
     * need no null test.
     */
    private static String getUrl(int type, TreeMap<String, Object> params) {
        String url = ENDPOINT;
        if (params == null) {
            params = new TreeMap<String, Object>();
        }
        switch(type) {
        // Without info-key the ENDPOINT default is kept. A missing from gives a URL ending in
        // ?from= with nothing after it. Values are cast to String, so a value of another type
        // throws ClassCastException.
        case LAUNCH_TYPE_PLATFORMAPP_REQUEST_DETAIL: {
            if (params.containsKey("info-key")) {
                String from = "";
                if (params.containsKey("from")) {
                    from = (String)params.get("from");
                }
                url = getNotificationPlatformRequestDetailUrl((String)params.get("info-key"), from);
            }
            break;
        }
        case LAUNCH_TYPE_PLATFORMAPP_MESSAGE_DETAIL: {
            if (params.containsKey("info-key")) {
                String from = "";
                if (params.containsKey("from")) {
                    from = (String)params.get("from");
                }
                url = getNotificationPlatformMessageDetailUrl((String)params.get("info-key"), from);
            }
            break;
        }
        case LAUNCH_TYPE_PLATFORMAPP_LIST: {
            url = getNotificationPlatformAppListUrl();
            break;
        }
        case LAUNCH_TYPE_LIST_AUTO_SELECT: {
            url = ENDPOINT;
            break;
        }
        // The action value is joined by string concatenation, so any object works: action
        // "?action=x" yields ENDPOINT followed by ?action=x.
        case LAUNCH_TYPE_SPECIFIED_INTERNAL_ACTION: {
            url = ENDPOINT;
            if (params.containsKey("action")) {
                url += params.get("action");
            }
            break;
        }
        // A url entry replaces the board address entirely rather than being appended to it.
        case LAUNCH_TYPE_SPECIFIED_EXTERNAL_URL: {
            url = ENDPOINT;
            if (params.containsKey("url")) {
                url = (String)params.get("url");
            }
            break;
        }
        }
        
        return url;
    }
    
    /**
     * Defaults to the platform app list page.
     */
    public static boolean launch(Activity activity) {
        return launch(activity, LAUNCH_TYPE_PLATFORMAPP_LIST);
    }
    
    public static boolean launch(Activity activity, int type) {
        return launch(activity, type, null);
    }
    
    /**
     * Returns true when the dashboard was opened at once. Returns false when authorization was
     * started instead; the page then opens later only if onAuthorized runs.
     */
    public static boolean launch(final Activity activity, int type, TreeMap<String, Object> params) {
        final MessageDispatcher dispatcher = Injector.getInstance(MessageDispatcher.class);
        final String url = getUrl(type, params);
        
        boolean result = true;
        // Authorization is needed only when opting out is possible and no OAuth access token
        // exists; otherwise the page opens directly.
        if(Util.canOptOutOfGREE() && !Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
            String scopes = null;
            // Only the list type asks for the game service scope; every other type passes null
            // scopes.
            switch(type) {
            case LAUNCH_TYPE_PLATFORMAPP_LIST:
                scopes = SERVICE_CODE_GAME;
                break;
            default:
                break;
            }
            // On success this runs the same dismiss-then-show steps as the direct branch. Cancel
            // and error open nothing.
            Injector.getInstance(IAuthorizer.class).authorize(activity, scopes, new Authorizer.AuthorizeListener() {
                @Override
                public void onAuthorized() {
                    dispatcher.dismissAll(activity.getApplicationContext());
                    DashboardActivity.show(activity, url);
                }
    
                @Override
                public void onCancel() {
                }
    
                @Override
                public void onError() {
                }
            }, null);
            result = false;
        } else {
            dispatcher.dismissAll(activity.getApplicationContext());
            DashboardActivity.show(activity, url);
        }
        
        return result;
    }
}
