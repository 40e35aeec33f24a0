/*
 * Listens for incoming SMS broadcasts and extracts a numeric pincode from messages sent by listed
 * sender addresses. onReceive decodes each PDU and keeps only messages whose originating address
 * is in the sender list, taken from CoreData or, when none is stored, from a string-array
 * resource. From each kept message it takes the four characters after the first matching body
 * prefix, or the first four characters when no prefix matches. It passes these to the listener
 * only if they are all digits. getIntentFilter supplies a filter for the SMS-received action.
 */
package net.talveren.asdk.core.auth.pincode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.CoreData;

public class SmsReceiver extends BroadcastReceiver implements ISmsReceiver {

    static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    public static interface SmsListener {
        void onReceived(String pinCode);
    }

    private IntentFilter mIntentFilter;
    private SmsListener mListener;

    public SmsReceiver(SmsListener listener) {
        mListener = listener;
    }

    /**
     * With a prefix "Code: " and the body "Code: 4821 ...", startIndex 6 and endIndex 10 give
     * "4821". A body shorter than the prefix plus four yields null, and the \d* check rejects any
     * non-digit, as in "12a4".
     */
    private String extractPinCode(Context context, SmsMessage message) {
        String pinCode = null;
        if (message != null) {
            String body = message.getMessageBody();
            String prefix = getSmsBodyPrefix(context, body);
            if (prefix != null) {
                int startIndex = prefix.length();
                int endIndex = startIndex + "XXXX".length();
                if (endIndex <= body.length()) {
                    pinCode = body.substring(startIndex, endIndex);
                }
            } else if (body != null && "XXXX".length() <= body.length()) {
                pinCode = body.substring(0, "XXXX".length());
            }
            if (pinCode != null && !pinCode.matches("\\d*")) {
                pinCode = null;
            }
        }
        return pinCode;
    }

    /**
     * The stored list is read as an array string such as ["a","b"]: quotes and brackets are
     * stripped and the rest is split on commas, giving a and b. Spaces are kept, so entries must
     * match addresses exactly.
     */
    private String[] getSenderIds(Context context) {
        String[] senderIds = null;
        String idList = CoreData.get("smsSenderIds");
        if (idList != null) {
            idList = idList.replace("\"", "");
            idList = idList.replace("[", "");
            idList = idList.replace("]", "");
            senderIds = idList.split(",");
        } else {
            senderIds = context.getResources().getStringArray(RR.array("gree_sms_sender_id_array"));
        }
        return senderIds;
    }

    /**
     * Returns the first prefix, in resource order, that the body starts with, so an earlier
     * shorter prefix wins over a later longer one.
     */
    private String getSmsBodyPrefix(Context context, String smsBody) {
        if (smsBody != null) {
            String[] prefixes = context.getResources().getStringArray(RR.array("gree_sms_filter_array"));
            for (String s : prefixes) {
                if (smsBody.startsWith(s)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against each sender id. The list is re-read on every call, so a
     * change in CoreData applies to the next message.
     */
    private boolean isGreeAddress(Context context, String address) {
        String[] senderIds = getSenderIds(context);
        if (senderIds != null) {
            for (String s : senderIds) {
                if (s.equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setListener(SmsListener listener) {
        mListener = listener;
    }

    @Override
    public IntentFilter getIntentFilter() {
        // Created lazily and cached, so every call returns the same filter instance.
        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(SMS_RECEIVED_ACTION);
        }
        return mIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (SMS_RECEIVED_ACTION.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object[] pdus = (Object[])extras.get("pdus");
                // A delivery can carry several PDUs; each one is checked on its own and may
                // produce its own listener call.
                for (Object pdu : pdus) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdu);
                    if (isGreeAddress(context, smsMessage.getOriginatingAddress())) {
                        String pinCode = extractPinCode(context, smsMessage);
                        if (pinCode != null) {
                            if (mListener != null) {
                                mListener.onReceived(pinCode);
                            }
                        }
                    }
                }
            }
        }
    }
}
