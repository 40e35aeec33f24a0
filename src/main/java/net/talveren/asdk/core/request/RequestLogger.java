package net.talveren.asdk.core.request;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Logger class for all request/response related data.
 * Enabled when the core data value "enableRequestLogger" is "true".
 *
 */
public class RequestLogger {

    private final static String TAG = RequestLogger.class.getSimpleName();

    /**
     * Read once in the constructor, so changing the core data value later has no effect on the
     * existing instance.
     */
    private boolean isLogging = false;
    private long requestTime = -1;
    private static RequestLogger instance;
    private final static int LINE_WIDTH = 100;

    /**
     * Logging turns on only when the key exists and its value is exactly "true"; any other value,
     * including "TRUE", leaves it off.
     */
    private RequestLogger() {
        if (CoreData.containsKey("enableRequestLogger") && CoreData.get("enableRequestLogger").equals("true")) {
            isLogging = true;
        }
    }

    /**
     * Breaks content into lines of at most 100 characters, each ending with a newline; a null
     * string logs the literal "null".
     */
    private String bufferedSplitString(String str) {
        List<String> lines = splitString(str, LINE_WIDTH);
        if (lines == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * Instance getter for RequestLogger class
     *
     * @return RequestLogger instance
     */
    public static RequestLogger getInstance() {
        // Lazy creation without synchronization; two threads arriving together could each build an
        // instance.
        if (instance == null) {
            instance = new RequestLogger();
        }
        return instance;
    }

    /**
     * Truncate string by step.
     *
     * @param str
     *            to be split
     * @param step
     *            to split
     * @return List of split strings
     */
    private List<String> splitString(String str, int step) {
        if (str == null) {
            return null;
        }
        // A non-positive step yields an empty list rather than looping forever.
        if (step <= 0) {
            return new ArrayList<String>();
        }
        List<String> result = new ArrayList<String>();
        int remaining = str.length();
        int startIdx = 0;
        // For example, a 250 character string with step 100 gives pieces of 100, 100 and 50; an
        // empty string gives an empty list.
        while (remaining != 0) {
            int endIdx = 0;
            if (remaining >= step) {
                endIdx = startIdx + step;
                remaining -= step;
            } else {
                endIdx = str.length();
                remaining = 0;
            }
            result.add(str.substring(startIdx, endIdx));
            startIdx = endIdx;
        }
        return result;
    }

    /**
     * Log function for debug level
     *
     * @param tag
     *            used in GLog
     * @param content
     *            message part
     */
    public void d(String tag, String content) {
        if (isLogging) {
            GLog.d(tag, bufferedSplitString(content));
        }

    }

    /**
     * Log function for error level
     *
     * @param tag
     *            used in GLog
     * @param content
     *            message part
     */
    public void e(String tag, String content) {
        if (isLogging) {
            GLog.e(tag, bufferedSplitString(content));
        }
    }

    /**
     * Log function after receiving response.
     *
     * @param holder
     *            ResponseHolder instance holding response data reveived.
     */
    public <T> void endRequest(ResponseHolder<T> holder) {

        // The clock is read before the checks so the interval is not inflated by the logging work
        // below.
        long endTime = System.currentTimeMillis();
        if (holder == null || !isLogging) {
            return;
        }

        // requestTime is shared by all requests and holds the time of the last startRequest, so
        // overlapping requests measure against whichever started most recently; before any start
        // it is -1.
        long requestTimeInterval = endTime - requestTime;
        StringBuilder sb = new StringBuilder();

        GLog.v(TAG, "<--[time used] " + requestTimeInterval + " ms" + " ---");
        sb.append("<--[response start]");
        sb.append("\n [status_code]:" + holder.mStatusCode);
        sb.append("\n [reason_phrase]:" + holder.mReasonPhrase);

        // Assumes the holder yields a non-null iterator; a holder built without headers or
        // response would throw here.
        HeaderIterator itr = holder.getHeaderIterator();
        while (itr.hasNext()) {
            Header header = itr.nextHeader();
            sb.append("\n [header]k:").append(header.getName()).append(",").append("v:").append(header.getValue());
        }

        sb.append("\n<--[response end]");
        GLog.v(TAG, sb.toString());

    }

    /**
     * Log function for information level
     *
     * @param tag
     *            used in GLog
     * @param content
     *            message part
     */
    public void i(String tag, String content) {
        if (isLogging) {
            GLog.i(tag, bufferedSplitString(content));
        }
    }

    /**
     * Simple serialized stacked trace of exception delivery to log.
     *
     * @param tag
     *            message part
     * @param e
     *            exception instance which event occurred.
     */
    public void printStackTrace(String tag, Exception e) {
        if (isLogging && e != null) {
            // Only the exception message is logged, not the stack; a null message logs "null".
            GLog.w(tag, bufferedSplitString(e.getMessage()));
        }

    }

    /**
     * Log function before sending request.
     *
     * @param uriRequest
     *            request instance holding request data to be sent.
     * @param isSync
     *            sync or not
     */
    public void startRequest(HttpUriRequest uriRequest, boolean isSync) {
        if (!isLogging) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("-->[request start]");
        // uriRequest is dereferenced here, so a null request throws before the later null check is
        // reached.
        URI uri = uriRequest.getURI();
        String entityResult = null;
        if (uri != null) {
            sb.append("\n [host]:" + uri.getHost());
            sb.append("\n [path]:" + uri.getPath());
            sb.append("\n [query]:" + uri.getQuery());
            sb.append("\n [method]:" + uriRequest.getMethod());
            if (uriRequest != null) {
                try {
                    if (uriRequest instanceof HttpPost) {
                        HttpEntity entity = ((HttpPost)uriRequest).getEntity();

                        if (entity != null) {
                            // Only repeatable entities are read, so reading the body for the log
                            // does not consume content that must still be sent.
                            if (entity.isRepeatable()) {
                                entityResult = EntityUtils.toString(entity, "UTF-8");

                            } else {
                                entityResult = " non-repeatable, skip";
                            }
                            sb.append("\n [entity]:" + entityResult);
                        }

                    }

                } catch (ParseException e) {
                    GLog.printStackTrace(entityResult, e);
                } catch (IOException e) {
                    GLog.printStackTrace(entityResult, e);
                }
            }

        }

        Header[] headers = uriRequest.getAllHeaders();
        if (headers != null) {
            for (Header header : headers) {
                sb.append("\n [header]k:").append(header.getName()).append(",").append("v:")
                        .append(header.getValue());
            }
        }
        sb.append("\n [sync]:" + isSync);
        sb.append("\n-->[request end]");

        GLog.v(TAG, sb.toString());
        // Taken after the log line is written, so endRequest measures from the moment the request
        // is about to go out.
        requestTime = System.currentTimeMillis();
    }

    /**
     * Log function for verbose level.
     *
     * @param tag
     *            used in GLog
     * @param content
     *            message part
     */
    public void v(String tag, String content) {
        if (isLogging) {
            GLog.v(tag, bufferedSplitString(content));
        }
    }

    /**
     * Log function for warning level
     *
     * @param tag
     *            used in GLog
     * @param content
     *            message part
     */
    public void w(String tag, String content) {
        if (isLogging) {
            GLog.w(tag, bufferedSplitString(content));
        }
    }

}
