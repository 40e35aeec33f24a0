/*
 * Receives the result of an icon download: the bitmap, or the failed response's code, headers and
 * body.
 */
package net.talveren.asdk.api;

import android.graphics.Bitmap;

import org.apache.http.HeaderIterator;

public interface IconDownloadListener {
    void onSuccess(Bitmap image);

    void onFailure(int responseCode, HeaderIterator headers, String response);
}
