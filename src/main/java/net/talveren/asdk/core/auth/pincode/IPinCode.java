package net.talveren.asdk.core.auth.pincode;

/**
 * Phone verification by PIN: ask for a PIN by SMS or voice call, then commit the PIN received.
 */
public interface IPinCode {
    /**
     * Sends the received PIN together with the profile fields. The listener gets the outcome.
     */
    void commit(String userId, String countryCode, String telNo, String pinCode, String nickName,
            int birthYear, int birthMonth, int birthDay, int apiVersion, Pincode.CommitListener listener);

    /**
     * Asks for the PIN by voice call.
     */
    void requestIVR(String userId, String countryCode, String telNo, int birthYear, int birthMonth,
            int birthDay, int apiVersion, Pincode.RequestListener listener);

    /**
     * Asks for the PIN by SMS.
     */
    void requestSMS(String userId, String countryCode, String telNo, int birthYear, int birthMonth,
            int birthDay, int apiVersion, Pincode.RequestListener listener);
}
