/*
 * Groups three callback types. Each one pairs its own onSuccess with the same onFailure, which
 * carries the response code, the headers and the raw body.
 */
package net.talveren.asdk.core.socialgraph;

import org.apache.http.HeaderIterator;

/**
 * Callbacks of InGameUsersRequest.
 */
public class Listeners {

    public interface CountListener {
        public void onSuccess(int count);
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }

    public interface InGameFriendsListener {
        public void onSuccess(int startIndex, InGameFriend[] friends);
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }

    /**
     * relationship: 0 none, 1 requesting, 2 reserving, 3 requested, 4 friend.
     */
    public interface RelationshipListener {
        /**
         * The relationship argument takes the codes 0 to 4 listed above.
         */
        public void onSuccess(int relationship);
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }
}
