/*
 * Decodes response bytes as UTF-8 text for string-typed responses.
 */
package net.talveren.asdk.core.request;

import java.io.UnsupportedEncodingException;

public class StringConverter extends BaseConverter<String> {

    private final static String TAG = StringConverter.class.getSimpleName();

    @Override
    protected String byteToTarget(byte[] data) {
        String result = "";
        // Null data is logged at error level and returns null.
        if (data == null) {
            RequestLogger.getInstance().e(TAG, "data is null");
            return null;
        }
        // A decoding failure falls through to return the initial empty string, not null.
        try {
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RequestLogger.getInstance().printStackTrace(TAG, e);
        }
        return result;
    }

}
