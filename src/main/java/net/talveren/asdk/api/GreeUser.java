package net.talveren.asdk.api;

import org.apache.http.HeaderIterator;

/**
 * A user as the people API returns it; Gson fills the fields by their names.
 */
public class GreeUser {
    private String id;
    private String nickname;
    private String displayName;
    private String userGrade;
    private String region;
    private String subregion;
    private String language;
    private String timezone;
    private String aboutMe;
    private String birthday;
    private String profileUrl;
    private String thumbnailUrl;
    private String thumbnailUrlSmall;
    private String thumbnailUrlLarge;
    private String thumbnailUrlXlarge;
    private String thumbnailUrlHuge;
    private String gender;
    private String age;
    private String bloodType;
    private String hasApp;
    private String userHash;
    private String userType;
    private String userSpecified;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public interface GreeUserListener {
        public void onSuccess(int index, int count, GreeUser[] users);
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }

    public interface GreeIgnoredUserListener {
        public void onSuccess(int index, int count, String[] ignoredUsers);
        public void onFailure(int responseCode, HeaderIterator headers, String response);
    }
}
