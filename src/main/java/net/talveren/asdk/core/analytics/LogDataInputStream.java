package net.talveren.asdk.core.analytics;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Log data to upload (JsonClient streams it as a chunked body): the given text in UTF-8.
 */
public class LogDataInputStream extends ByteArrayInputStream {
    public LogDataInputStream(String data) throws UnsupportedEncodingException {
        // UTF-8 is a charset every JVM must support, so this does not throw.
        super(data.getBytes("UTF-8"));
    }
}
