/*
 * Queries the social graph for in-game friends: the friend count, one page of friends, and the
 * relationship between two users. Each query sends a GET through Request with a path built from
 * user and app ids. It decodes the JSON body with the Injector's Gson into one of three nested
 * response classes. The decoded value, or a failure carrying the exception text and body, goes to
 * the matching Listeners callback. Callers may pass a null listener, and then results are
 * discarded.
 */
package net.talveren.asdk.core.socialgraph.request;

import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.socialgraph.InGameFriend;
import net.talveren.asdk.core.socialgraph.Listeners;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class InGameUsersRequest {
    /**
     * Package-visible static flags shared by every instance. isDebug logs URLs and raw bodies, and
     * isVerbose logs decoded results.
     */
    static boolean isDebug = false;
    static boolean isVerbose = false;

    private static final String TAG = "PeopleRequest";

    public void getFriendCount(String userId, String appId,
            final Listeners.CountListener listener) {
        String url = "/friend_count/" + userId + "/" + appId + "/@all";
        Request req = new Request();
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        if (isDebug) {
            GLog.d(TAG, url);
        }
        req.oauthGree(url, "GET", params, null,
                false, new OnResponseCallback<String>() {

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {
                        if (listener != null) {
                            listener.onFailure(statusCode, headerIterator, responseBody);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {

                        if (InGameUsersRequest.isDebug) {
                            GLog.d(TAG, "Http response:" + responseBody);
                        }

                        // The broad catch turns Gson syntax errors, and a NullPointerException
                        // when an empty body decodes to null, into onFailure with the exception
                        // text and body.
                        try {
                            final CountResponse result = Injector.getInstance(Gson.class)
                                    .fromJson(responseBody, CountResponse.class);

                            if (isVerbose) {
                                GLog.d(TAG, "result:" + result.entry);
                            }

                            if (listener != null) {
                                // Reports the integer in the body's entry field. A missing entry
                                // decodes to Gson's default of 0.
                                listener.onSuccess(result.entry);
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailure(statusCode, headerIterator,
                                        e.toString() + ":" + responseBody);
                            }
                        }
                    }

                });
    }

    /**
     * Convenience form that counts the current user's friends in the current app through the
     * placeholders.
     */
    public void getFriendCount(final Listeners.CountListener listener) {
        getFriendCount("@me", "@app", listener);
    }

    public void getFriendsForGame(final int startIndex, final int count,
            final Listeners.InGameFriendsListener listener) {
        // Same page request as the five-argument form, fixed to the current user and app.
        getPeople("/friend/@me/@app/@all", startIndex, count, listener);
    }

    public void getFriendsForGame(final String userId, final String appId, final int startIndex,
            final int count, final Listeners.InGameFriendsListener listener) {
        getPeople("/friend/" + userId + "/" + appId + "/@all", startIndex, count, listener);
    }

    public void getRelationship(final String userId, final String targetUserId,
            final Listeners.RelationshipListener listener) {
        String url = "/friend/" + userId + "/@app/" + targetUserId;
        Request req = new Request();
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        if (isDebug) {
            GLog.d(TAG, url);
        }
        req.oauthGree(url, "GET", params, null,
                false, new OnResponseCallback<String>() {

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {
                        if (listener != null) {
                            listener.onFailure(statusCode, headerIterator, responseBody);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {

                        if (InGameUsersRequest.isDebug) {
                            GLog.d(TAG, "Http response:" + responseBody);
                        }

                        try {
                            final RelationshipResponse result = Injector
                                    .getInstance(Gson.class).fromJson(
                                            responseBody, RelationshipResponse.class);

                            if (InGameUsersRequest.isVerbose) {
                                GLog.d(TAG, "result:" + result);
                            }

                            if (listener != null) {
                                // The listener gets an index into RelationshipResponse.relations,
                                // not the raw string.
                                listener.onSuccess(result.getRelationship());
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailure(statusCode, headerIterator,
                                        e.toString() + ":" + responseBody);
                            }
                        }
                    }

                });
    }

    /**
     * Shared by both getFriendsForGame forms. startIndex and count go out as string parameters,
     * and the reply's startIndex and entry array are passed on.
     */
    private void getPeople(String url, final int startIndex, final int count,
            final Listeners.InGameFriendsListener listener) {
        Request req = new Request();
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));

        if (isDebug) {
            GLog.d(TAG, url);
        }

        req.oauthGree(url, "GET", params, null,
                false, new OnResponseCallback<String>() {

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {
                        if (listener != null) {
                            listener.onFailure(statusCode, headerIterator, responseBody);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {

                        if (InGameUsersRequest.isDebug) {
                            GLog.d(TAG, "Http response:" + responseBody);
                        }

                        try {
                            final Response result = Injector.getInstance(Gson.class)
                                    .fromJson(responseBody, Response.class);

                            if (InGameUsersRequest.isVerbose) {
                                GLog.d(TAG, "result:" + result.startIndex + " " + result.itemsPerPage);
                            }

                            if (listener != null) {
                                // startIndex arrives as a string. A missing or non-numeric value
                                // makes Integer.parseInt throw, and the catch below reports it as
                                // a failure. The entry array may be null if the body has no entry
                                // field.
                                listener.onSuccess(Integer.parseInt(result.startIndex), result.entry);
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onFailure(statusCode, headerIterator,
                                        e.toString() + ":" + responseBody);
                            }
                        }
                    }
                });
    }

    /**
     * Gson target for the friend count body. The private no-argument constructors in these classes
     * do not stop Gson from creating instances.
     */
    static class CountResponse {
        public int entry;

        private CountResponse() {}
    }

    /**
     * Both paging fields are kept as strings. itemsPerPage is only logged and never returned.
     */
    static class Response {
        public String startIndex;
        public String itemsPerPage;
        public InGameFriend[] entry;

        private Response() {}
    }

    static class RelationshipResponse {
        /**
         * The array order fixes the indices reported to listeners: none 0, requesting 1, reserving
         * 2, requested 3, friend 4.
         */
        public static final String[] relations = {"none", "requesting", "reserving", "requested", "friend"};
        public String entry;

        private RelationshipResponse() {}

        // index of entry in relations, 0 ("none") when unknown
        public int getRelationship() {
            if (entry != null && entry.length() > 0) {
                for (int i=0; i<relations.length; i++) {
                    // The match ignores case, so an entry of "Friend" returns 4.
                    if (entry.equalsIgnoreCase(relations[i])) {
                        return i;
                    }
                }
            }
            // Reached for null, empty or unlisted strings, which makes them indistinguishable from
            // an explicit "none".
            return 0;
        }
    }
}
