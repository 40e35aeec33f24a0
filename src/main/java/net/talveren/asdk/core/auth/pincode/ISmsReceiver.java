package net.talveren.asdk.core.auth.pincode;

import android.content.IntentFilter;

/**
 * A receiver of incoming SMS that hands PIN codes to its listener; registered with its own
 * intent filter.
 */
public interface ISmsReceiver {
    /**
     * Gets the PIN codes that are found.
     */
    void setListener(SmsReceiver.SmsListener listener);

    /**
     * The filter to register this receiver with.
     */
    IntentFilter getIntentFilter();
}
