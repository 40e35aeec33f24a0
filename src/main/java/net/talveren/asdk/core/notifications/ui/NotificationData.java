/*
 * Holds one row of a notification list, with text, date, image, the raw JSON and the cell type the
 * adapters set, and orders rows by the JSON "date" string in descending order.
 */
package net.talveren.asdk.core.notifications.ui;

import android.graphics.Bitmap;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData implements Comparable<NotificationData> {

    public int offset = 7;
    public JSONObject json;
    public String text;
    public String date;

    /**
     * -1 means no cell type has been assigned yet; the adapters set it on every row they add.
     */
    public int cellType = -1;
    public Bitmap image;

    private static final String TAG = NotificationData.class.getName();

    @Override
    public int compareTo(NotificationData another) {
        // Rows lacking JSON, or whose JSON has no "date", compare as equal (0). Otherwise the sign
        // of the string comparison is flipped: "b" against "a" gives -1, so "b" sorts first.
        int result = 0;
        if (json != null && another.json != null) {
            try {
                result = -json.getString("date").compareTo(another.json.getString("date"));
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        return result;
    }
}
