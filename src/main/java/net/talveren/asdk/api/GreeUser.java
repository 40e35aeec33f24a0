package net.talveren.asdk.api;

import org.apache.http.HeaderIterator;

/**
 * A user as the people API returns it; Gson fills the fields by their names.
 */
public class GreeUser {
    /**
     * Fields of the response that have no field of the same name here are not kept.
     */
    private String id;

    public String getId() {
        return id;
    }

    public interface GreeUserListener {
        public void onSuccess(int index, int count, GreeUser[] users);
        /**
         * The HTTP status, headers and body of a failed request.
         */
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }

    public interface GreeIgnoredUserListener {
        public void onSuccess(int index, int count, String[] ignoredUsers);
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }
}
