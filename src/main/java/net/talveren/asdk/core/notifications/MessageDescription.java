package net.talveren.asdk.core.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * What an in-app notification shows: its message, an icon (bitmap or resource), a badge count, and
 * the intent that marks it clickable; type and uid go into the click log.
 */
public class MessageDescription {
    private final String mMessage;
    private final Bitmap mBitmapIcon;
    private final int mIconId;
    private final int mBadge;
    private final Intent mOnClickIntent;
    private final int mType;
    private final String mUid;

    /**
     * The fields are final and set only here. The Bitmap and the Intent are held as given and are
     * not copied, so later changes to them show through.
     */
    public MessageDescription(String message, Bitmap bitmapIcon, int iconId, int badge,
            Intent onClickIntent, int type, String uid) {
        mMessage = message;
        mBitmapIcon = bitmapIcon;
        mIconId = iconId;
        mBadge = badge;
        mOnClickIntent = onClickIntent;
        mType = type;
        mUid = uid;
    }

    public String getMessage() {
        return mMessage;
    }

    public Bitmap getBitmapIcon() {
        return mBitmapIcon;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getBadge() {
        return mBadge;
    }

    public Intent getOnClickIntent() {
        return mOnClickIntent;
    }

    public int getType() {
        return mType;
    }

    public String getUid() {
        return mUid;
    }
}
