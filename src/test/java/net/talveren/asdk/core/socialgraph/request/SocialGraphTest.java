/*
 * Checks the social-graph requests against the server's user list. setUp signs in twice: the first
 * user's id becomes mFriend, and the second, still signed in, becomes mMe. Each test issues a
 * request, records what its listener gets in mResult and reads it with result(). The tests cover
 * the friends list, the ignore list after SocialEndpoints.ignore, in-game friends and their count,
 * the relationship to mFriend, and a failure for an unknown user id.
 */
package net.talveren.asdk.core.socialgraph.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.socialgraph.InGameFriend;
import net.talveren.asdk.core.socialgraph.Listeners;

import org.apache.http.HeaderIterator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.platform.PlatformState;
import stub.platform.SocialEndpoints;

@RunWith(RobolectricTestRunner.class)
public class SocialGraphTest {
    private String mFriend;
    private String mMe;
    private final List<Object> mResult = new ArrayList<Object>();

    @Before
    public void setUp() throws InterruptedException {
        // Each login signs a new lite user in through a new authorizer, so only the second user is
        // signed in during the tests.
        mFriend = SignedIn.login();
        mMe = SignedIn.login();
    }

    private Object result() throws InterruptedException {
        SignedIn.await(() -> !mResult.isEmpty());
        return mResult.get(0);
    }

    @Test
    public void peopleAreTheStandInsOtherUsers() throws InterruptedException {
        // Start index 1 and a count of 1000, so the expected list arrives in one reply.
        new PeopleRequest().getPeople("/people/@me/@friends", 1, 1000, new GreeUser.GreeUserListener() {
            public void onSuccess(int index, int count, GreeUser[] users) {
                mResult.add(users);
            }

            public void onFailure(int code, HeaderIterator headers, String response) {
                mResult.add(code);
            }
        });
        GreeUser[] users = (GreeUser[]) result();
        // The list must be one shorter than PlatformState.USERS and must contain the user with
        // mFriend's id.
        assertEquals(PlatformState.USERS.size() - 1, users.length);
        GreeUser friend = null;
        // Keeps the matching user, or else the one found so far, so friend ends as the user with
        // mFriend's id, or null.
        for (GreeUser user : users) {
            friend = mFriend.equals(user.getId()) ? user : friend;
        }
        assertNotNull(friend);
    }

    @Test
    public void ignoredUsersAreThoseTheUserIgnores() throws InterruptedException {
        // mMe ignores mFriend on the server first, so the list must hold exactly mFriend's id.
        SocialEndpoints.ignore(mMe, mFriend);
        new IgnoredUsersRequest().getPeople("/ignorelist/@me/@all", 1, 10, new GreeUser.GreeIgnoredUserListener() {
            public void onSuccess(int index, int count, String[] ids) {
                mResult.add(ids);
            }

            public void onFailure(int code, HeaderIterator headers, String response) {
                mResult.add(code);
            }
        });
        String[] ids = (String[]) result();
        assertEquals(1, ids.length);
        assertEquals(mFriend, ids[0]);
    }

    @Test
    public void inGameFriendsAndTheirCount() throws InterruptedException {
        new InGameUsersRequest().getFriendsForGame(1, 1000, new Listeners.InGameFriendsListener() {
            public void onSuccess(int startIndex, InGameFriend[] friends) {
                mResult.add(friends);
            }

            public void onFailure(int code, HeaderIterator headers, String response) {
                mResult.add(code);
            }
        });
        InGameFriend[] friends = (InGameFriend[]) result();
        assertEquals(PlatformState.USERS.size() - 1, friends.length);
        // The list is one shorter than the user list and must start with mMe's graph id.
        assertEquals(mMe, friends[0].getGraphId());

        mResult.clear();
        new InGameUsersRequest().getFriendCount(new Listeners.CountListener() {
            public void onSuccess(int count) {
                mResult.add(count);
            }

            public void onFailure(int code, HeaderIterator headers, String response) {
                mResult.add("failed " + code);
            }
        });
        // The count request must agree with the length of the list just read.
        assertEquals(friends.length, result());
    }

    @Test
    public void relationshipToAnotherUserIsFriend() throws InterruptedException {
        new InGameUsersRequest().getRelationship("@me", mFriend, new Listeners.RelationshipListener() {
            public void onSuccess(int relationship) {
                mResult.add(relationship);
            }

            public void onFailure(int code, HeaderIterator headers, String response) {
                mResult.add("failed " + code);
            }
        });
        // The relationship from "@me" to mFriend is expected as 4.
        assertEquals(4, result());
    }

    @Test
    public void anUnknownUserReachesOnFailure() throws InterruptedException {
        // User id "0" with "@app" is an id no login produced. The 404 it gets must reach onFailure
        // as the code.
        new InGameUsersRequest().getFriendsForGame("0", "@app", 1, 10, new Listeners.InGameFriendsListener() {
            public void onSuccess(int startIndex, InGameFriend[] friends) {
                mResult.add(friends);
            }

            public void onFailure(int code, HeaderIterator headers, String response) {
                mResult.add(code);
            }
        });
        assertEquals(404, result());
    }
}
